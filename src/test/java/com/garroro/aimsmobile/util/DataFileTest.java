/*
 * Tests DataFile on files with a markup header of typed, fixed-width columns followed by one text
 * line per record. A helper writes such a file in UTF-16LE with an int key and a string column.
 * The tests check typed field reads, keyed selects including duplicate and missing keys, a header
 * written from code that then takes inserts in key order, and that repeated selects and inserts
 * release their files.
 */
package com.garroro.aimsmobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataFileTest {
    /** A UTF-16LE data file keyed by ID (int, 4 wide) with NAME (string, 6 wide), sorted by ID. */
    static DataFile write(String... rows) throws Exception {
        // A fresh temp file per call, so tests never share records.
        File file = Files.createTempFile("data", ".dat").toFile();
        // The header names the key column "id" while the assertions read it as "ID"; each record
        // line is 10 characters, 4 for the key then 6 for the name.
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
        // Rows: key 1 with a name, key 2 with a blank name, and a blank key with a name.
        DataFile file = write("   1ALPHA ", "   2      ", "    BETA  ");
        DataFile.DataFileTable table = file.Select();
        assertEquals(3, file.getNumRecords());
        assertEquals(1, table.rows[0].getField("ID").getValue());
        assertEquals("ALPHA", table.rows[0].getField("NAME").getValue());
        // An all-blank string column reads as "", not null.
        assertEquals("", table.rows[1].getField("NAME").getValue());
        // An all-blank int column reads as null.
        assertNull(table.rows[2].getField("ID").getValue());
    }

    @Test
    public void keyedSelectFindsEveryRowWithTheKeyAndNothingForAMissingKey() throws Exception {
        // Keys in ascending order with key 3 repeated; 4 falls in a gap, and 1 and 9 are the first
        // and last keys.
        DataFile file = write("   1A     ", "   3B     ", "   3C     ", "   3D     ", "   5E     ", "   8F     ", "   9G     ");
        assertArrayEquals(new Object[] { "B", "C", "D" }, file.Select(3, "NAME"));
        assertArrayEquals(new Object[] { "A" }, file.Select(1, "NAME"));
        assertArrayEquals(new Object[] { "G" }, file.Select(9, "NAME"));
        // A missing key yields a table with no rows.
        assertEquals(0, file.Select(4).rows.length);
    }

    @Test
    public void aWrittenHeaderTakesInsertedRecordsWithADecimalInKeyOrder() throws Exception {
        File path = Files.createTempFile("data", ".dat").toFile();
        // The temp file is removed so DataFile starts with no file and WriteHeader creates it.
        path.delete();
        DataFile file = new DataFile(path);
        file.WriteHeader(new DataFile.DataColumn[] { new DataFile.DataColumn("ID", Integer.class, 0), new DataFile.DataColumn("AMOUNT", Double.class, 0) });
        // Inserted as 5 then 2; a new DataFile read back lists 2 first, so inserts keep key order.
        file.InsertRecord(5, row(5, "12.5"));
        file.InsertRecord(2, row(2, "3"));
        DataFile.DataFileTable table = new DataFile(path).Select();
        assertEquals(2, table.rows[0].getField("ID").getValue());
        assertEquals(5, table.rows[1].getField("ID").getValue());
        // The Double column reads back as a BigDecimal, here 12.5.
        assertEquals(new BigDecimal("12.5"), table.rows[1].getField("AMOUNT").getValue());
    }

    @Test
    public void selectsAndInsertsLeaveNoFileOpen() throws Exception {
        DataFile file = write("   1A     ", "   3B     ");
        // /proc/self/fd lists the process's open descriptors, so its length before and after
        // counts descriptors left open.
        File descriptors = new File("/proc/self/fd");
        int open = descriptors.list().length;
        for (int i = 0; i < 20; i++) {
            file.Select();
            file.Select(3);
            file.Select(4);
            file.InsertRecord(7, row(7, "X"));
        }
        // 80 operations may leave fewer than 10 new descriptors, a margin for unrelated ones.
        assertTrue(descriptors.list().length - open < 10);
    }

    private static DataFile.DataFileRow row(int id, String second) {
        HashMap<String, DataFile.DataFileField> fields = new HashMap<>();
        fields.put("ID", new DataFile.DataFileField("ID", id));
        fields.put("AMOUNT", new DataFile.DataFileField("AMOUNT", second));
        // The row holds both AMOUNT and NAME, so the same row fits either header used here.
        fields.put("NAME", new DataFile.DataFileField("NAME", second));
        return new DataFile.DataFileRow(fields);
    }
}
