/*
 * Message that carries one Piece. The payload holds three big-endian 4-byte ints (piece number,
 * piece size and data size), followed by exactly data-size bytes of piece data. Parsing takes a
 * Piece from PiecePool, sized by those three values, and copies the data into it.
 */
package util.msg;

import core.PiecePool;

import util.FileId;
import util.Peer;
import util.Piece;

public class DataMsg
extends Msg
{
    private Piece piece;

    public DataMsg(Peer peer, FileId media_id, Piece piece) {
        // 12 is the three 4-byte ints; 1000 data bytes gives a payload length of 1012.
        this(peer, media_id, piece.getDataSize()+12); // 3 * 4 bytes
        this.piece = piece;
    }

    public DataMsg(Peer peer, FileId media_id, int payload_length) {
        super(peer, media_id, DATAMSG, payload_length);
    }

    public Piece getPiece() {
        return piece;
    }

    public String toString() {
        return "MsgType=DataMsg; piece="+piece+"; "+super.toString();
    }

    protected int packPayload(byte[] b) {
        int number    = piece.getNumber();
        int piecesize = piece.getPieceSize();
        int datasize  = piece.getDataSize();

        // Each int is written high byte first, so 500 is stored as 00 00 01 F4.
        int offset = HEADER_LENGTH;

        // add piece number (4 bytes)
        b[offset]   = (byte) ((number>>24)&0xff);
        b[offset+1] = (byte) ((number>>16)&0xff);
        b[offset+2] = (byte) ((number>>8)&0xff);
        b[offset+3] = (byte) (number&0xff);
        offset += 4;

        // add piece size (4 bytes)
        b[offset]   = (byte) ((piecesize>>24)&0xff);
        b[offset+1] = (byte) ((piecesize>>16)&0xff);
        b[offset+2] = (byte) ((piecesize>>8)&0xff);
        b[offset+3] = (byte) (piecesize&0xff);
        offset += 4;

        // add data size (4 bytes)
        b[offset]   = (byte) ((datasize>>24)&0xff);
        b[offset+1] = (byte) ((datasize>>16)&0xff);
        b[offset+2] = (byte) ((datasize>>8)&0xff);
        b[offset+3] = (byte) (datasize&0xff);
        offset += 4;

        // add the data
        System.arraycopy(piece.getData(), 0, b, offset, datasize);
        // Only datasize bytes are copied, even when piece size is larger.
        return (offset+datasize);
    }

    protected int parsePayload(byte[] b, int offset) {
        // Masking each byte with 0xff stops negative bytes from sign-extending before the shift,
        // so 00 00 01 F4 reads back as 500.
        int number, piecesize, datasize;
        // get piece number (4 bytes)
        number =  (b[offset] & 0xff) << 24 |
                           (b[offset+1] & 0xff) << 16 |
                           (b[offset+2] & 0xff) << 8 |
                           (b[offset+3] & 0xff);
        offset += 4;

        // get piece size (4 bytes)
        piecesize =  (b[offset] & 0xff) << 24 |
                              (b[offset+1] & 0xff) << 16 |
                              (b[offset+2] & 0xff) << 8 |
                              (b[offset+3] & 0xff);
        offset += 4;

        // get data size (4 bytes)
        datasize =  (b[offset] & 0xff) << 24 |
                             (b[offset+1] & 0xff) << 16 |
                             (b[offset+2] & 0xff) << 8 |
                             (b[offset+3] & 0xff);
        offset += 4;

        // The piece's data array must hold at least datasize bytes, or the copy below throws.
        piece = PiecePool.getInstance().getPiece(number, piecesize, datasize);
        System.arraycopy(b, offset, piece.getData(), 0, datasize);
        return (offset+datasize);
    }
}
