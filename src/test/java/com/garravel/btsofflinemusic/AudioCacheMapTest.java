/*
 * Checks the cache map's bookkeeping directly, with a capacity of 2 and a listener that records
 * each eviction as its first argument plus its deleted flag. One test follows least-recently-used
 * eviction together with removal of the file; the other follows how merge combines the entries of
 * two maps.
 */
package com.garravel.btsofflinemusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> evicted = new ArrayList<>();
    /**
     * The third listener argument is recorded after the key, so an eviction of b that deleted its
     * file is stored as "b true".
     */
    private final AudioCacheMap map = new AudioCacheMap(2, (from, to, deleted) -> evicted.add(from + " " + deleted));

    /**
     * Marks the key cached under a file name, then creates an empty file at the path the map
     * reports, so an eviction has a real file to delete.
     */
    private File keep(AudioCacheMap cache, String key, String fileName) throws Exception {
        cache.setFileName(key, fileName);
        cache.setCached(key, true);
        File file = new File(cache.getFilePath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedEntryAndItsFileGo() throws Exception {
        File a = keep(map, "a", "a.ogg");
        File b = keep(map, "b", "b.ogg");
        // Reading a makes it the most recently used entry, which leaves b as the oldest when c
        // takes the map past its capacity of 2.
        map.getItem("a");

        File c = keep(map, "c", "c.ogg");

        assertEquals(List.of("b true"), evicted);
        assertFalse(map.hasItem("b"));
        assertFalse(b.exists());
        assertTrue(a.exists() && c.exists() && map.isCached("a") && map.isCached("c"));
    }

    @Test
    public void mergeAddsMissingKeysAndKeepsOwnEntriesTakingOnlyAnOfflineCopy() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        map.setProgressAndStatus("both", 1500, CacheItem.CacheState.PAUSED);
        other.setProgressAndStatus("both", 0, CacheItem.CacheState.ERROR);
        keep(other, "both", "both.ogg");
        keep(other, "theirs", "theirs.ogg");

        // The test expects the existing PAUSED entry at 1500 to keep its state and progress while
        // taking the other map's file name and offline flag, and the missing key to be added
        // without any eviction.
        map.merge(other);

        CacheItem both = map.getItem("both");
        assertEquals(CacheItem.CacheState.PAUSED, both.state);
        assertEquals(1500, both.progress);
        assertTrue(both.keepOffline);
        assertEquals("both.ogg", both.fileName);
        assertTrue(map.isCached("theirs"));
        assertTrue(evicted.isEmpty());

        AudioCacheMap third = new AudioCacheMap(8, null);
        // A third key takes the map past its capacity; the test expects "both" to be evicted with
        // its file deleted.
        third.setStatus("third", CacheItem.CacheState.DOWNLOADED);
        map.merge(third);
        assertEquals(List.of("both true"), evicted);
        assertTrue(map.hasItem("third"));
    }
}
