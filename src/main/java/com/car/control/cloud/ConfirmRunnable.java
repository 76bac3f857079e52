/*
 * Runs on the manager's handler after OK: an empty address only reports completion to the
 * callback, while any other address goes to queryCard with no context.
 */
package com.car.control.cloud;

class ConfirmRunnable implements Runnable {

    ConfirmClickListener clickListener;

    ConfirmRunnable(ConfirmClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        if (clickListener.address.isEmpty()) {
            if (clickListener.manager.callback != null)
                clickListener.manager.callback.onCardActionDone();
        } else {
            clickListener.manager.queryCard(clickListener.address, null);
        }
    }
}
