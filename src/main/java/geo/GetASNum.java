package geo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Maps IPv4 addresses to autonomous system numbers using the GeoIP ASN
 * CSV table.
 * 
 */
public class GetASNum {

	/**
	 * Capacity of the range arrays. The CSV must not have more lines than this.
	 */
	public static int SIZE = 107607;

	public int counter = 0;

	long start[] = new long[SIZE];

	long end[] = new long[SIZE];

	static String lastRead = null;

	ArrayList ASNames = new ArrayList();

	/** Initialize the instance of this class **/
	public GetASNum() {
		/* CSV file saved in the geo directory called GeoIPASNum2.csv */
		this.loadFromFile("geo/GeoIPASNum2.csv");
	}
	
	

	/** Looks up a sample address and prints its AS number **/
	public static void main(String args[]) {
		GetASNum getASNum = new GetASNum();
		String s = getASNum.search(getASNum.ipToLong("203.0.113.163"));
		System.out.println(s);
	}

	/**
	 * loads the data from the CSV file specified
	 * 
	 * @param file
	 *            is the name of the CSV file
	 * 
	 */
	public void loadFromFile(String file) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String text = null;
			while ((text = reader.readLine()) != null) {
				processLine(text);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * This processes each line inside the CSV file.
	 * 
	 * @param text
	 *            is the line of text
	 */
	public void processLine(String text) {
		// Groups 1 and 2 are the range start and end. Group 3 is the digits after "AS". Lines that
		// do not match are skipped.
		String RegexIcp = ".*?(\\d+).*?,.*?(\\d+).*?,.*?\"AS(\\d+).*";
		Pattern pIP = Pattern.compile(RegexIcp);
		Matcher mIp = pIP.matcher(text);
		try {
			mIp.find();

			if (mIp.matches()) {
				start[counter] = Long.parseLong(mIp.group(1));
				end[counter] = Long.parseLong(mIp.group(2));
				ASNames.add(mIp.group(3));
				counter++;
			} else {
				System.out.println("Could not match");
			}
		} catch (Exception e) {
			System.out.println("Exception: " + e.getMessage());
			System.out.println(text);
			System.out.println("|" + mIp.group(1) + "|");
			e.printStackTrace();
			// Any parse failure ends the whole process.
			System.exit(1);
		}

	}

	/**
	 * This converts a dotted IPv4 address into its numeric value.
	 * 
	 * @param ip
	 *            is the IP Address to convert
	 * @return Returns the address as a long, -1 if it does not match, 0 if
	 *         it cannot be parsed
	 */
	public long ipToLong(String ip) {
		String RegexIcp = ".*?(\\d+).(\\d+).(\\d+).(\\d+).*";
		long ipLong=0;
		try 
		{
			Pattern pIP = Pattern.compile(RegexIcp);
		
			Matcher mIp = pIP.matcher(ip);
	
			mIp.find();
	
			if (mIp.matches()) 
			{
				ipLong = 16777216L * Integer.parseInt(mIp.group(1)) + 65536L * Integer.parseInt(mIp.group(2))
					 + 256L * Integer.parseInt(mIp.group(3)) + Integer.parseInt(mIp.group(4));
			}
			else
			{
					System.out.println("Bad IP address: ");
					ipLong = -1;
			}
		}
		catch(Exception e) {
			// unparsable addresses yield 0
		}
		return (ipLong);
	}

	/**
	 * This searches the loaded ranges for the given numeric IP address
	 * 
	 * @param ip
	 *            is the IP address as a non-negative long
	 * @return Returns the Autonomous System Number of the matching range, or
	 *         null
	 */
	public String search(long ip) {
		int initial, ending, mid;
		// ipToLong's -1 for a bad address lands here and throws, so callers must check it first.
		if (start.length < 1 || ip < 0) {
			throw new IllegalArgumentException("Bad Arguments...");
		}
		initial = 0;
		// Only loaded rows are searched. Rows must be ascending by start and must not overlap.
		ending = counter - 1;
		while (initial <= ending) {
			// Windows of 6 or fewer rows are scanned linearly.
			if ((ending - initial) <= 5) {
				return this.searchLinear(initial, ending, ip);
			} else {
				mid = (initial + ending) / 2;
				if (ip < start[mid]) {
					ending = mid - 1;
				}
				else if (ip <= end[mid]) {
					return mid < ASNames.size() ? (String) ASNames.get(mid) : null;
				} else {
					initial = mid + 1;
				}
			}
		}
		return (null);
	}

	/**
	 * This searches the ranges linearly.
	 * 
	 * @param initial
	 *            is the initial search position
	 * @param ending
	 *            is the last search position
	 * @param ip
	 *            is the numeric IP address to find
	 * @return Returns the Autonomous System Number of the matching range, or
	 *         null
	 */
	public String searchLinear(int initial, int ending, long ip) {
		int i;
		for (i = initial; i <= ending; i++) {
			if (ip >= start[i] && ip <= end[i]) {
				return ((String) ASNames.get(i));
			}
		}
		return null;
	}

}
