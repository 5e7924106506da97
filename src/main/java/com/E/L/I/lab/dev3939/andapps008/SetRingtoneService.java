/*
 * onHandleIntent reads the item, its asset folder and the sound type from extras named with
 * PREFIX. It has copy place the audio in the media store and then sets the returned content URI as
 * the default for that type. copy chooses the folder and builds the row. Either the media store
 * creates the file and the audio is streamed into it, or a public file is written first and then
 * registered. write pumps the bytes from open, which chooses assets, HTTP or the content resolver
 * according to the item's URI.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification or alarm sound: copies its audio (an asset of the
 * playlist folder, a file or an http address) into the shared Ringtones, Notifications or Alarms
 * folder as a media store entry and sets that as the default sound of its type. Replies with the
 * local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name and reply action is this prefix plus a name, for example PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String reply = "ERROR";
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
            reply = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // A missing AUDIO_ITEM extra surfaces here as a NullPointerException and a refused
            // settings write as a SecurityException; both are RuntimeExceptions, so every failure
            // leads to the ERROR reply rather than a crash.
            Log.w("SetRingtoneService", "cannot set the sound", e);
        }
        Intent broadcast = new Intent(PREFIX + reply);
        // Receivers must list CATEGORY_DEFAULT in their filter, since an intent matches only when
        // every one of its categories is in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset paths are relative to the asset root; with folder "Audio76696" and uri
        // "track1.mp3" the asset opened is "Audio76696/track1.mp3".
        if (item.isAsset())
            return getAssets().open((folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
        Uri uri = Uri.parse(item.uri);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
            return new URL(item.uri).openStream();
        // A URI without a scheme is taken as a plain file path; content and file URIs go to the
        // resolver as they are.
        return getContentResolver().openInputStream(uri.getScheme() == null ? Uri.fromFile(new File(item.uri)) : uri);
    }

    /** Adds the sound to the shared Ringtones, Notifications or Alarms folder through the media store. */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Only the last segment names the copy, so "music/track1.mp3" becomes "track1.mp3"; an
        // empty or missing segment falls back to "sound".
        String name = Uri.parse(item.uri).getLastPathSegment();
        name = (name == null || name.isEmpty()) ? "sound" : name;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // scoped storage: the media store makes the file, the audio is written through it
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // When insert returns null nothing is written, and the null check after the branch
            // turns that into an IOException.
            if (uri != null)
                write(item, folder, getContentResolver().openOutputStream(uri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("cannot create " + dir);
            File file = new File(dir, name);
            // An existing file of the same name is overwritten, since FileOutputStream truncates
            // it.
            write(item, folder, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The row is inserted only after the file is complete, with DATA pointing at it.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        if (uri == null)
            throw new IOException("the media store did not take " + name);
        return uri;
    }

    private void write(AudioItem item, String folder, OutputStream target) throws IOException {
        try (InputStream in = open(item, folder); OutputStream out = target) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; both streams are
            // closed when the block exits.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }
}
