/*
 * Checked exception whose message is a category prefix joined directly to a detail string, such as
 * FILE_NOT_FOUND plus "x.dat" giving "File not found: x.dat"; the one-argument form uses UNKNOWN.
 */
package util.exception;

public class PeerException
    extends Exception
{
    public final static String UNKNOWN = "Unknown exception: ";
    public final static String INVALID_PIECENUMBER = "Invalid piece number: ";
    public final static String PIECE_NOT_READY = "Piece is not ready: ";

    public final static String FILE_NOT_FOUND = "File not found: ";
    public final static String CORRUPTED_MSG = "Corrupted message: ";
    public final static String FILE_NOT_FOUND_OR_CORRUPTED = "File not found/corrupted: ";

    public PeerException(String s) { this(UNKNOWN, s); }

    public PeerException(String prefix, String suffix) { super(prefix + suffix); }
}
