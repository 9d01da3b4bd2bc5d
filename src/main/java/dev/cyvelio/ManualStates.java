/*
 * Builds the selectable state names from Layers.NAMES plus emergency:<severity> and event:<name>
 * entries for store and system events. valid checks membership, rebuilding the list on each call.
 */
package dev.cyvelio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** State selectors that may be set manually. */
final class ManualStates {
    private ManualStates() {}

    static List<String> names() {
        List<String> values = new ArrayList<>(Arrays.asList(Layers.NAMES));
        for (String severity : Alerts.SEVERITIES) values.add("emergency:" + severity);
        for (String event : Store.EVENTS) values.add("event:" + event);
        for (String event : Store.SYSTEM_EVENTS) values.add("event:" + event);
        return values;
    }

    static boolean valid(String value) { return names().contains(value); }
}
