/*
 * Works like ConfirmRunnable but passes its stored context to queryCard, so the address is opened
 * from that context rather than the application context.
 */
package com.car.control.cloud;

class PhoneConfirmRunnable implements Runnable {

    PhoneConfirmClickListener clickListener;

    PhoneConfirmRunnable(PhoneConfirmClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        if (clickListener.address.isEmpty()) {
            if (clickListener.manager.callback != null)
                clickListener.manager.callback.onCardActionDone();
        } else {
            clickListener.manager.queryCard(clickListener.address, clickListener.context);
        }
    }
}
