/*
 * Turns one command from a print format into printer actions or output text. Process uses the
 * command fixed at construction, or else builds the command name from the processed text of
 * command_parts, looks it up in PrinterCommands and keeps it in the command field. The switch then
 * calls a private helper. Most helpers act on the Printer directly, printing images, QR codes or
 * text lines or advancing the page, and return nothing, while FILE_NEWLINE and HEX return text for
 * the caller to add to the output. Arguments are processed through
 * FormatObjectArgument.ProcessArray each time a helper needs them. The vehicle-condition helpers
 * print a stock outline image and then a bitmap of marks generated from the tow's vehicle
 * condition.
 */
package com.garroro.aimsmobile.hardware.printers.parsing;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.data.VehicleCondition;
import com.garroro.aimsmobile.hardware.printers.Printer;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Misc;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A command inside a print format. Implements IPrintFormatObject so that it
 * can be processed. Upon calling the Process function, the command is
 * resolved and does its work. This class has a number of private functions
 * for the commands.
 */
public class PrinterCommand implements IPrintFormatObject {
    // Enumeration for all valid printer commands. Used so that a switch
    // statement can be used.
    public enum PrinterCommands {FILE_NEWLINE, VERSION, AUTOMATIC_NEWLINES, STOPBAR, PAPAYA, SIGNATURE, BARCODE, QRCODE, QRCODE_DATA, HEX, VEHICLE_CONDITION_FRONT, VEHICLE_CONDITION_REAR, VEHICLE_CONDITION_SIDE, VEHICLE_OPEN_TICKETS, VEHICLE_CONTENTS, DYNDATE}

    // Set if the command is static
    private PrinterCommands command;
    /**
     * Pieces whose processed output spells a command name. Null for a command fixed at
     * construction, and only read while command is still null.
     */
    private final IPrintFormatObject[] command_parts;
    /**
     * Processed again on every use, so helpers always see values for the current printer and job.
     */
    private final FormatObjectArgument[] arguments;

    /**
     * Used when the command name is known while parsing. The empty argument array lets helpers
     * test arguments.length without a null check.
     */
    public PrinterCommand(PrinterCommands command) {
        this.command = command;
        this.command_parts = null;
        this.arguments = new FormatObjectArgument[0];
    }

    /**
     * Used when the command name is itself built from format objects. The name is resolved on the
     * first call to Process.
     */
    public PrinterCommand(IPrintFormatObject[] command_parts, FormatObjectArgument[] arguments) {
        this.command = null;
        this.command_parts = command_parts;
        this.arguments = arguments;
    }

    /**
     * Returns text for the caller to add to the output. Commands that print through the Printer
     * return the empty string.
     */
    @Override
    public String Process(Printer printer, PrintJob printjob) {
        // If the command was not static then command needs to be generated
        if (command == null) {
            // The parts are concatenated with no separator, so parts "QR" and "CODE" give
            // "QRCODE".
            StringBuilder b = new StringBuilder();
            for (IPrintFormatObject p : command_parts) {
                b.append(p.Process(printer, printjob));
            }
            // valueOf needs an exact, case-sensitive match to a constant name, or its
            // IllegalArgumentException leaves Process. The result is stored, so the parts are
            // evaluated only on the first call and later jobs reuse that command.
            command = PrinterCommands.valueOf(b.toString());
        }

        // Each command processes the command in a different way
        switch (command) {
            case FILE_NEWLINE:
                // A line break in the format file reaches the output only while the job has
                // automatic newlines turned on.
                return printjob.AutomaticNewlines ? "\n" : new String();

            case STOPBAR:
                PrintStopbar(printer, printjob);
                break;

            case PAPAYA:
                PrintPapaya(printer, printjob);
                break;

            case QRCODE:
                PrintQRCode(printer, printjob);
                break;

            case QRCODE_DATA:
                PrintQRCodeData(printer, printjob);
                break;

            case SIGNATURE:
                PrintSignature(printer, printjob);
                break;

            case AUTOMATIC_NEWLINES:
                PrintAutoNewlines(printer, printjob);
                break;

            case HEX:
                // HEX is the only helper whose result becomes output text rather than a direct
                // printer call.
                return PrintHex(printer, printjob);

            case VEHICLE_CONDITION_FRONT:
                PrintVehicleConditionFront(printer, printjob);
                break;

            case VEHICLE_CONDITION_REAR:
                PrintVehicleConditionRear(printer, printjob);
                break;

            case VEHICLE_CONDITION_SIDE:
                PrintVehicleConditionSide(printer, printjob);
                break;

            case VEHICLE_OPEN_TICKETS:
                PrintVehicleOpenTickets(printer, printjob);
                break;

            case VEHICLE_CONTENTS:
                PrintVehicleContents(printer, printjob);
                break;

            case DYNDATE:
                break;

            default:
                // Nothing to do for the other commands
                break;
        }
        // Commands handled only through printer calls, and those with no handling, add nothing to
        // the text output.
        return new String();
    }

