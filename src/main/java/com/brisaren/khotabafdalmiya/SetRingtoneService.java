package com.brisaren.khotabafdalmiya;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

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
                Intent result = new Intent(PREFIX + (setSound(intent) ? "RINGTONE_SET" : "ERROR"));
                result.addCategory(Intent.CATEGORY_DEFAULT);
                sendBroadcast(result);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private boolean setSound(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.source.isLive()
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES);
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        dir.mkdirs();
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream();
                OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return false;
        }

        // The media store lists the copy as a sound of that type; its row is what gets set.
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
