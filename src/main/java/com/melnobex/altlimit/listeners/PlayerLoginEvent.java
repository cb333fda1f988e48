/*
 * Enforces the per-IP limit across each connection's lifecycle and keeps the shared counts in
 * step. onLogin refuses a connection whose IP is already at the limit, onPostLogin checks again
 * and only then counts the player, and onPlayerQuit undoes that count for players who were
 * counted. The handlers are synchronized on this listener so their read-then-write steps on the
 * shared map and set don't interleave.
 */
package com.melnobex.altlimit.listeners;

import com.melnobex.altlimit.AltLimit;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerLoginEvent implements Listener {

    private AltLimit plugin;

    public PlayerLoginEvent(AltLimit plugin) {
        this.plugin = plugin;
    }

    /**
     * Cancels the login when the connecting IP already has the limit of accounts online.
     * @param e the login event
     */
    @EventHandler
    public synchronized void onLogin(LoginEvent e) {
        String ip = e.getConnection().getAddress().getAddress().getHostAddress();
        if (plugin.getBypassIps().contains(ip)) return;
        // With a limit of 2, an IP already holding 2 counted accounts is refused; excluded IPs
        // skip the check entirely.
        if (plugin.getAccsPerIp().getOrDefault(ip, 0) >= plugin.getLimit()) {
            e.setCancelled(true);
            e.setCancelReason(new BaseComponent[]{plugin.getKickMessage()});
        }
    }

    @EventHandler
    public synchronized void onPostLogin(PostLoginEvent e) {
        ProxiedPlayer player = e.getPlayer();
        String ip = player.getAddress().getAddress().getHostAddress();
        // Counting happens only after login completes, so cancelled logins never raise a count.
        // Logins that passed onLogin at once are checked again.
        if (!plugin.getBypassIps().contains(ip) && plugin.getAccsPerIp().getOrDefault(ip, 0) >= plugin.getLimit()) {
            player.disconnect(plugin.getKickMessage());
            return;
        }
        plugin.addAlt(plugin, player);
    }

    @EventHandler
    public synchronized void onPlayerQuit(PlayerDisconnectEvent e) {
        ProxiedPlayer player = e.getPlayer();
        String ip = player.getAddress().getAddress().getHostAddress();

        // Players disconnected in onPostLogin were never added, so their quit must not lower the
        // count.
        if(!plugin.getLoggedIn().contains(player.getUniqueId())) return;

        int currentAmountOfAccsOnIp = plugin.getAccsPerIp().getOrDefault(ip, 0);
        if(currentAmountOfAccsOnIp > 0) {
            plugin.getLoggedIn().remove(player.getUniqueId());
            plugin.getAccsPerIp().put(ip, currentAmountOfAccsOnIp - 1);
        }

        // Dropping zero entries keeps the list command from showing idle IPs.
        if(plugin.getAccsPerIp().getOrDefault(ip, 0) == 0) {
            plugin.getAccsPerIp().remove(ip);
        }
    }
}
