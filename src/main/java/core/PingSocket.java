/*
 * Sends and answers 64-byte UDP probes over raw sockets to measure round-trip time and hop count
 * to a peer, and runs a traceroute by raising the TTL one hop at a time. The constructor starts
 * two daemon reader threads. The UDP reader answers each incoming request with a response that
 * echoes its sequence number and arrival TTL, and it records responses that match the probe in
 * flight. The ICMP reader records time-exceeded and destination-unreachable messages that quote
 * one of our probes. Everything is coordinated through this object's monitor: sendRequest resets
 * the reply fields, the prober waits on the monitor, and a reader fills the fields and calls
 * notifyAll.
 */
package core;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.logging.Logger;

import org.savarese.rocksaw.net.RawSocket;
import org.savarese.vserv.tcpip.OctetConverter;
import org.savarese.vserv.tcpip.UDPPacket;

import util.Peer;

class PingSocket { // manage ping, traceroute and probing
  private static final int TIMEOUT = 5000; // 5s

  /**
   * Every request goes out from this port, and pings are also sent to it; traceroute picks other
   * destination ports, which lets the ICMP reader tell the two kinds of probe apart.
   */
  public static final int PROBE_PORT = 61874; // the special port for those probed by our PING
  private RawSocket udpSocket, icmpSocket;
  private UDPPacket udpIn, udpOut;
  private GenICMPPacket icmpIn;

  private static final int MAX_BUF_SIZE = 2000;
  private static final int PROBE_UDP_PAYLOAD_LENGTH = 36;
  private static final int PROBE_UDP_PACKET_LENGTH = (8 + PROBE_UDP_PAYLOAD_LENGTH); // 8 byte UDP header
  private static final int PROBE_ICMP_PAYLOAD_LENGTH = 36;
  /**
   * 20 + 44 = 64 bytes; the UDP reader ignores any packet whose IP length is not exactly this.
   */
  private static final int PROBE_PACKET_LENGTH = (20 + PROBE_UDP_PACKET_LENGTH); // 20 byte IP header
  private static final int PROBE_TTL = 30; // # of hops the probe UDP packet can travel to reach its destination
  private static final int PROBE_SAMPLE_TR = 3; // 3 samples for traceroute
  private static final int PROBE_SAMPLE_PG = 6; // 6 samples for ping

  /**
   * sendData is written both by sendRequest and by the responder in the UDP reader; both do so
   * while holding the monitor, so the two never interleave.
   */
  private byte[] sendData, recvData, srcAddress, icmpData, icmpAddress;
  /**
   * dst_ip, dst_port and sequence describe the probe in flight and are what the readers match
   * replies against; reply_ip, ttl, received, unreachable and recvTime are filled in by the
   * readers, and -1 means no value yet.
   */
  private int sequence, dst_ip, dst_port, reply_ip, src_ip, ttl, checksum;
  private long sentTime, recvTime;
  private boolean received, unreachable;
  private Random random;

  private Logger logger;

  /**
   * The first payload byte, at offset 28, marks a packet as a request or a response.
   */
  private static final int REQUEST_TYPE = 250; // 0xfa
  private static final int RESPONSE_TYPE = 206; // 0xce

