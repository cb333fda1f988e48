/*
 * Console command that prints each IP with its current account count, followed by the sum of all
 * counts.
 */
package com.melnobex.altlimit.commands;

import com.melnobex.altlimit.AltLimit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class AltLimitListCommand extends Command {
    private AltLimit plugin;

    public AltLimitListCommand(String name, AltLimit plugin) {
        super(name);
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Player senders get no reply, so this only answers non-player senders such as the
        // console, which still need the altlimit.list permission.
        if (sender instanceof ProxiedPlayer) return;
        if (!sender.hasPermission("altlimit.list")) return;

        StringBuilder builder = new StringBuilder("Alt list (ip:count)\n");
        int accCount = 0;

        // Two IPs holding 2 and 1 accounts print as "a:2 / b:1 / " with a total of 3.
        for (String key : plugin.getAccsPerIp().keySet()) {
            builder.append(key);
            builder.append(":");

            int count = plugin.getAccsPerIp().get(key);
            accCount += count;

            builder.append(count);
            builder.append(" / ");
        }

        builder.append("\n For a total of: ");
        builder.append(accCount);
        builder.append(" accounts.");
        
        sender.sendMessage(builder.toString());
    }
}
