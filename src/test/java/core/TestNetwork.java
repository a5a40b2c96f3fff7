package core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.logging.Logger;

import standin.TrackerStandIn;

/**
 * The test network: the tracker stand-in (also the origin) on 10.77.0.1 and
 * one peer started in this JVM as Core.main starts it, in plab mode, working
 * in the surefire working directory. Run inside the network namespace that
 * .ci/run makes.
 */
class TestNetwork {
    static final String IP = "10.77.0.1";
    static final int HTTP_PORT = 18080, UDP_PORT = 17000;
    static final File ORIGIN = new File("origin").getAbsoluteFile();

    static TrackerStandIn tracker;
    static Configuration firstStart;
    static Core core;
    static ConnMgr connMgr;

    static synchronized void start() throws Exception {
        // One tracker and one Core per JVM, shared by every test class; the lock keeps parallel
        // starts from making two.
        if (core != null)
            return;
        // Leftovers from an earlier run would be preloaded or counted against the disk cap.
        for (String stale : new String[] {"media", "download_history.dat", "upload_history.dat"})
            delete(new File(stale));
        ORIGIN.mkdirs();
        tracker = new TrackerStandIn(ORIGIN, IP, HTTP_PORT, UDP_PORT, 0);
        // the first start in this JVM: no conf.xml yet, so the defaults are written
        new File("conf.xml").delete();
        firstStart = new Configuration("./conf.xml", Logger.getLogger("test"));
        // Written after firstStart was read, so firstStart keeps the plain defaults (no
        // preferred_client_ip) that ConfigurationTest relies on.
        writeConf(new File("."), 18888, 18321, 1000);
        core = new Core(true, false);
        // connMgr is a private field of Core, read by reflection.
        java.lang.reflect.Field field = Core.class.getDeclaredField("connMgr");
        field.setAccessible(true);
        connMgr = (ConnMgr) field.get(core);
    }

    // a working directory's conf.xml: a copy of the first start's defaults
    static Configuration conf(File dir) throws IOException {
        dir.mkdirs();
        File file = new File(dir, "conf.xml");
        // Skips copying conf.xml onto itself when dir is the working directory.
        if (!file.getCanonicalFile().equals(new File("conf.xml").getCanonicalFile()))
            Files.copy(new File("conf.xml").toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return new Configuration(file.getPath(), Logger.getLogger("test"));
    }

    // a working directory's conf.xml pointed at the stand-in
    static Configuration writeConf(File dir, int clientPort, int forwardPort, int maxDiskInMb) throws IOException {
        Configuration conf = conf(dir);
        conf.set(Configuration.PREFERRED_CLIENT_IP, IP);
        conf.set(Configuration.CLIENT_PORT, "" + clientPort);
        conf.set(Configuration.FORWARD_PORT, "" + forwardPort);
        conf.set(Configuration.MAX_DISK_IN_MB, "" + maxDiskInMb);
        conf.set(Configuration.TRACKERLIST_URL, tracker.url("trackerlist.txt"));
        conf.set(Configuration.UPDATE_URL, tracker.url("updates.txt"));
        conf.storeFile(Logger.getLogger("test"));
        return conf;
    }

    // a media of random bytes in the origin folder
    static byte[] media(String name, int length) throws IOException {
        byte[] data = new byte[length];
        // Seeded by the length, so the same length always gives the same bytes.
        new Random(length).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(new File(ORIGIN, name))) {
            out.write(data);
        }
        return data;
    }

    // what a media player gets through a peer's forward port
    static HttpURLConnection play(int forwardPort, String url) throws IOException {
        // Through an HTTP proxy the request line carries the absolute URL, as from a player
        // pointed at the peer.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", forwardPort)));
        // A stalled peer fails the read after 60 s instead of hanging the test.
        conn.setReadTimeout(60000);
        return conn;
    }

    static byte[] read(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static void delete(File file) throws IOException {
        if (file.isDirectory())
            for (File f : file.listFiles())
                delete(f);
        // deleteIfExists raises no error when the file is already gone.
        Files.deleteIfExists(file.toPath());
    }
}
