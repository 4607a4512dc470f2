/*
 * Stores records in a UTF-16LE file: an XML header, ended by a line reading </header>, lists each
 * column's name, type and character width, and each later line is one fixed-width record padded
 * with spaces and ended by \r\n. ReadHeader turns the header into DataFileColumn offsets and byte
 * sizes, which ReadDataAtOffset, InsertDataAtOffset and ParseDataFileRow use to seek straight to a
 * record by its index. Records are kept in order of the first column: InsertRecord finds the slot
 * with a binary search and shifts later lines down, and the keyed Select overloads binary-search
 * that column and then scan the neighbouring equal rows. Because ReadHeader does nothing once
 * columns are loaded, RefreshFile is the way to reload the layout.
 */
package com.garroro.aimsmobile.util;

import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class DataFile {

    /**
     * Widths, in characters, that WriteHeader writes as the length attribute of int, decimal and
     * bool columns.
     */
    private static final int V4_INT_FIELD_LENGTH = 20;
    private static final int V4_DECIMAL_FIELD_LENGTH = 29;
    private static final int V4_BOOL_FIELD_LENGTH = 5;
    private static final String V4_DATE_FIELD_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Character length of a formatted date: removing the quotes around T gives
     * yyyy-MM-ddTHH:mm:ss, 19 characters, which becomes the width of every date column written by
     * WriteHeader.
     */
    private static final int V4_DATE_FIELD_LENGTH = V4_DATE_FIELD_FORMAT.replace("'T'", "T").replace("'Z", "Z").length();

    /**
     * A null field list makes ParseDataFileRow parse every column; NO_TOP (-1) means the Select
     * methods keep no row limit.
     */
    public static final String[] ALL_FIELDS = null;
    public static final int NO_TOP = -1;
    /**
     * Default row filter that keeps every row.
     */
    public static final WhereCriteria NO_ROW_FILTER = new WhereCriteria() {
        @Override
        public boolean returnRow(DataFileRow row) {
            return true;
        }
    };
    
    /**
     * Per-instance key comparison on the first header column, reused by InsertRecord and the keyed
     * Select overloads; each call overwrites its key with setCompareToA, so overlapping calls on
     * one DataFile would share the same key.
     */
    private final BinarySearchComparison BINARY_SEARCH_CRITERIA = new BinarySearchComparison() {
        @Override
        public int compareToRow(DataFileRow row) {
            return this.compareTo(row.getField(columns.get(0).name).getValue());
        }
    };
     
    private File file = null;
    /**
     * Layout state filled by ReadHeader and reset by RefreshFile; offsets are in bytes, and record
     * i starts at fileheader_byte_length + i * fileline_byte_length.
     */
    private boolean fileheader_read = false;
    private long fileheader_byte_length = 0;
    /**
     * Holds the running character total of column widths while the header is parsed, then the byte
     * length of one full line including its \r\n.
     */
    private long fileline_byte_length = 0;
    /**
     * Byte length of the \r\n marker, 4 in UTF-16LE; subtracted to size buffers that hold a record
     * without its marker.
     */
    private long fileline_marker_byte_length = -1;
    /**
     * Computed once from the file length and then only incremented by InsertRecord, so changes
     * made to the file outside this object are not seen until RefreshFile.
     */
    private long file_line_count = 0;
    
    private List<DataFileColumn> columns = new ArrayList<DataFileColumn>();
    /**
     * Replaced by UTF-16LE in ReadHeader; the default charset only holds until the header is read.
     */
    private Charset charset = Charset.defaultCharset();

	public DataFile(File datafile)
	{
		super();
		this.file = datafile;
	}
	
	public File getFile()
	{
		return this.file;
	}
	
	public String getName()
	{
		return this.file.getName();
	}
	
	/**
	 * Throws rather than returning false when no file was given.
	 */
	public boolean Exists() throws DataFileException
	{
        if(this.file == null)
        {
            throw new DataFileException("Filepath not set");
        }
        return this.file.exists();
    }
	
    /**
     * Recomputes the count from the current file length, so it can differ from file_line_count;
     * integer division drops a trailing partial line. Example: a 100-byte header and 54-byte lines
     * in a 262-byte file give (262-100)/54 = 3.
     */
    public long getNumRecords() throws DataFileException
    {
        if(!fileheader_read)
        {
            ReadHeader();
        }
        return (this.file.length() - this.fileheader_byte_length) / this.fileline_byte_length;
    }

    /**
     * Clears columns along with the byte counts because ReadHeader skips parsing whenever columns
     * is non-empty; the header is then read from scratch.
     */
    public void RefreshFile() throws DataFileException
    {
        fileheader_read = false;
        fileheader_byte_length = 0;
        fileline_byte_length = 0;
        fileline_marker_byte_length = -1;
        file_line_count = 0;
        columns.clear();
        charset = Charset.defaultCharset();
        ReadHeader();
    }

    /**
     * Reads text lines up to the first one equal to </header>, ignoring case, counting their bytes
     * to find where records start, then parses the collected XML with an android.sax listener that
     * builds one DataFileColumn per column element.
     */
    private void ReadHeader() throws DataFileException
    {
        if(!Exists())
        {
            throw new DataFileException("File "+this.file.getPath()+" does not exist");
        }
        // Columns already loaded means the layout is known; this early return leaves
        // fileheader_read as it was.
        if(columns.size() > 0)
        {
            return;
        }
        try
        {
                // Get the byte length of the file separator
                this.charset = Charset.forName("UTF-16LE");
                // UTF-16LE encodes \r\n as 4 bytes.
                this.fileline_marker_byte_length = "\r\n".getBytes(charset).length;
            
                // Read in the header
                StringBuilder header = new StringBuilder();
                FileInputStream file_input = new FileInputStream(this.file);
                InputStreamReader file_reader = new InputStreamReader(file_input, this.charset);
                BufferedReader buffered_reader = new BufferedReader(file_reader);
                String line = buffered_reader.readLine();
                while(!line.equalsIgnoreCase("</header>"))
                {
                    header.append(line);
                    header.append("\n");
                    // The offset is exact only if every header line ended in \r\n, since readLine
                    // drops whatever terminator was there. Example: <header> plus \r\n is 10
                    // characters, 20 bytes.
                    this.fileheader_byte_length += (line+"\r\n").getBytes(charset).length; // include the \r\n line marker
                    line = buffered_reader.readLine();
                }
                // The closing line ends the loop without being counted, so it is added here to
                // both the text and the byte count.
                header.append("</header>");
                this.fileheader_byte_length += "</header>\r\n".getBytes(charset).length;
                buffered_reader.close();

                // Parse the header
                RootElement header_root = new RootElement("header");
                // Fires once per header/columns/column element in document order, so columns keeps
                // the header's order and each startPosition is the sum of the widths before it.
                header_root.getChild("columns").getChild("column").setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attributes)
                    {
                        DataFileColumn column = new DataFileColumn();
                        // Names are stored upper-cased, and ParseDataFileRow and
                        // DataFileRow.getField match them case-sensitively, so callers must pass
                        // upper-case names there.
                        column.name = attributes.getValue("name").toUpperCase(Locale.getDefault());
                        String _type = attributes.getValue("type");
                        // Both decimal and an unrecognised type need care: decimal maps to
                        // BigDecimal, and a type matching none of these branches leaves
                        // column.type null.
                        if(_type.equalsIgnoreCase("int"))
                        {
                            column.type = Integer.class;
                        }
                        else if(_type.equalsIgnoreCase("decimal"))
                        {
                            column.type = BigDecimal.class;
                        }
                        else if(_type.equalsIgnoreCase("bool"))
                        {
                            column.type = Boolean.class;
                        }
                        else if(_type.equalsIgnoreCase("date") || _type.equalsIgnoreCase("DateTime"))
                        {
                            column.type = Date.class;
                        }
                        else if(_type.equalsIgnoreCase("string"))
                        {
                            column.type = String.class;
                        }
                        try                         
                        {
                            // A missing or non-numeric length leaves width at 0; such a column
                            // takes no characters in a line and InsertRecord refuses to write a
                            // record containing it.
                            column.width = Integer.parseInt(attributes.getValue("length"));
                        }
                        catch(Exception e){}
                        column.format = attributes.getValue("format");
                        // startPosition is in characters and is used as an index into the decoded
                        // line string, not into the bytes.
                        column.startPosition = (int)(fileline_byte_length);
                        fileline_byte_length += column.width;
                        columns.add(column);
                    }
                });
                Xml.parse(header.toString().trim(), header_root.getContentHandler());
                // Converts the character total plus 2 for \r\n into bytes. Example: widths 20 and
                // 5 give 27 characters, 54 bytes.
                this.fileline_byte_length = GetByteLengthByStringLength(this.charset, (int)(fileline_byte_length)+2);    //include line marker
                // Integer division; a partial trailing record is not counted.
                this.file_line_count = (this.file.length() - this.fileheader_byte_length) / fileline_byte_length;
                this.fileheader_read = true;
        }
        catch (IOException ioe)
        {
                throw new DataFileException(ioe.getMessage());
        }
        catch (SAXException se)
        {
                throw new DataFileException("Cannot parse header: "+se.getMessage());
        }
    }
    
    /**
     * Unlike the lookups in ParseDataFileRow and getField, this match ignores case.
     */
    public boolean ColumnExists(String column_name) throws DataFileException
    {
    	if(!fileheader_read)
    	{
    		ReadHeader();
    	}
    	for(DataFileColumn c : columns)
    	{
    		if(c.name.equalsIgnoreCase(column_name))
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
    //	WRITE
    ////////////////////////////////
    public static class DataColumn
    {
    	/**
    	 * Write-side column description used by WriteHeader; max_length is only written for String
    	 * columns, as the other types get fixed widths.
    	 */
    	public String column_name;	
    	public Type type;
    	public int max_length;
    	public DataColumn(String Name, Type Type, int MaxLength)
    	{
    		column_name = Name;
    		type = Type;
    		max_length = MaxLength;
    	}
    }
    
    /**
     * Serialises the columns as indented XML and appends it, followed by \r\n, to the file in
     * UTF-16LE; the append mode means any content already in the file stays ahead of the header.
     */
    private static void WriteHeader(File file, DataColumn[] columns) throws DataFileException
    {
    	XmlSerializer xml_serializer = Xml.newSerializer();
        try 
        {
        	xml_serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter header_string_writer = new StringWriter();
            xml_serializer.setOutput(header_string_writer);
            xml_serializer.startTag("", "header");
            xml_serializer.startTag("", "columns");
            for(DataColumn column : columns)
            {
            	xml_serializer.startTag("", "column");
            	xml_serializer.attribute("", "name", column.column_name);
            	if(Integer.class == column.type)
            	{
            		xml_serializer.attribute("", "type", "int");
            		xml_serializer.attribute("", "length", Integer.toString(V4_INT_FIELD_LENGTH));
            	}
            	else if(Double.class == column.type)
            	{
            		xml_serializer.attribute("", "type", "decimal");
            		xml_serializer.attribute("", "length", Integer.toString(V4_DECIMAL_FIELD_LENGTH));
            	}
            	else if(Boolean.class == column.type)
            	{
            		xml_serializer.attribute("", "type", "bool");
            		xml_serializer.attribute("", "length", Integer.toString(V4_BOOL_FIELD_LENGTH));
            	}
            	else if(Date.class == column.type)
            	{
            		xml_serializer.attribute("", "type", "date");
            		xml_serializer.attribute("", "format", V4_DATE_FIELD_FORMAT);
            		xml_serializer.attribute("", "length", Integer.toString(V4_DATE_FIELD_LENGTH));
            	}
            	else if(String.class == column.type)
            	{
            		xml_serializer.attribute("", "type", "string");
            		xml_serializer.attribute("", "length", Integer.toString(column.max_length));
            	}
            	else
            	{
            		// The XML is only built in memory until this loop ends, so an unsupported type
            		// stops the write before anything reaches the file.
            		throw new UnsupportedOperationException("Cannot write data of type \""+column.type.toString()+"\" to datafile");
            	}
            	xml_serializer.endTag("", "column");
            }
            xml_serializer.endTag("", "columns");
            xml_serializer.endTag("", "header");
            xml_serializer.flush();
	        OutputStreamWriter file_writer = new OutputStreamWriter(new FileOutputStream(file.getAbsolutePath(), true), "UTF-16LE");
		    file_writer.write(header_string_writer.toString());
		    file_writer.write("\r\n");
		    file_writer.close();
        }
        catch(IOException ioe)
        {
        	throw new DataFileException("Cannot write header: "+ioe.getMessage());
        }
    }
    
    /**
     * Writes the header and then loads the layout; the load only parses if this object holds no
     * columns yet.
     */
    public void WriteHeader(DataColumn[] columns) throws DataFileException
    {
    	WriteHeader(this.file, columns);
    	ReadHeader();
    }
    
    //	DATA	//////////////////////////
    
    public void InsertRecord(Object key, DataFileRow row) throws ParseException, Exception
    {
    	if(!fileheader_read)
            {
                ReadHeader();
            }
            
    	// The slot is chosen from key alone while the row's own first-column value is written as
    	// given, so the two must agree to keep the file sorted by that column.
    	String[] search_fields = { columns.get(0).name };
    	RandomAccessFile open_datafile = new RandomAccessFile(this.file, "rw");
    	// Buffer sized for the first column only, since the search reads just that prefix of each
    	// line.
    	byte[] data = GetSearchFieldDataArray(search_fields);
        
    	BINARY_SEARCH_CRITERIA.setCompareToA(key);
        long line = 0;
        if(this.file_line_count > 0)
        {
        	line = FindFirstHitBinearySearch(open_datafile, BINARY_SEARCH_CRITERIA, search_fields, data, false);
        }
        
        StringBuilder write_builder = new StringBuilder();
        for(DataFileColumn column : columns)
        {
        	String value;
        	if(column.type == Boolean.class)
        	{
        		// Boolean.parseBoolean turns any text other than true, in any case, into false.
        		value = Boolean.toString(Boolean.parseBoolean(row.getField(column.name).getValue().toString()));
        	}
        	else if(column.type == Integer.class)
        	{
        		value = Integer.toString(Integer.parseInt(row.getField(column.name).getValue().toString()));
        	}
        	else if(column.type == Double.class || column.type == BigDecimal.class)
        	{
        		// Decimal columns are written through Double.toString, so 0.1 stays 0.1 but large
        		// or small values come out in exponent form, e.g. 1.0E10, which BigDecimal still
        		// reads back.
        		value = Double.toString(Double.parseDouble(row.getField(column.name).getValue().toString()));
        	}
        	else if(column.type == Date.class)
        	{
        		// The field's text must already be in V4_DATE_FIELD_FORMAT; it is parsed and
        		// formatted back, and text in another form throws ParseException.
        		SimpleDateFormat parser = new SimpleDateFormat(V4_DATE_FIELD_FORMAT, Locale.getDefault());
        		Date date = parser.parse(row.getField(column.name).getValue().toString());
        		value = new SimpleDateFormat(V4_DATE_FIELD_FORMAT, Locale.getDefault()).format(date);
        	}
        	else if(column.type == String.class)
        	{
        		value = (row.getField(column.name).getValue().toString() == null) ? new String("") : row.getField(column.name).getValue().toString();
        	}
        	else
        	{
        		throw new Exception("Cannot write data of type \""+column.type.toString()+"\" to datafile");
        	}
        	
        	// Pads with spaces up to the column width; nothing shortens a longer value, and the
        	// line then fails the length check in InsertDataAtOffset. Example: 42 in a width-20
        	// int column becomes 42 followed by 18 spaces.
        	if(column.width > 0)
        	{
        		int val_length = value.length();
		        if(val_length < column.width)
		        {
		        	while(val_length < column.width)
		        	{
		        		value += " ";
		        		val_length++;
		        	}
		        }
        	}
	        else
	        {
	        	throw new InvalidObjectException("Cannot insert record for column with no valid width set");
	        }
	        
	        write_builder.append(value);
        }
        write_builder.append("\r\n");
        // Encodes with the charset named UTF-16LE, so the byte length matches fileline_byte_length
        // only when every value fitted its width.
        InsertDataAtOffset(open_datafile, line, write_builder.toString().getBytes(charset.toString()));
        open_datafile.close();
        
        // Kept in step with the file so later searches and scans cover the new line.
        ++this.file_line_count;
    }
    
    public DataFileTable Select() throws DataFileException
    {
    	return Select(ALL_FIELDS, NO_ROW_FILTER, NO_TOP);
    }
    
    public DataFileTable Select(String[] fetch_columns) throws DataFileException
    {
    	return Select(fetch_columns, NO_ROW_FILTER, NO_TOP);
    }
    
    public DataFileTable Select(WhereCriteria criteria) throws DataFileException
    {
    	return Select(ALL_FIELDS, criteria, NO_TOP);
    }
    
    public DataFileTable Select(WhereCriteria criteria, int top_results) throws DataFileException
    {
    	return Select(ALL_FIELDS, criteria, top_results);
    }
    
    public DataFileTable Select(String[] fetch_columns, WhereCriteria criteria) throws DataFileException
    {
    	return Select(fetch_columns, criteria, NO_TOP);
    }
    
    /**
     * Full scan in file order: parses every record up to file_line_count, keeps rows the criteria
     * accepts, and stops once top_results rows are kept. The limit is checked after each line, so
     * a top of 0 stops after the first line, returning it only if it matched.
     */
    public DataFileTable Select(String[] fetch_columns, WhereCriteria criteria, int top_results) throws DataFileException
    {
        if(!fileheader_read)
        {
            ReadHeader();
        }
        if(this.file_line_count <= 0)
        {
        	return new DataFileTable();
        }
        
        try (RandomAccessFile open_datafile = new RandomAccessFile(this.file, "r"))
        {
            List<DataFileRow> results = (top_results != NO_TOP) ? new ArrayList<DataFileRow>(top_results) : new ArrayList<DataFileRow>();
            // Each record is read without its \r\n marker.
            byte[] data = new byte[(int) (this.fileline_byte_length - this.fileline_marker_byte_length)];
            
            for(int i=0; i<file_line_count; ++i)
            {
            	ReadDataAtOffset(open_datafile, i, data);
                DataFileRow dataRow = ParseDataFileRow(fetch_columns, data);
                if(criteria.returnRow(dataRow))
                {
                	results.add(dataRow);
                }
                if(top_results != NO_TOP && results.size() >= top_results)
                {
                	break;
                }
            }
            return new DataFileTable(results.toArray(new DataFileRow[0]));
        }
        catch(IOException e)
        {
    	    throw new DataFileException(e.getMessage());
    	}
	}

	public Object[] Select(Object key, String column_name) throws DataFileException
	{
		return Select(key, column_name, NO_TOP);
	}
	
	/**
	 * Returns one column's values for the rows whose first column equals key; column_name must be
	 * upper case for getField to find it.
	 */
	public Object[] Select(Object key, String column_name, int top_results) throws DataFileException
	{
		DataFileTable table = Select(key, new String[]{column_name}, NO_ROW_FILTER, top_results);
		Object[] results = new Object[table.rows.length];
		for(int i=0; i<table.rows.length; ++i)
		{
			results[i] = table.rows[i].getField(column_name).getValue();
		}
		return results;
	}
	
	public DataFileTable Select(Object key) throws DataFileException
	{
		return Select(key, ALL_FIELDS, NO_ROW_FILTER, NO_TOP);
	}
    
    public DataFileTable Select(Object key, int top_results) throws DataFileException
	{
		return Select(key, ALL_FIELDS, NO_ROW_FILTER, top_results);
	}

    public DataFileTable Select(Object key, WhereCriteria criteria) throws DataFileException
    {
    	return Select(key, ALL_FIELDS, criteria, NO_TOP);
    }
    
    public DataFileTable Select(Object key, WhereCriteria criteria, int top_results) throws DataFileException
    {
    	return Select(key, ALL_FIELDS, criteria, top_results);
    }
    
    public DataFileTable Select(Object key, String[] fetch_columns) throws DataFileException
    {
    	return Select(key, fetch_columns, NO_ROW_FILTER, NO_TOP);
    }
    
    public DataFileTable Select(Object key, String[] fetch_columns, int top_results) throws DataFileException
    {
    	return Select(key, fetch_columns, NO_ROW_FILTER, top_results);
    }
    
    public DataFileTable Select(Object key, String[] fetch_columns, WhereCriteria criteria) throws DataFileException
    {
    	return Select(key, fetch_columns, criteria, NO_TOP);
    }

	/**
	 * Uses the shared first-column comparison, so the search field is always the first header
	 * column.
	 */
	public DataFileTable Select(Object key, String[] fetch_columns, WhereCriteria criteria, int top_results) throws DataFileException
	{
		if(!fileheader_read)
		{
			ReadHeader();
		}
		
	    BINARY_SEARCH_CRITERIA.setCompareToA(key);
		return Select(BINARY_SEARCH_CRITERIA, new String[]{ columns.get(0).name }, fetch_columns, criteria, top_results);
	}

	/**
	 * Binary-searches for any line equal to the criteria, walks back to the first equal line, then
	 * scans forward while lines stay equal, applying criteria and top_results. search_fields must
	 * be the leading header columns in order, because only that prefix of each line is read during
	 * the search.
	 */
	public DataFileTable Select(BinarySearchComparison binary_seach_criteria, String[] search_fields, String[] fetch_columns, WhereCriteria criteria, int top_results) throws DataFileException
	{   
        if(!fileheader_read)
        {
        	ReadHeader();
        }
        if(this.file_line_count <= 0)
        {
        	return new DataFileTable();
        }
        
        try (RandomAccessFile open_datafile = new RandomAccessFile(this.file, "rw"))
        {
            List<Object> results = (top_results != NO_TOP) ? new ArrayList<Object>(top_results) : new ArrayList<Object>();
            byte[] data = GetSearchFieldDataArray(search_fields);
            byte[] row_data = new byte[(int) (this.fileline_byte_length - this.fileline_marker_byte_length)];
            
            // A null fetch list stays null so every column is parsed; otherwise the search fields
            // are parsed too, since compareToRow needs them on each scanned row.
            String[] merged_fields = null;
            if(null != fetch_columns)
            {
	            merged_fields = new String[search_fields.length + fetch_columns.length];
	            for(int i=0; i<search_fields.length; ++i)
	            {
	            	merged_fields[i] = search_fields[i];
	            }
	            for(int i=0; i<fetch_columns.length; ++i)
	            {
	            	merged_fields[search_fields.length + i] = fetch_columns[i];
	            }
            }
            
            long first_hit = FindFirstHitBinearySearch(open_datafile, binary_seach_criteria, search_fields, data, true);
            // -1 means no line equals the key.
            if(first_hit == -1)
            {
            	return new DataFileTable();
            }
            
            long last_hit = 0;
            // We may get a false hit, it could be anywhere in its set of hits. So check backwards to find the true first hit
            do
            {
            	ReadDataAtOffset(open_datafile, first_hit, data);
        		if(binary_seach_criteria.compareToRow(ParseDataFileRow(search_fields, data)) != 0)
        		{
        			last_hit = first_hit + 1;
        			break;
        		}
        	} while(--first_hit >= 0);
            
            for(long i=last_hit; i<file_line_count; ++i)
            {
            	ReadDataAtOffset(open_datafile, i, row_data);
                DataFileRow row = ParseDataFileRow(merged_fields, row_data);
                // The first unequal line ends the scan, since equal keys sit next to each other in
                // a sorted file.
                if(binary_seach_criteria.compareToRow(row) != 0)
                {
                	break;
                }
                else if(criteria.returnRow(row))
                {
                	results.add(row);
                }
                if((top_results != NO_TOP && results.size() >= top_results) == true)
                {
                	break;
                }
            }
            // Copies the Object list into a DataFileRow array for the table.
            DataFileRow[] dataRows = Arrays.copyOf(results.toArray(), results.toArray().length, DataFileRow[].class);
	    	return new DataFileTable(dataRows);
        }
        catch(IOException e)
        {
    	    throw new DataFileException(e.getMessage());
    	}
	}

	/**
	 * Sums the widths of the first N header columns, N being the number of search fields, so it
	 * covers their byte span only when the search fields are those leading columns in order.
	 */
	private byte[] GetSearchFieldDataArray(String[] search_fields) throws DataFileException
	{
	    try
	    {
	    	int length = 0;
	    	for(int i=0; i<search_fields.length; ++i)
	        {
	            length += columns.get(i).width;
	        }
	    	return new byte[GetByteLengthByStringLength(charset, length)];
	    }
	    catch(UnsupportedEncodingException uee)
		{
	    	throw new DataFileException(uee.getMessage());
		}
	}
	
	private long FindFirstHitBinearySearch(RandomAccessFile open_datafile, BinarySearchComparison search_criteria, String[] search_fields, byte[] data, boolean false_is_neg_one) throws DataFileException
	{
        long bounds_upper = this.file_line_count - 1 ;
        long bounds_lower = 0;
        long mid;
        do
        {
        	// Binary search over the fixed-width lines of the file
        	mid = bounds_lower + ((bounds_upper - bounds_lower) / 2);
            ReadDataAtOffset(open_datafile, mid, data);
            int comparison = search_criteria.compareToRow(ParseDataFileRow(search_fields, data));
            if(comparison > 0)
            {
            	bounds_lower = mid + 1;
            }
            else if(comparison < 0)
            {
                bounds_upper = mid - 1;
            }
            else
            {
            	return mid;    //FOUND
            }
        } while(bounds_lower <= bounds_upper);
        return (false_is_neg_one) ? -1 : bounds_lower;
	}
	
    /**
     * Seeks to the start of the given record and reads data.length bytes from there, which may
     * cover just the leading columns rather than the whole line.
     */
    private void ReadDataAtOffset(RandomAccessFile file, long line, byte[] data) throws DataFileException
    {
    	try
        {
	    	file.seek((line * this.fileline_byte_length) + this.fileheader_byte_length);
		    file.read(data, 0, data.length);
        }
    	catch(IOException ioe)
    	{
    		throw new DataFileException(ioe.getMessage());
    	}
    }
    
    /**
     * Writes one complete line at the given index, first shifting later lines down when the index
     * lies inside the file; an index equal to file_line_count appends.
     */
    private void InsertDataAtOffset(RandomAccessFile file, long line, byte[] data) throws IOException, InvalidObjectException
    {
    	if(data.length != this.fileline_byte_length)
    	{
    		throw new InvalidObjectException("Invalid line length");
    	}
    	
    	if(line < this.file_line_count)
    	{
    		InsertGapInFile(file, line);
    	}
    	file.seek((line * this.fileline_byte_length) + this.fileheader_byte_length);
        file.write(data, 0, data.length);
    }

	private void InsertGapInFile(RandomAccessFile file, long line) throws IOException
	{
		long lines_to_move = this.file_line_count - line;
		// New size is the header plus one more line than file_line_count holds.
		file.setLength((this.file_line_count * this.fileline_byte_length) + this.fileheader_byte_length + this.fileline_byte_length);
		byte[] next = new byte[(int) this.fileline_byte_length];
		byte[] current = new byte[(int) this.fileline_byte_length];
		
		RandomAccessFile read_file = new RandomAccessFile(this.file, "r");
		read_file.seek((line*this.fileline_byte_length) + this.fileheader_byte_length);
		
		file.seek(read_file.getFilePointer() + this.fileline_byte_length);
		read_file.read(current, 0, (int)this.fileline_byte_length);
		for(long i=0; i<lines_to_move; ++i)
		{
			next = current.clone();
			read_file.read(current, 0, (int)this.fileline_byte_length);
			file.write(next, 0, (int)this.fileline_byte_length);
		}
		
		read_file.close();
	}

	/**
	 * Decodes the line bytes to text, cuts each wanted column out by its character startPosition
	 * and width, trims it and converts it to the column type. Names in select_fields are matched
	 * case-sensitively against the upper-cased column names; columns not selected are left out of
	 * the row, so getField returns null for them.
	 */
	private DataFileRow ParseDataFileRow(String[] select_fields, byte[] line_data) throws DataFileException
	{
        try
        {
    		HashMap<String, DataFileField> returnFields = new HashMap<String, DataFileField>();
            List<String> aSelect_fields_list = (null == select_fields) ? new ArrayList<String>() : Arrays.asList(select_fields);

    		ByteBuffer data_buffer = ByteBuffer.wrap(line_data);
    		String line_string = this.charset.decode(data_buffer).toString();
    		for(DataFileColumn column : columns)
    		{
    	        if(ALL_FIELDS == select_fields || aSelect_fields_list.contains(column.name.toUpperCase(Locale.getDefault())))
    	        {
                    String sField = line_string.substring(column.startPosition, (column.startPosition + column.width));
    		        if(null != sField && !sField.isEmpty())
    		        {
                    sField = sField.trim();
    		        }
                    if(null != sField && !sField.isEmpty())
                    {
        	            if(column.type == Boolean.class)
        	            {
        		            returnFields.put(column.name, new DataFileField(column.name, Boolean.parseBoolean(sField)));
        	            }
        	            else if(column.type == Integer.class)
        	            {
        	            	returnFields.put(column.name, new DataFileField(column.name, Integer.parseInt(sField)));
        	            }
        	            else if(column.type == Double.class)
        	            {
        	            	returnFields.put(column.name, new DataFileField(column.name, Double.parseDouble(sField)));
        	            }
        	            else if(column.type == BigDecimal.class)
        	            {
        	            	returnFields.put(column.name, new DataFileField(column.name, new BigDecimal(sField)));
        	            }
        	            else if(column.type == Date.class)
        	            {
        	            	// Dates are read with V4_DATE_FIELD_FORMAT; the column's format
        	            	// attribute is not used.
        	            	SimpleDateFormat parser = new SimpleDateFormat(V4_DATE_FIELD_FORMAT, Locale.getDefault());
        	            	returnFields.put(column.name, new DataFileField(column.name, parser.parse(sField)));
        	            }
        	            else if(column.type == String.class)
        	            {
        	            	returnFields.put(column.name, new DataFileField(column.name, sField.toString()));
        	            }
        	            else
        	            {
        	            	throw new UnsupportedOperationException("Cannot read data of type \""+column.type.toString()+"\" from datafile");
        	            }
        	        }
                    else
                    {
                    	// A blank field becomes an empty string for String columns and null for
                    	// every other type.
                    	returnFields.put(column.name, new DataFileField(column.name, (String.class == column.type) ? new String("") : null));
    				}
                }
            }
            return new DataFileRow(returnFields);
        }
        catch(ParseException pe)
	    {
		    // Only ParseException is wrapped here; a NumberFormatException from malformed numeric
		    // text passes through unchanged.
		    throw new DataFileException(pe.getMessage());
	    }
	}

	/**
	 * Counts bytes by encoding a once per character, so it assumes every character encodes like a;
	 * in UTF-16LE that is 2 bytes each, so 27 characters give 54.
	 */
	private int GetByteLengthByStringLength(Charset charset, int str_length) throws UnsupportedEncodingException
	{
		int length_bytes = 0;
		String data = "a";
		for(int i=0; i<str_length; ++i)
        {
            length_bytes += data.getBytes(charset).length;
        }
		return length_bytes;
	}
	
	public static class DataFileRow
	{
		/**
		 * Keyed by the upper-case column name.
		 */
		public final HashMap<String, DataFileField> fields;
		
		public DataFileRow(HashMap<String, DataFileField> fields)
		{
			this.fields = fields;
		}
		
		/**
		 * Returns null, not an empty field, when the column was not parsed into this row.
		 */
		public DataFileField getField(String name)
		{
			return (fields.containsKey(name)) ? fields.get(name) : null;
		}
	}
	
	public static class DataFileField
	{
		public final String name;
		public final Object value;
		
		public DataFileField(String name, Object value)
		{
			this.name = name;
			this.value = value;
		}
		
		public Object getValue()
		{
			return value;
		}
	}
	
	public static class DataFileColumn
	{
	    public String name;		//upper case
	    public Type type;
	    public int width;
	    public int startPosition;
	    public String format;	//datetime fields only
	    
	    /**
	     * Builds the write-side DataColumn used by WriteHeader; it does not create a
	     * DataFileColumn.
	     */
	    public static DataColumn GenerateDataColumn(String name, Type type, int width)
	    {
	        return new DataColumn(name, type, width);
	    }
    }
	
	public static abstract class BinarySearchComparison
	{
		/**
		 * Key values for up to three fields; compareToRow compares them against a row's values in
		 * order A, B, C.
		 */
		protected Object compareToA;
		protected Object compareToB;
		protected Object compareToC;
		
		/**
		 * Factories for one, two or three fields; a later field decides only when the earlier ones
		 * are equal, and each named field must have been parsed into the row.
		 */
		public static BinarySearchComparison get(final String fieldA, final Object valueA)
		{
			return new BinarySearchComparison(valueA)
			{
				@Override
				public int compareToRow(DataFileRow row)
				{
					return compareTo(row.getField(fieldA).getValue());
				}
			};
		}
		
		public static BinarySearchComparison get(final String fieldA, final Object valueA, final String fieldB, final Object valueB)
		{
			return new BinarySearchComparison(valueA, valueB)
			{
				@Override
				public int compareToRow(DataFileRow row)
				{
					return compareTo(row.getField(fieldA).getValue(), row.getField(fieldB).getValue());
				}
			};
		}
		
		public static BinarySearchComparison get(final String fieldA, final Object valueA, final String fieldB, final Object valueB, final String fieldC, final Object valueC)
		{
			return new BinarySearchComparison(valueA, valueB, valueC)
			{
				@Override
				public int compareToRow(DataFileRow row)
				{
					return compareTo(row.getField(fieldA).getValue(), row.getField(fieldB).getValue(), row.getField(fieldC).getValue());
				}
			};
		}

		public BinarySearchComparison()
		{
			compareToA = compareToB = compareToC = null;
		}
		
		public BinarySearchComparison(Object compareToA)
		{
			compareToB = compareToC = null;
			this.compareToA = compareToA;
		}
		
		public BinarySearchComparison(Object compareToA, Object compareToB)
		{
			this(compareToA);
			this.compareToB = compareToB;
		}
		
		public BinarySearchComparison(Object compareToA, Object compareToB, Object compareToC)
		{
			this(compareToA, compareToB);
			this.compareToC = compareToC;
		}
		
		public abstract int compareToRow(DataFileRow row);
		
		public void setCompareToA(Object value)
		{
			this.compareToA = value;
		}
		
		public void setCompareToB(Object value)
		{
			this.compareToB = value;
		}
		
		public void setCompareToAB(Object a, Object b)
		{
			this.compareToA = a;
			this.compareToB = b;
		}
		
		/**
		 * Compares the stored key a with the row value b; a positive result means the key sorts
		 * after the row. Matching Integer, Boolean and Date pairs use natural order, Strings are
		 * trimmed and compared ignoring case, and anything else, including null or mixed types,
		 * falls back to that text comparison with null as an empty string. Example: key String 10
		 * against row Integer 9 compares the texts and returns negative; BigDecimal pairs also use
		 * text order, so 10.5 sorts before 9.2.
		 */
		@SuppressWarnings({ "unchecked" })
		private int compare(Object a, Object b)
		{
			if(a instanceof Integer && b instanceof Integer)
			{
                return this.compare((Integer) a, (Integer) b);
			}
			else if(a instanceof Boolean && b instanceof Boolean)
			{
                return this.compare((Boolean) a, (Boolean) b);
			}
			else if(a instanceof String && b instanceof String)
			{
				return this.compare((String) a, (String) b);
			}
			else if(a instanceof Date && b instanceof Date)
			{
				return this.compare((Date) a, (Date) b);
			}
			else
			{
				b = (b == null) ? "" : b;
				a = (a == null) ? "" : a;
				return a.toString().trim().compareToIgnoreCase(b.toString().trim());
			}
		}
		
		@SuppressWarnings({ "unchecked" })
		private int compare(Integer a, Integer b)
		{
			return a.compareTo(b);
		}
		
		@SuppressWarnings({ "unchecked" })
		private int compare(Boolean a, Boolean b)
		{
			return a.compareTo(b);
		}

		private int compare(String a, String b)
		{
			return a.trim().compareToIgnoreCase(b.trim());
		}
		
		@SuppressWarnings({ "unchecked"})
		private int compare(Date a, Date b)
		{
			return a.compareTo(b);
		}
		
		protected int compareTo(Object compare_against_A)
		{
			return this.compare(compareToA, compare_against_A);
		}
		
		protected int compareTo(Object compare_against_A, Object compare_against_B)
		{
			int result = this.compare(this.compareToA, compare_against_A);
			return (result == 0) ? this.compare(this.compareToB, compare_against_B) : result;
		}
		
		protected int compareTo(Object compare_against_A, Object compare_against_B, Object compare_against_C)
		{
			int result = this.compare(this.compareToA, compare_against_A);
			if (result == 0)
			{
				result = this.compare(this.compareToB, compare_against_B);
				if(result == 0)
				{
					result = this.compare(this.compareToC, compare_against_C);
				}
			}
			return result;
		}
	}
	
	public static abstract class WhereCriteria
	{
		/**
		 * Tests field values with equals, which needs the same type that ParseDataFileRow
		 * produces; for BigDecimal it also needs the same scale, so 1.0 does not equal 1.00.
		 */
		public static WhereCriteria get(final String fieldA, final Object valueA)
		{
			return new WhereCriteria()
			{
				@Override
				public boolean returnRow(DataFileRow row)
				{
					return row.getField(fieldA).getValue().equals(valueA);
				}
			};
		}
		
		public static WhereCriteria get(final String fieldA, final Object valueA, final String fieldB, final Object valueB)
		{
			return new WhereCriteria()
			{
				@Override
				public boolean returnRow(DataFileRow row)
				{
					return row.getField(fieldA).getValue().equals(valueA) && row.getField(fieldB).getValue().equals(valueB);
				}
			};
		}
		
		public abstract boolean returnRow(DataFileRow row);
	}
	
	public static class DataFileTable
	{
		/**
		 * Rows are exposed directly, and the sort methods reorder this array in place.
		 */
		public final DataFileRow[] rows;
		
		public DataFileTable()
		{
			this.rows = new DataFileRow[0];
		}
		
		public DataFileTable(DataFileRow[] rows)
		{
			this.rows = rows;
		}
		
		public void SortBy(String field_1_name)
		{
			SortBy(field_1_name, null);
		}
		
		public void SortByDesc(String field_1_name)
		{
			SortByDesc(field_1_name, null);
		}
		
		/**
		 * Sorts by one field and, when given, a second for ties. Unlike BinarySearchComparison,
		 * strings compare case-sensitively and without trimming, and mixed or other types compare
		 * by toString, so this order can differ from the file's key order. Arrays.sort on objects
		 * is stable, so rows equal on both fields keep their order.
		 */
		public void SortBy(final String field_1_name, final String field_2_name)
		{
			Arrays.sort(this.rows, new Comparator<DataFileRow>()
			{
				public int compare(DataFileRow row_1, DataFileRow row_2)
				{
					Comparator<Object> comparator = new Comparator<Object>()
					{
						@SuppressWarnings({ "unchecked" })
						public int compare(Object a, Object b)
						{
							if(a instanceof Integer && b instanceof Integer)
							{			
								return ((Integer) a).compareTo((Integer) b);
							}
							else if(a instanceof Boolean && b instanceof Boolean)
							{
								return ((Boolean) a).compareTo((Boolean) b);
							}
							else if(a instanceof String && b instanceof String)
							{
								return ((String) a).compareTo((String) b);
							}
							else if(a instanceof Date && b instanceof Date)
							{
								return ((Date) a).compareTo((Date) b);
							}
							else
							{
								return a.toString().compareTo(b.toString());
							}
					    }
					};
					int result = comparator.compare(row_1.getField(field_1_name).getValue(), row_2.getField(field_1_name).getValue());
					if(result == 0 && null != field_2_name && !field_2_name.isEmpty())
					{
						return comparator.compare(row_1.getField(field_2_name).getValue(), row_2.getField(field_2_name).getValue());
					}
				    return result;
				}
		    });
		}
		
		/**
		 * Same as SortBy with each comparison's operands swapped, which gives descending order.
		 */
		public void SortByDesc(final String field_1_name, final String field_2_name)
		{
			Arrays.sort(this.rows, new Comparator<DataFileRow>()
			{
				public int compare(DataFileRow row_1, DataFileRow row_2)
				{
					Comparator<Object> comparator = new Comparator<Object>()
					{
						@SuppressWarnings({ "unchecked" })
						public int compare(Object a, Object b)
						{
							if(b instanceof Integer && a instanceof Integer)
							{			
								return ((Integer) b).compareTo((Integer) a);
							}
							else if(b instanceof Boolean && a instanceof Boolean)
							{
								return ((Boolean) b).compareTo((Boolean) a);
							}
							else if(b instanceof String && a instanceof String)
							{
								return ((String) b).compareTo((String) a);
							}
							else if(b instanceof Date && a instanceof Date)
							{
								return ((Date) b).compareTo((Date) a);
							}
							else
							{
								return b.toString().compareTo(a.toString());
							}
					    }
					};
					int result = comparator.compare(row_1.getField(field_1_name).getValue(), row_2.getField(field_1_name).getValue());
					if(result == 0 && null != field_2_name && !field_2_name.isEmpty())
					{
						return comparator.compare(row_1.getField(field_2_name).getValue(), row_2.getField(field_2_name).getValue());
					}
				    return result;
				}
		    });
		}
		
		/**
		 * Returns all distinct values of a given field
		 */
		public Object[] DistinctValues(String field_name)
		{
			// Uses List.contains, so equality is by equals and first-seen order is kept; each row
			// scans all values found so far.
			List<Object> returnSet = new ArrayList<Object>(this.rows.length);
			for(DataFileRow row : rows)
			{
				Object value = row.getField(field_name).getValue();
				if(!returnSet.contains(value))
				{
					returnSet.add(value);
				}
			}
			return returnSet.toArray();
		}
		
		/**
		 * Returns the values of a field for every row whose criteria field matches a value, ignoring case
		 * @param criteria_field_name The field name to match the value of
		 * @param criteria_value The value to attempt to match against
		 * @param return_field_name The field to return values for on a match
		 * @return All matches found on return_field_name
		 */
		public Object[] Select(String criteria_field_name, Object criteria_value, String return_field_name)
		{
			// Values are matched by toString ignoring case, so Integer 5 matches the text 5; a
			// null on either side never matches.
			List<Object> selectedValues = new ArrayList<Object>(this.rows.length);
			for(DataFileRow row : rows)
			{
				Object value = row.getField(criteria_field_name).getValue();
				if(null != value && null != criteria_value && value.toString().equalsIgnoreCase(criteria_value.toString()))
				{
					selectedValues.add(row.getField(return_field_name).getValue());
				}
			}
			return selectedValues.toArray();
		}
	}
}
