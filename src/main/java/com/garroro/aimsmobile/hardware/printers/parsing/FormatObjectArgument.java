/*
 * Holds one parsed argument as a sequence of format objects and renders it by concatenating their
 * outputs. ProcessArray renders a list of such arguments into strings.
 */
package com.garroro.aimsmobile.hardware.printers.parsing;

import com.garroro.aimsmobile.hardware.printers.Printer;

public class FormatObjectArgument implements IPrintFormatObject {
	
	private final IPrintFormatObject[] objects;
	
	public static String[] ProcessArray(FormatObjectArgument[] commands, Printer printer, PrintJob job)
	{
		// Entry i of the result is the rendering of commands[i].
		String[] result = new String[commands.length];
		for(int i = 0; i < commands.length; i++)
			result[i] = commands[i].Process(printer, job);
		
		return result;
	}
	
	public FormatObjectArgument(IPrintFormatObject[] objects)
	{
		this.objects = objects;
	}

	@Override
	public String Process(Printer printer, PrintJob job) 
	{
		StringBuilder sb = new StringBuilder();
		
		for(IPrintFormatObject command : objects)
			sb.append(command.Process(printer, job));
		
		return sb.toString();
	}

}
