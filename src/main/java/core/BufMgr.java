/*
 * Buffers the pieces of one media file in memory and hands on-disk storage to a FileMgr, so a
 * piece counts as present if it is in the pieces map or the FileMgr reports it. A buffer is built
 * either with known metadata or from files already on disk. When that second way fails, fileMgr
 * stays null and isReady is false until setMeta supplies the URL and length. Pieces enter memory
 * through getPiece (disk reads) and pushPiece (received data) and leave through freePiece and
 * flush, which write them to disk when the disk lacks them. Synchronized methods call notifyAll
 * after changing state, to wake threads waiting on this object. The use count and last-used time
 * let callers rank buffers for eviction.
 */
package core;

import java.io.IOException;
import java.util.BitSet;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;

import util.FileId;
import util.Piece;
import util.exception.PeerException;

public class BufMgr implements Comparable {
    private FileMgr fileMgr;
    /**
     * In-memory pieces keyed by piece number; the TreeMap keeps them in ascending order, so flush
     * frees lower numbers first.
     */
    private SortedMap<Integer, Piece> pieces;
    /**
     * Bit i is set exactly when piece i has been put into the pieces map here; presence on disk is
     * tracked separately by fileMgr.
     */
    private BitSet availMap;
    private int number_pieces;
    private FileId media;
    private Logger logger;
    private Configuration configuration;
    private long file_length;
    private String file_URL;
    private String contentType;
    private static boolean isDone = false;
    private PiecePool piecePool;
    /**
     * Number of callers currently holding this buffer; a count of zero makes it eligible for
     * removal when disk space runs short.
     */
    private int in_use;
    /**
     * Milliseconds of the latest inc_in_use (or construction), used as the sort key in compareTo.
     */
    private long last_used;

    /**
     * Used when the URL and length are already known, so the FileMgr, the piece count and the bit
     * set are all ready once this returns.
     */
    public BufMgr(FileId media, Configuration configuration,
        String file_URL, long file_length, String contentType,
        DiskMgr disk)
    {
        this.media = media;
        this.configuration = configuration;
        this.piecePool = PiecePool.getInstance();
        this.file_length = file_length;
        this.file_URL = file_URL;
        this.contentType = contentType;
        this.in_use = 0;
        this.last_used = System.currentTimeMillis();

        logger = Logger.getLogger("pCDN.peer.BufMgr");

        logger.info("opening file (1): " + media);

        this.fileMgr = new FileMgr(this.media, configuration, 
                file_URL, file_length, this);

        // Records this file's length with the disk manager; free_buffer_and_file undoes this with
        // rmvFile after deleting the file.
        disk.addFile(media, file_length);

        pieces = new TreeMap<Integer, Piece>();

        // Piece count derived from the file length in UNIT_PIECE_SIZE units; hasPiece and getPiece
        // reject numbers outside 0..number_pieces-1.
        number_pieces = Piece.getNumberPieces
            (Piece.UNIT_PIECE_SIZE, file_length);

        availMap = new BitSet(number_pieces);
    }

    /**
     * Reopens media from existing local files; FileMgr supplies the length and URL rather than the
     * caller.
     */
    public BufMgr(FileId media, Configuration configuration, DiskMgr disk) {
        this.media = media;
        this.configuration = configuration;
        this.piecePool = PiecePool.getInstance();
        pieces = new TreeMap<Integer, Piece>();
        logger = Logger.getLogger("pCDN.peer.BufMgr");

        try {
            logger.info("opening file (2): " + this.media);

            this.fileMgr = new FileMgr(this.media, this.configuration);

            // Length and URL are read only after FileMgr construction succeeded, since a
            // PeerException skips straight to the catch.
            file_length = fileMgr.getMediaLength();
            file_URL = fileMgr.getMediaURL();

            logger.info ( "file_URL (1) : " + file_URL
                    + ", file_length: " + file_length );

            number_pieces = Piece.getNumberPieces
                (Piece.UNIT_PIECE_SIZE, file_length);
            availMap = new BitSet(number_pieces);

            // The file is registered with the disk manager only after a successful open, so a
            // failed open leaves nothing to remove later.
            disk.addFile(media, file_length);
        }
        catch (PeerException e) {
            logger.info("No existing media/meta files for: "
                    + this.media + " exception: " + e);
            // In this state file_length and number_pieces stay 0 and availMap stays null; hasPiece
            // returns false through its range check before touching availMap.
            this.fileMgr = null;
        }
    }

