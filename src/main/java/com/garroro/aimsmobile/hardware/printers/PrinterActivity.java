/*
 * Shows a status screen that prints one Ticket, Permit, ReportPage or Tow taken from the launching
 * intent's "object" extra. The static launchers build that intent, with optional "return" and
 * "override_delivery_check" flags. onCreate reads the extras, gets a Printer from settings, may
 * decide not to print, and otherwise calls print(). print() runs Printer.Print on a worker thread,
 * which posts status codes through PrinterHandler to processMessage on the thread that created the
 * handler. Every finished path ends in close, which sets a result only when "return" was
 * requested, then finishes after a short delay.
 */
package com.garroro.aimsmobile.hardware.printers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.NonVehicleTicketSaveOptions;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.TicketDeliveryOptions;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.data.reports.ReportPage;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Date;

public class PrinterActivity extends AIMSMobileActivity
{
    /**
     * Created in onCreate and also used by close to delay finish(), so close must not run before
     * onCreate has set it.
     */
    protected Handler handler            = null;
    /**
     * Item to print, read from the "object" extra; print() only accepts four types, and close
     * sends this value back in the result intent.
     */
    protected Object object              = null;
    protected TextView textView          = null;
    protected Printer printer            = null;
    /**
     * Set only through the "return" extra, which PrintReturn adds; while false, close sets no
     * result.
     */
    protected boolean return_success     = false;
    /**
     * A subclass sets this to false before calling super.onCreate so that onCreate stops before
     * its checks and does not print by itself.
     */
    protected boolean print              = true;
    /**
     * When true, tickets print whatever their delivery option is.
     */
    private boolean override_delivery_check = false;

    /**
     * Builds a throwaway ticket with fixed sample values plus the unit id from settings, and
     * prints it without asking for a result.
     */
    public static void PrintTest(Activity activity)
    {
        Ticket ticket = new Ticket();
        ticket.IssueDate = new Date();
        ticket.Location.BlockNumber = "12345";
        ticket.Location.MeterNumber = "12345678";
        ticket.Location.Street = "TEST LOCATION";
        ticket.Vehicle.PlateNumber = "ABC123";
        ticket.Number = "TESTPRINT";
        ticket.PermitNumber = "PERMITNUMBER";
        ticket.Vehicle.RegExpDate = new Date();
        ticket.PublicComments = "PRINTER TEST TICKET : Unit # " + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "");

