/*
 * Writes a Double and a Double[] into entry "1" of a new XML file with XmlDataFile.WriteEntry. A
 * separate XmlDataFile then reads the file and must give both back as Double values, not text.
 */
package com.garroro.aimsmobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlDataFileTest {
    @Test
    public void doublesWrittenToAnEntryReadBackAsDoubles() throws Exception {
        File file = Files.createTempFile("entries", ".xml").toFile();
        // WriteEntry starts from a missing file, not an empty one.
        file.delete();
        HashMap<String, Object> data = new HashMap<>();
        data.put("RATE", 2.5);
        data.put("RATES", new Double[] { 1.5, 3.0 });
        XmlDataFile.WriteEntry(file, "1", data);
        XmlDataFile read = new XmlDataFile(file);
        read.ReadFile();
        // The boxed 2.5 makes this an Object comparison. It passes only if the value read back is
        // a Double equal to 2.5.
        assertEquals(2.5, read.getValue("1").get("RATE"));
        assertArrayEquals(new Double[] { 1.5, 3.0 }, (Double[]) read.getValue("1").get("RATES"));
    }
}
