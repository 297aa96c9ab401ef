/*
 * Reads config.yml from the plug-in's data folder into the static fields. If the folder has none,
 * it first copies the bundled config.yml there. It runs the three message texts through
 * Utils.Color. load needs Main.getInstance() set, since it takes the folder, the resource and the
 * logger from it. The two reflective lookups turn a public field's name into its current value and
 * back again.
 */
package com.melvolor.friends.Configuration;

import com.melvolor.friends.Main;
import com.melvolor.friends.Utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * The settings and messages of config.yml in the plug-in's data folder, one static field a key.
 * Stored notifications name a message by its field, so they show the message's current text.
 */
public class ConfigData {

    public static String sql, url, port, username, password, database;
    public static String newNotifications, playerOnline, playerLogOut;

    public static void load() {
        File file = new File(Main.getInstance().getDataFolder(), "config.yml");
        try {
            // The file is copied only when absent, so edits to an existing file survive restarts;
            // mkdirs creates the data folder on a first start.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                try (InputStream in = Main.getInstance().getResourceAsStream("config.yml")) {
                    Files.copy(in, file.toPath());
                }
            }
            Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            sql = config.getString("sql");
            url = config.getString("url");
            // String.valueOf also takes the number YAML makes of a bare port such as 3306, giving
            // "3306".
            port = String.valueOf(config.get("port"));
            username = config.getString("username");
            password = config.getString("password");
            database = config.getString("database");
            newNotifications = Utils.Color(config.getString("newNotifications"));
            playerOnline = Utils.Color(config.getString("playerOnline"));
            playerLogOut = Utils.Color(config.getString("playerLogOut"));
        } catch (IOException e) { Main.getInstance().getLogger().info("Error loading config.yml: " + e); }
    }

    public static String getStringInClass(String key) {
        try {
            return (String) ConfigData.class.getField(key).get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) { return null; }
    }

    public static String getStringInClassKey(String value) {
        try {
            for (Field f : ConfigData.class.getFields()) {
                // Fields whose value is null never match; if two fields hold equal text, the name
                // returned depends on the order getFields gives.
                if (value.equals(f.get(null))) return f.getName();
            }
        } catch (IllegalAccessException e) { Main.getInstance().getLogger().info("Error reading config field: " + e); }
        return null;
    }

}
