/*
 * Reads the host's network interfaces through NetworkInterface. toString prints every interface
 * with its addresses, getLocalIP picks a local IPv4 address, and check tests whether an address
 * belongs to this host. Both lookups skip loopback, multicast and non-IPv4 addresses.
 */
package util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class InetLister {
	@Override
	public String toString() {
		String lst = "";
		try{
			for (Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces(); nifs.hasMoreElements(); ) {
				NetworkInterface nif = nifs.nextElement();
				// Each interface prints as "name : [addr1,addr2]", with nothing between
				// interfaces; commas appear only between addresses.
				lst += nif.getName() + " : [";
				
				for (Enumeration<InetAddress> inet_addrs = nif.getInetAddresses(); inet_addrs.hasMoreElements(); ) {
					InetAddress inet_addr = inet_addrs.nextElement();
					lst += inet_addr.toString();
					if (inet_addrs.hasMoreElements()) lst += ",";
				}
				
				lst += "]";
			}
		} catch(SocketException se) {
			// On failure the partial listing is thrown away and only the error text is returned.
			lst = "no interface found: " + se;
		}
		return lst;
	}
	
	public static InetAddress getLocalIP() throws UnknownHostException {
		InetAddress rtn = null;
		try{
			// the last matching IPv4 address wins
			for(Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces(); nifs.hasMoreElements(); ) {
				NetworkInterface nif = nifs.nextElement();
				
				for (Enumeration<InetAddress> inet_addrs = nif.getInetAddresses(); inet_addrs.hasMoreElements(); ) {
					InetAddress inet_addr = inet_addrs.nextElement();
					if( !inet_addr.isLoopbackAddress() && !inet_addr.isMulticastAddress() && inet_addr instanceof Inet4Address ) {
						rtn = inet_addr;
					}
				}
			}
		} catch(SocketException se) {
			// cannot use network interface info, use Java _DEFAULT_ method
			rtn = InetAddress.getLocalHost();
		}
		// A null here means the interfaces could be read but none had a qualifying address. The
		// getLocalHost fallback runs only when the enumeration itself fails.
		if (rtn != null) return rtn;
		else {
			throw new UnknownHostException("cannot identify local IP address");
		}
	}
	
	public static boolean check(InetAddress addr){
		try{
			for(Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces(); nifs.hasMoreElements(); ) {
				NetworkInterface nif = nifs.nextElement();
				
				for (Enumeration<InetAddress> inet_addrs = nif.getInetAddresses(); inet_addrs.hasMoreElements(); ) {
					InetAddress inet_addr = inet_addrs.nextElement();
					if( !inet_addr.isLoopbackAddress() 
							&&	!inet_addr.isMulticastAddress() 
							&& inet_addr instanceof Inet4Address 
							&& inet_addr.equals(addr)) return true;
				}
			}
		} catch(SocketException se) {
			// A failure to enumerate interfaces is reported as no match rather than as an
			// exception.
			return false;
		}
		
		return false;
	}
}
