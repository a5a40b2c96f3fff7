package core;

import org.savarese.vserv.tcpip.ICMPPacket;

/**
 * A generic ICMP packet: the 8-byte header that every ICMP message has
 * (type, code, checksum and 4 type-specific bytes), as for the
 * destination-unreachable and time-exceeded replies a traceroute reads.
 */
class GenICMPPacket extends ICMPPacket {
  public GenICMPPacket(int size) {
    super(size);
  }

  public int getICMPHeaderByteLength() {
    return 8;
  }
}
