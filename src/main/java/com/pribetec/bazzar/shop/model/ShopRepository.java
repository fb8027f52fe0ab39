package com.pribetec.bazzar.shop.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pribetec.bazzar.api.BackendClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The catalog is loaded once in the constructor and indexed by category and material. Sources are
 * tried in order: fresh cache, backend, stale cache, legacy items.json, the bundled file copied
 * into the cache, then the bundled stream.
 */
public final class ShopRepository {

	/**
	 * Cache TTL: 72 hours. Cached catalog is considered fresh for this long.
	 */
	private static final long CACHE_TTL_MS = TimeUnit.HOURS.toMillis(72);

	private final JavaPlugin plugin;
	private final BackendClient backend;
	private final Map<Category, List<ShopItem>> byCategory = new EnumMap<>(Category.class);
	private final Map<Material, ShopItem> byMaterial = new HashMap<>();
	private final List<ShopItem> all = new ArrayList<>();

	public ShopRepository(final JavaPlugin plugin, final BackendClient backend) {
		this.plugin = plugin;
		this.backend = backend;
		load();
	}

	/**
	 * Without a backend, only the disk and bundled sources are used.
	 */
	public ShopRepository(final JavaPlugin plugin) {
		this(plugin, null);
	}

	private void load() {
		final Path dataFolder = plugin.getDataFolder().toPath();
		try {
			Files.createDirectories(dataFolder);
		} catch (IOException e) {
			plugin.getLogger().severe("Could not create data folder: " + dataFolder);
			// If the folder cannot be created, nothing loads and the repository stays empty.
			return;
		}

		final Path cacheFile = dataFolder.resolve("shop-cache.json");
		final Path legacyFile = dataFolder.resolve("items.json");

		boolean loaded = false;

		// 1. Try cache (if fresh <72h)
		if (Files.exists(cacheFile) && isCacheFresh(cacheFile)) {
			try {
				loaded = loadFromPath(cacheFile, "shop-cache.json");
				if (loaded) {
					plugin.getLogger().info("Loaded shop catalog from cache (fresh <72h).");
					scheduleRefreshIfStale(cacheFile);
					return;
				}
			} catch (Exception e) {
				plugin.getLogger().warning("Cache load failed, will try backend: " + e.getMessage());
			}
		}

		// 2. Try backend fetch (cache stale or missing) - synchronous on startup
		if (backend != null) {
			final JsonObject remote = fetchFromBackend();
			if (remote != null) {
				try {
					// The response is written to the cache only once it yields items. Otherwise
					// loading continues with the later sources, and the cache is kept.
					loaded = loadFromJson(remote, "backend /shop/catalog");
					if (loaded) {
						Files.writeString(cacheFile, remote.toString());
						plugin.getLogger()
								.info("Loaded shop catalog from backend (" + all.size() + " items) and cached for 72h.");
						return;
					}
				} catch (Exception e) {
					plugin.getLogger().warning("Failed to cache backend catalog: " + e.getMessage());
				}
			} else {
				plugin.getLogger().warning("Backend catalog unavailable, falling back to cache/bundled.");
				// try stale cache
				if (Files.exists(cacheFile)) {
					try {
						loaded = loadFromPath(cacheFile, "shop-cache.json (stale fallback)");
						if (loaded) {
							plugin.getLogger().info("Loaded stale shop cache as fallback.");
							scheduleAsyncFetch(cacheFile);
							return;
						}
					} catch (Exception ignored) {
					}
				}
			}
		}

		// 3. Fall back to legacy items.json on disk
		Path file = legacyFile;
		if (!Files.exists(file)) {
			// 4. Copy bundled items.json as default cache
			file = null;
			// Files.copy fails if the cache already exists. That failure is logged, and the
			// existing cache is then picked up below. The copy is dated as stale, so the backend
			// is still asked for the real catalog.
			try (InputStream in = plugin.getResource("items.json")) {
				if (in != null) {
					Files.copy(in, cacheFile);
					Files.setLastModifiedTime(cacheFile, FileTime.fromMillis(0));
					file = cacheFile;
				}
			} catch (IOException e) {
				plugin.getLogger().severe("Could not write default shop-cache.json: " + e.getMessage());
			}
		}
		if (file == null && Files.exists(cacheFile)) {
			file = cacheFile;
		}

		// Here a legacy items.json takes precedence over the cache. A file that yields no items
		// leaves the bundled resource below to try.
		if (file != null && Files.exists(file)) {
			try {
				loaded = loadFromPath(file, file.getFileName().toString());
				plugin.getLogger().info("Loaded " + all.size() + " shop items from " + file.getFileName());
			} catch (Exception e) {
				plugin.getLogger().severe("Could not parse " + file + ": " + e.getMessage());
			}
		}
		if (!loaded) {
			// 5. absolute last resort: load from bundled resource stream
			try (InputStream in = plugin.getResource("items.json")) {
				// This is reached when no file is left to read or none yielded items.
				if (in != null) {
					final String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					final JsonObject root = JsonParser.parseString(json).getAsJsonObject();
					loadFromJson(root, "bundled items.json");
					plugin.getLogger().info("Loaded " + all.size() + " shop items from bundled resource.");
				}
			} catch (Exception e) {
				plugin.getLogger().severe("Bundled items.json unreadable: " + e.getMessage());
			}
		}

		// background freshness check - async fetch & refresh if stale
		if (Files.exists(cacheFile) && !isCacheFresh(cacheFile) && backend != null) {
			// Only the fallback paths reach this point, so a stale cache still gets refreshed in
			// the background.
			scheduleAsyncFetch(cacheFile);
		}
	}

