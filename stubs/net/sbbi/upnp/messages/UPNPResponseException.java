/*
 * Replacement for SBBI UPnPLib's UPNPResponseException (UPnPLib is served by
 * no package registry), for pCDN's core.PortForwarder: an error answer of a
 * UPnP device to a SOAP call.
 */
package net.sbbi.upnp.messages;

public class UPNPResponseException extends Exception {
  public UPNPResponseException(String message) {
    super(message);
  }
}
