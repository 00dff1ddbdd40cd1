/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent checks the item,
 * builds the media store row, then stores the copy: from Android Q on, it inserts the row first
 * and copies into the returned URI; before Q, it writes the file first and inserts a row that
 * points to its path. It then sets the default sound of the type and broadcasts the result on both
 * success and failure.
 */
package com.mivorio.dev706481.app746394;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default sound of a kind: it copies the track (AUDIO_ITEM; an asset of the
 * folder AUDIO_FOLDER, or a file by its URL) to the shared folder of that kind, adds it to the
 * MediaStore and makes it the default of RINGTONE_TYPE (a RingtoneManager TYPE_). It broadcasts
 * RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefixes every extra and broadcast action name, so a receiver listens for, e.g., PREFIX +
     * "RINGTONE_SET".
     */
    static final String PREFIX = "com.mivorio.dev706481.app746394.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the type is TYPE_RINGTONE. A type other than notification or alarm
        // is stored in the ringtones folder by directoryOf.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the default is set, so every exception thrown
        // before that point broadcasts ERROR.
        String result = PREFIX + "ERROR";
        try {
            // A missing item, a missing URL or a source that reports itself live has no file to
            // copy.
            if (item == null || item.url == null || item.source.isLive())
                throw new IOException("Not a sound file");
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName returns null for an extension it does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For each of the three known types exactly one flag is true. For any other type all
            // three are false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage belongs to the media store: it makes the entry, the copy goes into it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null URI means the row was not created, so nothing has been copied yet.
                if (uri == null)
                    throw new IOException("Not added to the media store");
                copy(item, folder, getContentResolver().openOutputStream(uri));
            }
            else {
                // Before Q the file goes into the public directory of its kind, and its absolute
                // path becomes the DATA column below.
                File target = new File(Environment.getExternalStoragePublicDirectory(directoryOf(type)), name);
                // The result of mkdirs is not checked. A folder that still does not exist shows up
                // as the FileOutputStream's IOException.
                target.getParentFile().mkdirs();
                copy(item, folder, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // getContentUriForPath chooses the audio table that matches the file's path.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (uri == null)
                    throw new IOException("Not added to the media store");
            }
            // Reached only when both the copy and the insert succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // reported as ERROR
        }
        // Sent with CATEGORY_DEFAULT, for an action of either RINGTONE_SET or ERROR.
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track, an asset of the folder or a file by its URL, into out. */
    private void copy(AudioItem item, String folder, OutputStream target) throws IOException
    {
        // An asset is opened relative to the folder, e.g. folder "sounds" with url "bell.mp3"
        // opens "sounds/bell.mp3". Any other item is read from its URL. The try closes both
        // streams, including target, which the caller opened.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream();
             OutputStream out = target) {
            byte[] buffer = new byte[8192];
            // read blocks until at least one byte is available or returns -1 at the end, so the
            // loop stops at end of stream.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }

    /**
     * Notification and alarm map to their own public folders. Every other type, TYPE_RINGTONE
     * included, maps to the ringtones folder.
     */
    private static String directoryOf(int type)
    {
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            return Environment.DIRECTORY_NOTIFICATIONS;
        if (type == RingtoneManager.TYPE_ALARM)
            return Environment.DIRECTORY_ALARMS;
        return Environment.DIRECTORY_RINGTONES;
    }
}
