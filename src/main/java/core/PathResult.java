/*
 * Holds the hops measured on a path from this peer to a destination for one media file. toString
 * prints one pipe-separated line per hop, and an empty path gives an empty string.
 */
package core;

import java.util.Vector;

import util.FileId;
import util.Peer;

class PathResult
{
	public Peer dst;
	public Peer self;
	public FileId media;
	public Vector<PingResult> path;
	public static PathResult NULL_PR = new PathResult(null);
	
	public PathResult(Peer dst)
	{
		this.dst = dst;
		path = new Vector<PingResult>();
	}
	
	public String toString()
	{
		String s = new String();
		for (int i = 0; i < path.size(); i++)
		{
			PingResult pr = path.get(i);
			// self and media must be set before any hop is formatted.
			s += (this.media.toString()		+ " | " + 
					this.self.get_ip_string() + " | " + 
					this.dst.get_ip_string() 	+ " | " + 
					pr.hop.get_ip_string() 	+ " | " + 
					pr.hop_dist 		+ " | " + 
					pr.rtt);
			if (i != path.size()-1)
				s += "\n";
		}
		return s;
	}
}