  public PingSocket(InetAddress self, Logger l, boolean plab) throws IOException{
    logger = l;
    src_ip = OctetConverter.octetsToInt(self.getAddress(), 0);
    dst_ip = -1;
    dst_port = -1;

    random = new Random();
    reply_ip = -1;
    checksum = -1;
    unreachable = false;
    ttl = -1;
    sequence = 0;

    sendData = new byte[MAX_BUF_SIZE];
    recvData = new byte[MAX_BUF_SIZE];
    srcAddress = new byte[4];
    icmpData = new byte[MAX_BUF_SIZE];
    icmpAddress = new byte[4];

    udpOut = new UDPPacket(20);
    udpIn = new UDPPacket(20);
    icmpIn = new GenICMPPacket(20);

    udpOut.setData(sendData);
    udpIn.setData(recvData);
    icmpIn.setData(icmpData);

    udpOut.setIPVersion(4);
    udpIn.setIPVersion(4);
    icmpIn.setIPVersion(4);

    udpOut.setProtocol(17); // UDP
    udpIn.setProtocol(17); // UDP
    icmpIn.setProtocol(1); // ICMP

    udpOut.setIPHeaderLength(5); // 20 bytes
    udpIn.setIPHeaderLength(5); // 20 bytes
    icmpIn.setIPHeaderLength(5); // 20 bytes

    udpOut.setIPPacketLength(PROBE_PACKET_LENGTH);
    udpIn.setIPPacketLength(PROBE_PACKET_LENGTH);
    icmpIn.setIPPacketLength(PROBE_PACKET_LENGTH);

    udpOut.setUDPDataByteLength(PROBE_UDP_PAYLOAD_LENGTH);
    udpOut.setUDPPacketLength(PROBE_UDP_PACKET_LENGTH);

    udpSocket = new RawSocket();
    udpSocket.open(RawSocket.PF_INET, RawSocket.getProtocolByName("udp"));
    icmpSocket = new RawSocket();
    icmpSocket.open(RawSocket.PF_INET, RawSocket.getProtocolByName("icmp"));

    // On Windows both sockets are bound to the address only; under plab they are also bound to
    // PROBE_PORT; otherwise they stay unbound.
    if(System.getProperty("os.name").startsWith("Windows")){
      udpSocket.bind(self);
      icmpSocket.bind(self);
    } else if(true == plab){
      udpSocket.bind_with_port(self, PROBE_PORT);
      icmpSocket.bind_with_port(self, PROBE_PORT);
    } 

    // Outgoing packets carry the IP header built in udpOut, so the kernel must not prepend its
    // own.
    udpSocket.setIPHeaderInclude(true);
    if(true == plab)
      icmpSocket.setIPHeaderInclude(true);

    // set udpSocket timeout
    try{
      // If plain socket timeouts fail, select-based timeouts are used instead; either way a read
      // returns within TIMEOUT ms, which lets the read loops recheck isOpen after close().
      udpSocket.setSendTimeout(TIMEOUT);
      udpSocket.setReceiveTimeout(TIMEOUT);
    }
    catch(SocketException e){
      udpSocket.setUseSelectTimeout(true);
      udpSocket.setSendTimeout(TIMEOUT);
      udpSocket.setReceiveTimeout(TIMEOUT);
    }

    // set icmpSocket timeout
    try{
      icmpSocket.setSendTimeout(TIMEOUT);
      icmpSocket.setReceiveTimeout(TIMEOUT);
    }
    catch(SocketException e){
      icmpSocket.setUseSelectTimeout(true);
      icmpSocket.setSendTimeout(TIMEOUT);
      icmpSocket.setReceiveTimeout(TIMEOUT);
    }

    Thread thread = new Thread(new Runnable() {
      public void run(){
       while(udpSocket.isOpen()){
          try{
            // A read timeout arrives as InterruptedIOException and just loops; any other error
            // closes the socket and ends this thread, and after that no UDP replies are recorded.
            udpSocket.read(recvData, srcAddress);
          } catch(InterruptedIOException e){
            continue;
          } catch(IOException e){
            logger.info("udp read error: " + e);
            try{
              udpSocket.close();
            } catch(IOException ce){
              logger.info("cannot close udp port" + ce);
            }
            return;
          }

          synchronized(PingSocket.this) {
            // 28 = 20-byte IP header + 8-byte UDP header. Payload byte 0 is the type, bytes 1-3
            // are a big-endian 24-bit sequence, and byte 4 is the echoed TTL in responses.
            int offset = 28;
            if (udpIn.getIPPacketLength() == PROBE_PACKET_LENGTH
                && (recvData[offset] == (byte) REQUEST_TYPE || recvData[offset] == (byte) RESPONSE_TYPE)) {
                if (recvData[offset] == (byte) REQUEST_TYPE && (udpIn.getDestinationAsWord() != 0x7f000001)) {
                  sendData[offset] = (byte) RESPONSE_TYPE;
                  offset++;
                  sendData[offset] = recvData[offset];
                  sendData[offset+1] = recvData[offset+1];
                  sendData[offset+2] = recvData[offset+2];
                  offset+=3;
                  // Echoes the TTL the request had left on arrival; a request sent with 30 that
                  // arrives with 22 lets the prober compute 30 - 22 = 8 hops.
                  sendData[offset] = (byte) (0xff & (udpIn.getTTL()));

                  // Reverses addresses and ports so the response goes back to the requester;
                  // sendRequest sets all four again before each request.
                  udpOut.setSourceAsWord(udpIn.getDestinationAsWord());
                  udpOut.setDestinationAsWord(udpIn.getSourceAsWord());
                  udpOut.setSourcePort(udpIn.getDestinationPort());
                  udpOut.setDestinationPort(udpIn.getSourcePort());
                  udpOut.setTTL(PROBE_TTL);
                  udpOut.computeUDPChecksum();
                  udpOut.computeIPChecksum();

                  try {
                    udpSocket.write(udpIn.getSourceAsInetAddress(), sendData, 0, PROBE_PACKET_LENGTH);
                  } catch(IOException e){
                    logger.info("Unable to send a response message: " + e);
                  }
                } // receive a request message, send back a response message
                else if(recvData[offset] == (byte) RESPONSE_TYPE) {
                  offset++;
                  // Rebuilds the sequence; for example, bytes 0x01 0x11 0x70 give 0x011170 =
                  // 70000.
                  int s = ((int) (recvData[offset] & 0xff)) << 16;
                  s |= ((int) (recvData[offset+1] & 0xff)) << 8;
                  s |= (int) (recvData[offset+2] & 0xff);
                  offset += 3;
                  // A response must come from the current destination and carry the current
                  // sequence; replies to earlier samples carry an older sequence and are dropped.
                  if(udpIn.getSourceAsWord()==dst_ip && s == sequence){
                    recvTime = System.nanoTime();
                    received = true;
                    unreachable = false;
                    reply_ip = udpIn.getSourceAsWord();
                    ttl = recvData[offset];
                    PingSocket.this.notifyAll();
                  }
                } // received from other peers
            } // receive from our messages
          } 
        } // while socket is OPEN
      } // public void run()
    }); // Thread(new Runnable())

    thread.setDaemon(true);
    thread.start();

    Thread thread1 = new Thread(new Runnable() {
      public void run(){
        while(icmpSocket.isOpen()){
          try{
            icmpSocket.read(icmpData, icmpAddress);
          } catch(InterruptedIOException e){
            continue;
          } catch(IOException e){
            logger.info("icmp read error: " + e);
            try{
              icmpSocket.close();
            } catch(IOException ce){
              logger.info("cannot close icmp port" + ce);
            }
            return;
          } 

          synchronized(PingSocket.this){
            // ICMP type 3 is destination unreachable and type 11 is time exceeded; both quote the
            // IP header and the start of the UDP header of the probe that triggered them.
            if(icmpIn.getType() == 3 || icmpIn.getType() == 11){
              int ip_offset = icmpIn.getCombinedHeaderByteLength();
              // The quoted IP header length is its low nibble times 4; for example, 0x45 gives 5 *
              // 4 = 20, so the quoted UDP header starts 20 bytes after ip_offset.
              int udp_offset = icmpIn.getCombinedHeaderByteLength() + ((icmpData[ip_offset] & 0x0f) << 2);

              // Offsets 16 and 12 hold the quoted destination and source addresses, followed by
              // the UDP source and destination ports, so only our own probe to the current
              // destination and port matches.
              if( OctetConverter.octetsToInt(icmpData, ip_offset+16) == dst_ip &&
                OctetConverter.octetsToInt(icmpData, ip_offset+12) == src_ip &&
                (((icmpData[udp_offset+0] & 0xff) << 8) | (icmpData[udp_offset+0+1] & 0xff)) == PROBE_PORT &&
                (((icmpData[udp_offset+2] & 0xff) << 8) | (icmpData[udp_offset+2+1] & 0xff)) == dst_port) {
                // Code 3 is port unreachable; pings go to PROBE_PORT and wait for a UDP response,
                // so a port-unreachable reply to a ping is not recorded.
                if(!(dst_port == PROBE_PORT && icmpIn.getCode() == 3)){ // ignore the unreachable msg arrives too early
                  recvTime = System.nanoTime();
                  received = true;
                  reply_ip = icmpIn.getSourceAsWord();
                  // Only type 3 sets unreachable; time exceeded leaves it false.
                  if(icmpIn.getType() == 3)
                    unreachable = true;
                
                  PingSocket.this.notifyAll();
                }
              } // if UDP response or type 3 unreachable
            } // if ICMP success or type 3 unreachable
          } 
        } // while socket is OPEN
      } // public void run()
    }); // Thread(new Runnable())

    thread1.setDaemon(true);
    thread1.start();

    sendRequest(InetAddress.getByName("127.0.0.1"));
    logger.info("Probe initialization done");
  }
  
