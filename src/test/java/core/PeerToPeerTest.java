/*
 * Runs peers as separate java processes of core.Core in plab mode. Through a peer's forward port
 * used as an HTTP proxy, it checks that a second peer gets a media from the first without the
 * origin being asked again. It also checks that a peer with no network but loopback still opens
 * that port.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

public class PeerToPeerTest {
    @BeforeClass
    public static void startNetwork() throws Exception {
        TestNetwork.start();
    }

    // a peer as the program starts it: its own working directory, `plab`
    static Process startPeer(String name, int clientPort, int forwardPort, int maxDiskInMb) throws Exception {
        File dir = new File(name);
        TestNetwork.delete(dir);
        TestNetwork.writeConf(dir, clientPort, forwardPort, maxDiskInMb);
        // The class path falls back to java.class.path outside surefire, java.awt.headless is set
        // so no display is needed, and all output goes to <name>.log.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "core.Core", "plab")
            .directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(name + ".log")).start();
    }

    static byte[] play(int forwardPort, String url) throws Exception {
        // Only refused connections are retried, 200 ms apart; the 102nd refusal (i = 101) is
        // rethrown, after about 20 s.
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection conn = TestNetwork.play(forwardPort, url);
                assertEquals(200, conn.getResponseCode());
                return TestNetwork.read(conn);
            } catch (ConnectException e) {
                if (i > 100)
                    throw e;
                Thread.sleep(200); // the peer is still starting
            }
        }
    }

    // a host whose only address is loopback: the peer runs on without a tracker and opens the player's port
    @Test
    public void peerWithoutANetworkAddressStillOpensTheForwardPort() throws Exception {
        File dir = new File("peer-offline");
        TestNetwork.delete(dir);
        TestNetwork.writeConf(dir, 18896, 18325, 1000);
        String peer = System.getProperty("java.home") + "/bin/java -Djava.awt.headless=true -cp "
                + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")) + " core.Core plab";
        // unshare -n gives the shell a new network namespace with only loopback. The peer runs in
        // the background while the loop probes port 18325 through bash's /dev/tcp up to 100 times.
        // On the first success it kills the peer by $! and exits 0; otherwise it exits 1.
        Process shell = new ProcessBuilder("unshare", "-n", "bash", "-c", "ip link set lo up; " + peer + " > out.log 2>&1 &"
                + " for i in $(seq 100); do sleep 0.2; if (exec 3<>/dev/tcp/127.0.0.1/18325) 2>/dev/null; then kill $!; exit 0; fi; done;"
                + " kill $!; exit 1").directory(dir).start();
        assertEquals(0, shell.waitFor());
    }

    @Test
    public void secondPeerGetsTheMediaFromTheFirst() throws Exception {
        byte[] origin = TestNetwork.media("shared.mp4", 200 * 4096 + 77);
        String url = TestNetwork.tracker.url("shared.mp4");
        Process a = startPeer("peer-a", 18890, 18322, 1000);
        Process b = startPeer("peer-b", 18892, 18323, 1000);
        try {
            assertArrayEquals(origin, play(18322, url));
            // The tracker's request count for this name is the check: A's play costs one origin
            // request, and the count stays at one after B's play.
            assertEquals(1, TestNetwork.tracker.requests("shared.mp4"));
            assertArrayEquals(origin, play(18323, url));
            assertEquals("the origin served A only", 1, TestNetwork.tracker.requests("shared.mp4"));
        } finally {
            // Both processes are stopped and awaited so their ports are free for later tests.
            a.destroy();
            b.destroy();
            a.waitFor();
            b.waitFor();
        }
    }
}
