/*
 * Drives the player activity under Robolectric the way a user would, through row taps, button
 * clicks, options and context menu items and seek bar touches, and checks both the widgets and the
 * state the bound AudioService reports. Each test launches the activity through Device, and every
 * user action is followed by device.settle() before anything is checked. Time moves only through
 * device.advance, so elapsed times, blinking and track ends follow the test, not the wall clock.
 * The last tests cover how the playlist moves on when a track ends and what a track that cannot be
 * opened shows.
 */
package com.garravel.btsofflinemusic;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Playback through Audio572677 and the real AudioService, then the playlist's advance rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own Device.
     */
    private final Device device = new Device();
    private ActivityController<Audio572677> controller;
    private Audio572677 activity;
    private AudioService service;

    /**
     * Fills the three fields that every helper below reads, so each test must call it first.
     */
    private void launch() {
        controller = device.launch();
        activity = controller.get();
        service = device.service(AudioService.class);
    }

    /**
     * Settles after the click, so callers check the click's effects only once device.settle() has
     * returned.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        device.settle();
    }

    /**
     * getChildAt counts attached child views, so position is an index among the rows on screen,
     * not an adapter position.
     */
    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Builds a new menu on each call and runs create before prepare, the framework's order, so
     * anything onPrepareOptionsMenu changes, such as checked states, shows in the result.
     */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * The item comes from a freshly built menu, so it reflects the modes at the moment of the
     * call.
     */
    private void option(int id) {
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        device.settle();
    }

    /**
     * Items are matched by group id, not item id; if several items share the group, the last one
     * wins. If the row offers no such action, the test fails with the group number in the message.
     */
    private void rowAction(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem action = null;
        for (int i = 0; i < menu.size(); ++i)
            if (menu.getItem(i).getGroupId() == group)
                action = menu.getItem(i);
        assertNotNull("row action " + group, action);
        activity.onContextItemSelected(action);
        device.settle();
    }

    private String rowStatus(int position) {
        return ((TextView) row(position).findViewById(R.id.row_status)).getText().toString();
    }

    private void tap(int position) {
        row(position).performClick();
        device.settle();
    }

    @Test
    public void tappingARowPlaysItWithTitleTimesAndPauseButton() {
        launch();
        tap(1);
        // One second of simulated time: time_current reads 0:01, and the seek bar progress,
        // compared in milliseconds, has reached at least 1000.
        device.advance(Duration.ofMillis(1000));

        assertEquals("Evening Rain", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackAskedForByTheLaunchIntentPlaysOnceNotAgainAfterARotation() {
        // AutoPlayTrack 1 starts Evening Rain on launch. Tapping row 0 then switches to Morning
        // Walk, so if the recreated activity acted on the extra again, the title would go back to
        // Evening Rain.
        controller = device.launch(new Intent(device.app, Audio572677.class).putExtra("AutoPlayTrack", 1));
        activity = controller.get();
        service = device.service(AudioService.class);
        assertEquals("Evening Rain", service.getTitle());
        tap(0);

        // Rotated before the first start's list is saved, so the list is ready when the service binds.
        assertTrue(device.app.getFileStreamPath("Audio572677_playlist.json").delete());
        // recreate rebuilds the activity with the same intent, so the AutoPlayTrack extra is still
        // present afterwards.
        controller.recreate();
        device.settle();
        assertEquals("Morning Walk", service.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseBlinksTheElapsedTimePlayResumesAndTheMenuStops() {
        launch();
        tap(0);
        click(R.id.pause);
        // At 500 ms after pausing, the blinking elapsed time is expected to be in its hidden
        // phase.
        device.advance(Duration.ofMillis(500));
        assertTrue(service.isPaused() && shown(R.id.play));
        assertFalse(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.pause) && shown(R.id.time_current));

        // Stop comes from the options menu; it resets the elapsed time to 0:00 and brings back the
        // play button.
        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextPlayWhilePlayingAndOnlyMoveTheSelectionWhileStopped() {
        launch();
        tap(0);
        click(R.id.next);
        assertEquals("Evening Rain", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Walk", service.getTitle());
        assertTrue(service.isPlaying());

        // Once stopped, next and previous only move the activated row, and the state stays Stopped
        // instead of starting playback.
        option(R.id.stop);
        click(R.id.next);
        assertTrue(row(1).isActivated() && !row(0).isActivated());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The usable width excludes both paddings, so left + width / 3 lands on one third of the
        // bar. The expected 2000 ms, with a 100 ms tolerance, is two thirds of a track of about
        // 3000 ms.
        float left = bar.getPaddingLeft(), width = bar.getWidth() - left - bar.getPaddingRight();
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp. The down is at one third and the move and up are
        // at two thirds, so the asserted position is where the drag ends, not where it starts.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + width / 3, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, left + width * 2 / 3, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, left + width * 2 / 3, 0, 0));
        device.settle();

        assertEquals(2000, service.getPosition(), 100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenusAreKeptAfterARestart() {
        launch();
        // Each indicator click cycles one mode and toasts the new value. Shuffle goes on and then
        // off; repeat goes to the current track and then to all tracks over two clicks.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // A full pause, stop and destroy followed by a new launch checks that the modes are
        // restored. They are read back from the checked menu items and from the resource that
        // created the repeat indicator's drawable.
        controller.pause().stop().destroy();
        launch();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView)
                activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTrackThatEndsMovesOnAsTheModesSay() {
        launch();
        tap(0);
        // Running 100 ms past the end of track 0, with repeat as launched, moves on to row 1 and
        // keeps playing.
        device.advance(Duration.ofMillis(Device.TRACK_MILLIS + 100));
        assertEquals("Evening Rain", text(R.id.track_title));
        assertTrue(row(1).isActivated() && service.isPlaying());

        // One click sets repeat to the current track, so after another full track length Evening
        // Rain is still the track, and it is still playing.
        click(R.id.indicator_repeat);
        device.advance(Duration.ofMillis(Device.TRACK_MILLIS));
        assertEquals("Evening Rain", service.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void rowActionsPausePlayRestartAndStopTheCurrentRow() {
        launch();
        tap(2);
        assertEquals("Playing", rowStatus(2));
        rowAction(2, Audio572677.MENU_GROUP_PAUSE_ID);
        assertTrue(service.isPaused());
        assertEquals("Paused", rowStatus(2));
        rowAction(2, Audio572677.MENU_GROUP_PLAY_ID);
        assertTrue(service.isPlaying());
        assertEquals("Playing", rowStatus(2));

        // Two seconds in, restart brings the position back below one second and time_current back
        // to 0:00. Stop from the same row then leaves the service Stopped.
        device.advance(Duration.ofMillis(2000));
        assertTrue(service.getPosition() >= 2000);
        rowAction(2, Audio572677.MENU_GROUP_RESTART_ID);
        assertTrue(service.getPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));

        rowAction(2, Audio572677.MENU_GROUP_STOP_ID);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorInTheTitle() throws IOException {
        launch();
        // ShadowMediaPlayer looks up failures by data source. The key is "asset@" plus the asset's
        // start offset, so opening evening_rain.ogg throws the given IOException. The descriptor
        // is closed once its offset has been read.
        try (AssetFileDescriptor fd = activity.getAssets().openFd("evening_rain.ogg")) {
            ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + fd.getStartOffset()), new IOException("unreadable"));
        }
        tap(1);

        // The failure appears as the title text together with the track name, and the player ends
        // Stopped with play shown.
        assertEquals("Unable to play Evening Rain", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }
}
