/*
 * Builds four-track playlists in chosen shuffle and repeat modes and checks the index each advance
 * or previous call returns, with -1 meaning there is no track to move to. Each test changes modes
 * or the current index on one playlist between calls, so every expected value depends on the calls
 * before it.
 */
package com.cyrobex.madani.sonlikaer;

import static com.cyrobex.madani.sonlikaer.Playlist.AdvanceTrigger.COMPLETED;
import static com.cyrobex.madani.sonlikaer.Playlist.AdvanceTrigger.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The order in which a playlist moves through its tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * Files, titles, descriptions and types all get the same four strings; only the count of four
   * tracks matters here.
   */
  private static Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
    Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
    builder.id = "p";
    builder.loader = Playlist.Builder.ExpanderState.BUNDLED;
    String[] four = {"a", "b", "c", "d"};
    builder.setTracks(four, four, four, four);
    builder.shuffleMode = shuffle;
    builder.repeatMode = repeat;
    return builder.build();
  }

  @Test
  public void sequentialStopsOrWrapsAtTheEnds() {
    Playlist p = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
    // With no track chosen yet, the first move goes to index 0.
    assertEquals(0, p.advance(MANUAL));
    p.setCurrentIndex(3);
    // At the last track with repeat off, a finished track ends play with -1 and the current index
    // stays 3.
    assertEquals(-1, p.advance(COMPLETED));
    assertEquals(3, p.currentIndex());
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // Repeat all wraps forward from 3 to 0, and previous wraps back from 0 to 3.
    assertEquals(0, p.advance(COMPLETED));
    assertEquals(3, p.previous());
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // Repeat one replays track 3 only when it finishes; previous and a manual advance still move,
    // to 2 and back to 3.
    assertEquals(3, p.advance(COMPLETED));
    assertEquals(2, p.previous());
    assertEquals(3, p.advance(MANUAL));
  }

  @Test
  public void shuffleTravelsInAFreshRandomOrder() {
    Playlist p = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
    p.shuffle();
    List<Integer> order = p.shuffleOrder;
    for (int i = 0; i < 4; i++) {
      // Manual advances follow the shuffle order, not the track indexes.
      assertEquals((int)order.get(i), p.advance(MANUAL));
    }
    // After the last shuffled track, repeat off gives -1, and previous then steps back from
    // order[3] to order[2].
    assertEquals(-1, p.advance(MANUAL));
    assertEquals((int)order.get(2), p.previous());
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.setCurrentIndex(order.get(3));
    // Repeat all wraps from the last shuffled entry to the first, and previous goes back again.
    assertEquals((int)order.get(0), p.advance(MANUAL));
    assertEquals((int)order.get(3), p.previous());

    Set<List<Integer>> orders = new HashSet<>();
    // Each reshuffle must be a permutation of 0 to 3, and twenty of them must not all give the
    // same order.
    for (int i = 0; i < 20; i++) {
      p.shuffle();
      orders.add(p.shuffleOrder);
      assertEquals(4, p.shuffleOrder.size());
      assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(p.shuffleOrder));
    }
    assertTrue(orders.size() > 1);
  }

  @Test
  public void staleShuffleOrderIsRemadeAndEmptyListStops() {
    Playlist p = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
    // A two-entry order that leaves out tracks 2 and 3; advance must rebuild it to cover all four
    // and return the entry after track 3 in the new order, wrapping to its start when 3 comes
    // last.
    p.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0));
    p.setCurrentIndex(3);
    int next = p.advance(MANUAL);
    assertEquals(4, p.shuffleOrder.size());
    assertEquals((int)p.shuffleOrder.get((p.shuffleOrder.indexOf(3) + 1) % 4), next);

    Playlist empty = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
    // An emptied list has nowhere to go in either direction, even with repeat all.
    empty.items.clear();
    assertEquals(-1, empty.advance(MANUAL));
    assertEquals(-1, empty.previous());
  }
}
