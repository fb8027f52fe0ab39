// Stand-in for the Bazzar backend, which is not in this repository: its state, kept in memory.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts (salted SHA-256 password hashes and balances), the shop catalog and the auction
 * listings. Every method holds this object's monitor; {@link #poll} waits on it for the version
 * counter, which every add, buy and retrieve raises.
 */
final class Market {

    /** Balance of a newly registered account. */
    static final double START_BALANCE = 1000;

    /** The listing views of GET /items, /items/active, /items/bought and /items/history. */
    enum View { ALL, ACTIVE, BOUGHT, HISTORY }

    private static final class Account {
        final String name;
        byte[] salt;
        byte[] hash;
        double balance = START_BALANCE;

        Account(String name) {
            this.name = name;
        }
    }

    private static final class Listing {
        final long id;
        final String seller;
        final String sellerName;
        final String material;
        final int amount;
        final double price;
        /** active, sold or retrieved. */
        String state = "active";
        String buyer;

        Listing(long id, String seller, String sellerName, String material, int amount, double price) {
            this.id = id;
            this.seller = seller;
            this.sellerName = sellerName;
            this.material = material;
            this.amount = amount;
            this.price = price;
        }
    }

    private record CatalogItem(String id, String material, double buy, double sell) {}

    private final SecureRandom random = new SecureRandom();
    private final Path catalogFile;
    private final Map<String, Account> accounts = new HashMap<>();
    /** Every listing ever made; listing n (ids start at 1) sits at index n - 1. */
    private final List<Listing> listings = new ArrayList<>();
    private JsonObject catalog;
    private Map<String, CatalogItem> catalogById;
    private int version;

    Market(Path catalogFile) throws IOException {
        this.catalogFile = catalogFile;
        reloadCatalog();
    }

    // ── Accounts ─────────────────────────────────────────────────────────────

    synchronized void register(String uuid, String name, String password) throws Refusal {
        if (accounts.containsKey(uuid)) throw new Refusal(409, "already registered");
        if (name.isBlank()) throw new Refusal(400, "player_name must not be blank");
        final Account account = new Account(name);
        setPassword(account, password);
        accounts.put(uuid, account);
    }

    synchronized boolean isRegistered(String uuid) {
        return accounts.containsKey(uuid);
    }

    /** Checks the password; says whether the player is unknown or the password wrong. */
    synchronized void checkPassword(String uuid, String password) throws Refusal {
        final Account account = accounts.get(uuid);
        if (account == null) throw new Refusal(404, "player not registered");
        if (!MessageDigest.isEqual(account.hash, hash(account.salt, password))) {
            throw new Refusal(401, "wrong password");
        }
    }

    synchronized void changePassword(String uuid, String oldPassword, String newPassword) throws Refusal {
        final Account account = account(uuid);
        // 400, not 401: a mistyped old password must not end the caller's session.
        if (!MessageDigest.isEqual(account.hash, hash(account.salt, oldPassword))) {
            throw new Refusal(400, "wrong old password");
        }
        setPassword(account, newPassword);
    }

    synchronized double balance(String uuid) throws Refusal {
        return account(uuid).balance;
    }

    synchronized JsonObject stats(String uuid) throws Refusal {
        final Account account = account(uuid);
        int listed = 0;
        int active = 0;
        int sales = 0;
        int purchases = 0;
        for (final Listing l : listings) {
            if (l.seller.equals(uuid)) {
                listed++;
                if (l.state.equals("active")) active++;
                if (l.state.equals("sold")) sales++;
            }
            if (uuid.equals(l.buyer)) purchases++;
        }
        final JsonObject out = new JsonObject();
        out.addProperty("player", uuid);
        out.addProperty("name", account.name);
        out.addProperty("totalListings", listed);
        out.addProperty("activeListings", active);
        out.addProperty("sales", sales);
        out.addProperty("purchases", purchases);
        out.addProperty("balance", account.balance);
        return out;
    }

    private Account account(String uuid) throws Refusal {
        final Account account = accounts.get(uuid);
        if (account == null) throw new Refusal(404, "unknown player: register with /bazzar register");
        return account;
    }

