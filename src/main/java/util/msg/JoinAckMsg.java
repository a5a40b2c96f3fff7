/*
 * Join acknowledgement carrying the peer's public socket address, its city, region and country
 * names, and a primary tracker index. In the wire layout, 4 address bytes and a 2-byte port come
 * first. Each name follows as a length byte plus one byte per character, and a final index byte
 * ends the payload. Parsing reads the fields back in the same order, and each step moves the
 * offset forward.
 */
package util.msg;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import util.FileId;
import util.Peer;

public class JoinAckMsg
extends Msg
{
    private InetSocketAddress pub_addr;
    private String city;
    private String region;
    private String country;
    private int primary_tracker_index;

    public JoinAckMsg(Peer peer, FileId media_id, int payload_length) {
        super(peer, media_id, JOINACKMSG, payload_length);
    }

    public JoinAckMsg(Peer peer, FileId media_id, InetSocketAddress pub_addr,
            String city, String region, String country, int primary_tracker_index) {
        // 6 covers address and port, each name adds a length byte, and 1 is the index; "Lyon",
        // "ARA" and "FR" give 6+5+4+3+1 = 19.
        this(peer, media_id, 6+1+city.length()+1+region.length()+1+country.length()+1);
        this.pub_addr = pub_addr;
        this.city = city;
        this.region = region;
        this.country = country;
        this.primary_tracker_index = primary_tracker_index;
    }

    public InetSocketAddress getPubAddr() {
        return pub_addr;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    public int getPrimaryTrackerIndex() {
        return primary_tracker_index;
    }

    public String toString() {
        return "MsgType=JoinAckMsg;"
            + "pub_addr="+pub_addr+";"
            + "prim_index="+primary_tracker_index +
            super.toString();
    }

    // the address and port, the three names, then the tracker index
    protected int packPayload(byte[] b){
        int offset = HEADER_LENGTH;

        InetAddress addr = pub_addr.getAddress();
        int port = (int) pub_addr.getPort();

        // Copies exactly 4 address bytes, the length of an IPv4 address.
        System.arraycopy(addr.getAddress(), 0, b, offset, 4);
        offset += 4;

        // The port is written as 16 bits, high byte first.
        b[offset]   = (byte) ((port >> 8) & 0xff);
        b[offset+1] = (byte) ( port & 0xff);
        offset += 2;

        for (String s : new String[] {city, region, country}) {
            // Each character keeps only its low 8 bits. The parser reads the length as a signed
            // byte, so a name must stay within 127 characters.
            b[offset++] = (byte) s.length();
            for (int i=0; i<s.length(); i++) b[offset++] = (byte) s.charAt(i);
        }
        // The index is stored in one byte and read back signed, so only 0 to 127 round-trip
        // unchanged.
        b[offset++] = (byte) primary_tracker_index;

        return offset;
    }

    protected int parsePayload(byte[] b, int offset) throws UnknownHostException{
        int port=0;
        byte[] addr = new byte[4];

        System.arraycopy(b, offset, addr, 0, 4);
        offset += 4;

        // Masks each byte to stop sign extension; bytes 1F 90 give 8080.
        port = (((int)b[offset]   & 0xff) << 8) +
               (((int)b[offset+1] & 0xff));
        offset += 2;

        // getByAddress builds the address from the raw bytes without a name lookup.
        pub_addr = new InetSocketAddress(InetAddress.getByAddress( addr ), port );

        // A signed byte, so a stored length of 128 or more reads as negative and the array
        // allocation throws.
        byte l = b[offset++];
        char[] ci = new char[l];
        for (int i=0; i<ci.length; i++) ci[i]=(char) b[offset+i];
        offset += l;
        city = new String(ci);
        
        l = b[offset++];
        char[] c1 = new char[l];
        for (int i=0; i<c1.length; i++) c1[i]=(char) b[offset+i];
        offset += l;
        region = new String(c1);

        l = b[offset++];
        char[] c2 = new char[l];
        for (int i=0; i<c2.length; i++) c2[i]=(char) b[offset+i];
        offset += l;
        country = new String(c2);
        
        // Read as a signed byte, matching how packPayload truncated it.
        primary_tracker_index = (int) b[offset++];

        return offset;
    }
}
