/*
 * Holds the peer's settings in a Properties object loaded from a config file, or filled from
 * built-in defaults and written back when the file is absent or unreadable. Either way, a peer id
 * is ensured: an MD5 hex digest of the local hardware address, or of the current time when that
 * fails, saved to the file. The locale and message bundle are then built from the language and
 * country settings. Accessors parse values on demand, and getHost and getIp resolve a name and
 * store the resolved form back into the properties.
 */
package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class Configuration {
    // default configuration
    private final static String DEFAULT_CONF_FILENAME = "./conf.xml";

    private String conf_file_name;
    private File conf_file;
    /**
     * Holds every setting as a string; typed accessors parse on each call.
     */
    private Properties conf;

    /**
     * Property keys; only these are compared in require_reboot.
     */
    public static String CLIENT_PORT = "client_port";
    public static String PREFERRED_CLIENT_IP = "preferred_client_ip";
    public static String PEERID = "peerid";
    public static String MAX_CONN_SERVER = "max_conn_server";
    public static String MIN_CONN_SERVER = "min_conn_server";
    public static String NUM_OF_RETRIES = "conn_retry_num";
    public static String RETRY_INTERVAL_IN_SEC ="conn_retry_interval_in_sec";
    public static String CONN_TIMEOUT_IN_SEC = "conn_timeout_in_sec";
    public static String MIN_HTTP_SWITCHOVER_IN_SEC =
        "min_http_switchover_in_sec";
    public static String MAX_UPLOAD_RATE_IN_KBPS = "upload_rate_kbps";
    public static String MAX_UPLOAD_BURST_SIZE_KB = "upload_burst_size_kb";
    public static String NAT_INTERVAL = "nat_interval";
    public static String MAX_MEM_IN_MB = "max_mem_in_mb";
    public static String MAX_DISK_IN_MB = "max_disk_in_mb";
    public static String NUM_OF_SESSION_MEMORY = "num_of_session_memory";
    public static String NUM_OF_SESSION_HISTORY = "num_of_session_history";
    public static String MEDIA_DIRECTORY = "media_directory";
    public static String FORWARD_PORT = "forward_port";
    public static String PIECE_SIZE = "piece_size";
    public static String LC_COUNTRY = "lc_country";
    public static String LC_LANGUAGE = "lc_language";
    public static String UPDATE_URL = "update_url";
    public static String TRACKERLIST_URL = "trackerlist_url";

    private ResourceBundle messages;
    private Locale locale;

    // default application settings as key/value pairs
    private StringTokenizer st = new StringTokenizer
                ("client_port                  8888 " +
                 "max_conn_server              6 " +
                 "min_conn_server              1 " +
                 "conn_retry_num               3 " +
                 "conn_retry_interval_in_sec   5 " +
                 "conn_timeout_in_sec          15 " +
                 "min_http_switchover_in_sec   10 " +
                 "upload_rate_kbps             100000 " +
                 "upload_burst_size_kb         100000 " +
                 "max_mem_in_mb                256 " +
                 "max_disk_in_mb               10000 " +
                 "num_of_session_memory        5 " +
                 "num_of_session_history       1000 " +
                 "media_directory              media " +
                 "forward_port                 54321 " +
                 "piece_size                   1 " +
                 "lc_country                      CA "+
                 "lc_language                     en "+
                 "update_url                      "+
                 "http://peer-host.example/pCDN/updates.txt "+
                 "hbg_timeout                  10800000 "+
                 "hbg_interval                 1800000 "+
                 "nat_interval                 120000 " +
                 "trackerlist_url              " +
                 "http://peer-host.example/pCDN/trackerlist.txt");

    public final static String RESOURCE_DIR = "resources" +
        File.separator;

    public Configuration(Logger logger) {
        this(DEFAULT_CONF_FILENAME, logger);
    }

    /**
     * When the file exists and loads, only its keys are used and the constructor returns early, so
     * any key missing from the file reads as null. On an IOException it falls through, and the
     * defaults then overwrite any keys already loaded.
     */
    public Configuration(String file, Logger logger) {
        conf_file_name = file;
        conf_file = new File(conf_file_name);

        conf = new Properties();
        if (conf_file.exists())
            try {
                FileInputStream in = new FileInputStream(conf_file_name);

                conf.load(in);
                in.close();
		
                // The peer id is settled before the locale, so a generated id is saved along with
                // the loaded keys.
                evaluatePeerid(logger);
                //load message bundle for language/country support
                this.locale = new
                    Locale(conf.getProperty(Configuration.LC_LANGUAGE),
                            conf.getProperty(Configuration.LC_COUNTRY));

                // The bundle is loaded through this class's class loader, using the locale from
                // the lc_language and lc_country settings.
                this.messages = ResourceBundle.getBundle
                        ("resources/languages/MessagesBundle",
                         this.locale, this.getClass().getClassLoader());
                return;

            } catch (IOException e) {
                logger.info("Unable to read Configuration: " + e);
            }
        // Runs before the defaults are added; since the defaults contain no peerid, the generated
        // id survives.
        evaluatePeerid(logger);
        // Tokens are consumed two at a time as a key and its value.
        while (st.hasMoreTokens()) {
            String key = st.nextToken();
            String value = st.nextToken();
            conf.put(key, value);
        }
        // Writes the defaults out, so the next start takes the early-return path.
        storeFile(logger);
        this.locale = new Locale(conf.getProperty(LC_LANGUAGE),
                conf.getProperty(LC_COUNTRY));
        this.messages = ResourceBundle.getBundle("resources/languages/MessagesBundle",
                this.locale, this.getClass().getClassLoader());
    }

    /**
     * Turns each char's low byte into two uppercase hex digits; for example, char 0x3A becomes
     * "3A", and 16 digest bytes give 32 hex characters.
     */
    private String toHexArray(String str) {
        char[] hex_char = new char[]{'0','1','2','3','4','5','6','7',
            '8','9','A','B','C','D','E','F'};
        char[] buf = new char[str.length()*2];
        for (int i=0;i<str.length();i++) {
            buf[2*i] = hex_char[(((char)str.charAt(i))&0xF0)>>4];
            buf[2*i+1] = hex_char[((char)str.charAt(i))&0x0F];
        }
        return new String(buf);
    }
    
    /**
     * Only acts when no peerid is set. Decoding the digest as ISO-8859-1 maps each byte to one
     * char below 256, which toHexArray needs. Any failure, including a null interface or a null
     * hardware address, falls back to hashing the current time.
     */
    private void evaluatePeerid(Logger logger) {
        if (conf.getProperty(PEERID) == null) {
		try {
			String id;
			InetAddress ip = InetAddress.getLocalHost();
			NetworkInterface ni = NetworkInterface.getByInetAddress(ip);
			byte[] bytes = ni.getHardwareAddress();
				
			MessageDigest md = MessageDigest.getInstance("MD5");
			id =new String(md.digest(bytes), "ISO-8859-1");
			id = toHexArray(id);
			conf.put(PEERID,id);

		}catch(Exception e) {
			e.printStackTrace();
			// fall back to hashing the current time
			try {
			  String id;
				MessageDigest md = MessageDigest.getInstance("MD5");
          			String str = Long.toString(System.currentTimeMillis());
          			id = new String(md.digest(str.getBytes()), "ISO-8859-1");
          			conf.put(PEERID, toHexArray(id));

          } catch (Exception ex) { ex.printStackTrace();}
		}
		
            // Saves the new id, so the same id is reused on later starts.
            storeFile(logger);
        }
    }

    /**
     * Copies only the property values; the file name, locale and bundle stay null in the copy.
     */
    public Configuration(Configuration another) {
        conf = (Properties) another.conf.clone();
    }

    public void copy_conf (Configuration another) {
        // Shares the other object's Properties, so later set calls on either configuration are
        // visible in both.
        conf = another.conf;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Reports whether any setting that needs a restart differs. All compared keys except the
     * preferred client IP must be present here, since equals is called on this side; the preferred
     * IP may be absent on either side.
     */
    public boolean require_reboot (Configuration other) {
        // check fields that require rebooting
        if (!conf.getProperty(CLIENT_PORT).equals(other.conf
                        .getProperty(CLIENT_PORT))
                || !conf.getProperty(MAX_MEM_IN_MB).equals(other.conf
                        .getProperty(MAX_MEM_IN_MB))
                || !conf.getProperty(MAX_DISK_IN_MB).equals(other.conf
                        .getProperty(MAX_DISK_IN_MB))
                || !conf.getProperty(MEDIA_DIRECTORY).equals(other.conf
                        .getProperty(MEDIA_DIRECTORY))
                || !conf.getProperty(FORWARD_PORT).equals(other.conf
                        .getProperty(FORWARD_PORT))
                || !conf.getProperty(PIECE_SIZE).equals(other.conf
                        .getProperty(PIECE_SIZE))
                || !java.util.Objects.equals(conf.getProperty(PREFERRED_CLIENT_IP),
                        other.conf.getProperty(PREFERRED_CLIENT_IP))) {
            return true;
        }
        return false;
    }
        
    public void set(String var, String val) {
        conf.setProperty(var, val);
    }

    public String getString(String val) {
        return conf.getProperty(val);
    }

    /**
     * Resolves the stored value to a host name and saves the result back, so later reads see the
     * resolved form; an unknown host becomes "localhost".
     */
    public String getHost(String val) {
        String host = conf.getProperty(val);
        host = check_ip(host, false);
        conf.setProperty(val, host);
        return host;
    }

    public String getIp(String val) {
        String host = conf.getProperty(val);
        host = check_ip(host, true);
        conf.setProperty(val, host);
        return host;
    }

    /**
     * Throws NumberFormatException if the key is missing or not an integer.
     */
    public int getInteger(String val) {
        return Integer.parseInt(conf.getProperty(val));
    }
    
    public ResourceBundle getResourceBundle(){
        return this.messages;
    }

    public float getFloat(String val) {
        return Float.parseFloat(conf.getProperty(val));
    }

    /**
     * Overwrites the whole config file with all current properties; a write error is only logged.
     */
    public void storeFile(Logger logger) {
        try {
            FileOutputStream out = new FileOutputStream(conf_file_name);

            conf.store(out, null);
            out.flush();
            out.close();
        } catch (IOException e) {
            logger.info("Unable to write the Configuration file: " + e);
        }
    }

    String check_ip(String host, boolean ipOnly) {
        try {
            InetAddress addr = InetAddress.getByName(host);
            if (ipOnly)
                return addr.getHostAddress();
            return addr.getHostName();
        } catch (UnknownHostException e) {
            if (ipOnly)
                return "127.0.0.1";
            return "localhost";
        }
    }
}
