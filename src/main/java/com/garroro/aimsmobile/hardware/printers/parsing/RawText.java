package com.garroro.aimsmobile.hardware.printers.parsing;

import com.garroro.aimsmobile.hardware.printers.Printer;

/**
 * Represents a bit of raw text in output. A bit of raw text is everything that
 * does not require any sort of processing. Anything between format or commands
 * is treated as raw text since it does not need to be processed.
 */
public class RawText implements IPrintFormatObject {
    // The text to print
    private final String text;

    /**
     * The builder's text is copied now. Later changes to the builder do not affect this object.
     */
    public RawText(StringBuilder builder) {
        // No modification needed to the text, just store it
        this.text = builder.toString();
    }

    // Return the raw text
    @Override
    public String Process(Printer printer, PrintJob printjob) {
        // Output the text
        return text;
    }
}
