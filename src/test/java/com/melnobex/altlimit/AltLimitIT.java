/*
 * Drives the packaged AltLimit jar through a simulated proxy whose plugins folder is a fresh
 * temporary folder for each test. Each test copies the jar in, optionally writes a config, starts
 * the proxy so BungeeCord's PluginManager loads and enables the plugin, then fires logins, quits
 * and commands. It checks the refusal text and the altlimitlist output.
 */
package com.melnobex.altlimit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.melnobex.altlimit.proxy.StandInProxy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AltLimitIT {

    private static final String CONFIG = "limit: 1\nexcluded-ips: [10.0.0.9]\nmessage: '&cmax {limit}'\n";
    /**
     * The message as the plugin must render it from CONFIG: '&c' becomes the section-sign colour
     * code and {limit} becomes 1.
     */
    private static final String REFUSAL = "\u00a7cmax 1";

    @Rule
    public TemporaryFolder plugins = new TemporaryFolder();

    private Path config() {
        return plugins.getRoot().toPath().resolve("AltLimit/config.yml");
    }

    private String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file));
    }

    /**
     * A null config creates no AltLimit folder, leaving the plugin to create it and write its
     * default file.
     */
    private StandInProxy proxy(String config) throws Exception {
        // Needs the jar the build packages at target/AltLimit-1.0.jar, so these tests can pass
        // only after packaging.
        Files.copy(Paths.get("target/AltLimit-1.0.jar"), plugins.getRoot().toPath().resolve("AltLimit.jar"));
        if (config != null) {
            plugins.newFolder("AltLimit");
            Files.write(config(), config.getBytes());
        }
        return new StandInProxy(plugins.getRoot());
    }

    @Test
    public void enableWritesTheDefaultConfigOnceAndReadsIt() throws Exception {
        proxy(null).start();
        assertEquals(read(Paths.get("src/main/resources/config.yml")), read(config()));
        // Replaces the default, then a second proxy over the same folder checks that enabling
        // again keeps this file and applies its limit of one.
        Files.write(config(), CONFIG.getBytes());
        StandInProxy proxy = new StandInProxy(plugins.getRoot());
        proxy.start();
        assertEquals(CONFIG, read(config()));
        proxy.login("a", "10.0.0.1");
        assertEquals(REFUSAL, proxy.login("b", "10.0.0.1"));
    }

    @Test
    public void loginsPastTheLimitOfAnIpAreRefusedUnlessTheIpIsExcluded() throws Exception {
        StandInProxy proxy = proxy(CONFIG);
        proxy.start();
        assertNull(proxy.login("a", "10.0.0.1"));
        assertEquals(REFUSAL, proxy.login("b", "10.0.0.1"));
        assertNull(proxy.login("c", "10.0.0.2"));
        assertNull(proxy.login("d", "10.0.0.9"));
        assertNull(proxy.login("e", "10.0.0.9"));
    }

    @Test
    public void countsPlayersOnlineAtEnableButNotRefusedOnesAndFreesSlotsOnQuit() throws Exception {
        StandInProxy proxy = proxy(CONFIG);
        // This player logs in before start, so no listener sees the login; the later refusal shows
        // that the plugin counts players already online when it is enabled.
        proxy.login("early", "10.0.0.1");
        proxy.start();
        assertEquals(REFUSAL, proxy.login("a", "10.0.0.1"));
        proxy.quit("early");
        assertNull(proxy.login("a", "10.0.0.1"));
        proxy.login("b", "10.0.0.2");
        proxy.quit("b");
        assertEquals("Alt list (ip:count)\n10.0.0.1:1 / \n For a total of: 1 accounts.", proxy.console("altlimitlist"));
    }

    @Test
    public void altLimitListGoesToThePermittedConsoleOnly() throws Exception {
        StandInProxy proxy = proxy(CONFIG);
        proxy.start();
        proxy.login("a", "10.0.0.1");
        proxy.login("b", "10.0.0.9");
        proxy.login("c", "10.0.0.9");
        // Excluded IPs are still counted, and the expected string also fixes the order in which
        // the plugin lists IPs.
        assertEquals("Alt list (ip:count)\n10.0.0.9:2 / 10.0.0.1:1 / \n For a total of: 3 accounts.", proxy.console("altlimitlist"));

        ProxiedPlayer player = mock(ProxiedPlayer.class);
        when(player.hasPermission(anyString())).thenReturn(true);
        CommandSender unpermitted = mock(CommandSender.class);
        // Both senders reach a registered command but get no reply, not even the player whose
        // permission check passes.
        assertTrue(proxy.dispatch(player, "altlimitlist") && proxy.dispatch(unpermitted, "altlimitlist"));
        verify(player, never()).sendMessage(anyString());
        verify(unpermitted, never()).sendMessage(anyString());
    }
}
