/*
 * Plug-in entry point: enabling stores the instance, loads the config, opens the database and
 * registers the event listeners; disabling disconnects the database.
 */
package com.melvolor.friends;

import com.melvolor.friends.Configuration.ConfigData;
import com.melvolor.friends.Database.DatabaseManager;
import com.melvolor.friends.Listeners.Listeners;

import net.md_5.bungee.api.plugin.Plugin;

public class Main extends Plugin {

    private static Main instance;

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Set first, because ConfigData.load reads it.
        instance = this;
        ConfigData.load();
        new DatabaseManager();
        getProxy().getPluginManager().registerListener(this, new Listeners());
    }

    @Override
    public void onDisable() {
        DatabaseManager.database.Disconnect();
    }

}
