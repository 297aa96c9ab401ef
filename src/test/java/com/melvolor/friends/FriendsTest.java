/*
 * Each test runs against a plug-in freshly enabled in its own empty temporary folder, so
 * config.yml is copied anew and the SQLite file starts empty. The proxy and its player map are
 * shared across tests and reset in disable. Players are Mockito mocks with offline-mode UUIDs, and
 * befriend turns a request between two of them into an accepted friendship. Several tests check
 * DatabaseManager's results directly, and two also verify the messages sent to the mocks.
 */
package com.melvolor.friends;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.melvolor.friends.Configuration.ConfigData;
import com.melvolor.friends.Database.DatabaseManager;
import com.melvolor.friends.Utilities.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in through its real onEnable on the proxy stand-in, with SQLite in a temporary
 * data folder, and sends events through the stand-in's PluginManager as the proxy does.
 */
class FriendsTest {

    /**
     * Static because the proxy instance is set once for the whole run; every test reuses it, its
     * PluginManager and its players.
     */
    static BungeeCord proxy;
    Main main;
    @TempDir File folder;

    @BeforeEach
    void enable() {
        if (ProxyServer.getInstance() == null) ProxyServer.setInstance(new BungeeCord());
        proxy = BungeeCord.getInstance();
        enable(folder);
    }

    /** Plugin() only accepts classes from the proxy's class loader, so Main is a mock calling its real code. */
    void enable(File dataFolder) {
        main = mock(Main.class, CALLS_REAL_METHODS);
        // doReturn is used rather than when(...), because when(main.getLogger()) would first run
        // the real getter on a mock whose Plugin fields were never set.
        doReturn(Logger.getLogger("Friends")).when(main).getLogger();
        doReturn(dataFolder).when(main).getDataFolder();
        doReturn(proxy).when(main).getProxy();
        // onEnable stores this mock as Main's instance, so ConfigData.load reads the stubbed data
        // folder and logger.
        main.onEnable();
    }

    @AfterEach
    void disable() {
        // The player map outlives the test, so clearing it keeps this test's mocks out of the next
        // one; unregistering stops this Main's listener from also handling the next test's events.
        proxy.getPlayers().clear();
        main.onDisable();
        proxy.getPluginManager().unregisterListeners(main);
    }

