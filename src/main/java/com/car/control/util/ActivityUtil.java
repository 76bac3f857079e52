/*
 * Static helpers for the app: storage paths, version checks, switches read from resources,
 * Activity state, camera ordering and titles built from recorded file names. The only stored state
 * is the camera list set by setCameraDirs.
 */
package com.car.control.util;

import android.app.Activity;
import android.content.Context;

import cn.carassist.control.R;

import com.car.control.AppStorage;
import com.car.control.CarControlApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityUtil {

    /** The order cameras are listed in: front, back, left, right, inside. */
    private static final String CAMERA_ORDER = "FBLRI";
    private static final Pattern FILE_TIME = Pattern.compile("(\\d{14})");

    private static List<String> cameraDirs = new ArrayList<String>();

    public static String getDirPath(String dir) {
        return AppStorage.STORAGE_DIR + "/" + dir;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True when the dotted version {@code actual} is at least {@code minVersion}. */
    public static boolean isVersionAtLeast(String minVersion, String actual) {
        if (isEmpty(actual)) {
            return false;
        }
        String[] min = minVersion.split("\\.");
        // Characters other than digits and dots are dropped from actual, so "v1.10-beta" reads as
        // 1.10; minVersion is parsed as it is and must hold only numbers and dots.
        String[] cur = actual.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(min.length, cur.length); i++) {
            // Missing or empty parts count as 0, so "1.2" against "1.2.0" is equal and returns
            // true; parts compare as numbers, so 1.10 is above 1.9.
            int a = i < cur.length && !cur[i].isEmpty() ? Integer.parseInt(cur[i]) : 0;
            int b = i < min.length ? Integer.parseInt(min[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    public static boolean isAlternateStyle(Context context) {
        // These switches are read from the resources on every call.
        return context.getResources().getBoolean(R.bool.app_alternate_style);
    }

    public static boolean isRestrictedMode(Context context) {
        return context.getResources().getBoolean(R.bool.app_restricted_mode);
    }

    public static boolean useFullIccid() {
        return CarControlApplication.getInstance().getResources().getBoolean(R.bool.app_full_iccid);
    }

    /** A live Activity that can show toasts and dialogs. */
    public static boolean isActivityValid(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        // A Context that is not an Activity, or an Activity that is finishing or destroyed, gives
        // false.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Talking to a device needs its serial: without one, voice is off. */
    public static boolean isVoiceDisabled(String sn) {
        return isEmpty(sn);
    }

    /** The camera list the connected device reported last. */
    public static void setCameraDirs(List<String> dirs) {
        // Stores a copy, so later changes to the caller's list do not reach it.
        cameraDirs = new ArrayList<String>(dirs);
    }

    public static void sortCameraList(List<String> cameras) {
        // Sorts in place; the sort is stable, so cameras of equal rank keep their order.
        Collections.sort(cameras, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return rank(a) - rank(b);
            }
        });
    }

    private static int rank(String camera) {
        int i = CAMERA_ORDER.indexOf(camera);
        // A camera's index in CAMERA_ORDER, e.g. "R" ranks 3; a name not found ranks 5, after all
        // known ones.
        return i < 0 ? CAMERA_ORDER.length() : i;
    }

    /** "C20240102030405.mp4" or "livestream-20240102030405.mp4" -> "2024-01-02 03:04"; else null. */
    public static String fileNameToTitle(String name) {
        // The first run of 14 digits is read as yyyyMMddHHmmss; the seconds are dropped in the
        // title.
        Matcher m = FILE_TIME.matcher(name);
        if (!m.find()) {
            return null;
        }
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            // Parsing is not lenient, so an impossible time such as month 13 gives null instead of
            // rolling over.
            in.setLenient(false);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(in.parse(m.group(1)));
        } catch (ParseException e) {
            return null;
        }
    }
}
