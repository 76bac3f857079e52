/*
 * Fans out every CarCallback event to a set of registered listeners and delivers each one later on
 * the thread behind the Handler given at construction. Listeners are held only through weak
 * references in a copy-on-write list, so registering a listener never keeps it alive. A collected
 * listener is skipped during delivery and pruned on the next add or remove. Each event method
 * captures its arguments in a Runnable, posts it and returns at once. The Runnable walks the list
 * as it stands when it runs, so a listener added between the post and the run still receives that
 * event.
 */
package com.car.cloud;

import android.os.Handler;
import android.util.Log;

import com.car.control.browser.BrowserPage;
import com.media.tool.MediaSegment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class CallbackProxy implements CarCallback {
    private static final String TAG = "CarSvc_CallbackProxy";

    /**
     * Listeners get events in registration order. Copy-on-write lets a posted Runnable iterate a
     * snapshot while addCallback or removeCallback change the list, without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<WeakReference<CarCallback>> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Every event is posted here, and the Looper behind this handler decides which thread runs the
     * listeners; it must be non-null because every event method dereferences it.
     */
    private final Handler handler;

    CallbackProxy(Handler handler) {
        this.handler = handler;
    }

    /**
     * Registers a listener unless it is null or already present. Duplicates are found by identity
     * (==), not equals, so two equal but distinct objects are both kept. The caller must keep its
     * own strong reference to the listener; otherwise it can be collected and silently stop
     * receiving events.
     */
    void addCallback(CarCallback callback) {
        if (callback == null) {
            Log.w(TAG, "registerCallback is null");
            return;
        }

        for (WeakReference<CarCallback> ref : callbacks) {
            if (ref.get() == callback) {
                Log.w(TAG, "duplicated registerCallback");
                return;
            }
        }

        WeakReference<CarCallback> ref = new WeakReference<>(callback);
        callbacks.add(ref);
        Log.d(TAG, "registerCallback " + callback);

        // Cleared references are pruned after the add. The loop walks backward because remove(i)
        // shifts later entries down, and a forward walk would skip the entry that moves into slot
        // i. The new entry survives because the caller still holds callback at this point.
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            ref = callbacks.get(i);
            if (ref.get() == null) {
                callbacks.remove(i);
                Log.d(TAG, "remove unref index: " + i);
            }
        }
    }

    /**
     * Removes every entry that refers to callback and, along the way, every entry whose listener
     * has already been collected, so passing null removes only the collected ones. An event posted
     * earlier but not yet run is not delivered to the removed listener, because its Runnable reads
     * the list only when it runs.
     */
    void removeCallback(CarCallback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            WeakReference<CarCallback> ref = callbacks.get(i);
            CarCallback back = ref.get();
            if ((back == null) || (back == callback)) {
                callbacks.remove(i);
                Log.d(TAG, "remove index: " + i + ", cb=" + back);
            }
        }
    }

    @Override
    public void onReady() {
        // Delivery is asynchronous: onReady returns before any listener runs, and the Handler runs
        // posted Runnables in the order they were posted, so events keep their order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // ref.get() can turn null at any moment once a listener is only weakly reachable,
                // so it is read once into a local and checked before the call. An exception thrown
                // by one listener leaves run() and the remaining listeners miss this event.
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onReady();
                    }
                }
            }
        });
    }

    @Override
    public void onAlert(final String message) {
        // message is captured as a final and read only when the Runnable runs on the handler's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onAlert(message);
                    }
                }
            }
        });
    }

    @Override
    public void onMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onMessage(message);
                    }
                }
            }
        });
    }

    @Override
    public void onBoundsChanged(final CloudEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onBoundsChanged(event);
                    }
                }
            }
        });
    }

    @Override
    public void onLocationChanged(final double lat, final double lng, final String address) {
        // lat, lng and address are captured when the event arrives, so listeners see these values
        // even if newer positions are posted before this one runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onLocationChanged(lat, lng, address);
                    }
                }
            }
        });
    }

    @Override
    public void onPositionUpdated(final double lat, final double lng, final String address) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onPositionUpdated(lat, lng, address);
                    }
                }
            }
        });
    }

    @Override
    public void onDeviceChanged(final AlarmMessage amsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onDeviceChanged(amsg);
                    }
                }
            }
        });
    }

    @Override
    public void onItemListChanged(final ArrayList<CloudDevice> list) {
        // The same list object is handed to every listener and no copy is made. A listener that
        // changes it affects what later listeners see, and changes the caller makes after posting
        // are visible when the Runnable runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onItemListChanged(list);
                    }
                }
            }
        });
    }

    @Override
    public void onTrackListChanged(final ArrayList<CloudUser> list) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onTrackListChanged(list);
                    }
                }
            }
        });
    }

    @Override
    public void onTrackChanged(final CloudUser user) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onTrackChanged(user);
                    }
                }
            }
        });
    }

    @Override
    public void onTextChanged(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onTextChanged(text);
                    }
                }
            }
        });
    }

    @Override
    public void onStatusChanged(final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onStatusChanged(status);
                    }
                }
            }
        });
    }

    @Override
    public void onCodeChanged(final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the other events, delivery here is wrapped in a try. An exception from a
                // listener is printed instead of propagating out of the Handler's run, but
                // listeners after the failing one do not receive this code.
                try {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onCodeChanged(code);
                    }
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onNamedIntChanged(final String name, final int value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onNamedIntChanged(name, value);
                    }
                }
            }
        });
    }

    @Override
    public void onNamedLongChanged(final String name, final long value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onNamedLongChanged(name, value);
                    }
                }
            }
        });
    }

    @Override
    public void onNamedTimeChanged(final String name, final long time) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onNamedTimeChanged(name, time);
                    }
                }
            }
        });
    }

    @Override
    public void onNamedCountChanged(final String name, final int count) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onNamedCountChanged(name, count);
                    }
                }
            }
        });
    }

    @Override
    public void onNamedPointChanged(final String name, final MediaSegment data) {
        // data is the same MediaSegment object for every listener, shared by reference like the
        // list events.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onNamedPointChanged(name, data);
                    }
                }
            }
        });
    }

    @Override
    public void onNamedPagesChanged(final String name, final List<BrowserPage> pages) {
        // pages is passed by reference as well, so every listener receives the caller's list
        // object.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onNamedPagesChanged(name, pages);
                    }
                }
            }
        });
    }

    @Override
    public void onNamedFlagChanged(final String name, final boolean flag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<CarCallback> ref : callbacks) {
                    CarCallback b = ref.get();
                    if (b != null) {
                        b.onNamedFlagChanged(name, flag);
                    }
                }
            }
        });
    }
}