    static ProxiedPlayer player(String name) {
        ProxiedPlayer player = mock(ProxiedPlayer.class);
        when(player.getName()).thenReturn(name);
        // Uses the offline-mode formula, so every call for one name yields equal UUIDs, which the
        // tests rely on when they make the same player again.
        when(player.getUniqueId()).thenReturn(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        return player;
    }

    static void befriend(ProxiedPlayer sender, ProxiedPlayer receiver) {
        DatabaseManager.sendRequest(sender.getUniqueId().toString(), receiver.getUniqueId().toString());
        DatabaseManager.setRequest(receiver.getUniqueId(), sender.getUniqueId(), "1");
    }

    static Set<String> tables(Connection connection, String catalog) throws Exception {
        Set<String> names = new HashSet<>();
        // A null catalog searches every catalog, while for MySQL the catalog is the database name;
        // the "TABLE" type leaves out views.
        try (ResultSet rs = connection.getMetaData().getTables(catalog, null, "%", new String[] { "TABLE" })) {
            while (rs.next()) names.add(rs.getString("TABLE_NAME"));
        }
        return names;
    }

    @Test
    void startMakesConfigAndTablesAndListensAndStopDisconnects() throws Exception {
        assertTrue(new File(folder, "config.yml").isFile());
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "friends.db"))) {
            // The bundled config selects SQLite with url friends.db, which the MySQL test
            // rewrites, so the file lies in the temporary data folder.
            assertEquals(Set.of("player_list", "request_list", "notification_list"), tables(c, null));
        }
        // join fires PostLoginEvent through the PluginManager, which reaches the Listeners that
        // onEnable registered.
        proxy.join(player("Alice"));
        assertTrue(DatabaseManager.isPlayerRegistered("Alice"));

        main.onDisable();
        assertTrue(DatabaseManager.database.connection.isClosed());
    }

    @Test
    void joinRegistersShowsNotificationsAndTellsOnlineFriends() {
        ProxiedPlayer alice = player("Alice"), bob = player("Bob"), carol = player("Carol");
        proxy.join(alice);
        assertTrue(DatabaseManager.isPlayerRegistered(alice.getUniqueId()));
        // Nothing is sent on a first join with no notifications and no friends online.
        verify(alice, never()).sendMessage(anyString());
        // Alice leaves so that her later join is what Bob, by then online and her friend, is told
        // about.
        proxy.quit(alice);

        proxy.join(bob);
        proxy.join(carol);
        befriend(alice, bob);
        // The stored count is what the join message shows: %notifications% becomes 2.
        DatabaseManager.setNotifications("2", "Alice");
        proxy.join(alice);

        verify(alice).sendMessage(ConfigData.newNotifications.replace("%notifications%", "2"));
        verify(bob).sendMessage(ConfigData.playerOnline.replace("%player%", "Alice"));
        // Carol is online but no friend of Alice, so she is sent nothing.
        verify(carol, never()).sendMessage(anyString());
    }

    @Test
    void quitStampsLastSeenAndTellsOnlineFriends() {
        ProxiedPlayer alice = player("Alice"), bob = player("Bob");
        proxy.join(alice);
        proxy.join(bob);
        // Bob sent the request this time, so the notice does not depend on who asked.
        befriend(bob, alice);

        // Truncated to whole seconds: if the stored time drops fractions, a quit at 12:00:05.7
        // read back as 12:00:05 is still not before the 12:00:05 taken here.
        LocalDateTime before = LocalDateTime.now().withNano(0);
        proxy.quit(alice);
        LocalDateTime seen = DatabaseManager.getDesconnectionDate(alice.getUniqueId());

        assertFalse(seen.isBefore(before));
        assertFalse(seen.isAfter(LocalDateTime.now()));
        verify(bob).sendMessage(ConfigData.playerLogOut.replace("%player%", "Alice"));
    }

    @Test
    void mysqlFirstStartCreatesTheDatabaseAndUsesIt(@TempDir File mysqlFolder) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306", "root", "")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS friends_test");
        }
        // Disables the SQLite plug-in enabled before the test, so that only one listener handles
        // the join below; the MySQL one is disabled after the test, since main then names it.
        disable();
        String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        // Each replace needs the bundled file's exact line text; a line that differs is left
        // unchanged without any error.
        Files.writeString(new File(mysqlFolder, "config.yml").toPath(), config.replace("sql: sqlite", "sql: mysql")
                .replace("url: friends.db", "url: 127.0.0.1").replace("database: friends", "database: friends_test"));
        enable(mysqlFolder);
        proxy.join(player("Alice"));

        assertTrue(DatabaseManager.isPlayerRegistered("Alice"));
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306", "root", "")) {
            assertEquals(Set.of("player_list", "request_list", "notification_list"), tables(c, "friends_test"));
        }
    }

    @Test
    void tablesReconnectAfterTheConnectionDrops() throws Exception {
        // The connection is closed under the plug-in, so the calls below pass only if
        // DatabaseManager opens a new one.
        DatabaseManager.database.connection.close();
        ProxiedPlayer alice = player("Alice"), bob = player("Bob");
        proxy.join(alice);

        assertTrue(DatabaseManager.isPlayerRegistered("Alice"));
        DatabaseManager.sendRequest(alice.getUniqueId().toString(), bob.getUniqueId().toString());
        assertTrue(DatabaseManager.existsRequest(alice.getUniqueId(), bob.getUniqueId()));
    }

    // The calls that other code on the proxy makes.

    @Test
    void friendRequests() {
        UUID alice = player("Alice").getUniqueId(), bob = player("Bob").getUniqueId(), carol = player("Carol").getUniqueId();
        DatabaseManager.sendRequest(alice.toString(), bob.toString());
        assertTrue(DatabaseManager.existsRequest(alice, bob));
        // A request is directional: alice to bob exists, bob to alice does not.
        assertFalse(DatabaseManager.existsRequest(bob, alice));
        assertFalse(DatabaseManager.areFriends(alice, bob));
        // "1" accepts the request bob received from alice, which makes them friends both ways.
        DatabaseManager.setRequest(bob, alice, "1");
        assertTrue(DatabaseManager.areFriends(alice, bob));
        assertTrue(DatabaseManager.areFriends(bob, alice));

        DatabaseManager.sendRequest(carol.toString(), alice.toString());
        // "0" declines it; isRequestDeclined still reports the declined request, and no friendship
        // follows.
        DatabaseManager.setRequest(alice, carol, "0");
        assertTrue(DatabaseManager.isRequestDeclined(alice, carol));
        assertFalse(DatabaseManager.areFriends(carol, alice));

        DatabaseManager.sendRequest(bob.toString(), carol.toString());
        // The purge removes the declined carol-to-alice request but keeps the pending bob-to-carol
        // request and the accepted alice-and-bob friendship.
        DatabaseManager.purgueRequests();
        assertFalse(DatabaseManager.existsRequest(carol, alice));
        assertTrue(DatabaseManager.existsRequest(bob, carol));
        assertTrue(DatabaseManager.areFriends(alice, bob));

        DatabaseManager.declineRequest(bob.toString(), carol.toString());
        assertFalse(DatabaseManager.existsRequest(bob, carol));
    }

    @Test
    void friendsList() throws Exception {
        ProxiedPlayer alice = player("Alice"), bob = player("Bob"), carol = player("Carol"), dave = player("Dave");
        for (ProxiedPlayer p : new ProxiedPlayer[] { alice, bob, carol, dave }) proxy.join(p);
        befriend(alice, bob);
        befriend(carol, alice);
        DatabaseManager.sendRequest(alice.getUniqueId().toString(), dave.getUniqueId().toString());

        // Compared as sets since the test fixes no order; the pending request to Dave adds no
        // friend.
        assertEquals(Set.of("Bob", "Carol"), Set.of(DatabaseManager.getFriends("Alice")));
        assertEquals(2, DatabaseManager.getFriendsCount("Alice"));
        DatabaseManager.updateFriendsCount("Alice");
        try (Statement st = DatabaseManager.database.connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT friends_count FROM player_list WHERE player_name = 'Alice'")) {
            assertTrue(rs.next());
            assertEquals("2", rs.getString(1));
        }

        // Carol sent that request, yet removing with alice first still ends the friendship.
        DatabaseManager.removeFriend(alice.getUniqueId().toString(), carol.getUniqueId().toString());
        assertArrayEquals(new String[] { "Bob" }, DatabaseManager.getFriends("Alice"));
        DatabaseManager.removeFriend(alice.getUniqueId().toString(), bob.getUniqueId().toString());
        assertEquals(0, DatabaseManager.getFriendsCount("Alice"));
    }

    @Test
    void notifications() {
        proxy.join(player("Alice"));
        // The message text goes in, but what is stored is the name of the ConfigData field holding
        // that text, then # and the argument: playerOnline#Bob.
        DatabaseManager.addNewNotification("Alice", ConfigData.playerOnline, "Bob");
        String[] stored = DatabaseManager.getPlayerNotifications("Alice");
        assertArrayEquals(new String[] { "playerOnline#Bob" }, stored);

        // Changing the field changes how the stored notification reads, since only its name was
        // kept; the next test's onEnable reloads the config and restores it.
        ConfigData.playerOnline = "%player% came by";
        assertEquals("Bob came by", Utils.deserializedNotification(stored[0]));
        DatabaseManager.removeNotification("Alice", stored[0]);
        assertEquals(0, DatabaseManager.getPlayerNotifications("Alice").length);

        DatabaseManager.setNotifications("3", "Alice");
        assertEquals(3, DatabaseManager.getNotifications("Alice"));
        // A count that is not a number reads back as 0.
        DatabaseManager.setNotifications("many", "Alice");
        assertEquals(0, DatabaseManager.getNotifications("Alice"));
    }

    @Test
    void playerLookups() {
        ProxiedPlayer player = player("Alice");
        UUID alice = player.getUniqueId();
        proxy.join(player);
        assertTrue(DatabaseManager.isPlayerRegistered(alice));
        assertTrue(DatabaseManager.isPlayerRegistered("Alice"));
        assertFalse(DatabaseManager.isPlayerRegistered(player("Nobody").getUniqueId()));
        assertFalse(DatabaseManager.isPlayerRegistered("Nobody"));
        assertEquals(alice, DatabaseManager.getUUIDbyName("Alice"));
        assertEquals("Alice", DatabaseManager.getNamebyUUID(alice.toString()));
    }

    @Test
    void friendLimitsFromPermissions() {
        String[] limits = { "friends.limit.10", "friends.limit.50", "friends.limit.*", "friends.limit.25" };
        // With an empty limit list the result is "*", even though the player holds
        // friends.limit.10.
        assertEquals("*", Utils.getFriendsLimits(new String[] { "friends.limit.10" }, new String[0]));
        // Permissions match regardless of case: Friends.Limit.25 gives "25".
        assertEquals("25", Utils.getFriendsLimits(new String[] { "other.perm", "Friends.Limit.25" }, limits));
        // Of several held limits the highest, 50, is returned.
        assertEquals("50", Utils.getFriendsLimits(new String[] { "friends.limit.10", "friends.limit.50", "friends.limit.25" }, limits));
        assertEquals("*", Utils.getFriendsLimits(new String[] { "friends.limit.10", "friends.limit.*" }, limits));
        // Holding none gives "10", the first and lowest entry of the list.
        assertEquals("10", Utils.getFriendsLimits(new String[] { "other.perm" }, limits));
        assertEquals("§aHi §lyou", Utils.Color("&aHi &lyou"));
    }
}
