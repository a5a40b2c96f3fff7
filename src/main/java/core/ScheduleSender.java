/*
 * Runnable that, when run, passes its stored ScheduleMsg to the given WRR_PScheduler's
 * sendNewSchedule.
 */
package core;

import util.msg.ScheduleMsg;

class ScheduleSender implements Runnable{
	
	ScheduleMsg msg;
	WRR_PScheduler ps;
	public ScheduleSender(WRR_PScheduler ps, ScheduleMsg msg){
		this.ps = ps;
		this.msg = msg;
	}
	public void run(){
		this.ps.sendNewSchedule(this.msg);
	}
}
