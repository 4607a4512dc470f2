/*
 * Declares an empty DefaultPrintFormats class in the printers package, without members.
 */
package com.garroro.aimsmobile.hardware.printers;

public class DefaultPrintFormats {
}
