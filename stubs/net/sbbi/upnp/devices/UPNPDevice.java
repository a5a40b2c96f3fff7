/*
 * Replacement for SBBI UPnPLib's UPNPDevice (UPnPLib is served by no package
 * registry), for pCDN's core.PortForwarder: a device of a UPnP description.
 */
package net.sbbi.upnp.devices;

import org.w3c.dom.Element;

public class UPNPDevice {
  protected final Element description;

  public UPNPDevice(Element description) {
    this.description = description;
  }

  // the text of a child element of the <device> element, or null
  protected String field(String name) {
    for (org.w3c.dom.Node n = description.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && name.equals(((Element) n).getTagName()))
        return n.getTextContent().trim();
    return null;
  }

  public String getDeviceType() {
    return field("deviceType");
  }
}
