/*
 * OK-button handler for the non-cancelable notice shown in the caller's context: it closes the
 * dialog and posts a PhoneConfirmRunnable holding the address and that context.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.DialogInterface;

class PhoneConfirmClickListener implements DialogInterface.OnClickListener {

    final DataCardManager manager;
    final String address;
    final Context context;

    PhoneConfirmClickListener(final DataCardManager manager, final String address, Context context) {
        this.manager = manager;
        this.address = address;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        manager.handler.post(new PhoneConfirmRunnable(this));

    }
}
