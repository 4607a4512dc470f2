package com.garroro.aimsmobile.hardware.printers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.data.reports.ReportPage;
import com.garroro.aimsmobile.hardware.DeviceTypes;
import com.garroro.aimsmobile.hardware.printers.parsing.FormatParsing;
import com.garroro.aimsmobile.hardware.printers.parsing.IPrintFormatObject;
import com.garroro.aimsmobile.hardware.printers.parsing.PrintJob;
import com.garroro.aimsmobile.util.Misc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base for printer drivers. It picks the driver from the stored printer type, finds the print
 * format file that applies to an object, and sends the parsed format to the device. Subclasses
 * supply the connection and the raw output.
 */
public abstract class Printer {

    /**
     * Status codes posted to the handler as Message.what. PrinterActivity switches on them, so
     * each value must stay distinct.
     */
    public static final int printer_connecting             = 477, printer_successful_print = 478, printer_failed_print    = 479;
    public static final int printer_failed_print_format    = 480, printer_locating_format  = 476, printer_no_format_found = 4765;
    public static final int printer_printing               = 4775;

    /**
     * Custom format files in the data directory. When present they take priority over the
     * per-printer defaults in Print(Object).
     */
    public static File PrintFormat_cfg = new File(AIMSMobile.dataDir,    "PrintFormat.cfg");
    public static File PrintFormatZebra_cfg = new File(AIMSMobile.dataDir, "PrintFormat.Zebra.cfg");
    
    public static File POSPrintFormat_cfg = new File(AIMSMobile.dataDir, "POSPrintFormat.cfg");
    public static File POSPrintFormatZebra_cfg = new File(AIMSMobile.dataDir, "POSPrintFormat.Zebra.cfg");

    public static File TowPrintFormat_cfg = new File(AIMSMobile.dataDir, "TowPrintFormat.cfg");

    protected Context context         = null;
    protected Handler handler         = null;

    // returns the appropriate printer class given the information saved from settings
    public static Printer GetPrinter(Context context, Handler handler)
    {
        // An unset type gives null, meaning no printer. A stored name that matches no
        // DeviceTypes.Printers constant makes Enum.valueOf throw IllegalArgumentException.
        String printerType = AIMSMobile.preferences.getString(R.string.setting_printer_type, "");
        if (printerType.isEmpty())
            return null;

        // return the printer specified by the settings
        switch (Enum.valueOf(DeviceTypes.Printers.class, printerType))
        {
            case QLn320:
            case RW220:
            case RW420:
            case ZQ510:
            case iMZ220:
                // All of these models share the CPCL driver. Any other constant gets null, which
                // callers treat as no printer.
                return CPCL.GetStandardCPCL(context, handler);
            default:
                return null;
        }
    }

    /**
     * Returns the bundled default ticket format for the configured model, or null when no type is
     * set. Any model without its own case, RW220 included, gets the RW220 text.
     */
    public static String getDefaultPrintFormatString() {
        String printerType = AIMSMobile.preferences.getString(R.string.setting_printer_type, "");
        if (printerType.isEmpty())
            return null;

        switch (Enum.valueOf(DeviceTypes.Printers.class, printerType)) {
            case RW420:
                return Misc.getResourceFileContent(R.raw.printformat_rw420);
            case QLn320:
                return Misc.getResourceFileContent(R.raw.printformat_qln320);
            case ZQ510:
                return Misc.getResourceFileContent(R.raw.printformat_zq510);
            case iMZ220:
                return Misc.getResourceFileContent(R.raw.printformat_imz220);
            default:
                return Misc.getResourceFileContent(R.raw.printformat_rw220);
        }
    }

