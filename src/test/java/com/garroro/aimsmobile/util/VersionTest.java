/*
 * Writes a fixed-width AIMSSettings data file, with or without a VERSION row, then checks
 * Version.isGreaterThanOrEqual against it. Each test calls serverVersion before building any
 * Version. The second test rewrites the file between checks, so each rewrite must be seen by the
 * next new Version.
 */
package com.garroro.aimsmobile.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    /** AIMSSettings.dat as the tickdown brings it, with the server's VERSION row when given. */
    static void serverVersion(String version) throws Exception {
        File file = DataFiles.AIMSSettings.getFile();
        file.getParentFile().mkdirs();
        // The header declares columns 12, 4 and 12 characters wide. The format strings below pad
        // each row to 28 characters to match.
        StringBuilder text = new StringBuilder("<header>\r\n<columns>\r\n"
                + "<column name=\"CODE\" type=\"string\" length=\"12\"/>\r\n"
                + "<column name=\"DESCRIPTION\" type=\"string\" length=\"4\"/>\r\n"
                + "<column name=\"VALUE\" type=\"string\" length=\"12\"/>\r\n</columns>\r\n</header>\r\n");
        text.append(String.format("%-12s%-4s%-12s\r\n", "DEFAULT_CITY", "", "Springfield"));
        // With null, the second row is ZONE with an empty value, so the file has no VERSION row at
        // all.
        text.append(String.format("%-12s%-4s%-12s\r\n", version == null ? "ZONE" : "VERSION", "", version == null ? "" : version));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // UTF_16LE gives little-endian bytes with no byte-order mark.
            out.write(text.toString().getBytes(StandardCharsets.UTF_16LE));
        }
        // The refresh follows the write. A test that rewrites the file expects the new version to
        // hold from the next check on.
        DataFiles.AIMSSettings.RefreshFile();
    }

    @Test
    public void comparesNumberByNumber() throws Exception {
        serverVersion("9.0.26.101");
        // The check compares number by number, not as text. The third numbers are 26 and 7, and 26
        // > 7, so this holds although "26" sorts before "7".
        assertTrue(new Version().isGreaterThanOrEqual("9.0.7.5"));
        assertTrue(new Version().isGreaterThanOrEqual("9.0.26.99"));
        assertTrue(new Version().isGreaterThanOrEqual("9.0.26.101"));
        assertFalse(new Version().isGreaterThanOrEqual("9.0.27.1"));
        assertFalse(new Version().isGreaterThanOrEqual("10.0.0.0"));
    }

    @Test
    public void twoArgumentFormHoldsOnTheFirstBranchFromItsMinimumAndEverywhereFromTheSecond() throws Exception {
        serverVersion("9.0.34.20");
        assertTrue(new Version().isGreaterThanOrEqual("9.0.34.14", "9.0.35.13"));
        assertFalse(new Version().isGreaterThanOrEqual("9.0.34.21", "9.0.35.14"));
        serverVersion("9.0.35.12");
        assertFalse(new Version().isGreaterThanOrEqual("9.0.34.14", "9.0.35.13"));
        serverVersion("9.0.36.1");
        assertTrue(new Version().isGreaterThanOrEqual("9.0.34.14", "9.0.35.13"));
    }

    @Test
    public void anUnknownServerVersionIsTooOld() throws Exception {
        serverVersion(null);
        assertFalse(new Version().isGreaterThanOrEqual("8.0.73.64"));
    }
}
