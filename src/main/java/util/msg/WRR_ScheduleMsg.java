/*
 * Describes a weighted round-robin piece schedule sent to a peer for one file: a piece range, a
 * weight out of a total weight, and runs of pieces to skip. construct_skip_pairs builds the skip
 * runs from a bitmap, and the main constructor sizes the message from how many runs there are.
 * getNextPiece walks the range so that weight consecutive pieces are picked in every total_weight
 * block of non-skipped pieces. packPayload and parsePayload write and read one big-endian layout
 * after the superclass payload, so their field order must stay in step.
 */
package util.msg;

import java.util.BitSet;
import java.util.SortedMap;
import java.util.TreeMap;

import util.FileId;
import util.Peer;

public class WRR_ScheduleMsg extends ScheduleMsg {
  public static final int WARM_UP_THRESHOLD = 3;
  public static final int WARM_UP_CHK_FREQ = 5;
  public static final int NORMAL_CHK_FREQ = 15;
  public static final int FINAL_CHK_FREQ = 3;
  public static final float WARM_UP_WEIGHT_DEVIATION = .05f;
  public static final float NORMAL_WEIGHT_DEVIATION = .1f;

    public static final int MANDATORY_FREQ = 60;

    public static final int TOTAL_WEIGHT = 250;

  /**
   * Caps the entries construct_skip_pairs produces, and with them the 8 bytes per entry that the
   * message length grows by.
   */
  public static final int MAX_SKIP_PAIRS = 1000;

  // Maps the start of each run of set bits (after the first clear bit) to the run length
  public static SortedMap<Integer, Integer> construct_skip_pairs(BitSet piece_map, int chunks) {
    SortedMap<Integer, Integer> result = new TreeMap<Integer, Integer>();
    if (piece_map == null)
      return result;

    int prev = -1, cur = 0;
    // A run of set bits starting at 0, before the first clear bit, is never recorded; if the first
    // clear bit is at or past chunks the map stays empty.
    if ((cur = piece_map.nextClearBit(cur)) < 0 || cur >= chunks)
      return result;
    while ( (cur < chunks) && (result.size() < MAX_SKIP_PAIRS) ) {
      if ((cur = piece_map.nextSetBit(cur)) < 0 || cur >= chunks)
        break;
      // With bits 0,1,4,5,6 set and chunks 8: the first clear bit is 2, the run found at 4 ends at
      // clear bit 7, giving {4=3}; nextSetBit from 7 then returns -1 and the loop ends.
      prev = cur;
      if ((cur = piece_map.nextClearBit(cur)) < 0)
        result.put(new Integer(prev), new Integer((cur = chunks) - prev));
      else
        result.put(new Integer(prev), new Integer(cur - prev));
    }
    return result;
  }

  private byte piece_size;
  private int first_piece;
  private int last_piece;
  private int total_weight;
  private int weight;
  private SortedMap<Integer,Integer> skip_pairs;

  public WRR_ScheduleMsg(Peer dest, FileId file_id, byte p_k, int chunk_first, int chunk_last, int t_weight, int s_weight, SortedMap<Integer,Integer> s_pairs) {
    // The length is computed from s_pairs before any field is set: 21 covers the piece-size byte,
    // the four int fields and the pair count, plus 8 per pair; a null s_pairs throws here.
    this(dest, file_id, 21 + 8 * s_pairs.size() + 1);
    piece_size = p_k;
    first_piece = chunk_first;
    last_piece = chunk_last;
    total_weight = t_weight;
    weight = s_weight;
    skip_pairs = s_pairs;
    mode = WEIGHTED_ROUND_ROBIN;
  }

  public WRR_ScheduleMsg(Peer dest, FileId file_id, int msgLen) {
    super(dest, file_id, SCHEDULEMSG, msgLen);
  }

