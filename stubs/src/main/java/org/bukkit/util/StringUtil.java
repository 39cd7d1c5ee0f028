// Stand-in for the Bukkit API, not the real server: only the members that OpProtect and the stand-in server call.
package org.bukkit.util;

import java.util.Collection;
import java.util.Locale;

public final class StringUtil {

    private StringUtil() {
    }

    /** Adds each option that starts with the token, ignoring case, to the collection and returns it. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> options, T collection) {
        String lower = token.toLowerCase(Locale.ROOT);
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                collection.add(option);
            }
        }
        return collection;
    }
}
