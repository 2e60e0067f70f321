package com.dalnevio.chinatours.utils;

import android.content.Context;

import java.io.File;

/**
 * Clears the app's data caches.
 */
public class CleanCache {

    /** Removes the internal and external cache and each file or folder given. */
    public static void cleanApplicationData(Context context, String... filepath) {
        delete(context.getCacheDir());
        delete(context.getExternalCacheDir());
        for (String path : filepath) {
            delete(new File(path));
        }
    }

    private static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