  public byte getPieceSizeInK() { return piece_size; }
  public int getFirstPiece() { return first_piece; }
  public int getLastPiece() { return last_piece; }
  public int getTotalWeight() { return total_weight; }
  public int getWeight() { return weight; }

  // Weighted round robin: translate to a position without skipped runs, step forward, then map back
  public int getNextPiece(int cur_chunk) {
    if (cur_chunk < first_piece)
      return first_piece;
    if ((weight == 0) || (total_weight <= 0) || (cur_chunk >= last_piece))
      return last_piece;

    int tmp = cur_chunk, chunk = cur_chunk;
    // Compacts cur_chunk by subtracting the length of every skip run starting after first_piece
    // and at or before cur_chunk; runs keyed exactly at first_piece are ignored.
    for (Integer skip: skip_pairs.keySet()) {
      if (skip.intValue() <= first_piece)
        continue;
      if (skip.intValue() > tmp)
        break;
      chunk -= skip_pairs.get(skip).intValue();
    }
    chunk -= first_piece;
    // With first_piece 0, weight 2, total_weight 250 and no skips: chunk 0 has position 0 and
    // steps 1 to piece 1; chunk 1 has position 1, steps 249 to piece 250; so pieces
    // 0,1,250,251,500 follow.
    int position = chunk % total_weight;
    if (position < weight - 1)
      tmp = 1;
    else
      tmp = 1 + total_weight - weight;
    tmp += chunk;
    chunk = first_piece + tmp;
    // Maps the compacted target back by adding skip runs whose start is at or below the growing
    // chunk, so a run reached only after earlier runs are added is also stepped over.
    for (Integer skip: skip_pairs.keySet()) {
      if (!(skip.intValue() > first_piece))
        continue;
      if (!(skip.intValue() <= chunk))
        break;
      chunk += skip_pairs.get(skip).intValue();
    }
    // Results past the range are clamped, so callers see last_piece once the schedule is done.
    if (chunk >= last_piece)
      chunk = last_piece;
    return chunk;
  }

  public String toString() {
    return "MsgType=WRR_ScheduleMsg; mode=" + mode + "; piece_size_in_k=" + piece_size + "; first_piece=" + first_piece + "; last_piece=" + last_piece + "; total_weight=" + total_weight + "; weight=" + weight + "; " + "skip_pairs=" + skip_pairs + "; " + super.toString();
  }

  protected int packPayload(byte[] buffer) {
    // Fields follow the superclass payload, each int written as four bytes, most significant
    // first.
    int start_pos = super.packPayload(buffer);
    int tmp;
    buffer[start_pos] = piece_size;
    ++start_pos;
    buffer[start_pos] = (byte)((first_piece >> 24) & 0xff);
    buffer[start_pos+1] = (byte)((first_piece >> 16) & 0xff);
    buffer[start_pos+2] = (byte)((first_piece >> 8) & 0xff);
    buffer[start_pos+3] = (byte)((first_piece) & 0xff);
    start_pos += 4;
    buffer[start_pos] = (byte)((last_piece >> 24) & 0xff);
    buffer[start_pos+1] = (byte)((last_piece >> 16) & 0xff);
    buffer[start_pos+2] = (byte)((last_piece >> 8) & 0xff);
    buffer[start_pos+3] = (byte)((last_piece) & 0xff);
    start_pos += 4;
    buffer[start_pos] = (byte)((total_weight >> 24) & 0xff);
    buffer[start_pos+1] = (byte)((total_weight >> 16) & 0xff);
    buffer[start_pos+2] = (byte)((total_weight >> 8) & 0xff);
    buffer[start_pos+3] = (byte)((total_weight) & 0xff);
    start_pos += 4;
    buffer[start_pos] = (byte)((weight >> 24) & 0xff);
    buffer[start_pos+1] = (byte)((weight >> 16) & 0xff);
    buffer[start_pos+2] = (byte)((weight >> 8) & 0xff);
    buffer[start_pos+3] = (byte)((weight) & 0xff);
    start_pos += 4;
    // The pair count is written before the pairs so parsePayload knows how many to read.
    tmp = skip_pairs.size();
    buffer[start_pos] = (byte)((tmp >> 24) & 0xff);
    buffer[start_pos+1] = (byte)((tmp >> 16) & 0xff);
    buffer[start_pos+2] = (byte)((tmp >> 8) & 0xff);
    buffer[start_pos+3] = (byte)((tmp) & 0xff);
    start_pos += 4;
    int k,v;
    // The sorted map yields keys in ascending order, so pairs go out sorted by run start.
    for (Integer skip: skip_pairs.keySet()) {
      k = skip.intValue();
      v = skip_pairs.get(skip).intValue();
      buffer[start_pos] = (byte)((k >> 24) & 0xff);
      buffer[start_pos+1] = (byte)((k >> 16) & 0xff);
      buffer[start_pos+2] = (byte)((k >> 8) & 0xff);
      buffer[start_pos+3] = (byte)((k) & 0xff);
      start_pos += 4;
      buffer[start_pos] = (byte)((v >> 24) & 0xff);
      buffer[start_pos+1] = (byte)((v >> 16) & 0xff);
      buffer[start_pos+2] = (byte)((v >> 8) & 0xff);
      buffer[start_pos+3] = (byte)((v) & 0xff);
      start_pos += 4;
    }
    return start_pos;
  }

