package com.garroro.aimsmobile.special_events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.algorithms.GetPermits;
import com.garroro.aimsmobile.api.EDCGenuineKey;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.PaymentTypes;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A special-event permit sold by card: SellPermit's credit button opens the card reader dialog,
 * whose WisePad3 reader (the SDK stand-in) connects and charges the permit's cost.
 */
@RunWith(RobolectricTestRunner.class)
public class CardSaleTest {

    @Before
    public void cardPaymentsOnWithAWisePad3Reader() throws Exception {
        TestDataSet.place();
        // The tests share one process and its data file paths, so no permit is left from another.
        DataFiles.Permits_xml.delete();
        AIMSMobile.setAgencyID(1);
        AIMSMobile.setBadge(1);
        // What the server's Config.dat holds for an agency that takes cards.
        config("POS_CRCD_ENABLED", "");
        config("POS_CRCD_MERCHANT_ID", encrypt("M1001"));
        config("POS_CRCD_REG_KEY", encrypt("K2002"));
        Config.refreshCache();
        // What Settings > Default Card Reader stores.
        AIMSMobile.preferences.putString(R.string.setting_card_reader_type, "WisePad3");
        AIMSMobile.preferences.putString(R.string.setting_card_reader_mac_address, "00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void creditSaleSavesThePermitAsPaidByCard() throws Exception {
        SellPermit screen = sellReservedParking();

        assertFalse(cardDialog().isShowing());
        Permit[] saved = GetPermits.getAllPermits();
        assertEquals(1, saved.length);
        assertEquals(PaymentTypes.CRCD, saved[0].PaymentType);
        assertEquals(Integer.valueOf(2), saved[0].ptypeid);
        assertEquals(Integer.valueOf(1), saved[0].plocsecid);
        assertEquals(0, new BigDecimal("50.00").compareTo(saved[0].Amount));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void declinedSaleSavesNothing() throws Exception {
        // A free reserved permit: the reader declines a sale of no amount.
        File permits = DataFiles.EventPermitInfo.getFile();
        String text = new String(Files.readAllBytes(permits.toPath()), StandardCharsets.UTF_16LE);
        Files.write(permits.toPath(), text.replace("50.00", "0.00 ").getBytes(StandardCharsets.UTF_16LE));
        DataFiles.EventPermitInfo.RefreshFile();

        SellPermit screen = sellReservedParking();

        assertFalse(cardDialog().isShowing());
        assertEquals("Card Declined: Invalid amount", ShadowToast.getTextOfLatestToast());
        assertEquals(0, GetPermits.getAllPermits().length);
        assertFalse(screen.isFinishing());
    }

    /**
     * Opens SellPermit for event 1's reserved parking with no location yet, as ValidatePermit's
     * "Issue Permit" does, taps Credit on the first location's row and lets the reader finish.
     */
    private static SellPermit sellReservedParking() throws Exception {
        Intent intent = new Intent().putExtra("eventid", 1).putExtra("ptypeid", 2).putExtra("plocsecid", -1);
        SellPermit screen = Robolectric.buildActivity(SellPermit.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) screen.permit_options_dialog.findViewById(R.id.activity_permit_sale_options_content_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.getChildAt(0).findViewById(R.id.activity_permit_info_credit).performClick();

        Dialog card = cardDialog();
        // The reader starts on its own thread; its answers arrive on the main looper.
        for (int i = 0; i < 300 && card.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    private static Dialog cardDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof DialogHelper.EDCCardReaderDialog)
                return dialog;
        throw new AssertionError("no card reader dialog");
    }

    private static void config(String setting, String value) throws Exception {
        HashMap<String, DataFile.DataFileField> fields = new HashMap<>();
        fields.put("SETTING", new DataFile.DataFileField("SETTING", setting));
        fields.put("VALUE", new DataFile.DataFileField("VALUE", value));
        fields.put("ENABLED", new DataFile.DataFileField("ENABLED", true));
        DataFiles.Config.InsertRecord(setting, new DataFile.DataFileRow(fields));
    }

    /** Config.dat's encoding of a secret value, which Config reads back with EDCSimpleAES. */
    private static String encrypt(String plain) throws Exception {
        byte[] key = EDCGenuineKey.GetKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(key, 16, 32)));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
