package dev.cyvelio;

import java.util.ArrayList;
import java.util.List;

/** Reading frames and text: two input formats for the LEDs, and the stamper. */
final class Frames {

  private Frames() {}

  /** Every LED on the board. */
  static final int LEDS = 13 * 13;

  /** The board's side. */
  static final int SIZE = 13;

  /** The last frame drawn. */
  private static volatile int[] last = new int[LEDS];

  /** A copy of the last frame drawn. */
  static int[] last() {
    // Returns a copy so that callers cannot change the recorded frame.
    return last.clone();
  }

  /** Record a copy of a frame as the last one drawn. */
  static void remember(int[] frame) {
    // Storing a fresh copy in the volatile field means a later change to the caller's array never
    // alters it. Readers always see one whole frame.
    last = frame.clone();
  }

  /** 169 values separated by any non-digits, each capped at 255. */
  static int[] fromNumbers(String body) {
    // Any run of non-digits separates values, so signs and decimal points are treated as
    // separators. A digit run beyond int range makes parseInt throw.
    String[] tokens = body.trim().split("[^0-9]+");
    if (tokens.length != LEDS)
      throw new IllegalArgumentException("expected " + LEDS + " values, got " + tokens.length);
    int[] f = new int[LEDS];
    for (int i = 0; i < LEDS; i++) f[i] = Math.min(255, Integer.parseInt(tokens[i]));
    return f;
  }

  /**
   * Up to 13 lines of art: '.', ' ' or '0' off, '1'-'9' dim to bright, anything else
   * full. Lines may be short.
   */
  static int[] fromAscii(String body) {
    // Dropping CR lets CRLF input parse the same as LF input.
    String[] lines = body.replace("\r", "").split("\n", -1);
    // Skip leading empty lines.
    int start = 0;
    while (start < lines.length && lines[start].isEmpty()) start++;
    int[] f = new int[LEDS];
    // Rows past 13 and columns past 13 are ignored. Cells that short or missing lines never reach
    // stay at 0.
    for (int y = 0; y < SIZE && start + y < lines.length; y++) {
      String line = lines[start + y];
      for (int x = 0; x < SIZE && x < line.length(); x++) f[y * SIZE + x] = level(line.charAt(x));
    }
    return f;
  }

  private static int level(char c) {
    if (c == '.' || c == ' ' || c == '0') return 0;
    // This scales linearly with integer division: '1' gives 28, '5' gives 141 and '9' gives 255.
    if (c >= '1' && c <= '9') return (c - '0') * 255 / 9;
    return 255;
  }

  /**
   * Split a body into frames on '---' lines and blank lines; each part is parsed in
   * whichever format it looks like.
   */
  static List<int[]> parseAll(String body) {
    List<int[]> frames = new ArrayList<>();
    // A part ends at a line of three or more dashes or at a whitespace-only line. An ascii frame
    // therefore cannot hold an empty row and must mark it with dots. The body is not trimmed, so
    // the leading spaces of the first row stay unlit cells, as in every later frame.
    for (String part : body.split("(?m)^[ \\t]*-{3,}[ \\t]*$|(?m)^[ \\t]*$")) {
      if (part.isBlank()) continue;
      frames.add(parse(part));
    }
    if (frames.isEmpty()) throw new IllegalArgumentException("no frames in the body");
    return frames;
  }

  /** One frame in either input format: exactly 169 numbers, otherwise ascii art. */
  static int[] parse(String body) {
    // This uses the same token count that fromNumbers checks, so a numeric part never fails that
    // check.
    return body.trim().split("[^0-9]+").length == LEDS ? fromNumbers(body) : fromAscii(body);
  }

