/*
 * End-to-end tests of the login gate. They cover registering and logging in through /bazzar, the
 * login screen with anvil and chat input, refusal of the shop, auction and balance commands before
 * login, the gate turned off, and session revocation on quit. Each test starts a harness on a
 * JUnit temporary directory and drives players through commands, clicks and chat. It lets
 * scheduled work finish with idle, then checks the last message or the holder of the open
 * inventory.
 */
package com.pribetec.bazzar;

import static com.pribetec.bazzar.Harness.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetec.bazzar.api.BackendClient;
import com.pribetec.bazzar.auctionhouse.service.AuctionService.AuctionGui;
import com.pribetec.bazzar.auth.gui.AuthGui;
import com.pribetec.bazzar.shop.gui.AbstractShopGui;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.view.AnvilView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.StandInPlayer;

class AuthTest {

    /**
     * Text of the gate's reply; assertGated looks for it in the last message.
     */
    private static final String LOCKED = "Enter your password to continue";

    /**
     * The idle after joining lets join-time tasks finish before the test acts.
     */
    private static StandInPlayer join(final Harness h, final String name) {
        final StandInPlayer p = h.server.join(name, false);
        h.idle();
        return p;
    }

    /**
     * The holder tells which plugin GUI is open, so the tests check its type.
     */
    private static InventoryHolder top(final StandInPlayer p) {
        return p.getOpenInventory().getTopInventory().getHolder();
    }

    /**
     * Shows that the gate acts later: right after the command the login screen is not open yet.
     * Only after idle do the locked message and the AuthGui appear. Closing first makes the first
     * check meaningful when a login screen is already open.
     */
    private static void assertGated(final Harness h, final StandInPlayer p, final String line) {
        h.server.close(p);
        h.server.command(p, line);
        assertFalse(top(p) instanceof AuthGui, line);
        h.idle();
        assertTrue(last(p).contains(LOCKED), line);
        assertTrue(top(p) instanceof AuthGui, line);
    }

    /**
     * Types the text into the anvil and left-clicks slot 2, the anvil's result slot, to submit it.
     */
    private static void submit(final Harness h, final StandInPlayer p, final String text) {
        h.server.rename(p, text);
        h.server.click(p, 2, ClickType.LEFT);
        h.idle();
    }

