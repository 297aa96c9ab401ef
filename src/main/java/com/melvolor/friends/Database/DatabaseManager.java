/*
 * Maps friend-system actions onto three tables held in static fields. The player table holds name,
 * UUID, counts and last-seen time, the request table holds sender, receiver and an accepted flag,
 * and the notification table holds text per player UUID. The constructor must run first, since it
 * opens the shared Database, builds the tables and creates any that are missing, and every static
 * method relies on those fields. Name-based calls first resolve the name to a UUID through the
 * player table. Friendships are request rows whose accepted value is '1', in either direction.
 */
package com.melvolor.friends.Database;

import com.melvolor.friends.Configuration.ConfigData;
import com.melvolor.friends.Main;
import com.melvolor.friends.Utilities.Utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class DatabaseManager {

    public static Database database;
    static Table playerList, requestList, notificationsList;

    public DatabaseManager() {
        Main.getInstance().getLogger().info("Trying to connect to the database...");
        DatabaseManager.database = new Database();
        DatabaseManager.playerList = new Table(DatabaseManager.database, "player_list");
        DatabaseManager.requestList = new Table(DatabaseManager.database, "request_list");
        DatabaseManager.notificationsList = new Table(DatabaseManager.database, "notification_list");

        // A missing table is created with its first column and then widened one ALTER TABLE at a
        // time; the second argument is the VARCHAR length. An existing table is left as it is, so
        // columns added to this list later would not reach it.
        if (!DatabaseManager.playerList.CheckTable()) {
            DatabaseManager.playerList.CreateTable("player_name", "48");
            DatabaseManager.playerList.InsertColumn("player_uuid", "48");
            DatabaseManager.playerList.InsertColumn("friends_count", "6");
            DatabaseManager.playerList.InsertColumn("notifications", "6");
            DatabaseManager.playerList.InsertColumn("last_seen", "20");
        }
        if (!DatabaseManager.requestList.CheckTable()) {
            DatabaseManager.requestList.CreateTable("sender", "48");
            DatabaseManager.requestList.InsertColumn("receiver", "48");
            DatabaseManager.requestList.InsertColumn("accepted", "1");
        }
        if (!DatabaseManager.notificationsList.CheckTable()) {
            DatabaseManager.notificationsList.CreateTable("player_uuid", "48");
            DatabaseManager.notificationsList.InsertColumn("notification", "64");
        }
    }

    public static void addNewPlayer(ProxiedPlayer player) {
        // last_seen is not written here, so it stays empty until setDesconnectionDate runs.
        DatabaseManager.playerList.InsertRow(new String[] { "player_name", "player_uuid", "friends_count", "notifications" }, new String[] { player.getName(), player.getUniqueId().toString(), "0", "0" });
    }

    public static void setDesconnectionDate(ProxiedPlayer player, LocalDateTime date) {
        DatabaseManager.playerList.CheckConnection();
        // Stored as text in the yyyy-MM-dd HH:mm:ss form, 19 characters, which fits the column's
        // 20. getDesconnectionDate parses with the same pattern.
        DatabaseManager.playerList.UpdateRow("last_seen", date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "player_uuid", player.getUniqueId().toString());
    }

    public static LocalDateTime getDesconnectionDate(UUID uuid) {
        // If the player is unknown or has no last_seen, GetValue gives null and parse throws.
        return LocalDateTime.parse(DatabaseManager.playerList.GetValue("last_seen", "player_uuid", uuid.toString()), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static void sendRequest(String senderUUID, String receiverUUID) {
        // accepted is left unset, so a new request counts neither as declined nor as a friendship
        // until setRequest writes a value.
        DatabaseManager.requestList.InsertRow(new String[] { "sender", "receiver" }, new String[] { senderUUID, receiverUUID });
    }

    public static void setRequest(UUID receiver, UUID sender, String value) {
        // Both sender and receiver must match, so only that one direction's row changes.
        // areFriends reads '1' as accepted, and isRequestDeclined reads '0' as declined.
        DatabaseManager.requestList.UpdateRow("accepted", value, "receiver", receiver.toString(), "sender", sender.toString());
    }

    public static void declineRequest(String senderUUID, String receiverUUID) {
        DatabaseManager.requestList.DeleteRow("sender", senderUUID, "receiver", receiverUUID);
    }

    public static void removeFriend(String uuid1, String uuid2) {
        // A friendship may be stored in either direction, so both possible rows are deleted.
        DatabaseManager.requestList.DeleteRow("sender", uuid1, "receiver", uuid2);
        DatabaseManager.requestList.DeleteRow("sender", uuid2, "receiver", uuid1);
    }

    public static UUID getUUIDbyName(String name) {
        // An unknown name gives null from GetValue, and UUID.fromString then throws. The
        // name-based methods that call this therefore need a registered player.
        return UUID.fromString(DatabaseManager.playerList.GetValue("player_uuid", "player_name", name));
    }

    public static String getNamebyUUID(String uuid) {
        return DatabaseManager.playerList.GetValue("player_name", "player_uuid", uuid);
    }

    public static void setNotifications(String count, String name) {
        DatabaseManager.playerList.UpdateRow("notifications", count, "player_name", name);
    }

    public static int getNotifications(String name) {
        // The value is read twice, and text that Utils.isInt rejects yields 0.
        return Utils.isInt(DatabaseManager.playerList.GetValue("notifications", "player_name", name)) ? Integer.parseInt(DatabaseManager.playerList.GetValue("notifications", "player_name", name)) : 0;
    }

    public static String[] getPlayerNotifications(String name) {
        UUID uuid = getUUIDbyName(name);
        String[] notifications = DatabaseManager.notificationsList.GetValues("notification", "player_uuid", uuid.toString());
        ArrayList<String> strings = new ArrayList<String>(Arrays.asList(notifications));
        // The list has the same size, so toArray fills and returns notifications itself.
        return strings.toArray(notifications);
    }

    public static void removeNotification(String player, String serializedNotification) {
        UUID uuid = getUUIDbyName(player);
        // Deletes every row for that player whose text equals the serialized notification,
        // duplicates included.
        DatabaseManager.notificationsList.DeleteRow("player_uuid", uuid.toString(), "notification", serializedNotification);
    }

    public static void addNewNotification(String player, String variable, String placeholderName) {
        String notification = Utils.serializeNotifications(ConfigData.getStringInClassKey(variable), placeholderName);
        String uuid = getUUIDbyName(player).toString();
        DatabaseManager.notificationsList.InsertRow(new String[] { "notification", "player_uuid" }, new String[] { notification, uuid });
    }

    public static String[] getFriends(String name) {
        UUID uuid = getUUIDbyName(name);
        ArrayList<String> strings = new ArrayList<String>();
        // The first pass collects the senders of accepted requests this player received, and the
        // second collects the receivers of accepted requests the player sent. Each query runs once
        // for the null check and again for the loop. Example: with accepted rows C to A and A to
        // B, A's result is C's name, then B's. A UUID with no player row adds a null name.
        if (DatabaseManager.requestList.GetValues("sender", "accepted = '1' AND receiver = '" + uuid + "'") != null) {
            for (String s : DatabaseManager.requestList.GetValues("sender", "accepted = '1' AND receiver = '" + uuid + "'"))
                strings.add(getNamebyUUID(s));
        }
        if (DatabaseManager.requestList.GetValues("receiver", "accepted = '1' AND sender = '" + uuid + "'") != null) {
            for (String s : DatabaseManager.requestList.GetValues("receiver", "accepted = '1' AND sender = '" + uuid + "'"))
                strings.add(getNamebyUUID(s));
        }
        return strings.toArray(new String[0]);
    }

    public static int getFriendsCount(String name) {
        // Recomputed from request rows on each call; the stored friends_count column is not read.
        return getFriends(name).length;
    }

    public static void updateFriendsCount(String name) {
        DatabaseManager.playerList.UpdateRow("friends_count", String.valueOf(getFriends(name).length), "player_name", name);
    }

    public static void purgueRequests() {
        // The check runs on playerList, but all tables share one Database, so a reconnect here
        // also serves requestList. Rows with accepted '0' are removed, and unset ones stay.
        DatabaseManager.playerList.CheckConnection();
        DatabaseManager.requestList.DeleteRow("accepted = '0'");
    }

    public static Boolean existsRequest(UUID sender, UUID receiver) {
        // Only the sender-to-receiver direction is checked, so a request the other way round gives
        // false.
        List<String> strings = Arrays.asList(DatabaseManager.requestList.GetValues("receiver", "sender", sender.toString()));
        return strings.contains(receiver.toString());
    }

    public static Boolean isRequestDeclined(UUID uuid1, UUID uuid2) {
        // Either direction matches, and GetValue reads only the first matching row. No row, an
        // unset flag or a query error all give false.
        String value = DatabaseManager.requestList.GetValue("accepted", "(sender = '" + uuid1.toString() + "' AND receiver ='" + uuid2.toString() + "') OR (sender = '" + uuid2 + "' AND receiver ='" + uuid1 + "')");
        return value != null && value.equalsIgnoreCase("0");
    }

    public static Boolean areFriends(UUID uuid1, UUID uuid2) {
        String value = DatabaseManager.requestList.GetValue("accepted", "(sender = '" + uuid1.toString() + "' AND receiver ='" + uuid2.toString() + "') OR (sender = '" + uuid2 + "' AND receiver ='" + uuid1 + "')");
        return value != null && value.equalsIgnoreCase("1");
    }

    public static Boolean isPlayerRegistered(UUID uuid) {
        DatabaseManager.playerList.CheckConnection();
        return (DatabaseManager.playerList.GetValue("player_name", "player_uuid", uuid.toString()) != null);
    }

    public static Boolean isPlayerRegistered(String name) {
        return (DatabaseManager.playerList.GetValue("player_uuid", "player_name", name) != null);
    }

}
