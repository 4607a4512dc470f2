/*
 * Receives card reader messages passed on by CardReaderHandler.
 */
package com.garroro.aimsmobile.hardware.card_readers;

import android.os.Message;

public interface CardReaderGui {
    void processMessage(Message message);
}
