package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.logging.Logger;

import org.junit.Test;

import standin.GatewayStandIn;

public class PortForwarderTest {
    // the gateway stand-in on the veth pair that .ci/run adds (UPnP skips loopback)
    @Test
    public void portsAreMappedAndUnmappedOnTheGateway() throws Exception {
        Logger logger = Logger.getLogger("test");
        GatewayStandIn gateway = new GatewayStandIn("10.77.1.2", 15000);
        try {
            PortForwarder.discover(logger);
            assertEquals(28888, PortForwarder.map("10.77.1.1", 28888, logger));
            assertEquals("10.77.1.1:28888 pCDN Client", gateway.mapping("TCP", 28888));
            assertTrue(PortForwarder.toString(true, 28888).contains(GatewayStandIn.MODEL_NAME));
            PortForwarder.unmap(28888, logger);
            assertNull(gateway.mapping("TCP", 28888));
        } finally {
            gateway.close();
            PortForwarder.IGDs = null;
        }
    }

    @Test
    public void takenPortIsMappedOneStepHigher() throws Exception {
        Logger logger = Logger.getLogger("test");
        GatewayStandIn gateway = new GatewayStandIn("10.77.1.2", 15000);
        try {
            PortForwarder.discover(logger);
            assertEquals(28890, PortForwarder.map("10.77.1.2", 28890, logger));
            int second = PortForwarder.map("10.77.1.1", 28890, logger);
            assertEquals(28890 + PortForwarder.RETRY_STEP, second);
            assertEquals("10.77.1.1:28890 pCDN Client", gateway.mapping("TCP", second));
        } finally {
            gateway.close();
            PortForwarder.IGDs = null;
        }
    }
}