    /**
     * Same lookup for the POS format, which Print(Object) uses for permits.
     */
    public static String getDefaultPOSPrintFormatString() {
        String printerType = AIMSMobile.preferences.getString(R.string.setting_printer_type, "");
        if (printerType.isEmpty())
            return null;

        switch (Enum.valueOf(DeviceTypes.Printers.class, printerType)) {
            case RW420:
                return Misc.getResourceFileContent(R.raw.pos_printformat_rw420);
            case QLn320:
                return Misc.getResourceFileContent(R.raw.pos_printformat_qln320);
            case ZQ510:
                return Misc.getResourceFileContent(R.raw.pos_printformat_zq510);
            case iMZ220:
                return Misc.getResourceFileContent(R.raw.pos_printformat_imz220);
            default:
                return Misc.getResourceFileContent(R.raw.pos_printformat_rw220);
        }
    }

    /**
     * Same lookup for the tow format.
     */
    public static String getDefaultTowPrintFormatString() {
        String printerType = AIMSMobile.preferences.getString(R.string.setting_printer_type, "");
        if (printerType.isEmpty())
            return null;

        switch (Enum.valueOf(DeviceTypes.Printers.class, printerType)) {
            case RW420:
                return Misc.getResourceFileContent(R.raw.tow_printformat_rw420);
            case QLn320:
                return Misc.getResourceFileContent(R.raw.tow_printformat_qln320);
            case ZQ510:
                return Misc.getResourceFileContent(R.raw.tow_printformat_zq510);
            case iMZ220:
                return Misc.getResourceFileContent(R.raw.tow_printformat_imz220);
            default:
                return Misc.getResourceFileContent(R.raw.tow_printformat_rw220);
        }
    }

    /**
     * Builds a driver with a null handler only to learn its default file path, then writes the
     * bundled text there. Nothing happens when no printer type resolves.
     */
    public static void createDefaultPrintFile(boolean create) {
        Printer printer = GetPrinter(AIMSMobile.context, null);
        if (printer != null)
            createDefaultFile(printer.getDefaultPrintFormat(), getDefaultPrintFormatString(), create);
    }

    public static void createDefaultPOSPrintFile(boolean create) {
        Printer printer = GetPrinter(AIMSMobile.context, null);
        if (printer != null)
            createDefaultFile(printer.getDefaultPOSPrintFormat(), getDefaultPOSPrintFormatString(), create);
    }

    public static void createDefaultTowPrintFile(boolean create) {
        Printer printer = GetPrinter(AIMSMobile.context, null);
        if (printer != null)
            createDefaultFile(printer.getDefaultTowPrintFormat(), getDefaultTowPrintFormatString(), create);
    }

