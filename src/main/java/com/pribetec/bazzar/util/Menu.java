package com.pribetec.bazzar.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * GUI theme helper: gradient-styled GUI titles.
 */
public final class Menu {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Menu() {}

    /** GUI title with a gradient glow. */
    public static Component title(String name) {
        // Tag characters in the name are escaped first, so the name is not read as tags.
        return MM.deserialize("<bold><gradient:#6ee7ff:#a78bfa>" + escape(name) + "</gradient></bold>");
    }

    /** GUI title with custom gradient colors. */
    public static Component title(String name, String start, String end) {
        return MM.deserialize("<bold><gradient:" + start + ":" + end + ">"
                + escape(name) + "</gradient></bold>");
    }

    /** Deserialize a MiniMessage string. */
    public static Component deserialize(String mini) {
        // Unlike title, the input is parsed as given and may carry any MiniMessage tags.
        return MM.deserialize(mini);
    }

    private static String escape(String text) {
        if (text == null) return "";
        return MM.escapeTags(text);
    }
}
