package com.garravel.btsofflinemusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Copies a track into the public ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that type. An asset is read from the playlist's asset
 * folder; a remote track from its offline copy when the shared cache keeps one, else from its
 * URL. The outcome is broadcast locally as RINGTONE_SET, with the type and the sound's URI, or
 * as ERROR, with the type and a message.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.garravel.btsofflinemusic.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.garravel.btsofflinemusic.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.garravel.btsofflinemusic.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = "com.garravel.btsofflinemusic.SetRingtoneService.RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = "com.garravel.btsofflinemusic.SetRingtoneService.ERROR_MESSAGE";

    static final String ACTION_RINGTONE_SET = "com.garravel.btsofflinemusic.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.garravel.btsofflinemusic.SetRingtoneService.ERROR";

    private static final int MAX_NAME_LENGTH = 60;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * A refusal whose message is ready to be shown.
     */
    private static class RefusedException extends Exception {
        RefusedException(String message) {
            super(message);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String typeName = soundTypeName(type);
        try {
            if (typeName == null) {
                throw new RefusedException(getString(R.string.error_unknown_sound_type, type));
            }

            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (item == null || item.uri == null || item.uri.trim().length() == 0) {
                throw new RefusedException(getString(R.string.error_could_not_get_selected_item));
            }
            if (item.type != null && item.type.isLiveStream()) {
                throw new RefusedException(getString(R.string.unable_to_set_live_stream, typeName));
            }
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new RefusedException(getString(R.string.unable_to_set_no_external_storage, typeName));
            }

            Uri uri = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);

            Intent result = new Intent(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, uri);
            broadcast(result);
        } catch (RefusedException exception) {
            broadcastError(type, exception.getMessage());
        } catch (IOException | RuntimeException exception) {
            // RuntimeException covers the SecurityException of a missing storage or settings
            // permission.
            String reason = exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName();
            broadcastError(type, getString(R.string.unable_to_set_sound, typeName, reason));
        }
    }

    /**
     * Copies the track, registers the copy and makes it the default. Returns the URI the default
     * now points at: the media store row, or the file when the media store gave none. A copy
     * that fails halfway is deleted. Since Android 10 the media store refuses a file path and
     * keeps the file itself, so there the row comes first and the track is written through it.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (!scoped && !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory.getAbsolutePath());
        }

        String extension = extensionOf(item.uri);
        String contentType = null;
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isRemote()) {
            String offlinePath = AudioCacheMap.offlineCopy(item.uri);
            if (offlinePath != null) {
                in = new FileInputStream(offlinePath);
            } else {
                connection = openUrl(item.uri.trim());
                contentType = connection.getContentType();
                try {
                    in = connection.getInputStream();
                } catch (IOException exception) {
                    connection.disconnect();
                    throw exception;
                }
                if (extension.length() == 0 && contentType != null) {
                    String guessed = MimeTypeMap.getSingleton().getExtensionFromMimeType(baseType(contentType));
                    extension = guessed != null ? guessed : "";
                }
            }
        } else {
            // Joined as Audio572677 joins it: folder "music" and URI "a.mp3" give "music/a.mp3".
            String path = (folder != null && (!"".equals(folder))) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        }

        File file = new File(directory, fileName(item) + (extension.length() > 0 ? "." + extension : ""));
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(extension, contentType));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = scoped ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        try {
            // Setting the same track again replaces its row instead of adding a second one. Only
            // a cleanup, so a media store that refuses it does not stop the rest.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        } catch (RuntimeException exception) {
            // nothing removed
        }

        Uri uri = null;
        OutputStream out;
        try {
            if (scoped) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                uri = getContentResolver().insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + file.getName());
                }
                out = getContentResolver().openOutputStream(uri);
            } else {
                out = new FileOutputStream(file);
            }
            copy(in, out);
        } catch (IOException | RuntimeException exception) {
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            } else {
                file.delete();
            }
            throw exception;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (!scoped) {
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            try {
                uri = getContentResolver().insert(contentUri, values);
            } catch (IllegalArgumentException | UnsupportedOperationException exception) {
                // A media store that refuses the row; the file itself is used below.
            }
            if (uri == null) {
                uri = Uri.fromFile(file);
            }
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * Connects as FileDownloader does, following redirects. Anything but 200, and an HTML page,
     * is an IOException.
     */
    private static HttpURLConnection openUrl(String address) throws IOException {
        HttpURLConnection connection = FileDownloader.connect(address, "audio/*");
        int code = connection.getResponseCode();
        String contentType = connection.getContentType();
        if (code != HttpURLConnection.HTTP_OK || (contentType != null && baseType(contentType).equals("text/html"))) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " (" + contentType + ") for " + address);
        }
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * The title with anything but letters, digits, spaces and ".-_()" replaced by "_", at most
     * MAX_NAME_LENGTH characters. Without a title the name comes from the URI's last segment;
     * "track" when nothing is left.
     */
    static String fileName(AudioItem item) {
        String name = item.title;
        if (name == null || name.trim().length() == 0) {
            name = lastSegment(item.uri);
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                name = name.substring(0, dot);
            }
        }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean keep = Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.' || c == '(' || c == ')';
            result.append(keep ? c : (Character.isWhitespace(c) ? ' ' : '_'));
        }

        String sanitised = result.toString().replaceAll(" +", " ").trim();
        while (sanitised.startsWith(".")) {
            sanitised = sanitised.substring(1);
        }
        if (sanitised.length() > MAX_NAME_LENGTH) {
            sanitised = sanitised.substring(0, MAX_NAME_LENGTH).trim();
        }
        return sanitised.length() > 0 ? sanitised : "track";
    }

    /**
     * "http://host/a/b.MP3?x=1" gives "mp3". Empty when the last segment has no extension of one
     * to five letters and digits.
     */
    static String extensionOf(String uri) {
        String name = lastSegment(uri);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return extension.matches("[a-z0-9]{1,5}") ? extension : "";
    }

    private static String lastSegment(String uri) {
        String path = uri == null ? "" : uri.trim();
        int end = path.length();
        int query = path.indexOf('?');
        int fragment = path.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * "audio/mpeg; charset=x" gives "audio/mpeg".
     */
    private static String baseType(String contentType) {
        int semicolon = contentType.indexOf(';');
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * From the extension, else from the server's audio content type, else "audio/*".
     */
    private static String mimeTypeOf(String extension, String contentType) {
        String mimeType = extension.length() > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
        if (mimeType == null) {
            if (extension.equals("mp3")) {
                mimeType = "audio/mpeg";
            } else if (extension.equals("ogg") || extension.equals("oga") || extension.equals("opus")) {
                mimeType = "audio/ogg";
            } else if (extension.equals("wav")) {
                mimeType = "audio/x-wav";
            } else if (extension.equals("m4a") || extension.equals("aac")) {
                mimeType = "audio/mp4";
            } else if (extension.equals("flac")) {
                mimeType = "audio/flac";
            } else if (contentType != null && baseType(contentType).startsWith("audio/")) {
                mimeType = baseType(contentType);
            } else {
                mimeType = "audio/*";
            }
        }
        return mimeType;
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            case RingtoneManager.TYPE_RINGTONE:
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The same names Audio572677 shows; null for a type that is none of the three.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return null;
        }
    }

    private void broadcastError(int type, String message) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
