/*
 * Turns NMEA text into a shared table of satellites in view, kept per system. parse hands each
 * line to parseSentence under the instance lock. Sentences of an unfinished GSV group fill a list
 * in pending, which moves to inView when its last sentence arrives. getSatelliteData and reset
 * take the same lock. Listeners are called after the lock is released, once per parse call that
 * finished a group.
 */
package com.car.control.remotetest;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the satellites in view from NMEA GSV sentences of GPS ($GP) and BeiDou ($BD, $GB).
 * A GSV group of several sentences replaces that system's satellites once its last sentence
 * arrives; then the listeners are told. BeiDou PRNs are moved to 201 and up. Sentences with a
 * wrong checksum and other sentence types are ignored.
 */
public class NmeaParser {
    private static final String TAG = "NmeaParser";

    public interface ViewUpdateListener {
        void onViewUpdateNotify();
    }

    private static final NmeaParser instance = new NmeaParser();
    private final Map<String, List<Satellite>> inView = new HashMap<String, List<Satellite>>();
    /**
     * A sentence numbered 1 starts a fresh list here, dropping any unfinished group of that
     * system.
     */
    private final Map<String, List<Satellite>> pending = new HashMap<String, List<Satellite>>();
    private final List<ViewUpdateListener> listeners = new CopyOnWriteArrayList<ViewUpdateListener>();

    public static NmeaParser getInstance() {
        return instance;
    }

    /** Parses one sentence or several separated by line breaks. */
    public void parse(String nmea) {
        if (nmea == null) {
            return;
        }
        boolean changed = false;
        synchronized (this) {
            // Runs of line breaks act as one separator; an empty piece fails the "$" test.
            for (String line : nmea.split("[\r\n]+")) {
                changed |= parseSentence(line.trim());
            }
        }
        if (changed) {
            for (ViewUpdateListener l : listeners) {
                l.onViewUpdateNotify();
            }
        }
    }

    private boolean parseSentence(String s) {
        if (!s.startsWith("$")) {
            return false;
        }
        int star = s.indexOf('*');
        // The checksum is the XOR of the characters between '$' and '*' and must match the hex
        // after '*'; a sentence without '*' is not checked.
        String body = star >= 0 ? s.substring(1, star) : s.substring(1);
        if (star >= 0) {
            int sum = 0;
            for (int i = 0; i < body.length(); i++) {
                sum ^= body.charAt(i);
            }
            try {
                if (sum != Integer.parseInt(s.substring(star + 1).trim(), 16)) {
                    Log.w(TAG, "checksum mismatch: " + s);
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // The -1 limit keeps trailing empty fields, so a last satellite without SNR still fills
        // its group of four.
        String[] f = body.split(",", -1);
        if (f[0].length() != 5 || !f[0].endsWith("GSV") || f.length < 4) {
            return false;
        }
        String talker = f[0].substring(0, 2);
        String system;
        if ("GP".equals(talker)) {
            system = "GP";
        } else if ("BD".equals(talker) || "GB".equals(talker)) {
            system = "BD";
        } else {
            return false;
        }
        try {
            int total = Integer.parseInt(f[1]);
            int number = Integer.parseInt(f[2]);
            List<Satellite> list;
            if (number == 1) {
                list = new ArrayList<Satellite>();
                pending.put(system, list);
            } else {
                list = pending.get(system);
                if (list == null) {
                    return false;
                }
            }
            // Only whole groups of four are read: with 15 fields, groups start at 4 and 8, and the
            // last three fields are left out.
            for (int i = 4; i + 3 < f.length; i += 4) {
                if (f[i].isEmpty()) {
                    continue;
                }
                int prn = Integer.parseInt(f[i]);
                // BeiDou PRN 5 becomes 205; a PRN above 200 is kept as it is.
                if ("BD".equals(system) && prn <= 200) {
                    prn += 200;
                }
                list.add(new Satellite(prn, toInt(f[i + 1]), toInt(f[i + 2]), toInt(f[i + 3])));
            }
            if (number == total) {
                inView.put(system, pending.remove(system));
                return true;
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "bad GSV: " + s);
            // A bad number drops that system's whole group; its later sentences find no pending
            // list until the next sentence 1.
            pending.remove(system);
        }
        return false;
    }

    /**
     * An empty field counts as 0, so a satellite sent without SNR is taken as untracked.
     */
    private static int toInt(String v) {
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    /** The satellites in view of all systems, GPS first. */
    public synchronized List<Satellite> getSatelliteData() {
        // Builds a new list on each call but holds the same Satellite objects; a system without a
        // complete group adds nothing.
        List<Satellite> all = new ArrayList<Satellite>();
        for (String system : new String[]{"GP", "BD"}) {
            List<Satellite> list = inView.get(system);
            if (list != null) {
                all.addAll(list);
            }
        }
        return all;
    }

    public void addListener(ViewUpdateListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(ViewUpdateListener l) {
        listeners.remove(l);
    }

    public synchronized void reset() {
        inView.clear();
        pending.clear();
    }
}
