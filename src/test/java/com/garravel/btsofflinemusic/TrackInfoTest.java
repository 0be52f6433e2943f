package com.garravel.btsofflinemusic;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garravel.btsofflinemusic.stubs.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TrackInfoTest {
    private final Device device = new Device();
    /**
     * Both stay null unless the test starts them, which is why stop() checks them before stopping.
     */
    private StreamServer stream;
    private HttpServer page;

    @After
    public void stop() {
        if (stream != null) stream.stop();
        // A delay of 0 stops without waiting for open exchanges, which frees port 8766 for the
        // next test.
        if (page != null) page.stop(0);
    }

    @Test
    public void assetTrackShowsItsTagsAndDescriptionAndHidesEmptyRows() throws Exception {
        Audio572677 activity = device.launch().get();
        // openFd gives the offset of the asset inside the package, so this key names the same
        // bytes the app reads.
        String source = "asset@" + offset(activity, "morning_walk.ogg");
        addMetadata(source, METADATA_KEY_TITLE, "Walk");
        addMetadata(source, METADATA_KEY_ARTIST, "The Band");

        View info = trackInfo(activity, 0);

        assertEquals("Walk", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("A short bright tone to start the day.", text(info, R.id.description_text));
        // text() returns "" for a hidden row, so rows without a tag are checked through their
        // visibility instead.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_line).getVisibility());
    }

    @Test
    public void remoteTrackShowsTheTagsFromItsUrl() {
        addMetadata("http://localhost:8765/podcast/episode_one.ogg", METADATA_KEY_YEAR, "2024");

        View info = trackInfo(device.launch().get(), 2);

        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("The first episode of the podcast, kept offline on request.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void liveStreamShowsTheStatsAndTheStreamTitle() throws Exception {
        // The title is sent HTML-escaped as "Artist &amp; Song", and the dialog is expected to
        // show it decoded.
        stream = new StreamServer("Artist & Song", 100, 128, Files.readAllBytes(Paths.get("src/main/assets/morning_walk.ogg")));
        stream.start(8766);

        View info = trackInfo(device.launch().get(), 3);

        String n = System.getProperty("line.separator");
        assertEquals("Live Radio" + n + n + "Artist & Song", text(info, R.id.title_text));
        // All listener counts are 0 because only an open audio stream counts as a listener, and
        // the stats request to /7.html does not.
        assertEquals("Stream is online" + n + "Listeners: 0 (0 unique)" + n + "Peak listeners: 0" + n
                + "Max listeners: 100" + n + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void streamAnsweringSomethingElseShowsThePlaylistDataAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // asked counts requests to the page. The body has no stats, so the lookup gets nothing
        // usable.
        servePage(asked::incrementAndGet);
        Audio572677 activity = device.launch().get();

        View info = trackInfo(activity, 3);
        assertEquals("Live Radio", text(info, R.id.title_text));
        assertEquals("The live stream of the radio.", text(info, R.id.description_text));
        // With no stats, only the playlist title and description show, and the stats text stays
        // hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        assertEquals("Live Radio", text(trackInfo(activity, 3), R.id.title_text));
        // Opening the dialog again keeps the count at 1, so the first lookup's outcome is reused
        // and the stream is not asked again.
        assertEquals(1, asked.get());
    }

    @Test
    public void cancellingTheProgressDropsTheLateResult() throws Exception {
        // The handler blocks on this latch, so the reply arrives only after the progress dialog
        // has been cancelled.
        CountDownLatch answer = new CountDownLatch(1);
        AtomicInteger asked = new AtomicInteger();
        servePage(() -> {
            asked.incrementAndGet();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Audio572677 activity = device.launch().get();

        // pickTrackInfo is used instead of trackInfo because the info dialog must never show here.
        pickTrackInfo(activity, 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        // This waits until the request has reached the server, so the cancel happens while the
        // lookup is in flight.
        assertTrue(device.until(() -> asked.get() == 1));
        progress.cancel();
        // pump lets the cancel be handled before the reply is released, and settle then lets the
        // late result come back.
        device.pump();
        answer.countDown();
        device.settle();

        assertFalse(progress.isShowing());
        // The progress dialog is still the latest one, so the late result opened no info dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port")
    public void rotationBringsTheDialogBackAtItsScrollPosition() throws Exception {
        ActivityController<Audio572677> controller = device.launch();
        String source = "asset@" + offset(controller.get(), "morning_walk.ogg");
        // Each extra tag gets a distinct value, for example "Tag " plus the year key, which makes
        // the dialog longer and identifies which row came back after rotation.
        for (int key : new int[] {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR})
            addMetadata(source, key, "Tag " + key);
        ((ScrollView) trackInfo(controller.get(), 0)).scrollTo(0, 40);

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The scroll offset is saved under "TrackInfoScrollY".
        assertEquals(40, saved.getInt("TrackInfoScrollY"));
        rotate(controller);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The shown dialog belongs to the recreated activity, not to the dismissed one.
        assertEquals(controller.get(), dialog.getOwnerActivity());
        ScrollView scroller = dialog.findViewById(R.id.scrollview);
        assertEquals("Tag " + METADATA_KEY_YEAR, text(scroller, R.id.year_text));
        assertEquals(40, scroller.getScrollY());
    }

    /**
     * Turns the device. The host's activity keeps its managed dialogs in a list of its own that it
     * neither saves nor dismisses, so this does the device's part: the showing one is dismissed with
     * the old activity and shown again (created and prepared) by the new one.
     */
    private void rotate(ActivityController<Audio572677> controller) {
        ShadowActivity old = shadowOf(controller.get());
        int id = old.getLastShownDialogId();
        old.getDialogById(id).dismiss();
        // "+land" adds landscape to the current qualifiers, turning the small portrait screen from
        // @Config.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        controller.get().showDialog(id);
        device.settle();
    }

    /** Long-presses the row and picks Track info in the context menu that opens. */
    private static void pickTrackInfo(Audio572677 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        // The context menu is a framework AlertDialog. The info dialog is a support AlertDialog,
        // which is what trackInfo waits for.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every item labelled "Track info" is clicked. If there is none, nothing happens and
        // trackInfo's wait fails.
        for (int i = 0; i < menu.getCount(); ++i)
            if (menu.getItemAtPosition(i).toString().equals("Track info"))
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
    }

    /** Picks Track info on the row and returns the content of the info dialog once it shows. */
    private View trackInfo(Audio572677 activity, int row) {
        pickTrackInfo(activity, row);
        // The instanceof check skips the progress dialog and the context menu, so this only passes
        // once the info dialog is showing.
        assertTrue(device.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private void servePage(Runnable onRequest) throws Exception {
        // This binds the same address and port that StreamServer uses in the live-stream test, so
        // row 3's lookup reaches this page instead.
        page = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
        page.createContext("/", exchange -> {
            // onRequest runs before any bytes are sent, so a blocking runnable delays the whole
            // reply.
            onRequest.run();
            byte[] body = "<html><body>Welcome</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
    }

    private static long offset(Audio572677 activity, String asset) throws Exception {
        try (AssetFileDescriptor afd = activity.getAssets().openFd(asset)) {
            return afd.getStartOffset();
        }
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A view that is GONE or INVISIBLE reads as "", so hidden rows compare equal to an empty
        // string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
