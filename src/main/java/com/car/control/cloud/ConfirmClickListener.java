/*
 * OK-button handler for the manager's card notice: it closes the dialog, then posts a
 * ConfirmRunnable carrying the notice's address to the manager's main-thread handler.
 */
package com.car.control.cloud;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final DataCardManager manager;
    final String address;

    ConfirmClickListener(final DataCardManager manager, final String address) {
        this.manager = manager;
        this.address = address;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        manager.handler.post(new ConfirmRunnable(this));

    }
}
