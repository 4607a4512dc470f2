/*
 * Base type for card readers: a static factory picks the concrete reader from the saved card
 * reader type preference, subclasses carry out sales, cancellation and parsing, and a shared
 * helper appends log entries to a data file. The negative int constants name the reader statuses.
 */
package com.garroro.aimsmobile.hardware.card_readers;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.widget.Button;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.hardware.DeviceTypes;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class CardReader {
    protected Handler handler;
    protected BluetoothAdapter adapter;

    public BigDecimal permitCost;

    /**
     * Negative status codes, each value distinct from the others.
     */
    public static final int card_reader_error_initializing = -277;
    public static final int card_reader_initialized = -279;
    public static final int card_reader_initializing = -258;
    public static final int card_reader_error_communicating = -249;
    public static final int card_reader_declined = -288;
    public static final int card_reader_successful_swipe = -285;
    public static final int card_reader_send_message = -268;
    public static final int card_reader_timeout = -286;
    public static final int card_reader_cancel = -287;

    /**
     * An empty preference gives null, a name that is not a CardReaders constant makes Enum.valueOf
     * throw IllegalArgumentException, and any type other than WisePad3 also gives null.
     */
    public static CardReader getCardReader(Context context, Handler handler) {
        String readerType = AIMSMobile.preferences.getString(R.string.setting_card_reader_type, "");
        if (readerType.isEmpty()) {
            return null;
        }

        DeviceTypes.CardReaders type = Enum.valueOf(DeviceTypes.CardReaders.class, readerType);
        switch (type){
            case WisePad3:
                return new WisePad(context, handler);
            default: return null;
        }
    }

    public abstract void doKeyedSale(String cardNumber, String holder, String ccv, BigDecimal amount, final Button openButton, final Button cancelButton);
    public abstract void startCardReader();
    public abstract void cancelTransaction();
    public abstract String[] parseCardReader(String val);
    public abstract void stopCardReader();

    /**
     * Appends one entry of the form level;yyyy-MM-dd HH:mm:ss in local time;unit;badge;message,
     * where a missing unit ID or badge number becomes an empty field, and returns false instead of
     * throwing when the write fails with DataFileException.
     */
    public static boolean writeLog(LogLevels level, String message) {
        String unit = AIMSMobile.getUnitID() != null ? AIMSMobile.getUnitID() : "";
        String badge = (AIMSMobile.getBadge() != null && AIMSMobile.getBadge().getBadgeNumber() != null) ? AIMSMobile.getBadge().getBadgeNumber() : "";

        try {
            FileUtils.WriteEntry(DataFiles.POSCardReaderLogs_dat,
                    level.toString() + ";" +
                    new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss").format(Calendar.getInstance().getTime()) + ";" +
                    unit + ";" +
                    badge + ";" +
                    message);
            return true;
        }catch (DataFileException e) {
            return false;
        }
    }

    /**
     * The constant's name is written as the first field of each log entry.
     */
    public enum LogLevels {
        DEBUG,
        INFO,
        NOTICE,
        WARNING,
        ERROR
    }
}
