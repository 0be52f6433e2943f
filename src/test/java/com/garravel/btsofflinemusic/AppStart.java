/*
 * Launches the main activity through a fresh Device and prints what the first screen shows: the
 * toolbar title, the title, description and status of each list row, the track title with its
 * current and total time, and whether play and pause are visible and the seek bar is enabled. It
 * asserts nothing, so the printed lines are its whole result.
 */
package com.garravel.btsofflinemusic;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: launches the activity as the launcher would and prints what the screen shows.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AppStart {
    @Test
    public void start() {
        // launch() runs the activity's setup and then settles, so background work that onCreate
        // started has had time to finish before the screen is read.
        Audio572677 activity = new Device().launch().get();

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows that are laid out, so rows outside the configured
        // 800dp height are not printed.
        for (int i = 0; i < list.getChildCount(); ++i) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " | "
                    + text(row, R.id.row_description) + " | " + text(row, R.id.row_status));
        }
        System.out.println("Track: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        System.out.println("Play shown: " + shown(activity, R.id.play) + ", pause shown: " + shown(activity, R.id.pause)
                + ", seek bar enabled: " + ((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A missing or hidden view gives an empty string, so a row without a description prints as
        // "Title |  | Status" instead of failing.
        return view == null || view.getVisibility() != View.VISIBLE ? "" : view.getText().toString();
    }

    private static boolean shown(Audio572677 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