    private void setPassword(Account account, String password) throws Refusal {
        if (password.isBlank()) throw new Refusal(400, "password must not be blank");
        account.salt = new byte[16];
        random.nextBytes(account.salt);
        account.hash = hash(account.salt, password);
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    // ── Shop ─────────────────────────────────────────────────────────────────

    synchronized JsonObject catalog() {
        return catalog;
    }

    /** Re-reads the catalog file; returns the number of items. A bad file keeps the old catalog. */
    synchronized int reloadCatalog() throws IOException {
        final JsonObject root;
        final Map<String, CatalogItem> byId = new HashMap<>();
        try (Reader reader = Files.newBufferedReader(catalogFile)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
            for (final JsonElement element : root.getAsJsonArray("items")) {
                final JsonObject o = element.getAsJsonObject();
                final String id = o.get("id").getAsString();
                byId.put(id, new CatalogItem(id, o.get("material").getAsString(),
                        o.get("buy").getAsDouble(), o.get("sell").getAsDouble()));
            }
        } catch (RuntimeException e) {
            // Not JSON, no items array, or an item without id, material, buy or sell.
            throw new IOException("catalog " + catalogFile + " unreadable: " + e);
        }
        catalog = root;
        catalogById = byId;
        return byId.size();
    }

    /** Buys (debits buy × amount; short of money → "insufficient funds") or sells (credits sell × amount). */
    synchronized JsonObject shop(String uuid, String itemId, int amount, boolean buying) throws Refusal {
        final Account account = account(uuid);
        final CatalogItem item = catalogById.get(itemId);
        if (item == null) throw new Refusal(400, "unknown item: " + itemId);
        if (amount < 1) throw new Refusal(400, "amount must be at least 1");
        final double sum = money((buying ? item.buy() : item.sell()) * amount);
        if (buying && account.balance < sum) throw new Refusal(400, "insufficient funds");
        account.balance = money(buying ? account.balance - sum : account.balance + sum);
        final JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("balance", account.balance);
        out.addProperty(buying ? "cost" : "gain", sum);
        out.addProperty("amount", amount);
        out.addProperty("material", item.material());
        out.addProperty("itemId", item.id());
        return out;
    }

    // ── Auction house ────────────────────────────────────────────────────────

    /** A new active listing by the player; returns its id. */
    synchronized long addListing(String uuid, String material, int amount, double price, String origin)
            throws Refusal {
        final Account account = account(uuid);
        if (material.isBlank()) throw new Refusal(400, "material must not be blank");
        if (amount <= 0) throw new Refusal(400, "amount must be above 0");
        if (!(price > 0)) throw new Refusal(400, "price must be above 0");
        if (!origin.equals("survival")) {
            throw new Refusal(400, "only survival items may be listed (origin: " + origin + ")");
        }
        final Listing listing = new Listing(listings.size() + 1, uuid, account.name, material, amount, money(price));
        listings.add(listing);
        raiseVersion();
        return listing.id;
    }

    /** The buyer pays the seller; answers the buyer's new balance and what was bought. */
    synchronized JsonObject buyListing(String uuid, long id) throws Refusal {
        final Account buyer = account(uuid);
        final Listing listing = listing(id);
        if (listing == null || !listing.state.equals("active")) {
            throw new Refusal(400, "listing " + id + " is no longer available");
        }
        if (listing.seller.equals(uuid)) throw new Refusal(400, "you cannot buy your own listing");
        if (buyer.balance < listing.price) throw new Refusal(400, "insufficient funds");
        final Account seller = accounts.get(listing.seller);
        buyer.balance = money(buyer.balance - listing.price);
        seller.balance = money(seller.balance + listing.price);
        listing.state = "sold";
        listing.buyer = uuid;
        raiseVersion();
        final JsonObject out = listingJson(listing);
        out.addProperty("success", true);
        out.addProperty("balance", buyer.balance);
        return out;
    }

    /** The seller takes an own active listing back. */
    synchronized JsonObject retrieve(String uuid, long id) throws Refusal {
        account(uuid);
        final Listing listing = listing(id);
        if (listing == null || !listing.seller.equals(uuid)) {
            throw new Refusal(400, "you have no listing " + id);
        }
        if (!listing.state.equals("active")) throw new Refusal(400, "listing " + id + " is already " + listing.state);
        listing.state = "retrieved";
        raiseVersion();
        final JsonObject out = listingJson(listing);
        out.addProperty("success", true);
        return out;
    }

    /** One page (from 0) of a view, newest first: items, total, totalPages, version. */
    synchronized JsonObject page(View view, String player, int page, int pageSize) {
        final List<Listing> shown = new ArrayList<>();
        for (int i = listings.size() - 1; i >= 0; i--) {
            final Listing l = listings.get(i);
            final boolean show = switch (view) {
                case ALL -> l.state.equals("active");
                case ACTIVE -> l.state.equals("active") && l.seller.equals(player);
                case BOUGHT -> l.buyer != null && l.buyer.equals(player);
                case HISTORY -> !l.state.equals("active") && l.seller.equals(player);
            };
            if (show) shown.add(l);
        }
        final int size = Math.max(1, pageSize);
        final long from = Math.min(shown.size(), Math.max(0, (long) page) * size);
        final long to = Math.min(shown.size(), from + size);
        final JsonArray items = new JsonArray();
        for (final Listing l : shown.subList((int) from, (int) to)) items.add(listingJson(l));
        final JsonObject out = new JsonObject();
        out.add("items", items);
        out.addProperty("total", shown.size());
        out.addProperty("totalPages", Math.max(1, (shown.size() + size - 1) / size));
        out.addProperty("version", version);
        return out;
    }

    /** Waits until the version passes since, or the timeout ends, then answers the ALL page. */
    synchronized JsonObject poll(int since, long timeoutMillis, int page, int pageSize) throws InterruptedException {
        final long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        long left = timeoutMillis;
        while (version <= since && left > 0) {
            wait(left);
            left = (deadline - System.nanoTime()) / 1_000_000L;
        }
        return page(View.ALL, null, page, pageSize);
    }

    private Listing listing(long id) {
        return id >= 1 && id <= listings.size() ? listings.get((int) (id - 1)) : null;
    }

    private void raiseVersion() {
        version++;
        notifyAll();
    }

    private static JsonObject listingJson(Listing l) {
        final JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("seller_name", l.sellerName);
        o.addProperty("material", l.material);
        o.addProperty("amount", l.amount);
        o.addProperty("price", l.price);
        return o;
    }

    /** Rounds to cents, so sums of prices such as 0.1 + 0.2 stay exact to the cent. */
    private static double money(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
