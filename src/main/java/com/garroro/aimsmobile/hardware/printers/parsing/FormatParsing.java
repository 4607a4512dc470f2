/*
 * Turns a print format file into a flat array of format objects. The public Parse reads the file
 * line by line, skips lines that start with '#', parses each remaining line and appends a
 * FILE_NEWLINE command after it. The private Parse scans a line, gathers plain text into RawText
 * and cuts out each '<>', '[]' or '{}' span while tracking nesting. It hands each span to
 * ParseCommand, ParseDataBlock or ParseDataElement. Each of those first strips the ';'-separated
 * arguments through ParseArgs, then calls Parse again on the remaining body.
 */
package com.garroro.aimsmobile.hardware.printers.parsing;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class FormatParsing {

	protected final static char STARTCOMMAND = '<';
	protected final static char ENDCOMMAND = '>';
	
	protected final static char STARTDATABLOCK = '[';
	protected final static char ENDDATABLOCK = ']';
	
	protected final static char STARTDATAELEMENT = '{';
	protected final static char ENDDATAELEMENT = '}';
	
	protected final static char FIELDSUBITEMSEPERATOR = '.';
	protected final static char PARAMSEPARATOR = ';';
	protected final static char COMMENTCHARACTER = '#';

	/**
	 * A missing file yields an empty array, and any failure other than an index error is rethrown
	 * as a RuntimeException.
	 */
	public static IPrintFormatObject[] Parse(File file)
	{
		List<IPrintFormatObject> commands = new ArrayList<IPrintFormatObject>();
		if(file.exists())
		{
			RandomAccessFile reader = null;
			StringBuilder current = null;
			
			try 
			{
				reader = new RandomAccessFile(file, "r");
								
				current = new StringBuilder(reader.readLine());
				while(current != null)
				{
					// An empty line is still kept and still gets its newline command; only lines
					// whose first character is the comment character are dropped.
					if(current.length() == 0 || current.charAt(0) != COMMENTCHARACTER)
					{
					
						for(IPrintFormatObject printFormatObject : Parse(current))
							commands.add(printFormatObject);
						
						// The parsed text holds no line break, so every kept line ends with an
						// explicit newline command.
						commands.add(new PrinterCommand(PrinterCommand.PrinterCommands.FILE_NEWLINE));
					}
					
					String temp = reader.readLine();
					if(temp == null)
					{
						current = null;
					}
					else
					{
						current = new StringBuilder(temp);
					}
				}
				
				reader.close();
			} 
			catch(StringIndexOutOfBoundsException e)
			{
				throw new StringIndexOutOfBoundsException();
			} 
			catch (Exception e) 
			{
				throw new RuntimeException();
			}
			finally
			{
				if(reader != null)
				{
					try
					{
						reader.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		
		IPrintFormatObject[] temp = new IPrintFormatObject[commands.size()];
		temp = commands.toArray(temp);
		return temp;
	}
	
	/**
	 * Splits one expression into RawText runs and nested objects; for example, "Hi <X;1>!" gives
	 * RawText "Hi ", then a PrinterCommand built from "X;1", then RawText "!".
	 */
	private static IPrintFormatObject[] Parse(StringBuilder expression)
	{
		List<IPrintFormatObject> objects = new ArrayList<IPrintFormatObject>();
		char ch;
		
		StringBuilder sb = new StringBuilder();
		
		for(int i = 0; i < expression.length(); i++)
		{
			ch = expression.charAt(i);
			
			if(ch == STARTCOMMAND)
			{
				// Pending plain text is flushed first, so the objects come out in the same order
				// as the source.
				if(sb.length() > 0)
				{					
					objects.add(new RawText(sb));
					sb = new StringBuilder();
				}
				
				i++;
			
				// subStartCount counts nested brackets of the same kind, so an inner '>' does not
				// end the outer command. For "<A<B>C>" the body becomes "A<B>C". The closing
				// bracket is not appended, and the for loop's i++ steps past it.
				int subStartCount = 0;	
				while(expression.charAt(i) != ENDCOMMAND || subStartCount != 0)
				{
					if(i >= expression.length())
						break;
					
					if(expression.charAt(i) == STARTCOMMAND)
						subStartCount++;
					else if(expression.charAt(i) == ENDCOMMAND)
						subStartCount--;
					
					sb.append(expression.charAt(i));
					
					i++;
				}
				
				// The body still contains its ';' arguments; ParseCommand separates them before
				// recursing.
				objects.add(ParseCommand(sb));
				sb = new StringBuilder();
			}
			else if(ch == STARTDATABLOCK)
			{
				if(sb.length() > 0)
				{					
					objects.add(new RawText(sb));
					sb = new StringBuilder();
				}
				
				i++;
			
				int subStartCount = 0;	
				// Same nesting scan as for commands, but over '[' and ']'.
				while(expression.charAt(i) != ENDDATABLOCK || subStartCount != 0)
				{					
					if(i >= expression.length())
						break;
					
					if(expression.charAt(i) == STARTDATABLOCK)
						subStartCount++;
					else if(expression.charAt(i) == ENDDATABLOCK)
						subStartCount--;
					
					sb.append(expression.charAt(i));
					
					i++;
				}
								
				objects.add(ParseDataBlock(sb));
				sb = new StringBuilder();
			}
			else if(ch == STARTDATAELEMENT)
			{
				if(sb.length() > 0)
				{					
					objects.add(new RawText(sb));
					sb = new StringBuilder();
				}
				
				i++;
			
				int subStartCount = 0;	
				// Same nesting scan again, over '{' and '}'.
				while(expression.charAt(i) != ENDDATAELEMENT || subStartCount != 0)
				{					
					if(i >= expression.length())
						break;
					
					if(expression.charAt(i) == STARTDATAELEMENT)
						subStartCount++;
					else if(expression.charAt(i) == ENDDATAELEMENT)
						subStartCount--;
					
					sb.append(expression.charAt(i));
					
					i++;
				}
								
				objects.add(ParseDataElement(sb));
				sb = new StringBuilder();
			}
			else
			{
				sb.append(expression.charAt(i));
			}
		}
		
		if(sb.length() > 0)
		{					
			objects.add(new RawText(sb));
		}
			
		IPrintFormatObject[] temp = new IPrintFormatObject[objects.size()];
		temp = objects.toArray(temp);
				
		return temp;
	}
	
	/**
	 * The arguments must be removed first, because ParseArgs truncates the expression. For
	 * example, "X;1;2" leaves "X" as the body with the arguments "1" and "2".
	 */
	private static PrinterCommand ParseCommand(StringBuilder expression)
	{
		FormatObjectArgument[] args = ParseArgs(expression);
		IPrintFormatObject[] objects = Parse(expression);		
		
		return new PrinterCommand(objects, args);
	}
	
	private static DataBlock ParseDataBlock(StringBuilder expression)
	{
		// Same split as ParseCommand, producing a DataBlock.
		FormatObjectArgument[] args = ParseArgs(expression);
		IPrintFormatObject[] objects = Parse(expression);
		
		return new DataBlock(objects, args);
	}
	
	private static DataElement ParseDataElement(StringBuilder expression)
	{
		// Same split as ParseCommand, producing a DataElement.
		FormatObjectArgument[] args =  ParseArgs(expression);
		IPrintFormatObject[] objects = Parse(expression);
		
		return new DataElement(objects, args);
	}
	
	/**
	 * Splits off the top-level arguments (after the first separator) and
	 * truncates the expression to the part before them.
	 */
	private static FormatObjectArgument[] ParseArgs(StringBuilder expression)
	{
		// Records each ';' found at bracket depth zero. startBrackets rises on any opening bracket
		// kind and falls on any closing kind, so a separator inside a nested object stays with
		// that object.
		List<Integer> startIndexes = new ArrayList<Integer>();
		int startBrackets = 0;
		
		char ch;
		for(int i = 0; i < expression.length(); i++)
		{
			ch = expression.charAt(i);
			
			switch(ch)
			{
				case PARAMSEPARATOR:
					if(startBrackets == 0)
					{
						startIndexes.add(i);
					}
					break;
				case STARTCOMMAND:
				case STARTDATABLOCK:
				case STARTDATAELEMENT:
					startBrackets++;
					break;
				case ENDCOMMAND:
				case ENDDATABLOCK:
				case ENDDATAELEMENT:
					startBrackets--;
					break;
				default:
					break;
			}
		}
				
		if(startIndexes.size() > 0)
		{
			List<FormatObjectArgument> arguments = new ArrayList<FormatObjectArgument>(startIndexes.size());
			
			StringBuilder sb = null;
			for(int i = 0; i < startIndexes.size(); i++)
			{
				sb = null;
				
				if(expression.length() > startIndexes.get(i))
				{
					// Argument i runs from just after separator i up to separator i+1, or to the
					// end for the last one. For "A;b;;c" the separators are at 1, 3 and 4, which
					// gives "b", "" and "c".
					if(i < startIndexes.size() - 1)
					{
						sb = new StringBuilder(expression.substring(
								startIndexes.get(i) + 1, 
								startIndexes.get(i) + 1 + (startIndexes.get(i + 1) - startIndexes.get(i) - 1))
						);
					}
					else
					{
						sb = new StringBuilder(expression.substring(startIndexes.get(i) + 1));
					}
				}
				
				// Empty arguments are dropped, so "A;b;;c" yields two arguments and the later ones
				// move down one index.
				if(sb != null && !sb.toString().isEmpty())
					arguments.add(new FormatObjectArgument(Parse(sb)));
			}
			
			// Truncating the caller's builder in place leaves only the body for the Parse call
			// that follows.
			expression.delete(startIndexes.get(0), expression.length());
			
			FormatObjectArgument[] args = new FormatObjectArgument[arguments.size()];
			args = arguments.toArray(args);
			
			return args;
		}
		else
		{
			// With no top-level separator the expression is left unchanged.
			return new FormatObjectArgument[0];
		}
	}
}
