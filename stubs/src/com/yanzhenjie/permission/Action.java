// Stand-in for the AndPermission library (com.yanzhenjie.permission): the granted/denied outcome listener.
package com.yanzhenjie.permission;

import java.util.List;

public interface Action {
    void onAction(List<String> permissions);
}