  /**
   * Once both sockets are closed, each read loop exits at its next timeout.
   */
  public synchronized void close() throws IOException {
    udpSocket.close();
    icmpSocket.close();
  }

  private synchronized void sendRequest(InetAddress dst) throws IOException{
    sendRequest(dst, PROBE_TTL, false);
  }

  /**
   * The caller must hold the monitor while it waits for the reply, because this resets the reply
   * fields before sending; readers only fill them while dst_ip and sequence match this request.
   */
  private synchronized void sendRequest(InetAddress dst, int hop_ttl, boolean randomPort) throws IOException{
    sequence ++;
    sentTime = System.nanoTime();
    recvTime = -1;
    received = false;
    unreachable = false;
    ttl = -1;

    if(randomPort)
    do{
      // nextInt(35534) + 30000 gives 30000 to 65533, drawn again if it equals PROBE_PORT.
      dst_port = random.nextInt(35534) + 30000;
    } while(dst_port == PingSocket.PROBE_PORT);
    else
      dst_port = PingSocket.PROBE_PORT;

    // construct and send a request
    // 4 bytes for msg_type and sequence number
    int offset = 28;
    sendData[offset] = (byte) (REQUEST_TYPE);
    offset++;
    sendData[offset] = (byte) (0xff & (sequence>>>16));
    sendData[offset+1] = (byte) (0xff & (sequence>>>8));
    sendData[offset+2] = (byte) (0xff & sequence);
    offset+=3;

    udpOut.setSourceAsWord(src_ip);
    dst_ip = OctetConverter.octetsToInt(dst.getAddress(), 0);
    udpOut.setDestinationAsWord(dst_ip);
    udpOut.setTTL(hop_ttl);
    udpOut.setDestinationPort(dst_port);
    udpOut.setSourcePort(PROBE_PORT);
    udpOut.computeUDPChecksum();
    udpOut.computeIPChecksum();

    checksum = udpOut.getUDPChecksum();

    // Always sends the fixed 64-byte probe, whatever the payload holds beyond the first 4 bytes.
    udpSocket.write(dst, sendData, 0, PROBE_PACKET_LENGTH);
  }

