/*
 * Simulates a lane racer on a 13x13 grid. step moves the player, spawns and moves traffic and
 * coins, then settles scrapes, coin pickups, passes and crashes and returns event names; draw
 * renders the state as 169 brightness values. Track builds road rows on demand as a center and
 * half-width per road index. Placement code reads those rows through drivable, which intersects
 * the spans of several rows. rel turns a road position into a screen-relative row, so the player's
 * two cells are rel 2 and 3, drawn on rows 10 and 9.
 */
package dev.cyvelio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Procedural lane racer on a 13x13 grid; the road scrolls with the distance driven. */
final class RacerEngine {
    /**
     * The player covers rel 2 and 3, and a car whose rel is within one of this depth (1 to 3)
     * overlaps the player.
     */
    static final int PLAYER_DEPTH = 2;

    static final class Car {
        /**
         * changeAt holds the time a scheduled lane change fires, or -1 when none is pending.
         * changed limits each car to one lane-change attempt, and passed makes the pass bonus
         * count once.
         */
        double y, speed, changeAt = -1; int col, changeDir; boolean passed, changed;
        Car(double y, int c, double s) { this.y = y; col = c; speed = s; }
    }
    static final class Track {
        /**
         * rows is keyed by absolute road index and holds {center, halfWidth}; next is the first
         * index not yet generated.
         */
        final Random rng; final Map<Integer, int[]> rows = new HashMap<>();
        /**
         * center drifts toward target one column at a time, hold counts the rows left before a new
         * target is drawn, and sinceShift keeps shifts at least three rows apart.
         */
        int next, center = 6, target = 6, hold = 20, sinceShift;
        Track(Random r) { rng = r; }
        /**
         * Past row 1500, every third 400-row stretch narrows to half-width 2: t = 1700 gives 1700
         * / 400 = 4 and 4 % 3 = 1, so 2. Everywhere else it is 3.
         */
        int halfFor(int t) { return t >= 1500 && (t / 400) % 3 == 1 ? 2 : 3; }
        int[] at(int t) {
            while (next <= t) grow();
            // Negative indices read row 0, and rows already pruned fall back to a road of
            // half-width 3 centered on column 6.
            return rows.getOrDefault(Math.max(0, t), new int[] { 6, 3 });
        }
        /**
         * While hold runs down the center stays put. Then the center steps toward target once per
         * three rows, and on arrival a new target of 5 to 7 and a new hold of 6 to 18 rows are
         * drawn.
         */
        void grow() {
            int t = next;
            if (hold > 0) hold--;
            else if (center != target) {
                if (sinceShift >= 3) { center += Integer.compare(target, center); sinceShift = 0; }
            } else { target = 5 + rng.nextInt(3); hold = 6 + rng.nextInt(13); }
            sinceShift++;
            rows.put(t, new int[] { center, halfFor(t) });
            next++;
            // Keeps only the latest 256 rows, so the map stays bounded as distance grows.
            rows.remove(t - 256);
        }
    }

    final Track track;
    final Random rng;
    /**
     * x is the player's fractional column. safeUntil and scrapeUntil use the same clock as time,
     * and nextSpawn and nextCoin are road positions of the next candidate car and coin.
     */
    double x = 6, distance, speed = 6, time, safeUntil, scrapeUntil = -1, nextSpawn = 20, nextCoin = 40, scoreF, throttle;
    int passed, lives = 3, score;
    boolean over;
    final List<Car> cars = new ArrayList<>();
    final List<double[]> coins = new ArrayList<>();

    RacerEngine(Random r) { rng = r; track = new Track(r); }
    int base() { return (int) Math.floor(distance); }
    /**
     * Starts at 6, gains one unit per 110 road units, and caps at 20 once distance reaches 1540.
     */
    double baseSpeed() { return Math.min(20, 6 + distance / 110); }
    int level() { return 1 + (int) (distance / 300); }
    int playerCol() { return round(x); }
    static int round(double v) { return (int) Math.rint(v); } // Rounds half to even.
    int rel(double y) { return round(y - distance); }

    /**
     * Returns the columns open across prep consecutive rows starting at rel, as the largest left
     * edge and the smallest right edge. Rows {6,3} and {7,3} give {4, 9}, and prep 0 gives {-99,
     * 99}.
     */
    int[] drivable(int rel, int prep) {
        int lo = -99, hi = 99;
        for (int i = 0; i < prep; i++) {
            int[] row = track.at(base() + rel + i);
            lo = Math.max(lo, row[0] - row[1]);
            hi = Math.min(hi, row[0] + row[1]);
        }
        return new int[] { lo, hi };
    }

    boolean blocked(Car car, int col, double space) {
        for (Car o : cars) if (o != car && o.col == col && Math.abs(o.y - car.y) < space) return true;
        return false;
    }

