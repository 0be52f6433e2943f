/*
 * Exercises the playlist manager service through the intents it accepts and the local broadcasts
 * it sends. setUp registers a receiver for five broadcast actions and records each one in heard as
 * a short string of the action suffix plus any STATUS extra; tests compare heard against expected
 * sequences. Some tests launch the activity and watch the broadcasts its start produces, while
 * others start the service directly with intent(); both then wait through device.until for a given
 * broadcast. saved() writes a one-track playlist whose timestamp makes the file fresh or stale.
 */
package com.garravel.btsofflinemusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The saved playlist and each action of the playlist manager service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Resolved with getFileStreamPath, so it lives in the app's files directory.
     */
    private static final String FILE = "Audio572677_playlist.json";
    /**
     * Actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name.
     * Extras use EXTRA, whose package path lacks the activity segment.
     */
    private static final String PREFIX = "com.garravel.btsofflinemusic.Audio572677.PlaylistManager.";
    private static final String EXTRA = "com.garravel.btsofflinemusic.PlaylistManager.extra.";
    /**
     * The list expected after an expand from the four resource arrays, in array order.
     */
    private static final List<String> ARRAY_TITLES = Arrays.asList("Morning Walk", "Evening Rain", "Episode One", "Live Radio");

    /**
     * LocalBroadcastManager delivers on the main thread, so entries arrive in delivery order.
     * Tests clear it when only later broadcasts matter.
     */
    private final List<String> heard = new ArrayList<>();
    private Device device;
    private ActivityController<Audio572677> controller;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // An intent filter matches only if it lists every category the intent carries, so this
        // lets broadcasts in the DEFAULT category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, PLAYLIST_NOT_LOADED with STATUS STALE becomes "PLAYLIST_NOT_LOADED
                // STALE". With no STATUS, the concatenation yields " null", which the second
                // replace strips, leaving "PLAYLIST_SAVED".
                heard.add((intent.getAction() + " " + intent.getStringExtra(EXTRA + "STATUS"))
                        .replace(PREFIX + "broadcast.", "").replace(" null", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Tests that destroy the activity themselves set controller to null so it is not destroyed
        // twice.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void aFreshInstallSavesItsListSoTheNextStartLoadsItAndOffersRefresh() {
        // With no file, the first start ends by saving. The second start must load that file, so
        // PLAYLIST_LOADED is the first broadcast heard, before it saves again.
        controller = device.launch();
        assertTrue(device.until(() -> heard.contains("PLAYLIST_SAVED")));
        controller.pause().stop().destroy();
        heard.clear();
        controller = device.launch();

        assertTrue(device.until(() -> heard.contains("PLAYLIST_SAVED")));
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertEquals(ARRAY_TITLES, rowTitles());
        assertNotNull(refreshItem());
    }

    @Test
    public void aStaleSavedPlaylistIsExpandedFromTheArraysAndSaved() throws Exception {
        // 25 * 3600000 ms is 25 hours old, which the service reports as STALE; it then expands the
        // arrays into the full list and saves it.
        launchSaved(System.currentTimeMillis() - 25 * 3600000L);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(ARRAY_TITLES, rowTitles());
        assertEquals(ARRAY_TITLES, savedTitles());
    }

    @Test
    public void refreshExpandsTheListAgainAndSavesIt() throws Exception {
        // A file written just now loads as fresh with its single Saved Song. Refresh still expands
        // from the arrays, and EXPANDED is the first broadcast after the clear.
        launchSaved(System.currentTimeMillis());
        heard.clear();
        controller.get().onOptionsItemSelected(refreshItem());

        assertTrue(device.until(() -> heard.contains("PLAYLIST_SAVED")));
        assertEquals("PLAYLIST_EXPANDED", heard.get(0));
        assertEquals(ARRAY_TITLES, rowTitles());
    }

    @Test
    public void aRefreshThatEndsAfterLeavingStillReachesThePlayer() throws Exception {
        launchSaved(System.currentTimeMillis());
        // The activity is paused and stopped right after asking for a refresh. The expanded list
        // must still reach AudioService, whose playlist size then matches the four array titles.
        controller.get().onOptionsItemSelected(refreshItem());
        controller.pause().stop();

        assertTrue(device.until(() -> heard.contains("PLAYLIST_EXPANDED")));
        assertEquals(ARRAY_TITLES.size(), device.service(AudioService.class).getPlaylist().size());
        controller.destroy();
        controller = null;
    }

    @Test
    public void leavingTheActivitySavesThePlaylist() throws Exception {
        launchSaved(System.currentTimeMillis());
        // Deleting the file after the launch's own save means it reappears only if leaving the
        // activity saves again; the content is the loaded one-track list.
        assertTrue(device.app.getFileStreamPath(FILE).delete());
        controller.pause().stop();

        assertTrue(device.until(() -> device.app.getFileStreamPath(FILE).exists()));
        assertEquals(Arrays.asList("Saved Song"), savedTitles());
        controller.destroy();
        controller = null;
    }

    @Test
    public void aMissingOrUnreadableFileIsNotLoaded() throws Exception {
        // none.json does not exist, and FILE holds truncated JSON that cannot be parsed. Both
        // results are expected in request order, and the stored status is that of the last one.
        Files.write(device.app.getFileStreamPath(FILE).toPath(), "{items".getBytes(StandardCharsets.UTF_8));
        device.app.startService(intent("LOAD", "none.json"));
        device.app.startService(intent("LOAD", FILE));

        assertTrue(device.until(() -> heard.size() == 2));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio572677_PlaylistManager.readStatus(device.app));
    }

    @Test
    public void saveWithNoPlaylistIsAnError() {
        // Nothing is loaded or expanded in this test, so SAVE has no list to write and reports
        // ERROR_SAVING.
        device.app.startService(intent("SAVE", FILE));

        assertTrue(device.until(() -> !heard.isEmpty()));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), heard);
    }

    @Test
    public void cancelStopsARunningLoadAndTheQueuedExpand() throws Exception {
        String file = device.app.getFilesDir() + "/" + FILE;
        // A pipe holds the load in its read until the cancel has arrived.
        assertEquals(0, new ProcessBuilder("mkfifo", file).start().waitFor());
        // The seeded playlist has no tracks. The identity check at the end shows that neither the
        // cancelled load nor the queued expand replaced it.
        Playlist seeded = new Playlist.PlaylistExpander("id", null).toPlaylist();
        Audio572677_PlaylistManager.setLoadedPlaylist(seeded);
        device.app.startService(intent("LOAD", FILE));
        device.app.startService(intent("EXPAND", "expanded.json"));
        device.pump();
        // Opening the writer end lets the reader's open of the fifo return. The reader then blocks
        // for data, and CANCEL is sent before any byte is written.
        try (FileOutputStream out = new FileOutputStream(file)) {
            device.app.startService(intent("CANCEL", null));
            device.pump();
            // The data arrives only after the cancel, so the load can finish reading but must
            // report CANCELLED_LOADING instead of loading.
            out.write(saved(System.currentTimeMillis()));
        }

        assertTrue(device.until(() -> !heard.isEmpty()));
        device.settle();
        assertEquals("ERROR CANCELLED_LOADING", heard.get(0));
        // The queued expand goes with the stopped service or is reported cancelled, never expanded.
        for (String later : heard.subList(1, heard.size()))
            assertEquals("ERROR CANCELLED_EXPANDING", later);
        // Reference equality: the same seeded object is still the loaded playlist.
        assertTrue(seeded == Audio572677_PlaylistManager.getLoadedPlaylist());
    }

    /**
     * Every action gets the same extras, whether it uses them or not. The four resource ids name
     * the arrays to expand from, and filename is null for CANCEL.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, device.app, Audio572677_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio572677_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio572677_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio572677_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio572677_track_types);
    }

    /** A one-track playlist file as PlaylistStore writes it, saved at the given time. */
    private static byte[] saved(long timestamp) {
        // The title Saved Song differs from every array title, so a list loaded from this file can
        // be told apart from an expanded one.
        return ("{\"id\":\"Audio572677/playlist_0\",\"items\":[{\"uri\":\"evening_rain.ogg\",\"title\":\"Saved Song\","
                + "\"type\":\"ASSET\"}],\"timestamp\":" + timestamp + "}").getBytes(StandardCharsets.UTF_8);
    }

    /** Launches with a saved playlist until the activity has saved it again. */
    private void launchSaved(long timestamp) throws Exception {
        // The file is written before launch so that the activity's first load finds it.
        Files.write(device.app.getFileStreamPath(FILE).toPath(), saved(timestamp));
        controller = device.launch();
        assertTrue(device.until(() -> heard.contains("PLAYLIST_SAVED")));
    }

    private List<String> rowTitles() {
        // Titles come from the adapter's items, not from the views, so items that are not laid out
        // are counted too.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); ++i)
            titles.add(((AudioItem) adapter.getItem(i)).title);
        return titles;
    }

    private List<String> savedTitles() throws Exception {
        // Reads the file from disk apart from the service and builds a Playlist from it, to see
        // what was actually written.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(device.app, FILE);
        List<String> titles = new ArrayList<>();
        new Playlist(store, device.app).items.forEach(item -> titles.add(item.title));
        return titles;
    }

    private MenuItem refreshItem() {
        // Refresh is looked up in the toolbar's menu. The first test uses the item's presence as
        // proof that refresh is offered.
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }
}
