/*
 * Runs as an IntentService, handling each request on its worker thread from three extras: the
 * item, an asset folder and a RingtoneManager type. The steps run in a fixed order: validate the
 * type, derive a file name, ensure the directory exists, copy the bytes, insert a media store row,
 * set the system default, and read it back. Each step that fails broadcasts ERROR through
 * broadcastError and stops, so later steps assume the earlier ones succeeded. No state is kept
 * between intents.
 */
package com.evlazo.yosi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared folder for ringtones, notification sounds or alarm sounds, adds
 * it to the media store and makes it the default sound of that type. Replies with RINGTONE_SET,
 * or ERROR with a message when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Used for both the connect and the read timeout of remote downloads.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.evlazo.yosi.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evlazo.yosi.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra defaults to -1, which getDirectoryType rejects.
        int type = intent.getIntExtra("com.evlazo.yosi.SetRingtoneService.RINGTONE_TYPE", -1);

        // The type is checked first so nothing is written to storage for a bad request.
        String dirType = getDirectoryType(type);
        if (dirType == null) {
            broadcastError(item, type, "Invalid ringtone type: " + type);
            return;
        }
        String fileName = getFileName(item);
        if (fileName == null) {
            broadcastError(item, type, "No file name in " + item.name);
            return;
        }

        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        // mkdirs runs only when the directory is missing, and a false result then means it could
        // not be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            broadcastError(item, type, "Could not create " + dir);
            return;
        }
        // An existing file with this name is overwritten by the copy.
        File file = new File(dir, fileName);

        HttpURLConnection connection = null;
        try {
            InputStream in;
            if (item.isLocal()) {
                // With folder "tones" and name "bell.mp3" the asset is "tones/bell.mp3", while a
                // null or empty folder uses the name as is.
                String path = (folder == null || folder.length() == 0) ? item.name : folder + "/" + item.name;
                in = getAssets().open(path);
            } else {
                connection = (HttpURLConnection) new URL(item.name).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Turning a non-200 reply into an IOException sends it through the same cleanup
                // and error path as a failed copy.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                in = connection.getInputStream();
            }
            copy(in, file);
        } catch (IOException | RuntimeException e) {
            // Removes any partly written copy so a failed request leaves no truncated sound
            // behind.
            file.delete();
            broadcastError(item, type, "Could not copy " + item.name + ": " + e.getMessage());
            return;
        } finally {
            // Runs after copy has already closed the stream, whether the copy succeeded or threw.
            if (connection != null) {
                connection.disconnect();
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Falls back to the file name when the title is null or empty.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // The type was validated to one of three values, so exactly one of these three flags is
        // true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        try {
            // A null result and an exception are both treated as the insert failing.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            uri = null;
        }
        if (uri == null) {
            broadcastError(item, type, "The media store did not take " + file);
            return;
        }

        // RingtoneManager ignores a uri whose type the content resolver does not report as audio,
        // and the settings refuse apps without WRITE_SETTINGS, so the result is read back.
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (RuntimeException e) {
            broadcastError(item, type, "Could not set " + uri + ": " + e.getMessage());
            return;
        }
        // The default must equal the inserted uri exactly, otherwise the change is counted as
        // refused.
        if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            broadcastError(item, type, "The system setting did not take " + uri);
            return;
        }

        // Sent with the default category, and the title extra is null when the item has none.
        Intent reply = new Intent();
        reply.setAction("com.evlazo.yosi.SetRingtoneService.RINGTONE_SET");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.evlazo.yosi.SetRingtoneService.AUDIO_TITLE", item.title);
        reply.putExtra("com.evlazo.yosi.SetRingtoneService.RINGTONE_TYPE", type);
        reply.putExtra("com.evlazo.yosi.SetRingtoneService.RINGTONE_URI", uri.toString());
        sendBroadcast(reply);
    }

    /**
     * Carries the same title and type extras as the success reply, with the message in place of
     * the uri.
     */
    private void broadcastError(AudioItem item, int type, String message) {
        Intent reply = new Intent();
        reply.setAction("com.evlazo.yosi.SetRingtoneService.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.evlazo.yosi.SetRingtoneService.AUDIO_TITLE", item.title);
        reply.putExtra("com.evlazo.yosi.SetRingtoneService.RINGTONE_TYPE", type);
        reply.putExtra("com.evlazo.yosi.SetRingtoneService.ERROR_MESSAGE", message);
        sendBroadcast(reply);
    }

    /**
     * Only the three single types map to a folder, and any other value, including the
     * missing-extra -1, gives null.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * The last part of the asset path, or of the URL's path; null when there is none.
     */
    private static String getFileName(AudioItem item) {
        String path = item.isLocal() ? item.name : Uri.parse(item.name).getPath();
        if (path == null) {
            return null;
        }
        // With no slash, lastIndexOf returns -1, and the substring starting at 0 is the whole
        // path.
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : null;
    }

    private static String getMimeType(String fileName) {
        String mimeType = null;
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            // "Bell.MP3" looks up "mp3", and Locale.US keeps the lowercasing independent of the
            // device language.
            String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType != null ? mimeType : "audio/*";
    }

    /**
     * The nested finally blocks close the output first and the input in every case, even when the
     * output file cannot be opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
