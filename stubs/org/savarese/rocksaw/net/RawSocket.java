/*
 * Replacement for RockSaw's RawSocket (a JNI library that no package registry
 * serves), written for pCDN's core.PingSocket: only the members it calls.
 * It does real raw IP socket I/O through the C library with JNA, so it needs
 * root or CAP_NET_RAW, as the original does.
 */
package org.savarese.rocksaw.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public class RawSocket {
  public static final int PF_INET = 2;

  /**
   * The socket option and error numbers are fixed Linux values here, whereas RockSaw's native code
   * takes them from the system's headers, so this stub matches it only where these values hold.
   */
  private static final int SOCK_RAW = 3;
  private static final int SOL_SOCKET = 1;
  private static final int SO_RCVTIMEO = 20;
  private static final int SO_SNDTIMEO = 21;
  private static final int IPPROTO_IP = 0;
  private static final int IP_HDRINCL = 3;
  private static final int EAGAIN = 11;
  private static final int EINTR = 4;

  interface CLibrary extends Library {
    CLibrary C = Native.load("c", CLibrary.class);

    int socket(int domain, int type, int protocol) throws LastErrorException;
    int bind(int fd, byte[] addr, int addrlen) throws LastErrorException;
    int setsockopt(int fd, int level, int name, byte[] value, int len) throws LastErrorException;
    NativeLong recvfrom(int fd, byte[] buf, NativeLong len, int flags, byte[] addr, IntByReference addrlen) throws LastErrorException;
    NativeLong sendto(int fd, byte[] buf, NativeLong len, int flags, byte[] addr, int addrlen) throws LastErrorException;
    int close(int fd) throws LastErrorException;
    Pointer getprotobyname(String name);
  }

  private int fd = -1;

  // the protocol number from the system's protocol table
  public static int getProtocolByName(String name) {
    Pointer entry = CLibrary.C.getprotobyname(name);
    if (entry == null)
      return -1;
    // struct protoent { char *p_name; char **p_aliases; int p_proto; }
    return entry.getInt(2L * Native.POINTER_SIZE);
  }

  public void open(int family, int protocol) throws IOException {
    try {
      fd = CLibrary.C.socket(family, SOCK_RAW, protocol);
    } catch (LastErrorException e) {
      throw new SocketException("raw socket: " + e.getMessage());
    }
  }

  /**
   * Only an IPv4 sockaddr_in is built (family, port in network order, four address bytes, zero
   * padding to 16), and read copies back only four address bytes; RockSaw also handles IPv6 raw
   * sockets, which this stub does not.
   */
  private static byte[] sockaddr(InetAddress address, int port) {
    ByteBuffer b = ByteBuffer.allocate(16);
    b.order(ByteOrder.nativeOrder()).putShort((short) PF_INET);
    b.order(ByteOrder.BIG_ENDIAN).putShort((short) port);
    b.put(address.getAddress());
    return b.array();
  }

  public void bind(InetAddress address) throws IOException {
    bind_with_port(address, 0);
  }

  public void bind_with_port(InetAddress address, int port) throws IOException {
    try {
      CLibrary.C.bind(fd, sockaddr(address, port), 16);
    } catch (LastErrorException e) {
      throw new SocketException("bind: " + e.getMessage());
    }
  }

  private void setOption(int level, int name, byte[] value) throws SocketException {
    try {
      CLibrary.C.setsockopt(fd, level, name, value, value.length);
    } catch (LastErrorException e) {
      throw new SocketException("setsockopt: " + e.getMessage());
    }
  }

  public void setIPHeaderInclude(boolean include) throws SocketException {
    setOption(IPPROTO_IP, IP_HDRINCL, ByteBuffer.allocate(4)
        .order(ByteOrder.nativeOrder()).putInt(include ? 1 : 0).array());
  }

  // struct timeval { long tv_sec; long tv_usec; }
  private void setTimeout(int name, int millis) throws SocketException {
    ByteBuffer b = ByteBuffer.allocate(2 * NativeLong.SIZE).order(ByteOrder.nativeOrder());
    if (NativeLong.SIZE == 8)
      b.putLong(millis / 1000).putLong((millis % 1000) * 1000L);
    else
      b.putInt(millis / 1000).putInt((millis % 1000) * 1000);
    setOption(SOL_SOCKET, name, b.array());
  }

  public void setSendTimeout(int millis) throws SocketException {
    setTimeout(SO_SNDTIMEO, millis);
  }

  public void setReceiveTimeout(int millis) throws SocketException {
    setTimeout(SO_RCVTIMEO, millis);
  }

  // the kernel's socket timeouts are used; there is no select() fallback to choose
  public void setUseSelectTimeout(boolean useSelect) {
  }

  public int read(byte[] data, byte[] address) throws IOException {
    byte[] from = new byte[16];
    try {
      int n = CLibrary.C.recvfrom(fd, data, new NativeLong(data.length), 0,
          from, new IntByReference(16)).intValue();
      System.arraycopy(from, 4, address, 0, 4);
      return n;
    } catch (LastErrorException e) {
      if (e.getErrorCode() == EAGAIN || e.getErrorCode() == EINTR)
        throw new InterruptedIOException("receive timed out");
      throw new SocketException("recvfrom: " + e.getMessage());
    }
  }

  public int write(InetAddress address, byte[] data, int offset, int length) throws IOException {
    byte[] buf = new byte[length];
    System.arraycopy(data, offset, buf, 0, length);
    try {
      return CLibrary.C.sendto(fd, buf, new NativeLong(length), 0,
          sockaddr(address, 0), 16).intValue();
    } catch (LastErrorException e) {
      if (e.getErrorCode() == EAGAIN || e.getErrorCode() == EINTR)
        throw new InterruptedIOException("send timed out");
      throw new SocketException("sendto: " + e.getMessage());
    }
  }

  public boolean isOpen() {
    return fd >= 0;
  }

  public void close() throws IOException {
    if (fd < 0)
      return;
    int closing = fd;
    fd = -1;
    try {
      CLibrary.C.close(closing);
    } catch (LastErrorException e) {
      throw new SocketException("close: " + e.getMessage());
    }
  }
}
