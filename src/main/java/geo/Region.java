package geo;

/**
 * Encapsulates the details of a GeoIP Country/Region for a particular IP
 * address.
 * 
 */

public class Region {

	/** country code */
	public String countryCode;

	/** country name, e.g. United States */
	public String countryName;

	/** region within the country, e.g. New York */
	public String region;
}
