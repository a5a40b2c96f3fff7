/*
 * Replacement for SBBI UPnPLib's UPNPRootDevice (UPnPLib is served by no
 * package registry), for pCDN's core.PortForwarder: the root device of a
 * gateway, read from the device description that the gateway serves.
 */
package net.sbbi.upnp.devices;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UPNPRootDevice extends UPNPDevice {
  public UPNPRootDevice(Element description) {
    super(description);
  }

  // reads the <device> element of the description at location
  public static UPNPRootDevice load(String location) throws IOException {
    InputStream in = new URL(location).openStream();
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(in).getDocumentElement();
      Node device = root.getElementsByTagName("device").item(0);
      if (device == null)
        throw new IOException("no device in the description at " + location);
      return new UPNPRootDevice((Element) device);
    } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
      throw new IOException("unreadable description at " + location + ": " + e);
    } finally {
      in.close();
    }
  }

  // the devices of the <deviceList> of the root device
  public List<UPNPDevice> getChildDevices() {
    List<UPNPDevice> children = new ArrayList<UPNPDevice>();
    for (Node n = description.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && "deviceList".equals(((Element) n).getTagName()))
        for (Node d = n.getFirstChild(); d != null; d = d.getNextSibling())
          if (d instanceof Element && "device".equals(((Element) d).getTagName()))
            children.add(new UPNPDevice((Element) d));
    return children.isEmpty() ? null : children;
  }

  public String getVendorFirmware() {
    return field("vendorFirmware");
  }

  public String getManufacturer() {
    return field("manufacturer");
  }

  public String getModelName() {
    return field("modelName");
  }

  public String getModelNumber() {
    return field("modelNumber");
  }
}
