/*
 * Holds one peer's row data for the history peer table: duration, bytes transferred, an active
 * flag and a country label with a flag icon. The constructor resolves the country once, from the
 * peer's public address, through a GeoIP lookup and keeps the result as a JLabel. Equality and
 * hashing depend only on the peer.
 */
package ui;

import com.maxmind.geoip.Country;
import com.maxmind.geoip.LookupService;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import util.Peer;

/**
 * Peer information used as a row item in the history peer table.
 */
public class PeerItem implements Serializable {

	/**
	 * Shared by all instances and opened on the first construction from a path relative to the
	 * working directory; being static, it is not serialized with items.
	 */
	private static LookupService geoip_service = null;
	private Peer peer;
	private JLabel country;
	private Long durTime;
	private Long transferSize;
	private boolean active;

	public PeerItem(Peer _peer, long _session_dur_time,
			long _session_transfer_size, boolean _active) {
		peer = _peer;
		durTime = new Long(_session_dur_time);
		transferSize = new Long(_session_transfer_size);
		active = _active;

		try {
			if (geoip_service == null)
				geoip_service = new LookupService("geo/GeoIP.dat");
			Country country_obj = geoip_service.getCountry(peer.getPubAddr()
					.getAddress());
			String country_name = country_obj.getName();
			String country_code = country_obj.getCode();
			URL flag_icon = getClass().getResource(
					"/resources/flags/" + country_code.toLowerCase() + ".png");
			if (flag_icon != null)
				country = new JLabel(country_name, new ImageIcon(flag_icon,
						country_name), JLabel.LEFT);
			else
				// use default flag if corresponding image is not found
				country = new JLabel(country_name, new ImageIcon(getClass()
						.getResource("/resources/flags/unknown.gif"),
						country_name), JLabel.LEFT);
			country.setOpaque(true);
		} catch (IOException ex) {
			String country_name = "Unknown";
			country = new JLabel(country_name, new ImageIcon(getClass()
					.getResource("/resources/flags/unknown.gif"), country_name),
					JLabel.LEFT);
		}
	}

	/*
	 * Two items are equal when they refer to the same peer
	 */
	@Override
	public final boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (!(obj instanceof PeerItem))
			return false;

		PeerItem other = (PeerItem) obj;
		// Duration, size and active state are ignored, so two items for the same peer count as
		// equal in Vector lookups.
		return peer.equals(other.peer);
	}

	@Override
	public final int hashCode() {
		return peer.hashCode();
	}

	public Peer getPeer() {
		return peer;
	}

	public JLabel getCountry() {
		return country;
	}

	public void setActive() {
		active = true;
	}

	public void clrActive() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public void setDurTime(long _session_dur_time) {
		durTime = new Long(_session_dur_time);
	}

	public Long getDurTime() {
		return durTime;
	}

	public void setTransferSize(long _session_transfer_size) {
		transferSize = new Long(_session_transfer_size);
	}

	public Long getTransferSize() {
		return transferSize;
	}

}