    /**
     * Fills traffic and coins up to 15 units ahead. The gap to the next car is max(3, 9 - 0.8 x
     * level) plus up to 4, so level 1 spaces cars 8.2 to 12.2 apart and level 8 onward 3 to 7.
     */
    void spawn() {
        double ahead = distance + 15;
        while (nextSpawn <= ahead) {
            double at = nextSpawn;
            nextSpawn += Math.max(3, 9 - level() * 0.8) + rng.nextDouble() * 4;
            List<Car> near = new ArrayList<>();
            for (Car c : cars) if (Math.abs(c.y - at) < 5) near.add(c);
            // The slot is used up even when skipped, so a crowded stretch gets no third car within
            // 5 units.
            if (near.size() >= 2) continue;
            int[] d = drivable(rel(at), 2);
            List<Integer> cols = new ArrayList<>();
            for (int c = d[0]; c <= d[1]; c++) {
                boolean ok = true;
                // Columns within one of a car less than 5 units away are excluded, so a new car
                // leaves a free lane beside it.
                for (Car n : near) if (Math.abs(n.col - c) <= 1) ok = false;
                if (ok) cols.add(c);
            }
            if (cols.isEmpty()) continue;
            double factor = new double[] { .25, .4, .55 }[rng.nextInt(3)];
            cars.add(new Car(at, cols.get(rng.nextInt(cols.size())), baseSpeed() * factor));
        }
        while (nextCoin <= ahead) {
            // Coins come every 25 to 60 units on a random open column and are dropped when a car
            // sits in that column within 3 units.
            int at = (int) nextCoin; nextCoin += 25 + rng.nextInt(36);
            int[] d = drivable(rel(at), 1);
            int c = d[0] + rng.nextInt(d[1] - d[0] + 1);
            boolean busy = false;
            for (Car car : cars) if (Math.abs(car.y - at) < 3 && car.col == c) busy = true;
            if (!busy) coins.add(new double[] { at, c });
        }
    }

    /**
     * Cars are processed from rearmost to foremost, so each car caps its speed at the slowest car
     * ahead of it in its column within 3.5 units; the cap is permanent.
     */
    void moveTraffic(double dt) {
        List<Car> ordered = new ArrayList<>(cars);
        ordered.sort(Comparator.comparingDouble(c -> c.y));
        for (int i = 0; i < ordered.size(); i++) {
            Car car = ordered.get(i);
            for (int j = i + 1; j < ordered.size(); j++) {
                Car o = ordered.get(j);
                if (o.col == car.col && o.y - car.y < 3.5) car.speed = Math.min(car.speed, o.speed);
            }
            car.y += car.speed * dt;
            int rel = rel(car.y);
            // From level 2, a car 9 to 12 rows ahead that has not tried yet schedules a change
            // with probability 0.25 per second. The side must stay on the road, the change fires
            // 0.7 seconds later, and while pending, draw blinks the car.
            if (level() >= 2 && car.changeAt < 0 && !car.changed && rel >= 9 && rel <= 12 && rng.nextDouble() < .25 * dt) {
                int dir = rng.nextBoolean() ? 1 : -1;
                int[] d = drivable(rel, 2);
                if (car.col + dir >= d[0] && car.col + dir <= d[1]) { car.changeAt = time + .7; car.changeDir = dir; }
            }
            if (car.changeAt >= 0 && time >= car.changeAt) {
                int[] d = drivable(rel, 2);
                int c = car.col + car.changeDir;
                // Refuses to cut into the player's column while the car is at rel 5 or lower. The
                // attempt is spent either way, since changed is set regardless.
                boolean squeeze = c == playerCol() && rel - 2 <= 3;
                if (c >= d[0] && c <= d[1] && !blocked(car, c, 3) && !squeeze) car.col = c;
                car.changeAt = -1; car.changed = true;
            }
            int[] d = drivable(rel, 2);
            int clamped = Math.max(d[0], Math.min(d[1], car.col));
            // When the road narrows under a car it moves to the nearest edge column, but not into
            // the player's column at rel 1 to 7. A car with no room is sent far behind so the
            // removal below drops it.
            if (clamped != car.col && (clamped != playerCol() || rel - 2 < -1 || rel - 2 > 5)) {
                if (blocked(car, clamped, 2.5)) car.y = -1_000_000_000;
                else car.col = clamped;
            }
        }
        cars.removeIf(c -> c.y - distance <= -3);
        coins.removeIf(c -> c[0] - distance <= -1);
    }

