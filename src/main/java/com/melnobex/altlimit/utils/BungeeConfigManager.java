/*
 * Reads the plugin's YAML config once, in the constructor, and keeps the parsed Configuration;
 * getConfig returns that same object, so later edits to the file are not seen until a new manager
 * is built.
 */
package com.melnobex.altlimit.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/** Loads config.yml from the data folder, first copying the jar's default there if it is missing. */
public class BungeeConfigManager {

    private Configuration config;

    public BungeeConfigManager(Plugin plugin) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        try {
            // The bundled default is copied only when no file exists, so an edited config is never
            // overwritten.
            if (!file.exists()) {
                plugin.getDataFolder().mkdirs();
                try (InputStream in = plugin.getResourceAsStream("config.yml")) {
                    Files.copy(in, file.toPath());
                }
            }
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            // Any I/O failure in the copy or the load makes construction fail instead of leaving
            // config null.
            throw new RuntimeException(e);
        }
    }

    public Configuration getConfig() {
        return config;
    }
}
