/*
 * STAND-IN for the pCDN tracker, which is not part of this project (a server
 * that commands the peers). It lets the peer run on a test network: it is the
 * origin (HTTP, one folder), serves the tracker list and an update list, and
 * answers the peers' UDP control messages from what they send. It encodes and
 * decodes the bytes itself, in the form the peer's util.msg classes pack and
 * parse. Every message received and sent is printed on a line.
 *
 *   java -cp peer.jar standin.TrackerStandIn FOLDER IP HTTP_PORT UDP_PORT [STATS_CODE]
 *
 * STATS_CODE in a ResponseMsg: 0 (default), 1 asks the peer to ping the
 * senders, 2 to traceroute them.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import util.FileId;
import util.Peer;
import util.msg.Msg;

/**
 * The HTTP handler threads and the UDP receive thread share this object: request counts are
 * guarded by its monitor, and handle is synchronized, so the locations and holders maps are
 * changed one datagram at a time.
 */
public class TrackerStandIn implements Runnable {
  private final File folder;
  private final String base;
  private final InetSocketAddress udpAddress;
  private final int statsCode;
  private final DatagramSocket socket;
  private final HttpServer http;
  private final Peer self;

  /**
   * Keyed by the address a datagram came from; the value is city, region and country. Set by a
   * geolocation update, sent back in a later JoinAck, removed on Leave.
   */
  private final Map<InetSocketAddress, String[]> locations = new HashMap<InetSocketAddress, String[]>();
  // the peers that hold or fetch each media
  private final Map<FileId, Map<InetSocketAddress, Peer>> holders = new HashMap<FileId, Map<InetSocketAddress, Peer>>();
  /**
   * Keyed by request path without its leading slash; incremented for every request, including
   * those answered 404 or 416.
   */
  private final Map<String, Integer> requests = new HashMap<String, Integer>();

