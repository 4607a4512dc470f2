/*
 * Contract that every parsed format node implements to render text for a job.
 */
package com.garroro.aimsmobile.hardware.printers.parsing;

import com.garroro.aimsmobile.hardware.printers.Printer;

public interface IPrintFormatObject {

	public String Process(Printer printer, PrintJob printJob);
	
}