    /**
     * Calls /balance directly with the token as a Bearer header and returns the HTTP status. This
     * shows whether the backend still accepts the session.
     */
    private static int status(final Harness h, final String token) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + h.backend.port() + "/balance")).header("Authorization", "Bearer " + token).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** Job 1: register, login after a restart, wrong password, logout, refusals and completion of /bazzar. */
    @Test
    void commandsRegisterLoginAndLogout(@TempDir Path tmp) throws Exception {
        try (Harness h = new Harness(tmp)) {
            h.start();
            StandInPlayer p = h.run(join(h, "Ann"), "/bazzar register pw1");
            assertTrue(last(p).contains("Registered and logged in"));
            assertTrue(last(h.run(p, "/bazzar register pw2")).contains("You are already registered"));
            // Completion after "/bazzar " offers the three subcommands in this order.
            assertEquals(List.of("login", "register", "logout"), h.server.tabComplete(p, "/bazzar "));
            // The account survives the restart but the login does not, so the next /balance is
            // gated.
            h.restart();
            p = join(h, "Ann");
            assertGated(h, p, "/balance");
            // A wrong password leaves the gate closed.
            assertTrue(last(h.run(p, "/bazzar login nope")).contains("wrong password"));
            assertGated(h, p, "/balance");
            assertTrue(last(h.run(p, "/bazzar login pw1")).contains("Authenticated"));
            // A new account starts with 1,000.
            assertTrue(last(h.run(p, "/balance")).contains("Your balance: $1,000"));
            assertTrue(last(h.run(p, "/bazzar logout")).contains("logged out"));
            // A second logout is refused because the session has already ended.
            assertTrue(last(h.run(p, "/bazzar logout")).contains("must log in first"));
        }
    }

    /** Job 2: login screen buttons, anvil input (placeholder and empty refused) and chat input. */
    @Test
    void loginScreenAnvilAndChat(@TempDir Path tmp) throws Exception {
        try (Harness h = new Harness(tmp)) {
            h.start();
            final StandInPlayer other = join(h, "Bob");
            final StandInPlayer p = h.run(join(h, "Ann"), "/bazzar");
            assertTrue(top(p) instanceof AuthGui);
            // Slot 15 opens the anvil, and the password submitted there registers Ann, who has no
            // account yet.
            h.server.click(p, 15, ClickType.LEFT);
            h.idle();
            assertTrue(p.getOpenInventory() instanceof AnvilView);
            // Placeholder texts and a blank entry are each refused, and the next submission still
            // goes through the anvil.
            for (final String text : List.of("Enter password", "PASSWORD", " ")) {
                submit(h, p, text);
                assertTrue(last(p).contains("Type a password in the anvil"), text);
            }
            submit(h, p, "pw1");
            assertTrue(last(p).contains("Registered and logged in"));
            assertFalse(p.getOpenInventory() instanceof AnvilView);
            h.run(p, "/bazzar logout");
            // /bazzar login without a password opens the anvil directly.
            assertTrue(h.run(p, "/bazzar login").getOpenInventory() instanceof AnvilView);
            h.run(p, "/bazzar");
            // Slot 11 opens the password input too; this time the password is typed in chat
            // instead.
            h.server.click(p, 11, ClickType.LEFT);
            h.idle();
            assertTrue(p.getOpenInventory() instanceof AnvilView);
            h.server.chat(p, "pw1");
            h.idle();
            assertTrue(last(p).contains("Authenticated"));
            // The chat line holding the password must not reach other players.
            assertFalse(other.plainMessages().stream().anyMatch(m -> m.contains("pw1")));
            h.server.close(p);
            // Closing the anvil leaves no item behind in the player's first slot.
            assertNull(p.getInventory().getItem(0));
            // An anvil the plugin did not open keeps its normal behaviour: the 3 diamonds placed
            // in it return to Bob's inventory on close.
            other.openAnvil(null, true).setItem(0, new ItemStack(Material.DIAMOND, 3));
            h.server.close(other);
            assertEquals(3, other.getInventory().getItem(0).getAmount());
        }
    }

    /** Job 3: every form of /shop, /ah and /balance is refused before login and runs after. */
    @Test
    void gateUntilLogin(@TempDir Path tmp) throws Exception {
        try (Harness h = new Harness(tmp)) {
            h.start();
            final StandInPlayer p = join(h, "Ann");
            // Aliases, namespaced forms and upper case all have to pass the same gate.
            for (final String line : List.of("/shop", "/ah", "/balance", "/auction", "/auctionhouse",
                    "/bazzar:shop", "/bazzar:ah", "/bazzar:auction", "/bazzar:auctionhouse", "/bazzar:balance",
                    "/SHOP blocks")) {
                assertGated(h, p, line);
            }
            h.run(p, "/bazzar register pw1");
            // After registering, /shop opens a shop GUI at once. /auction opens only after backend
            // work, hence the await.
            assertTrue(top(h.run(p, "/shop")) instanceof AbstractShopGui);
            h.server.command(p, "/auction");
            assertTrue(h.server.await(() -> top(p) instanceof AuctionGui, 5000));
        }
    }

    /** Job 3, gate off: with auth.enabled false the gated commands run at once, and a new player can register. */
    @Test
    void gateOff(@TempDir Path tmp) throws Exception {
        try (Harness h = new Harness(tmp)) {
            // The config is written before start so that it takes effect.
            Files.writeString(h.dataFolder.resolve("config.yml"), "auth:\n  enabled: false\n");
            h.start();
            final StandInPlayer p = join(h, "Ann");
            h.server.command(p, "/ah");
            assertTrue(h.server.await(() -> top(p) instanceof AuctionGui, 5000));
            // With the gate off, no locked message appears at all.
            assertFalse(p.plainMessages().stream().anyMatch(m -> m.contains(LOCKED)));
            // Registration still works while the gate is off.
            assertTrue(last(h.run(p, "/bazzar register pw1")).contains("Registered and logged in"));
            assertTrue(last(h.run(p, "/balance")).contains("Your balance: $1,000"));
        }
    }

    /** Job 4: quitting revokes the backend session and drops the local one. */
    @Test
    void quitEndsSession(@TempDir Path tmp) throws Exception {
        try (Harness h = new Harness(tmp)) {
            final Object plugin = h.start();
            StandInPlayer p = h.registered("Ann");
            // Reads the plugin's private backend field through reflection to get the token issued
            // to Ann.
            final Field field = Bazzar.class.getDeclaredField("backend");
            field.setAccessible(true);
            final String token = ((BackendClient) field.get(plugin)).tokenManager().getToken(p.getUniqueId());
            // A 200 shows the token is accepted before quitting; the 401 after the quit shows the
            // backend revoked it.
            assertEquals(200, status(h, token));
            h.server.quit(p);
            h.idle();
            assertEquals(401, status(h, token));
            // On rejoin the local session is gone, so /balance is gated again.
            p = join(h, "Ann");
            assertGated(h, p, "/balance");
        }
    }
}
