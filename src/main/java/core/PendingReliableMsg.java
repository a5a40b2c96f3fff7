/*
 * Pairs a message with an integer retry counter.
 */
package core;

import util.msg.Msg;

class PendingReliableMsg
{
	public Msg msg;
	public int retries;
}
