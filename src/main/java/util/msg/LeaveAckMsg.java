/*
 * Header-only acknowledgement: its payload length is 0, packPayload ends at HEADER_LENGTH, and
 * parsePayload consumes no bytes.
 */
package util.msg;

import java.net.UnknownHostException;

import util.FileId;
import util.Peer;

public class LeaveAckMsg
extends Msg {

    public LeaveAckMsg(Peer peer, FileId media_id) {
        this(peer, media_id, 0);
    }

    public LeaveAckMsg(Peer peer, FileId media_id, int payload_length) {
        super(peer, media_id, LEAVEACKMSG, payload_length);
    }

    public String toString() {
        return "MsgType=LeaveAckMsg; "+super.toString();
    }

    // no payload: ends right after the header
    protected int packPayload(byte[] b){
        int offset = HEADER_LENGTH;

        return offset;
    }

    protected int parsePayload(byte[] b, int offset) throws UnknownHostException{
        return offset;
    }
}
