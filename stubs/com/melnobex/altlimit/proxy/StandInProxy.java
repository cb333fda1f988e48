// A stand-in for the BungeeCord proxy: BungeeCord's own PluginManager loads the jars of a plugins
// folder, and this fires the proxy's events and console commands through it.
package com.melnobex.altlimit.proxy;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;

public class StandInProxy {

    private final ProxyServer proxy = mock(ProxyServer.class, RETURNS_MOCKS);
    private final Map<String, ProxiedPlayer> players = new HashMap<>();
    private final StringBuilder consoleOutput = new StringBuilder();
    private final CommandSender console = mock(CommandSender.class);
    private final PluginManager pluginManager;

    public StandInProxy(File pluginsFolder) {
        when(proxy.getLogger()).thenReturn(Logger.getLogger("Proxy"));
        when(proxy.getPluginsFolder()).thenReturn(pluginsFolder);
        when(proxy.getPlayers()).thenReturn(players.values());
        pluginManager = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(pluginManager);
        if (ProxyServer.getInstance() == null) {
            ProxyServer.setInstance(proxy);
        }
        when(console.hasPermission(anyString())).thenReturn(true);
        doAnswer(call -> consoleOutput.append(call.<String>getArgument(0))).when(console).sendMessage(anyString());
    }

    public void start() {
        pluginManager.detectPlugins(proxy.getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Returns null, or the refusal as plain text. */
    public String login(String name, String ip) {
        // BungeeCord passes LoginEvent a pending connection that is a separate object from the
        // later player, but here one mock is both. Every address uses port 25565, and unstubbed
        // calls such as getName return null rather than the name.
        ProxiedPlayer player = mock(ProxiedPlayer.class, withSettings().extraInterfaces(PendingConnection.class));
        when(player.getAddress()).thenReturn(new InetSocketAddress(ip, 25565));
        // The UUID comes from the name bytes alone, not from BungeeCord's online or offline-mode
        // scheme, so equal names give equal UUIDs.
        when(player.getUniqueId()).thenReturn(UUID.nameUUIDFromBytes(name.getBytes()));
        LoginEvent login = pluginManager.callEvent(new LoginEvent((PendingConnection) player, (event, error) -> { }));
        if (login.isCancelled()) {
            return login.getReason().toPlainText();
        }
        players.put(name, player);
        pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
        return null;
    }

    public boolean quit(String name) {
        ProxiedPlayer player = players.remove(name);
        if (player != null) {
            pluginManager.callEvent(new PlayerDisconnectEvent(player));
        }
        return player != null;
    }

    public boolean dispatch(CommandSender sender, String line) {
        return pluginManager.dispatchCommand(sender, line);
    }

    public String console(String line) {
        consoleOutput.setLength(0);
        return dispatch(console, line) ? consoleOutput.toString() : "Unknown command: " + line;
    }

    public static void main(String[] args) {
        StandInProxy proxy = new StandInProxy(new File(args[0]));
        proxy.start();
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
            String line = in.nextLine().trim();
            String[] words = line.split(" +");
            if (words[0].equals("login") && words.length == 3) {
                String refusal = proxy.login(words[1], words[2]);
                System.out.println(words[1] + (refusal == null ? " joined" : " refused: " + refusal));
            } else if (words[0].equals("quit") && words.length == 2) {
                System.out.println(words[1] + (proxy.quit(words[1]) ? " left" : " is not online"));
            } else if (!words[0].isEmpty()) {
                System.out.println(proxy.console(line));
            }
        }
    }
}
