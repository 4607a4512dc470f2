/*
 * Forwards every message to a CardReaderGui, so the GUI handles it on the thread whose Looper the
 * handler was created with.
 */
package com.garroro.aimsmobile.hardware.card_readers;

import android.os.Handler;
import android.os.Message;

public class CardReaderHandler extends Handler {
    final CardReaderGui gui;

    public CardReaderHandler(CardReaderGui handler) {
        this.gui = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        gui.processMessage(msg);
    }
}
