/*
 * Prints a Report one page at a time by reusing PrinterActivity. It disables the base class's
 * automatic print, replaces the Report with its first page, and prints that page. Each successful
 * close, when a result was requested, takes the next page and waits for the user's OK before
 * printing it. After the last page, or after any failure, the base close runs.
 */
package com.garroro.aimsmobile.hardware.printers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garroro.aimsmobile.data.reports.Report;
import com.garroro.aimsmobile.data.reports.ReportPage;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReportPrinterActivity extends PrinterActivity
{
    /**
     * Pages not yet printed; stays null when the object was not a Report.
     */
    private List<ReportPage> reportPages;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        // Must be set before super.onCreate, otherwise the base would try to print the Report
        // itself and reject it as unsupported.
        print = false;
		super.onCreate(savedInstanceState);

        // add all the report pages
        if (object instanceof Report)
        {
            // Copied into an ArrayList because the list from Arrays.asList does not support
            // remove.
            reportPages = new ArrayList<>(Arrays.asList(((Report)object).getPages()));

            // if we have at least one page, then print the first one
            if (reportPages.size() > 0)
                object = reportPages.remove(0);
            else
                object = null;
        }

        if (printer == null || object == null) {
            DialogHelper.showConfirmDialog(this, "Printing Disabled", "Printing is currently disabled. If you wish to print you can change printing preferences in settings.", new DialogHelper.DialogButtonClick() {
                @Override
                public void onClick() {
                    close(false);
                }
            });
        }
        else {
            print();
        }
	}

	@Override
	public void close(boolean success)
	{
        // Pages advance only for PrintReturn launches. For example, with three pages, onCreate
        // prints page 1, the next two successful closes print pages 2 and 3, and the third finds
        // the list empty, so the result is sent with a null object.
        if (return_success && success)
        {
            // we still have report pages to print, print them next
            if (reportPages != null && reportPages.size() > 0)
                object = reportPages.remove(0);
            else
                object = null;

            // if the object is not null
            if (object != null)
            {
                // prompt user to let us know when ready for next report page
                DialogHelper.showConfirmDialog(this, "Additional Page(s)", "Additional page(s) pending\r\nPress OK when ready for additional page(s)", new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        print();
                    }
                });
            }
            else
            {
                super.close(success);
            }
        }
        else
            super.close(success);
	}

	@Override
	public void onBackPressed()
	{
	}

    public static class PrinterHandler extends Handler
    {
        final WeakReference<PrinterActivity> gui;

        public PrinterHandler(PrinterActivity gui){ this.gui = new WeakReference<>(gui); }

        @Override
        public void handleMessage(Message message)
        {
            if (gui.get() != null && !gui.get().isDestroyed())
                gui.get().processMessage(message);
        }
    }
}
