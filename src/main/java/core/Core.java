/*
 * Starts the peer. It sets up file logging, the configuration, the shared piece pool, the disk and
 * connection managers, the embedded HTTP server and, outside plab mode, the tray. It keeps one
 * BufMgr per media id, and findBufMgr creates or reuses one, marks it in use, then deletes idle
 * buffers, least recently used first, while the disk manager reports it needs more space. A
 * shutdown hook flushes every buffer to disk.
 */
package core;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

import ui.Tray;

import util.FileId;

public class Core {
    private final String logFileName = "./log.xml";

    private        Tray tray;

    private Configuration configuration;
    private DiskMgr diskMgr;
    private ConnMgr connMgr;
    private EmbeddedHttpd httpd;
    /**
     * Synchronized map, but each compound lookup-and-evict sequence also holds the map's own
     * monitor.
     */
    private Map<FileId, BufMgr> bufMgrs;

    private Logger rtLogger; // Handles runtime logging
    private Logger logger;

    private boolean isDone = false;

    public Core(boolean isPlanetLab, boolean isIntranet) {
        Logger rootLogger = Logger.getLogger("");

        // Remove default logging handler defined in a default file
        Handler[] handlers = rootLogger.getHandlers();
        // Drops the root logger's single handler, so records go to the file handler added below.
        if (handlers.length == 1)
            rootLogger.removeHandler(handlers[0]);

        rtLogger = Logger.getLogger("pCDN");
        Handler handler;
        try {
            handler = new FileHandler(logFileName);
            rtLogger.addHandler(handler);
        } catch (IOException e) {
            rtLogger.severe("Unable to open log file: " + logFileName);
        }
        logger = Logger.getLogger("pCDN.peer.Core");

        configuration = new Configuration(logger);
        // The pool must be installed before any BufMgr exists, because BufMgr constructors call
        // PiecePool.getInstance.
        PiecePool.setInstance(new PiecePool(configuration));
        
        bufMgrs = Collections.synchronizedMap(new HashMap<FileId, BufMgr>());
        diskMgr = new DiskMgr(configuration);
        connMgr = new ConnMgr(configuration, this, diskMgr, isPlanetLab, isIntranet);
        connMgr.hkStart();
        // Shutdown runs on JVM exit as well as on explicit calls; isDone keeps the flush from
        // happening twice.
        Runtime.getRuntime().addShutdownHook(new Thread () {
            public void run() {
                shutdown();
            }
        });

        httpd = new EmbeddedHttpd(configuration.getInteger(Configuration.FORWARD_PORT), connMgr, this);

        if (!isPlanetLab) {
            tray = new Tray(connMgr, this, configuration, isIntranet);
        }
    }

    /**
     * An id that cannot be hashed for want of an algorithm maps to the shared null media id.
     */
    public FileId getPreloadedId(String str) {
        FileId media;
        try {
            media = new FileId(str);
        } catch (NoSuchAlgorithmException e) {
            media = FileId.nullMedia;
        }
        return media;
    }

    /**
     * Finds or creates the buffer for mediaId, reopening it from local files if needed, and marks
     * it in use. Because it is marked before eviction runs, the requested buffer is never deleted.
     * For example, idle buffers with last_used 100 and 200 are freed in that order until moreSpace
     * returns false.
     */
    public BufMgr findBufMgr(FileId mediaId) {
        synchronized (bufMgrs) {
            BufMgr bufMgr = bufMgrs.get(mediaId);

            if (bufMgr == null) {
                bufMgr = new BufMgr(mediaId, configuration, diskMgr);
                bufMgrs.put(mediaId, bufMgr);
                logger.info("Created bufMgr: " + bufMgr);
            }

            // if buffer not NULL then we are gonna use this buffer
            
	        bufMgr.inc_in_use();

            // if disk larger than max then start deleting the 
            // ones that are not in use
            if (true  == diskMgr.moreSpace()) {
                BufMgr[] bufMgrArray = bufMgrs.values().toArray
                        (new BufMgr[bufMgrs.size()]);
                // need to sort the array
                Arrays.sort(bufMgrArray);


                for (int i = 0; i < bufMgrArray.length; i++) {
                    if (! bufMgrArray[i].is_in_use()) {
                        logger.info("Removing file: " + bufMgrArray[i]);
                        bufMgrArray[i].free_buffer_and_file(diskMgr);
                        // also delete it from the bufMgr list
                        bufMgrs.remove(bufMgrArray[i].getMedia());
                        // free enough
                        if (false == diskMgr.moreSpace())
                            break;
                    }
                }
            }

            return bufMgr;
        }
    }

