/*
 * Runs a card sale through the TrustCommerce TCLink library. RunCreditCard returns a canned
 * approval in test mode. Otherwise it builds a Properties request from the card through
 * CreditCardToProperties and adds the action, credentials, amount in cents and ticket. It then
 * submits the request and maps the reply through ResponseToCreditCardResult. Any exception becomes
 * a declined result with the exception text.
 */
package com.garroro.aimsmobile.algorithms.credit_cards;

import android.text.Html;

import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.CreditCard;
import com.garroro.aimsmobile.data.CreditCardResult;
import com.garroro.aimsmobile.data.DataFields;
import com.trustcommerce.TCLink;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class TrustCommerce implements PaymentGateway.IPaymentGateway
{
    public CreditCardResult RunCreditCard(CreditCard creditCard, String ticketNumber, BigDecimal amount)
    {
        // Test mode sends nothing and returns an approval whose transaction ID is the current time
        // in milliseconds.
        if (Config.isFieldEnabled(DataFields.POS_CRCD_TEST_MODE)) {
            CreditCardResult creditCardResult = new CreditCardResult(creditCard);
            creditCardResult.Approved = true;
            creditCardResult.AuthCode = "Sample Company";
            creditCardResult.TransactionID = Long.toString(new Date().getTime());
            creditCardResult.Message = new String();
            return creditCardResult;
        }

        try
        {
            String merchantID = Config.getPOSCreditCardMerchantID();
            String regKey = Config.getPOSCreditCardRegKey();

            TCLink tcLink = new TCLink();
            Properties properties = CreditCardToProperties(creditCard);

            // Properties is a Hashtable and rejects null values, so a null merchant ID,
            // registration key or ticket number throws here and comes back as a declined result.
            properties.put("action", "sale");
            properties.put("custid", merchantID);
            properties.put("password", regKey);
            // The amount is sent as an integer number of cents, so 12.50 becomes 1250. The
            // conversion truncates any fraction left after multiplying.
            properties.put("amount", amount.movePointRight(2).intValue());
            properties.put("ticket", ticketNumber);

            // The reply is an untyped map from response keys to values, read by
            // ResponseToCreditCardResult.
            Map map = tcLink.submit(properties);

            return ResponseToCreditCardResult(creditCard, map);
        }
        catch (Exception e)
        {
            CreditCardResult creditCardResult = new CreditCardResult(creditCard);
            creditCardResult.Approved = false;
            creditCardResult.Message = "Payment Gateway Error. \n" + e.getMessage();
            return creditCardResult;
        }
    }

    /**
     * Only one card source is sent. Encrypted track data wins when non-empty. Otherwise, if raw
     * track data exists, track 2 is preferred over track 1. Otherwise the manual fields are used,
     * each added only when it is non-null and non-empty.
     */
    private Properties CreditCardToProperties(CreditCard creditCard)
    {
        Properties properties = new Properties();
        if (creditCard.encryptedTrackData != null && !creditCard.encryptedTrackData.isEmpty()) {
            // The encrypted track is HTML-escaped before it is sent.
            properties.put("encryptedtrack", Html.escapeHtml(creditCard.encryptedTrackData));
        }
        else if (creditCard.TrackData != null)
        {
            if (creditCard.getTrack2() != null && !creditCard.getTrack2().isEmpty())
                properties.put("track2", ";" + creditCard.getTrack2() + "?");
            else
                properties.put("track1", "%" + creditCard.getTrack1() + "?");
        }
        else
        {
            if (creditCard.CardNumber != null && !creditCard.CardNumber.isEmpty())
                properties.put("cc", creditCard.CardNumber);

            if (creditCard.CardExpDate != null)
                properties.put("exp", (new SimpleDateFormat("MMyy", Locale.getDefault())).format(creditCard.CardExpDate));

            if (creditCard.CVV2 != null && !creditCard.CVV2.isEmpty())
                properties.put("cvv", creditCard.CVV2);

            if (creditCard.CardName != null && !creditCard.CardName.isEmpty())
                properties.put("name", creditCard.CardName);

            if (creditCard.BillingZipCode != null && !creditCard.BillingZipCode.isEmpty())
                properties.put("zip", creditCard.BillingZipCode);
        }

        return properties;
    }

    /**
     * Approved is set true only when status equals "approved" exactly. For any other status the
     * message collects the details, so status "decline", error "e" and offenders "cc" give
     * "decline : e - cc". Without a status key, Message and Approved are not set here.
     */
    private CreditCardResult ResponseToCreditCardResult(CreditCard creditCard, Map map) {

        CreditCardResult creditCardResult = new CreditCardResult(creditCard);

        map.containsKey("avs");

        if (map.containsKey("authcode"))
            creditCardResult.AuthCode = (String)map.get("authcode");

        if (map.containsKey("status")) {

            creditCardResult.Message = (String) map.get("status");

            if (creditCardResult.Message.compareTo("approved") == 0)
                creditCardResult.Approved = true;
            else
            {
                creditCardResult.Approved = false;

                if (map.containsKey("error"))
                    creditCardResult.Message += " : " + map.get("error");
                if (map.containsKey("offenders"))
                    creditCardResult.Message += " - " + map.get("offenders");
            }

        }

        if (map.containsKey("transid"))
            creditCardResult.TransactionID = (String) map.get("transid");

        return creditCardResult;
    }
}
