/*
 * Builds chat components by joining a fixed gradient prefix to MiniMessage-tagged text and parsing
 * the result with one shared MiniMessage instance. Money amounts pass through Format.price. Free
 * text such as error details, origin names and links passes through escapeTags, so tag characters
 * in it show as typed. Each factory holds no state and parses a new component on every call.
 */
package com.pribetec.bazzar.util;

import com.pribetec.bazzar.shop.util.Format;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Branded messages rendered with MiniMessage tags. Use with {@code player.sendMessage(component)}.
 */
public final class Messages {

    /**
     * The standard MiniMessage instance, shared by every factory here.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Put in front of every message: a three-colour gradient label followed by a dark gray
     * separator.
     */
    private static final String PREFIX = "<bold><gradient:#6ee7ff:#a78bfa:#f472b6>✧ Bazzar</gradient></bold> <dark_gray>»</dark_gray>";

    /**
     * Only static factories, so no instances.
     */
    private Messages() {}

    /**
     * ShopService passes the backend cost here, or a cost recomputed for placed units when some
     * were dropped.
     */
    public static Component buySuccess(int amount, String item, double cost, double balance) {
        return MM.deserialize(PREFIX + " <gray>You bought</gray> <yellow>" + amount + "x " + item
                + "</yellow> <gray>for</gray> <gold>$" + price(cost) + "</gold>"
                + " <dark_gray>│</dark_gray> <gray>balance:</gray> <green>$" + price(balance) + "</green>");
    }

