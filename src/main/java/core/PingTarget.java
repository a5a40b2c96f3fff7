/*
 * A queued probe job: peers to ping, the media they relate to, and whether to trace paths too.
 */
package core;

import util.FileId;
import util.Peer;

class PingTarget {

  public util.FileId media;
  public Peer[] peers;
  public boolean path;
  
}