    /**
     * Same as the other findBufMgr, but a new buffer gets the given metadata; for an existing
     * buffer the URL, length and content type arguments are ignored.
     */
    public BufMgr findBufMgr(FileId mediaId, String URL, long length,
            String contentType) {
        synchronized (bufMgrs) {
            BufMgr bufMgr = bufMgrs.get(mediaId);

            if (bufMgr == null) {

                bufMgr = new BufMgr(mediaId, configuration, 
                        URL, length, contentType, diskMgr);
                bufMgrs.put(mediaId, bufMgr);
                logger.info("Created bufMgr: " + bufMgr);
            }

	        bufMgr.inc_in_use();

            // if disk larger than max then start deleting the 
            // ones that are not in use
            if (true  == diskMgr.moreSpace()) {
                BufMgr[] bufMgrArray = bufMgrs.values().
                    toArray(new BufMgr[bufMgrs.size()]);
                // need to sort the array
                Arrays.sort(bufMgrArray);


                for (int i = 0; i < bufMgrArray.length; i++) {
                    if (! bufMgrArray[i].is_in_use()) {
                        logger.info("Removing file: " + bufMgrArray[i]);
                        bufMgrArray[i].free_buffer_and_file(diskMgr);
                        // also delete it from the bufMgr list
                        bufMgrs.remove(bufMgrArray[i].getMedia());
                        // free enough
                        if (false == diskMgr.moreSpace())
                            break;
                    }
                }
            }

            return bufMgr;
        }
    }

    /**
     * The leave message and one-second wait happen on every call; only the flush and connection
     * shutdown are guarded by isDone.
     */
    public void shutdown() {
        logger.info("Core shutdown() is called");
        
        // first notify my peers
        connMgr.sendLeaveMsg();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
	    }
	
        if (isDone)
            return;
        isDone = true;
        // Holding the map's lock keeps findBufMgr from adding or evicting buffers during the
        // flush.
        synchronized (bufMgrs) {
            BufMgr[] bufMgrArray = bufMgrs.values().toArray
                        (new BufMgr[bufMgrs.size()]);

            for (int i = 0; i < bufMgrArray.length; i++)
                bufMgrArray[i].flush();
        }
        connMgr.shutdown();
        
        logger.info("Core shutdown() is done");
    }

    public void displayMessage(String mesg) {
        if (tray != null) // no tray in plab mode
            tray.displayMessage(mesg);
    }

    /**
     * A single argument chooses plab mode, intranet mode or version output; any other argument
     * list starts in the default mode.
     */
    public static void main(String args[]) {
        boolean isPlanetLab = false;
        boolean isIntranet = false;

        if (args.length == 1 && args[0].equals("plab"))
            isPlanetLab = true;
        else if (args.length == 1 && args[0].equals("intranet"))
            isIntranet = true;
        else if (args.length == 1 && args[0].equals("version")) {
            // Reads the implementation version from the package manifest; when no such attribute
            // is present it prints null.
            System.out.println("build number: " + Core.class.getPackage().getImplementationVersion());
            System.exit(0);
        }
        
        new Core(isPlanetLab, isIntranet);
    }
}
