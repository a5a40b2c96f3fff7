/*
 * STAND-IN for an Internet gateway device (a home router with UPnP), which is
 * hardware and not part of this project. It answers SSDP M-SEARCH requests for
 * an InternetGatewayDevice, serves its device description, and keeps the port
 * mappings that AddPortMapping and DeletePortMapping ask for, printing each.
 *
 *   java -cp peer.jar standin.GatewayStandIn IP HTTP_PORT
 *
 * IP must be on a non-loopback interface: UPnP clients skip loopback ones.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GatewayStandIn implements Runnable {
  public static final String MODEL_NAME = "pCDN GatewayStandIn";
  private static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
  private static final InetSocketAddress SSDP = new InetSocketAddress("239.255.255.250", 1900);

  private final String location;
  private final MulticastSocket ssdp;
  private final HttpServer http;
  // "PROTOCOL externalPort" -> "internalClient:internalPort description"
  private final Map<String, String> mappings = new HashMap<String, String>();

  public GatewayStandIn(String ip, int httpPort) throws IOException {
    InetAddress address = InetAddress.getByName(ip);
    location = "http://" + address.getHostAddress() + ":" + httpPort + "/rootDesc.xml";
    http = HttpServer.create(new InetSocketAddress(address, httpPort), 10);
    http.createContext("/", this::serve);
    http.start();
    ssdp = new MulticastSocket(SSDP.getPort());
    ssdp.joinGroup(SSDP, NetworkInterface.getByInetAddress(address));
    Thread thread = new Thread(this, "GatewayStandIn");
    thread.setDaemon(true);
    thread.start();
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: GatewayStandIn IP HTTP_PORT");
      System.exit(2);
    }
    new GatewayStandIn(args[0], Integer.parseInt(args[1]));
    log("listening for SSDP on " + args[0]);
    Thread.currentThread().join();
  }

  public void close() {
    ssdp.close();
    http.stop(0);
  }

  // the mapping of an external port, or null
  public synchronized String mapping(String protocol, int externalPort) {
    return mappings.get(protocol + " " + externalPort);
  }

  private static void log(String line) {
    System.out.println("gateway: " + line);
  }

  public void run() {
    byte[] buf = new byte[2048];
    while (!ssdp.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        ssdp.receive(packet);
        String request = new String(packet.getData(), 0, packet.getLength(), "ISO8859_1");
        Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(request);
        // The answer is sent at once, with no random delay up to the request's MX seconds, unlike
        // a UPnP device, which spreads its replies over that time.
        if (!request.startsWith("M-SEARCH") || !st.find())
          continue;
        String target = st.group(1);
        if (!target.equals("ssdp:all") && !target.contains("InternetGatewayDevice")
            && !target.contains("WANIPConnection"))
          continue;
        log("M-SEARCH from " + packet.getSocketAddress() + " ST " + target);
        String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\n"
            + "LOCATION: " + location + "\r\nSERVER: Linux UPnP/1.0 " + MODEL_NAME + "\r\n"
            + "ST: " + target + "\r\nUSN: uuid:pcdn-gateway-stand-in::" + target + "\r\n\r\n";
        byte[] bytes = answer.getBytes("ISO8859_1");
        ssdp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
      } catch (IOException e) {
        if (!ssdp.isClosed())
          log("SSDP: " + e);
      }
    }
  }

  private void serve(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      // Only the root description and the control URL are served here. The SCPD and event URLs
      // named in the description get 404, whereas a real gateway serves them.
      if (path.equals("/rootDesc.xml"))
        reply(exchange, 200, description());
      else if (path.equals("/ctl/IPConn"))
        control(exchange);
      else
        reply(exchange, 404, "");
    } finally {
      exchange.close();
    }
  }

  private void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0)
      exchange.getResponseBody().write(bytes);
  }

  private static String device(String type, String inner) {
    return "<device><deviceType>urn:schemas-upnp-org:device:" + type + "</deviceType>" + inner + "</device>";
  }

  private String description() {
    String service = "<serviceList><service><serviceType>" + SERVICE + "</serviceType>"
        + "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId><controlURL>/ctl/IPConn</controlURL>"
        + "<eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL></service></serviceList>";
    return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
        + "<specVersion><major>1</major><minor>0</minor></specVersion>"
        + device("InternetGatewayDevice:1", "<friendlyName>pCDN test gateway</friendlyName>"
            + "<manufacturer>pCDN</manufacturer><modelName>" + MODEL_NAME + "</modelName>"
            + "<modelNumber>1</modelNumber><vendorFirmware>stand-in 1.0</vendorFirmware>"
            + "<deviceList>" + device("WANDevice:1", "<serviceList><service><serviceType>"
                + "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:WANCommonIFC1</serviceId><controlURL>/ctl/CmnIfCfg</controlURL>"
                + "<eventSubURL>/evt/CmnIfCfg</eventSubURL><SCPDURL>/WANCfg.xml</SCPDURL></service></serviceList>"
                + "<deviceList>"
                + device("WANConnectionDevice:1", service) + "</deviceList>") + "</deviceList>")
        + "</root>";
  }

  private static String argument(String body, String name) {
    Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
    return m.find() ? m.group(1).trim() : "";
  }

  private void control(HttpExchange exchange) throws IOException {
    String action = exchange.getRequestHeaders().getFirst("SOAPAction");
    action = action == null ? "" : action.replace("\"", "");
    action = action.substring(action.indexOf('#') + 1);
    String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
    String key = argument(body, "NewProtocol") + " " + argument(body, "NewExternalPort");
    int error = 0;
    synchronized (this) {
      if (action.equals("AddPortMapping")) {
        // NewRemoteHost, NewEnabled and NewLeaseDuration are ignored, so mappings here never
        // expire. On a real gateway, a nonzero lease ends the mapping when it runs out.
        String target = argument(body, "NewInternalClient") + ":" + argument(body, "NewInternalPort")
            + " " + argument(body, "NewPortMappingDescription");
        String old = mappings.get(key);
        if (old != null && !old.startsWith(argument(body, "NewInternalClient") + ":"))
          error = 718; // ConflictInMappingEntry
        else
          mappings.put(key, target);
        log("AddPortMapping " + key + " -> " + target + (error == 0 ? "" : " refused: " + error));
      } else if (action.equals("DeletePortMapping")) {
        if (mappings.remove(key) == null)
          error = 714; // NoSuchEntryInArray
        log("DeletePortMapping " + key + (error == 0 ? "" : " refused: " + error));
      } else {
        // Every action but these two, GetExternalIPAddress among them, gets error 401 here, while
        // a WANIPConnection:1 gateway answers those actions.
        error = 401; // Invalid Action
        log("unsupported action " + action);
      }
    }
    String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
        + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    if (error == 0)
      reply(exchange, 200, envelope + "<u:" + action + "Response xmlns:u=\"" + SERVICE + "\"/></s:Body></s:Envelope>");
    else
      reply(exchange, 500, envelope + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
          + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + error
          + "</errorCode><errorDescription>refused</errorDescription></UPnPError></detail></s:Fault>"
          + "</s:Body></s:Envelope>");
  }
}
