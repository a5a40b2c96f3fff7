/*
 * Replacement for SBBI UPnPLib's InternetGatewayDevice (UPnPLib is served by
 * no package registry), for pCDN's core.PortForwarder: only the members it
 * calls. SSDP discovery and the SOAP port-mapping calls are handed on to
 * weupnp (org.bitlet.weupnp); the root device is read from the description.
 */
package net.sbbi.upnp.impls;

import java.io.IOException;
import java.util.Collection;

import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;

public class InternetGatewayDevice {
  private final GatewayDevice gateway;
  private final UPNPRootDevice root;

  private InternetGatewayDevice(GatewayDevice gateway) throws IOException {
    this.gateway = gateway;
    this.root = UPNPRootDevice.load(gateway.getLocation());
  }

  // the gateways that answer within timeout milliseconds, or null when none does
  public static InternetGatewayDevice[] getDevices(int timeout) throws IOException {
    GatewayDiscover discover = new GatewayDiscover();
    discover.setTimeout(timeout);
    Collection<GatewayDevice> found;
    try {
      found = discover.discover().values();
    } catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
      throw new IOException("UPnP discovery failed: " + e);
    }
    if (found.isEmpty())
      return null;
    InternetGatewayDevice[] devices = new InternetGatewayDevice[found.size()];
    int i = 0;
    for (GatewayDevice gateway : found)
      devices[i++] = new InternetGatewayDevice(gateway);
    return devices;
  }

  public boolean addPortMapping(String description, String remoteHost, int internalPort,
      int externalPort, String internalClient, int leaseDuration, String protocol)
      throws IOException, UPNPResponseException {
    try {
      return gateway.addPortMapping(externalPort, internalPort, internalClient, protocol, description);
    } catch (org.xml.sax.SAXException e) {
      throw new UPNPResponseException("unreadable answer: " + e);
    }
  }

  public boolean deletePortMapping(String remoteHost, int externalPort, String protocol)
      throws IOException, UPNPResponseException {
    try {
      return gateway.deletePortMapping(externalPort, protocol);
    } catch (org.xml.sax.SAXException e) {
      throw new UPNPResponseException("unreadable answer: " + e);
    }
  }

  public UPNPRootDevice getIGDRootDevice() {
    return root;
  }
}
