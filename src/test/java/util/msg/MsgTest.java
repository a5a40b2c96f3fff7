/*
 * Checks the util.msg wire format by packing each message type, parsing the bytes with
 * Msg.fromByteArray, and requiring that packing the parsed message gives the same bytes, so parser
 * and packer agree on every field. The ResponseMsg test builds the bytes by hand so that its
 * layout is pinned down by the test and not by the packer. The last test checks that a location
 * string with an accent packs with a length byte that matches its encoded bytes.
 */
package util.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import util.FileId;
import util.Peer;
import util.monitor.StatsReport;

public class MsgTest {
    /**
     * Two private-range addresses on different ports, so that checks can tell the sender A from
     * the peer B carried in a payload.
     */
    static final InetSocketAddress A = new InetSocketAddress("10.77.0.2", 8888), B = new InetSocketAddress("10.77.0.3", 8890);
    /**
     * A peer whose public and private address are both A and whose TCP address is on port 8889.
     */
    static final Peer PEER = new Peer(A, A, new InetSocketAddress("10.77.0.2", 8889));
    static final String PEERID = "0123456789ABCDEF0123456789ABCDEF";

    // the receiver's parser reads every field the sender's packer wrote: packing the parsed message gives the same bytes
    static Msg assertParsesAsPacked(byte[] bytes) throws Exception {
        // The parsed object's toString is the assertion message, so a mismatch shows what the
        // parser read.
        Msg parsed = Msg.fromByteArray(bytes);
        assertArrayEquals(parsed.toString(), bytes, parsed.toByteArray());
        return parsed;
    }

    @Test
    public void everyMessageParsesAsItIsPacked() throws Exception {
        FileId media = new FileId("http://10.77.0.1:8080/video.mp4");
        // FileId.nullMedia is among the preloaded media, so a join with the null media id must
        // also round-trip.
        assertParsesAsPacked(new JoinMsg(PEER, PEERID, new FileId[] {media, FileId.nullMedia}).toByteArray());
        JoinAckMsg ack = (JoinAckMsg) assertParsesAsPacked(new JoinAckMsg(PEER, media, B, "Ottawa", "ON", "CA", 1).toByteArray());
        assertEquals(B, ack.getPubAddr());
        assertEquals("Ottawa", ack.getCity());
        assertEquals(1, ack.getPrimaryTrackerIndex());
        StatMsg stat = (StatMsg) assertParsesAsPacked(new StatMsg(PEER, StatMsg.TYPE_HOST, "10.77.0.3 | 0.5", PEERID).toByteArray());
        assertEquals("10.77.0.3 | 0.5", stat.getMessage());
        StatsReport report = new StatsReport(new Peer(B, B, B), 1000, 1, 2, 3, 4, 5, 6, 7, 8);
        UpdateMsg update = (UpdateMsg) assertParsesAsPacked(
                new UpdateMsg(PEER, media, new StatsReport[] {report}, UpdateMsg.COMPLETED, 5000, PEERID).toByteArray());
        assertEquals(1, update.getStats().length);
        assertEquals(UpdateMsg.COMPLETED, update.getStatus());
        NATConnMsg nat = (NATConnMsg) assertParsesAsPacked(
                new NATConnMsg(PEER, media, new Peer(B, B, B), NATConnMsg.CONN_REVERSAL_RELAY, PEERID).toByteArray());
        assertEquals(B, nat.getOther().getPubAddr());
        assertEquals(NATConnMsg.CONN_REVERSAL_RELAY, nat.getCommand());
    }

    @Test
    public void responseParsesItsTwoByteStatusAndCountsTheSendersAfterTheContentType() throws Exception {
        String url = "http://10.77.0.1:8080/video.mp4", type = "video/mp4";
        // The payload sizes: status 2, stats code 2, URL length 2, 31 URL bytes, length 4, type
        // length 2, 9 type bytes, and two senders of three 6-byte addresses each: 88 bytes after
        // the header.
        ByteBuffer b = ByteBuffer.allocate(Msg.HEADER_LENGTH + 2 + 2 + 2 + url.length() + 4 + 2 + type.length() + 2 * 18);
        // The payload length excludes the header: capacity minus HEADER_LENGTH, 88 here.
        b.put(Msg.RESPONSEMSG).putShort((short) (b.capacity() - Msg.HEADER_LENGTH));
        // The header's three addresses, public, private and TCP, each 4 IPv4 bytes and a 2-byte
        // port: 1 + 2 + 18 bytes so far.
        for (int i = 0; i < 3; i++)
            b.put(InetAddress.getByName("10.77.0.1").getAddress()).putShort((short) 7000);
        // Three zero bytes, then the 16-byte media id, bring the header written here to 40 bytes.
        b.put(new byte[3]).put(new FileId(url).toByteArray());
        // The status and the stats code are each written as two bytes.
        b.putShort((short) ResponseMsg.STATUS_ALLOW).putShort((short) ResponseMsg.FINE);
        b.putShort((short) url.length()).put(url.getBytes(StandardCharsets.ISO_8859_1)).putInt(300000);
        b.putShort((short) type.length()).put(type.getBytes(StandardCharsets.ISO_8859_1));
        // The senders come after the content type with no count, so the parser must work the count
        // out from the bytes left: 36 / 18 = 2.
        for (InetSocketAddress sender : new InetSocketAddress[] {A, B})
            for (int i = 0; i < 3; i++)
                b.put(sender.getAddress().getAddress()).putShort((short) sender.getPort());
        ResponseMsg response = (ResponseMsg) assertParsesAsPacked(b.array());
        assertEquals(ResponseMsg.FINE, response.getStatsCode());
        assertEquals(type, response.getContentType());
        assertEquals(2, response.getSenders().length);
        // Senders keep their order, so index 1 is B.
        assertEquals(B, response.getSenders()[1].getPubAddr());
    }

    @Test
    public void locationWithAccentsPacksIntoItsDeclaredLength() {
        // The city is the first payload field, a length byte and then the characters; é is one
        // byte in ISO-8859-1, so the 8 characters of Montréal take exactly the 8 bytes the length
        // byte declares.
        byte[] bytes = new UpdateIPGeoLocMsg(PEER, FileId.nullMedia, "Montréal", "QC", "CA", 0f, 0f).toByteArray();
        assertEquals("Montréal", new String(bytes, Msg.HEADER_LENGTH + 1, bytes[Msg.HEADER_LENGTH], StandardCharsets.ISO_8859_1));
    }
}
