/*
 * Checks three parsing and drawing cases: meeting times read from notification text, test-alert
 * words that count only as whole words, and the rain face's tilde. Each test builds its own Store
 * on FixturePrefs where one is needed, and calls the static helpers directly with null as the
 * first argument.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    @Test
    public void aReminderTimeTakesAmPmOnlyAsAWord() {
        // 8:00 on a fixed day in the default time zone, so each expected start is a plain offset
        // from eight.
        Calendar at = Calendar.getInstance();
        at.set(2026, Calendar.MARCH, 2, 8, 0, 0);
        at.set(Calendar.MILLISECOND, 0);
        long eight = at.getTimeInMillis();
        Meetings.noticed("Standup", "Standup 9:30 Project review", eight);
        Store store = new Store(new FixturePrefs());
        // A bare 9:30 with no am or pm is expected to mean 9:30 that morning, 90 minutes after
        // eight.
        assertEquals(eight + 90 * 60_000L, Meetings.next(null, store, eight).start);
        Meetings.noticed("Review", "Review 3:05pm", eight);
        // 3:05pm is 15:05, 7 h 5 min after eight; asking at 11:00 leaves the 9:30 standup behind,
        // so the review is the next meeting.
        assertEquals(eight + (7 * 60 + 5) * 60_000L, Meetings.next(null, store, eight + 180 * 60_000L).start);
    }

    @Test
    public void testWordsCountOnlyAsWholeWords() {
        // These titles hold test only inside longer words (Protest, Latest, Contest) or not at
        // all, so none of them may be rated TEST.
        for (String title : new String[] {"Protest march downtown", "Latest update", "Contest", "Demonstration"})
            assertNotEquals(title, Alerts.TEST, Alerts.severity(null, title, "Avoid the area"));
        assertEquals(Alerts.TEST, Alerts.severity(null, "Required Monthly Test", ""));
        assertEquals(Alerts.TEST, Alerts.severity(null, "Earthquake drill", ""));
    }

    @Test
    public void theRainFaceDrawsItsTildeNotAQuestionMark() {
        long now = 1_700_000_000_000L;
        int[] rain = WeatherFaces.frame(null, new Store(new FixturePrefs()), "rain", "classic", 255, now, true);
        // "~M" is 7 columns wide, centred from x = 3, on rows 1..5.
        int[] label = new int[15];
        // Copies the 3×5 block at columns 3..5 and rows 1..5 of the 13-wide frame, as lit or dark,
        // to compare with the font's bitmap.
        for (int y = 0; y < 5; y++) for (int x = 0; x < 3; x++) label[y * 3 + x] = rain[(y + 1) * 13 + 3 + x] > 0 ? 1 : 0;
        assertEquals(Arrays.toString(rows("~")), Arrays.toString(label));
    }

    private static int[] rows(String c) {
        int[] bits = new int[15];
        // Font.small gives five strings of three characters for a character, with '#' marking a
        // lit cell.
        String[] r = Font.small(c.charAt(0));
        for (int y = 0; y < 5; y++) for (int x = 0; x < 3; x++) bits[y * 3 + x] = r[y].charAt(x) == '#' ? 1 : 0;
        return bits;
    }
}
