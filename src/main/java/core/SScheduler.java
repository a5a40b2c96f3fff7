/*
 * Scheduler contract: reschedule with a boolean flag, finalize schedules, shut down.
 */
package core;

public interface SScheduler{
	public void reschedule(boolean to_broadcast_this_schedule);
	public void set_final_schedules();
	public void shutdown();
}