    /**
     * Supplies metadata after the fact. It builds the FileMgr, the piece count and the bit set
     * only when none exist yet; otherwise it just overwrites the URL, length and content type
     * fields.
     */
    public synchronized void setMeta(String URL, long length,
            String contentType, DiskMgr disk)
    {
        file_length = length;
        file_URL = URL;
        this.contentType = contentType;

        logger.info("file_URL (2) : " + file_URL
                + ", file_length: " + file_length);
        if (fileMgr == null) {
            logger.info("opening file (2): " + file_URL);
            fileMgr = new FileMgr(media, configuration, 
                    file_URL, file_length, this);
            logger.info("opening file (2.1): " + file_URL);

            number_pieces = Piece.getNumberPieces(Piece.UNIT_PIECE_SIZE, file_length);
            logger.info("opening file (2.2): " + file_URL);

            availMap = new BitSet(number_pieces);
            logger.info("opening file (2.3): " + file_URL);

            disk.addFile(media, file_length);
            logger.info("opening file (2.4): " + file_URL);
        }
        // Wakes any thread waiting on this buffer for metadata to arrive.
        this.notifyAll();
    }


    /**
     * Not synchronized; Core calls it while holding the lock on its buffer map.
     */
    public void inc_in_use() {
	    ++in_use;

        last_used = System.currentTimeMillis();
    }

    public void dec_in_use() {
        --in_use;
    }

    public boolean is_in_use() {
        return in_use > 0;
    }

    /**
     * Orders buffers by ascending last_used, so Arrays.sort places the least recently used first;
     * any non-BufMgr argument raises ClassCastException.
     */
    public int compareTo (Object o) throws ClassCastException {
        if (! (o instanceof BufMgr))
            throw new ClassCastException ("Not an expected object.");
        BufMgr other = (BufMgr) o;

        long other_last_used = other.last_used;

        if (last_used < other_last_used)
            return -1;
        else if (last_used > other_last_used)
            return 1;
        return 0;
    }

    // free the buffer and delete the file
    public synchronized void free_buffer_and_file (DiskMgr disk) {
        // delete the file
        if (fileMgr != null) {
            // rmvFile runs only if removeFile succeeded, so a failed delete keeps the length
            // counted by the disk manager.
            try {
                fileMgr.removeFile();

                // also clear it from the disk manager
                disk.rmvFile(media, file_length);
            } catch (IOException e) {
                logger.info("Unable to remove obsolete media/meta file: "
                        + media + " exception: " + e);
            }
        }
        // Cleared even when deletion failed; isReady then reports false and hasPiece falls back to
        // the in-memory bit set.
        fileMgr = null;
    }

    /**
     * A piece is present if buffered in memory or held by the FileMgr on disk; numbers out of
     * range are simply absent.
     */
    public synchronized boolean hasPiece(int pieceNumber) {
        if (pieceNumber < 0 || pieceNumber >= number_pieces)
            return false;

        if (fileMgr == null) {
                return availMap.get(pieceNumber); 
        }
        return availMap.get(pieceNumber) | fileMgr.hasPiece(pieceNumber);
        
    }

    /**
     * Checks a whole group of kpieceGroupSize pieces. For example, with 10 pieces, group 2 of size
     * 4 covers 8..11, clipped to 8..9. Each hasPiece call locks separately.
     */
    public boolean hasPiece(int kpieceGroup, int kpieceGroupSize) {
        // inclusive index range of the pieces in this group
        int startIndex = kpieceGroup * kpieceGroupSize;
        int endIndex = startIndex + kpieceGroupSize - 1;
        if (endIndex >= number_pieces)
            endIndex = number_pieces - 1;

        for (int i = startIndex; i <= endIndex; i++)
            if (!hasPiece(i))
                return false;

        return true;
    }

    /**
     * A memory hit bumps the piece's use count and touches it in the shared pool. On a miss with a
     * caller-supplied piece, that piece becomes the buffer for this number: it is filled from
     * disk, cached and marked available. Otherwise the result is null.
     */
    public synchronized Piece getPiece(int pieceNumber, Piece piece)
        throws PeerException 
    {
        if (pieceNumber < 0 || pieceNumber >= number_pieces)
            throw new PeerException("Invalid piece number: " + pieceNumber);

        Piece p = pieces.get(new Integer(pieceNumber));

        if (p != null) {
            p.incInUse();
            piecePool.touchPiece(p);
            return p;
        }
        // Without a FileMgr there is no disk copy to read, so a miss yields null.
        if(fileMgr == null)
                return null;

        if (piece != null) {
            piece.setTempPieceInfo(pieceNumber, Piece.UNIT_PIECE_SIZE, file_length);
            piece.setBufMgr(this);

            fileMgr.readPiece(piece, this);
            pieces.put(new Integer(piece.getNumber()), piece);
            // Marking the bit makes later calls for this number hit the in-memory map instead of
            // reading from disk again.
            availMap.set(piece.getNumber());
            return piece;
        }
        logger.info( "Returning a null piece!, file id: " + media);
        return null;
    }

