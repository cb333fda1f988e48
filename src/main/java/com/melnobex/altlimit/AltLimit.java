/*
 * Bungee proxy plugin that caps how many accounts may be online from one IP address at once. On
 * enable it reads the limit, the excluded IPs and the kick message from config, registers the
 * login listener and the list command, and counts players already connected. The per-IP count map
 * and the set of counted player UUIDs live here and are shared, through the getters, with the
 * listener and the command, which read and change them directly.
 */
package com.melnobex.altlimit;

import com.melnobex.altlimit.commands.AltLimitListCommand;
import com.melnobex.altlimit.listeners.PlayerLoginEvent;
import com.melnobex.altlimit.utils.BungeeConfigManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

public final class AltLimit extends Plugin {

    private BungeeConfigManager configManager;
    private Map<String, Integer> accsPerIp = new HashMap<>();
    private Set<UUID> loggedIn = new HashSet<>();
    private TextComponent kickMessage;
    private List<String> bypassIps;
    private int limit;

    @Override
    public void onEnable() {
        configManager = new BungeeConfigManager(this);
        getProxy().getPluginManager().registerListener(this, new PlayerLoginEvent(this));

        limit = getConfigManager().getConfig().getInt("limit");
        bypassIps = getConfigManager().getConfig().getStringList("excluded-ips");

        kickMessage = new TextComponent();
        // The {limit} placeholder is filled once here, so later config changes to the limit don't
        // reach this message; '&' codes become colour codes.
        kickMessage.addExtra(new TextComponent(ChatColor.translateAlternateColorCodes('&', getConfigManager().getConfig().getString("message").replace("{limit}", ""+limit))));

        // Players connected before enable are counted so their IPs start at their real totals
        // rather than zero.
        for (ProxiedPlayer player : getProxy().getPlayers()) {
            addAlt(this, player);
        }
        getProxy().getPluginManager().registerCommand(this, new AltLimitListCommand("altlimitlist", this));
    }
    
    /**
     * Marks the player as counted and raises their IP's count by one, starting from 0 for an
     * unseen IP.
     */
    public void addAlt(AltLimit plugin, ProxiedPlayer player) {
        String ip = player.getAddress().getAddress().getHostAddress();
        int currentAmountOfAccsOnIp = plugin.getAccsPerIp().getOrDefault(ip, 0);
        plugin.getLoggedIn().add(player.getUniqueId());
        plugin.getAccsPerIp().put(ip, currentAmountOfAccsOnIp + 1);

    }

    public BungeeConfigManager getConfigManager() {
        return configManager;
    }

    public Map<String, Integer> getAccsPerIp() {
        return accsPerIp;
    }

    public Set<UUID> getLoggedIn() {
        return loggedIn;
    }

    public TextComponent getKickMessage() {
        return kickMessage;
    }

    public List<String> getBypassIps() {
        return bypassIps;
    }

    public int getLimit() {
        return limit;
    }
}
