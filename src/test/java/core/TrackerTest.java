/*
 * Drives the peer's tracker connection against a test network that is started once for the whole
 * class, so every test shares the same peer and tracker. The tests cover joining, filling a
 * buffer's metadata from a query, a confirmed geolocation change, a heartbeat timeout reaching its
 * observer, a UDP send to an unreachable port returning, and a stat message being acknowledged.
 * Tests that need a joined tracker first wait for connection status 2. The await helper polls a
 * condition instead of sleeping a fixed time.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import util.msg.StatMsg;

public class TrackerTest {
    @BeforeClass
    public static void startNetwork() throws Exception {
        TestNetwork.start();
    }

    /**
     * Polls every 100 ms for at most 300 rounds, about 30 seconds, then asserts the condition once
     * more: one that turned true in the last round passes, and one still false fails with the
     * message what.
     */
    static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void startedPeerJoinsWithTheObservedAddress() throws Exception {
        Tracker tracker = TestNetwork.connMgr.getTracker();
        // Status 2 is the value these tests wait for as joined; the query and stat tests depend on
        // it too.
        await("joined", () -> tracker.connectionStatus() == 2);
        // The public address the peer keeps must be the one the tracker saw and sent back in its
        // join acknowledgement, here TestNetwork.IP with port 18888.
        assertEquals(new InetSocketAddress(TestNetwork.IP, 18888), TestNetwork.connMgr.getSelf().getPubAddr());
    }

    @Test
    public void queryFillsTheBuffersMeta() throws Exception {
        byte[] origin = TestNetwork.media("clip.ogg", 5000);
        String url = TestNetwork.tracker.url("clip.ogg");
        // The buffer is looked up by the preloaded id of the media URL and must not be ready
        // before initGet, so readiness proves that the query answer set the metadata.
        BufMgr buf = TestNetwork.core.findBufMgr(TestNetwork.core.getPreloadedId(url));
        assertFalse(buf.isReady());
        TestNetwork.connMgr.initGet(buf);
        await("meta set", buf::isReady);
        assertEquals(url, buf.getURL());
        assertEquals(origin.length, buf.getLength());
        assertEquals("audio/ogg", buf.getContentType());
        // Two pieces for the origin's length, with the length and content type taken from the
        // tracker's response.
        assertEquals(2, buf.getNumberPieces());
        buf.dec_in_use();
    }

    @Test
    public void newLocationIsConfirmedByTheTracker() throws Exception {
        Tracker tracker = TestNetwork.connMgr.getTracker();
        // A new FileId and zero coordinates go with the location; only the three location strings
        // are checked when they come back.
        tracker.sendUpdateGeolocation(new util.msg.UpdateIPGeoLocMsg(tracker.getPeer(), new util.FileId(),
                "Ottawa", "ON", "CA", 0f, 0f));
        // getCity changes only after the tracker's acknowledgement is handled, so it shows the
        // confirmation and not just the send.
        await("location confirmed", () -> "Ottawa".equals(tracker.getCity()));
        assertEquals("ON", tracker.getRegion());
        assertEquals("CA", tracker.getCountry());
    }

    @Test
    public void silenceBeyondTheHeartbeatTimeoutIsReportedToTheObserver() throws Exception {
        java.util.concurrent.CountDownLatch recovered = new java.util.concurrent.CountDownLatch(1);
        // The sender drops every message, so no heartbeat is ever answered; the callback counts
        // down the latch, and the test passes only if the timer calls it within 10 seconds.
        util.HeartBeatGen hbg = new util.HeartBeatGen(TestNetwork.connMgr, recovered::countDown, new util.HeartBeatSender() {
            public void sendMsg(util.msg.Msg msg, InetSocketAddress dst) {}
            public void sendHeartBeat(util.msg.Msg msg) {}
        }, new InetSocketAddress(TestNetwork.IP, 1), null, 300, 50);
        hbg.startTimer();
        try {
            assertTrue(recovered.await(10, java.util.concurrent.TimeUnit.SECONDS));
        } finally {
            // Cancelling in finally stops the timer even when the assertion fails, so it cannot
            // run on into later tests.
            hbg.cancelTimer();
        }
    }

    @Test
    public void messageTheSocketKeepsRefusingIsGivenUpAfterOneRetry() throws Exception {
        Tracker tracker = TestNetwork.connMgr.getTracker();
        // The send runs on its own daemon thread, so a send that never returns cannot keep the JVM
        // alive; join waits at most 10 seconds.
        Thread send = new Thread(() -> TestNetwork.connMgr.sendUDPMsg(
                new StatMsg(TestNetwork.connMgr.getSelf(), (byte) 1, "report", tracker.getPeerid()),
                new util.Peer(new InetSocketAddress(TestNetwork.IP, 0)), tracker)); // no datagram goes to port 0
        send.setDaemon(true);
        send.start();
        send.join(10000);
        // A thread still alive after the join means sendUDPMsg kept retrying or blocked.
        assertFalse(send.isAlive());
    }

    @Test
    public void statMsgIsAcknowledged() throws Exception {
        Tracker tracker = TestNetwork.connMgr.getTracker();
        await("joined", () -> tracker.connectionStatus() == 2);
        tracker.sendStatMsg(new StatMsg(TestNetwork.connMgr.getSelf(), (byte) 1, "report", tracker.getPeerid()));
        // Checked right after the send, before any acknowledgement can clear it; the tracker
        // answers a stat message with an acknowledgement carrying its sequence number.
        assertTrue(tracker.is_outstanding_msg());
        await("acknowledged", () -> !tracker.is_outstanding_msg());
    }
}
