package util.msg;

import util.FileId;
import util.Peer;
import util.PeerId;

/**
 * Join request carrying the sender id and the 16-byte ids of files it can seed.
 */
public class JoinMsg
extends Msg
{
    private PeerId peer_id;
    String peerid;
    private FileId[] preloaded_media;

    /**
     * Create a join message with list of files
     * @param peer the source/destination peer of this message
     * @param peerid the source peer id
     * @param media_set A list of files descriptors representing the files in the client's local database.
     */
    public JoinMsg(Peer peer, String peerid, FileId[] media_set) {
        this(peer, FileId.nullMedia, peerid, media_set);
    }

    /**
     * Create a join message
     * @param peer the source/destination peer of this message
     * @param media_id the file ID
     * @param peerid the source peer id
     * @param preloaded_media the files available for seeding
     */
    public JoinMsg(Peer peer, FileId media_id, String peerid, FileId[] preloaded_media) {
        // Id length byte, id bytes, file count byte, then 16 bytes per file; id "p1" with 2 files
        // gives 1+2+1+32 = 36.
        this(peer, media_id, 1+peerid.length()+1+16*preloaded_media.length);
        this.peerid = peerid;
        this.preloaded_media = preloaded_media;
    }

    public JoinMsg(Peer peer, FileId media_id, int payload_length) {
        super(peer, media_id, JOINMSG, payload_length);
    }

    public PeerId getPeerId() {
        return peer_id;
    }

    public FileId[] getPreloadedMedia() {
        return preloaded_media;
    }

    public String toString() {
        String retStr = "MsgType=JoinMsg;peerid="+peerid+";";
        for (int i=0; i<preloaded_media.length; i++)
            retStr += "Media["+i+"]="+preloaded_media[i]+";";
        retStr += "preloaded_media.length="+preloaded_media.length+";";
        return retStr+super.toString();
    }

    protected int packPayload(byte[] b) {
        int offset = HEADER_LENGTH;

        b[offset++] = (byte) (peerid.length() & 0xff); // id length
        for (int i=0; i<peerid.length(); i++) // peer id
            b[offset++] = (byte) peerid.charAt(i);

        // The count is a single byte, so only its low 8 bits are sent.
        b[offset++] = (byte) (preloaded_media.length & 0xff);
        for (int i=0; i<preloaded_media.length; i++) // preloaded media
            System.arraycopy(preloaded_media[i].toByteArray(), 0, b, offset+16*i, 16);

        // Returns the offset just past the last file id.
        return offset+16*preloaded_media.length;
    }

    protected int parsePayload(byte[] b, int offset) {
        // id length, peer id, number of files, then the 16-byte file ids
        peerid = parsePeerid(b, offset);
        // Skips the length byte and the id itself.
        offset += 1 + peerid.length();
        // Masked to read the count as 0 to 255.
        int numberOfFiles = b[offset++] & 0xff;
        preloaded_media = new FileId[numberOfFiles];
        for (int i=0; i < numberOfFiles; i++)
            preloaded_media[i] = new FileId(b, offset+i*16);
        return offset+16*numberOfFiles;
    }
}
