/*
 * Fetches from the media's URL over HTTP the pieces a BufMgr still lacks. initXfer starts one
 * thread on run, which calls download and then always unregisters the session from the ConnMgr and
 * drops the buffer's use count. Outside plab mode, run also marks the session finished once no
 * piece is needed. download asks for an open byte range from the first needed piece, takes the
 * media length from the reply headers and cuts the body into pieces in order.
 */
package core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

import util.FileId;
import util.Piece;

/**
 * Downloads the pieces that a buffer still needs from the media's origin
 * over HTTP, from the first missing piece on.
 */
public class DlSession implements Runnable {
    private BufMgr buf;
    private ConnMgr connMgr;
    /**
     * When set, run leaves the session table model untouched.
     */
    private boolean plab;
    private Thread xfer;
    private Logger logger = Logger.getLogger("pCDN.peer.DlSession");

    public DlSession(BufMgr buf, ConnMgr connMgr, boolean plab) {
        this.buf = buf;
        this.connMgr = connMgr;
        this.plab = plab;
    }

    // starts the transfer unless one is already running
    public synchronized void initXfer() {
        // The method is synchronized so this check and the start below are one step, and two
        // callers cannot both start a transfer.
        if (xfer != null && xfer.isAlive())
            return;
        xfer = new Thread(this, "DlSession " + buf.getMedia());
        xfer.start();
    }

    public void run() {
        try {
            download();
        } catch (IOException e) {
            logger.info("HTTP download of " + buf.getURL() + " stopped: " + e);
        } finally {
            connMgr.removeDlSession(getMedia());
            buf.dec_in_use(); // taken by ConnMgr.initDlSession
        }
        if (!plab && buf.nextNeededNumber() == -1) {
            connMgr.getInSessionTableModel().updateProgress(getMedia(), 100);
            connMgr.getInSessionTableModel().retireActSession(getMedia());
        }
    }

    private void download() throws IOException {
        int number = buf.nextNeededNumber();
        if (number < 0)
            return;
        // The cast to long comes before the multiplication, so large piece numbers do not overflow
        // int.
        long offset = (long) number * Piece.UNIT_PIECE_SIZE;
        logger.info("Downloading " + buf.getURL() + " from byte " + offset);
        HttpURLConnection conn = (HttpURLConnection) new URL(buf.getURL()).openConnection();
        conn.setRequestProperty("Range", "bytes=" + offset + "-");
        int status = conn.getResponseCode();
        // A 200 reply means the server ignored the Range header and sends from byte 0, so offset
        // is reset and pieces are counted from 0; only 206 keeps the requested offset.
        if (status == HttpURLConnection.HTTP_OK)
            offset = 0; // the server sends the whole media
        else if (status != HttpURLConnection.HTTP_PARTIAL) {
            conn.disconnect();
            throw new IOException("HTTP status " + status);
        }
        long length = conn.getContentLengthLong();
        String range = conn.getHeaderField("Content-Range");
        // Content-Range bytes 8192-9999/10000 gives 10000. With a * total or no header, the length
        // is Content-Length plus offset, e.g. 1808 + 8192 = 10000, and -1 leaves the buffer's
        // length as it is.
        if (range != null && range.lastIndexOf('/') >= 0
                && !range.endsWith("*"))
            length = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
        else if (length >= 0)
            length += offset;
        if (length >= 0 && length != buf.getLength())
            buf.setLength(length);

        InputStream in = conn.getInputStream();
        try {
            number = (int) (offset / Piece.UNIT_PIECE_SIZE);
            while (number < buf.getNumberPieces() && buf.nextNeededNumber() != -1) {
                Piece piece = PiecePool.getInstance().getPiece(number, Piece.UNIT_PIECE_SIZE, buf);
                int size = piece.getDataSize();
                int read = 0;
                while (read < size) {
                    int n = in.read(piece.getData(), read, size - read);
                    if (n < 0)
                        break;
                    read += n;
                }
                // A short read, or a piece the buffer already holds (as when a 200 reply restarts
                // at 0), is detached and given back to the pool instead of pushed.
                if (read < size || buf.hasPiece(number)) {
                    piece.setBufMgr(null); // not the buffer's: just give it back
                    PiecePool.getInstance().retPiece(piece);
                    if (read < size)
                        throw new IOException("the media ends at piece " + number);
                } else
                    buf.pushPiece(piece);
                number++;
            }
        } finally {
            in.close();
        }
    }

    public FileId getMedia() {
        return buf.getMedia();
    }

    public BufMgr getBufMgr() {
        return buf;
    }
}
