package core;

import java.util.logging.Logger;

import util.Piece;
import util.msg.ScheduleMsg;
import util.msg.WRR_ScheduleMsg;

/**
 * PScheduler using Weighted Round Robin. Has concept of bandwidth for WRR weights.
 */
public class WRR_PScheduler extends PScheduler implements Comparable {
	private int previous_weight;
	private int previous_total_weight;
	private int previous_first_piece;
	private int previous_last_piece;
	private int piece_size;
	private long start_timestamp;
	private int num_of_sent_schedules;
	WRR_ScheduleMsg msg;
	private Logger logger = Logger.getLogger("pCDN.peer.WRR_PScheduler");
	private SndPeer sndPeer;

	public WRR_PScheduler(SndPeer sndPeer) {
		this.sndPeer = sndPeer;
		resetCounters();
	}

	/**
	 * Sends a new WRR schedule. It also records information about this WRR schedule.
	 *
	 * @param scheduleMsg A WRR_ScheduleMsg containing the current WRR schedule message.
	 */
	public void sendNewSchedule(ScheduleMsg scheduleMsg) {
		this.msg = (WRR_ScheduleMsg) scheduleMsg;
		previous_weight = this.msg.getWeight();
		previous_total_weight = this.msg.getTotalWeight();
		previous_first_piece = this.msg.getFirstPiece();
		previous_last_piece = this.msg.getLastPiece();
		start_timestamp = System.currentTimeMillis();
		num_of_sent_schedules++;
		sndPeer.sendCtrlMsg(this.msg);
	}

	/**
	 * Gets the bandwidth for peer to schedule WRR weights.
	 *
	 * @return float Bandwidth of this peer.
	 */
	public float getBandwidth() {
		float average_rcv_rate = sndPeer.getRcvRate();
		// A peer with no measured rate weighs 8 while warming up and 1 afterwards, so it keeps a
		// non-zero share either way.
		if (average_rcv_rate <= 0 && is_warming_up()) {
			return 8;
		} else if (average_rcv_rate <= 0) {
			return 1;
		} else {
			return average_rcv_rate;
		}
	}

	/**
	 * Checks if WRR algorithm is still warming up.
	 *
	 * @return boolean true if so, false otherwise.
	 */
	public boolean is_warming_up() {
		return num_of_sent_schedules<WRR_ScheduleMsg.WARM_UP_THRESHOLD;
	}

	/**
	 * Checks if the previous schedule has deviated from provided values for decision
	 * to perform next schedule.
	 *
	 * @param new_weight long of new weight.
	 * @param new_total_weight long of new total weight.
	 *
	 * @return boolean true if there has been deviation; false otherwise.
	 */
	public boolean is_deviated( long new_weight, long new_total_weight ) {
		// Example: weight 3 of 10 gives 0.3; against a previous 2 of 10 (0.2) the deviation is
		// 0.1. A total of 0 with weight 0 gives NaN, and the comparisons below then return false.
		float new_server_ratio = (float)new_weight/new_total_weight;
		float previous_server_ratio = (float)previous_weight/previous_total_weight;
		/* If is the first schedule, previous values are undefined... so define them as 0.*/
		if (previous_total_weight<0) {
			previous_server_ratio = 0;
		}
		float deviation = Math.abs(new_server_ratio-previous_server_ratio);
		if (is_warming_up()) {
			return deviation>WRR_ScheduleMsg.WARM_UP_WEIGHT_DEVIATION;
		}
		return deviation>WRR_ScheduleMsg.NORMAL_WEIGHT_DEVIATION;
	}

	/**
	 * Resets the values of the WRR schedules for next iterations.
	 */
	public void resetCounters() {
		previous_weight = -1;
		previous_total_weight = -1;
		previous_first_piece = -1;
		previous_last_piece = -1;
		piece_size = 32768;
		start_timestamp = System.currentTimeMillis();
		num_of_sent_schedules = 0;
		msg = null;
	}

	/**
	 * Evaluates need of a new schedule based on the provided Piece.
	 *
	 * @param currentPiece The piece to compare with the last schedule.
	 *
	 * @return boolean true if a new schedule is required, false otherwise.
	 */
	public boolean needReschedule(Piece currentPiece) {
		if (currentPiece == null) {
			return false;
		}
		// No schedule has been sent since the last reset, so one is always needed.
		if (msg == null) {
			return true;
		}
		int current_piece_number = currentPiece.getNumber();
		// Reschedule once the next piece reaches the end of the last scheduled range; a schedule
		// with zero weight never triggers this way.
		if (msg.getNextPiece(current_piece_number)>=previous_last_piece &&
				previous_weight > 0) {
			return true;
		}
		return false;
	}

	/**
	 * CompareTo convention. Compares the bandwidth of WRR_PScheduler with this one's.
	 *
	 * @param o The object to compare bandwidth to.
	 *
	 * @return int The comparison between the object passed in the argument and this one.
	 */
	public int compareTo(Object o) throws ClassCastException {
		if (!(o instanceof WRR_PScheduler)) {
			throw new ClassCastException("Not an expected object.");
		}
		// The argument goes first, so higher bandwidth sorts first. The bandwidth is read live, so
		// the order can change between calls.
		int comparison = Float.compare(
				((WRR_PScheduler)o).getBandwidth(),
				this.getBandwidth()
				);
		return comparison;
	}

	/**
	 * The time of the last sendNewSchedule, or of the last reset if nothing has been sent since.
	 */
	public long getLastSentTime() {
		return start_timestamp;
	}
}
