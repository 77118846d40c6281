/*
 * Drives the audio activity under Robolectric the way a user would and checks what the screen then
 * shows. Each test builds the activity from a launcher intent carrying a fromNotification extra
 * and takes it through the lifecycle. It calls host.pump() after steps that post work, so
 * assertions see the settled state. Helpers lay out the decor view so the list has rows to
 * inspect, reopen the toolbar overflow so check marks are refreshed, and read the private playlist
 * field by reflection. Tests cover the control bar before and after resume, shuffle and repeat
 * toggling and their persistence, prev/next beside another service playlist, share text and the
 * row context menu.
 */
package com.cyrobex.madani.sonlikaer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The audio screen as a user sees and works it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  /**
   * Replaced with a fresh Host before the second launch in the persistence test.
   */
  private Host host = new Host();

  /**
   * Only builds the controller; callers choose how far to drive the lifecycle, e.g. the first test
   * stops at start() to see the bar before resume.
   */
  private ActivityController<Audio487430> controller(boolean fromNotification) {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.cyrobex.madani.sonlikaer", Audio487430.class.getName())
        .putExtra("fromNotification", fromNotification);
    return Robolectric.buildActivity(Audio487430.class, intent);
  }

  private Audio487430 launch(boolean fromNotification) {
    // setup() creates, starts, resumes and makes the activity visible; the pump afterwards lets
    // posted work finish before the caller looks at the screen.
    Audio487430 activity = controller(fromNotification).setup().get();
    host.pump();
    return activity;
  }

  private static String text(View parent, int id) {
    return ((TextView)parent.findViewById(id)).getText().toString();
  }

  /** Opens the overflow menu, which prepares it again. */
  private Menu menu(Audio487430 activity) {
    Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
    // Hiding first makes the following show a fresh open, so item check states reflect the current
    // modes rather than an earlier open.
    toolbar.hideOverflowMenu();
    toolbar.showOverflowMenu();
    host.pump();
    return toolbar.getMenu();
  }

  private static Playlist playlist(Audio487430 activity) {
    // Reads the private field by name, so renaming that field breaks these tests at run time
    // rather than at compile time.
    return ReflectionHelpers.getField(activity, "playlist");
  }

  /** Lays the screen out and returns the list. */
  private static RecyclerView list(Audio487430 activity) {
    View decor = activity.getWindow().getDecorView();
    // Without an explicit measure and layout the RecyclerView lays out no child rows; 2560 px is
    // tall enough that every track gets a row, so child index and adapter position agree.
    decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, 720, 2560);
    return (RecyclerView)activity.findViewById(R.id.recycler);
  }

  /** The position of the marked row, -1 for none. */
  private static int currentRow(Audio487430 activity) {
    RecyclerView list = list(activity);
    for (int i = 0; i < list.getChildCount(); i++) {
      // The current track's row is marked by its activated state.
      if (list.getChildAt(i).isActivated()) {
        return list.getChildAdapterPosition(list.getChildAt(i));
      }
    }
    return -1;
  }

  private static String sentText(Audio487430 activity) {
    // Takes the next started intent from the shadow's queue, so each call sees a new one.
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    return sent.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void launchListsTracksAndPlaysFirst() {
    // Stopping at start() lets the bar's defaults ("0:00", no_track) be checked before resume
    // starts playback.
    ActivityController<Audio487430> controller = controller(false).create().start();
    Audio487430 activity = controller.get();
    View bar = activity.findViewById(R.id.music_controls);
    assertEquals("0:00", text(bar, R.id.time_current));
    assertEquals("0:00", text(bar, R.id.time_total));
    assertEquals(activity.getString(R.string.no_track), text(bar, R.id.track_title));
    controller.resume().visible();
    host.pump();

    assertEquals(activity.getString(R.string.Audio487430_activity_title),
        ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
    String[] titles = activity.getResources().getStringArray(R.array.Audio487430_track_titles);
    String[] descriptions = activity.getResources().getStringArray(R.array.Audio487430_track_descriptions);
    RecyclerView list = list(activity);
    // One child per title relies on the tall layout in list().
    assertEquals(titles.length, list.getChildCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], text(list.getChildAt(i), R.id.item_title));
      assertEquals(descriptions[i], text(list.getChildAt(i), R.id.item_description));
    }
    // After resume the first row is current, the bar shows its title and "0:30" length, and pause
    // is visible.
    assertEquals(0, currentRow(activity));
    assertEquals(titles[0], text(bar, R.id.track_title));
    assertEquals("0:30", text(bar, R.id.time_total));
    assertEquals(View.VISIBLE, bar.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void modesToggleShowCheckedAndComeBackOnNextLaunch() {
    Audio487430 activity = launch(false);
    ImageButton shuffle = (ImageButton)activity.findViewById(R.id.indicator_shuffle);
    ImageButton repeat = (ImageButton)activity.findViewById(R.id.indicator_repeat);
    // The shuffle button's filter before any click is the baseline for "off".
    Object plain = shuffle.getColorFilter();
    shuffle.performClick();
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertNotEquals(plain, shuffle.getColorFilter());
    assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
    shuffle.performClick();
    assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    assertEquals(plain, shuffle.getColorFilter());

    int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
    int[] entries = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
    // Each repeat click advances one step through RepeatMode.values(), wrapping at 3: i=0 expects
    // values()[1] with the repeat-one icon, i=1 expects values()[2], and i=2 wraps to values()[0],
    // shown by the plain filter.
    for (int i = 0; i < 3; i++) {
      repeat.performClick();
      assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
      assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], playlist(activity).repeatMode);
      assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
          shadowOf(repeat.getDrawable()).getCreatedFromResId());
      assertEquals(i == 2, plain.equals(repeat.getColorFilter()));
      assertTrue(menu(activity).findItem(entries[i]).isChecked());
    }

    // Menu entries set a mode directly instead of cycling it, and each change is written to the
    // preferences as the enum name.
    menu(activity).performIdentifierAction(R.id.shuffle_mode_on, 0);
    menu(activity).performIdentifierAction(R.id.repeat_mode_single, 0);
    SharedPreferences prefs = activity.getSharedPreferences(Audio487430.PREFS_NAME, 0);
    assertEquals("SHUFFLE", prefs.getString(Audio487430.SHUFFLE_MODE, null));
    assertEquals("ONE_TRACK", prefs.getString(Audio487430.REPEAT_MODE, null));

    // A fresh Host and activity; the preferences written above remain, so the new launch must
    // restore both modes into the menu, the playlist and the shuffle tint.
    host = new Host();
    activity = launch(false);
    assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu(activity).findItem(R.id.repeat_mode_single).isChecked());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(activity).repeatMode);
    assertNotEquals(plain, ((ImageButton)activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
  }

  /** Launches from the notification while the service plays another playlist. */
  private Audio487430 launchBesideOtherPlaylist() {
    // The service holds a one-item playlist with id "other" before a notification launch, so the
    // screen's own list starts with no row current.
    Playlist other = new Playlist();
    other.playlistId = "other";
    other.items.add(new AudioItem("other.ogg", null, null, null));
    host.service(AudioService.class).setPlaylist(other);
    return launch(true);
  }

  @Test
  public void prevNextMoveCurrentRowWhenServiceHasOtherPlaylist() {
    Audio487430 activity = launchBesideOtherPlaylist();
    View next = activity.findViewById(R.id.next);
    View prev = activity.findViewById(R.id.prev);
    assertEquals(-1, currentRow(activity));
    // From no current row, next goes to row 0; at row 0 a second prev leaves it at 0.
    next.performClick();
    assertEquals(0, currentRow(activity));
    next.performClick();
    assertEquals(1, currentRow(activity));
    prev.performClick();
    prev.performClick();
    assertEquals(0, currentRow(activity));
    activity.findViewById(R.id.indicator_shuffle).performClick();
    List<Integer> order = playlist(activity).shuffleOrder;
    next.performClick();
    // With shuffle on, next takes the entry after row 0 in shuffleOrder, wrapping to row 0 when 0
    // is last: order [2,0,1] gives row 1, order [1,2,0] gives row 0.
    int position = order.indexOf(0) + 1;
    assertEquals(position < 3 ? order.get(position) : 0, currentRow(activity));
    // Moving rows here does not replace the playlist the service holds.
    assertEquals("other", host.service(AudioService.class).getPlaylist().playlistId);
  }

  @Test
  public void shareSendsWhatIsPlaying() {
    Audio487430 activity = launch(false);
    menu(activity).performIdentifierAction(R.id.share, 0);
    // The share text formats listening_to with the current track's title.
    assertEquals(activity.getString(R.string.listening_to, "Morning"), sentText(activity));
  }

  @Test
  public void shareFallsBackToTrackThenScreenTitle() {
    Audio487430 activity = launchBesideOtherPlaylist();
    menu(activity).performIdentifierAction(R.id.share, 0);
    // With no row current the text falls back to "Audio".
    assertEquals(activity.getString(R.string.listening_to, "Audio"), sentText(activity));

    activity.findViewById(R.id.next).performClick();
    AudioItem item = playlist(activity).getItem(0);
    // Mutating the item in place changes what share reports: artist and year go in brackets and a
    // REMOTE stream appends its url.
    item.artist = "Ann";
    item.year = "1999";
    item.streamType = AudioItem.StreamType.REMOTE;
    menu(activity).performIdentifierAction(R.id.share, 0);
    assertEquals(activity.getString(R.string.listening_to, "Morning (Ann, 1999) " + item.url), sentText(activity));
  }

  /** Long-presses a row and returns the context menu shown. */
  private static AlertDialog longPress(Audio487430 activity, int row) {
    // performLongClick returns true only if a listener handled the press; the menu is then the
    // latest AlertDialog.
    assertTrue(list(activity).getChildAt(row).performLongClick());
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void assertEntries(AlertDialog menu, int... titles) {
    // Compares entries in order by their toString against the expected string resources.
    ListAdapter entries = menu.getListView().getAdapter();
    assertEquals(titles.length, entries.getCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(menu.getContext().getString(titles[i]), entries.getItem(i).toString());
    }
  }

  @Test
  public void longPressOpensContextMenuAndSharesRow() {
    Audio487430 activity = launch(false);
    AlertDialog menu = longPress(activity, 1);
    assertEquals("Noon", shadowOf(menu).getTitle());
    assertEntries(menu, R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
        R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
        R.string.audio_context_menu_share);
    // Position 4 is the last entry, share, which sends the text for the pressed row rather than
    // the playing one.
    shadowOf(menu).clickOnItem(4);
    assertEquals(activity.getString(R.string.listening_to, "Noon"), sentText(activity));
  }

  @Test
  public void contextMenuOffersRingtoneOnlyWithTelephony() {
    Audio487430 activity = launch(false);
    TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
    // Set after launch, yet the next long press drops the ringtone entry, so the phone type is
    // checked each time the menu is built.
    shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertEntries(longPress(activity, 0), R.string.audio_context_menu_track_info,
        R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
        R.string.audio_context_menu_share);
  }

  @Test
  public void gotoCurrentTrackShowsToast() {
    Audio487430 activity = launch(false);
    // Straight after a plain launch the go-to-current-track action answers with the
    // no_current_track toast.
    menu(activity).performIdentifierAction(R.id.goto_current_track, 0);
    assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }
}
