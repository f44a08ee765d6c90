/*
 * Sets a sound as the default ringtone, notification sound or alarm sound, one intent at a time.
 * The extras give an AudioItem, an optional asset folder and a RingtoneManager type. The sound is
 * opened from the app's assets or from a temporary download in the cache directory, copied into
 * the media store by save, and that row's uri becomes the default for the type. Any IOException or
 * RuntimeException along the way turns the closing local broadcast into ERROR, and the temporary
 * file is deleted in every case.
 */
package com.mivorio.dev657132.app931897;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Saves a track as a ringtone, notification sound or alarm sound in the shared media store and
 * makes it the default of that type. Broadcasts RINGTONE_SET when done, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and actions share the class-name prefix, so they cannot clash with other components'
     * keys.
     */
    private static final String PREFIX = "com.mivorio.dev657132.app931897.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    /** Never cancels a download. */
    private static final Downloader.ProgressCallback NO_PROGRESS = new Downloader.ProgressCallback() {
        @Override
        public boolean onProgress(long progressBytes) {
            // Returning false on every report lets each download run to its end.
            return false;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
        }

        @Override
        public int getChunkSize() {
            // Downloader gets 65536 as the chunk size; this callback ignores the byte counts it is
            // told.
            return 65536;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The result depends on where the item lives: an asset is streamed directly, and a remote uri
     * is downloaded first so that save always reads a local stream.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as success; only the catch below switches it to ERROR.
        String action = ACTION_RINGTONE_SET;
        // Stays null for assets, so the outer finally deletes only a temp file this run created.
        File download = null;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // The default -1 is not one of the three types, so a missing extra makes getDirectory
            // throw and the run ends in ERROR.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            // Called before any stream is opened or download starts, so a bad type costs no I/O.
            String directory = getDirectory(type);
            InputStream in;
            String name;
            // A non-empty folder is joined to the asset name: folder "sounds" and uri "bell.mp3"
            // open "sounds/bell.mp3", and the display name is "bell.mp3".
            if (item.isAsset()) {
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                // guessFileName needs a path with a slash; an asset name is already a file name.
                name = new File(item.uri).getName();
            } else {
                // A null suffix gives a ".tmp" name with a random part, which is why the display
                // name comes from the URL instead.
                download = File.createTempFile("ringtone", null, getCacheDir());
                Downloader.download(item.uri, download, "audio/*", Collections.singletonList("text/html"), NO_PROGRESS);
                in = new FileInputStream(download);
                // The display name is the last path segment of the URL, for example "bell.mp3" for
                // a uri ending in /bell.mp3.
                name = URLUtil.guessFileName(item.uri, null, null);
            }
            // The inner finally closes the input even when save or setting the default throws; the
            // exception still reaches the outer catch.
            try {
                Uri uri = save(in, name, item.title, type, directory);
                // Needs the WRITE_SETTINGS permission; without it a SecurityException is thrown,
                // which is a RuntimeException and so ends in ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // A missing extra, an unreadable source, or a media store that refuses the write.
            action = ACTION_ERROR;
        } finally {
            if (download != null) {
                // The result of delete is ignored; the broadcast below goes out either way.
                download.delete();
            }
        }
        Intent broadcast = new Intent(action);
        // Receivers whose filter lists CATEGORY_DEFAULT match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Maps the type to a public directory name; any other value throws IllegalArgumentException.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid ringtone type: " + type);
        }
    }

    /** Writes the sound into a new media store row of the type's directory; returns its uri. */
    private Uri save(InputStream in, String name, String title, int type, String directory) throws IOException {
        // The MIME type comes from the name's extension, so "bell.mp3" gives audio/mpeg; an
        // unknown or missing extension gives null, and the next lines fall back to audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // The type was checked by getDirectory, so exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // From Q on, RELATIVE_PATH places the row in the public directory and the bytes are
        // written through the resolver after the row exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri skips the copy and reaches the IOException below.
            if (uri != null) {
                copy(in, resolver.openOutputStream(uri));
            }
        } else {
            // Before Q, the file is written directly into the public directory and then recorded
            // with DATA pointing at it. If mkdirs fails, FileOutputStream throws
            // FileNotFoundException, which is an IOException.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // getContentUriForPath picks the internal or external audio table from the file's
            // path.
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        return uri;
    }

    /**
     * Closes only the output; the caller owns and closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
