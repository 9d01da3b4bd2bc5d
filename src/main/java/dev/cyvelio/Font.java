package dev.cyvelio;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The glyph library. Every character is a bitmap five pixels high, one row per "/", in
 * two tiers: a large font of varying widths and a small font three pixels wide. The
 * tables are the truth; the maps are built from them once on load.
 */
final class Font {

  /** The shared height of every glyph, in pixels. */
  static final int HEIGHT = 5;

  /**
   * The large tier: the character, a space, then its rows, '#' lit and '.' dark. Widths
   * vary per character, from one pixel for narrow marks to five for most letters.
   */
  private static final String[] TABLE = {
      "A .###./#...#/#####/#...#/#...#",     "B ####./#...#/####./#...#/####.",
      "C .###./#..../#..../#..../.###.",     "D ####./#...#/#...#/#...#/####.",
      "E #####/#..../####./#..../#####",     "F #####/#..../####./#..../#....",
      "G .###./#..../#..##/#...#/.###.",     "H #...#/#...#/#####/#...#/#...#",
      "I ###/.#./.#./.#./###",               "J ..###/...#./...#./#..#./.##..",
      "K #...#/#..#./###../#..#./#...#",     "L #..../#..../#..../#..../#####",
      "M #...#/##.##/#.#.#/#...#/#...#",     "N #...#/##..#/#.#.#/#..##/#...#",
      "O .###./#...#/#...#/#...#/.###.",     "P ####./#...#/####./#..../#....",
      "Q .###./#...#/#.#.#/#..#./.##.#",     "R ####./#...#/####./#..#./#...#",
      "S .####/#..../.###./....#/####.",     "T #####/..#../..#../..#../..#..",
      "U #...#/#...#/#...#/#...#/.###.",     "V #...#/#...#/#...#/.#.#./..#..",
      "W #...#/#...#/#.#.#/##.##/#...#",     "X #...#/.#.#./..#../.#.#./#...#",
      "Y #...#/.#.#./..#../..#../..#..",     "Z #####/...#./..#../.#.../#####",
      "0 .###./#..##/#.#.#/##..#/.###.",     "1 ..#../.##../..#../..#../.###.",
      "2 .###./#...#/...#./..#../#####",     "3 ####./....#/.###./....#/####.",
      "4 #...#/#...#/#####/....#/....#",     "5 #####/#..../####./....#/####.",
      "6 .###./#..../####./#...#/.###.",     "7 #####/....#/...#./..#../..#..",
      "8 .###./#...#/.###./#...#/.###.",     "9 .###./#...#/.####/....#/.###.",
      "  ../../../../..",                    ". ././././#",
      ", ./././#/#",                         ": ./#/./#/.",
      "; ./#/./#/#",                         "! #/#/#/./#",
      "? ###/..#/.##/.../.#.",               "' #/#/././.",
      "\" #.#/#.#/.../.../...",              "- .../.../###/.../...",
      "_ .../.../.../.../###",               "+ .../.#./###/.#./...",
      "= .../###/.../###/...",               "/ ..#/..#/.#./#../#..",
      "\\ #../#../.#./..#/..#",              "( .#/#./#./#./.#",
      ") #./.#/.#/.#/#.",                    "[ ##/#./#./#./##",
      "] ##/.#/.#/.#/##",                    "{ .##/.#./#../.#./.##",
      "} ##./.#./..#/.#./##.",               "< ..#/.#./#../.#./..#",
      "> #../.#./..#/.#./#..",               "* #.#/.#./#.#/.../...",
      "^ .#./#.#/.../.../...",               "~ ..../.#.#/#.#./..../....",
      "& .#./#.#/.#./#.#/.##",               "@ .##./#..#/#.##/#.../.###",
      "# .#.#/####/.#.#/####/.#.#",          "$ ###/##./.#./.##/###",
      "% #..#/...#/..#./.#../#..#",          "| #/#/#/#/#",
      "` #./.#/../../..",                    "° .#./#.#/.#./.../...",
    };

