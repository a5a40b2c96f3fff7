/*
 * Connection message whose payload is one command byte: FORWARD, REVERSE or DISTRIBUTED. The
 * command constructor fixes the payload length at 1.
 */
package util.msg;

import util.FileId;
import util.Peer;

public class ConnMsg
extends Msg
{
    private byte command;

    public final static byte FORWARD = (byte) 0;
    public final static byte REVERSE = (byte) 1;
    public final static byte DISTRIBUTED = (byte) 2;

    public ConnMsg(Peer peer, FileId media_id, byte command) {
        this(peer, media_id, 1);
        this.command = command;
    }

    /**
     * Until parsePayload runs, command keeps its default 0, which equals FORWARD.
     */
    public ConnMsg(Peer peer, FileId media_id, int payload_length) {
        super(peer, media_id, CONNMSG, payload_length);
    }

    public byte getCommand() {
        return command;
    }

    public String toString() {
        return "MsgType=ConnMsg; command="+command+"; "+super.toString();
    }

    protected int packPayload(byte[] b) {
        int offset = HEADER_LENGTH;
        b[offset++] = command;
        return offset;
    }

    protected int parsePayload(byte[] b, int offset) {
        command = b[offset++];
        return offset;
    }
}
