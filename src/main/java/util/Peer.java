/*
 * Holds a node's public, private and TCP socket addresses. The shorter constructors fill in the
 * missing addresses from the one given, so a single address makes all three equal. Equality,
 * hashing and clone cover all three addresses.
 */
package util;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Basic information about a node. Each peer has public, private socket address
 * pair.
 */
public class Peer implements Serializable, Cloneable {
	/** size of serialized object <b>in bytes</b> */
	public static final int SIZE_OF_PEER = 18;
	/** Public socket address associated with this peer */
	private InetSocketAddress pubAddr;
	/** Private socket address associated with this peer */
	private InetSocketAddress priAddr;
	/** TCP socket address associated with this peer */
	private InetSocketAddress tcpAddr;
	
	/**
	 * Constructor
	 * 
	 * @param inet_addr
	 *            internet address
	 * @param port
	 *            port number
	 */
	public Peer(InetAddress inet_addr, int port) {
		this(new InetSocketAddress(inet_addr, port));
	}

	public Peer(InetSocketAddress tcpAddr) {
		this(tcpAddr, tcpAddr);
	}

	public Peer(InetSocketAddress pubAddr, InetSocketAddress priAddr) {
		this(pubAddr, priAddr, pubAddr);
	}
	public Peer(InetSocketAddress pubAddr, InetSocketAddress priAddr, InetSocketAddress tcpAddr) {
		this.pubAddr = pubAddr;
		this.priAddr = priAddr;
		this.tcpAddr = tcpAddr;
	}

	public InetSocketAddress getPubAddr() {
		return pubAddr;
	}

	public InetSocketAddress getPriAddr() {
		return priAddr;
	}
	
	public InetSocketAddress getTcpAddr() {
		return tcpAddr;
	}

	public void setPubAddr(InetSocketAddress pubAddr) {
		this.pubAddr = pubAddr;
		this.tcpAddr = new InetSocketAddress(pubAddr.getAddress(), tcpAddr.getPort());
	}
	
	public void setPriAddr(InetSocketAddress priAddr) {
		this.priAddr = priAddr;
	}
	/**
	 * Unlike setPubAddr, this leaves the public address unchanged, so the two addresses can end up
	 * with different IPs.
	 */
	public void setTcpAddr(InetSocketAddress tcpAddr) {
		this.tcpAddr = tcpAddr;
	}
	@Override
	public final boolean equals(Object object) {
		if (this == object) return true;
		if (!(object instanceof Peer))return false;
		Peer peer = (Peer) object;
		// All three addresses must match, so two peers with the same public address but different
		// private or TCP ports are not equal.
		return (this.pubAddr.equals(peer.pubAddr) && this.priAddr.equals(peer.priAddr) && this.tcpAddr.equals(peer.tcpAddr));
	}

	@Override
	public final int hashCode() {
		int result = 23;
		result = HashCodeUtil.hash(result, this.pubAddr);
		result = HashCodeUtil.hash(result, this.priAddr);
		result = HashCodeUtil.hash(result, this.tcpAddr);
		return result;
	}
	@Override
	public Object clone(){
		// The copy points to the same InetSocketAddress objects. These are immutable, and the
		// setters replace references, so changing one peer does not change the other.
		return new Peer(this.getPubAddr(), this.getPriAddr(), this.getTcpAddr());
	}
	
	@Override
	public String toString(){
		return "Peer="
		+ "[public endpoint="+this.pubAddr.toString()+"],"
		+ "[private endpoint="+this.priAddr.toString()+"],"
		+ "[TCP endpoint="+this.tcpAddr.toString()+"]";
	}
	public boolean isNATed(){
		return !this.pubAddr.equals(this.priAddr);
	}
	public String get_ip_string(){
		return pubAddr.getAddress().getHostAddress();
	}
}
