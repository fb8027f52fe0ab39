/*
 * Lists the shop categories, each with a display name, an icon material and a page limit. The
 * repository's JSON loader resolves each item's category through fromName.
 */
package com.pribetec.bazzar.shop.model;

import java.util.Locale;

import org.bukkit.Material;

public enum Category {
	BLOCKS("Blocks", Material.COBBLESTONE, 10), FOODS("Foods", Material.APPLE, 3), FARMING("Farming", Material.WHEAT, 3),
	DECORATION("Decoration", Material.PAINTING, 3), MUSIC("Music", Material.JUKEBOX, 3),
	ORES("Ores", Material.RAW_IRON, 3), WORKSTATIONS("Workstations", Material.CRAFTING_TABLE, 3),
	MOB_DROPS("Mob Drops", Material.ROTTEN_FLESH, 3);

	private final String displayName;
	private final Material icon;
	private final int maxPages;

	Category(final String displayName, final Material icon, final int maxPages) {
		this.displayName = displayName;
		this.icon = icon;
		this.maxPages = maxPages;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Material getIcon() {
		return icon;
	}

	/** maximum number of pages (10 for BLOCKS, else 3) */
	public int getMaxPages() {
		return maxPages;
	}

	/**
	 * Matches the constant name or the display name, ignoring case, so "mob drops" and "MOB_DROPS"
	 * both give MOB_DROPS. A null or unknown name returns null.
	 */
	public static Category fromName(final String name) {
		for (final Category category : values())
			if (category.name().equalsIgnoreCase(name) || category.displayName.equalsIgnoreCase(name))
				return category;
		return null;
	}

	public static Category fromNameLocale(final String name) {
		// Null passes through unchanged, so fromName returns null for it.
		return fromName(name == null ? null : name.toUpperCase(Locale.ROOT));
	}
}
