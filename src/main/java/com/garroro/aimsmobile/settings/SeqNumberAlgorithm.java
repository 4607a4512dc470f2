package com.garroro.aimsmobile.settings;

import android.content.Context;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.ClientGUID;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * This is an abstract base class which can be used to create sequence number
 * algorithms for Ticket, Permit and Tow.
 */
public abstract class SeqNumberAlgorithm {
    protected static SharedPreferencesAccessor preferences;
    protected Context context;
    protected SeqNumberFormat number_format;

    // This class handles all the information around how to produce
    // the different formats.
    protected abstract static class SeqNumberFormat {
        protected SharedPreferencesAccessor  preferences;
        protected Context context;

        public SeqNumberFormat(Context context) {
            this.context =     context;
            preferences = new SharedPreferencesAccessor.SettingPreferencesAccessor(context);
        }

        public abstract String  getName();
        public abstract String getPrefix();
        public abstract int    getIncrementLength();

        public static class UUNNNNN extends SeqNumberFormat {
            public final static String NAME = "UUNNNNN";

            public UUNNNNN(Context context) { super(context); }
            public int    getIncrementLength() { return 5;      }
            public String getName()            { return NAME;   }

            public String getPrefix(){
                // Prepend a zero if the unit id is a single character
                String unitid = preferences.getString(context.getString(R.string.setting_device_unitid), "");

                // Unit ids "5" and "05" give the same prefix "05". An empty unit id gives an empty
                // prefix.
                return unitid.length() == 1 ? "0" + unitid : unitid;
            }
        }

        public static class UNNNNNN extends SeqNumberFormat {
            public final static String NAME = "UNNNNNN";

            public UNNNNNN(Context context) { super(context); }
            public int    getIncrementLength() { return 6;      }
            public String getName()            { return NAME;   }

            public String  getPrefix(){
                return preferences.getString(context.getString(R.string.setting_device_unitid), "");
            }
        }

        public static class UNNNNNNNN extends SeqNumberFormat {
            public final static String NAME = "UNNNNNNNN";

            public UNNNNNNNN(Context context) { super(context);	 }
            public int    getIncrementLength() { return 8;       }
            public String getName()            { return NAME;    }

            public String  getPrefix(){
                return preferences.getString(context.getString(R.string.setting_device_unitid), "");
            }
        }

        public static class UNNNNNNNNN extends SeqNumberFormat {
            public final static String NAME = "UNNNNNNNNN";

            public UNNNNNNNNN(Context context) { super(context);	 }
            public int    getIncrementLength() { return 9;       }
            public String getName()            { return NAME;    }

            public String  getPrefix(){
                return preferences.getString(context.getString(R.string.setting_device_unitid), "");
            }
        }

        public static class YYUUNNNN extends SeqNumberFormat {
            public final static String NAME = "YYUUNNNN";

            public YYUUNNNN(Context context) { super(context);	}
            public int    getIncrementLength() { return      4; }
            public String getName()            { return   NAME; }

            public String  getPrefix(){
                String unitid = preferences.getString(context.getString(R.string.setting_device_unitid), "");
                // Locale.US keeps the two-digit year in ASCII digits whatever the device locale.
                // The prefix, and so the storage key, then stays the same across locale changes.
                String year = (new SimpleDateFormat("yy", Locale.US)).format(new Date());
                return year + unitid;
            }
        }

        public static class Lethbridge extends SeqNumberFormat {
            public final static String NAME = "Lethbridge";

            public Lethbridge(Context context) { super(context);	}
            public int    getIncrementLength() { return      5; }
            public String getName()            { return   NAME; }

            public String  getPrefix(){
                String unitid = context.getString(R.string.setting_device_unitid);
                String year = (new SimpleDateFormat("yy", Locale.US)).format(new Date());

                // The order here is "UL", then unit id, then year. For example, unit "3" gives
                // "UL3" followed by the two-digit year.
                return "UL" + preferences.getString(unitid, "") + year;
            }
        }

        public static class Standard extends SeqNumberFormat {
            public final static String NAME = "STANDARD";

            public Standard(Context context){ super(context);	}
            public int    getIncrementLength(){ return      5; }
            public String getName(){ return   NAME; }

            public String  getPrefix(){
                String unitid = context.getString(R.string.setting_device_unitid);
                String year = (new SimpleDateFormat("yy", Locale.US)).format(new Date());
                return year + preferences.getString(unitid, "");
            }
        }
    }

    public SeqNumberAlgorithm(Context context){
        this.context = context;
        // The accessor field is static, so every algorithm constructed replaces the accessor
        // shared by all Ticket, Permit and Tow instances.
        this.preferences = new SharedPreferencesAccessor.SettingPreferencesAccessor(context);
        this.updateCurrentFormat(getNumberType());
        this.saveNumberType(this.number_format.getName());
    }

