package com.garravel.btsofflinemusic;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Cache entries keyed by track URL, in access order (least recently used first), up to a
 * capacity. Adding a key beyond the capacity evicts the oldest entry and deletes its file. All
 * methods lock the map; listeners are called after the lock is released.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        /**
         * from is the evicted key, to the path of its file ("" when it had none), deleted whether
         * that file is gone.
         */
        void onEvicted(String from, String to, boolean deleted);
    }

    /**
     * Shared empty map. Writes to it are ignored.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(1, null, true);

    /**
     * The file of the cache that the activity opens through AudioCacheService and that the player,
     * the rows and the ringtone service read from the registry.
     */
    static final String SHARED_FILENAME = "audio_cache.dat";

    /**
     * Path of the offline copy of url in the shared cache, or null when it is not kept or its
     * file is gone.
     */
    static String offlineCopy(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_FILENAME);

        if (cache != null && cache.isCached(url)) {
            String path = cache.getFilePath(url);

            if (path != null && path.length() > 0 && new File(path).isFile()) {
                return path;
            }
        }

        return null;
    }

    private static final String DIRECTORY = "Android/data/com.garravel.btsofflinemusic/files/audio_cache";
    private static final int MAGIC = 0x41434d31;
    private static final int VERSION = 1;

    public volatile AudioCacheControl.StatusListener statusListener;
    public volatile EvictionListener evictionListener;

    private final int capacity;
    private final boolean readOnly;
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    /**
     * An evicted key and the path of its file, or null when it had no file name.
     */
    private static final class Evicted {
        final String key;
        final String path;

        Evicted(String key, String path) {
            this.key = key;
            this.path = path;
        }
    }

    /**
     * A capacity below 1 is taken as 1.
     */
    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this(capacity, evictionListener, false);
    }

    private AudioCacheMap(int capacity, EvictionListener evictionListener, boolean readOnly) {
        this.capacity = Math.max(1, capacity);
        this.evictionListener = evictionListener;
        this.readOnly = readOnly;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && entries.containsKey(key);
    }

    /**
     * A copy of the entry, or an empty item when the key has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * Whether the key's file is kept offline.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null && item.keepOffline;
    }

    /**
     * NONE when the key has no entry.
     */
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * "" when the key has no entry or the entry no file name.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The cache directory plus the entry's file name; "" for an entry without a file name. A key
     * with no entry is taken as a file name itself.
     */
    public String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        String fileName;
        synchronized (this) {
            CacheItem item = entries.get(key);
            if (item == null) {
                fileName = key;
            } else {
                fileName = item.fileName;
            }
        }
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + fileName;
    }

    /**
     * The cache folder on external storage. It may not exist yet.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * A file name made from the SHA-1 of the key, so it is the same for the same key and safe on
     * any file system, followed by the URL's extension when it has a short alphanumeric one.
     */
    public String createFileName(String key) {
        String source = key != null ? key : "";
        StringBuilder name = new StringBuilder(48);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(source.getBytes(Charset.forName("UTF-8")));
            for (byte b : hash) {
                name.append(Character.forDigit((b >> 4) & 0xf, 16));
                name.append(Character.forDigit(b & 0xf, 16));
            }
        } catch (NoSuchAlgorithmException e) {
            name.append(Integer.toHexString(source.hashCode()));
            name.append('_');
            name.append(Integer.toHexString(source.length()));
        }
        String extension = extensionOf(source);
        if (extension.length() > 0) {
            name.append('.').append(extension);
        }
        return name.toString();
    }

    /**
     * The extension of the URL's last path segment, without query or fragment; "" when it has
     * none or it is not 1 to 8 letters and digits.
     */
    private static String extensionOf(String url) {
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        path = path.substring(path.lastIndexOf('/') + 1);
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot == path.length() - 1) {
            return "";
        }
        String extension = path.substring(dot + 1);
        if (extension.length() > 8) {
            return "";
        }
        for (int i = 0; i < extension.length(); ++i) {
            char c = extension.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                return "";
            }
        }
        return extension.toLowerCase(Locale.US);
    }

    /**
     * Sets the status, creating the entry when missing.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        CacheItem.CacheState state = status != null ? status : CacheItem.CacheState.NONE;
        boolean changed = false;
        List<Evicted> evicted = null;
        synchronized (this) {
            if (readOnly || key == null || key.length() == 0) {
                return;
            }
            CacheItem item = entries.get(key);
            if (item == null) {
                item = new CacheItem();
                evicted = insert(key, item);
                changed = true;
            }
            if (item.state != state) {
                item.state = state;
                changed = true;
            }
        }
        finishEvictions(evicted);
        if (changed) {
            notifyStatus(key, state);
        }
    }

    /**
     * Sets the progress and the status, creating the entry when missing.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        CacheItem.CacheState state = status != null ? status : CacheItem.CacheState.NONE;
        boolean changed = false;
        List<Evicted> evicted = null;
        synchronized (this) {
            if (readOnly || key == null || key.length() == 0) {
                return;
            }
            CacheItem item = entries.get(key);
            if (item == null) {
                item = new CacheItem();
                evicted = insert(key, item);
                changed = true;
            }
            if (item.state != state || item.progress != progress) {
                item.state = state;
                item.progress = progress;
                changed = true;
            }
        }
        finishEvictions(evicted);
        if (changed) {
            notifyStatus(key, state);
        }
    }

    /**
     * Sets the progress of an existing entry; a key without entry is left alone. A change is
     * reported with the entry's status, so it counts as an unsaved change.
     */
    public void setProgress(String key, int progress) {
        CacheItem.CacheState state = null;
        synchronized (this) {
            if (readOnly || key == null) {
                return;
            }
            CacheItem item = entries.get(key);
            if (item != null && item.progress != progress) {
                item.progress = progress;
                state = item.state;
            }
        }
        if (state != null) {
            notifyStatus(key, state);
        }
    }

    /**
     * Sets whether the key's file is kept offline. Setting it creates the entry when missing;
     * clearing it on a missing key does nothing. A change is reported with the entry's status.
     */
    public void setCached(String key, boolean cached) {
        CacheItem.CacheState state = null;
        List<Evicted> evicted = null;
        synchronized (this) {
            if (readOnly || key == null || key.length() == 0) {
                return;
            }
            CacheItem item = entries.get(key);
            if (item == null && cached) {
                item = new CacheItem();
                evicted = insert(key, item);
            }
            if (item != null && item.keepOffline != cached) {
                item.keepOffline = cached;
                state = item.state;
            }
        }
        finishEvictions(evicted);
        if (state != null) {
            notifyStatus(key, state);
        }
    }

    /**
     * Sets the name of the key's file in the cache directory, creating the entry when missing. A
     * change is reported with the entry's status.
     */
    public void setFileName(String key, String fileName) {
        CacheItem.CacheState state = null;
        List<Evicted> evicted = null;
        synchronized (this) {
            if (readOnly || key == null || key.length() == 0) {
                return;
            }
            CacheItem item = entries.get(key);
            if (item == null) {
                item = new CacheItem();
                evicted = insert(key, item);
                state = item.state;
            }
            if (fileName == null ? item.fileName != null : !fileName.equals(item.fileName)) {
                item.fileName = fileName;
                state = item.state;
            }
        }
        finishEvictions(evicted);
        if (state != null) {
            notifyStatus(key, state);
        }
    }

    /**
     * Adds the entries of other that this map lacks. No status changes are reported; evictions
     * are.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> theirs = other.snapshot();
        List<Evicted> evicted = null;
        synchronized (this) {
            if (readOnly) {
                return;
            }
            for (Map.Entry<String, CacheItem> entry : theirs) {
                CacheItem their = entry.getValue();
                CacheItem mine = entries.get(entry.getKey());
                if (mine == null) {
                    List<Evicted> more = insert(entry.getKey(), their);
                    if (more != null) {
                        if (evicted == null) {
                            evicted = more;
                        } else {
                            evicted.addAll(more);
                        }
                    }
                } else {
                    // Keys in both keep this entry; only a keepOffline or file name it lacks is taken from other.
                    if (!mine.keepOffline && their.keepOffline) {
                        mine.keepOffline = true;
                        if (their.fileName != null && their.fileName.length() > 0) {
                            mine.fileName = their.fileName;
                        }
                    }
                    if ((mine.fileName == null || mine.fileName.length() == 0) && their.fileName != null) {
                        mine.fileName = their.fileName;
                    }
                }
            }
        }
        finishEvictions(evicted);
    }

    /**
     * Writes the entries, oldest first, to out, which is flushed but left open.
     */
    public void write(OutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> items = snapshot();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(MAGIC);
        data.writeInt(VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.keepOffline);
            data.writeBoolean(item.fileName != null);
            if (item.fileName != null) {
                data.writeUTF(item.fileName);
            }
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Reads a map written by write. An unknown status name reads as NONE. Throws IOException when
     * the data is not such a map or ends early.
     */
    public static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        int version = data.readInt();
        if (version != VERSION) {
            throw new IOException("Unsupported audio cache version " + version);
        }
        int count = data.readInt();
        if (count < 0) {
            throw new IOException("Bad audio cache entry count " + count);
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        List<Evicted> evicted = null;
        for (int i = 0; i < count; ++i) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            String state = data.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(state);
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            item.keepOffline = data.readBoolean();
            if (data.readBoolean()) {
                item.fileName = data.readUTF();
            }
            item.progress = data.readInt();
            if (key.length() > 0) {
                synchronized (map) {
                    List<Evicted> more = map.insert(key, item);
                    if (more != null) {
                        if (evicted == null) {
                            evicted = more;
                        } else {
                            evicted.addAll(more);
                        }
                    }
                }
            }
        }
        map.finishEvictions(evicted);
        return map;
    }

    /**
     * Copies of all entries, oldest first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> items = new ArrayList<Map.Entry<String, CacheItem>>(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            items.add(new AbstractMap.SimpleImmutableEntry<String, CacheItem>(entry.getKey(),
                    new CacheItem(entry.getValue())));
        }
        return items;
    }

    /**
     * Puts the entry and removes the oldest ones beyond the capacity. Must hold the lock. Returns
     * the evicted entries, or null when none were.
     */
    private List<Evicted> insert(String key, CacheItem item) {
        entries.put(key, item);
        List<Evicted> evicted = null;
        Iterator<Map.Entry<String, CacheItem>> iterator = entries.entrySet().iterator();
        while (entries.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            if (eldest.getKey().equals(key)) {
                continue;
            }
            String fileName = eldest.getValue().fileName;
            String path = (fileName != null && fileName.length() > 0) ? getDirectory() + "/" + fileName : null;
            iterator.remove();
            if (evicted == null) {
                evicted = new ArrayList<Evicted>();
            }
            evicted.add(new Evicted(eldest.getKey(), path));
        }
        return evicted;
    }

    /**
     * Deletes the files of evicted entries and tells the eviction listener. A missing file counts
     * as deleted. Called without the lock.
     */
    private void finishEvictions(List<Evicted> evicted) {
        if (evicted == null) {
            return;
        }
        for (Evicted entry : evicted) {
            boolean deleted = true;
            if (entry.path != null) {
                File file = new File(entry.path);
                if (file.exists()) {
                    deleted = file.delete();
                }
            }
            EvictionListener listener = this.evictionListener;
            if (listener != null) {
                listener.onEvicted(entry.key, entry.path != null ? entry.path : "", deleted);
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        AudioCacheControl.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