  /**
   * Takes six samples, each waiting up to TIMEOUT ms, and averages only those that got a full
   * response; rtt and hop_dist are -1 when none did.
   */
  public PingResult ping(Peer peer) throws IOException {
    int cnt = 0;
    float rtt_tps = 0, hop_tps = 0;

    InetAddress dst = peer.getPubAddr().getAddress();

    synchronized(this) {
      // repeating a few times, average the results
      for(int l = 0; l < PROBE_SAMPLE_PG; l++){
        long startTime = System.currentTimeMillis();
        sendRequest(dst);
        // wait releases the monitor so the readers can record the reply; the loop ends at TIMEOUT
        // or when a complete response is recorded, and it keeps waiting after spurious wakeups or
        // ICMP unreachable notices.
        while((System.currentTimeMillis() - startTime < TIMEOUT) && (!received || unreachable || recvTime == -1 || ttl == -1) )
          try{wait(TIMEOUT);} catch(InterruptedException e){};
        if(received && !unreachable && recvTime != -1 && ttl != -1){
          cnt++;
          // Nanoseconds to milliseconds; for example, 3,500,000 ns gives 3.5 ms.
          rtt_tps += (float) (recvTime - sentTime) / 1000000.0;
          hop_tps += (float) (PROBE_TTL- ttl);
        }
      } 
    } // end of synchronized

    PingResult pingRes = new PingResult();
    pingRes.hop = peer;
    if(cnt == 0){
      pingRes.rtt = -1;
      pingRes.hop_dist = -1;
    } else{
      pingRes.rtt = rtt_tps/cnt;
      pingRes.hop_dist = hop_tps/cnt;
    }

    return pingRes;
  }

