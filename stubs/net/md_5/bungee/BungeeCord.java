/*
 * Stand-in for the BungeeCord proxy program, which no package registry serves. It is not the
 * proxy: it loads and enables the plug-ins in ./plugins with the api's own PluginManager, logs
 * players in and out from lines typed on standard input ("join NAME", "quit NAME", "end"), and
 * prints what a player is sent as "[to NAME] text". Every other member throws.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    /**
     * Keyed by exact name, so getPlayer is case-sensitive here, whereas the proxy's player map
     * ignores case.
     */
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    public static void main(String[] args) throws IOException {
        BungeeCord proxy = new BungeeCord();
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("end")) {
            String[] words = line.trim().split(" +");
            if (words.length == 2 && words[0].equals("join")) proxy.join(player(words[1]));
            else if (words.length == 2 && words[0].equals("quit") && proxy.getPlayer(words[1]) != null) proxy.quit(proxy.getPlayer(words[1]));
            else proxy.logger.warning("Unknown line: " + line);
        }
        for (Plugin plugin : proxy.pluginManager.getPlugins()) plugin.onDisable();
    }

    /** A player as the proxy makes one in offline mode, who prints what is sent to them. */
    static ProxiedPlayer player(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Methods not listed, equals and hashCode included, reach the default branch and throw,
        // unlike a real player.
        return (ProxiedPlayer) Proxy.newProxyInstance(ProxiedPlayer.class.getClassLoader(), new Class<?>[] { ProxiedPlayer.class }, (p, method, args) -> {
            switch (method.getName()) {
                case "getName": return name;
                case "getUniqueId": return uuid;
                case "toString": return name;
                case "sendMessage":
                    // Other sendMessage forms fall through to the throwing default; a real player
                    // sends them.
                    if (args.length == 1 && args[0] instanceof String) { System.out.println("[to " + name + "] " + args[0]); return null; }
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    public void join(ProxiedPlayer player) {
        players.put(player.getName(), player);
        // The callback does nothing, so no server connection follows the login as it would on the
        // proxy.
        pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> { }));
    }

    public void quit(ProxiedPlayer player) {
        pluginManager.callEvent(new PlayerDisconnectEvent(player));
        players.remove(player.getName());
    }

    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public File getPluginsFolder() { return new File("plugins"); }
    @Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    /**
     * Returns the live values view, which the tests clear to empty the map; the proxy returns an
     * unmodifiable copy.
     */
    @Override public Collection<ProxiedPlayer> getPlayers() { return players.values(); }

    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public CommandSender getConsole() { throw new UnsupportedOperationException(); }
    @Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getDisabledCommands() { throw new UnsupportedOperationException(); }
    @Override public ProxyConfig getConfig() { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
