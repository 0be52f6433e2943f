/*
 * Drives the offline-copy features end to end against a local HTTP server on port 8765 that serves
 * the remote row's URL. Each test picks actions from the row's real context menu and then waits
 * through Device.until for the row status, the cache service's item state or the file on disk to
 * change. The server's answer can be switched to an HTML page or a 404, and with hold set it stops
 * after the first 100 bytes until the latch is released, which keeps a download in the DOWNLOADING
 * state. Every data source given to MediaPlayer is recorded, so a test can check which copy was
 * played.
 */
package com.garravel.btsofflinemusic;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Offline copies of the remote row (index 2), served from this machine. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    /**
     * Adapter position of the row whose item points at URL; action and rowShows both find the row
     * by this position.
     */
    private static final int ROW = 2;
    private static final String URL = "http://localhost:8765/podcast/episode_one.ogg";

    /**
     * The provider set in start appends each data source in order, so the last entry is the most
     * recent one played.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * One-shot latch: counting it down lets a held response send its remaining bytes, and tearDown
     * counts it down too so a held server thread never waits the full 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * answer and hold are volatile because the server's handler thread reads them while the test
     * thread changes them.
     */
    private volatile String answer = "audio";
    private volatile boolean hold;
    private HttpServer server;
    private byte[] audio;
    private Device device;
    private ActivityController<Audio572677> controller;

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before each test; one test unmounts it briefly to make a download be
        // refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Files.readAllBytes(Paths.get("src/main/assets/morning_walk.ogg"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                if ("html".equals(answer)) {
                    byte[] page = "<html><body>Sign in</body></html>".getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, page.length);
                    out.write(page);
                } else if ("missing".equals(answer)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                    exchange.sendResponseHeaders(200, audio.length);
                    // Content-Length announces the full size, but only the first 100 bytes go out
                    // before the possible wait, so the client has begun reading while the rest is
                    // held back.
                    out.write(audio, 0, 100);
                    out.flush();
                    if (hold) release.await(10, TimeUnit.SECONDS);
                    out.write(audio, 100, audio.length - 100);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a held download end, so the wait below for the URL to
        // stop pending can finish.
        release.countDown();
        // No download or receiver of this test may reach the next one.
        if (controller != null) {
            device.until(() -> !cache().isPending(URL));
            stopApp();
        }
        server.stop(0);
    }

    private Audio572677 start() {
        device = new Device();
        // Replaces the provider that new Device() installed with one that also records each
        // source, keeping the same 3000 ms duration; it has to come after the Device is created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(Device.TRACK_MILLIS, 0);
        });
        // tearDown treats a non-null controller as a running app that still has to be stopped.
        controller = device.launch();
        return controller.get();
    }

    /** Ends the app as the system does: the activity goes, then the cache service it bound. */
    private void stopApp() {
        controller.pause().stop().destroy();
        // Device keeps the service's controller, so onDestroy is called by hand after the activity
        // has gone, in the order the system uses.
        cache().onDestroy();
        device.settle();
    }

    private Audio572677 activity() {
        return controller.get();
    }

    private AudioCacheService cache() {
        return device.service(AudioCacheService.class);
    }

    /** The row's action of that group from its real context menu, or null when not offered. */
    private MenuItem action(int group) {
        RecyclerView list = activity().findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        // createContextMenu fills the menu as a long press would, so only the actions that the
        // row's current state offers appear in it.
        list.findViewHolderForAdapterPosition(ROW).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i)
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        return null;
    }

    private void pick(int group) {
        MenuItem item = action(group);
        assertNotNull("row offers action " + group, item);
        activity().onContextItemSelected(item);
        // One pump delivers the intent that the selection started and runs the main looper; longer
        // work is awaited separately with until.
        device.pump();
    }

    private boolean rowShows(int status) {
        RecyclerView list = activity().findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(ROW);
        String text = ((TextView) holder.itemView.findViewById(R.id.row_status)).getText().toString();
        // A status of 0 means the status text must be empty, as it is for a row without an offline
        // copy.
        return status == 0 ? text.isEmpty() : text.equals(activity().getString(status));
    }

    private File offlineFile() {
        return new File(cache().getFilePath(URL));
    }

    private void download() throws Exception {
        pick(Audio572677.MENU_GROUP_DOWNLOAD_ID);
        // Fails the test if the offline status does not appear within Device.until's 10 seconds.
        assertTrue(device.until(() -> rowShows(R.string.status_offline)));
    }

    @Test
    public void downloadShowsDownloadingThenKeepsTheFileOffline() throws Exception {
        start();
        // With hold set, the server pauses mid-response, so the DOWNLOADING status can be seen
        // before the download ends.
        hold = true;
        pick(Audio572677.MENU_GROUP_DOWNLOAD_ID);
        assertTrue(device.until(() -> rowShows(R.string.status_downloading)));
        release.countDown();

        assertTrue(device.until(() -> rowShows(R.string.status_offline)));
        // The offline copy sits directly in the cache service's directory and holds every byte the
        // server sent.
        assertEquals(new File(cache().getCacheDirectory()), offlineFile().getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(offlineFile().toPath()));
        // Once the file is offline, the menu offers delete and no longer offers download.
        assertNotNull(action(Audio572677.MENU_GROUP_DELETE_OFFLINE_ID));
        assertNull(action(Audio572677.MENU_GROUP_DOWNLOAD_ID));
    }

    @Test
    public void cancelStopsARunningDownload() {
        start();
        hold = true;
        pick(Audio572677.MENU_GROUP_DOWNLOAD_ID);
        assertTrue(device.until(() -> cache().getItem(URL).state == CacheItem.CacheState.DOWNLOADING));

        // Cancel is picked while the server still holds back the rest of the file; the latch is
        // released afterwards so the connection can end.
        pick(Audio572677.MENU_GROUP_CANCEL_DOWNLOAD_ID);
        release.countDown();

        assertTrue(device.until(() -> cache().getItem(URL).state == CacheItem.CacheState.CANCELLED));
        assertTrue(device.until(() -> rowShows(0)));
        // A cancelled download leaves neither a cached flag nor a partial file.
        assertFalse(cache().isCached(URL));
        assertFalse(offlineFile().exists());
        assertNotNull(action(Audio572677.MENU_GROUP_DOWNLOAD_ID));
    }

    @Test
    public void playOfflineDownloadsThenPlaysTheOfflineCopy() {
        start();
        // The row has no copy yet, so play offline has to download first and only then start
        // playback.
        pick(Audio572677.MENU_GROUP_PLAY_OFFLINE_ID);

        AudioService player = device.service(AudioService.class);
        assertTrue(device.until(() -> player.isPlaying()));
        assertEquals(URL, player.getCurrentItem().uri);
        assertTrue(cache().isCached(URL));
        // The last data source given to the player is the downloaded file's path, not the URL.
        assertEquals(DataSource.toDataSource(offlineFile().getAbsolutePath()), played.get(played.size() - 1));
    }

    @Test
    public void deleteRemovesTheOfflineCopy() throws Exception {
        start();
        download();
        File file = offlineFile();

        pick(Audio572677.MENU_GROUP_DELETE_OFFLINE_ID);

        assertTrue(device.until(() -> rowShows(0)));
        assertFalse(file.exists());
        assertFalse(cache().isCached(URL));
        assertNotNull(action(Audio572677.MENU_GROUP_DOWNLOAD_ID));
    }

    @Test
    public void aDeleteThatEndsAfterTheCacheServiceWentDoesNotCrash() throws Exception {
        start();
        download();
        File file = offlineFile();

        // Nothing is pumped between the selection and destroying the cache service, so the
        // deletion completes only after the service has gone; settle then lets it run, and the
        // file must still be removed.
        activity().onContextItemSelected(action(Audio572677.MENU_GROUP_DELETE_OFFLINE_ID));
        cache().onDestroy();
        device.settle();
        assertFalse(file.exists());
    }

    @Test
    public void aRefusedDownloadLeavesNoDownloadNotificationBehind() throws Exception {
        start();
        // With storage unmounted, the first download is refused; after mounting again a download
        // must succeed, and the service must have left the foreground afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(Audio572677.MENU_GROUP_DOWNLOAD_ID);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        download();
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void restartResetsTheSavedPosition() {
        start();
        // A saved position of 1500 ms makes the row offer restart; picking it resets the position
        // to 0 and removes the offer.
        cache().setProgressAndStatus(URL, 1500, CacheItem.CacheState.PAUSED);

        pick(Audio572677.MENU_GROUP_RESTART_ID);

        assertEquals(0, cache().getItem(URL).progress);
        assertNull(action(Audio572677.MENU_GROUP_RESTART_ID));
    }

    @Test
    public void failedDownloadsEndInError() {
        start();
        // An HTML page sent with status 200 still ends in an error, as does the 404 below, and
        // neither leaves a file.
        answer = "html";
        pick(Audio572677.MENU_GROUP_DOWNLOAD_ID);
        assertTrue(device.until(() -> rowShows(R.string.status_error)));
        assertFalse(offlineFile().exists());

        answer = "missing";
        pick(Audio572677.MENU_GROUP_DOWNLOAD_ID);
        assertTrue(device.until(() -> cache().getItem(URL).state == CacheItem.CacheState.ERROR));
        assertFalse(cache().isCached(URL));
        assertFalse(offlineFile().exists());
    }

    @Test
    public void theCacheSurvivesARestartOfTheApp() throws Exception {
        start();
        download();
        File saved = activity().getFileStreamPath("audio_cache.dat");
        // Waiting for the saved file makes sure the download is recorded on disk before the app
        // stops.
        assertTrue(device.until(saved::exists));

        stopApp();
        // start creates a fresh Device and activity, so the offline status now has to come from
        // the file the first run saved.
        start();

        assertTrue(device.until(() -> rowShows(R.string.status_offline)));
        assertTrue(cache().isCached(URL));
    }

    @Test
    public void aChangeWhileTheCacheIsBeingSavedIsSavedOnLeaving() throws Exception {
        start();
        download();
        device.settle();
        cache().setProgressAndStatus(URL, 1000, CacheItem.CacheState.PAUSED);
        cache().saveCache("audio_cache.dat");
        // The save is started and its intent delivered, but the main looper is not run, so the
        // saver's reply stays queued.
        device.deliver();
        // The saver has written the file; its reply still waits on the main looper.
        long end = System.currentTimeMillis() + 10000;
        // Polls the file itself until it holds 1000, without touching the looper, so the reply is
        // still pending when the loop ends.
        do {
            Thread.sleep(10);
        } while (savedProgress() != 1000 && System.currentTimeMillis() < end);

        // This change arrives between the write and the reply; leaving the app has to save it
        // again, so the file ends up with 2000.
        cache().setProgressAndStatus(URL, 2000, CacheItem.CacheState.PAUSED);
        device.settle();
        stopApp();
        // Cleared so that tearDown does not stop the app a second time.
        controller = null;
        assertEquals(2000, savedProgress());
    }

    private int savedProgress() throws Exception {
        // Reads the saved file directly instead of asking the running service.
        return AudioCacheLoader.readCacheFile(RuntimeEnvironment.getApplication(), "audio_cache.dat").getItem(URL).progress;
    }

    @Test
    public void anOldActivityCacheIsMergedOnceAndDeleted() throws Exception {
        // Builds a cache under the old file name whose entry points at old.ogg, with the audio
        // written into the map's directory.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setFileName(URL, "old.ogg");
        old.setCached(URL, true);
        new File(old.getDirectory()).mkdirs();
        Files.write(Paths.get(old.getDirectory(), "old.ogg"), audio);
        AudioCacheSaver.writeCacheFile(RuntimeEnvironment.getApplication(), "Audio572677_cache.dat", old);
        File oldFile = RuntimeEnvironment.getApplication().getFileStreamPath("Audio572677_cache.dat");

        start();

        // On start, the old file is merged into the service's cache and deleted, and the merged
        // item keeps the old file name.
        assertTrue(device.until(() -> !oldFile.exists()));
        assertTrue(device.until(() -> rowShows(R.string.status_offline)));
        assertEquals("old.ogg", cache().getItem(URL).fileName);

        stopApp();
        // A second old file with an extra key is written after the first merge; the test expects
        // it to stay in place and its new key not to be taken in, so the merge happens only once.
        old.setCached("http://localhost:8765/podcast/other.ogg", true);
        AudioCacheSaver.writeCacheFile(RuntimeEnvironment.getApplication(), "Audio572677_cache.dat", old);
        start();
        assertTrue(device.until(() -> rowShows(R.string.status_offline)));
        device.settle();
        assertTrue(oldFile.exists());
        assertFalse(cache().hasItem("http://localhost:8765/podcast/other.ogg"));
    }
}