  /**
   * Probes with TTL 1 up to 29, three samples per hop to random ports, and adds one entry per hop;
   * it stops early when the destination replies or after three hops in a row fail.
   */
  public PathResult traceroute(Peer peer) throws IOException{
    int cnt;
    float rtt_tps;
    PingResult pingRes;
    byte[] reply_byte = new byte[4];

    int ttl = 1;
    boolean completed = false;
    int unreachable_counter = 0;

    InetAddress dst = peer.getPubAddr().getAddress();
    PathResult pathRes = new PathResult(peer);

    while(ttl < PROBE_TTL){
      cnt = 0;
      rtt_tps = 0;
      reply_byte[3] = 0;
      reply_byte[2] = 0;
      reply_byte[1] = 0;
      reply_byte[0] = 0;
    
      synchronized(this) {
        // Cleared for each hop so a reply address from the previous hop is not carried over.
        reply_ip = 0; // no reply yet from this hop
        // repeating a few times, average the results
        for(int l = 0; l < PROBE_SAMPLE_TR; l++){
          long startTime = System.currentTimeMillis();
          sendRequest(dst, ttl, true);
          while((System.currentTimeMillis() - startTime < TIMEOUT) && !received )
            try{wait(TIMEOUT);} catch(InterruptedException e){};
          if(received && (recvTime != -1)){
            cnt++;
            rtt_tps += (float) (recvTime - sentTime) / 1000000.0;
          }
          // Reached when the reply comes from the destination itself, for example its
          // port-unreachable message.
          if(reply_ip == dst_ip){ // destination reached
            completed = true;
          }
        } // end of sampling

        // Uses the last recorded replier; a hop with no reply keeps address 0.0.0.0.
        if(cnt != 0) 
          OctetConverter.intToOctets(reply_ip, reply_byte);
      }
    
      pingRes = new PingResult(); 
      // unreachable reflects only the last sample of this hop.
      if(cnt == 0 || unreachable){
        unreachable_counter ++;
      }else {
        unreachable_counter = 0;
      }
      
      if(cnt == 0)
        pingRes.rtt = -1;
      else
        pingRes.rtt = rtt_tps/cnt;
      pingRes.hop_dist = ttl;
      try{
        pingRes.hop = new Peer(InetAddress.getByAddress(reply_byte), 0);
      }catch(UnknownHostException e) {}

      pathRes.path.add(pingRes);

      if(completed == true) break;
      if(unreachable_counter >= 3) break;
      ttl ++;
    }

    return pathRes;
  }

}