    /**
     * The argument order is balance, then cost; ShopService passes the current balance and its
     * estimated cost.
     */
    public static Component notEnoughBalance(double balance, double cost) {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>Not enough balance</gray>"
                + " <gray>(you have</gray> <green>$" + price(balance) + "</green><gray>).</gray>"
                + " <gray>Need</gray> <gold>$" + price(cost) + "</gold><gray>.</gray>");
    }

    /**
     * Sent when free capacity for the material is below the requested amount.
     */
    public static Component notEnoughSpace() {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>Not enough inventory space.</gray>");
    }

    /**
     * gain is the backend's costOrGain for the sale.
     */
    public static Component sellSuccess(int amount, String item, double gain, double balance) {
        return MM.deserialize(PREFIX + " <gray>You sold</gray> <yellow>" + amount + "x "
                + item + "</yellow> <gray>for</gray> <gold>$" + price(gain) + "</gold>"
                + " <dark_gray>│</dark_gray> <gray>balance:</gray> <green>$" + price(balance) + "</green>");
    }

    public static Component noneToSell(String item) {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>You don't have any</gray> <yellow>" + item + "</yellow><gray>.</gray>");
    }

    /**
     * Sent by buyStack when stacks times stack size exceeds Integer.MAX_VALUE.
     */
    public static Component tooManyAtOnce() {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>Too many items at once.</gray>");
    }

    public static Component balance(double balance) {
        return MM.deserialize(PREFIX + " <gray>Your balance:</gray> <green>$" + price(balance) + "</green>");
    }

    /**
     * The text is escaped, so it shows as typed.
     */
    public static Component error(String text) {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>" + escape(text) + "</gray>");
    }

    public static Component info(String text) {
        return MM.deserialize(PREFIX + " <aqua>▸</aqua> <gray>" + escape(text) + "</gray>");
    }

    public static Component ahListingPlaced(int amount, String material, double value) {
        return MM.deserialize(PREFIX + " <gray>Listing placed:</gray> <yellow>" + amount + "x "
                + material + "</yellow> <gray>for</gray> <gold>$" + price(value) + "</gold>");
    }

    /** Backend is down or unreachable. */
    public static Component ahBackendUnreachable() {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>Auction backend unreachable.</gray>");
    }

    /** Backend is unreachable — with exception detail. */
    public static Component ahBackendUnreachable(String detail) {
        // detail may be null; escape turns null into an empty string, so nothing follows the
        // colon.
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>Auction backend unreachable:</gray> <yellow>"
                + escape(detail) + "</yellow>");
    }

    public static Component ahRejected() {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>The backend rejected your listing.</gray>");
    }

    public static Component ahNeedItem() {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>You must hold an item to sell.</gray>");
    }

    public static Component ahRetrieved(int amount, String material) {
        return MM.deserialize(PREFIX + " <gray>You retrieved</gray> <yellow>" + amount + "x "
                + material + "</yellow> <gray>from the auction house.</gray>");
    }

    public static Component backendUnreachable() {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>Backend unreachable.</gray>");
    }

    /** Backend unreachable with exception detail for diagnosis. */
    public static Component backendUnreachable(String detail) {
        // ShopService passes exception messages here, which can be null; escape turns that into an
        // empty string.
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>Backend unreachable:</gray> <yellow>"
                + escape(detail) + "</yellow>");
    }

    public static Component ahOwnItem() {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>You cannot buy your own listing.</gray>");
    }

    public static Component ahRetrieveHint() {
        return MM.deserialize(PREFIX + " <aqua>▸</aqua> <gray>Right-click a listing to retrieve it.</gray>");
    }

    /** Generic blocked message for items of the given origin. */
    public static Component protectorBlocked(String origin) {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>Blocked:</gray> <yellow>"
                + escape(origin) + "</yellow> <gray>items cannot enter the economy.</gray>");
    }

    /**
     * Notify player that selling a stack was blocked, but their other clean stacks
     * of the same material will still be sold.
     */
    public static Component protectorBlockedStack(String origin, int blockedAmount) {
        // ShopService passes the first blocked stack's origin name and the total blocked units,
        // giving e.g. 12x followed by that name.
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>Blocked:</gray> <yellow>"
                + blockedAmount + "x " + escape(origin)
                + "</yellow> <gray>items are tainted and cannot be sold.</gray>"
                + " <dark_gray>(clean items still tradable)</dark_gray>");
    }

    // ─── Authentication ──────────────────────────────────────────────────────

    public static Component authRequired(String websiteLink) {
        // A null link falls back to the word website, which is then used both as the click target
        // and as the shown text.
        String link = websiteLink == null ? "website" : websiteLink;
        // The link is escaped and wrapped in single quotes as the open_url argument, then repeated
        // as the visible text.
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>Enter your password to continue:"
                + "</gray> <yellow>/bazzar login</yellow>"
                + " <dark_gray>or</dark_gray> <yellow>/bazzar register</yellow>"
                + " <gray>— if you forgot your password please contact our website support</gray>"
                + " <aqua><click:open_url:'" + escape(link) + "'>" + escape(link) + "</click></aqua>");
    }

    public static Component authNeedLogin() {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>You must log in first. Use</gray> <yellow>/bazzar login</yellow>");
    }

    public static Component authSuccess() {
        return MM.deserialize(PREFIX + " <green>✔</green> <gray>Authenticated! You can now use</gray> <yellow>/shop</yellow> <gray>&</gray> <yellow>/ah</yellow><gray>.</gray>");
    }

    public static Component authRegistered() {
        return MM.deserialize(PREFIX + " <green>✔</green> <gray>Registered and logged in!</gray>");
    }

    public static Component authAlreadyRegistered() {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>You are already registered. Use</gray> <yellow>/bazzar login</yellow>");
    }

    public static Component authNotRegistered() {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>Not registered. Use</gray> <yellow>/bazzar register</yellow>");
    }

    public static Component authWrongPassword() {
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>Wrong password.</gray>");
    }

    public static Component cooldown() {
        // Shared by the buy and sell cooldown refusals.
        return MM.deserialize(PREFIX + " <red>✖</red> <gray>Please wait a moment before trying again.</gray>");
    }

    public static Component authGuiTitle() {
        // Carries the same prefix as the chat messages.
        return MM.deserialize(PREFIX + " <gray>Authentication required</gray>");
    }

    private static String price(double value) {
        // Every money amount here goes through Format.price, so all messages format amounts the
        // same way.
        return Format.price(value);
    }

    /**
     * Same escaping as Menu.escape: MiniMessage's own, so text shows as typed and is not read as
     * tags.
     */
    private static String escape(String text) {
        // Null gives an empty string, so callers can pass missing text without a check.
        if (text == null) return "";
        return MM.escapeTags(text);
    }
}
