/*
 * Records one hop's distance and round-trip time seen from this peer for a media file, formatted
 * as a pipe-separated line.
 */
package core;

import util.FileId;
import util.Peer;

class PingResult
{
	public Peer hop;
	public float hop_dist;
	public float rtt;
	public Peer self;
	public FileId media;
	public static PingResult NULL_PR = new PingResult();
	
	public String toString()
	{
		return (this.media.toString() 	+ " | " + 
				this.self.get_ip_string() + " | " + 
				this.hop.get_ip_string() 	+ " | " + 
				this.hop.get_ip_string() 	+ " | " + 
				this.hop_dist 		+ " | " + 
				this.rtt);
	}
}
