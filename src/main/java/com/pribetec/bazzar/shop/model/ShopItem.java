package com.pribetec.bazzar.shop.model;

import java.util.Locale;

import org.bukkit.Material;

/**
 * One catalog entry. The id is what the backend's /shop/buy and /shop/sell expect; buy and sell
 * are unit prices.
 */
public record ShopItem(String id, Material material, Category category, double buy, double sell) {

	/** The material's name in title case: RAW_IRON gives "Raw Iron". */
	public String displayName() {
		final StringBuilder name = new StringBuilder();
		for (final String word : material.name().split("_")) {
			if (word.isEmpty())
				continue;
			if (name.length() > 0)
				name.append(' ');
			name.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
		}
		return name.toString();
	}

	/** How many fit in one slot: 64 for most items, 16 for e.g. ender pearls, 1 for tools. */
	public int stackSize() {
		return material.getMaxStackSize();
	}
}
