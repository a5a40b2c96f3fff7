/*
 * Writes a seven-row AS-number table to geo/GeoIPASNum2.csv under the working directory, then
 * checks that GetASNum finds the AS number of the range that holds an address and gives null for
 * addresses that fall in no range. A second instance is checked against the same file, with an
 * address below every row.
 */
package geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class GetASNumTest {
    @Test
    public void rangeAtTheSearchMidpointIsFoundAndAnAddressInNoRangeIsNot() throws Exception {
        // seven rows: the binary search's first midpoint (index 3) holds 203.0.113.128-255
        new File("geo").mkdirs();
        // Each row is start, end and a quoted "ASnumber name", with the bounds as unsigned 32-bit
        // integers.
        try (FileWriter csv = new FileWriter("geo/GeoIPASNum2.csv")) {
            csv.write("3221225984,3221226239,\"AS64496 TEST-NET-1\"\n"
                    + "3325256704,3325256959,\"AS64497 TEST-NET-2\"\n"
                    + "3405803776,3405803903,\"AS64498 LOW\"\n"
                    + "3405803904,3405804031,\"AS65002 TARGET\"\n"
                    + "3489660928,3489661183,\"AS64500 HIGH-1\"\n"
                    + "3506438144,3506438399,\"AS64501 HIGH-2\"\n"
                    + "3523215360,3523215615,\"AS64502 HIGH-3\"\n");
        }
        GetASNum asNum = new GetASNum();
        assertEquals("65002", asNum.search(asNum.ipToLong("203.0.113.163")));
        assertNull(asNum.search(asNum.ipToLong("10.0.0.1")));
        // a second instance reads the same rows into its own table
        GetASNum again = new GetASNum();
        assertEquals("65002", again.search(again.ipToLong("203.0.113.163")));
        // 0 lies below every row, the lowest possible address.
        assertNull(again.search(again.ipToLong("0.0.0.0")));
    }
}