	private boolean isCacheFresh(final Path file) {
		try {
			// A modification time in the future gives a negative age, which counts as fresh.
			final long age = System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis();
			return age < CACHE_TTL_MS;
		} catch (IOException e) {
			return false;
		}
	}

	private void scheduleRefreshIfStale(final Path cacheFile) {
		try {
			// For example, a 65-hour-old cache is still fresh but is past 60 hours, so a refresh
			// starts.
			final long age = System.currentTimeMillis() - Files.getLastModifiedTime(cacheFile).toMillis();
			// if within last 12h of TTL, kick off async refresh
			if (age > TimeUnit.HOURS.toMillis(60) && backend != null)
				scheduleAsyncFetch(cacheFile);
		} catch (IOException ignored) {
		}
	}

	private void scheduleAsyncFetch(final Path cacheFile) {
		// The network work and the cache read run asynchronously. The indexes are swapped, and
		// the cache written, on the main thread, where the GUIs read them.
		plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
			final JsonObject remote = fetchFromBackend();
			if (remote == null)
				return;
			try {
				final String newStr = remote.toString();
				final String oldStr = Files.exists(cacheFile) ? Files.readString(cacheFile) : "";
				// A missing cache compares against an empty string, so a response that yields
				// items is always written.
				if (newStr.equals(oldStr))
					return; // identical, skip reload
				// reload on main thread; the cache is written only once the response yields items,
				// and loadFromJson otherwise keeps the catalog as it is
				plugin.getServer().getScheduler().runTask(plugin, () -> {
					try {
						if (!loadFromJson(remote, "backend async refresh"))
							return;
						Files.writeString(cacheFile, newStr);
						plugin.getLogger()
								.info("Shop catalog refreshed from backend (" + all.size() + " items).");
					} catch (Exception ex) {
						plugin.getLogger().warning("Async refresh parse failed: " + ex.getMessage());
					}
				});
			} catch (Exception e) {
				plugin.getLogger().warning("Async shop refresh failed: " + e.getMessage());
			}
		});
	}

	private JsonObject fetchFromBackend() {
		try {
			// Callers only reach this with a non-null backend.
			return backend.fetchShopCatalog();
		} catch (Exception e) {
			plugin.getLogger().warning("Shop catalog fetch failed: " + e.getMessage());
			return null;
		}
	}

	private boolean loadFromPath(final Path file, final String source) throws Exception {
		final JsonObject root;
		try (Reader reader = Files.newBufferedReader(file)) {
			root = JsonParser.parseReader(reader).getAsJsonObject();
		}
		return loadFromJson(root, source);
	}

	private boolean loadFromJson(final JsonObject root, final String source) {
		final JsonArray array = root.getAsJsonArray("items");
		// When the array is missing or yields no valid item, the current catalog is left untouched
		// because clear() comes with the first valid item.
		if (array == null) {
			plugin.getLogger().severe(source + " has no 'items' array.");
			return false;
		}
		boolean cleared = false;
		for (final JsonElement element : array) {
			if (!element.isJsonObject())
				continue;
			final JsonObject obj = element.getAsJsonObject();
			// Missing fields default to an empty string or 0. An empty material or an unknown
			// category makes the entry skipped, while a missing price becomes 0.
			final String id = obj.has("id") ? obj.get("id").getAsString() : "";
			final String matName = obj.has("material") ? obj.get("material").getAsString() : "";
			final String catName = obj.has("category") ? obj.get("category").getAsString() : "";
			final double buy = obj.has("buy") ? obj.get("buy").getAsDouble() : 0;
			final double sell = obj.has("sell") ? obj.get("sell").getAsDouble() : 0;
			final Material material = Material.matchMaterial(matName.toUpperCase(Locale.ROOT));
			final Category category = Category.fromName(catName);
			if (material == null || category == null || buy < 0 || sell < 0) {
				plugin.getLogger().warning("Skipping invalid item: material='" + matName + "' category='" + catName + "'");
				continue;
			}
			if (!cleared) {
				clear();
				cleared = true;
			}
			final ShopItem item = new ShopItem(id, material, category, buy, sell);
			// byMaterial keeps the first occurrence; a duplicate with the same prices is still listed
			final ShopItem existing = byMaterial.putIfAbsent(material, item);
			if (existing != null && (existing.buy() != buy || existing.sell() != sell)) {
				plugin.getLogger().warning(
						"Duplicate material '" + material + "' with different prices; keeping first.");
				continue;
			}
			all.add(item);
			byCategory.computeIfAbsent(category, key -> new ArrayList<>()).add(item);
		}
		// False when no valid item was read, which makes load() try the next source.
		return cleared;
	}

	private void clear() {
		byCategory.clear();
		byMaterial.clear();
		all.clear();
	}

	public List<ShopItem> all() {
		// This is a read-only view, not a copy. It changes when the catalog reloads.
		return Collections.unmodifiableList(all);
	}

	public List<ShopItem> items(final Category category) {
		// The view wraps the list current at call time. A reload replaces the lists, so an older
		// view keeps the old items.
		return Collections.unmodifiableList(byCategory.getOrDefault(category, List.of()));
	}

	public int count(final Category category) {
		return byCategory.getOrDefault(category, List.of()).size();
	}

	/** number of item pages for a category given a page size */
	public int pageCount(final Category category, final int pageSize) {
		final int count = count(category);
		// For example, 45 items with a page size of 28 gives 2 pages. An empty category still
		// reports 1 page.
		return Math.max(1, (int) Math.ceil((double) count / pageSize));
	}

	/** items on a given page (0-based) */
	public List<ShopItem> itemsForPage(final Category category, final int page, final int pageSize) {
		final List<ShopItem> list = items(category);
		// A negative page is treated as 0, and a page past the end gives an empty list. For
		// example, page 1 of 45 items at size 28 covers indexes 28..44.
		final int from = Math.min(list.size(), Math.max(0, page) * pageSize);
		final int to = Math.min(list.size(), from + pageSize);
		return list.subList(from, to);
	}

}
