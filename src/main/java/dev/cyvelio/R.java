package dev.cyvelio;

/** Resource identifiers used by the toys. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int toy_smart_name = 0x7f09002e;
        public static int toy_smart_summary = 0x7f09002f;
        public static int toy_analog_name = 0x7f09001c;
        public static int toy_analog_summary = 0x7f09001d;
        public static int toy_clock_name = 0x7f090020;
        public static int toy_clock_summary = 0x7f090021;
        public static int toy_day_name = 0x7f090026;
        public static int toy_day_summary = 0x7f090027;
        public static int toy_date_name = 0x7f090024;
        public static int toy_date_summary = 0x7f090025;
        public static int toy_battery_name = 0x7f09001e;
        public static int toy_battery_summary = 0x7f09001f;
        public static int toy_coin_name = 0x7f090022;
        public static int toy_coin_summary = 0x7f090023;
        public static int toy_dice_name = 0x7f090028;
        public static int toy_dice_summary = 0x7f090029;
        public static int toy_moon_name = 0x7f09002a;
        public static int toy_moon_summary = 0x7f09002b;
        public static int toy_night_name = 0x7f09002c;
        public static int toy_night_summary = 0x7f09002d;
        public static int toy_summary = 0x7f090030;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_glyph = 0x7f04001b;
        public static int toy_smart = 0x7f040032;
        public static int toy_analog = 0x7f040029;
        public static int toy_clock = 0x7f04002b;
        public static int toy_day = 0x7f04002e;
        public static int toy_date = 0x7f04002d;
        public static int toy_battery = 0x7f04002a;
        public static int toy_coin = 0x7f04002c;
        public static int toy_dice = 0x7f04002f;
        public static int toy_moon = 0x7f040030;
        public static int toy_night = 0x7f040031;
    }
}
