/*
 * Loads a saved cache map on the IntentService worker thread and reports the outcome by local
 * broadcast. A missing name, an absent file and a read failure each produce their own action, so a
 * receiver can tell them apart. LOADED is sent only after the map has been registered with
 * AudioCacheService.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files folder and hands the map to
 * AudioCacheService.putCacheMap before it broadcasts LOADED. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps008.extra.MERGE_AND_DELETE", false);
        // A null or empty name is reported as ERROR, and the null or empty name is echoed back as
        // given.
        if (filename == null || filename.length() <= 0) {
            broadcast("ERROR", filename, merge);
            return;
        }
        // getFileStreamPath only builds the path inside the app's private files folder; whether
        // the file exists is checked next.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", filename, merge);
            return;
        }
        try {
            // The map is registered before LOADED goes out, so a receiver can fetch it by name at
            // once; a malformed file fails inside read as IOException and becomes ERROR.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
            broadcast("LOADED", filename, merge);
        } catch (IOException e) {
            broadcast("ERROR", filename, merge);
        }
    }

    private void broadcast(String name, String filename, boolean merge) {
        // The action ends in ERROR, FILE_NOT_FOUND or LOADED; local broadcasts never leave this
        // process.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FILENAME", filename);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
