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
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "core.Core", "plab")
            .directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(name + ".log")).start();
    }

    static byte[] play(int forwardPort, String url) throws Exception {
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

    @Test
    public void secondPeerGetsTheMediaFromTheFirst() throws Exception {
        byte[] origin = TestNetwork.media("shared.mp4", 200 * 4096 + 77);
        String url = TestNetwork.tracker.url("shared.mp4");
        Process a = startPeer("peer-a", 18890, 18322, 1000);
        Process b = startPeer("peer-b", 18892, 18323, 1000);
        try {
            assertArrayEquals(origin, play(18322, url));
            assertEquals(1, TestNetwork.tracker.requests("shared.mp4"));
            assertArrayEquals(origin, play(18323, url));
            assertEquals("the origin served A only", 1, TestNetwork.tracker.requests("shared.mp4"));
        } finally {
            a.destroy();
            b.destroy();
            a.waitFor();
            b.waitFor();
        }
    }
}
