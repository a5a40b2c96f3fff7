/*
 * Stores one media's bytes in a data file and its progress in a meta file beside it, so a download
 * can resume after a restart. Both constructors derive the two paths in init and then call load,
 * which parses the meta file: a length line, a URL line, then one byte per piece that is '1' once
 * the piece is stored. writePiece writes a piece at its number times UNIT_PIECE_SIZE and flips its
 * map byte in place, while storeMeta rewrites the whole meta file. The avail bit set mirrors that
 * map in memory under the object's lock.
 */
package core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.BitSet;
import java.util.logging.Logger;

import util.FileId;
import util.Piece;
import util.exception.PeerException;

/**
 * Keeps one media on disk under media_directory: the data file, named by the
 * media's hex id, and beside it "<id>.meta" with the length, the URL and one
 * character per piece ('1' once the piece is stored), so a restart resumes.
 */
public class FileMgr {
    private static final String META_SUFFIX = ".meta";

    private FileId media;
    private File dataFile;
    private File metaFile;
    private String url;
    private long length;
    private int number_pieces;
    private BitSet avail;
    /**
     * Byte offset of the piece map in the meta file: the length line and the URL line, newlines
     * included.
     */
    private int headerLength;
    private Logger logger = Logger.getLogger("pCDN.peer.FileMgr");

    // new media, or media already on disk under the same length
    public FileMgr(FileId media, Configuration configuration, String url,
            long length, BufMgr bufMgr) {
        init(media, configuration);
        try {
            // Existing files are kept only when they name the same length and URL; otherwise, or
            // when the meta file cannot be read, the old data file is deleted and the media starts
            // with no pieces.
            if (load() && this.length == length && this.url.equals(url))
                return;
        } catch (IOException e) {
            logger.info("Unable to read the meta file of " + media + ": " + e);
        }
        this.url = url;
        this.length = length;
        this.number_pieces = Piece.getNumberPieces(Piece.UNIT_PIECE_SIZE, length);
        this.avail = new BitSet(number_pieces);
        dataFile.delete();
        storeMeta();
    }

    // media already on disk
    public FileMgr(FileId media, Configuration configuration)
        throws PeerException {
        init(media, configuration);
        try {
            if (load())
                return;
        } catch (IOException e) {
            // A meta file that cannot be parsed and a missing one give different PeerException
            // codes.
            throw new PeerException(PeerException.FILE_NOT_FOUND_OR_CORRUPTED,
                    media + " " + e);
        }
        throw new PeerException(PeerException.FILE_NOT_FOUND, media.toString());
    }

    private void init(FileId media, Configuration configuration) {
        this.media = media;
        File dir = new File(configuration.getString(Configuration.MEDIA_DIRECTORY));
        // The directory is created here so the later rw opens can create both files.
        dir.mkdirs();
        dataFile = new File(dir, media.toHexArray());
        metaFile = new File(dir, media.toHexArray() + META_SUFFIX);
    }

    // reads the meta file; false when there is none
    private boolean load() throws IOException {
        if (!metaFile.isFile())
            return false;
        RandomAccessFile meta = new RandomAccessFile(metaFile, "r");
        try {
            String first = meta.readLine();
            if (first == null)
                throw new IOException("empty meta file: " + metaFile);
            length = Long.parseLong(first.trim());
            url = meta.readLine();
            // After the two readLine calls the file pointer sits on the first map byte, which is
            // why headerLength is taken here.
            headerLength = (int) meta.getFilePointer();
            number_pieces = Piece.getNumberPieces(Piece.UNIT_PIECE_SIZE, length);
            avail = new BitSet(number_pieces);
            byte[] map = new byte[(int) (meta.length() - headerLength)];
            meta.readFully(map);
            // A map shorter than number_pieces leaves the remaining pieces unset, and bytes past
            // number_pieces are ignored.
            for (int i = 0; i < map.length && i < number_pieces; i++)
                if (map[i] == '1')
                    avail.set(i);
            // A file that holds only the length line yields a null URL and counts as no usable
            // meta file.
            return url != null;
        } catch (NumberFormatException e) {
            throw new IOException("corrupted meta file: " + metaFile);
        } finally {
            meta.close();
        }
    }