    /**
     * Ends one use taken by getPiece; waiters are woken so they can see the changed use count.
     */
    public synchronized void releasePiece(Piece piece) {
	if (piece == null)
	    return;

	piece.decInUse(); 
	notifyAll();
    }

    /**
     * Stores a received piece, replacing any earlier entry with the same number; negative numbers
     * are rejected with false.
     */
    public synchronized boolean pushPiece(Piece piece) 
    {
        if (piece.getNumber() < 0)
            return false;

        piece.setBufMgr(this);
        pieces.put(new Integer(piece.getNumber()), piece);
        availMap.set(piece.getNumber());
        piece.decInUse();
        notifyAll();
        return true;
    }
// piece will be larger than 1k, we should split again
    public void pushPiece(Piece piece, int conn_id) 
    {
        if (piece.getNumber() < 0)
            return;

        piece.setBufMgr(this);
        // The incoming piece is split into unit pieces, and each one is stored through the
        // synchronized overload.
        Piece[] kpieces=piece.get1kPieces();
        for (Piece p : kpieces)
            pushPiece(p);
    }

    /**
     * Returns the lowest piece number held neither in memory nor on disk. For example, with disk
     * bits {0,1} and memory bit {2}, it returns 3. It returns 0 when no FileMgr exists and -1 when
     * the file is complete or every piece is present.
     */
    public synchronized int nextNeededNumber() {
        if (this.fileMgr == null) {
            logger.info("Disk manager is still null");
            return 0;
        }

        if (fileMgr.isCompleted()){
            return -1;
        }
        // The disk map is cloned so the or() below does not change the FileMgr's own bit set.
        BitSet needed = (BitSet) fileMgr.getAvailMap().clone();
        needed.or(availMap);

        int firstClearIndex = needed.nextClearBit(0);

        // When every piece below number_pieces is set, nextClearBit returns number_pieces or
        // higher, which means nothing is needed.
        if (firstClearIndex < 0 || firstClearIndex >= number_pieces)
            return -1;

        return firstClearIndex;
    }

    /**
     * Returns a fresh union of the memory and disk bit sets, so callers may modify it freely.
     */
    public synchronized BitSet getAvailBitSet() {
        BitSet ret = (BitSet) availMap.clone();
        if (fileMgr != null)
            ret.or(fileMgr.getAvailMap());
        return ret;
    }

    public int getNumberPieces() {
        return number_pieces;
    }

    /**
     * Passes the group size k and the piece count to the same helper used for piece counts, giving
     * the number of k-piece groups.
     */
    public int getNumberPieces(int k) {
        return Piece.getNumberPieces(k, number_pieces);
    }

    public FileId getMedia() {
        return media;
    }

    /**
     * Evicts a piece from memory. If the piece is not buffered, it only wakes waiters. Otherwise
     * it removes the piece, clears its bit and writes it to disk when the disk lacks it. A write
     * failure is logged, and the piece is still dropped from memory.
     */
    public synchronized void freePiece(Piece piece) {

        if (availMap==null ||! availMap.get(piece.getNumber())){
            notifyAll();
            return;
        }
        pieces.remove(new Integer(piece.getNumber()));
        availMap.clear(piece.getNumber());
        
        if (fileMgr != null) {
            try {
                if (!fileMgr.hasPiece(piece.getNumber())) {
                fileMgr.writePiece(piece);
                }
            } catch (PeerException e) {
                logger.warning("Fail to flush the oldest piece: " + e);
            }
        }

        notifyAll();
    }

    public boolean isReady() {
        return (fileMgr != null);
    }

    public String toString() {
        return "[disk manager: "
            + ((fileMgr == null) ? "null" : fileMgr.toString()) + "]; "
            + "media: " + media + "; "
            + "pieces size: " + pieces.size() + "; "
            + "number_pieces: " + number_pieces + "; "
            + "buffered pieces: "
            + ((availMap == null) ?
               "null" : Integer.valueOf(availMap.cardinality())) + "; "
            + "file length: " + file_length + "; "
            + "file URL: " + ((file_URL == null) ? "null" : file_URL) + "; ";
    }

    public String getContentType() {
        return contentType;
    }

    public long getLength() {
        return file_length;
    }

    public String getURL() {
        return file_URL;
    }

    public synchronized void setLength(long len) {
        logger.info("Reset the file length to: " + len);
        file_length = len;
        // The bit set is not rebuilt here; BitSet grows as higher bits are set.
        number_pieces = Piece.getNumberPieces(Piece.UNIT_PIECE_SIZE, file_length);
        if (fileMgr != null)
            fileMgr.setLength(file_length);

        notifyAll();
    }

    public synchronized void flush() {
        
        // The values are copied to an array first, because freePiece removes entries from the map
        // while the loop runs.
        Piece[] p = pieces.values().toArray(new Piece[pieces.size()]);

        for (int i = 0; i < p.length; i++)
            freePiece(p[i]);
    }
}
