/*
 * Stores keyed records in an append-only XML file made of bare object elements, each holding typed
 * field elements, and loads them back into an in-memory map. Writers append either a full record
 * built by MarshallDataEntry or a removal marker, and never rewrite earlier content. ReadFile
 * parses the file wrapped in a synthetic root tag and merges records field by field, so later
 * records override earlier ones, while a removal marker drops the id. ReadFile remembers the file
 * length, so a later call parses only the bytes appended since, and it then clears the cached
 * highest id and sorted keys. The SAX listeners in ReadXML share the static field_name, field_type
 * and entry as parse state.
 */
package com.garroro.aimsmobile.util;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class XmlDataFile {

    private final static String FILE_OBJECT_TAG = "object";
    private final static String FILE_OBJECT_SORT_BEFORE_KEY_ATTRIBUTE = "sort_before_key";
    private final static String FILE_OBJECT_REMOVE_ATTRIBUTE = "remove";
    private final static String FILE_OBJECT_ID_ATTRIBUTE = "id";
    private final static String FILE_FIELD_TAG = "field";
    private final static String FILE_FIELD_TYPE_ATTRIBUTE = "type";
    private final static String FILE_FIELD_TYPE_STRING = "string";
    private final static String FILE_FIELD_TYPE_STRING_ARRAY = "string_array";
    private final static String FILE_FIELD_TYPE_INT = "int";
    private final static String FILE_FIELD_TYPE_INT_ARRAY = "int_array";
    private final static String FILE_FIELD_TYPE_DECIMAL = "decimal";
    private final static String FILE_FIELD_TYPE_DECIMAL_ARRAY = "decimal_array";
    private final static String FILE_FIELD_TYPE_LONG = "long";
    private final static String FILE_FIELD_TYPE_LONG_ARRAY = "long_array";
    private final static String FILE_FIELD_TYPE_DOUBLE = "double";
    private final static String FILE_FIELD_TYPE_DOUBLE_ARRAY = "double_array";
    private final static String FILE_FIELD_TYPE_BOOL = "bool";
    private final static String FILE_FIELD_TYPE_BOOL_ARRAY = "bool_array";
    private final static String FILE_FIELD_TYPE_DATETIME = "datetime";
    private final static String FILE_FIELD_TYPE_DATETIME_ARRAY = "datetime_array";
    private final static String FILE_FIELD_TYPE_TIMESPAN = "timespan";
    private final static String FILE_FIELD_TYPE_TIMESPAN_ARRAY = "timespan_array";
    private final static String FILE_FIELD_NAME_ATTRIBUTE = "name";
    /**
     * Dates are written and read with this pattern in the default locale and time zone, so
     * milliseconds and zone are not kept: 10:15:30.250 comes back as 10:15:30.000, and a reader in
     * another time zone gets a shifted instant.
     */
    private final static String DATE_FIELD_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * String.split treats this as a regular expression; ";" has no special meaning there, so it
     * splits on literal semicolons, and trailing empty pieces are dropped.
     */
    private final static String ARRAY_SEPERATOR = ";"; // Seperate the items in an array using this character


    /**
     * Name and declared type of the field element currently open, set when it starts and read when
     * its text ends; static, so shared by every instance and every ReadXML call.
     */
    private static String field_name;
    private static String field_type;
    /**
     * The record being built for the object element currently open; after each stored object or
     * removal marker it is reset to a blank DataEntry with null id and null map, which the end
     * listener skips.
     */
    private static DataEntry entry;

    private File file = null;
    /**
     * Byte count of the file already parsed; ReadFile skips this many bytes so only newly appended
     * objects are read, which relies on the file only growing by appends.
     */
    private long last_read_position = 0;
    /**
     * Id to record, merged across reads; getValue hands out the live field maps held here.
     */
    private HashMap<String, DataEntry> entries = new HashMap<>();
    /**
     * Cached result of getSortedKeys, null meaning recompute; only ReadFile clears it, and only
     * when the file length changed.
     */
    private String[] sorted_keys = null;
    /**
     * Cached result of getHighestID, null meaning recompute; cleared at the start of every
     * ReadFile and again when the length changed.
     */
    private String highest_id = null;

    /**
     * The file need not exist yet; nothing is read until ReadFile.
     */
    public XmlDataFile(File file){

        this.file = file;
    }

    /**
     * One record: its id, an optional id of the record it should sort before, and a field map
     * whose values are written according to their runtime class by MarshallDataEntry.
     */
    public static class DataEntry{

        private final String id;
        private final String before_id;
        private final HashMap<String,Object> data;

        public String getId() {
            return id;
        }
        public String getBeforeId(){
            return before_id;
        }
        public HashMap<String, Object> getData() {
            return data;
        }

        /**
         * Keeps the caller's map itself, so later setValue calls also change the caller's map.
         */
        public DataEntry(String id, HashMap<String,Object> data){
            this.id = id;
            this.before_id = null;
            this.data = data;
        }
        public DataEntry(String id, String before_id, HashMap<String,Object> data){
            this.id = id;
            this.before_id = before_id;
            this.data = data;
        }

        /**
         * Returns null both for a missing key and for a field stored as null; ContainsKey tells
         * them apart.
         */
        public Object getValue(String key){

            return data.get(key);
        }
        public void setValue(String key, Object value){

            data.put(key, value);
        }

        public int getCount(){

            return data.size();
        }

        public Set<String> getKeys(){

            return data.keySet();
        }

        public boolean ContainsKey(String key){

            return data.containsKey(key);
        }
    }

    /**
     * Parses the whole file from the start into a fresh map, not the instance map, and returns
     * what that map holds for single_id_to_read, or null when it holds nothing. With
     * include_if_deleted true, removal markers do not drop ids. The three checked failures are
     * rethrown as DataFileException carrying only the message.
     */
    private static DataEntry ReadSingleID(File file, final String single_id_to_read, boolean include_if_deleted) throws DataFileException {

        try {

            FileInputStream inStream = new FileInputStream(file);
            HashMap<String, DataEntry> entries = new HashMap<>();

            ReadXML(inStream, single_id_to_read, include_if_deleted, null, entries);

            return entries.get(single_id_to_read);
        }
        catch (FileNotFoundException ex){

            throw new DataFileException(ex.getMessage());
        }
        catch (IOException ex){

            throw new DataFileException(ex.getMessage());
        }
        catch (SAXException ex){

            throw new DataFileException(ex.getMessage());
        }
    }

    /**
     * Runs a SAX parse over the stream and applies each object element to entries in place: new
     * ids are added, known ids get their fields overwritten one at a time, and removal markers
     * delete the id unless include_if_deleted is set. When limit_to_fields is not null, only the
     * named fields are stored. The caller decides whether entries is the instance map or a fresh
     * one.
     */
    private static void ReadXML(InputStream file, final String single_id_to_read, final boolean include_if_deleted, final String[] limit_to_fields, final HashMap<String,DataEntry> entries) throws IOException, SAXException {

        // Create individual input streams for the starting and ending element tags so we can easily prepend and append them around
        // the actual XML raw data.
        ByteArrayInputStream starttag = new ByteArrayInputStream("<root>".getBytes());
        ByteArrayInputStream endtag = new ByteArrayInputStream("</root>".getBytes());

        // Notes on setting up the SAX processor and handling the file input:
        // - You can only set one listener per node/element, so they must be setup outside of the loop body
        // - You take the root of the XML, specify its parent and sets the node to parse
        // - You then get a reference to the object node using getChild
        // - You setup listeners to handle the start and end of an object element
        // - Then you get a reference to the fields using getChild
        // - You set up listeners to handle the start and end of the field element
        final RootElement sax_root = new RootElement("root");
        // Listeners exist only for object elements directly under the root and field elements
        // directly under those; the android.sax tree ignores any other element.
        Element root_object = sax_root.getChild(FILE_OBJECT_TAG);

        root_object.setStartElementListener(new StartElementListener() {

            public void start(Attributes attributes) {

                // Read in the id, remove entry and sort_before_key from the entry
                String id = attributes.getValue(FILE_OBJECT_ID_ATTRIBUTE);

                // An object without an id attribute leaves entry as it was, which after a stored
                // object or a removal marker is the blank entry, so its end does nothing.
                if(id != null){

                    // If the id to read is specified, then skip the entry with that id
                    if(single_id_to_read != null && single_id_to_read.equalsIgnoreCase(id))
                        return;

                    // If the remove attribute exists and is set to true, then remove the entry from the list
                    if(!include_if_deleted && attributes.getValue(FILE_OBJECT_REMOVE_ATTRIBUTE) != null && Boolean.parseBoolean(attributes.getValue(FILE_OBJECT_REMOVE_ATTRIBUTE))) {

                        // Drops any record read so far for this id; a later object with the same
                        // id adds it back as new. Example: write x with field a, remove x, write x
                        // with only field b, and the map holds x with b alone.
                        entries.remove(id);
                        // Blank entry with a null id, so the matching end listener stores nothing.
                        entry = new DataEntry(null, null);

                        return;
                    }

                    String before_id = attributes.getValue(FILE_OBJECT_SORT_BEFORE_KEY_ATTRIBUTE);

                    entry = new DataEntry(id, before_id, new HashMap<String,Object>());
                }
            }
        });
        root_object.setEndElementListener(new EndElementListener() {

            public void end() {

                // Skips the blank entries left by removal markers.
                if(entry.id != null){

                    // Update an existing entry in the collection or add a new entry
                    if(entries.containsKey(entry.id)) {

                        // Update the existing entry with the values of each field for quick reference
                        DataEntry existing_entry = entries.get(entry.id);

                        // Field-by-field merge: fields missing from this object keep their earlier
                        // values, and the existing record keeps its before_id even if this object
                        // names another. Example: a=1,b=2 followed by b=3 leaves a=1,b=3.
                        for (String key : entry.getKeys())
                            existing_entry.setValue(key, entry.getValue(key));
                    }
                    else
                        entries.put(entry.id, entry);

                    // Create a new data entry object for the next item
                    entry = new DataEntry(null, null);
                    field_name = new String();
                    field_type = new String();
                }
            }
        });
        root_object.getChild(FILE_FIELD_TAG).setStartElementListener(new StartElementListener() {

            public void start(Attributes attributes) {

                field_name = attributes.getValue(FILE_FIELD_NAME_ATTRIBUTE);

                // A field written without a type, as MarshallDataEntry does for null values,
                // unmatched value classes and custom values whose IsNull is true, is read as a
                // string, and its empty body then becomes null in the final branch.
                if(attributes.getValue(FILE_FIELD_TYPE_ATTRIBUTE) != null)
                    field_type = attributes.getValue(FILE_FIELD_TYPE_ATTRIBUTE);
                else
                    field_type = FILE_FIELD_TYPE_STRING;

                if(field_type != null && field_name != null);
            }
        });
        root_object.getChild(FILE_FIELD_TAG).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {

                // Fields outside limit_to_fields are dropped before conversion, so a merge from a
                // limited read never touches them in existing entries. Any type without its own
                // branch below ends in the last branch and is kept as text.
                if(entry != null) {

                    // When limit_to_fields is null accept all fields, otherwise only accept fields that are specified by limit_to_fields
                    if (limit_to_fields != null && !Arrays.asList(limit_to_fields).contains(field_name))
                        return;

                    // Convert the value of the field based off of its field_type specified within the file
                    if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_INT)){

                        // A body that is not a valid int, an empty one included, throws
                        // NumberFormatException, which is not caught here.
                        entry.setValue(field_name,Integer.parseInt(body));
                    }
                    else if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_INT_ARRAY)){

                        // An empty body gives a zero-length array rather than one slot, so an
                        // empty Integer[] written by MarshallDataEntry, whose text is "", reads
                        // back with length 0.
                        if(body != null && !body.isEmpty()) {

                            String[] split = body.split(ARRAY_SEPERATOR);
                            // Slots start null, and a piece that fails to parse leaves its slot
                            // null: "1;x;3" gives {1, null, 3}. A trailing separator adds no slot,
                            // so "1;2;" gives {1, 2}.
                            Integer[] array = new Integer[split.length];

                            for (int i = 0; i < split.length; i++) {

                                try {

                                    array[i] = Integer.parseInt(split[i]);
                                }
                                catch (NumberFormatException ex) { }
                            }

                            entry.setValue(field_name, array);
                        }
                        else
                            entry.setValue(field_name, new Integer[0]);
                    }
                    else if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_DECIMAL)){

                        // BigDecimal keeps the written scale, so "12.50" comes back with two
                        // decimals; invalid text throws NumberFormatException, not caught here.
                        entry.setValue(field_name,new BigDecimal(body));
                    }
                    else if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_DECIMAL_ARRAY)){

                        // Same rules as int_array: bad pieces stay null and an empty body gives a
                        // zero-length array.
                        if(body != null && !body.isEmpty()) {

                            String[] split = body.split(ARRAY_SEPERATOR);
                            BigDecimal[] array = new BigDecimal[split.length];

                            for (int i = 0; i < split.length; i++) {

                                try {

                                    array[i] = new BigDecimal(split[i]);
                                }
                                catch (NumberFormatException ex) { }
                            }

                            entry.setValue(field_name, array);
                        }
                        else
                            entry.setValue(field_name, new BigDecimal[0]);
                    }
                    else if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_LONG)){

                        entry.setValue(field_name,Long.parseLong(body));
                    }
                    else if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_LONG_ARRAY)){

                        if(body != null && !body.isEmpty()) {

                            String[] split = body.split(ARRAY_SEPERATOR);
                            Long[] array = new Long[split.length];

                            for (int i = 0; i < split.length; i++) {

                                try {
                                    array[i] = Long.parseLong(split[i]);
                                } catch (NumberFormatException ex) {
                                }
                            }

                            entry.setValue(field_name, array);
                        }
                        else
                            entry.setValue(field_name, new Long[0]);
                    }
                    else if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_DOUBLE)){

                        // Double.parseDouble accepts every form Double.toString writes, such as
                        // "1.0E10" and "NaN", so written doubles come back with the same value.
                        entry.setValue(field_name,Double.parseDouble(body));
                    }
                    else if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_DOUBLE_ARRAY)){

                        if(body != null && !body.isEmpty()) {

                            String[] split = body.split(ARRAY_SEPERATOR);
                            Double[] array = new Double[split.length];

                            for (int i = 0; i < split.length; i++) {

                                try {
                                    array[i] = Double.parseDouble(split[i]);
                                } catch (NumberFormatException ex) {
                                }
                            }

                            entry.setValue(field_name, array);
                        }
                        else
                            entry.setValue(field_name, new Double[0]);
                    }
                    else if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_BOOL)){

                        // parseBoolean never throws: "true" in any letter case gives true, and
                        // anything else, an empty body included, gives false.
                        entry.setValue(field_name,Boolean.parseBoolean(body));
                    }
                    else if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_BOOL_ARRAY)){

                        if(body != null && !body.isEmpty()) {

                            String[] split = body.split(ARRAY_SEPERATOR);
                            Boolean[] array = new Boolean[split.length];

                            for (int i = 0; i < split.length; i++) {

                                try {
                                    // Each piece is true only if it reads "true" ignoring case, so
                                    // "TRUE;yes" gives {true, false}.
                                    array[i] = Boolean.parseBoolean(split[i]);
                                } catch (NumberFormatException ex) {
                                }
                            }

                            entry.setValue(field_name, array);
                        }
                        else
                            entry.setValue(field_name, new Boolean[0]);
                    }
                    else if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_DATETIME)){

                        try {
                            // Text that cannot be parsed leaves the field unset for this object,
                            // so a merge keeps any earlier value of it.
                            entry.setValue(field_name, new SimpleDateFormat(DATE_FIELD_FORMAT, Locale.getDefault()).parse(body));
                        }
                        catch(ParseException ex) { }
                    }
                    else if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_DATETIME_ARRAY)){

                        if(body != null && !body.isEmpty()) {

                            String[] split = body.split(ARRAY_SEPERATOR);
                            Date[] array = new Date[split.length];

                            for (int i = 0; i < split.length; i++) {

                                try {
                                    // A new formatter per piece; a piece that fails to parse
                                    // leaves its slot null.
                                    array[i] = new SimpleDateFormat(DATE_FIELD_FORMAT, Locale.getDefault()).parse(split[i]);
                                } catch (ParseException ex) {
                                    ex.getMessage().concat("");
                                }
                            }

                            entry.setValue(field_name, array);
                        }
                        else
                            entry.setValue(field_name, new Date[0]);
                    }
                    else if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_TIMESPAN) || field_type.equalsIgnoreCase(FILE_FIELD_TYPE_TIMESPAN_ARRAY)){

                        // Timespan fields are not stored
                    }
                    else if(field_type.equalsIgnoreCase(FILE_FIELD_TYPE_STRING_ARRAY)){

                        // There is no empty-body branch here: an empty body splits into one empty
                        // string, so an empty String[] written out reads back as {""}, and an
                        // element that contained ";" comes back split in two.
                        entry.setValue(field_name,body.split(ARRAY_SEPERATOR));
                    }

                    else {

                        // Empty strings are stored as null
                        if(body.isEmpty())
                            entry.setValue(field_name, null);
                        else
                            entry.setValue(field_name, body);
                    }
                }
            }
        });

        try {

            // The file holds a run of object elements with no single top element, so it is not a
            // well-formed document on its own; placing it between "<root>" and "</root>" makes it
            // one, and this still holds for partial reads that start at last_read_position.
            Vector<InputStream> streams = new Vector<>(Arrays.asList(starttag, file, endtag));
            Enumeration<InputStream> enumeration = Collections.enumeration(streams);
            SequenceInputStream seq_stream = new SequenceInputStream(enumeration);

            // Parsed as UTF-8, which matches the platform default charset the FileWriter writers
            // use on Android.
            Xml.parse(seq_stream, Xml.Encoding.UTF_8, sax_root.getContentHandler());
        }
        catch (SAXException ex){

            // Only the message is carried over into the new SAXException.
            throw new SAXException("Unable to parse XML: " + ex.getMessage());
        }
    }

    /**
     * Wraps id and the given map in a DataEntry with no before_id and appends it.
     */
    public static void WriteEntry(File file, String id, HashMap<String,Object> data) throws DataFileException {

        WriteEntry(file, new DataEntry(id, data));
    }

    /**
     * Creates missing parent directories, then appends the marshalled record at the end of the
     * file; the writer is closed even when writing fails. Any exception, including one from
     * MarshallDataEntry, becomes a DataFileException with its message.
     */
    private static void WriteEntry(File file, DataEntry entry) throws DataFileException {

        try{

            File directory = file.getParentFile();

            if (!directory.exists())
                directory.mkdirs();

            FileWriter fileWriter = new FileWriter(file.getAbsolutePath(),true);

            try {
                fileWriter.write(MarshallDataEntry(entry));
            }
            finally {
                fileWriter.close();
            }
        }
        catch(Exception ex){

            throw new DataFileException(ex.getMessage());
        }
    }

    /**
     * Serializes one record to the object element alone, so the text can be appended and later
     * wrapped in the root tag. Each map key becomes a field element named after it, in the map's
     * iteration order, with a type attribute chosen by the value's runtime class. A value matching
     * no branch, such as a Float, gets neither type nor text and reads back as null.
     */
    public static String MarshallDataEntry(DataEntry entry) throws DataFileException {

        XmlSerializer serializer = Xml.newSerializer();
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        StringWriter stringWriter = new StringWriter();

        try {

            serializer.setOutput(stringWriter);
            serializer.startTag("", FILE_OBJECT_TAG);
            serializer.attribute("", FILE_OBJECT_ID_ATTRIBUTE, entry.id);

            // An empty before_id is left out, in line with the reading code that treats empty and
            // null alike.
            if(entry.before_id != null && !entry.before_id.isEmpty())
                serializer.attribute("", FILE_OBJECT_SORT_BEFORE_KEY_ATTRIBUTE, entry.before_id);

            for (String key : entry.getKeys()) {

                serializer.startTag("", FILE_FIELD_TAG);
                serializer.attribute("", FILE_FIELD_NAME_ATTRIBUTE, key);

                Object val = entry.getValue(key);

                if(val != null) {

                    // Custom values are checked first and supply their own type name and text; on
                    // read they come back as String values, not as the custom class, and one whose
                    // IsNull is true comes back as null.
                    if(val instanceof ICustomXmlDataFileType){

                        if(!((ICustomXmlDataFileType)val).IsNull()) {

                            serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, ((ICustomXmlDataFileType) val).DataTypeName());
                            serializer.text(((ICustomXmlDataFileType) val).ToFileString());
                        }
                    }
                    else if (val instanceof Integer) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_INT);
                        serializer.text(val.toString());
                    }
                    else if (val instanceof Integer[]) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_INT_ARRAY);

                        Integer[] array = (Integer[])val;
                        String fields = "";

                        // Separators go between items only: {4, 5, 6} becomes "4;5;6" and an empty
                        // array becomes "". A null item throws when unboxed and ends as
                        // DataFileException from the catch below.
                        for (int i = 0; i < array.length; ) {

                            fields += Integer.toString(array[i]);

                            if (++i < array.length)
                                fields += ARRAY_SEPERATOR;
                        }

                        serializer.text(fields.toString());
                    }
                    else if (val instanceof Long) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_LONG);
                        serializer.text(val.toString());
                    }
                    else if (val instanceof Long[]) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_LONG_ARRAY);

                        Long[] array = (Long[])val;
                        String fields = "";

                        for (int i = 0; i < array.length; ) {

                            fields += Long.toString(array[i]);

                            if (++i < array.length)
                                fields += ARRAY_SEPERATOR;
                        }

                        serializer.text(fields.toString());
                    }
                    else if (val instanceof Double) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_DOUBLE);
                        serializer.text(val.toString());
                    }
                    else if (val instanceof Double[]) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_DOUBLE_ARRAY);

                        Double[] array = (Double[])val;
                        String fields = "";

                        for (int i = 0; i < array.length; ) {

                            fields += array[i].toString();

                            if (++i < array.length)
                                fields += ARRAY_SEPERATOR;
                        }

                        serializer.text(fields.toString());
                    }
                    else if (val instanceof BigDecimal) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_DECIMAL);
                        serializer.text(val.toString());
                    }
                    else if (val instanceof BigDecimal[]) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_DECIMAL_ARRAY);

                        BigDecimal[] array = (BigDecimal[])val;
                        String fields = "";

                        for (int i = 0; i < array.length; ) {

                            fields += array[i].toString();

                            if (++i < array.length)
                                fields += ARRAY_SEPERATOR;
                        }

                        serializer.text(fields.toString());
                    }
                    else if (val instanceof Boolean) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_BOOL);
                        serializer.text(val.toString());
                    }
                    else if (val instanceof Boolean[]) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_BOOL_ARRAY);

                        Boolean[] array = (Boolean[])val;
                        String fields = "";

                        for (int i = 0; i < array.length; ) {

                            fields += array[i].toString();

                            if (++i < array.length)
                                fields += ARRAY_SEPERATOR;
                        }

                        serializer.text(fields.toString());
                    }
                    else if (val instanceof Date) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_DATETIME);
                        // Formatted without milliseconds or zone, in the default locale and time
                        // zone.
                        serializer.text(new SimpleDateFormat(DATE_FIELD_FORMAT, Locale.getDefault()).format(val));
                    }
                    else if (val instanceof Date[]) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_DATETIME_ARRAY);

                        Date[] array = (Date[])val;
                        String fields = "";
                        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FIELD_FORMAT, Locale.getDefault());

                        for (int i = 0; i < array.length; ) {

                            fields += formatter.format(array[i]);

                            if (++i < array.length)
                                fields += ARRAY_SEPERATOR;
                        }

                        serializer.text(fields.toString());
                    }
                    else if (val instanceof String) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_STRING);
                        // An empty String reads back as null, since the reader stores empty string
                        // text as null.
                        serializer.text(val.toString());
                    }
                    else if (val instanceof String[]) {

                        serializer.attribute("", FILE_FIELD_TYPE_ATTRIBUTE, FILE_FIELD_TYPE_STRING_ARRAY);

                        String[] array = (String[])val;
                        String fields = "";

                        for (int i = 0; i < array.length; ) {

                            fields += array[i].toString();

                            if (++i < array.length)
                                fields += ARRAY_SEPERATOR;
                        }

                        serializer.text(fields.toString());
                    }
                }

                // Closed for every key, so a field element exists even when no value text was
                // written.
                serializer.endTag("", FILE_FIELD_TAG);
            }

            serializer.endTag("", FILE_OBJECT_TAG);
            serializer.flush();

            return stringWriter.toString();
        }
        catch(Exception ex){

            throw new DataFileException(ex.getMessage());
        }
    }

    /**
     * Appends a removal marker: an object with the id, remove="true" and no fields. ReadFile then
     * drops the id and all its earlier fields from its map; with include_if_deleted true the
     * marker counts as an object with no fields, so earlier fields stay.
     */
    public static void WriteRemoveEntry(File file, String id) throws DataFileException {

        XmlSerializer serializer = Xml.newSerializer();
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        StringWriter stringWriter = new StringWriter();

        try {

            serializer.setOutput(stringWriter);
            serializer.startTag("", FILE_OBJECT_TAG);
            serializer.attribute("", FILE_OBJECT_ID_ATTRIBUTE, id);
            serializer.attribute("", FILE_OBJECT_REMOVE_ATTRIBUTE, Boolean.TRUE.toString());
            serializer.endTag("", FILE_OBJECT_TAG);
            serializer.flush();

            FileWriter fileWriter = new FileWriter(file.getAbsolutePath(),true);

            try {
                fileWriter.write(stringWriter.toString());
            }
            finally {
                fileWriter.close();
            }
        }
        catch(Exception ex){

            throw new DataFileException(ex.getMessage());
        }
    }

    public int getCount(){

        return entries != null ? entries.size() : 0;
    }

    /**
     * Copies the keys into a new array in HashMap iteration order, which carries no meaning;
     * changing the array does not touch entries.
     */
    public String[] getKeys(){

        if(entries != null) {

            String[] keys = new String[entries.size()];
            int j = 0;

            for(String key : entries.keySet())
                keys[j++] = key;

            return keys;
        }
        else
            return new String[0];
    }

    /**
     * Returns the record's live field map, so changes show up in later getValue calls and in
     * WriteFile; a missing key gives a new empty map that is not stored.
     */
    public HashMap<String,Object> getValue(String key){

        if(entries != null && entries.containsKey(key))
            return entries.get(key).getData();

        return new HashMap<String,Object>();
    }

    public boolean KeyExists(String key){

        return entries.containsKey(key);
    }

    /**
     * Replaces any record with this id, before_id included, in memory only; the highest-id and
     * sorted-key caches keep their values until a ReadFile clears them.
     */
    public void AddEntry(String id, HashMap<String,Object> data){

        entries.put(id, new DataEntry(id, data));
    }

    /**
     * An inner, non-static class, so an implementation needs an enclosing XmlDataFile instance; a
     * positive result means key1 ranks higher.
     */
    public abstract class KeyComparison{

        public abstract int compare(String key1, String key2);
    }

    /**
     * Scans all keys once for the one the comparison ranks highest and caches it; later calls
     * return the cache whatever comparison is passed, until ReadFile clears it. An empty map gives
     * null, and on ties the first key in iteration order wins. Example: a numeric comparison over
     * "2", "10", "7" gives "10".
     */
    public String getHighestID(KeyComparison keyComparison){

        if(highest_id == null) {

            for (String key : entries.keySet()) {

                if (highest_id == null || keyComparison.compare(key, highest_id) > 0)
                    highest_id = key;
            }
        }

        return highest_id;
    }

    public abstract class KeySort implements java.util.Comparator<String>{

        @Override
        public abstract int compare(String key1, String key2);
    }

    /**
     * Sorts a copy of the keys once with the given comparator and caches the array; later calls
     * return that same array, so callers must not reorder it, and another comparator has no effect
     * until ReadFile clears the cache.
     */
    public String[] getSortedKeys(KeySort keyComparison){

        if(sorted_keys == null) {

            sorted_keys = new String[entries.size()];

            // Retrieve keys from hash map and sort them
            entries.keySet().toArray(sorted_keys);
            Arrays.sort(sorted_keys, keyComparison);
        }

        return sorted_keys;
    }

    /**
     * Orders two keys using before_id links, loading records from the file when they are not in
     * memory. A key that names the other as its before_id comes first; otherwise the roots of
     * their chains decide, then whether one key lies on the other's chain, and last keyComparison
     * on the keys. Example: C before B, B before A, and A with an empty before_id: comparing C
     * with A finds no direct link, equal roots A, and A on C's chain, so C sorts first.
     */
    private int CompareKeys(KeyComparison keyComparison, String key1, String key2) throws DataFileException {

        DataEntry entry1 = GetDataEntry(key1);
        DataEntry entry2 = GetDataEntry(key2);
        boolean valid1 = entry1 != null && !entry1.before_id.isEmpty();
        boolean valid2 = entry2 != null && !entry2.before_id.isEmpty();

        // Neither record points at another, or both point at the same key, so plain key order
        // decides.
        if(!valid1 && !valid2 || (valid1 && valid2 && entry1.before_id.equals(entry2.before_id))) // Neither is sorted before another key, or both before the same key
            return keyComparison.compare(key1, key2);
        else{

            // Check whether one key is sorted directly before the other
            if(entry1.before_id != null && !entry1.before_id.isEmpty() && entry1.before_id.equals(key2))
                return -1;

            if(entry2.before_id != null && !entry2.before_id.isEmpty() && entry2.before_id.equals(key1))
                return 1;

            // Either both chains have the same root or the root is different
            // They can be diff root if both entries are valid but the before_id didn't like up with the other
            String root_key1 = GetRootID(entry1);
            String root_key2 = GetRootID(entry2);
            int root_comparison = keyComparison.compare(root_key1,root_key2);

            if(root_comparison != 0)
                return root_comparison;

            // Might be there's a key reference caught in between these two
            List<String> entry1_chain = new ArrayList<>();

            GetChainOfIDs(entry1_chain, entry1);

            List<String> entry2_chain = new ArrayList<>();

            GetChainOfIDs(entry2_chain, entry2);

            // Check if the entries are related somewhere inside of the chain of keys
            if(entry1_chain.contains(key2))
                return -1;

            // Check if the entries are related somewhere inside of the chain of keys
            else if(entry2_chain.contains(key1))
                return 1;

            // Fall back to comparing the keys themselves
            return keyComparison.compare(key1,key2);
        }
    }

    /**
     * Uses the in-memory record first; otherwise the whole file is parsed again for this key
     * without applying removal markers, so each miss costs a full read.
     */
    private DataEntry GetDataEntry(String key) throws DataFileException {

        DataEntry entry;

        if(entries.containsKey(key))
            entry = entries.get(key);
        else
            entry = ReadSingleID(file,key,true);

        return entry;
    }

    /**
     * Example: with C before B, B before A and A pointing nowhere, C, B and A all have root A.
     */
    private String GetRootID(DataEntry entry) throws DataFileException {

        if(entry.before_id != null && !entry.before_id.isEmpty())
            return GetRootID(GetDataEntry(entry.before_id));
        else
            return entry.id;
    }

    /**
     * Adds the entry's id and then each before_id target in turn: for C before B before A the list
     * becomes [C, B, A].
     */
    private void GetChainOfIDs(List<String> chain, DataEntry entry) throws DataFileException {

        chain.add(entry.id);

        if(entry.before_id != null && !entry.before_id.isEmpty())
            GetChainOfIDs(chain, GetDataEntry(entry.before_id));
    }

    public void ReadFile() throws DataFileException {

        ReadFile(null);
    }

    /**
     * Parses the file from last_read_position into the instance map, optionally keeping only
     * limit_to_fields, then moves the position to the current length. Example: a first call reads
     * 500 bytes; after 120 more are appended, the next call skips 500 and parses only the new 120.
     * A missing file and any failure during the read both throw DataFileException.
     */
    public void ReadFile(final String[] limit_to_fields) throws DataFileException {

        // Cleared before reading whatever the outcome, so getHighestID recomputes next time even
        // when the file has not changed.
        highest_id = null;

        if(!file.exists()) {

            throw new DataFileException("File not found");
        }

        // Read XML file using a streaming XML parser
        // save the last position in the file after reading in the information and if it updates then re-read in the file again with the SAX parser
        try {

            FileInputStream inStream = new FileInputStream(file);

            try {
                // Skip N bytes to perform a partial read of XML data
                if(last_read_position > 0)
                    inStream.skip(last_read_position);

                // include_if_deleted is false here, so removal markers delete ids from the
                // instance map.
                ReadXML(inStream, null, false, limit_to_fields, entries);
            }
            finally {
                inStream.close();
            }

            // Invalidate the sorted list of keys since a new entry has been added
            if(last_read_position != file.length()){

                // Reached only when new bytes were read; with an unchanged length the sorted-key
                // cache is kept.
                sorted_keys = null;
                highest_id = null;
                last_read_position = file.length();
            }
        }
        catch(Exception ex){

            throw new DataFileException(ex.getMessage());
        }
    }

    /**
     * Appends every in-memory record to the file again without truncating it first, so each call
     * grows the file; reading the repeats later merges the same values onto the same records.
     */
    public void WriteFile() throws DataFileException {

        // Iterate through objects and write them out
        for(String entry_id : entries.keySet()){

            DataEntry entry = entries.get(entry_id);

            // A failure on one record stops the loop, and the records appended before it stay in
            // the file.
            WriteEntry(file, entry);
        }
    }

    /**
     * Lets callers store their own value types: DataTypeName fills the type attribute and
     * ToFileString the field text, and when IsNull is true neither is written.
     */
    public interface ICustomXmlDataFileType {

        public String DataTypeName();
        public String ToFileString();
        public boolean IsNull();
    }
}
