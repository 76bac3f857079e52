// Stand-in for the AndPermission library (com.yanzhenjie.permission): goes on with (execute) or drops
// (cancel) a request after its rationale.
package com.yanzhenjie.permission;

public interface RequestExecutor {
    void execute();

    void cancel();
}
