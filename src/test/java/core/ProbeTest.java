package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.logging.Logger;

import org.junit.Test;

import util.Peer;

public class ProbeTest {
    // two probing peers on two addresses of the test namespace (raw sockets: root)
    @Test
    public void pingOfAnotherPeerHasARoundTripTime() throws Exception {
        Logger logger = Logger.getLogger("test");
        // The responder must be open for the ping to get a reply; both addresses are on this host.
        PingSocket responder = new PingSocket(InetAddress.getByName("10.77.0.3"), logger, true);
        PingSocket prober = new PingSocket(InetAddress.getByName("10.77.0.2"), logger, true);
        try {
            Peer target = new Peer(InetAddress.getByName("10.77.0.3"), 8888);
            PingResult result = prober.ping(target);
            assertTrue("rtt " + result.rtt, result.rtt > 0);
            assertEquals(0.0, result.hop_dist, 0.0); // same host: no router on the way
            // the path after that ping: the first hop is the peer itself
            PathResult path = prober.traceroute(target);
            // A single hop: the target itself, at hop distance 1.
            assertEquals(1, path.path.size());
            assertEquals(1.0, path.path.get(0).hop_dist, 0.0);
            assertTrue("rtt " + path.path.get(0).rtt, path.path.get(0).rtt > 0);
            assertEquals(target.getPubAddr().getAddress(), path.path.get(0).hop.getPubAddr().getAddress());
        } finally {
            // Closed in finally so the raw sockets are freed even when an assertion fails.
            prober.close();
            responder.close();
        }
    }
}