  protected int parsePayload(byte[] buffer, int offset) {
    // Reads fields in the exact order packPayload wrote them.
    int start_pos = super.parsePayload(buffer, offset);
    piece_size = buffer[start_pos];
    ++start_pos;
    first_piece = ((buffer[start_pos]&0xff) << 24) | ((buffer[start_pos+1]&0xff) << 16) | ((buffer[start_pos+2]&0xff) << 8) | (buffer[start_pos+3]&0xff);
    start_pos += 4;
    last_piece = ((buffer[start_pos]&0xff) << 24) | ((buffer[start_pos+1]&0xff) << 16) | ((buffer[start_pos+2]&0xff) << 8) | (buffer[start_pos+3]&0xff);
    start_pos += 4;
    total_weight = ((buffer[start_pos]&0xff) << 24) | ((buffer[start_pos+1]&0xff) << 16) | ((buffer[start_pos+2]&0xff) << 8) | (buffer[start_pos+3]&0xff);
    start_pos += 4;
    weight = ((buffer[start_pos]&0xff) << 24) | ((buffer[start_pos+1]&0xff) << 16) | ((buffer[start_pos+2]&0xff) << 8) | (buffer[start_pos+3]&0xff);
    start_pos += 4;
    skip_pairs = new TreeMap<Integer, Integer>();
    int k, v, i, len;
    len = ((buffer[start_pos]&0xff) << 24) | ((buffer[start_pos+1]&0xff) << 16) | ((buffer[start_pos+2]&0xff) << 8) | (buffer[start_pos+3]&0xff);
    start_pos += 4;
    // Rejects a negative count or one needing more than the bytes left at 8 per pair, so the loop
    // below cannot read past the buffer.
    if (len < 0 || len > (buffer.length - start_pos) / 8)
      throw new IllegalArgumentException("skip_pairs length " + len + " exceeds message size");
    for (i = 0; i < len; ++i) {
      k = ((buffer[start_pos]&0xff) << 24) | ((buffer[start_pos+1]&0xff) << 16) | ((buffer[start_pos+2]&0xff) << 8) | (buffer[start_pos+3]&0xff);
      start_pos += 4;
      v = ((buffer[start_pos]&0xff) << 24) | ((buffer[start_pos+1]&0xff) << 16) | ((buffer[start_pos+2]&0xff) << 8) | (buffer[start_pos+3]&0xff);
      start_pos += 4;
      skip_pairs.put(new Integer(k), new Integer(v));
    }
    return start_pos;
  }
}