    /**
       * The small tier: mostly three pixels wide, covering the digits, the letters and a
       * few symbols. Anything missing draws the small question mark.
       */
    private static final String[] SMALL_TABLE = {
      "0 ###/#.#/#.#/#.#/###",   "1 .#./##./.#./.#./###",  "2 ###/..#/###/#../###",
      "3 ###/..#/###/..#/###",   "4 #.#/#.#/###/..#/..#",  "5 ###/#../###/..#/###",
      "6 ###/#../###/#.#/###",   "7 ###/..#/..#/..#/..#",  "8 ###/#.#/###/#.#/###",
      "9 ###/#.#/###/..#/###",   ". ././././#",          ": ./#/./#/.",
      "% #.#/..#/.#./#../#.#",   "K #.#/#.#/##./#.#/#.#",   "M #.#/###/###/#.#/#.#",
      "W #.#/#.#/###/###/#.#",   "F ###/#../##./#../#..",              "T ###/.#./.#./.#./.#.",
      "U #.#/#.#/#.#/#.#/###",   "L #../#../#../#../###",  "H #.#/#.#/###/#.#/#.#",
      "+ .../.#./###/.#./...",  "- .../.../###/.../...",  "' #/#/././.",
      "  ././././.",              "? ###/..#/.##/.../.#.",
      "A .#./#.#/###/#.#/#.#",   "B ##./#.#/##./#.#/##.",  "C ###/#../#../#../###",
      "D ##./#.#/#.#/#.#/##.",   "E ###/#../##./#../###",  "G ###/#../#.#/#.#/###",
      "I ###/.#./.#./.#./###",   "J ..#/..#/..#/#.#/###",  "N ##./#.#/#.#/#.#/#.#",
      "O ###/#.#/#.#/#.#/###",   "P ##./#.#/##./#../#..",  "Q ###/#.#/#.#/###/..#",
      "R ##./#.#/##./#.#/#.#",   "S ###/#../###/..#/###",  "V #.#/#.#/#.#/#.#/.#.",
      "X #.#/#.#/.#./#.#/#.#",   "Y #.#/#.#/.#./.#./.#.",  "Z ###/..#/.#./#../###",
      "° .#./#.#/.#./.../...",           "~ .../.##/##./.../...",
      "/ ..#/..#/.#./#../#..",  "! .#./.#./.#./.../.#.",  "$ .#./###/.#./###/.#.",
      "= .../###/.../###/...",   "* #.#/.#./#.#/.../...",
  };

  private Font() {}

  /** The large tier as bit rows, keyed by the character itself. */
  private static final Map<Character, String[]> GLYPHS = new HashMap<>();

  /** The character set for the chosen scale, so one test sweeps them all. */
  static Set<Character> characters(boolean small) {
    // Returns a sorted copy, so a test sweeps characters in code order and cannot alter the map.
    return new TreeSet<>((small ? SMALL : GLYPHS).keySet());
  }

  /** The small tier as bit rows. */
  private static final Map<Character, String[]> SMALL = new HashMap<>();

  /** The large question mark, drawn for unknown characters. */
  private static final String[] UNKNOWN;

  /** The small question mark, drawn for unknown characters. */
  private static final String[] SMALL_UNKNOWN;

  static {
    // Each entry is the character, one space, then rows, so substring(2) skips both. A later entry
    // for the same character would replace an earlier one.
    for (String row : TABLE) GLYPHS.put(row.charAt(0), row.substring(2).split("/"));
    for (String row : SMALL_TABLE) SMALL.put(row.charAt(0), row.substring(2).split("/"));
    // This block depends on GLYPHS and SMALL being declared above it, since static fields
    // initialize in text order. Moved above them, the maps would still be null here.
    UNKNOWN = GLYPHS.get('?');
    SMALL_UNKNOWN = SMALL.get('?');
  }

  /** The bit rows for a character, unknown characters drawing a question. */
  static String[] glyph(char c) {
    // Folding comes before upper-casing because the tables hold only capitals. For example, 'é'
    // folds to 'e' and then looks up 'E'.
    String[] rows = GLYPHS.get(Character.toUpperCase(plain(c)));
    return rows == null ? UNKNOWN : rows;
  }

  /** The same lookup at the small scale, where a miss draws the small question. */
  static String[] small(char c) {
    String[] rows = SMALL.get(Character.toUpperCase(plain(c)));
    return rows == null ? SMALL_UNKNOWN : rows;
  }

  /**
   * Text often arrives with curly quotes, long dashes, bullet points and non-breaking
   * spaces, every one of which would otherwise draw the question. So those are folded
   * to the plain characters the glyph library knows, and accented letters to their
   * base letter.
   */
  static char plain(char c) {
    // ASCII passes through untouched. Normalizing it would return the same character anyway.
    if (c < 0x80) return c;
    switch (c) {
      case '\u2018', '\u2019', '\u201A', '\u2032' -> {
        return '\'';
      }
      case '\u201C', '\u201D', '\u201E', '\u2033' -> {
        return '"';
      }
      case '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2015', '\u2212' -> {
        return '-';
      }
      // Returns a lower-case x, which the lookups then turn into 'X'.
      case '\u00D7' -> {
        return 'x';
      }
      case '\u2022', '\u00B7', '\u2027' -> {
        return '.';
      }
      // An ellipsis becomes a single dot, because one character in always gives one character out.
      case '\u2026' -> {
        return '.';
      }
      case '\u00A0', '\u2007', '\u202F', '\u3000' -> {
        return ' ';
      }
      default -> {
        // An accent is the letter plus a mark, so the first code decomposes off it or
        // not at all. The letter is what the glyph library draws.
        String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        // For 'é', NFD gives "e" plus a combining acute, so the first code is 'e'. A character
        // with no ASCII base, such as '°', comes back unchanged and still finds its own glyph.
        return !base.isEmpty() && base.charAt(0) < 0x80 ? base.charAt(0) : c;
      }
    }
  }
}
