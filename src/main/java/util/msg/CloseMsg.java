/*
 * Close message whose payload is one reason byte, COMPLETED or CONTENT_NOT_AVAILABLE. The reason
 * constructor sets a payload length of 1; the length constructor is for incoming messages, and
 * there parsePayload supplies the reason.
 */
package util.msg;

import util.FileId;
import util.Peer;

public class CloseMsg
extends Msg
{
    private byte reason_code;

    public final static byte COMPLETED = 0;
    public final static byte CONTENT_NOT_AVAILABLE = 1;

    public CloseMsg(Peer peer, FileId media_id, byte reason_code) {
        this(peer, media_id, 1);
        this.reason_code = reason_code;
    }

    public CloseMsg(Peer peer, FileId media_id, int payload_length) {
        super(peer, media_id, CLOSEMSG, payload_length);
    }

    public byte getReasonCode() {
        return reason_code;
    }

    public String toString() {
        return "MsgType=CloseMsg; reason_code="+reason_code+"; "+super.toString();
    }

    protected int packPayload(byte[] b) {
        b[HEADER_LENGTH] = reason_code;
        // Returns the end offset, which is the header plus the single reason byte.
        return HEADER_LENGTH+1;
    }

    protected int parsePayload(byte[] b, int offset) {
        reason_code = b[offset++];
        return offset;
    }
}
