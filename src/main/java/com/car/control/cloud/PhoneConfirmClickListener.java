package com.car.control.cloud;

import android.content.Context;
import android.content.DialogInterface;

class PhoneConfirmClickListener implements DialogInterface.OnClickListener {

    final DataCardManager manager;
    final String deviceId;
    final Context context;

    PhoneConfirmClickListener(final DataCardManager manager, final String deviceId, Context context) {
        this.manager = manager;
        this.deviceId = deviceId;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        manager.handler.post(new PhoneConfirmRunnable(this));

    }
}
