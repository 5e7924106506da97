/*
 * Deletes one file in the background, then tells an optional callback on the UI thread whether the
 * file is gone.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports the result on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already missing counts as success, so a second delete still reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.callback != null) this.callback.onResult(success);
    }
}
