/*
 * Checks Configuration through the in-JVM network that TestNetwork starts. It covers a first start
 * writing the defaults and a peer id that reloads unchanged, a fresh directory doing the same, and
 * which edited settings require a reboot.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest {
    @BeforeClass
    public static void startNetwork() throws Exception {
        TestNetwork.start();
    }

    @Test
    public void firstStartWritesTheDefaultsAndLoadsTheMessages() throws Exception {
        assertEquals("Exit", TestNetwork.firstStart.getResourceBundle().getString("Tray_Exit"));
        // TestNetwork.conf copies the first start's conf.xml, so an equal peer id shows the id is
        // read back from the file and not made anew.
        Configuration again = TestNetwork.conf(new File("conf-again"));
        assertEquals(1000, again.getInteger(Configuration.NUM_OF_SESSION_HISTORY));
        assertEquals(TestNetwork.firstStart.getString(Configuration.PEERID), again.getString(Configuration.PEERID));
        assertEquals("Exit", again.getResourceBundle().getString("Tray_Exit"));
    }

    @Test
    public void everyFreshStartWritesTheDefaultsAndAHexPeerId() throws Exception {
        File dir = new File("conf-fresh");
        // Deleting the directory first guarantees there is no conf.xml, so the constructor has to
        // write the defaults itself.
        TestNetwork.delete(dir);
        dir.mkdirs();
        Configuration fresh = new Configuration(new File(dir, "conf.xml").getPath(), java.util.logging.Logger.getLogger("test"));
        assertEquals(1000, fresh.getInteger(Configuration.NUM_OF_SESSION_HISTORY));
        assertEquals("Exit", fresh.getResourceBundle().getString("Tray_Exit"));
        String peerid = fresh.getString(Configuration.PEERID);
        // Thirty-two uppercase hex digits, that is sixteen bytes.
        assertTrue(peerid, peerid.matches("[0-9A-F]{32}"));
    }

    @Test
    public void rebootIsRequiredByTheAddressButNotByRates() {
        // the defaults name no preferred_client_ip
        Configuration defaults = TestNetwork.firstStart;
        Configuration edited = new Configuration(defaults);
        edited.set(Configuration.MAX_UPLOAD_RATE_IN_KBPS, "10");
        // A rate change alone needs no reboot; the address change below does.
        assertFalse(defaults.require_reboot(edited));
        edited.set(Configuration.PREFERRED_CLIENT_IP, "10.77.0.1");
        assertTrue(defaults.require_reboot(edited));
    }
}
