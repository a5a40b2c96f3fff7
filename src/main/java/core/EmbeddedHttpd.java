package core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

import util.Piece;
import util.exception.PeerException;

/**
 * The local HTTP server on forward_port that a media player uses as its
 * HTTP proxy: the request line names the media by its absolute URL, and the
 * pieces are streamed in order as they reach the buffer.
 */
public class EmbeddedHttpd implements Runnable {
    private ServerSocket serverSocket;
    private ConnMgr connMgr;
    private Core core;
    private long metaTimeout;
    private Logger logger = Logger.getLogger("pCDN.peer.EmbeddedHttpd");

    public EmbeddedHttpd(int port, ConnMgr connMgr, Core core) {
        this.connMgr = connMgr;
        this.core = core;
        // Seconds to milliseconds: a timeout of 30 gives 30000.
        this.metaTimeout = connMgr.getConfiguration()
            .getInteger(Configuration.CONN_TIMEOUT_IN_SEC) * 1000L;
        try {
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            logger.severe("Unable to open the forward port " + port + ": " + e);
            return;
        }
        Thread thread = new Thread(this, "EmbeddedHttpd");
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        // An accept failure while the socket is still open is logged and the loop accepts again;
        // the loop ends only once the socket is closed.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                // A separate thread per player, so a long stream never holds up accept.
                new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }).start();
            } catch (IOException e) {
                logger.info("Forward port closed: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(), "ISO8859_1"));
            OutputStream out = socket.getOutputStream();
            String line = in.readLine();
            String[] request = (line == null) ? new String[0] : line.split(" ");
            while (line != null && line.length() > 0)
                line = in.readLine(); // skip the headers
            if (request.length < 2 || !request[0].equals("GET")
                    || !request[1].startsWith("http://")) {
                // Relative targets such as "/a.mp4" are refused here, since the media is named by
                // the absolute URL a proxy receives.
                respond(out, "400 Bad Request");
                return;
            }
            stream(request[1], out);
        } catch (IOException e) {
            logger.info("Player connection closed: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void respond(OutputStream out, String status) throws IOException {
        // Content-Length 0 and Connection: close tell the player there is no body and the
        // connection ends.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n"
                    + "Connection: close\r\n\r\n").getBytes("ISO8859_1"));
        out.flush();
    }

    private void stream(String url, OutputStream out) throws IOException {
        BufMgr buf = core.findBufMgr(core.getPreloadedId(url));
        logger.info("Player asks for " + url + ": " + buf);
        try {
            if (!buf.isReady() || buf.nextNeededNumber() != -1)
                connMgr.initGet(buf);
            try {
                // wait for the meta of the media: the tracker's response
                long deadline = System.currentTimeMillis() + metaTimeout;
                synchronized (buf) {
                    // The loop recomputes the time left, so an early wakeup resumes waiting until
                    // the deadline. Math.max keeps the argument at least 1, because wait(0) would
                    // wait with no timeout.
                    while (!buf.isReady() && System.currentTimeMillis() < deadline)
                        buf.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
                if (!buf.isReady()) {
                    respond(out, "404 Not Found");
                    return;
                }
                String type = buf.getContentType();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + buf.getLength()
                            + "\r\nContent-Type: "
                            + (type == null ? "application/octet-stream" : type)
                            + "\r\nConnection: close\r\n\r\n").getBytes("ISO8859_1"));
                for (int i = 0; i < buf.getNumberPieces(); i++) {
                    // Polls once a second. The check under the monitor skips the wait if the piece
                    // arrived just before. Each second the piece is still missing, checkInSession
                    // is called on the ConnMgr.
                    while (!buf.hasPiece(i)) {
                        synchronized (buf) {
                            if (!buf.hasPiece(i))
                                buf.wait(1000);
                        }
                        if (!buf.hasPiece(i))
                            connMgr.checkInSession(buf);
                    }
                    // A pooled scratch piece of UNIT_PIECE_SIZE is handed to getPiece. When
                    // getPiece returns another object, the scratch is returned to the pool unused.
                    // The piece it returns is released after the write, even if the write throws.
                    Piece scratch = PiecePool.getInstance().getPiece(i,
                            Piece.UNIT_PIECE_SIZE, Piece.UNIT_PIECE_SIZE);
                    Piece piece = buf.getPiece(i, scratch);
                    if (piece != scratch)
                        PiecePool.getInstance().retPiece(scratch);
                    // A missing piece ends the stream with an IOException, which serve logs before
                    // closing the socket.
                    if (piece == null)
                        throw new IOException("piece " + i + " is gone");
                    try {
                        out.write(piece.getData(), 0, piece.getDataSize());
                    } finally {
                        buf.releasePiece(piece);
                    }
                }
                out.flush();
            } catch (InterruptedException e) {
                // Interruption and PeerException are turned into IOException, so serve logs them
                // like a dropped player.
                throw new IOException("interrupted: " + e);
            } catch (PeerException e) {
                throw new IOException(e.toString());
            } finally {
                connMgr.stopGet(buf);
            }
        } finally {
            buf.dec_in_use();
        }
    }
}
