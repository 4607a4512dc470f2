/*
 * Holds card details in one of three ways: parsed from track strings, stored as an encrypted
 * string, or left empty. It also provides masking, card-type detection from the first digit, and
 * access to each track by index.
 */
package com.garroro.aimsmobile.data;

import com.garroro.aimsmobile.util.StringUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CreditCard implements Serializable{
	
	private static final long serialVersionUID = -7619225235562978057L;

	/**
	 * Trims the input and returns null for null or blank text. Otherwise the result is always 16
	 * characters ending in up to four real characters: "4111111111111111" gives
	 * "************1111", and "12" gives fourteen asterisks followed by "12".
	 */
	public static String MaskCardNumber(String cardnumber)
    {
        String temp;
        if (cardnumber != null) temp = cardnumber.trim();
        else temp = cardnumber;

        if (temp == null || temp.isEmpty()) return null;
        else if (temp.length() == 1) return "***************" + temp;
        else if (temp.length() == 2) return "**************" + temp;
        else if (temp.length() == 3) return "*************" + temp;
        else if (temp.length() == 4) return "************" + temp;
        else return "************" + temp.substring(temp.length() - 4);
    }
	
	public CreditCard()
	{
        encryptedTrackData = null;
        TrackData = null;
		CardNumber = null;
		CardName = null;
		CardExpDate = null;
		CVV2 = null;
		BillingZipCode = null;
		card_type = null;
	}
	
	/**
	 * Parses only track 1, split on '^'. With fewer than three parts, the card number, name and
	 * expiry date stay null.
	 */
	public CreditCard(String track[])
    {
        encryptedTrackData = null;
        CardNumber = null;
        CardName = null;
        CardExpDate = null;
        CVV2 = null;
        BillingZipCode = null;
        card_type = null;

        TrackData = track;

        String t1 = getTrack1();

        if (t1 == null || t1.isEmpty()) return;
        else {
            String parts[] = StringUtils.split(t1, '^');
            if (parts.length >= 3) {
                // After trimChars with '%', substring(1) drops one more leading character before
                // the rest is taken as the card number.
                CardNumber = StringUtils.trimChars(parts[0], new char[]{'%'}).substring(1);
                CardName = parts[1].trim();
                // parts[2] must begin with four characters in YYMM order, read as year 20YY and
                // month MM. A part shorter than four characters throws, because only
                // ParseException is caught.
                String ccExpYear = "20" + parts[2].substring(0, 2);
                String ccExpMonth = parts[2].substring(2, 4);
                try {
                    CardExpDate = new SimpleDateFormat("yyyyMM", Locale.getDefault()).parse(ccExpYear + ccExpMonth);
                }
                catch (ParseException e) {
                    CardExpDate = null;
                }
            }
        }
    }
	
	/**
	 * Stores the encrypted text as given without parsing it, so CardNumber, and therefore the
	 * masked number, stay null.
	 */
	public CreditCard(String encrypteddata)
    {
        TrackData = null;
        CardNumber = null;
        CardName = null;
        CardExpDate = null;
        CVV2 = null;
        BillingZipCode = null;
        card_type = null;

        encryptedTrackData = encrypteddata;
    }

    public String encryptedTrackData;
    public String TrackData[];
	public String CardNumber;
	public String CardName;
	public Date CardExpDate;
	public String CVV2;
	public String BillingZipCode;

    public String getMaskedCardNumber(){
        return CreditCard.MaskCardNumber(CardNumber);
    }
	
	private String card_type;
	/**
	 * Derives the type from the first digit on first use and caches it. Digits 3 to 6 each give a
	 * code; any other digit leaves the type null, so it is worked out again on the next call. A
	 * value set through setCardType is kept, because detection runs only while the type is null.
	 */
	public String getCardType() {
        if (card_type == null && CardNumber != null && !CardNumber.isEmpty()) {
            switch (CardNumber.charAt(0)) {
                case '3':
                    card_type = "AMEX";
                    break;
                case '4':
                    card_type = "VISA";
                    break;
                case '5':
                    card_type = "MC";
                    break;
                case '6':
                    card_type = "DISC";
                    break;
                default:
                    card_type = null;
                    break;
            }
        }
        return card_type;
    }

    public void setCardType(String type){
        card_type = type;
    }
    
    /**
     * Each track getter returns null when TrackData is null or has too few entries for its index
     * (0, 1 or 2).
     */
    public String getTrack1() {
    	return (TrackData != null && TrackData.length > 0 ? TrackData[0] : null);
    }
    
    public String getTrack2() {
    	return (TrackData != null && TrackData.length > 1 ? TrackData[1] : null);
    }
    
    public String getTrack3() {
    	return (TrackData != null && TrackData.length > 2 ? TrackData[2] : null);
    }
}
