package dev.cyvelio;

import java.util.Locale;

/** Which requests the local bridge answers. */
final class HttpPolicy {
    private HttpPolicy() {}

    /**
     * True only when the Host header names the loopback address: 127.0.0.1, localhost or [::1],
     * with or without a numeric port. An empty Host and every other name are refused, so a page
     * that rebinds its own name to 127.0.0.1 still cannot reach the bridge.
     */
    static boolean localHost(String host) {
        String name = host.toLowerCase(Locale.ROOT);
        // The last colon starts the port, except inside the brackets of [::1].
        int colon = name.lastIndexOf(':');
        // For "[::1]" the last colon (index 2) comes before "]" (index 4), so nothing is cut off.
        // For "[::1]:8765" the colon follows "]", so the port is split off.
        if (colon > name.lastIndexOf(']')) {
            // The port must be 1 to 5 digits, so an empty port as in "localhost:" is refused.
            if (!name.substring(colon + 1).matches("[0-9]{1,5}")) return false;
            name = name.substring(0, colon);
        }
        return name.equals("127.0.0.1") || name.equals("localhost") || name.equals("[::1]");
    }
}
