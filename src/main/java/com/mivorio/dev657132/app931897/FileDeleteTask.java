/*
 * Deletes the file at the first path given to execute on a background thread and passes
 * File.delete's result to the callback on the main thread.
 */
package com.mivorio.dev657132.app931897;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports the result on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; false means nothing was deleted, for example because no such file
        // existed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }

}
