/*
 * Each start request runs on its own thread. setSound reads the intent extras, picks the public
 * folder from the ringtone type, registers a media-store entry, copies the bytes from the asset or
 * URL, and makes that entry the default sound. The outcome goes back as a broadcast whose action
 * is PREFIX plus RINGTONE_SET or ERROR. Receivers must filter on those exact strings, and the
 * extra keys use the same prefix.
 */
package com.brisaren.khotabafdalmiya;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under AUDIO_FOLDER, or a URL) into the public ringtone, notification or
 * alarm folder and sets it as that RINGTONE_TYPE's default sound. Broadcasts RINGTONE_SET when
 * done, ERROR when it can't (live stream, no external storage, copy failed).
 */
public class SetRingtoneService extends Service {
    private static final String PREFIX = "com.brisaren.khotabafdalmiya.SetRingtoneService.";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Copying may read the network, so it is done off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // setSound turns I/O and runtime failures into false, so those failures still
                // produce the ERROR broadcast.
                Intent result = new Intent(PREFIX + (setSound(intent) ? "RINGTONE_SET" : "ERROR"));
                result.addCategory(Intent.CATEGORY_DEFAULT);
                sendBroadcast(result);
                // stopSelf with this start id stops the service only if no later request has
                // arrived, so an earlier thread finishing does not cut a newer copy short.
                stopSelf(startId);
            }
        }).start();
        // Not sticky: a killed service is not restarted with a null intent, so run never sees one.
        return START_NOT_STICKY;
    }

    private boolean setSound(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // A live source has no file to copy, and unmounted storage has no public folder, so both
        // end as ERROR before the media store is touched.
        if (item == null || item.source.isLive()
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        // A missing RINGTONE_TYPE defaults to ringtone, and any value other than alarm or
        // notification also lands in the Ringtones folder.
        String soundFolder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The last path segment is both the file name and the extension source. For example,
        // khotab/friday.mp3 gives friday.mp3, whose extension mp3 is looked up for the MIME type.
        String name = Uri.parse(item.url).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentResolver resolver = getContentResolver();
        // The media store lists the copy as a sound of that type; its entry is what gets set.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An extension that maps to no MIME type is recorded as MPEG audio.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // At most one of the three flags is true. An unknown type sets none of them but still goes
        // to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        try {
            // Assets are opened relative to a non-empty AUDIO_FOLDER extra, so folder audio and
            // url a.mp3 open audio/a.mp3. Other items are read from their URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            try {
                Uri uri;
                OutputStream out;
                // From Android 10 the entry is created first and the media store supplies the
                // output stream. Before that, the file is written directly and the entry is
                // inserted afterwards with its DATA path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store writes the file into the public folder.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundFolder);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A failed insert leaves no stream, and the null check below turns that into
                    // false.
                    out = uri != null ? resolver.openOutputStream(uri) : null;
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(soundFolder);
                    File file = new File(dir, name);
                    // The mkdirs result is ignored; if the folder is missing, the FileOutputStream
                    // constructor throws and the catch returns false.
                    dir.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    out = new FileOutputStream(file);
                    // On this path the copy still runs when the insert returns null, and the check
                    // after copying then reports failure.
                    uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                if (out == null) {
                    return false;
                }
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read stops returning bytes. out is closed in
                    // finally even when a read or write throws.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
                if (uri == null) {
                    return false;
                }
                // A SecurityException from this call is a RuntimeException, so it ends as false
                // rather than crashing the worker thread.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                return true;
            } finally {
                // in is closed on every exit from the copy, including the early false returns.
                in.close();
            }
        } catch (IOException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
