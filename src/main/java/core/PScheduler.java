package core;

import util.Piece;
import util.msg.ScheduleMsg;

/**
 * Contract for piece schedulers: send timing, schedule sending, counters, rescheduling and warm-up
 * state.
 */
public abstract class PScheduler
{
	/*
	 * Methods that must be overridden by any scheduler implementation
	 */
	public abstract long getLastSentTime();
	public abstract void sendNewSchedule(ScheduleMsg msg);
	public abstract void resetCounters();
	public abstract boolean needReschedule(Piece p);
	public abstract boolean is_warming_up();
}