        Intent printIntent = new Intent(activity, PrinterActivity.class).putExtra("object", ticket);
        activity.startActivity(printIntent);
    }

    /**
     * Leaves the delivery-option check on, so an emailed ticket may close without printing.
     */
    public static void PrintNoReturn(Activity activity, Serializable printObject)
    {
        PrintNoReturn(activity, printObject, false);
    }

    public static void PrintNoReturn(Activity activity, Serializable printObject, boolean overrideCheckDeliveryOption)
    {
        Intent printIntent = new Intent(activity, PrinterActivity.class)
                .putExtra("object", printObject)
                .putExtra("override_delivery_check", overrideCheckDeliveryOption);
        activity.startActivity(printIntent);
    }

    /**
     * The caller receives RESULT_OK only after a successful print and RESULT_CANCELED on any other
     * close, in both cases with the object in the "object" extra.
     */
    public static void PrintReturn(Activity activity, Serializable printObject)
    {
        Intent printIntent = new Intent(activity, PrinterActivity.class)
                .putExtra("object", printObject)
                .putExtra("return", true);
        activity.startActivityForResult(printIntent, Constants.PRINTER_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(bundle);
        FirebaseCrashlytics.getInstance().log("PrinterActivity.onCreate() called");

        
        // initialize views
        setContentView(R.layout.activity_printer);
        // Touching outside the window does not dismiss it; with onBackPressed doing nothing, only
        // close ends the activity.
        setFinishOnTouchOutside(false);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);

        textView = findViewById(R.id.activity_printer_text_view);
        textView.setText("Finding the printer...");
        
        // grab bundles from extras
        Bundle extras = getIntent().getExtras();

        // Without extras, object stays null and the "Printing Disabled" path below is taken.
        if (extras != null)
        {
            if (extras.containsKey("object"))
                object = extras.getSerializable("object");
            if (extras.containsKey("return"))
                return_success = extras.getBoolean("return");
            if (extras.containsKey("override_delivery_check"))
                override_delivery_check = extras.getBoolean("override_delivery_check");
        }

        // The handler is built first so the Printer posts its status to this activity; GetPrinter
        // returns null when no printer type is saved or the type is not a model it handles.
        handler = new PrinterHandler(this);
        printer = Printer.GetPrinter(this, handler);

        // print the object if the printer type is set
        // if the printing option is not set and there is not a bluetooth address set, finish the activity
        if (!print)
            return;

        // A missing printer or a missing object both lead here.
        if (printer == null || object == null)
        {
            // Printing counts as deliberately off only when the type is "PrinterDisabled" and no
            // Bluetooth address is saved; then the activity closes with no dialog.
            String printerType = AIMSMobile.preferences.getString(R.string.setting_printer_type, "");
            String bluetoothAddress =  AIMSMobile.preferences.getString(R.string.setting_printer_mac_address, "");
            
            // If printing is disabled, we close the activity immediately without any popups.
            if (printerType.equals("PrinterDisabled") && bluetoothAddress.isEmpty()) {
                close(false);
                return;
            }
            // otherwise tell the user that printing is disabled
            DialogHelper.showConfirmDialog(this, "Printing Disabled", "Printing is currently disabled. If you wish to print you can change printing preferences in settings.", new DialogHelper.DialogButtonClick()
            {
                @Override
                public void onClick()
                {
                    close(false);
                }
            });
            return;
        }

        // check if the object being looked at can handle a delivery method and whether or not we even need to print
        if (object instanceof Ticket)
        {
            // For example, a ticket delivered by EMAIL with a null nv_save_option closes without
            // printing, while EMAIL with any save option other than OBSERVE still prints.
            Ticket ticket = (Ticket)object;

            // if override delivery check is not set and the delivery option is not null
            if (!override_delivery_check && ticket.delivery_option != null)
            {
                // then we will check for delivery options and only print if needed
                if ((ticket.delivery_option == TicketDeliveryOptions.EMAIL || ticket.delivery_option == TicketDeliveryOptions.NONE) &&
                        (ticket.nv_save_option == null || ticket.nv_save_option == NonVehicleTicketSaveOptions.OBSERVE))
                {
                    // Skipping the print closes as unsuccessful, so a PrintReturn caller gets
                    // RESULT_CANCELED here.
                    close(false);
                    return;
                }
            }
        }

        // attempt to print
        print();
    }

    /**
     * Printer.Print posts locating, then connecting, then printing, and ends with success or one
     * of three failure codes; this method sets the status text and, for the final codes, shows a
     * dialog or closes. Codes it does not list are ignored.
     */
    public void processMessage(Message message)
    {
        switch (message.what)
        {
            case Printer.printer_connecting :
                textView.setText("Connecting...");
                break;
            // Posted when Open() returns false; choosing retry calls print() again, which starts a
            // new thread.
            case Printer.printer_failed_print :
                textView.setText("Printing Failed!");
                // ask the user to retry
                DialogHelper.showConfirmDialog(this, "Printing failed", "Printing failed. Would you like to retry?", new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        print();
                    }
                }, new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        close(false);
                    }
                });
                break;
            // Subclasses can override close, so a successful print may lead to further work
            // instead of finishing.
            case Printer.printer_successful_print :
                textView.setText("Printing Completed!");
                close(true);
                break;
            // Printer.Print posts this code both for bad format files and for exceptions while
            // sending data, so on Android 12 and later a missing BLUETOOTH_CONNECT permission is
            // checked first.
            case Printer.printer_failed_print_format :
                textView.setText("Printing Failed!");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    DialogHelper.showConfirmDialog(this,"Printing Failed","The 'Nearby Devices' permission is required to connect to a printer. Would you like to open the settings menu to enable this permission?",new DialogHelper.DialogButtonClick(){
                        @Override
                        public void onClick(){
                            // Opens this app's system details screen in a new task, where the
                            // permission can be granted, then closes this activity.
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);

                            close(false);
                        }
                    }, new DialogHelper.DialogButtonClick(){
                        @Override
                        public void onClick(){
                            close(false);
                        }
                    });
                } else { DialogHelper.showConfirmDialog(this,
                        "Printing Failed",
                        "Printing failed due to a format error. Please verify your print format.",
                        new DialogHelper.DialogButtonClick(){
                            @Override
                            public void onClick(){
                                close(false);
                            }
                        });
                }
                break;
            case Printer.printer_printing :
                textView.setText("Printing...");
                break;
            case Printer.printer_locating_format :
                textView.setText("Locating print format...");
                break;
            // Posted when no format file could be found or created, or when loading the format
            // throws any exception other than StringIndexOutOfBoundsException.
            case Printer.printer_no_format_found :
                textView.setText("No print format found!");
                DialogHelper.showConfirmDialog(this, "Printing Failed", "Print format not found.", new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        close(false);
                    }
                });
                break;
        }
    }

    // print runs on its own thread
    public void print()
    {
        // Only these four types are handled by Printer.Print; any other object gets an
        // "unsupported" dialog instead.
        if (object instanceof Ticket || object instanceof Permit || object instanceof ReportPage || object instanceof Tow)
        {
            // Printing runs off the UI thread, and results come back only as handler messages.
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // printer is non-null here because onCreate returns before printing when
                    // GetPrinter gave null.
                    printer.Print(object);
                }
            });
            thread.start();
        }
        else
            DialogHelper.showConfirmDialog(this, "Object not supported",
                "The object you are trying to print is not supported", new DialogHelper.DialogButtonClick()
            {
                @Override
                public void onClick()
                {
                    close(false);
                }
            });
    }

    public void close(boolean success)
    {
        // build result intent
        Intent result = new Intent();
        // object came from getSerializable, so the cast holds, and a null object is passed through
        // as null.
        result.putExtra("object", (Serializable)object);

        if (return_success)
        {
            if (success)
                setResult(RESULT_OK, result);
            else
                setResult(RESULT_CANCELED, result);
        }

        // Finishing is delayed by 250 ms, so the last status text stays on screen briefly.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        }, 250);
    }

    /**
     * Back is ignored, so the user cannot leave while a print is running.
     */
    @Override
    public void onBackPressed()
    {
        // no back
    }
    
    /**
     * Holds the activity weakly so that a printing thread or a queued message does not keep a
     * destroyed activity alive.
     */
    public static class PrinterHandler extends Handler
    {
        final WeakReference<PrinterActivity> gui;

        public PrinterHandler(PrinterActivity gui){ this.gui = new WeakReference<>(gui); }

        @Override
        public void handleMessage(Message message) 
        {
            // Messages that arrive after the activity is destroyed or collected are dropped.
            if (gui.get() != null && !gui.get().isDestroyed())
                gui.get().processMessage(message);
        }
    }
}
