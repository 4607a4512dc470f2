package com.garroro.aimsmobile.hardware.card_readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CardReaderHandlerTest {
    @Test
    public void messageFromTheReaderThreadReachesTheGuiOnItsOwnThread() throws Exception {
        List<Integer> seen = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        CardReaderHandler handler = new CardReaderHandler(message -> {
            seen.add(message.what);
            threads.add(Thread.currentThread());
        });
        Thread reader = new Thread(() -> handler.obtainMessage(7).sendToTarget());
        reader.start();
        reader.join();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(7), seen);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
    }
}
