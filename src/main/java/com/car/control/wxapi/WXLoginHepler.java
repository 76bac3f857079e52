/*
 * Only nests a no-argument callback interface; the class itself has no fields or methods.
 */
package com.car.control.wxapi;

/** Holds the listener that a finished third-party login reports to. */
public class WXLoginHepler {

    public interface WXLoginListener {
        void onWXLoginSuccess();
    }
}
