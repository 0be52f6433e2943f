/*
 * Checks the toolbar's options menu and a row's context menu through the launched activity.
 * Sharing sends a plain-text ACTION_SEND built from the row, from the playing track or, when
 * neither exists, from the title. Refreshing a saved playlist shows a ProgressBar in the toolbar
 * while the playlist expands, the shuffle and repeat checks follow the indicator buttons, and the
 * toolbar's colour reaches the music controls.
 */
package com.garravel.btsofflinemusic;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
    /**
     * Kept as a field, so Device's constructor resets the playlist and cache statics before each
     * test method runs.
     */
    private final Device device = new Device();

    @Test
    public void shareOnARowSendsTheRowDescribed() {
        Audio572677 activity = device.launch().get();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).createContextMenu(menu);

        // Selects the item titled "Share" in the third row's menu; the shared text carries that
        // row's title and URL.
        for (int i = 0; i < menu.size(); ++i)
            if (menu.getItem(i).getTitle().equals("Share"))
                activity.onContextItemSelected(menu.getItem(i));

        assertEquals("Listening to Episode One http://localhost:8765/podcast/episode_one.ogg", sharedText(activity));
    }

    @Test
    public void shareActionSendsThePlayingTrack() {
        Audio572677 activity = device.launch().get();
        // Position 1 starts playback; until waits for the service to report playing before the
        // share button is clicked.
        activity.onItemClick(1);
        assertTrue(device.until(() -> device.service(AudioService.class).isPlaying()));

        View share = ((Toolbar) activity.findViewById(R.id.toolbar)).findViewById(R.id.share);
        // The share item has an icon and is found as a view inside the toolbar, so it is clicked
        // there rather than through the menu.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share).getIcon());
        share.performClick();

        assertEquals("Listening to Evening Rain", sharedText(activity));
    }

    @Test
    public void shareActionWithNothingPlayingSendsTheCurrentTrackOrTheTitle() throws Exception {
        // The playlist is saved before the activity is built, so the activity has to load it
        // first.
        savePlaylist();
        // Built directly instead of through device.launch, which would settle and let the saved
        // playlist finish loading before the first share.
        Audio572677 activity = Robolectric.buildActivity(Audio572677.class).setup().get();
        MenuItem share = shadowOf(activity).getOptionsMenu().findItem(R.id.share);

        // The saved playlist is still loading: there is neither a track nor a playlist.
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to Music", sharedText(activity));

        // After settling, the playlist has loaded and sharing uses its current track.
        device.settle();
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to Morning Walk", sharedText(activity));
    }

    @Test
    public void refreshOfASavedPlaylistShowsProgressWhileExpanding() throws Exception {
        savePlaylist();
        Audio572677 activity = device.launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        // After one pump the refresh item's action view is a ProgressBar shown inside the
        // toolbar's child at index 1.
        activity.onOptionsItemSelected(refresh);
        device.pump();
        View progress = refresh.getActionView();
        assertTrue(progress instanceof ProgressBar);
        assertTrue(progress.isShown() && progress.getParent() == toolbar.getChildAt(1));

        // When expansion ends, the action view is removed and the plain refresh button is back in
        // the toolbar.
        assertTrue(device.until(() -> refresh.getActionView() == null));
        assertNotNull(toolbar.findViewById(R.id.refresh));
    }

    @Test
    public void optionsMenuShowsTheModesCheckedAndGoesToTheCurrentTrack() {
        Audio572677 activity = device.launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Without a saved playlist no refresh item is offered.
        assertNull(menu.findItem(R.id.refresh));

        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // Nothing has played yet, so going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        // The clicks alone leave the menu's checks unchanged; they are updated once the overflow
        // menu is shown and the looper has run.
        assertFalse(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.showOverflowMenu());
        device.settle();

        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void toolbarColoursReachTheControls() {
        // Shuffle is turned on in a first activity, and the mode carries over to the second one
        // built below.
        device.launch().get().findViewById(R.id.indicator_shuffle).performClick();
        // Only create runs here, so the layout's background can be cleared before the later
        // lifecycle steps deliver the swatch.
        ActivityController<Audio572677> controller = Robolectric.buildActivity(Audio572677.class).create();
        Audio572677 activity = controller.get();
        // Without the layout's own colour, only the swatch delivered after onCreate colours the controls.
        activity.findViewById(R.id.music_controls).setBackground(null);
        controller.start().postCreate(null).resume().visible();
        device.settle();
        // The toolbar's colour is the swatch; the play button's tint serves as the active colour
        // that the other controls are compared with.
        int swatch = ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
        int active = tint(activity, R.id.play);

        assertEquals(swatch, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(active, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
        // Shuffle is on (kept from the first launch), repeat is off.
        assertEquals(active, tint(activity, R.id.indicator_shuffle));
        // Repeat is off, so its indicator must carry a tint other than the active one.
        assertNotEquals(active, tint(activity, R.id.indicator_repeat));
    }

    private void savePlaylist() throws Exception {
        Resources res = device.app.getResources();
        // Builds the playlist from the same resource arrays the app uses and saves it under the
        // file name the activity reads.
        Playlist playlist = new Playlist.PlaylistExpander("Audio572677/playlist_0", "").addTracks(
                res.getStringArray(R.array.Audio572677_track_files), res.getStringArray(R.array.Audio572677_track_titles),
                res.getStringArray(R.array.Audio572677_track_descriptions), res.getStringArray(R.array.Audio572677_track_types))
                .toPlaylist();
        new Playlist.PlaylistStore(playlist).save(device.app, "Audio572677_playlist.json");
    }

    private static String sharedText(Audio572677 activity) {
        // Takes the next started activity, which must be a plain-text ACTION_SEND, and returns its
        // text.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static int tint(Audio572677 activity, int id) {
        // Reads the colour of the image's PorterDuff colour filter, which both the controls and
        // the indicators are expected to carry.
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }
}
