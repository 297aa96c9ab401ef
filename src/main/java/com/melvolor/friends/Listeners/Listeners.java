/*
 * Proxy event listener that keeps each player's database record in step with connections and tells
 * online friends when a player joins or leaves. Both handlers read the friend list by player name
 * and message only friends the proxy currently finds online; the join path first makes sure the
 * player is registered by UUID.
 */
package com.melvolor.friends.Listeners;

import com.melvolor.friends.Configuration.ConfigData;
import com.melvolor.friends.Database.DatabaseManager;

import java.time.LocalDateTime;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class Listeners implements Listener {

    @EventHandler
    public void onJoin(PostLoginEvent e) {
        ProxiedPlayer player = e.getPlayer();

        // Registration runs before the notification and friend queries, so a first-time player has
        // a record when those name-based lookups happen.
        if(!DatabaseManager.isPlayerRegistered(player.getUniqueId())) {
            DatabaseManager.addNewPlayer(player);
        }

        int notifications = DatabaseManager.getNotifications(player.getName());

        // A count of zero sends nothing; otherwise the count fills %notifications% in the
        // configured message.
        if(notifications > 0) {
            player.sendMessage(ConfigData.newNotifications.replace("%notifications%",String.valueOf(notifications)));
        }

        for(String f : DatabaseManager.getFriends(player.getName())) {
            if(BungeeCord.getInstance().getPlayer(f) != null) {
                BungeeCord.getInstance().getPlayer(f).sendMessage(ConfigData.playerOnline.replace("%player%", player.getName()));
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerDisconnectEvent e) {
        ProxiedPlayer player = e.getPlayer();

        // The disconnect time, taken from the proxy's local clock, is stored before friends are
        // told.
        DatabaseManager.setDesconnectionDate(player, LocalDateTime.now());

        for(String f : DatabaseManager.getFriends(player.getName())) {
            if(BungeeCord.getInstance().getPlayer(f) != null) {
                BungeeCord.getInstance().getPlayer(f).sendMessage(ConfigData.playerLogOut.replace("%player%", player.getName()));
            }
        }
    }

}
