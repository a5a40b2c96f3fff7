/*
 * Exercises media storage on disk: flushing a BufMgr and reopening it from its files, resuming
 * half-stored media, recovering from an empty meta file, evicting least recently used pieces from
 * a full PiecePool, and removing idle buffers over the disk cap. The disk cap is tested both in
 * the in-JVM Core and in a peer process. Each test but the Core one works in its own
 * storage-<name> directory, with media_directory inside it, so their files do not mix.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import util.FileId;
import util.Piece;

public class StorageTest {
    static final String URL = "http://origin.invalid/stored.mp4";
    /**
     * Ten whole pieces and 100 bytes make eleven pieces, the last holding 100 bytes, which is why
     * store is called with 11 to fill them all.
     */
    static final int LENGTH = 10 * Piece.UNIT_PIECE_SIZE + 100;

    @BeforeClass
    public static void startNetwork() throws Exception {
        TestNetwork.start();
    }

    static Configuration conf(String name) throws Exception {
        File dir = new File("storage-" + name);
        TestNetwork.delete(dir);
        Configuration conf = TestNetwork.conf(dir);
        conf.set(Configuration.MEDIA_DIRECTORY, new File(dir, "media").getPath());
        return conf;
    }

    // fills the pieces [0, count) of a new buffer with data, as a download does, and flushes it
    static void store(Configuration conf, FileId media, byte[] data, int count) {
        // The six-argument constructor makes a new media from its URL, length and mime type,
        // unlike the three-argument one used to reopen stored media.
        BufMgr buf = new BufMgr(media, conf, URL, data.length, "video/mp4", new DiskMgr(conf));
        for (int i = 0; i < count; i++) {
            Piece piece = PiecePool.getInstance().getPiece(i, Piece.UNIT_PIECE_SIZE, buf);
            System.arraycopy(data, i * Piece.UNIT_PIECE_SIZE, piece.getData(), 0, piece.getDataSize());
            buf.pushPiece(piece);
        }
        buf.flush();
    }

    @Test
    public void flushedBufferReopensWithTheSameBytesURLAndLength() throws Exception {
        Configuration conf = conf("reopen");
        FileId media = new FileId(URL);
        byte[] data = new byte[LENGTH];
        new Random(1).nextBytes(data);
        store(conf, media, data, 11);

        DiskMgr disk = new DiskMgr(conf);
        BufMgr reopened = new BufMgr(media, conf, disk);
        assertTrue(reopened.isReady());
        assertEquals(URL, reopened.getURL());
        assertEquals(LENGTH, reopened.getLength());
        assertEquals(-1, reopened.nextNeededNumber());
        for (int i = 0; i < 11; i++) {
            Piece piece = reopened.getPiece(i, new Piece());
            int offset = i * Piece.UNIT_PIECE_SIZE;
            // Math.min clamps the expected range of the last piece: piece 10 compares bytes from
            // 10 * UNIT_PIECE_SIZE up to LENGTH, which is 100 bytes.
            assertArrayEquals(Arrays.copyOfRange(data, offset, Math.min(LENGTH, offset + Piece.UNIT_PIECE_SIZE)),
                    Arrays.copyOf(piece.getData(), piece.getDataSize()));
        }
        // The reopened media is complete, so the DiskMgr lists it as preloaded.
        assertArrayEquals(new FileId[] {media}, disk.getPreloaded());
    }

    @Test
    public void halfStoredMediaResumesAtItsFirstMissingPiece() throws Exception {
        Configuration conf = conf("resume");
        FileId media = new FileId(URL);
        // Pieces 0 to 4 are stored, so piece 5 is the first one needed.
        store(conf, media, new byte[LENGTH], 5);

        DiskMgr disk = new DiskMgr(conf);
        BufMgr reopened = new BufMgr(media, conf, disk);
        assertEquals(5, reopened.nextNeededNumber());
        assertTrue(reopened.hasPiece(4));
        assertFalse(reopened.hasPiece(5));
        assertEquals(0, disk.getPreloaded().length); // announced only once complete
    }

    @Test
    public void emptyMetaFileIsSkippedAtStartAndRewrittenForTheMedia() throws Exception {
        Configuration conf = conf("empty-meta");
        FileId media = new FileId(URL);
        File dir = new File(conf.getString(Configuration.MEDIA_DIRECTORY));
        dir.mkdirs();
        new File(dir, media.toHexArray() + ".meta").createNewFile(); // a rewrite cut short
        DiskMgr disk = new DiskMgr(conf);
        assertEquals(0, disk.getPreloaded().length);
        // FileMgr.load throws on the empty meta file, so the new buffer starts from piece 0 and
        // the meta file is written again, which the next line reads back.
        assertEquals(0, new BufMgr(media, conf, URL, LENGTH, "video/mp4", disk).nextNeededNumber());
        assertEquals(URL, new BufMgr(media, conf, new DiskMgr(conf)).getURL());
    }

    @Test
    public void fullPiecePoolEvictsTheLeastRecentlyUsedPieceToDisk() throws Exception {
        Configuration conf = conf("evict");
        conf.set(Configuration.MAX_MEM_IN_MB, "1");
        PiecePool pool = new PiecePool(conf); // 244 pieces
        // There are 250 pieces against room for 244, so the six pieces pushed first, 0 to 5, are
        // the least recently used and go to disk.
        byte[] data = new byte[250 * Piece.UNIT_PIECE_SIZE];
        new Random(2).nextBytes(data);
        BufMgr buf = new BufMgr(new FileId(URL), conf, URL, data.length, "video/mp4", new DiskMgr(conf));
        for (int i = 0; i < 250; i++) {
            Piece piece = pool.getPiece(i, Piece.UNIT_PIECE_SIZE, buf);
            System.arraycopy(data, i * Piece.UNIT_PIECE_SIZE, piece.getData(), 0, Piece.UNIT_PIECE_SIZE);
            buf.pushPiece(piece);
        }
        // pieces 0..5 made room for the last ones: they are on disk, the rest in memory
        BufMgr reopened = new BufMgr(new FileId(URL), conf, new DiskMgr(conf));
        assertEquals(6, reopened.nextNeededNumber());
        Piece first = reopened.getPiece(0, new Piece());
        assertArrayEquals(Arrays.copyOf(data, Piece.UNIT_PIECE_SIZE), first.getData());
        // The original buffer still answers for every piece, whether it is held in memory or on
        // disk.
        for (int i = 0; i < 250; i++)
            assertTrue(buf.hasPiece(i));
    }

    @Test
    public void overTheDiskCapTheLeastRecentlyUsedIdleBufferIsRemoved() throws Exception {
        Core core = TestNetwork.core;
        // Two 600 MB media exceed the 1000 MB cap, so adding the second one has to remove
        // something.
        long size = 600L * 1000000; // max_disk_in_mb is 1000
        FileId idle = new FileId("http://origin.invalid/idle"), busy = new FileId("http://origin.invalid/busy");
        BufMgr idleBuf = core.findBufMgr(idle, "http://origin.invalid/idle", size, "video/mp4");
        // Releases the use that findBufMgr took, so this buffer is idle and can be removed.
        idleBuf.dec_in_use();
        // The pause gives the two buffers distinct times of use.
        Thread.sleep(5);
        BufMgr busyBuf = core.findBufMgr(busy, "http://origin.invalid/busy", size, "video/mp4");
        assertFalse(new File("media", idle.toHexArray() + ".meta").exists());
        // Asking for the removed media by its id alone returns a new buffer object.
        BufMgr idleAgain = core.findBufMgr(idle);
        idleAgain.dec_in_use();
        assertNotSame(idleBuf, idleAgain);

        // the in-use buffer stays, however far over the cap
        core.findBufMgr(new FileId("http://origin.invalid/third"), "http://origin.invalid/third", size, "video/mp4").dec_in_use();
        assertSame(busyBuf, core.findBufMgr(busy));
        assertTrue(new File("media", busy.toHexArray() + ".meta").exists());
        // Two releases: one for the findBufMgr call that created busyBuf and one for the lookup in
        // the assertion above.
        busyBuf.dec_in_use();
        busyBuf.dec_in_use(); // back under the cap, nothing left in use
    }

    @Test
    public void mediaFetchedOverHTTPAreRemovedOnceIdleOverTheDiskCap() throws Exception {
        Process peer = PeerToPeerTest.startPeer("peer-cap", 18894, 18324, 1);
        try {
            String[] urls = new String[3];
            for (int i = 0; i < 3; i++) {
                urls[i] = TestNetwork.tracker.url("capped" + i + ".mp4");
                // The lengths differ by i, and TestNetwork.media seeds its random bytes with the
                // length, so each media has distinct content.
                assertArrayEquals(TestNetwork.media("capped" + i + ".mp4", 150 * Piece.UNIT_PIECE_SIZE + i),
                        PeerToPeerTest.play(18324, urls[i]));
            }
            // 1 MB holds one of them: the two older ones went once their downloads ended
            File media = new File("peer-cap", "media");
            assertFalse(new File(media, new FileId(urls[0]).toHexArray() + ".meta").exists());
            assertFalse(new File(media, new FileId(urls[1]).toHexArray() + ".meta").exists());
            assertTrue(new File(media, new FileId(urls[2]).toHexArray() + ".meta").exists());
        } finally {
            peer.destroy();
            peer.waitFor();
        }
    }
}