    // Change the format used by this sequence number algorithm
    protected void updateCurrentFormat(String format){
        // Names match case-insensitively. Anything not listed falls through to Standard.
        if( format.equalsIgnoreCase(SeqNumberFormat.UUNNNNN.NAME) ){
            number_format = new SeqNumberFormat.UUNNNNN(context);
        } else if( format.equalsIgnoreCase(SeqNumberFormat.UNNNNNN.NAME) ){
            number_format = new SeqNumberFormat.UNNNNNN(context);
        } else if( format.equalsIgnoreCase(SeqNumberFormat.UNNNNNNNNN.NAME) ){
            number_format = new SeqNumberFormat.UNNNNNNNNN(context);
        } else if( format.equalsIgnoreCase(SeqNumberFormat.YYUUNNNN.NAME) ) {
            number_format = new SeqNumberFormat.YYUUNNNN(context);
        } else if( format.equalsIgnoreCase(SeqNumberFormat.Lethbridge.NAME) ){
            number_format = new SeqNumberFormat.Lethbridge(context);
        } else {
            number_format = new SeqNumberFormat.Standard(context);
        }
    }

    // Get all the number formats available for different algorithms.
    // Some are only offered to specific client GUIDs.
    public static String[] AllAvailableFormats(){
        List<String> d_id_types = new ArrayList<String>();
        d_id_types.add(SeqNumberFormat.UUNNNNN.NAME);
        d_id_types.add(SeqNumberFormat.UNNNNNN.NAME);
        d_id_types.add(SeqNumberFormat.UNNNNNNNNN.NAME);
        d_id_types.add(SeqNumberFormat.YYUUNNNN.NAME);
        d_id_types.add(SeqNumberFormat.Standard.NAME);

        // The following GUIDs will enable the 'Lethbridge' format
        String[] guid_with_lethbridge_format = new String[]{
                "108367E2-B910-4E02-9DC0-B46A9914D936",
                "20E07852-207A-453B-B949-59D3FC288C9F"
        };
        // Lethbridge is offered only when the client GUID equals one of these strings exactly. It
        // is always added last.
        if(Arrays.asList(guid_with_lethbridge_format).contains(ClientGUID.getClientGUID()))
            d_id_types.add(SeqNumberFormat.Lethbridge.NAME);

        return d_id_types.toArray(new String[]{});
    }

    public String getSelectedAlgorithm(){
        return this.getNumberType();
    }

    public void setSelectedAlgorithm(String format_name){
        this.saveNumberType(format_name);
        // The type is re-read after saving, so an empty name is stored as given but runs as
        // Standard.
        this.updateCurrentFormat(this.getNumberType());
    }

    public String getLastNumber(){
        // Switching the format may result in not finding the latest number under the correct key.
        // To avoid that we will always read the old number and store it to be safe. The following
        // statement will read number from the old storage and stores it combined with the
        // prefix. If the old setting doesn't exist nothing is stored.
        if (preferences.settingExist(getIncrementNumberKey())) {
            String prefix = getPrefix();
            String last_inc_number = preferences.getString(getIncrementNumberKey(), null);

            if (last_inc_number != null && !last_inc_number.isEmpty())
                saveLastNumber(prefix + last_inc_number);

            preferences.removeSetting(getIncrementNumberKey());
        }

        // The stored value is the increment number only; the prefix is part of the key
        String last_number = preferences.getString(getLastNumberKey(), null);
        // Add the prefix back to the stored increment number
        last_number = last_number != null ? getPrefix() + last_number : last_number;

        return last_number;
    }

    public int getLastNumberAsInt(){
        // Switching the format may result in not finding the latest number under the correct key.
        // To avoid that we will always read the old number and store it to be safe. The following
        // statement will read number from the old storage and stores it combined with the
        // prefix. If the old setting doesn't exist nothing is stored.
        if (preferences.settingExist(getIncrementNumberKey())) {
            String prefix = getPrefix();
            String last_inc_number = preferences.getString(getIncrementNumberKey(), null);

            if (last_inc_number != null && !last_inc_number.isEmpty())
                saveLastNumber(prefix + last_inc_number);

            preferences.removeSetting(getIncrementNumberKey());
        }

        // The stored value is the increment number only; the prefix is part of the key
        String last_number = preferences.getString(getLastNumberKey(), null);
        // Add the prefix back to the stored increment number
        last_number = last_number != null ? getPrefix() + last_number : last_number;
        // -1 means no number is stored, or the part after the prefix is not a valid int.
        int number = -1;

        try {
            if (last_number != null && !last_number.equals("")) {
                // Strip the prefix to keep only the increment number (int).
                number = Integer.parseInt(last_number.substring(number_format.getPrefix().length()));
            }
        } catch( Exception e ){}

        return number;
    }

