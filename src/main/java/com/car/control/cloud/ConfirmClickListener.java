package com.car.control.cloud;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final DataCardManager manager;
    final String deviceId;

    ConfirmClickListener(final DataCardManager manager, final String deviceId) {
        this.manager = manager;
        this.deviceId = deviceId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        manager.handler.post(new ConfirmRunnable(this));

    }
}
