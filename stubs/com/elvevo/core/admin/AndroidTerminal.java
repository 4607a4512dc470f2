// Stand-in for the card-reader SDK's terminal singleton (com.elvevo.core.admin.AndroidTerminal). No reader or gateway
// is reached: it acts as a reader that connects at once and answers every sale itself. Callbacks go to the last
// registered listener, posted to the main looper.
package com.elvevo.core.admin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TransactionCancellationStatus;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class AndroidTerminal {
    private static AndroidTerminal instance;

    private volatile CoreAPIListener listener;
    private volatile CoreSettings settings;
    private DeviceEnum device;
    private int approvals;

    public static synchronized AndroidTerminal getInstance() {
        if (instance == null) {
            instance = new AndroidTerminal();
        }
        return instance;
    }

    // Each register call replaces the listener: there is one callback target for every group.
    public void initialize(CoreAPIListener listener) {
        this.listener = listener;
    }

    public void registerCoreAPISettingsListener(CoreAPIListener listener) {
        this.listener = listener;
    }

    public void registerLogListener(CoreAPIListener listener) {
        this.listener = listener;
    }

    public void registerCoreAPIReportingListener(CoreAPIListener listener) {
        this.listener = listener;
    }

    public void registerCoreAPIDeviceListener(CoreAPIListener listener) {
        this.listener = listener;
    }

    public void registerCoreAPISaleListener(CoreAPIListener listener) {
        this.listener = listener;
    }

    public void registerCoreAPIRefundListener(CoreAPIListener listener) {
        this.listener = listener;
    }

    public void registerCoreAPIReversalListener(CoreAPIListener listener) {
        this.listener = listener;
    }

    public void registerCoreAPIUpdateListener(CoreAPIListener listener) {
        this.listener = listener;
    }

    public void registerCoreAPIMessageListener(CoreAPIListener listener) {
        this.listener = listener;
    }

    // Mode, log level, key and merchant only matter to a real gateway; the stand-in has none.
    public void setMode(CoreMode mode) {
    }

    public void setLogLevel(LogLevel level) {
    }

    public void setApiKey(String apiKey) {
    }

    public void initWithConfiguration(Context context, String merchantId) {
    }

    public void setSettings(CoreSettings settings) {
        this.settings = settings;
    }

    public void initDevice(final DeviceEnum device, DeviceConnectionType connectionType, String address, HashMap<String, Object> data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AndroidTerminal.this.device = device;
                CoreAPIListener l = listener;
                if (l != null) {
                    l.onDeviceConnected(device, new HashMap<String, String>());
                }
            }
        });
    }

    public void disconnectDevice() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DeviceEnum was = device;
                device = null;
                CoreAPIListener l = listener;
                if (was != null && l != null) {
                    l.onDeviceDisconnected(was);
                }
            }
        });
    }

    // Sales are answered as soon as they arrive, so there is never one left to cancel.
    public void cancelTransaction() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CoreAPIListener l = listener;
                if (l != null) {
                    l.onCancelTransactionAttempt(TransactionCancellationStatus.NOTHING_TO_CANCEL, null);
                }
            }
        });
    }

    public void processSale(final CoreSale sale) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CoreAPIListener l = listener;
                if (l != null) {
                    l.onSaleResponse(respond(sale));
                }
            }
        });
    }

    // Keyed sales (CoreSaleKeyed) are answered the same way. A positive amount is approved; anything else is declined with an empty approval code.
    private CoreSaleResponse respond(CoreSale sale) {
        BigDecimal amount = sale.getAmount();
        CoreSaleResponse response = new CoreSaleResponse();
        response.setDateTime(new Date());
        response.setUniqueRef(UUID.randomUUID().toString());
        response.setCurrency(settings != null && settings.getCurrency() != null ? settings.getCurrency().name() : null);
        if (amount != null && amount.signum() > 0) {
            response.setCode("A");
            response.setApprovalCode(String.format(Locale.US, "%06d", ++approvals));
            response.setAuthorizedAmount(amount);
            response.setDescription("Approved");
        } else {
            response.setCode("D");
            response.setApprovalCode("");
            response.setDescription("Invalid amount");
        }
        return response;
    }
}
