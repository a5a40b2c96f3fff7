package util;

/**
 * Observer interface for heartbeat messages. Should be implemented by a class
 * which wishes to receive heartbeat messages, and register itself with
 * corresponding process.
 * 
 * @see HeartBeatSender
 * @see HeartBeatGen
 */
public interface HeartBeatObserver {
	/**
	 * Called on the heart beat timer thread after nothing has been seen for hbg_timeout ms.
	 */
	public void recover();
}
