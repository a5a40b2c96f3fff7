package util.msg;

import util.FileId;
import util.Peer;

public class HeartBeatMsg
extends Msg
{
    /**
     * A heartbeat is sent every INTERVAL, and TIMEOUT allows three intervals, 30000.
     */
    public final static int INTERVAL = 10000;
    public final static int TIMEOUT = INTERVAL*3;

    int type;
    String peerid;
    /**
     * Create a heart message
     * @param peer the source/destination peer of this message
     * @param peerid the source peer id
     */
    public HeartBeatMsg(Peer peer, String peerid) {
        // One length byte plus one byte for each id character.
        super(peer, FileId.nullMedia, HEARTBEATMSG, 1+peerid.length());
        this.peerid = peerid;
    }

    /**
     * Create a heart message
     * @param peer the source/destination peer of this message
     * @param media_id the file ID
     * @param payload_length the payload length
     */
    public HeartBeatMsg(Peer peer, FileId media_id, int payload_length) {
        super(peer, media_id, HEARTBEATMSG, payload_length);
    }

    public String toString() {
        return "MsgType=HeartBeatMsg; peerid="+peerid+"; "+super.toString();
    }

    protected int packPayload(byte[] b) {
        int CONST_OVERHEAD = HEADER_LENGTH+1;
        int offset = HEADER_LENGTH;
        
        // The length is stored in a single byte, so only its low 8 bits are kept.
        b[offset++] = (byte) (peerid.length() & 0xff); // id length
        for (int i=0; i<peerid.length(); i++) // peer id
            b[offset++] = (byte) peerid.charAt(i);
        return CONST_OVERHEAD+peerid.length();
    }

    protected int parsePayload(byte[] b, int offset) {
        return offset;
    }
}
