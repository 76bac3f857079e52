/*
 * Copies a file, and optionally its .gps track, into the cache directory. copy works out the
 * paths, and copyFile does each copy. Each copy is written to a ".part" file and renamed onto the
 * target only when complete; with move, the source is deleted afterwards.
 */
package com.car.control.util;

import android.net.Uri;
import android.util.Log;

import com.car.control.CarControlApplication;
import com.media.tool.MediaSegment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a recorded file into the app's cache directory, under its own name.
 */
public class FileCopier {
    private static final String TAG = "Car_FileCopier";

    /**
     * @param segment   names the file by its path (a plain path or a file:// URI)
     * @param move      delete the source once the copy is complete
     * @param overwrite replace a copy already in the cache; otherwise an existing copy is kept
     * @param withTrack also copy the .gps track file that sits beside a .mp4/.ts file
     * @return the path of the copy, or null if nothing was copied
     */
    public static String copy(MediaSegment segment, boolean move, boolean overwrite, boolean withTrack) {
        if (segment == null || segment.path == null) {
            return null;
        }
        String path = segment.path.startsWith("file://") ? Uri.parse(segment.path).getPath() : segment.path;
        File source = new File(path);
        // Only the file name is kept, so two sources with the same name share one cache copy.
        File target = new File(CarControlApplication.getInstance().getCacheDir(), source.getName());
        if (withTrack) {
            // /x/C1.mp4 gives /x/C1.gps; the match is case-sensitive, so a name like C1.MP4 is
            // left unchanged and no track is copied.
            String track = path.replaceAll("\\.(mp4|ts)$", ".gps");
            if (!track.equals(path) && new File(track).exists()) {
                // The track is copied first, and its result does not change the return value.
                copyFile(new File(track), new File(target.getParentFile(), new File(track).getName()), move, overwrite);
            }
        }
        return copyFile(source, target, move, overwrite) ? target.getAbsolutePath() : null;
    }

    private static boolean copyFile(File source, File target, boolean move, boolean overwrite) {
        if (!source.isFile()) {
            Log.d(TAG, "no file " + source);
            return false;
        }
        if (target.exists() && !overwrite) {
            Log.d(TAG, "kept " + target);
            // An existing copy counts as success, and the source is kept even with move.
            return true;
        }
        File part = new File(target.getPath() + ".part");
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.w(TAG, "copy failed: " + e);
            part.delete();
            return false;
        }
        if (!part.renameTo(target)) {
            part.delete();
            return false;
        }
        // The source is deleted only after the copy was renamed into place.
        if (move) {
            source.delete();
        }
        Log.d(TAG, "copied " + source + " to " + target);
        return true;
    }
}
