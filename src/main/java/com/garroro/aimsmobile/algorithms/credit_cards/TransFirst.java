/*
 * Runs a card sale against the TransFirst web service as an HTTP form POST and turns the XML reply
 * into a CreditCardResult. RunCreditCard handles test mode and checks the merchant ID and
 * registration key from Config, then calls makeTransFirstCall. That method builds and sends the
 * form, reads the response body and hands it to parseXML. Exceptions thrown along that path are
 * caught in RunCreditCard and returned as a declined result carrying the exception text, so
 * callers receive a result object rather than an exception.
 */
package com.garroro.aimsmobile.algorithms.credit_cards;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.CreditCard;
import com.garroro.aimsmobile.data.CreditCardResult;
import com.garroro.aimsmobile.data.DataFields;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TransFirst implements PaymentGateway.IPaymentGateway
{

    private final boolean CC_DEMO_MODE = false;
    private final String EDC_TEST_MERCHANTID = "YOUR_TEST_MERCHANT_ID";
    private final String EDC_TEST_REGKEY = "YOUR_TEST_REG_KEY";

    public CreditCardResult RunCreditCard(CreditCard creditCard, String ticketNumber, BigDecimal amount)
    {
        // In test mode no request is sent: the result is approved, its transaction ID is the
        // current time in milliseconds and its message is empty.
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

            // Missing or empty credentials throw here and land in the catch below, so the caller
            // gets a declined result whose message ends with this text.
            if (merchantID == null || merchantID.isEmpty() || regKey == null || regKey.isEmpty())
                throw new Exception("No merchantID or regKey set in AIMS Admin");

            return makeTransFirstCall(merchantID, regKey, ticketNumber, amount, creditCard);
        }
        catch (Exception e)
        {
            // Approved is set to false explicitly, and the message keeps the gateway prefix with
            // the exception's own message on a new line.
            CreditCardResult creditCardResult = new CreditCardResult(creditCard);
            creditCardResult.Approved = false;
            creditCardResult.Message = "Payment Gateway Error. \n" + e.getMessage();
            return creditCardResult;
        }
    }

    /**
     * Each failure here, including a bad URI, form encoding, network errors and XML parse errors,
     * is rethrown wrapped in AIMSAPIConnectException. RunCreditCard then turns it into a declined
     * result.
     */
    private CreditCardResult makeTransFirstCall(String merchantID, String regKey, String ticketNumber, BigDecimal amount, CreditCard creditCard) throws AIMSAPIConnectException
    {
        // Create POST
        HttpPost httppost = new HttpPost();
        try
        {
            httppost.setURI(new URI("https://webservices.primerchants.com/creditcard.asmx/CCSale"));
        }
        catch (URISyntaxException e)
        {
            throw new AIMSAPIConnectException(e);
        }

        // Add POST data to POST parameter
        List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("MerchantID", merchantID));
        nameValuePairs.add(new BasicNameValuePair("RegKey", regKey));
        // Sent as a plain decimal with two places and no symbol or grouping, so 12.5 is sent as
        // 12.50.
        nameValuePairs.add(new BasicNameValuePair("Amount", amount.setScale(2, RoundingMode.HALF_EVEN).toPlainString()));
        nameValuePairs.add(new BasicNameValuePair("CardNumber", creditCard.CardNumber));
        // Optional card fields that are null are sent as empty strings, so every form field is
        // present in the request.
        nameValuePairs.add(new BasicNameValuePair("CardHolderName", creditCard.CardName != null ? creditCard.CardName : ""));
        // MMyy gives four digits, month then two-digit year. A null expiry date makes format
        // throw, which ends up as a declined result in RunCreditCard.
        nameValuePairs.add(new BasicNameValuePair("Expiration", (new SimpleDateFormat("MMyy", Locale.getDefault())).format(creditCard.CardExpDate)));
        nameValuePairs.add(new BasicNameValuePair("CVV2", creditCard.CVV2 != null ? creditCard.CVV2 : ""));
        nameValuePairs.add(new BasicNameValuePair("RefID", ticketNumber));
        nameValuePairs.add(new BasicNameValuePair("Address", ""));
        nameValuePairs.add(new BasicNameValuePair("ZipCode", creditCard.BillingZipCode != null ? creditCard.BillingZipCode : ""));
        nameValuePairs.add(new BasicNameValuePair("UserID", ""));
        // Track 1 followed directly by track 2, with a null track treated as empty; with both null
        // the field is an empty string.
        nameValuePairs.add(new BasicNameValuePair("TrackData", (creditCard.getTrack1() != null ? creditCard.getTrack1() : "") + (creditCard.getTrack2() != null ? creditCard.getTrack2() : "")));
        nameValuePairs.add(new BasicNameValuePair("SaleTaxAmount", "0"));
        nameValuePairs.add(new BasicNameValuePair("PONumber", ""));
        nameValuePairs.add(new BasicNameValuePair("TaxIndicator", "0"));
        nameValuePairs.add(new BasicNameValuePair("MerchZIP", ""));
        nameValuePairs.add(new BasicNameValuePair("MerchCustPNum", ""));
        nameValuePairs.add(new BasicNameValuePair("MCC", ""));
        nameValuePairs.add(new BasicNameValuePair("InstallmentNum", ""));
        // The ticket number is prefixed, so ticket 1234 is described as "Permit #1234".
        nameValuePairs.add(new BasicNameValuePair("PaymentDesc", "Permit #" + ticketNumber));
        nameValuePairs.add(new BasicNameValuePair("InstallmentOf", ""));
        // "00" is sent only when track 1 is present and non-empty; a keyed-in card without track 1
        // data sends "01".
        nameValuePairs.add(new BasicNameValuePair("POSInd", creditCard.getTrack1() != null && !creditCard.getTrack1().isEmpty() ? "00" : "01"));
        nameValuePairs.add(new BasicNameValuePair("POSConditionCode", ""));
        nameValuePairs.add(new BasicNameValuePair("EComInd", "00"));
        nameValuePairs.add(new BasicNameValuePair("AuthCharInd", ""));
        nameValuePairs.add(new BasicNameValuePair("CardCertData", ""));
        nameValuePairs.add(new BasicNameValuePair("CAVVData", ""));

        // The fields are encoded as an application/x-www-form-urlencoded request body.
        try { httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); }
        catch (UnsupportedEncodingException e) {
            throw new AIMSAPIConnectException(e);
        }

        // Send POST
        HttpClient httpclient = null;
        HttpResponse response;
        try
        {
            HttpParams httpParameters = new BasicHttpParams();
            // Only the connection attempt is bounded, at 10000 ms.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);

            httpclient = new DefaultHttpClient(httpParameters);
            response = httpclient.execute(httppost);

            String responseXML = new String();
            String readerLine;
            // The body is decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            // Lines are concatenated without separators, so line breaks in the reply are dropped
            // before parsing.
            while ((readerLine = reader.readLine()) != null)
            {
                responseXML = responseXML + readerLine;
            }

            // Parse XML
            return parseXML(creditCard, responseXML);
        }
        catch (IOException e) {
            throw new AIMSAPIConnectException(e);
        }
        catch (Exception e)
        {
            throw new AIMSAPIConnectException(e);
        }
        finally
        {
            // The connection manager is shut down whether parsing succeeds or throws; httpclient
            // is still null only if building the client failed.
            if (httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Uses the android.sax element tree: the root must be CCSaleDebitResponse in the given
     * namespace, and each required child's text is copied into result by its listener. Xml.parse
     * runs synchronously, so result is complete when it returns. A mismatched root or a missing
     * required child makes parsing throw a SAXException, which the caller wraps.
     */
    private CreditCardResult parseXML(CreditCard creditCard, String XMLResponse) throws SAXException
    {
        final String ns = "http://www.paymentresources.com/webservices/";
        RootElement root = new RootElement(ns, "CCSaleDebitResponse");
        // Final because the anonymous listeners below write into it.
        final CreditCardResult result = new CreditCardResult(creditCard);

        root.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
            }
        });
        root.setEndElementListener(new EndElementListener(){
            public void end() {

            }
        });

        Element transactionIDElement = root.requireChild(ns, "TransID");
        transactionIDElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // An absent body leaves the result field as the constructor set it.
                if (body == null)
                    return;

                result.TransactionID = body;
            }
        });

        Element statusElement = root.requireChild(ns, "Status");
        statusElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (body == null)
                    return;

                // Approved only when the status text equals "Authorized" ignoring case;
                // "AUTHORIZED" passes, while any other status leaves it false.
                result.Approved = body.equalsIgnoreCase("Authorized");
            }
        });


        Element authCodeElement = root.requireChild(ns, "AuthCode");
        authCodeElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (body == null)
                    return;

                result.AuthCode = body;
            }
        });


        Element msgElement = root.requireChild(ns, "Message");
        msgElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (body == null)
                    return;

                result.Message = body;
            }
        });

        Xml.parse(XMLResponse, root.getContentHandler());
        return result;
    }
}
