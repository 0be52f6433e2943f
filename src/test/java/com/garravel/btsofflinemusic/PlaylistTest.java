/*
 * Unit tests of Playlist that run without Robolectric. playlist() builds a three-track list
 * through PlaylistExpander with a given repeat mode and current index. move() applies one advance
 * or previous and returns the outcome as "result@index". The tests cover both ends of the list
 * under each repeat mode, a shuffled order that visits every item once, and the identity rules of
 * matches and isSame.
 */
package com.garravel.btsofflinemusic;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static com.garravel.btsofflinemusic.Playlist.AdvanceReason.*;
import static com.garravel.btsofflinemusic.Playlist.RepeatMode.*;
import static org.junit.Assert.*;

/** The Playlist rules that playback rests on. */
public class PlaylistTest {
    private static Playlist playlist(Playlist.RepeatMode repeat, int current) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.repeat = repeat;
        expander.currentTrack = current;
        // One array serves as files, titles and descriptions, so each item's title equals its file
        // name.
        String[] files = {"a.ogg", "b.ogg", "c.ogg"};
        return expander.addTracks(files, files, files, new String[]{"ASSET", "ASSET", "ASSET"}).toPlaylist();
    }

    /** The result and the track after one move (previous for a null reason) from the given track. */
    private static String move(Playlist.RepeatMode repeat, int from, Playlist.AdvanceReason reason) {
        Playlist p = playlist(repeat, from);
        // A null reason selects previous(), which takes no reason.
        boolean result = reason == null ? p.previous() : p.advance(reason);
        return result + "@" + p.currentIndex();
    }

    @Test
    public void advanceAndPreviousAtBothEndsFollowTheRepeatMode() {
        // With OFF, completing track 0 moves to 1; completing the last track returns false and
        // stays on 2; previous from 0 returns false and stays on 0.
        assertEquals("true@1", move(OFF, 0, TRACK_COMPLETED));
        assertEquals("false@2", move(OFF, 2, TRACK_COMPLETED));
        assertEquals("false@0", move(OFF, 0, null));

        // ONE_TRACK stays on the same track only when a track completes. A MANUAL advance moves on
        // as with OFF and still stops at the end.
        assertEquals("true@2", move(ONE_TRACK, 2, TRACK_COMPLETED));
        assertEquals("true@1", move(ONE_TRACK, 0, MANUAL));
        assertEquals("false@2", move(ONE_TRACK, 2, MANUAL));

        // ALL_TRACKS wraps both ways: completing track 2 goes to 0, and previous from 0 goes to 2.
        assertEquals("true@0", move(ALL_TRACKS, 2, TRACK_COMPLETED));
        assertEquals("true@2", move(ALL_TRACKS, 0, null));
    }

    @Test
    public void shufflePlaysEveryItemOnceInTheShuffledOrder() {
        Playlist p = playlist(OFF, 0);
        // Shuffle mode is set before shuffle(), and the current index is moved to the first
        // shuffled item, so the loop walks shuffledItems from its start.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        p.setCurrentIndex(p.items.indexOf(p.shuffledItems.get(0)));
        List<AudioItem> played = new ArrayList<>();
        played.add(p.currentItem());
        // With repeat OFF, advance returns false after the last shuffled item, which ends the
        // loop. The asserts then check the order, the set of items and the count, so no item is
        // repeated or skipped.
        while (p.advance(TRACK_COMPLETED))
            played.add(p.currentItem());
        assertEquals(p.shuffledItems, played);
        assertEquals(new HashSet<>(p.items), new HashSet<>(played));
        assertEquals(p.items.size(), played.size());

        // Switching to ALL_TRACKS at the end wraps to the first shuffled item, not to
        // items.get(0).
        p.repeatMode = ALL_TRACKS;
        assertTrue(p.advance(MANUAL));
        assertSame(p.shuffledItems.get(0), p.currentItem());
    }

    @Test
    public void matchesByIdAndIsSameByUri() {
        Playlist p = playlist(OFF, 0);
        // matches compares only ids: a different name still matches, and a different id does not.
        assertTrue(p.matches(new Playlist.PlaylistExpander("id", "other").toPlaylist()));
        assertFalse(p.matches(new Playlist.PlaylistExpander("other", "name").toPlaylist()));

        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        // Spaces and upper case around a.ogg still count as the same item. isSame with null
        // returns false instead of throwing.
        builder.file = " A.OGG ";
        assertTrue(AudioItem.isSame(p.getItem(0), builder.build()));
        assertFalse(AudioItem.isSame(p.getItem(0), p.getItem(1)));
        assertFalse(AudioItem.isSame(p.getItem(0), null));
    }
}