    // Sets whether automatic new lines are utilized. Without an argument
    // they are turned on.
    private void PrintAutoNewlines(Printer printer, PrintJob printjob) {
        // Only the first processed argument counts. parseBoolean returns true only for "true" in
        // any case, so "TRUE" turns newlines on and "1" or "yes" turns them off. The value stays
        // on the print job and later FILE_NEWLINE commands read it.
        if (arguments.length > 0)
            printjob.AutomaticNewlines = Boolean.parseBoolean(FormatObjectArgument.ProcessArray(arguments, printer, printjob)[0]);
        else
            printjob.AutomaticNewlines = true;
    }

    // Prints a papaya image, chosen by the fifth argument
    private void PrintPapaya(Printer printer, PrintJob printjob) {
        // Any exception here, from the temp file, the number parse or the printer, is swallowed,
        // so the command prints nothing and Process carries on.
        try {
            // Processed here only to read the selector. The printer call below processes the
            // arguments again.
            String[] arg_data = FormatObjectArgument.ProcessArray(arguments, printer, printjob);
            int imgID;
            // The drawable is copied into a temp file because printer.Print takes a File.
            File temp_image = File.createTempFile("temp_img", ".tmp");
            // The fifth argument (index 4) selects the image. With fewer than five arguments the
            // selector is 0. A value that is not a number throws before anything is printed.
            int papnum = arg_data.length >= 5 ? Integer.parseInt(arg_data[4]) : 0;
            // 0, 1 and 2 give papaya_1 to papaya_3 and 4 gives papaya_5. Every other value,
            // including 3 and negative numbers, falls to papaya_4.
            switch (papnum) {
                case 0:
                    imgID = R.drawable.papaya_1;
                    Misc.saveResourceToFile(temp_image, imgID);
                    break;
                case 1:
                    imgID = R.drawable.papaya_2;
                    Misc.saveResourceToFile(temp_image, imgID);
                    break;
                case 2:
                    imgID = R.drawable.papaya_3;
                    Misc.saveResourceToFile(temp_image, imgID);
                    break;
                case 4:
                    imgID = R.drawable.papaya_5;
                    Misc.saveResourceToFile(temp_image, imgID);
                    break;
                default:
                    imgID = R.drawable.papaya_4;
                    Misc.saveResourceToFile(temp_image, imgID);
                    break;
            }
            // The full argument list, selector included, is passed to the printer.
            printer.Print(temp_image, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
            // Removes the temporary copy after the Print call returns.
            temp_image.delete();
        } catch (Exception ex) {
        }
    }

    // Advances the printer to the next page
    private void PrintStopbar(Printer printer, PrintJob printjob) {
        // Takes no arguments.
        printer.AdvanceToNextPage();
    }

    // Prints the issuer signature of the ticket or tow
    private void PrintSignature(Printer printer, PrintJob printjob) {
        // The ticket takes priority. If the job has a ticket with a badge id, the tow branch is
        // never tried, even when the ticket's signature field is disabled or its file is missing.
        if (printjob.ticket != null && printjob.ticket.badgeid != null) {
            if (Config.isFieldEnabled(DataFields.ISSUER_SIGNATURE)) {
                // The file is named after the ticket number, so Number 12345 reads "12345.png"
                // from signaturesDir.
                File signature = new File(AIMSMobile.signaturesDir, printjob.ticket.Number + ".png");
                // A missing signature file leaves nothing printed and raises no error.
                if (signature.exists())
                    printer.Print(signature, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
            }
        } else if (printjob.tow != null && printjob.tow.badgeid != null) {
            if (Config.isFieldEnabled(DataFields.ISSUER_SIGNATURE)) {
                // Tow signatures carry a "Tow." prefix, so tow 12345 reads "Tow.12345.png" and
                // cannot clash with ticket 12345.
                File signature = new File(AIMSMobile.signaturesDir, "Tow." + printjob.tow.Number + ".png");
                if (signature.exists())
                    printer.Print(signature, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
            }
        }
    }

    // Prints the QR Code with the AIMSWeb ticket URL
    private void PrintQRCode(Printer printer, PrintJob printjob) {
        // Needs both the QR code field enabled and a non-empty web URL. The encoded URL is built
        // from the job by PrintUtils.
        if (Config.isFieldEnabled(DataFields.USE_QR_CODE) && !Config.getAIMSWebURL().isEmpty())
            printer.PrintQRCode(PrintUtils.getAIMSWebTicketURL(printjob), FormatObjectArgument.ProcessArray(arguments, printer, printjob));
    }

    /**
     * Needs only the QR code field. Unlike PrintQRCode it passes no URL, just the processed
     * arguments, to the printer.
     */
    private void PrintQRCodeData(Printer printer, PrintJob printjob) {
        if (Config.isFieldEnabled(DataFields.USE_QR_CODE))
            printer.PrintQRCodeData(FormatObjectArgument.ProcessArray(arguments, printer, printjob));
    }

    // Parses each argument as a byte and outputs the values one after another.
    private String PrintHex(Printer printer, PrintJob printjob) {
        // HEX with no arguments outputs the empty string.
        if (arguments.length > 0) {
            String[] args = FormatObjectArgument.ProcessArray(arguments, printer, printjob);
            StringBuilder buf = new StringBuilder();
            for (String arg : args) {
                // Each argument must be a decimal value from -128 to 127, or parseByte throws. The
                // exception is not caught here and leaves Process. Each value is output as a single
                // character holding that byte, with no separators.
                buf.append((char) (Byte.parseByte(arg) & 0xFF));
            }
            // Arguments "10" and "-1" give a two-character string with char codes 10 and 255,
            // because & 0xFF maps the negative byte -1 to 255.
            return buf.toString();
        }
        return new String();
    }

    // Prints the front outline of the vehicle, picked by the vehicle type,
    // followed by the marks drawn on that view.
    private void PrintVehicleConditionFront(Printer printer, PrintJob printjob) {
        // Needs a tow with a vehicle condition. Ticket-only jobs print nothing.
        if (printjob.tow != null && printjob.tow.vehicleCondition != null) {
            int imageID;
            File bitmap;
            File tempfront;
            // Every case follows the same steps and differs only in the outline drawable. A type
            // not listed here prints nothing.
            switch (printjob.tow.vehicleCondition.getType()) {
                case _2DSD:
                    // Each case has its own try. A failure at any step skips the rest of that
                    // view, so if the outline fails the marks are not printed either.
                    try {
                        tempfront = File.createTempFile("tempfront", ".tmp");
                        imageID = R.drawable.front_2dsd_print;
                        Misc.saveResourceToFile(tempfront, imageID);
                        // The outline and the marks bitmap each get their own freshly processed
                        // copy of the same arguments.
                        printer.Print(tempfront, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        tempfront.delete();
                        // The marks are drawn from the tow's Front view data into a new temp file
                        // on every call.
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Front);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case _4DSD:
                    try {
                        tempfront = File.createTempFile("tempfront", ".tmp");
                        imageID = R.drawable.front_4dsd_print;
                        Misc.saveResourceToFile(tempfront, imageID);
                        printer.Print(tempfront, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        tempfront.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Front);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case SUV:
                    try {
                        tempfront = File.createTempFile("tempfront", ".tmp");
                        imageID = R.drawable.front_suv_print;
                        Misc.saveResourceToFile(tempfront, imageID);
                        printer.Print(tempfront, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        tempfront.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Front);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case VAN:
                    try {
                        tempfront = File.createTempFile("tempfront", ".tmp");
                        imageID = R.drawable.front_van_print;
                        Misc.saveResourceToFile(tempfront, imageID);
                        printer.Print(tempfront, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        tempfront.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Front);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case PU:
                    try {
                        tempfront = File.createTempFile("tempfront", ".tmp");
                        imageID = R.drawable.front_pu_print;
                        Misc.saveResourceToFile(tempfront, imageID);
                        printer.Print(tempfront, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        tempfront.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Front);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case TRAILER:
                    try {
                        tempfront = File.createTempFile("tempfront", ".tmp");
                        imageID = R.drawable.front_trailer_print;
                        Misc.saveResourceToFile(tempfront, imageID);
                        printer.Print(tempfront, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        tempfront.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Front);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Same functionality as PrintVehicleConditionFront, for the rear view
    private void PrintVehicleConditionRear(Printer printer, PrintJob printjob) {
        if (printjob.tow != null && printjob.tow.vehicleCondition != null) {
            File bitmap;
            File temprear;
            int imageID;
            // The same per-type structure as the front view, using the rear drawables and the Rear
            // marks data.
            switch (printjob.tow.vehicleCondition.getType()) {
                case _2DSD:
                    try {
                        temprear = File.createTempFile("temprear", ".tmp");
                        imageID = R.drawable.rear_2dsd_print;
                        Misc.saveResourceToFile(temprear, imageID);
                        printer.Print(temprear, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        temprear.delete();
                        // The marks come from the Rear entry of the vehicle condition data.
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Rear);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case _4DSD:
                    try {
                        temprear = File.createTempFile("temprear", ".tmp");
                        imageID = R.drawable.rear_4dsd_print;
                        Misc.saveResourceToFile(temprear, imageID);
                        printer.Print(temprear, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        temprear.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Rear);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case SUV:
                    try {
                        temprear = File.createTempFile("temprear", ".tmp");
                        imageID = R.drawable.rear_suv_print;
                        Misc.saveResourceToFile(temprear, imageID);
                        printer.Print(temprear, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        temprear.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Rear);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case VAN:
                    try {
                        temprear = File.createTempFile("temprear", ".tmp");
                        imageID = R.drawable.rear_van_print;
                        Misc.saveResourceToFile(temprear, imageID);
                        printer.Print(temprear, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        temprear.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Rear);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case PU:
                    try {
                        temprear = File.createTempFile("temprear", ".tmp");
                        imageID = R.drawable.rear_pu_print;
                        Misc.saveResourceToFile(temprear, imageID);
                        printer.Print(temprear, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        temprear.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Rear);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case TRAILER:
                    try {
                        temprear = File.createTempFile("temprear", ".tmp");
                        imageID = R.drawable.rear_trailer_print;
                        Misc.saveResourceToFile(temprear, imageID);
                        printer.Print(temprear, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        temprear.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Rear);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Same functionality as PrintVehicleConditionFront, for the side view
    private void PrintVehicleConditionSide(Printer printer, PrintJob printjob) {
        if (printjob.tow != null && printjob.tow.vehicleCondition != null) {
            int imageID;
            File bitmap;
            File tempside;
            // The same per-type structure as the front view, using the side drawables and the Side
            // marks data.
            switch (printjob.tow.vehicleCondition.getType()) {
                case _2DSD:
                    try {
                        tempside = File.createTempFile("tempside", ".tmp");
                        imageID = R.drawable.side_2dsd_print;
                        Misc.saveResourceToFile(tempside, imageID);
                        printer.Print(tempside, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        tempside.delete();
                        // The marks come from the Side entry of the vehicle condition data.
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Side);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case _4DSD:
                    try {
                        tempside = File.createTempFile("tempside", ".tmp");
                        imageID = R.drawable.side_4dsd_print;
                        Misc.saveResourceToFile(tempside, imageID);
                        printer.Print(tempside, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        tempside.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Side);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case SUV:
                    try {
                        tempside = File.createTempFile("tempside", ".tmp");
                        imageID = R.drawable.side_suv_print;
                        Misc.saveResourceToFile(tempside, imageID);
                        printer.Print(tempside, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        tempside.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Side);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case VAN:
                    try {
                        tempside = File.createTempFile("tempside", ".tmp");
                        imageID = R.drawable.side_van_print;
                        Misc.saveResourceToFile(tempside, imageID);
                        printer.Print(tempside, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        tempside.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Side);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case PU:
                    try {
                        tempside = File.createTempFile("tempside", ".tmp");
                        imageID = R.drawable.side_pu_print;
                        Misc.saveResourceToFile(tempside, imageID);
                        printer.Print(tempside, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        tempside.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Side);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                case TRAILER:
                    try {
                        tempside = File.createTempFile("tempside", ".tmp");
                        imageID = R.drawable.side_trailer_print;
                        Misc.saveResourceToFile(tempside, imageID);
                        printer.Print(tempside, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        tempside.delete();
                        bitmap = GenerateVehicleConditionBitmap(printjob.tow, VehicleCondition.VehicleConditionView.Side);
                        printer.Print(bitmap, FormatObjectArgument.ProcessArray(arguments, printer, printjob));
                        bitmap.delete();
                    } catch (Exception ignore) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Called by the three PrintVehicleCondition functions. Takes what is drawn on
    // the VehicleConditionView and converts it to a bitmap file so it can be printed.
    private File GenerateVehicleConditionBitmap(Tow towobj, VehicleCondition.VehicleConditionView view) {
        // The canvas is 234 pixels wide and 212 high, stored row by row, so pixel (x, y) is at
        // index y * 234 + x.
        int[] imgdata = new int[234 * 212];
        for (int i = 0; i < 234 * 212; i++) {
            // Fills every pixel with one fixed background colour before any marks are drawn.
            imgdata[i] = -2105377;
        }
        // The data for a view is an array of strokes, and each stroke holds the points recorded
        // for it. The map is looked up again on every iteration.
        for (int i = 0; i < towobj.vehicleCondition.data.get(view).length; i++) {
            for (VehicleCondition.SerializablePoint point : towobj.vehicleCondition.data.get(view)[i]) {
                // Each point is drawn as a star of eight arms for j from 0 to 3. Every arm reaches
                // three pixels out, inside a 7 by 7 box. At j = 0 all eight writes hit the point
                // itself. A point at (10, 20) blackens x 7 to 13 on row 20, y 17 to 23 in column
                // 10, and both diagonals from (7, 17) to (13, 23).
                for (int j = 0; j < 4; j++) {
                    // The check is made on the column and row so that no arm wraps or falls
                    // outside the canvas.
                    if (inCanvas(point.x - j, point.y)) {
                        // For (10, 20) with j = 1 this writes index 20 * 234 + 9 = 4689.
                        imgdata[point.y * 234 + point.x - j] = Color.BLACK;
                    }

                    if (inCanvas(point.x + j, point.y)) {
                        imgdata[point.y * 234 + point.x + j] = Color.BLACK;
                    }

                    if (inCanvas(point.x, point.y + j)) {
                        // Moving down j rows adds j * 234 to the index. The up arm below subtracts
                        // it.
                        imgdata[point.y * 234 + point.x + (j * 234)] = Color.BLACK;
                    }

                    if (inCanvas(point.x, point.y - j)) {
                        imgdata[point.y * 234 + point.x - (j * 234)] = Color.BLACK;
                    }

                    if (inCanvas(point.x + j, point.y + j)) {
                        // Diagonal arms move j columns and j rows together.
                        imgdata[point.y * 234 + point.x + j + (j * 234)] = Color.BLACK;
                    }

                    if (inCanvas(point.x - j, point.y + j)) {
                        imgdata[point.y * 234 + point.x - j + (j * 234)] = Color.BLACK;
                    }

                    if (inCanvas(point.x + j, point.y - j)) {
                        imgdata[point.y * 234 + point.x + j - (j * 234)] = Color.BLACK;
                    }

                    if (inCanvas(point.x - j, point.y - j)) {
                        imgdata[point.y * 234 + point.x - j - (j * 234)] = Color.BLACK;
                    }
                }
            }
        }
        File bitmap_file = null;
        try {
            // ARGB_8888 stores each int colour from imgdata as one pixel.
            Bitmap vc_btmap = Bitmap.createBitmap(234, 212, Bitmap.Config.ARGB_8888);
            // A stride of 234 matches the row-by-row layout built above.
            vc_btmap.setPixels(imgdata, 0, 234, 0, 0, 234, 212);
            // The caller prints and then deletes this temp file.
            bitmap_file = File.createTempFile("bitmap", ".tmp");
            FileOutputStream fout = new FileOutputStream(bitmap_file);
            // PNG output keeps the mark pixels exactly as drawn.
            vc_btmap.compress(Bitmap.CompressFormat.PNG, 85, fout);
            fout.flush();
            fout.close();
        } catch (Exception ignore) {
        }
        // Returns null when the failure happens before the temp file is created.
        return bitmap_file;
    }

    // True when column x and row y lie inside the 234 by 212 marks canvas.
    private static boolean inCanvas(int x, int y) {
        // (233, 211) is inside and (234, 0) is not. Without the column test, x = 235 on row 5
        // would land at row 6, column 1.
        return x >= 0 && x < 234 && y >= 0 && y < 212;
    }


    // Prints up to six open tickets of the tow, starting at the y position
    // given by the second argument
    private void PrintVehicleOpenTickets(Printer printer, PrintJob job) {
        // tickets is one string of records separated by "&", and each record's fields are
        // separated by "|".
        if (job.tow != null && job.tow.tickets != null && job.tow.tickets.length() > 0) {
            String[] open_tickets = job.tow.tickets.split("&");
            // At most six records are printed, giving twelve text lines.
            int num_lines = open_tickets.length > 6 ? 6 : open_tickets.length;
            // The second processed argument (index 1) is the starting y. With fewer than two
            // arguments, or a value that is not a number, the exception is not caught and leaves
            // Process.
            int initY = Integer.parseInt(FormatObjectArgument.ProcessArray(arguments, printer, job)[1]);
            int dy = 0;
            for (int i = 0; i < num_lines; i++) {
                // split takes a regex, so "|" is escaped. Each record needs at least four fields,
                // because index 3 is read below.
                String[] ticket_parts = open_tickets[i].split("\\|");
                // Each line is sent as a text command string of a fixed prefix, the y value and
                // the text. The first line joins fields 0 and 1 with four spaces.
                printer.Print("T 7 0 10 " + (initY + dy) + " " + ticket_parts[0] + "    " + ticket_parts[1]);
                // Each line moves down 25, so with initY 100 the first record prints at 100 and
                // 125 and the second at 150 and 175.
                dy += 25;
                // The second line of a record carries field 3, at x value 20 instead of 10.
                printer.Print("T 7 0 20 " + (initY + dy) + " " + ticket_parts[3]);
                dy += 25;
            }
        }
    }

    // Prints up to eight content descriptions of the towed vehicle, starting
    // at the y position given by the second argument
    private void PrintVehicleContents(Printer printer, PrintJob job) {
        // getContents is called again for each test and once more below, so each call is expected
        // to return the same array.
        if (job.tow != null && job.tow.getContents() != null && job.tow.getContents().length > 0) {
            Integer[] contents = job.tow.getContents();
            String propdesc;
            // At most eight content lines are printed.
            int numlines = (contents.length > 8) ? 8 : contents.length;
            // Reads the start y from the second argument by the same rule as the open tickets.
            int initY = Integer.parseInt(FormatObjectArgument.ProcessArray(arguments, printer, job)[1]);
            int dy = 0;
            for (int i = 0; i < numlines; i++) {
                try {
                    // The content id is looked up in the tow vehicle contents data, and the first
                    // DESCRIPTION value found is printed.
                    propdesc = (String) DataFiles.TowVehContents.Select(contents[i], "DESCRIPTION")[0];
                    printer.Print("T 7 0 10 " + (initY + dy) + " " + propdesc);
                    dy += 25;
                } catch (Exception ignore) {
                    // The first failed lookup or print ends the list, and lines already sent stay
                    // printed. dy advances only after a successful print, so with initY 200 the
                    // lines fall at 200, 225, 250 with no gaps.
                    break;
                }
            }
        }
    }
}
