// Stand-in for the AndPermission library (com.yanzhenjie.permission): the permission groups the app asks for.
package com.yanzhenjie.permission;

import android.Manifest;

public final class Permission {
    private Permission() {
    }

    public static final class Group {
        public static final String[] LOCATION = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        public static final String[] MICROPHONE = {
                Manifest.permission.RECORD_AUDIO
        };

        private Group() {
        }
    }
}
