/*
 * Sends print jobs to a Bluetooth printer as CPCL text commands and builds print-format file names
 * from the configured printer type. Open reads the printer's MAC address from preferences,
 * connects an RFCOMM socket by service UUID, and falls back to channel 1 through reflection. Every
 * Print overload writes to outStream and pauses after each block of printBytes bytes. Because Open
 * calls Close first, a repeated Open replaces the earlier connection, and a failed write closes
 * it.
 */
package com.garroro.aimsmobile.hardware.printers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.hardware.printers.parsing.PrintJob;
import com.garroro.aimsmobile.hardware.printers.parsing.PrintUtils;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class CPCL extends Printer {

    /**
     * Throttle settings: once more than printBytes bytes have been sent, Print sleeps printSleep
     * ms, and Close sleeps closeSleep ms before tearing down.
     */
    int printBytes = 256;
    /**
     * Bytes sent since the last pause; it is reset to 0 on each successful connect.
     */
    int bytes_sent = 0;
    int printSleep = 100;
    int closeSleep = 2000;
    /**
     * Terminator appended to every command sent through Print(String).
     */
    private static final String END_COMMAND = "\r\n";

    private BluetoothDevice remoteDevice = null;
    private BluetoothSocket socket = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;

    private final BluetoothAdapter adapter;
    /**
     * Factory with larger blocks (512 bytes) and a shorter close wait (1000 ms) than the
     * constructor's 256 and 2000; printSleep stays 100.
     */
    public static CPCL GetStandardCPCL(Context context, Handler hand) {
        CPCL cpcl = new CPCL(context, hand);
        cpcl.closeSleep = 1000;
        cpcl.printBytes = 512;
        cpcl.printSleep = 100;
        return cpcl;
    }
    public CPCL(Context context, Handler hand) {
        super();
        this.context = context;
        this.handler = hand;
        // The default adapter is null on devices without Bluetooth, which Open checks before using
        // it.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public File getDefaultPrintFormat() {
        return new File(AIMSMobile.dataDir, getDefaultPrintFormatFilename());
    }

    @Override
    protected String getDefaultPrintFormatFilename() {
        // For printer type T the name is PrintFormat.Zebra.T.cfg; with no type set it returns
        // null.
        String printerType = AIMSMobile.preferences.getString(R.string.setting_printer_type, "");
        if (printerType.isEmpty()) return null;
        return "PrintFormat.Zebra." + printerType + ".cfg";
    }

    @Override
    public File getDefaultByLawPrintFormat(Ticket ticket) {
        // Returns null when no by-law specific filename applies, in which case no File is built.
        return getDefaultByLawPrintFormatFilename(ticket) == null ? null : new File(AIMSMobile.dataDir, getDefaultByLawPrintFormatFilename(ticket));
    }

    @Override
    protected String getDefaultByLawPrintFormatFilename(Ticket ticket) {
        String printerType = AIMSMobile.preferences.getString(R.string.setting_printer_type, "");
        if (printerType.isEmpty()) return null;
        // Check for ByLaw specific print file
        String code = "";
        // A code is looked up only when the ticket has a location by-law id and the by-law field
        // is enabled; the first selected CODE value is used. Any lookup failure leaves code empty
        // and yields null; for type T and code C the result is PrintFormat.Zebra.T.C.cfg.
        if ((ticket != null && ticket.Location != null && ticket.Location.bylawid != null)
                && Config.isFieldEnabled(DataFields.VIOLATION_BY_LAW)) {
            try {
                code = (String)DataFiles.ByLaws.Select(
                        ticket.Location.bylawid, "CODE")[0];
            }
            catch (Exception ex) { }
        }
        if (code.isEmpty()) return null;
        return "PrintFormat.Zebra." + printerType + "." + code + ".cfg";
    }

    @Override
    public File getDefaultPOSPrintFormat() {
        return new File(AIMSMobile.dataDir, getDefaultPOSPrintFormatFilename());
    }

    @Override
    protected String getDefaultPOSPrintFormatFilename() {
        String printerType = AIMSMobile.preferences.getString(R.string.setting_printer_type, "");
        if (printerType.isEmpty()) return null;
        return "POSPrintFormat.Zebra." + printerType + ".cfg";
    }

    @Override
    public File getDefaultReportPrintFormat() {
        return new File(AIMSMobile.dataDir, getDefaultReportPrintFormatFilename());
    }

    @Override
    protected String getDefaultReportPrintFormatFilename() {
        String printerType = AIMSMobile.preferences.getString(R.string.setting_printer_type, "");
        if (printerType.isEmpty()) return null;
        // The report name does not contain the printer type, which only decides whether a name is
        // returned at all.
        return "Print.IssuedTickets.AIMSMobile.cfg";
    }

    @Override
    public File getDefaultTowPrintFormat() {
        return new File(AIMSMobile.dataDir, getDefaultTowPrintFormatFilename());
    }

    @Override
    protected String getDefaultTowPrintFormatFilename() {
        String printerType = AIMSMobile.preferences.getString(R.string.setting_printer_type, "");
        if (printerType.isEmpty()) return null;
        return "TowPrintFormat.Zebra." + printerType + ".cfg";
    }

    @Override
    protected boolean Open() {
        // Closing first drops any earlier socket, and it also means every Open waits at least
        // closeSleep ms.
        Close();
        String macAddress = AIMSMobile.preferences.getString(R.string.setting_printer_mac_address, "");
        // Gives up without connecting when Bluetooth is absent or off, or when no MAC address is
        // saved.
        if (!(adapter != null &&
              adapter.isEnabled() &&
              !macAddress.isEmpty())) {
            return false;
        }
        remoteDevice = adapter.getRemoteDevice(macAddress);
        try {
            socket = remoteDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } catch (Exception e) {
            Log.w("BT", e.getMessage());
            return false;
        }
        // Discovery is cancelled before connecting, since a running discovery slows a Bluetooth
        // connection.
        adapter.cancelDiscovery();
        try {
            socket.connect();
            outStream = socket.getOutputStream();
            bytes_sent = 0;
        } catch (Exception e) {
            Log.w("BT", e.getMessage());
            try { socket.close(); } catch (Exception ce) { Log.w("BT", ce.getMessage()); }
            // Fall back to an RFCOMM socket on channel 1
            try {
                // Reflection reaches createRfcommSocket(int) on the device; any failure in this
                // second attempt makes Open return false.
                Method m = remoteDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                socket = (BluetoothSocket)m.invoke(remoteDevice, Integer.valueOf(1));
                socket.connect();
                outStream = socket.getOutputStream();
                bytes_sent = 0;
            }
            catch (Exception e2) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void Close() {
        // Sleeps closeSleep ms, and another second before the socket close; the finally block
        // nulls all three fields, so IsOpen reports false afterwards even when a close failed.
        try { Thread.sleep(closeSleep); } catch (InterruptedException e) { }
        try {
            if (outStream != null) {
                try { outStream.close(); } catch (Exception e) { Log.w("BT", e.getMessage()); }
            }
            if (inStream != null)  {
                try { inStream.close();  } catch (Exception e) { Log.w("BT", e.getMessage()); }
            }
            if (socket != null) {
                try { Thread.sleep(1000); socket.close(); } catch (Exception e) { Log.w("BT", e.getMessage()); }
            }
        } catch (Exception e) {
            Log.w("BT", e.getMessage());
        } finally {
            socket = null; outStream = null; inStream = null;
        }
    }

    @Override
    protected boolean IsOpen() {
        return socket != null && socket.isConnected();
    }

    @Override
    protected void SetDefault(PrintJob job) {
        // CPCL jobs add no automatic newlines, because Print(String) already ends each command
        // with CRLF.
        job.AutomaticNewlines = false;
    }

    @Override
    public void Print(String str) {
        // Removes literal backslash-n pairs and real CR and LF characters, trims the result and
        // sends it plus CRLF. A command ending in a backslash followed by n therefore goes out as
        // one clean line, and text that ends up blank is not sent.
        if (str == null) return;
        str = str.replace("\\n", new String());
        str = StringUtils.stripChars(str, new char[]{ '\r', '\n' }).trim();
        if (!str.isEmpty()) Print((str + END_COMMAND).getBytes());
    }

    /**
     * Open must have succeeded first. With printBytes 256, a 300-byte write takes bytes_sent from
     * 0 to 300, which is over 256, so it sleeps printSleep ms and keeps the remainder 44. An
     * IOException closes the connection.
     */
    public void Print(byte[] data) {
        try {
            outStream.write(data, 0, data.length);
            bytes_sent += data.length;
            // Pause after each block of printBytes bytes
            if (bytes_sent > printBytes) {
                bytes_sent = bytes_sent % printBytes;
                try { Thread.sleep(printSleep); } catch (InterruptedException e) { }
            }
        } catch (IOException e) {
            Log.w("BT", e.getMessage());
            Close();
        }
    }

    @Override
    public void PrintBarCode(String type, String[] params) {
        // Not supported for CPCL
    }

    @Override
    public void PrintQRCode(String str, String[] params) {
        // params[1] and params[2] fill the two position fields of the B QR command and params[0]
        // its U value, with model M 2 fixed; the MA line carries the text and ENDQR closes the
        // block.
        Print("B QR " + params[1] + " " + params[2] + " M 2 U " + params[0]);
        Print("MA, " + str);
        Print("ENDQR");
    }

    @Override
    public void PrintQRCodeData(String[] params) {
        // Same command sequence, but the encoded data comes from params[3].
        Print("B QR " + params[1] + " " + params[2] + " M 2 U " + params[0]);
        Print("MA, " + params[3]);
        Print("ENDQR");
    }

    @Override
    public void Print(File file, String[] params) {
        // Needs at least four params: params[2] and params[3] go to getPrintingBitmap, and
        // params[0] and params[1] give the start position. Each bitmap row is sent as its own
        // graphics command, with y raised by the row index, so row 5 starting at 100 goes to 105;
        // a CRLF is sent even when params are short or the bitmap is null.
        if (params.length >= 4) {
            Bitmap bmp = PrintUtils.getPrintingBitmap(file, Integer.parseInt(params[2]), Integer.parseInt(params[3]));
            for(int i = 0; bmp != null && i < bmp.getHeight(); i++){
                Print(PrintUtils.extractGraphicsDataForCPCL(
                        bmp, Integer.parseInt(params[0]), Integer.parseInt(params[1]) + i, i));
            }
        }
        Print((END_COMMAND).getBytes());
    }

    @Override
    public void AdvanceToNextPage() {
        // FORM is the CPCL command that feeds the media to the next form.
        Print("FORM");
    }
}
