package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GatewayStandIn;

public class PortForwarderTest {
    private final Logger logger = Logger.getLogger("test");
    private GatewayStandIn gateway;

    // the gateway stand-in on the veth pair that .ci/run adds (UPnP skips loopback)
    @Before
    public void startGateway() throws Exception {
        gateway = new GatewayStandIn("10.77.1.2", 15000);
        PortForwarder.discover(logger);
    }

    @After
    public void stopGateway() {
        gateway.close();
        // IGDs is static, so it is reset here; otherwise the next test would reuse the gateway
        // found in this one.
        PortForwarder.IGDs = null;
    }

    @Test
    public void portsAreMappedAndUnmappedOnTheGateway() {
        assertEquals(28888, PortForwarder.map("10.77.1.1", 28888, logger));
        assertEquals("10.77.1.1:28888 pCDN Client", gateway.mapping("TCP", 28888));
        assertTrue(PortForwarder.toString(true, 28888).contains(GatewayStandIn.MODEL_NAME));
        PortForwarder.unmap(28888, logger);
        assertNull(gateway.mapping("TCP", 28888));
    }

    @Test
    public void takenPortIsMappedOneStepHigher() {
        assertEquals(28890, PortForwarder.map("10.77.1.2", 28890, logger));
        int second = PortForwarder.map("10.77.1.1", 28890, logger);
        assertEquals(28890 + PortForwarder.RETRY_STEP, second);
        assertEquals("10.77.1.1:28890 pCDN Client", gateway.mapping("TCP", second));
    }
}