  /** A frame in the ascii format, readable back by fromAscii. */
  static String toAscii(int[] f) {
    StringBuilder sb = new StringBuilder();
    for (int y = 0; y < SIZE; y++) {
      for (int x = 0; x < SIZE; x++) {
        // Values of 230 and above write '#' and read back as 255. The others map to one to nine
        // and may read back a level lower, since 141 writes '4', which reads back as 113.
        int v = f[y * SIZE + x];
        sb.append(
            v == 0
                ? '.'
                : v >= 230
                    ? '#'
                    : (char) ('0' + Math.max(1, Math.min(9, v * 9 / 255))));
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  /**
   * A banner: the text drawn in the large font with one column between letters, as
   * rows of per-pixel brightness.
   */
  static int[][] textStrip(String text, int bright) {
    String[][] glyphs = new String[text.length()][];
    int width = 0;
    for (int i = 0; i < text.length(); i++) {
      glyphs[i] = Font.glyph(text.charAt(i));
      // The width is each glyph's row width plus one gap between neighbours, so "AB" is 5 + 1 + 5
      // = 11. Empty text gives five rows of width zero.
      width += glyphs[i][0].length() + (i > 0 ? 1 : 0);
    }
    int[][] strip = new int[Font.HEIGHT][width];
    int x = 0;
    for (String[] glyph : glyphs) {
      for (int y = 0; y < Font.HEIGHT; y++)
        for (int gx = 0; gx < glyph[y].length(); gx++)
          if (glyph[y].charAt(gx) == '#') strip[y][x + gx] = bright;
      x += glyph[0].length() + 1;
    }
    return strip;
  }

  /** The 13-pixel window of a banner starting at column x0, vertically centred. */
  static int[] window(int[][] strip, int x0) {
    // (13 - 5) / 2 = 4, so the text fills rows 4 to 8 with four blank rows above and below.
    return window(strip, x0, (SIZE - Font.HEIGHT) / 2);
  }

  /** The 13-pixel window at an explicit vertical offset. */
  static int[] window(int[][] strip, int x0, int y0) {
    int[] frame = new int[LEDS];
    // Shifting left by x0 puts strip column x0 at board column 0. An x0 that is negative or past
    // the end leaves blank margins while scrolling.
    stamp(frame, strip, -x0, y0);
    return frame;
  }

  /**
   * The small font: one blank column between letters, except around '.' and ':'.
   */
  static int[][] smallStrip(String text, int bright) {
    return smallStrip(text, bright, false);
  }

  /** The same small font, optionally with no blank columns at all. */
  static int[][] smallStrip(String text, int bright, boolean packed) {
    String[][] glyphs = new String[text.length()][];
    int width = 0;
    for (int i = 0; i < text.length(); i++) {
      glyphs[i] = Font.small(text.charAt(i));
      // This gap rule must match the x++ below, so that the strip width equals the drawn extent.
      // "3.14" is 3 + 1 + 3 + 1 + 3 = 11, with a gap only before '4'.
      width += glyphs[i][0].length() + (i > 0 && !packed && !tight(text, i) ? 1 : 0);
    }
    int[][] strip = new int[Font.HEIGHT][Math.max(0, width)];
    int x = 0;
    for (int i = 0; i < glyphs.length; i++) {
      String[] g = glyphs[i];
      if (i > 0 && !packed && !tight(text, i)) x++;
      for (int y = 0; y < Font.HEIGHT; y++)
        for (int gx = 0; gx < g[y].length(); gx++)
          if (g[y].charAt(gx) == '#') strip[y][x + gx] = bright;
      x += g[0].length();
    }
    return strip;
  }

  /**
   * Decimals and times of day: "3.14" and "7:30" read as single numbers, so a '.' or
   * ':' runs into whatever it touches with no blank column.
   */
  private static boolean tight(String text, int i) {
    char here = text.charAt(i);
    char before = text.charAt(i - 1);
    // A true result drops the gap to the left of position i. A gap is dropped when either
    // neighbour is '.' or ':'.
    return here == '.' || here == ':' || before == '.' || before == ':';
  }

  /** Stamp the lit pixels of a brightness strip onto a frame, left column at x, rows from y. */
  static void stamp(int[] f, int[][] strip, int x, int y) {
    for (int sy = 0; sy < strip.length; sy++) {
      int py = y + sy;
      if (py < 0 || py >= SIZE) continue;
      for (int sx = 0; sx < strip[sy].length; sx++) {
        int px = x + sx;
        // Dark pixels are skipped so that a strip overlays the frame rather than erasing what is
        // already there.
        if (px < 0 || px >= SIZE || strip[sy][sx] <= 0) continue;
        f[py * SIZE + px] = strip[sy][sx];
      }
    }
  }

  /** Stamp bit rows onto a frame at the given brightness. */
  static void stamp(int[] f, String[] rows, int x, int y, int value) {
    for (int r = 0; r < rows.length; r++) {
      int py = y + r;
      if (py < 0 || py >= SIZE) continue;
      for (int c = 0; c < rows[r].length(); c++) {
        int px = x + c;
        if (px >= 0 && px < SIZE && rows[r].charAt(c) == '#') f[py * SIZE + px] = value;
      }
    }
  }

  /** Centred widths of the board's rows, top to bottom. */
  static final int[] WIDTHS = {5, 9, 11, 11, 13, 13, 13, 13, 13, 11, 11, 9, 5};

  /** Whether a cell lies within its row's width rather than in the corners beside it. */
  static boolean exists(int x, int y) {
    // Row 0 has width 5, so x0 is 4 and only cells 4 to 8 exist. Frames still hold all 169
    // entries, including these corners.
    if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) return false;
    int w = WIDTHS[y];
    int x0 = (SIZE - w) / 2;
    return x >= x0 && x < x0 + w;
  }
}
