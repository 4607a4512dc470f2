/*
 * Dialog button action that finishes the ParkeonStalls activity it holds only through a weak
 * reference, so the dialog does not keep the activity alive.
 */
package com.garroro.aimsmobile.data.webservices.parkeon.stalls;

import java.lang.ref.WeakReference;

import com.garroro.aimsmobile.gui_helpers.DialogHelper;

class ParkeonStallsFinishClick extends DialogHelper.DialogButtonClick {
    final WeakReference<ParkeonStalls> activity;

    ParkeonStallsFinishClick(final WeakReference<ParkeonStalls> a)
    {
        activity = a;
    }

    @Override
    public void onClick() {
        activity.get().finish();
    }
}
