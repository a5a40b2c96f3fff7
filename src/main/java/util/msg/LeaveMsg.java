/*
 * Leave notice whose payload is the sender's peer id, given as a length byte plus one byte per
 * character. parsePayload reads none of it, so a parsed LeaveMsg leaves peerid unset.
 */
package util.msg;

import util.FileId;
import util.Peer;

public class LeaveMsg
extends Msg {
    String peerid;

    // media_set is not written into the message; only the peer id is sent
    public LeaveMsg(Peer peer, FileId[] media_set, String peerid) {
        // One length byte plus one byte per character of the id.
        super(peer, FileId.nullMedia, LEAVEMSG, 1+peerid.length());
        this.peerid = peerid;
    }

    public LeaveMsg(Peer peer, FileId media_id, int payload_length) {
        super(peer, media_id, LEAVEMSG, payload_length);
    }

    public String toString() {
        return "MsgType=LeaveMsg; peerid="+peerid+"; "+super.toString();
    }

    protected int packPayload(byte[] b) {
        int CONST_OVERHEAD = HEADER_LENGTH+1;
        int offset = HEADER_LENGTH;
        
        b[offset++] = (byte) (peerid.length() & 0xff); // id length
        for (int i=0; i<peerid.length(); i++) // peer id
            b[offset++] = (byte) peerid.charAt(i);
        // Equals the offset after the loop, HEADER_LENGTH + 1 + id length.
        return CONST_OVERHEAD+peerid.length();
    }

    protected int parsePayload(byte[] b, int offset) {
        return offset;
    }
}
