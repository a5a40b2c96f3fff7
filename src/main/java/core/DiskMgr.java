/*
 * Tracks the byte length of each media stored in the media directory, so that callers can tell
 * when the total goes over max_disk_in_mb. The constructor creates the directory, then scans its
 * .meta file names and records each media's length as FileMgr reads it. A media whose FileMgr
 * throws PeerException is logged and left out of the map. addFile and rmvFile keep the map current
 * afterwards, and moreSpace sums it on each call. getPreloaded rescans the directory instead of
 * the map and keeps only the media FileMgr reports complete.
 */
package core;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import util.FileId;
import util.exception.PeerException;

/**
 * Knows the media stored under media_directory and their lengths, so that
 * the disk use stays under max_disk_in_mb.
 */
public class DiskMgr {
    private Configuration configuration;
    private File directory;
    private Map<FileId, Long> files = new HashMap<FileId, Long>();
    private long maxBytes;
    private Logger logger = Logger.getLogger("pCDN.peer.DiskMgr");

    public DiskMgr(Configuration configuration) {
        this.configuration = configuration;
        directory = new File(configuration.getString(Configuration.MEDIA_DIRECTORY));
        directory.mkdirs();
        // Megabytes are decimal here, so 500 gives 500,000,000 bytes. The long literal makes the
        // product a long, so 3000 gives 3,000,000,000 without int overflow.
        maxBytes = configuration.getInteger(Configuration.MAX_DISK_IN_MB) * 1000000L;
        for (FileId media : storedMedia()) {
            try {
                addFile(media, new FileMgr(media, configuration).getMediaLength());
            } catch (PeerException e) {
                logger.info("Skipping a stored media: " + e);
            }
        }
        logger.info("Media directory " + directory + " holds " + files.size() + " media");
    }

    // the media ids that have a data or meta file in the media directory
    private List<FileId> storedMedia() {
        List<FileId> media = new ArrayList<FileId>();
        String[] names = directory.list();
        // File.list gives null when the directory can't be read or isn't a directory; the scan
        // then yields no media.
        if (names == null)
            return media;
        for (String name : names) {
            if (name.endsWith(".meta")) {
                // Drops the five-character ".meta" suffix and parses the rest as a hex id. Only
                // .meta names are counted, so a data file with no .meta beside it is not found.
                FileId id = FileId.fromHex(name.substring(0, name.length() - 5));
                if (!id.equals(FileId.nullMedia))
                    media.add(id);
            }
        }
        return media;
    }

    public synchronized void addFile(FileId media, long length) {
        // A media added twice keeps only its latest length, so moreSpace counts it once.
        files.put(media, length);
    }

    public synchronized void rmvFile(FileId media, long length) {
        files.remove(media);
    }

    // true while the stored media take more than max_disk_in_mb
    public synchronized boolean moreSpace() {
        // The sum is rebuilt from the map on every call, so it reflects all addFile and rmvFile
        // calls made before.
        long total = 0;
        for (long length : files.values())
            total += length;
        return total > maxBytes;
    }

    // the complete media held in the media directory
    public FileId[] getPreloaded() {
        List<FileId> preloaded = new ArrayList<FileId>();
        for (FileId media : storedMedia()) {
            try {
                if (new FileMgr(media, configuration).isCompleted())
                    preloaded.add(media);
            } catch (PeerException e) {
                logger.info("Skipping a stored media: " + e);
            }
        }
        return preloaded.toArray(new FileId[preloaded.size()]);
    }
}