    public void saveLastNumber(String number) throws IllegalStateException {
        // Verify the provided number has the same prefix and is the correct length
        // with the remainder being integers.
        String prefix = getPrefix();

        // The number must start with the prefix
        if( !number.startsWith(prefix) ){
            throw new IllegalStateException("Invalid number, must start with: " + prefix);
        }

        // The rest of the number must all be integers
        String num_as_numerals = number.substring( getPrefix().length() );

        if( !Pattern.matches("[0-9]+", num_as_numerals) ){
            // The hint is the format name minus as many characters as the prefix has. For UUNNNNN
            // with prefix "12", that is "NNNNN".
            throw new IllegalStateException("Invalid number, must end with: " + number_format.getName().substring(getPrefix().length()));
        // Finally the length must be correct
        } else if (number_format.getIncrementLength() != num_as_numerals.length() ){
            throw new IllegalStateException("Invalid number, must end with " + number_format.getIncrementLength() + " numbers");
        }

        // Save the integer part of number (no prefix)
        boolean success = saveNumber( num_as_numerals );

        // putString reporting failure is turned into the same exception type as the validation
        // errors.
        if (!success) throw new IllegalStateException("Unable to save number");
    }

    public String getNextNumber() throws IllegalStateException {
        String prefix   = getPrefix();
        String lastfull = getNumber();
        String last = getLastNumber();

        // If the last number doesn't start with the current prefix, start counting over.
        if( last != null && last.substring(0, prefix.length()).compareTo(prefix) != 0 ){
            lastfull = null;
        }

        // If the last number is null assign it to 0
        if(lastfull == null || lastfull.isEmpty()){
            // "00000" parses to 0, so the first number issued has increment 1.
            lastfull = "00000";
        }

        // Concatenate the prefix with the zero-padded last increment number + 1
        last = prefix + String.format("%0" + getIncrementLength() + "d", (Integer.parseInt(lastfull) + 1) );

        // Only if we are totally out of available numbers let's throw an exception
        if(last.length() > getIncrementLength() + getPrefix().length()){
            throw new IllegalStateException("Maximum number of unique #'s reached for this handheld");
        }

        return last;
    }

    // Get the last saved number WITHOUT prefix
    protected String getNumber(){
        // Returns only the digits, without the prefix. It is null when nothing has been saved for
        // the current prefix.
        return preferences.getString(getLastNumberKey(), null);
    }

    // Save the integer part of the number
    protected boolean saveNumber(String last_number_inc){
        return this.preferences.putString(getLastNumberKey(), last_number_inc);
    }

    protected String getNumberType(){
        String result = this.preferences.getString (getNumberTypeKey(), null);

        // A null or empty stored type means Standard.
        return (result != null && !result.isEmpty()) ? result : SeqNumberFormat.Standard.NAME;
    }

    protected void saveNumberType(String format_name){
        this.preferences.putString(getNumberTypeKey(), format_name);
    }

    public String getName() { return this.number_format.getName();   }
    protected String getPrefix()     { return this.number_format.getPrefix(); }
    protected int getIncrementLength() { return this.number_format.getIncrementLength(); }

    protected abstract String getLastNumberKey();
    protected abstract String getIncrementNumberKey();
    protected abstract String getNumberTypeKey();


    /************************************
     * SeqNumberAlgorithm implementations
     ************************************/
    public static class TicketNumberAlgorithm extends SeqNumberAlgorithm {
        public TicketNumberAlgorithm(Context context){ super(context); }

        protected String getLastNumberKey(){
            // The prefix is part of the key, so each prefix keeps its own counter. For year-based
            // prefixes, a new year reads a fresh key and counting starts again at 1. For example,
            // UUNNNNN with unit id "12" uses key "Ticket_12".
            return "Ticket_" + getPrefix();
        }

        // This key is only used for backward compatibility with older systems
        @Override
        protected String getIncrementNumberKey() {
            // Holds a bare increment from the older single-key storage. getLastNumber moves it to
            // the per-prefix key and then deletes it.
            return this.context.getString(R.string.setting_ticket_number_last);
        }

        protected String getNumberTypeKey(){
            return context.getString(R.string.setting_ticket_number_type);
        }
    }

    public static class PermitNumberAlgorithm  extends SeqNumberAlgorithm {
        public PermitNumberAlgorithm(Context context){	super(context); }

        protected String getLastNumberKey(){
            return "Permit_" + getPrefix();
        }

        // This key is only used for backward compatibility with older systems
        @Override
        protected String getIncrementNumberKey() {
            return this.context.getString(R.string.setting_permit_number_last);
        }

        protected String getNumberTypeKey(){
            return context.getString(R.string.setting_permit_number_type);
        }
    }

    public static class TowNumberAlgorithm  extends SeqNumberAlgorithm {
        public TowNumberAlgorithm(Context context)	{ super(context); }

        protected String getLastNumberKey(){
            return "Tow_" + getPrefix();
        }

        // This key is only used for backward compatibility with older systems
        @Override
        protected String getIncrementNumberKey() {
            return this.context.getString(R.string.setting_tow_number_last);
        }

        protected String getNumberTypeKey(){
            return context.getString(R.string.setting_tow_number_type);
        }
    }
}
