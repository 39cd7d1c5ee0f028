/*
 * Builds and sends one chat line per call: placeholders in the message are replaced first, then &
 * colour codes in both prefix and message are translated.
 */
package me.beta.opProtect.util;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/** Sends prefixed chat messages with {@code %key%} placeholders and {@code &} colour codes. */
public final class Messages {

    private Messages() {
    }

    public static void send(CommandSender sender, String prefix, String message) {
        send(sender, prefix, message, Map.of());
    }

    public static void send(CommandSender sender, String prefix, String message, Map<String, String> placeholders) {
        // Only the message gets placeholders; the prefix is coloured alone.
        sender.sendMessage(color(prefix) + apply(message, placeholders));
    }

    public static String apply(String message, Map<String, String> placeholders) {
        String result = message;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Replacing before colouring means a placeholder value holding & codes gets coloured
            // too.
            result = result.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return color(result);
    }

    public static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
