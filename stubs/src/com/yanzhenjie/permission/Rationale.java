// Stand-in for the AndPermission library (com.yanzhenjie.permission): explains a request before it is
// made; the implementation answers through the executor.
package com.yanzhenjie.permission;

import android.content.Context;

import java.util.List;

public interface Rationale {
    void showRationale(Context context, List<String> permissions, RequestExecutor executor);
}
