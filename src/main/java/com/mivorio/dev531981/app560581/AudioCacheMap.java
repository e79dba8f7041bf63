package com.mivorio.dev531981.app560581;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index: per key (the track's uri) the cached file's name relative to the cache
 * folder, whether that file is there, the cache state and a progress value. It holds at most
 * maxEntries keys; adding one more drops the least recently used entry and deletes its file,
 * which is reported to deleteListener. Every change to an entry is reported to statusListener.
 * Every access to the entries holds the map's lock: AudioCacheSaver and AudioCacheUpdater use a
 * map on their worker threads while AudioCacheService changes it on the main thread.
 */
public class AudioCacheMap {

    /**
     * Stands for "no map"; only compared by identity, never used as a map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    public DeleteListener deleteListener;
    public CacheStatus.StatusListener statusListener;

    /**
     * Version of the format written by save().
     */
    private static final int FILE_VERSION = 1;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * A copy of the entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item == null) {
            return CacheItem.empty();
        }
        return copyOf(item);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setAvailable(String key, boolean available) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.available = available;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void updateItem(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    /**
     * True when the entry has a downloaded file.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.available;
    }

    /**
     * Absolute path of the cache folder ("" while it is unknown).
     */
    public String getDirectory() {
        return CacheSettings.getCacheDirectory();
    }

    /**
     * A file name for the key's download that no file in the cache folder and no other entry
     * uses yet: a hash of the key, then the name the url suggests. Example:
     * "http://localhost:8765/song.wav" gives "1f2e3d4c_song.wav".
     */
    public synchronized String newRelativeName(String key) {
        String guessed = URLUtil.guessFileName(key, null, null);
        if (guessed == null || guessed.length() == 0) {
            guessed = "audio";
        }
        guessed = guessed.replaceAll("[^A-Za-z0-9._-]", "_");
        String base = String.format("%08x", key != null ? key.hashCode() : 0);
        String dir = getDirectory();
        String name = base + "_" + guessed;
        for (int i = 1; isNameTaken(dir, name); i++) {
            name = base + "-" + i + "_" + guessed;
        }
        return name;
    }

    private boolean isNameTaken(String dir, String name) {
        if (dir.length() > 0 && new File(dir, name).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (name.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setRelativeName(String key, String name) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.filePath = name;
            changed(key, item);
        }
    }

    public synchronized String getRelativeName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.filePath != null ? item.filePath : "";
    }

    /**
     * The absolute path for a key (its entry's file) or, when no entry has that key, for a name
     * relative to the cache folder, as the activities pass a CacheItem's file name. "" when
     * there is no name or no folder.
     */
    public synchronized String getFilePath(String keyOrName) {
        if (keyOrName == null) {
            return "";
        }
        CacheItem item = items.get(keyOrName);
        String name = item != null ? item.filePath : keyOrName;
        return pathOf(name);
    }

    private String pathOf(String name) {
        String dir = getDirectory();
        if (name == null || name.length() == 0 || dir.length() == 0) {
            return "";
        }
        return dir + "/" + name;
    }

    /**
     * Puts all entries of other into this map; on the same key other's entry wins. Listeners are
     * not told: AudioCacheService marks the merged map as changed itself after merging a loaded
     * file, but not after the merge in selectCacheFile.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
                trim();
            }
        }
    }

    /**
     * Copies of all entries, least recently used first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            list.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), copyOf(entry.getValue())));
        }
        return list;
    }

    /**
     * Writes all entries, least recently used first, so that load() restores the same order.
     */
    public synchronized void save(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FILE_VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.filePath != null ? item.filePath : "");
            data.writeUTF(item.state != null ? item.state.name() : CacheItem.CacheState.NONE.name());
            data.writeBoolean(item.available);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Adds the entries written by save(). Listeners are not told.
     */
    public synchronized void load(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int version = data.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown cache file version " + version);
        }
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String key = data.readUTF();
            CacheItem item = newItem(key);
            item.filePath = data.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            item.available = data.readBoolean();
            item.progress = data.readInt();
            items.put(key, item);
            trim();
        }
    }

    /**
     * The key's entry, created when missing; null for a null key.
     */
    private CacheItem obtain(String key) {
        if (key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = newItem(key);
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops least recently used entries beyond maxEntries and deletes their files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxEntries && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            String path = pathOf(eldest.getValue().filePath);
            if (path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    boolean result = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), path, result);
                    }
                }
            }
        }
    }

    private void changed(String key, CacheItem item) {
        CacheStatus.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    private static CacheItem newItem(String key) {
        CacheItem item = new CacheItem(key);
        item.state = CacheItem.CacheState.NONE;
        item.available = false;
        item.filePath = "";
        item.progress = 0;
        return item;
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem(item.key);
        copy.state = item.state;
        copy.available = item.available;
        copy.filePath = item.filePath;
        copy.progress = item.progress;
        return copy;
    }
}