    /**
     * Advances one frame of dt seconds, returns event names in the order they occurred, and does
     * nothing once the game is over.
     */
    List<String> step(double dt, double steer, double gas) {
        List<String> events = new ArrayList<>();
        if (over) return events;
        time += dt; throttle = gas;
        // Full gas aims at 1.45 times base speed and full brake at 0.6 times. A scrape cuts the
        // aim to 60 percent, and speed eases toward it at a rate of 3 per second.
        double typical = baseSpeed() * (1 + gas * (gas > 0 ? .45 : .4));
        if (time < scrapeUntil) typical *= .6;
        speed += (typical - speed) * Math.min(1, 3 * dt);
        x += (7 + speed * .25) * steer * dt;
        distance += speed * dt;
        // Score grows with distance and doubles at full gas: speed 10, dt 0.1 and gas 1 add 2
        // points.
        scoreF += speed * dt * (1 + Math.max(0, gas));
        spawn();
        moveTraffic(dt);

        int[] d = drivable(2, PLAYER_DEPTH);
        // The 0.49 margin lets x lean past the edge until it would round to an outside column. The
        // player is then clamped back, and cars overlapping the player are shoved one column in
        // the push direction or removed. scrape is reported only if no scrape was still running.
        if (x < d[0] - .49 || x > d[1] + .49) {
            int push = x < d[0] ? 1 : -1;
            x = Math.max(d[0], Math.min(d[1], x));
            for (Car c : cars) if (c.col == playerCol() && Math.abs(rel(c.y) - PLAYER_DEPTH) <= 1) {
                int to = c.col + push;
                if (to >= d[0] && to <= d[1] && !blocked(c, to, 2.5)) c.col = to;
                else c.y = -1_000_000_000;
            }
            cars.removeIf(c -> c.y <= -100_000_000);
            if (time >= scrapeUntil) events.add("scrape");
            scrapeUntil = time + .25; speed *= .985;
        }
        int col = playerCol();
        for (Iterator<double[]> it = coins.iterator(); it.hasNext();) {
            double[] c = it.next(); int rel = rel(c[0]);
            // A coin is taken when it shares the player's column and lies on either of the
            // player's two rows.
            if ((int) c[1] == col && (rel == 2 || rel == 3)) { it.remove(); scoreF += 100; events.add("coin"); }
        }
        // Iterates a copy because crash removes cars; break skips pass scoring for the remaining
        // cars this frame.
        for (Car c : new ArrayList<>(cars)) {
            int rel = rel(c.y);
            if (c.col == col && Math.abs(rel - PLAYER_DEPTH) <= 1 && time >= safeUntil) {
                events.add("crash"); crash(); break;
            }
            // A car counts as passed once it drops below rel 1, with 30 extra for a near miss in
            // an adjacent column.
            if (!c.passed && rel < 1) {
                c.passed = true; passed++; scoreF += 20; events.add("pass");
                if (Math.abs(c.col - col) == 1) { scoreF += 30; events.add("close"); }
            }
        }
        score = (int) scoreF;
        if (over) events.add("over");
        return events;
    }

    /**
     * Clears cars from 3 behind to 10 ahead, gives 1.6 seconds of immunity at reduced speed, and
     * recenters the player on the road's integer midpoint. The game ends at zero lives.
     */
    void crash() {
        lives--;
        cars.removeIf(c -> c.y - distance >= -3 && c.y - distance <= 10);
        speed = 4.8; safeUntil = time + 1.6;
        int[] d = drivable(2, PLAYER_DEPTH); x = (d[0] + d[1]) / 2;
        over = lives <= 0;
    }

    /**
     * Row 0 shows the farthest road index, base + 12, and row 12 the nearest. Each road edge is
     * marked one column outside the drivable span, and theme 0 uses the classic brightness values.
     */
    int[] draw(int theme) {
        int[] f = new int[169];
        boolean classic = theme == 0;
        int px = 255, stripe = classic ? 48 : 64;
        for (int row = 0; row < 13; row++) {
            int t = base() + 12 - row;
            int[] road = track.at(t);
            // Edge brightness alternates every two road rows so the stripes scroll, and a scrape
            // lights the edges beside the player.
            int shade = (t / 2) % 2 == 0 ? stripe : classic ? 12 : 0;
            if (time < scrapeUntil && (row == 9 || row == 10)) shade = classic ? 200 : 255;
            Arcade.put(f, row, road[0] - road[1] - 1, shade);
            Arcade.put(f, row, road[0] + road[1] + 1, shade);
        }
        for (double[] c : coins) {
            double pulse = classic ? .5 + .5 * Math.sin(2 * Math.PI * 3 * time) : (int) (time * 6) % 2;
            Arcade.put(f, 12 - rel(c[0]), (int) c[1], classic ? (int) (40 + 190 * pulse) : (int) (128 + 127 * pulse));
        }
        for (Car c : cars) {
            int carPx = classic ? 110 : 128;
            // A car with a pending lane change blinks at 4 Hz, and every car fills its row and the
            // row above.
            if (c.changeAt >= 0 && (int) (time * 8) % 2 == 0) carPx = classic ? 30 : 64;
            int row = 12 - rel(c.y);
            Arcade.put(f, row, c.col, carPx); Arcade.put(f, row - 1, c.col, carPx);
        }
        // The player blinks at 5 Hz during crash immunity and is hidden once the game is over.
        if (!over && (time >= safeUntil || (int) (time * 10) % 2 == 0)) {
            Arcade.put(f, 9, playerCol(), px); Arcade.put(f, 10, playerCol(), px);
        }
        return f;
    }
}
