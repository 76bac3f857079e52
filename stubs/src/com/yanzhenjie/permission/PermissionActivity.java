// Stand-in for the AndPermission library (com.yanzhenjie.permission): the transparent activity that
// makes the system permission request and hands the outcome back to the waiting request.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class PermissionActivity extends Activity {
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_ID = "request_id";
    private static final Map<Integer, Runnable> waiting = new HashMap<>();
    private static int nextId = 1;

    static void request(Context context, String[] permissions, Runnable done) {
        int id;
        synchronized (waiting) {
            id = nextId++;
            waiting.put(id, done);
        }
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        intent.putExtra(KEY_ID, id);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(KEY_PERMISSIONS);
        if (permissions == null || permissions.length == 0) {
            finishWith();
            return;
        }
        requestPermissions(permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finishWith();
    }

    private void finishWith() {
        Runnable done;
        synchronized (waiting) {
            done = waiting.remove(getIntent().getIntExtra(KEY_ID, 0));
        }
        finish();
        if (done != null) {
            done.run();
        }
    }
}