    /**
     * Works in two passes. First, a file whose first line is DELETE_ME (any case), or that cannot
     * be read, is removed. Then, only when create is true, the file is rebuilt from fileText. With
     * create false this is only the delete-marker check.
     */
    public static void createDefaultFile(File file, String fileText, boolean create) {
        // delete the files if they begin with "DELETE_ME" (or can't be read)
        if (file.exists()) {
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(file, "r");
                // An empty file makes readLine return null, so equalsIgnoreCase throws and the
                // catch below deletes the file.
                if (randomAccessFile.readLine().equalsIgnoreCase("DELETE_ME"))
                    file.delete();
                randomAccessFile.close();
            } catch (Exception e) {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException ignored) {
                    }
                }
                file.delete();
            }
        }

        // Create standard config files
        if (create) {
            try {
                // RandomAccessFile in "rw" mode does not truncate, so the old file is removed
                // first to keep longer old text from trailing the new contents. mkdirs makes sure
                // the data directory exists before createNewFile.
                file.delete();
                AIMSMobile.dataDir.mkdirs();
                file.createNewFile();

                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                // writeBytes stores one byte per char, keeping only the low eight bits.
                raf.writeBytes(fileText);
                raf.close();
            } catch (IOException e) {
                // on error delete (just to make sure)
                if (file.exists())
                    file.delete();
            }
        }
    }

    public static void deletePrintFormatFile(File file) {
        if (file.exists())
            file.delete();
    }

    // returns the default print format file (file that holds the print format directions)
    public abstract File getDefaultPrintFormat();
    protected abstract String getDefaultPrintFormatFilename();

    // returns the default POS print format file
    public abstract File getDefaultPOSPrintFormat();
    protected abstract String getDefaultPOSPrintFormatFilename();

    //  returns default tow print format file
    public abstract File getDefaultTowPrintFormat();
    protected abstract String getDefaultTowPrintFormatFilename();

    // returns the default report print format file, this is used to print the reports
    public abstract File getDefaultReportPrintFormat();
    protected abstract String getDefaultReportPrintFormatFilename();

    // returns the by-law specific print format file for the ticket (may be null)
    public abstract File getDefaultByLawPrintFormat(Ticket ticket);
    protected abstract String getDefaultByLawPrintFormatFilename(Ticket ticket);

    // prepares the default values of the PrintJob
    protected abstract void SetDefault(PrintJob printJob);

    // opens the connection to the printer
    protected abstract boolean Open();

    // closes the connection to the printer
    protected abstract void Close();

    // returns true if the connection to the printer is open (this may include checking connection to the printer)
    protected abstract boolean IsOpen();

    // prints the raw string data to the printer
    // this function takes control codes
    public abstract void Print(String data);

    // Prints an image file
    public abstract void Print(File image, String[] parameters);

    // Prints a QR code
    public abstract void PrintQRCode(String data, String[] parameters);

    // Prints data in a QR Code format
    public abstract void PrintQRCodeData(String[] data);

    // Prints a barcode
    public abstract void PrintBarCode(String data, String[] parameters);
    
    // advances media of the printer to the next page
    public abstract void AdvanceToNextPage();

    // Print is in charge of retrieving the correct raw string data to send to the Print(String) function
    // it does the following:
    //     * remove print format files marked with "DELETE_ME"
    //     * use the custom format file (e.g. "PrintFormat.cfg") if it exists
    //     * otherwise, for tickets, use the by-law print format if one exists
    //     * otherwise use the default format file, creating it if needed, or fail if it can't be found
    //     * parse the object (ticket/report/etc.) based on file contents and send to print
    public void Print(Object obj)
    {
        // The locating status goes out before any file work, so the screen updates even if the
        // format lookup then fails.
        Message.obtain(handler, printer_locating_format).sendToTarget();

        // remove the print formats marked for deletion
        createDefaultFile(PrintFormat_cfg, null, false);
        createDefaultFile(POSPrintFormat_cfg, null, false);
        createDefaultFile(TowPrintFormat_cfg, null, false);

        // load the appropriate print format
        IPrintFormatObject[] printFormatObjects = new IPrintFormatObject[0];

        try
        {
            Ticket print_ticket = null;
            Permit print_permit = null;
            ReportPage print_page = null;
            Tow print_tow = null;

            // Ticket lookup order: custom PrintFormat.cfg, then the by-law format for this ticket,
            // then the driver default, which is created from the bundled text when missing.
            if (obj instanceof Ticket)
            {
                // the printformat file does exist, skip the other checks
                if (PrintFormat_cfg.exists())
                    printFormatObjects = FormatParsing.Parse(PrintFormat_cfg);
                // check for a by-law specific print format
                else if (getDefaultByLawPrintFormat((Ticket)obj) != null && getDefaultByLawPrintFormat((Ticket)obj).exists())
                {
                    printFormatObjects = FormatParsing.Parse(getDefaultByLawPrintFormat((Ticket)obj));
                }
                // if not, check if a file exists for the default print, if it does not, create the print file
                else
                {
                    // A missing default is created from the bundled resource. If it still does not
                    // exist afterwards, the plain Exception reaches the outer catch and is
                    // reported as printer_no_format_found.
                    if (!getDefaultPrintFormat().exists())
                        createDefaultPrintFile(true);

                    // check to ensure the file was made, if not, throw an error!
                    if (!getDefaultPrintFormat().exists())
                        throw new Exception();

                    printFormatObjects = FormatParsing.Parse(getDefaultPrintFormat());
                }

                print_ticket = (Ticket)obj;
            }
            else if (obj instanceof Permit)
            {
                // create the POS printformat if needed
                if (POSPrintFormat_cfg.exists())
                    printFormatObjects = FormatParsing.Parse(POSPrintFormat_cfg);
                else
                {
                    if (!getDefaultPOSPrintFormat().exists())
                        createDefaultPOSPrintFile(true);

                    // check to ensure the file was made, if not, throw an error!
                    if (!getDefaultPOSPrintFormat().exists())
                        throw new Exception();

                    printFormatObjects = FormatParsing.Parse(getDefaultPOSPrintFormat());
                }

                print_permit = (Permit)obj;
            }
            else if (obj instanceof ReportPage)
            {
                // the report printformat must already exist
                if (!getDefaultReportPrintFormat().exists())
                    throw new Exception();

                // Reports never get a format created for them. A missing file has already thrown
                // above and is reported as no format found.
                printFormatObjects = FormatParsing.Parse(getDefaultReportPrintFormat());

                print_page = (ReportPage)obj;
            }
            else if (obj instanceof Tow)
            {
                if (TowPrintFormat_cfg.exists())
                    printFormatObjects = FormatParsing.Parse(TowPrintFormat_cfg);
                else{
                    if (!getDefaultTowPrintFormat().exists())
                        createDefaultTowPrintFile(true);

                    // check to ensure the file was made, if not, throw an error!
                    if (!getDefaultTowPrintFormat().exists())
                        throw new Exception();

                    printFormatObjects = FormatParsing.Parse(getDefaultTowPrintFormat());
                }

                print_tow = (Tow)obj;
            }

            // create the PrintJob, how this should be done will be different for each different type
            PrintJob printJob = null;
            // An object that is not a Ticket, Permit, ReportPage or Tow leaves every print_* null.
            // It returns here without opening the printer and without any status after the
            // locating message.
            if (print_ticket != null)
                printJob = new PrintJob(print_ticket);
            else if (print_permit != null)
                printJob = new PrintJob(print_permit);
            else if (print_page != null)
                printJob = new PrintJob(print_page);
            else if (print_tow != null)
                printJob = new PrintJob(print_tow);
            else
                return;

            // prepare the print job for information
            SetDefault(printJob);

            // send the notice to the user
            Message.obtain(handler, Printer.printer_connecting).sendToTarget();

            // OPEN PRINTER STREAM
            try
            {
                // Open returning false sends printer_failed_print, which brings up the retry
                // prompt. Close still runs in the finally.
                if (Open())
                {
                    Message.obtain(handler, Printer.printer_printing).sendToTarget();

                    // Parse each item there needs to be parsed and send it to the printer
                    for (int i = 0; i < printFormatObjects.length; i++)
                    {
                        // Each format object renders its part against the job. Null or empty
                        // results send nothing to the printer.
                        String data = printFormatObjects[i].Process(this, printJob);

                        // if the returned data is not empty, print it
                        if (data != null && !data.isEmpty())
                            Print(data);
                    }

                    Message.obtain(handler, Printer.printer_successful_print).sendToTarget();
                }
                else
                    Message.obtain(handler, Printer.printer_failed_print).sendToTarget();
            }
            // printing failed while processing or sending the data
            catch (Exception e)
            {
                // Any exception while rendering or sending is reported here as a format failure
                // and never reaches the outer catches.
                Message.obtain(handler, Printer.printer_failed_print_format).sendToTarget();
            }
            finally
            {
                // always close the stream in the case of failed printing or successful printing.
                Close();
            }
        }
        // catch error where bad format file and send error to user about bad format
        catch (StringIndexOutOfBoundsException e)
        {
            // A StringIndexOutOfBoundsException from parsing a format file is reported as a format
            // failure. Any other exception before printing, including the explicit throws for
            // missing files, is reported as no format found.
            Message.obtain(handler, Printer.printer_failed_print_format).sendToTarget();
        }
        catch (Exception e)
        {
            Message.obtain(handler, Printer.printer_no_format_found).sendToTarget();
        }
    }
}
