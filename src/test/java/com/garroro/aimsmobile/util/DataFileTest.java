package com.garroro.aimsmobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataFileTest {
    /** A UTF-16LE data file keyed by ID (int, 4 wide) with NAME (string, 6 wide), sorted by ID. */
    static DataFile write(String... rows) throws Exception {
        File file = Files.createTempFile("data", ".dat").toFile();
        StringBuilder text = new StringBuilder("<header>\r\n<columns>\r\n"
                + "<column name=\"id\" type=\"int\" length=\"4\"/>\r\n"
                + "<column name=\"NAME\" type=\"string\" length=\"6\"/>\r\n</columns>\r\n</header>\r\n");
        for (String row : rows) {
            text.append(row).append("\r\n");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_16LE));
        }
        return new DataFile(file);
    }

    @Test
    public void readsTypedColumnsFromFixedWidthRecords() throws Exception {
        DataFile file = write("   1ALPHA ", "   2      ", "    BETA  ");
        DataFile.DataFileTable table = file.Select();
        assertEquals(3, file.getNumRecords());
        assertEquals(1, table.rows[0].getField("ID").getValue());
        assertEquals("ALPHA", table.rows[0].getField("NAME").getValue());
        assertEquals("", table.rows[1].getField("NAME").getValue());
        assertNull(table.rows[2].getField("ID").getValue());
    }

    @Test
    public void keyedSelectFindsEveryRowWithTheKeyAndNothingForAMissingKey() throws Exception {
        DataFile file = write("   1A     ", "   3B     ", "   3C     ", "   3D     ", "   5E     ", "   8F     ", "   9G     ");
        assertArrayEquals(new Object[] { "B", "C", "D" }, file.Select(3, "NAME"));
        assertArrayEquals(new Object[] { "A" }, file.Select(1, "NAME"));
        assertArrayEquals(new Object[] { "G" }, file.Select(9, "NAME"));
        assertEquals(0, file.Select(4).rows.length);
    }
}
