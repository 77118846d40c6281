/*
 * Checks that choosing a track in the activity's context menu sets it as the ringtone,
 * notification or alarm sound, and what happens when permission, phone type, storage or the track
 * itself rules that out. A fake media provider records each inserted row and captures the bytes
 * written to it, and a receiver records the service's RINGTONE_SET and ERROR broadcasts. select
 * sends the menu choice, and host.pump lets the resulting work run before the test reads rows,
 * files, settings or broadcasts. pending reads the activity's pendingPermissionType, where -1
 * means no request is waiting.
 */
package com.cyrobex.madani.sonlikaer;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.*;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  private static final String SRS = "com.example.sonlikaer.SetRingtoneService.";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<ContentValues> rows = new ArrayList<>();
  private final Map<Uri, ByteArrayOutputStream> files = new HashMap<>();
  private final List<String> results = new ArrayList<>();
  private Host host;
  private Audio487430 activity;

  /** The media store's part: keeps the rows and the bytes written into them. */
  private class Media extends ContentProvider {
    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    public String getType(Uri u) { return rows.get((int)ContentUris.parseId(u) - 1).getAsString("mime_type"); }
    public Uri insert(Uri u, ContentValues v) {
      rows.add(v);
      // Each new row gets its own byte stream registered with the shadow resolver, so writing to
      // the row's URI fills files.get(row).
      Uri row = ContentUris.withAppendedId(u, rows.size());
      files.put(row, new ByteArrayOutputStream());
      shadowOf(app.getContentResolver()).registerOutputStream(row, files.get(row));
      return row;
    }
  }

  @Before
  public void setUp() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Media media = new Media();
    // Both authority names map to the same provider, so rows land in one list whichever name is
    // resolved.
    ShadowContentResolver.registerProviderInternal("media", media);
    ShadowContentResolver.registerProviderInternal("0@media", media);
    host = new Host();
    activity = Robolectric.buildActivity(Audio487430.class).setup().get();
    host.pump();
    IntentFilter filter = new IntentFilter(SRS + "RINGTONE_SET");
    filter.addAction(SRS + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      // Records the action without the prefix, such as RINGTONE_SET.
      public void onReceive(Context c, Intent i) { results.add(i.getAction().substring(SRS.length())); }
    }, filter);
  }

  private void select(int group, int index) {
    // The item id is the track's position in the playlist and the group picks the sound: 1
    // ringtone, 2 notification, 3 alarm.
    RoboMenuItem item = new RoboMenuItem(index);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
  }

  private void setCanWrite(boolean allowed) {
    // Sets this app's WRITE_SETTINGS app-op; when it is errored, choosing a sound first shows a
    // dialog leading to the settings screen.
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private void click(int button) {
    ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
    host.pump();
  }

  private int pending() {
    return ReflectionHelpers.getField(activity, "pendingPermissionType");
  }

  @Test
  public void bundledTrackBecomesEachSound() throws Exception {
    // Storage permission is granted up front, so no permission request holds back any of the
    // choices.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
    int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
    String[] assets = {"tracks/morning.ogg", "tracks/noon.ogg", "tracks/evening.ogg"};
    for (int group = 1; group <= 3; group++) {
      select(group, group - 1);
      host.pump();
      // One row is inserted per pass, so the row for group g has id g, and it must become the
      // default URI for that sound type.
      Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, group);
      assertEquals(row, getActualDefaultRingtoneUri(app, types[group - 1]));
      for (int f = 0; f < 3; f++) {
        // Only the flag matching the chosen sound is true; for group 2, is_notification is true
        // and the other two are false.
        assertEquals(flags[f], f == group - 1, rows.get(group - 1).getAsBoolean(flags[f]));
      }
      // The row's bytes must equal the asset's: morning, noon and evening for tracks 0 to 2.
      InputStream asset = app.getAssets().open(assets[group - 1]);
      byte[] bytes = new byte[asset.available()];
      asset.read(bytes);
      assertArrayEquals(bytes, files.get(row).toByteArray());
    }
    assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    // The alarm row is placed under Alarms/.
    assertEquals("Alarms/", rows.get(2).getAsString("relative_path"));
  }

  @Test
  public void refusedOrCancelledGrantsLeaveNothingPending() {
    // Without settings access, choosing the notification sound shows a dialog; refusing or
    // cancelling it must clear the pending request.
    setCanWrite(false);
    select(2, 0);
    click(Dialog.BUTTON_NEGATIVE);
    assertEquals(-1, pending());
    select(2, 0);
    ShadowDialog.getLatestDialog().cancel();
    host.pump();
    assertEquals(-1, pending());
    select(2, 0);
    click(Dialog.BUTTON_POSITIVE);
    // Accepting opens the system write-settings screen for this package; coming back with result
    // code 0 still clears the pending request.
    Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getAction());
    assertEquals("package:" + app.getPackageName(), screen.getDataString());
    shadowOf(activity).receiveResult(screen, 0, null);
    assertEquals(-1, pending());
    setCanWrite(true);
    // With settings allowed but storage not granted, the alarm choice waits on a request coded 3,
    // the alarm group; a denial (-1) clears it and nothing is written or broadcast.
    select(3, 0);
    assertEquals(3, pending());
    activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {-1});
    assertEquals(-1, pending());
    host.pump();
    assertTrue(rows.isEmpty());
    assertTrue(results.isEmpty());
  }

  @Test
  public void setAsSoundToastsWhatItCannotSet() {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Index 3 is past the three bundled tracks.
    select(2, 3);
    assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    // A device with no phone type cannot take a ringtone.
    shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    select(1, 0);
    assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    // Unmounted storage blocks the alarm sound, and the message names the sound it was for.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    select(3, 0);
    assertEquals("Unable to set the alarm sound: external storage is not available.", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // A live stream cannot become the notification sound; none of the refused choices in this test
    // starts a service.
    useTrack("http://127.0.0.1:1/live", "live");
    select(2, 0);
    assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void failureInServiceBroadcastsError() {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // A missing asset makes the service fail: it broadcasts ERROR and leaves the notification
    // sound setting unset.
    useTrack("tracks/missing.ogg", "asset");
    select(2, 0);
    host.pump();
    assertEquals(Arrays.asList("ERROR"), results);
    assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
  }

  /** Gives the activity a playlist of one track, as the playlist manager would. */
  private void useTrack(String file, String type) {
    // The PLAYLIST_LOADED broadcast makes the activity take up the manager's current playlist, so
    // the next select acts on this one track.
    Playlist.Builder builder = new Playlist.Builder(activity);
    builder.id = "test";
    builder.loader = Playlist.Builder.ExpanderState.BUNDLED;
    builder.className = Audio487430.class.getName();
    builder.setTracks(new String[] {file}, new String[] {"Track"}, new String[] {"About it."}, new String[] {type});
    Audio487430_PlaylistManager.setCurrentPlaylist(builder.build());
    LocalBroadcastManager.getInstance(activity).sendBroadcast(
        new Intent("com.example.sonlikaer.Audio487430.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    host.pump();
  }
}
