/*
 * Renders a bracketed block of the print format by concatenating each child's output in order. If
 * any DataElement child yields null, the entire block renders as empty.
 */
package com.garroro.aimsmobile.hardware.printers.parsing;

import com.garroro.aimsmobile.hardware.printers.Printer;

public class DataBlock implements IPrintFormatObject {

	private final IPrintFormatObject[] objects;
	private final FormatObjectArgument[] arguments;
	
	public DataBlock(IPrintFormatObject[] objects, FormatObjectArgument[] arguments)
	{
		this.objects = objects;
		this.arguments = arguments;
	}
	
	@Override
	public String Process(Printer printer, PrintJob job) 
	{
		StringBuilder sb = new StringBuilder();
		
		String str;
		for(IPrintFormatObject obj : objects)
		{
			if(obj instanceof DataElement)
			{
				// Only data elements receive this block's arguments; other children are processed
				// without them.
				str = ((DataElement) obj).Process(printer, job, arguments);		
				// A missing data element suppresses the whole block
				if(str == null)
					return new String();
			}
			else
			{
				str = obj.Process(printer, job);
			}
			
			sb.append(str);
		}
		
		return sb.toString();
	}

}
