/*
 * Plays media through the in-JVM peer's forward port 18321, used as an HTTP proxy. It checks the
 * full bytes, length and content type, a 404 for a name the origin folder lacks, and a 400 for a
 * request without an absolute URL.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import util.Piece;

public class StreamingTest {
    @BeforeClass
    public static void startNetwork() throws Exception {
        TestNetwork.start();
    }

    @Test
    public void playerGetsTheOriginsBytesThroughTheForwardPort() throws Exception {
        // several hundred pieces, the last one short
        byte[] origin = TestNetwork.media("movie.mp4", 300 * Piece.UNIT_PIECE_SIZE + 1234);
        HttpURLConnection conn = TestNetwork.play(18321, TestNetwork.tracker.url("movie.mp4"));
        assertEquals(200, conn.getResponseCode());
        assertEquals(origin.length, conn.getContentLengthLong());
        assertEquals("video/mp4", conn.getContentType());
        assertArrayEquals(origin, TestNetwork.read(conn));
    }

    @Test
    public void mediaTheTrackerDoesNotServeIsNotFound() throws Exception {
        // TestNetwork.media is never called for this name, so the origin has no such file.
        HttpURLConnection conn = TestNetwork.play(18321, TestNetwork.tracker.url("nowhere.mp4"));
        assertEquals(404, conn.getResponseCode());
    }

    @Test
    public void requestWithoutAnAbsoluteURLIsBad() throws Exception {
        // A direct connection, not through the proxy, so the request line carries only the path.
        HttpURLConnection conn = (HttpURLConnection) new java.net.URL("http://127.0.0.1:18321/movie.mp4").openConnection();
        assertEquals(400, conn.getResponseCode());
    }
}
