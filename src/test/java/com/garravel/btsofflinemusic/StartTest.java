/*
 * Checks the music screen under Robolectric in two ways. After a normal launch it checks the
 * toolbar title, that the list adapter holds one item per entry of the track-title array in the
 * same order, the first row's text and the "No track" label. It also checks that an activity
 * destroyed before its service connections arrive leaves the application with no bound
 * connections.
 */
package com.garravel.btsofflinemusic;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheTitleTheTracksOfTheArraysAndNoTrack() {
        Audio572677 activity = new Device().launch().get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio572677_track_titles);
        RecyclerView list = activity.findViewById(R.id.recycler);

        assertEquals("Music", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The item count must equal the array length, and the loop then checks each item's title
        // at the same index.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; ++i)
            assertEquals(titles[i], ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
        // getChildAt(0) needs at least one row to have been laid out, so this also depends on the
        // array not being empty.
        assertEquals(titles[0], ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void leavingBeforeTheServicesConnectReleasesTheirBindings() {
        Device device = new Device();
        // The activity is built straight from Robolectric and runs create, start, stop and destroy
        // back to back, so it is gone before any service callback can be delivered.
        Robolectric.buildActivity(Audio572677.class).create().start().stop().destroy();
        // Queued work runs before the check, so a binding that was not released would still be
        // listed on the application's shadow.
        device.settle();

        assertTrue(shadowOf(device.app).getBoundServiceConnections().isEmpty());
    }
}