    private void storeMeta() {
        byte[] header = (length + "\n" + url + "\n").getBytes();
        byte[] map = new byte[number_pieces];
        for (int i = 0; i < number_pieces; i++)
            map[i] = (byte) (avail.get(i) ? '1' : '0');
        try {
            RandomAccessFile meta = new RandomAccessFile(metaFile, "rw");
            try {
                meta.setLength(0);
                meta.write(header);
                meta.write(map);
            } finally {
                meta.close();
            }
            headerLength = header.length;
        } catch (IOException e) {
            logger.warning("Unable to write the meta file of " + media + ": " + e);
        }
    }

    public long getMediaLength() {
        return length;
    }

    public String getMediaURL() {
        return url;
    }

    public synchronized boolean hasPiece(int number) {
        // The lower bound is checked because BitSet.get throws IndexOutOfBoundsException on a
        // negative index.
        return number >= 0 && avail.get(number);
    }

    public synchronized void readPiece(Piece piece, BufMgr bufMgr) {
        try {
            RandomAccessFile data = new RandomAccessFile(dataFile, "r");
            try {
                data.seek((long) piece.getNumber() * Piece.UNIT_PIECE_SIZE);
                data.readFully(piece.getData(), 0, piece.getDataSize());
            } finally {
                data.close();
            }
        } catch (IOException e) {
            logger.warning("Unable to read piece " + piece.getNumber()
                    + " of " + media + ": " + e);
        }
    }

    public synchronized void writePiece(Piece piece) throws PeerException {
        int number = piece.getNumber();
        if (number < 0 || number >= number_pieces)
            throw new PeerException(PeerException.INVALID_PIECENUMBER, "" + number);
        try {
            // The data is written before its map byte, so an interrupted write leaves the piece
            // marked missing. avail changes only after both writes succeed.
            RandomAccessFile data = new RandomAccessFile(dataFile, "rw");
            try {
                data.seek((long) number * Piece.UNIT_PIECE_SIZE);
                data.write(piece.getData(), 0, piece.getDataSize());
            } finally {
                data.close();
            }
            RandomAccessFile meta = new RandomAccessFile(metaFile, "rw");
            try {
                meta.seek(headerLength + number);
                meta.write('1');
            } finally {
                meta.close();
            }
        } catch (IOException e) {
            throw new PeerException(PeerException.UNKNOWN,
                    "unable to write piece " + number + " of " + media + ": " + e);
        }
        avail.set(number);
    }

    public synchronized void removeFile() throws IOException {
        // Because of short-circuiting, a data file that cannot be deleted leaves the meta file in
        // place, and avail is cleared only when both deletions succeed.
        if ((dataFile.exists() && !dataFile.delete())
                || (metaFile.exists() && !metaFile.delete()))
            throw new IOException("Unable to delete the files of " + media);
        avail.clear();
    }

    public synchronized boolean isCompleted() {
        return avail.cardinality() >= number_pieces;
    }

    public synchronized BitSet getAvailMap() {
        // A clone, so callers can read or change the map without holding the lock.
        return (BitSet) avail.clone();
    }

    public synchronized void setLength(long length) {
        this.length = length;
        number_pieces = Piece.getNumberPieces(Piece.UNIT_PIECE_SIZE, length);
        // Drops flags past the new end: shrinking from 10 pieces to 8 clears bits 8 and 9, and
        // when the count grows the range is empty.
        avail.clear(number_pieces, Math.max(number_pieces, avail.length()));
        storeMeta();
    }

    public String toString() {
        return "FileMgr[media=" + media + "; url=" + url + "; length=" + length
            + "; stored pieces=" + avail.cardinality() + "/" + number_pieces + "]";
    }
}