  /**
   * Both servers and the receive thread start before the constructor returns, so a new instance
   * answers at once; a port already in use fails here with an IOException.
   */
  public TrackerStandIn(File folder, String ip, int httpPort, int udpPort, int statsCode) throws IOException {
    this.folder = folder;
    this.statsCode = statsCode;
    InetAddress address = InetAddress.getByName(ip);
    // The base URL uses the numeric host address; query handling matches a media id against the
    // FileId of exactly this URL plus the file name.
    this.base = "http://" + address.getHostAddress() + ":" + httpPort + "/";
    this.udpAddress = new InetSocketAddress(address, udpPort);
    this.self = new Peer(udpAddress);
    socket = new DatagramSocket(udpAddress);
    http = HttpServer.create(new InetSocketAddress(address, httpPort), 50);
    http.createContext("/", this::serve);
    http.start();
    // A daemon thread, so it does not keep the JVM alive; main blocks on its own join to keep the
    // process running.
    Thread thread = new Thread(this, "TrackerStandIn");
    thread.setDaemon(true);
    thread.start();
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 4) {
      System.err.println("usage: TrackerStandIn FOLDER IP HTTP_PORT UDP_PORT [STATS_CODE]");
      System.exit(2);
    }
    TrackerStandIn tracker = new TrackerStandIn(new File(args[0]), args[1], Integer.parseInt(args[2]),
        Integer.parseInt(args[3]), args.length > 4 ? Integer.parseInt(args[4]) : 0);
    System.out.println("conf.xml lines for the peers:");
    // The colons of the URL are printed escaped with a backslash, as the key=value lines need.
    System.out.println("trackerlist_url=" + tracker.base.replace(":", "\\:") + "trackerlist.txt");
    System.out.println("update_url=" + tracker.base.replace(":", "\\:") + "updates.txt");
    Thread.currentThread().join();
  }

  // the URL under which the stand-in serves a file of its folder
  public String url(String name) {
    return base + name;
  }

  // how many HTTP requests a file of the folder got
  public synchronized int requests(String name) {
    // A name never requested gives 0.
    Integer n = requests.get(name);
    return n == null ? 0 : n;
  }

  private static void log(String line) {
    System.out.println("tracker: " + line);
  }

  /* ---------------- HTTP: the origin, the tracker list, the update list ---------------- */

  private void serve(HttpExchange exchange) throws IOException {
    // The path without its leading slash; a nested path like a/b is refused by sendFile, because
    // its parent is not the folder.
    String name = exchange.getRequestURI().getPath().substring(1);
    String range = exchange.getRequestHeaders().getFirst("Range");
    log("HTTP " + exchange.getRequestMethod() + " /" + name + (range == null ? "" : " " + range)
        + " from " + exchange.getRemoteAddress());
    synchronized (this) {
      // requests(name) takes the same monitor again, which Java allows, so read and increment
      // happen as one step.
      requests.put(name, requests(name) + 1);
    }
    try {
      if (name.equals("trackerlist.txt"))
        sendText(exchange, udpAddress.getAddress().getHostAddress() + ":" + udpAddress.getPort());
      else if (name.equals("updates.txt"))
        sendText(exchange, updates());
      else
        sendFile(exchange, new File(folder, name), range);
    } finally {
      // Closing in finally ends the exchange even when writing the body throws.
      exchange.close();
    }
  }

  private void sendText(HttpExchange exchange, String text) throws IOException {
    // Encoded before the headers because sendResponseHeaders needs the exact body length.
    byte[] body = text.getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "text/plain");
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
  }

  // one line "build | version | feature | url" for each jar of the folder
  private String updates() throws IOException {
    StringBuilder list = new StringBuilder("# build | version | feature | url\n");
    for (File file : files()) {
      if (!file.getName().endsWith(".jar"))
        continue;
      try (JarFile jar = new JarFile(file)) {
        // A jar without a manifest or without Implementation-Version is left out; a build of 42
        // gives the line "42 | 1.0.42 | name.jar | url".
        String build = jar.getManifest() == null ? null
            : jar.getManifest().getMainAttributes().getValue("Implementation-Version");
        if (build != null)
          list.append(build.trim() + " | 1.0." + build.trim() + " | " + file.getName() + " | "
              + url(file.getName()) + "\n");
      }
    }
    return list.toString();
  }

  private void sendFile(HttpExchange exchange, File file, String range) throws IOException {
    // Answers 404 for anything that is not a plain file directly inside the folder.
    if (!file.isFile() || !file.getParentFile().equals(folder)) {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    long length = file.length();
    // Only the open-ended form "bytes=N-" is honoured; any other Range, such as bytes=0-99, gets
    // the whole file with status 200.
    boolean partial = range != null && range.matches("bytes=\\d+-");
    // Cuts "bytes=" and the trailing dash: "bytes=4096-" gives 4096.
    long start = partial ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
    if (start > 0 && start >= length) {
      exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
      exchange.sendResponseHeaders(416, -1);
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", contentType(file));
    if (partial) {
      // For 5000 bytes from 4096: "bytes 4096-4999/5000" with a 904-byte body.
      exchange.getResponseHeaders().set("Content-Range",
          "bytes " + start + "-" + (length - 1) + "/" + length);
      exchange.sendResponseHeaders(206, length - start);
    } else
      exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
    try (InputStream in = new FileInputStream(file)) {
      in.skip(start);
      OutputStream out = exchange.getResponseBody();
      byte[] buf = new byte[65536];
      for (int n; (n = in.read(buf)) > 0; )
        out.write(buf, 0, n);
    }
  }

  private File[] files() {
    // listFiles gives null when the folder cannot be listed; an empty array keeps callers from
    // failing.
    File[] files = folder.listFiles(File::isFile);
    return files == null ? new File[0] : files;
  }

  private static String contentType(File file) {
    // Guessed from the file extension alone; an unknown extension gives application/octet-stream.
    String type = URLConnection.guessContentTypeFromName(file.getName());
    return type == null ? "application/octet-stream" : type;
  }

  /* ---------------- UDP: the tracker's control messages ---------------- */

  public void run() {
    byte[] buf = new byte[65536];
    // Closing the socket ends the loop; an error after closing is not logged.
    while (!socket.isClosed()) {
      // One buffer serves every packet, which is enough because handle finishes with it before the
      // next receive.
      DatagramPacket packet = new DatagramPacket(buf, buf.length);
      try {
        socket.receive(packet);
        // Wrapped with the packet's length, so reads cannot run into bytes left over from a longer
        // earlier datagram.
        handle(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()),
            (InetSocketAddress) packet.getSocketAddress());
      } catch (Exception e) {
        if (!socket.isClosed())
          log("unable to handle a datagram: " + e);
      }
    }
  }

  private static InetSocketAddress address(ByteBuffer b) throws IOException {
    byte[] ip = new byte[4];
    b.get(ip);
    // The port is read unsigned: a stored short of -1 gives 65535.
    return new InetSocketAddress(InetAddress.getByAddress(ip), b.getShort() & 0xffff);
  }

  private static Peer peer(ByteBuffer b) throws IOException {
    // Public, private, then TCP address, the order put(ByteBuffer, Peer) writes.
    return new Peer(address(b), address(b), address(b));
  }

  private static void put(ByteBuffer b, InetSocketAddress a) {
    b.put(a.getAddress().getAddress()).putShort((short) a.getPort());
  }

  private static void put(ByteBuffer b, Peer p) {
    put(b, p.getPubAddr());
    put(b, p.getPriAddr());
    put(b, p.getTcpAddr());
  }

  private static String string(ByteBuffer b) {
    // A one-byte unsigned length, 0 to 255, then that many ISO-8859-1 bytes.
    byte[] s = new byte[b.get() & 0xff];
    b.get(s);
    return new String(s, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  private static void putString(ByteBuffer b, String s) {
    b.put((byte) s.length()).put(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
  }

  private synchronized void handle(ByteBuffer b, InetSocketAddress from) throws Exception {
    // the header: type, payload length, public, private and TCP address, media
    byte type = b.get();
    // Read unsigned, so lengths up to 65535 work.
    int payloadLength = b.getShort() & 0xffff;
    Peer sender = peer(b);
    // Skips the three padding bytes after the 21 bytes of type, length and addresses; the media id
    // fills bytes 24 to 39 and the payload starts at 40.
    b.position(24);
    byte[] id = new byte[16];
    b.get(id);
    FileId media = new FileId(id);
    // The sender's own public address is replaced by the datagram's source, the address seen from
    // this side.
    sender.setPubAddr(from); // the address the tracker sees
    String who = from.getAddress().getHostAddress() + ":" + from.getPort();

    switch (type) {
    case Msg.JOINMSG: {
      String peerid = string(b);
      int count = b.get() & 0xff;
      List<FileId> preloaded = new ArrayList<FileId>();
      for (int i = 0; i < count; i++) {
        b.get(id);
        // Cloned because id is reused for every entry; without the clone every FileId would share
        // the last id read.
        preloaded.add(new FileId(id.clone()));
      }
      log("Join from " + who + " peerid=" + printable(peerid) + " preloaded=" + preloaded);
      for (FileId m : preloaded)
        holders(m).put(from, sender);
      // A peer that never reported a location gets three empty strings.
      String[] location = locations.containsKey(from) ? locations.get(from) : new String[] {"", "", ""};
      ByteBuffer ack = message(Msg.JOINACKMSG, media);
      // JoinAck payload: the observed address, city, region, country, then the primary tracker
      // index.
      put(ack, from);
      for (String s : location)
        putString(ack, s);
      ack.put((byte) 0); // primary tracker index
      send(ack, from, "JoinAck to " + who + " pub_addr=" + who);
      break;
    }
    case Msg.HEARTBEATMSG:
      log("HeartBeat from " + who);
      send(message(Msg.HEARTBEATMSG, media), from, "HeartBeat to " + who);
      break;
    case Msg.LEAVEMSG:
      log("Leave from " + who);
      // A leaving peer loses its location and its place as a holder of every media.
      locations.remove(from);
      for (Map<InetSocketAddress, Peer> h : holders.values())
        h.remove(from);
      send(message(Msg.LEAVEACKMSG, media), from, "LeaveAck to " + who);
      break;
    case Msg.QUERYMSG: {
      log("Query from " + who + " media=" + media);
      File file = null;
      // A file matches when the FileId of its URL equals the queried id; if several do, the last
      // one listed wins.
      for (File f : files())
        if (new FileId(url(f.getName())).equals(media))
          file = f;
      ByteBuffer response = message(Msg.RESPONSEMSG, media);
      if (file == null) {
        // A denial carries only the status short.
        response.putShort((short) 1); // STATUS_DENY_GENERIC
        send(response, from, "Response to " + who + " media=" + media + " DENY");
        break;
      }
      // The querying peer is added before the list is taken, so it is always among the senders, in
      // first-registered order.
      holders(media).put(from, sender);
      String url = url(file.getName());
      String contentType = contentType(file);
      Peer[] senders = holders(media).values().toArray(new Peer[0]);
      response.putShort((short) 0); // STATUS_ALLOW
      // The stats code given on the command line, 0 unless set.
      response.putShort((short) statsCode);
      response.putShort((short) url.length()).put(url.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
      // The length is sent in four bytes.
      response.putInt((int) file.length());
      response.putShort((short) contentType.length()).put(contentType.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
      for (Peer p : senders)
        put(response, p);
      StringBuilder names = new StringBuilder();
      for (Peer p : senders)
        names.append(" " + p.getPubAddr());
      send(response, from, "Response to " + who + " media=" + media + " ALLOW url=" + url
          + " length=" + file.length() + " type=" + contentType + " stats=" + statsCode + " senders=" + names);
      break;
    }
    case Msg.UPDATEMSG: {
      // ... stats reports, then the status byte and the 8-byte length
      int st = b.get(Msg.HEADER_LENGTH + payloadLength - 9);
      long length = b.getLong(Msg.HEADER_LENGTH + payloadLength - 8);
      // Only status 2 makes the sender a holder of the media.
      if (st == 2)
        holders(media).put(from, sender);
      log("Update from " + who + " media=" + media + " status=" + st + " length=" + length
          + " reports=" + (payloadLength - 9 - 1 - (b.get(Msg.HEADER_LENGTH) & 0xff)) / 74);
      break;
    }
    case Msg.NATCONNMSG: {
      String peerid = string(b);
      Peer other = peer(b);
      int command = b.get();
      log("NATConn from " + who + " command=" + command + " other=" + other.getPubAddr());
      // Command 0 is relayed to the other peer as command 1, naming the sender, with its observed
      // public address, as the other side.
      if (command == 0) {
        ByteBuffer relay = message(Msg.NATCONNMSG, media);
        putString(relay, peerid);
        put(relay, sender);
        relay.put((byte) 1);
        send(relay, other.getPubAddr(), "NATConn command=1 to " + other.getPubAddr() + " other=" + who);
      }
      break;
    }
    case Msg.STATMSG: {
      // The peer id is read only to move past it.
      string(b); // peer id
      int sequence = b.getInt();
      int statType = b.get();
      byte[] text = new byte[b.getInt()];
      b.get(text);
      log("Stat from " + who + " type=" + statType + " sequence=" + sequence + "\n" + new String(text));
      ByteBuffer ack = message(Msg.STATACKMSG, media);
      // The acknowledgement echoes the sequence number so that the peer can match it to the
      // message it sent.
      ack.putInt(sequence);
      send(ack, from, "StatAck to " + who + " sequence=" + sequence);
      break;
    }
    case Msg.UPDATEIPGEOLOCMSG: {
      String[] location = {string(b), string(b), string(b)};
      // The coordinates are little-endian, unlike the rest of the message; the order is set back
      // to big-endian afterwards.
      float latitude = b.order(ByteOrder.LITTLE_ENDIAN).getFloat();
      float longitude = b.getFloat();
      b.order(ByteOrder.BIG_ENDIAN);
      log("UpdateIPGeoLoc from " + who + " city=" + location[0] + " region=" + location[1]
          + " country=" + location[2] + " lat=" + latitude + " lon=" + longitude);
      locations.put(from, location);
      ByteBuffer ack = message(Msg.UPDATEIPGEOLOCACKMSG, media);
      // Status 1, then the three location strings as received.
      ack.put((byte) 1);
      for (String s : location)
        putString(ack, s);
      send(ack, from, "UpdateIPGeoLoc_Ack to " + who + " status=1");
      break;
    }
    default:
      log("unknown message type " + type + " from " + who);
    }
  }

  private Map<InetSocketAddress, Peer> holders(FileId media) {
    Map<InetSocketAddress, Peer> h = holders.get(media);
    // Created on first use as a LinkedHashMap, so senders are listed in the order they were
    // registered.
    if (h == null)
      holders.put(media, h = new LinkedHashMap<InetSocketAddress, Peer>());
    return h;
  }

  private static String printable(String s) {
    // Any character outside printable ASCII becomes ?, so a binary peer id prints on one line.
    return s.replaceAll("[^\\x20-\\x7e]", "?");
  }

  // a message with the tracker's header; the payload follows
  private ByteBuffer message(byte type, FileId media) {
    // Every reply fits in 4096 bytes; the length field starts at 0 and is filled in by send.
    ByteBuffer b = ByteBuffer.allocate(4096);
    b.put(type).putShort((short) 0);
    put(b, self);
    // Three padding bytes and the media id make a 40-byte header, matching the offsets handle
    // reads.
    b.put(new byte[3]).put(media.toByteArray());
    return b;
  }

  private void send(ByteBuffer b, InetSocketAddress to, String line) throws IOException {
    // The payload length is the position minus the header, written at index 1 just after the type
    // byte; only the bytes up to the position are sent.
    b.putShort(1, (short) (b.position() - Msg.HEADER_LENGTH));
    socket.send(new DatagramPacket(b.array(), b.position(), to));
    log(line);
  }
}
