// Stand-in for the AndPermission library (com.yanzhenjie.permission): checks the real Android
// permissions, shows the rationale when the system says one is due, requests the missing ones through
// the stand-in's transparent PermissionActivity and reports granted/denied lists on the main thread.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AndPermission {
    private AndPermission() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** True when one of the permissions is denied and the system no longer shows a rationale for it. */
    public static boolean hasAlwaysDeniedPermission(Context context, List<String> permissions) {
        Activity activity = findActivity(context);
        if (activity == null) {
            return false;
        }
        for (String p : permissions) {
            // Unlike AndPermission, which treats every permission in the list as denied and tests
            // only whether a rationale is still shown, this stub first skips any permission that
            // is already granted.
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
                    && !activity.shouldShowRequestPermissionRationale(p)) {
                return true;
            }
        }
        return false;
    }

    static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static final class Builder {
        private final Context context;
        private String[] permissions = new String[0];
        private Rationale rationale;
        private Action granted;
        private Action denied;

        Builder(Context context) {
            this.context = context;
        }

        public Builder permission(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder rationale(Rationale rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder onGranted(Action granted) {
            this.granted = granted;
            return this;
        }

        public Builder onDenied(Action denied) {
            this.denied = denied;
            return this;
        }

        public void start() {
            List<String> missing = deniedOf(Arrays.asList(permissions));
            if (missing.isEmpty()) {
                report();
                return;
            }
            Activity activity = findActivity(context);
            boolean rationaleDue = false;
            if (activity != null) {
                for (String p : missing) {
                    rationaleDue |= activity.shouldShowRequestPermissionRationale(p);
                }
            }
            if (rationale != null && rationaleDue) {
                // This stub passes showRationale every missing permission once any one of them is
                // due a rationale, while AndPermission passes only the permissions the system says
                // need a rationale.
                rationale.showRationale(context, missing, new RequestExecutor() {
                    @Override
                    public void execute() {
                        PermissionActivity.request(context, missing.toArray(new String[0]), Builder.this::report);
                    }

                    @Override
                    public void cancel() {
                        report();
                    }
                });
            } else {
                PermissionActivity.request(context, missing.toArray(new String[0]), this::report);
            }
        }

        private List<String> deniedOf(List<String> list) {
            List<String> out = new ArrayList<>();
            for (String p : list) {
                if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    out.add(p);
                }
            }
            return out;
        }

        /** Checks again and tells granted or denied (denied when any permission is still missing). */
        void report() {
            List<String> all = Arrays.asList(permissions);
            List<String> missing = deniedOf(all);
            if (missing.isEmpty()) {
                if (granted != null) {
                    granted.onAction(all);
                }
            } else if (denied != null) {
                denied.onAction(missing);
            }
        }
    }
}
