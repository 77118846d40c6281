package com.cyrobex.madani.sonlikaer;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every control bar button and as the item click and context menu
 * listener for the PlaylistAdapter built in refreshPlaylistAdapter, so all user input on this
 * screen funnels through this one object.
 */
public class Audio487430 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
  /**
   * Values 1 to 3 serve twice: as the context menu group ids added in populateContextMenu and
   * matched in onContextItemSelected, and, through the *_NUM constants with equal values, as
   * permission request codes, so a menu group maps straight to its sound type.
   */
  protected static final int RINGTONE_PERMISSION_REQUEST = 1;
  protected static final int NOTIFICATION_PERMISSION_REQUEST = 2;
  protected static final int ALARM_PERMISSION_REQUEST = 3;
  /**
   * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
   * onActivityResult checks it to resume a parked sound request.
   */
  protected static final int WRITE_SETTINGS_REQUEST = 50;
  /**
   * Keys in the PREFS_NAME preferences file; the modes are stored as enum name() strings and
   * turned back into enums with valueOf in getShuffleMode and getRepeatMode.
   */
  protected static final String SHUFFLE_MODE = "PLAYLIST_MODE";
  protected static final String REPEAT_MODE = "REPEAT_MODE";
  /**
   * Keys written by savePlaybackState into the activity's own getPreferences file, not into
   * PREFS_NAME.
   */
  protected static final String PLAYER_STATE = "playerState";
  protected static final String CURRENT_TRACK = "currentTrack";
  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  static final int TRACK_INFO_DIALOG = 2;
  static final int PROGRESS_DIALOG = 3;
  /**
   * Starting accent and secondary tint for the control bar, kept until applyThemeColors derives
   * colors from the toolbar theme or receives a title color.
   */
  private static final int TOOLBAR_ACCENT_COLOR = 0xDFFFFFFF;
  /**
   * Name of the preferences file holding shuffle and repeat modes; any activity that opens the
   * same name sees the same values.
   */
  protected static final String PREFS_NAME = "com.example.sonlikaer.AudioActivity";
  /**
   * Keys for values written in onSaveInstanceState and read back in onCreate after a recreation.
   */
  private static final String STATUS_TEXT = "StatusText";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String LAST_BAD_HTML = "LastBad7Html";
  private static final String GETTING_TRACK_INFO_FROM = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_VIEW_Y = "TrackInfoScrollY";
  /**
   * Intent extras read in onCreate: an index to play once service and playlist are ready, and a
   * flag that suppresses playing the first track when the screen is opened from the notification.
   */
  private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String FROM_NOTIFICATION = "fromNotification";
  /**
   * Permission request codes and sound types passed to setSoundWithPermission; they equal the menu
   * group ids above, so onRequestPermissionsResult can switch on the code to learn which sound to
   * set.
   */
  private static final int RINGTONE_PERMISSION_REQUEST_NUM = 1;
  private static final int NOTIFICATION_PERMISSION_REQUEST_NUM = 2;
  private static final int ALARM_PERMISSION_REQUEST_NUM = 3;
  /**
   * Cache index files: the first is the shared download cache the cache service is switched to on
   * connect, the second is this playlist's own file, merged into the shared one and deleted by the
   * loader.
   */
  private static final String DOWNLOAD_CACHE_FILENAME = "audio_cache.dat";
  private static final String PLAYLIST_CACHE_FILENAME = "Audio487430_cache.dat";
  /**
   * Identity given to both the bundled playlist and the shell used for expansion, so either result
   * is recognized as the same playlist.
   */
  private static final String PLAYLIST_ID = "Audio487430/playlist_919914_437239_487430";
  private static final String EVENT_NAME = "Audio";
  protected static final String LIST_INDEX = "listIndex";
  /**
   * File the playlist manager loads from and saves to, including after expansion; also named in
   * the reload intent attached to download-and-play.
   */
  protected static final String PLAYLIST_FILENAME = "Audio487430_playlist.json";
  private static boolean enabledByDefault = true;
  /**
   * Static, so one helper serves every instance; here it only answers whether the theme supports
   * the material style.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * Position of this class in the activity_000_classes array, found in onCreate; stays -1 when the
   * class is not listed and is passed to StringResolver for the fallback share text.
   */
  int activityIndex = -1;
  private int toolbarColor;
  private LocalBroadcastManager broadcastManager;
  /**
   * Sound type and track index parked while a permission dialog, rationale dialog or the system
   * settings screen is open; -1 in either means nothing is pending, and the result paths reset
   * both.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
   * recreation; compared with the no_track string to tell a real title from the placeholder.
   */
  private String statusText;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set only by the service connection callback and cleared in onDestroy; each use checks for null
   * because UI callbacks can fire before the connection arrives.
   */
  private AudioService audioService;
  /**
   * Bound cache service, called directly for downloads and deletes when present; when null, those
   * actions fall back to starting the service with an intent.
   */
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheCallback playlistLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Single reused toast, so fast repeated mode toggles replace the visible text instead of queuing
   * several toasts.
   */
  private Toast toast = null;
  private int accentColor = TOOLBAR_ACCENT_COLOR;
  private int secondaryColor = TOOLBAR_ACCENT_COLOR;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Blink phase: the runnable shows the time when this is true and hides it otherwise, then flips
   * it, so successive runs alternate.
   */
  private boolean blinkVisible = false;
  /**
   * True from the moment bindService is called in onStart or playTrack, so a second onStart before
   * the connection callback does not bind again.
   */
  private boolean serviceBinding = false;
  /**
   * Each run toggles the elapsed-time text, so a paused track's position flashes; startBlinking
   * and stopBlinking schedule and cancel it through the controller's own handler.
   */
  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Created with the activity on the main thread, so runnables posted here from fetch callbacks
   * run on the UI thread where dialogs and views may be touched.
   */
  private final Handler handler = new Handler();
  /**
   * Refreshes the seek bar and elapsed time and reposts itself after 1000 ms only while the
   * service reports playing, so the loop ends by itself after pause or stop; a position of -1
   * shows 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int seekPos = audioService.getPosition();
        if (seekPos != -1) {
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        } else {
          seekBar.setProgress(seekPos);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };
  /**
   * Rotation read from the default display at creation; stays -1 if no display is returned.
   */
  private int displayRotation = -1;
  /**
   * Track index requested by the launching intent; -1 means none. Whichever of the service
   * connection or refreshPlaylistAdapter first runs with both service and playlist ready consumes
   * it and resets it, so it is used at most once.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Runs when the playback service binds: stores the service, refreshes the controls, reconciles
   * which playlist object the activity and service share, then performs any pending auto-play.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder carries a reference to the service; the result is checked for null below before
      // it is used.
      LocalBinder binder = (LocalBinder)iBinder;
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;
      // Called before the playlist reconciliation, so the controls first reflect whatever the
      // service is already playing.
      updateServiceState();

      if (audioService != null) {
        // A paused session of this playlist shows the blinking elapsed time straight away.
        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
      }

      // An empty service receives this playlist; a service already holding a matching playlist
      // keeps its own instance, which the activity and adapter then adopt so both show the
      // service's current position. A service on another playlist is left alone here.
      if (playlist != null && audioService != null) {
        Playlist mp = audioService.getPlaylist();
        if (mp == null || mp.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(mp)) {
          playlist = mp;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(mp);
          }
        }

        // An explicit index from the intent wins over the default start at track 0; both are
        // cleared so a later reconnect does not play again.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          playTrack(0);
          autoPlayOnStart = false;
        }
      }
      // The indicators read the persisted modes, so they are right whether or not a playlist
      // exists yet.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  /**
   * Runs when the cache service binds: points it at the shared download cache, merges this
   * playlist's own cache file into it, then starts the background pass that reconciles each
   * track's cache state.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      LocalBinder binder = (LocalBinder)iBinder;
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      cacheServiceBound = true;

      // Switch the service to the shared download cache, saving the previously loaded one.
      AudioCacheService cacheService = audioCacheService;
      // Cases: a loaded map on an unnamed file gets the shared file opened with true; a loaded map
      // on another named file is saved and unregistered before the shared file is opened with
      // false; no map at all opens the shared file with false. A map already on the shared file is
      // kept.
      if (DOWNLOAD_CACHE_FILENAME.length() > 0) {
        if (cacheService.cacheMap != null) {
          if (!DOWNLOAD_CACHE_FILENAME.equals(cacheService.currentFile)) {
            if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
              cacheService.openFile(DOWNLOAD_CACHE_FILENAME, true);
            } else {
              cacheService.save(cacheService.currentFile);
              AudioCacheService.registerMap(cacheService.currentFile, null);
              cacheService.openFile(DOWNLOAD_CACHE_FILENAME, false);
            }
          }
        } else {
          cacheService.openFile(DOWNLOAD_CACHE_FILENAME, false);
        }
      }

      // Merge this playlist's own cache file into the shared cache.
      if (PLAYLIST_CACHE_FILENAME.length() > 0
          && !AudioCacheService.isNotFound(cacheService, PLAYLIST_CACHE_FILENAME)
          && !PLAYLIST_CACHE_FILENAME.equals(cacheService.currentFile)) {
        // The merge runs in AudioCacheLoader, started from the cache service's context; it is
        // skipped when the file is reported not found or is already the open cache file.
        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
        intent.putExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        intent.putExtra("com.cyrobex.madani.sonlikaer.extra.MERGE_AND_DELETE", true);
        cacheService.startService(intent);
      }

      // The task reads audioCacheService, so it starts only once the service is bound; its
      // activity field is filled before execute because doInBackground reads everything through
      // it. onStop cancels it.
      cacheStateTask = new CacheStateUpdateTask();
      cacheStateTask.activity = Audio487430.this;
      cacheStateTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Clearing the flag lets the next onStart bind again; the playlist loader reference is
      // dropped with the service.
      cacheServiceBound = false;
      playlistLoader = null;
    }
  };

  /**
   * Lower-cases the type name and appends a suffix, so Audio becomes audio_event.
   */
  private static String getEventName() {
    return EVENT_NAME.toLowerCase() + "_event";
  }

  /**
   * Class names from a string array resource; onCreate searches the same array to find
   * activityIndex.
   */
  @Override
  public String[] getParentClassNamesArray() {
    Resources res = getResources();
    return res.getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return EVENT_NAME;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio487430_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The parent screen counts as reachable only when the helper reports that the theme supports
    // the material style.
    return activityHelper.supportsTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    // Content layout; onCreate then inflates the control bar into its music_controls stub.
    setContentView(R.layout.audio_main);
  }

  /**
   * Sets up the controls and list, restores dialog and status state, then either builds the
   * bundled playlist at once or asks the playlist manager to load it, unless a load is already
   * running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Local copy of the restored flag; it is also forced true when a track-info fetch was in
    // progress, which changes the max age passed to loadPlaylist.
    boolean showingTrackInfo = false;

    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio487430_activity_title);

    // The control bar lives in a ViewStub; with NO_ID as inflated id the root keeps the id from
    // the control bar layout instead of getting a new one, and the button lookups below then find
    // the bar's views.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      // Hide the music controls if there is no control bar layout defined.
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play and pause are kept in fields because updatePlayPauseButtons toggles their visibility
    // often; the other buttons only need the click listener.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = findViewById(R.id.recycler);
    // Used without a null check, so the content layout must contain this view.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // If we do not yet have the index of this activity
    if (activityIndex == -1) {
      // Figure out the activity number
      Resources res = getResources();
      // Compares the fully qualified class name with the package name plus each listed short name;
      // for example, if getPackageName returns com.a and the array holds Audio487430, the
      // candidate com.a.Audio487430 must equal getClass().getName() exactly.
      String [] names = res.getStringArray(R.array.activity_000_classes);
      String thisClass = this.getClass().getName();
      int index = -1;
      String packageName = this.getPackageName() + ".";
      int nClasses = names.length;
      for (int ndx = 0; ndx < nClasses; ndx++) {
        String checkClass = packageName + names[ndx];
        if (thisClass.equals(checkClass)) {
          index = ndx;
          break;
        }
      }
      activityIndex = index;
    }

    // Present only after recreation; restores the dialog fields so onPrepareDialog can redraw the
    // info dialog with the same content and scroll offset.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      this.showingTrackInfo = showingTrackInfo;
      // isNewBadHtml compares stream URLs against this value and skips a fetch for an equal one.
      this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

      pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_FROM);
      if (pendingTrackItem != null) {
        showingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_VIEW_Y, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT);
      // Puts the restored title back before any service connection can replace it.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // progressRunning records a refresh spinner requested before the menu existed;
      // onCreateOptionsMenu replays it.
      progressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
      fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
    }

    // If this is a new instance and it has not been started from the notification,
    // automatically start the first audio item.
    autoPlayOnStart = (savedInstanceState == null && !fromNotification);

    // Keep track of whether we are loading the playlist from a file so that this activity
    // does not override the loading process.
    boolean inhibitPlaylistLoad = Audio487430_PlaylistManager.isLoading(this);
    // Skipped while the manager is loading, so this screen neither starts a second load nor
    // replaces the playlist that load will broadcast.
    if (!inhibitPlaylistLoad) {
      // Expandable playlists come from the manager: the refresh action is enabled and a load is
      // requested, with a max age of one day (24 × 60 × 60 × 1000 = 86,400,000 ms) normally and 0
      // when track info is or was being shown.
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefreshAction = true;

        long maxAgeMillis = 0;
        if (!this.showingTrackInfo && !showingTrackInfo) {
          maxAgeMillis = 24 * 60 * 60 * 1000;
        }
        loadPlaylist(maxAgeMillis);
      } else {
        // Build the playlist from the bundled track resources
        Playlist.Builder builder = new Playlist.Builder(this);
        // The four arrays are parallel: entry i of each gives the file, title, description and
        // type of track i.
        builder.id = PLAYLIST_ID;
        builder.loader = Playlist.Builder.ExpanderState.BUNDLED;
        Resources res = getResources();
        String[] files = res.getStringArray(R.array.Audio487430_track_files);
        String[] titles = res.getStringArray(R.array.Audio487430_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio487430_track_descriptions);
        String[] trackTypes = res.getStringArray(R.array.Audio487430_track_types);
        builder.setTracks(files, titles, descriptions, trackTypes);
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        // Modes come from preferences, so a new session keeps the last shuffle and repeat choice.
        playlist = builder.build();
        refreshPlaylistAdapter();
      }
    } else {
      // A restored instance already read both flags from its bundle; only a fresh one derives them
      // here.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }

      // If we are already in the process of re-building the playlist, show the progress.
      if (Audio487430_PlaylistManager.isExpanding(this)) {
        // Shows the spinner, or records the request until the menu exists.
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load initial banner ad
    AdLoader.load(this, findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to derive the accent from the toolbar theme; onToolbarSwatchReady
    // may later call it with a real color.
    applyThemeColors(-1);
  }

  /**
   * Tints the shuffle button with the accent when shuffling and the secondary color otherwise; the
   * SEQUENTIAL and fallback cases also reset the icon, while SHUFFLE keeps the current one.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
    ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
    if (shuffleBtn != null) {
      int color;
      switch (shuffle) {
        case SEQUENTIAL:
          shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Picks icon and tint per mode: OFF uses the plain icon in the secondary color, ONE_TRACK the
   * single-track icon in the accent, ALL_TRACKS the plain icon in the accent. For ALL_TRACKS the
   * primary-color filter is set first and the accent filter after the switch replaces it.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      int color;
      switch (repeat) {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
   * button, persists the mode and optionally shows a toast; the menu callers pass null, so only
   * the button announces the change.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      // Each switch to SHUFFLE draws a new order, even when shuffle was already on.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Reuse this activity's shuffle order when it fits the service's playlist.
        boolean copied = false;
        // The activity's order is copied only when it has as many entries as the service list has
        // items, or that list is empty; an order of 10 entries is copied to a 10-item service
        // list, while a 12-item list reshuffles on its own. Copying keeps list and service in the
        // same order.
        if (playlist != null && playlist.shuffleOrder != null
            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
          // A new list, so a later reshuffle of either playlist does not change the other's order.
          servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
          copied = true;
        }
        if (!copied) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(SHUFFLE_MODE, mode.name());
        // commit writes synchronously, so the mode is stored before the toast appears and before
        // any other screen reads it.
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same flow as setShuffleMode for repeat: the service is told through its setter, the activity
   * playlist by field, then the indicator, preference and optional toast follow.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(REPEAT_MODE, mode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both modes are read through the getters, which prefer the persisted values over any playlist.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; the cancel
   * listener covers back press or a touch outside, which fire neither button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Builds a share line: the title with any of artist, album and year in parentheses, then the URL
   * when the item allows sharing it; without a title it uses the URL alone. For title Song, artist
   * Band and album Live the text is Song (Band, Live). The result is always wrapped in the
   * listening_to string, even when empty.
   */
  private String buildShareText(AudioItem item) {
    String shareTitle = "";
    if (item != null) {
      String itemTitle = item.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        // Parts are joined with comma and space in the fixed order artist, album, year, skipping
        // empty ones; an album alone gives Song (Live).
        if (haveArtist || haveAlbum || haveYear) {
          itemTitle += " (";
          if (haveArtist) {
            itemTitle += artist;
            if (haveAlbum) {
              itemTitle += ", " + album;
            }
            if (haveYear) {
              itemTitle += ", " + year;
            }
          } else if (haveAlbum) {
            itemTitle += album;
            if (haveYear) {
              itemTitle += ", " + year;
            }
          } else if (haveYear) {
            itemTitle += year;
          }
          itemTitle += ")";
        }

        shareTitle = itemTitle;
        if (item.shouldShareUrl()) {
          if (shareTitle.length() > 0) {
            shareTitle += " ";
          }
          shareTitle += item.url;
        }
      } else {
        String audioUrl = item.url;
        if (audioUrl != null && audioUrl.length() > 0) {
          shareTitle = item.url;
        }
      }
    }

    // listening_to is a format string that takes the built text as its one argument.
    return getString(R.string.listening_to, shareTitle);
  }

  /**
   * Pins share as an icon or removes it, keeps the refresh item only when needRefreshAction is
   * set, and starts a spinner that was requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      // Kept in a field so startRefreshAnimation and stopRefreshAnimation can swap its action view
      // later.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRunning) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Defers to the base activity's overload that takes the inflater already used here.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entries matching the persisted modes each time the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu submenu = shuffleItem.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffle = getShuffleMode();
        // Any mode other than SEQUENTIAL checks the on entry.
        int shuffleId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem child = submenu.findItem(shuffleId);
        if (child != null) {
          child.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu submenu = repeatItem.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeat = getRepeatMode();
        int repeatId;
        switch (repeat) {
          // default shares the OFF branch, so an unexpected mode still checks an entry.
          default:
          case OFF:
            repeatId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;
        }
        MenuItem child = submenu.findItem(repeatId);
        if (child != null) {
          child.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // The refresh entry saves list and player state before starting a fresh expansion; the share
    // entry prefers the service's current title, then the activity playlist's current item, then
    // the screen title.
    switch (item.getItemId()) {
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.share:
        // Build relevant sharing text, using current track info if possible
        String shareTitle = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getTitle();
          // The no_track placeholder is never shared; a title Song gives the listening_to text for
          // Song, and the URL follows after a space when the item allows it.
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            shareTitle = getString(R.string.listening_to, trackTitle);
          }
          AudioItem curItem = audioService.getCurrentItem();
          if (curItem != null && curItem.shouldShareUrl()) {
            if (shareTitle.length() > 0) {
              shareTitle += " ";
            }
            shareTitle += curItem.url;
          }
        } else if (playlist != null && playlist.currentIndex() != -1) {
          shareTitle = buildShareText(playlist.getCurrentItem());
        }

        // Fallback when neither the service nor the playlist gave text.
        if (shareTitle.length() == 0) {
          shareTitle = getString(R.string.listening_to, StringResolver.resolve(this, activityIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareTitle);

        startActivity(intent);
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      // This entry only ever shows the no_current_track message.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          // The action name comes from the service and the intent targets its class, so
          // startService delivers it to the running instance.
          Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(action);
        }
        handled = true;
        break;
    }

    // Unhandled ids go to the base class; handled ones return true at once.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    } else {
      return true;
    }

    return false;
  }

  /**
   * Starts a full rebuild in the manager service: a shell with the id, modes and class name goes
   * over through a static setter, and the manager gets the resource ids of the four track arrays
   * rather than their contents. SAVE_AFTER_EXPANDING also writes the result to PLAYLIST_FILENAME;
   * PlaylistManagerReceiver picks it up on PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.example.sonlikaer.Audio487430.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio487430_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.id = PLAYLIST_ID;
    builder.type = Playlist.PlaylistType.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = this.getClass().getName();
    Playlist p = builder.build();
    // Set before startService so the shell is in place when the intent is sent.
    Audio487430_PlaylistManager.setCurrentPlaylist(p);
    intent.putExtra("com.example.sonlikaer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487430_track_files);
    intent.putExtra("com.example.sonlikaer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487430_track_titles);
    intent.putExtra("com.example.sonlikaer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio487430_track_descriptions);
    intent.putExtra("com.example.sonlikaer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487430_track_types);
    intent.putExtra("com.example.sonlikaer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.example.sonlikaer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // The spinner runs until an expanded or expansion-error broadcast stops it, or until onStop.
    startRefreshAnimation();
  }

  /**
   * Asks the manager to read PLAYLIST_FILENAME; the answer comes back as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED, the second of which makes PlaylistManagerReceiver start an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.example.sonlikaer.Audio487430.PlaylistManager.action.LOAD", null, this,
    Audio487430_PlaylistManager.class);
    intent.putExtra("com.example.sonlikaer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Passed as a long; onCreate and onRestart pass one day, or 0 while track info is shown.
    intent.putExtra("com.example.sonlikaer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Puts the current playlist into the list, restores the saved scroll position, and starts any
   * pending auto-play when the service is connected.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    // The first call creates the adapter with this activity as context, click listener and context
    // menu listener; later calls only swap the playlist so the listeners stay.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the list to its prior scroll position.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Defaults to the top when nothing was saved.
      int listIndex = prefs.getInt(LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Start the requested track, or the first one, unless the service is busy.
    if (playlist != null && audioService != null) {
      // Runs only when the service is already bound; otherwise the service connection callback
      // handles the pending play.
      if (autoPlayTrackIndex >= 0) {
        Playlist mp = audioService.getPlaylist();
        boolean matches = playlist.matches(mp);
        // A track is started only if the service is idle, or if it is paused on a different
        // playlist. A playing service, or a paused session of this same playlist, is left alone.
        if (!audioService.isActive() || (audioService.isPaused() && !matches)) {
          playTrack(autoPlayTrackIndex);
        }
        // Cleared even when nothing was played, so a busy service is never interrupted later by a
        // stale request.
        autoPlayTrackIndex = -1;
        autoPlayOnStart = false;
      } else if (autoPlayOnStart) {
        Playlist mp = audioService.getPlaylist();
        boolean matches = playlist.matches(mp);
        // Same rule for the default start at track 0: an idle service, or one paused on another
        // playlist; a service paused on this same playlist keeps its position.
        if (!audioService.isActive() || (audioService.isPaused() && !matches)) {
          playTrack(0);
        }
        autoPlayOnStart = false;
      }
    }
  }

  /**
   * Reads the persisted mode, defaulting to SEQUENTIAL when none is stored; the playlist, service
   * and constant fallbacks apply only when the preferences object itself is null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffle = null;
    if (prefs != null) {
      String shuffleModeName = prefs.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffle = Playlist.ShuffleMode.valueOf(shuffleModeName);
    }
    if (shuffle == null) {
      if (playlist != null) {
        shuffle = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffle = audioService.getShuffleMode();
      } else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle;
  }

  /**
   * Mirror of getShuffleMode for repeat, defaulting to OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeat = null;
    if (prefs != null) {
      String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeat = Playlist.RepeatMode.valueOf(repeatModeName);
    }
    if (repeat == null) {
      if (playlist != null) {
        repeat = playlist.repeatMode;
      } else if (audioService != null) {
        repeat = audioService.getRepeatMode();
      } else {
        repeat = Playlist.RepeatMode.OFF;
      }
    }
    return repeat;
  }

  /**
   * Named file shared across activities, unlike getPreferences, which is per activity and holds
   * the list position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  /**
   * Stores the first fully visible row, plus the playlist's player state and current index when a
   * playlist exists; nothing is written when the layout manager is missing.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int nListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible; 0 is stored instead.
      if (nListIndex == -1) {
        nListIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt(LIST_INDEX, nListIndex);
          if (playlist != null) {
            ed.putString(PLAYER_STATE, playlist.playerState.name());
            ed.putInt(CURRENT_TRACK, playlist.currentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saved on every pause, so the scroll position is kept whenever the screen leaves the
    // foreground.
    savePlaybackState();
    // Reset here; onRetainCustomNonConfigurationInstance sets it during a configuration change.
    pausedForRetain = false;
  }

  /**
   * For expandable playlists, a return from the background resets the ad loader and acts on the
   * manager's status: EXPANDED starts another expansion, SAVED reloads from file with a one-day
   * age limit, and other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistExpandStatus status = Audio487430_PlaylistManager.getStatus(this);
      if (status == PlaylistExpandStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistExpandStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onDestroy() {
    // Cancels a running track-info fetch before the references are cleared.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    // Clear references to helper objects.
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Reloads the banner into the same container used in onCreate.
    AdLoader.load(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Binds the playback and cache services if not already bound, registers three local receivers,
   * and refreshes the controls; they may show the idle state until the playback connection
   * arrives.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // Player type 0 goes with the bind intent; BIND_AUTO_CREATE creates the service if it is not
      // running.
      Intent intent = new Intent("com.example.sonlikaer.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.example.sonlikaer.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only while its field is null, which onStop restores,
    // so a start never registers twice.
    if (audioServiceReceiver == null) {
      // LocalBroadcastManager only carries broadcasts sent within this process; the filter lists
      // every action AudioServiceReceiver tests for.
      IntentFilter filter = new IntentFilter("com.example.sonlikaer.broadcast.STATE_CHANGED");
      filter.addAction("com.example.sonlikaer.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.example.sonlikaer.broadcast.POSITION_CHANGED");
      filter.addAction("com.example.sonlikaer.broadcast.TRACK_CHANGED");
      filter.addAction("com.example.sonlikaer.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.sonlikaer.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.example.sonlikaer.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Receives the manager's answers to LOAD, EXPAND and SAVE requests.
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.example.sonlikaer.Audio487430.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.example.sonlikaer.Audio487430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.example.sonlikaer.Audio487430.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.example.sonlikaer.Audio487430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.example.sonlikaer.Audio487430.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updateServiceState();
  }

  /**
   * Rebuilds the seek bar, times, title and play or pause button from the service. The controls
   * are live only when the service holds a matching playlist; otherwise everything returns to the
   * idle state and the list is redrawn.
   */
  private void updateServiceState() {
    // Looked up each time because onStop clears the field.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // Max is the duration and progress the position, both in the service's units, so a
          // duration of 180,000 with a position of 90,000 puts the thumb in the middle.
          seekBar.setMax(audioService.getDuration());
          // The service's title is used only when no title view is cached yet, the status text is
          // null, or it still holds the no_track placeholder; any other text already shown is
          // kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTitle());
          }
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int total = audioService.getDuration();
          String totalText;
          if (total != -1) {
            totalText = TimeFormatter.format(total);
          } else {
            totalText = "0:00";
          }
          setTotalTimeText(totalText);
          // Starts the per-second refresh loop, which keeps reposting itself while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service plays this playlist; setProgress calls
        // from the refresh loop arrive with fromUser false and do not seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {

          }
        });
        // Passes the service's playing flag; updatePlayPauseButtons also requires a matching
        // playlist.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // The adapter redraws so rows bound to the previous service state are refreshed.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * True when the service holds a playlist matching the activity's, whatever the playback state; a
   * paused or stopped service on this playlist also counts.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Finds the view once and caches it; a missing view makes the call a no-op.
   */
  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Records the text in statusText before touching the view, so a title set while the view is
   * missing is still saved and restored.
   */
  private void setTrackTitle(String titleText) {
    statusText = titleText;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
   * unbinds both services and unregisters every receiver, so nothing stays connected while
   * stopped.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio487430_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheStateTask != null) {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }
    
    // serviceBinding is reset too, so the next onStart binds again.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are dropped so the next use looks them up again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Hands the activity's playlist to the manager through its static setter, then asks it to write
   * PLAYLIST_FILENAME; the PLAYLIST_SAVED answer needs no handling in the receiver.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.example.sonlikaer.Audio487430.PlaylistManager.action.SAVE", null, this,
    Audio487430_PlaylistManager.class);
    intent.putExtra("com.example.sonlikaer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio487430_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Writes the track-info dialog state, the refresh flags and the status text; onCreate reads the
   * same keys back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A fetch in progress is saved so the restored screen still treats track info as showing.
    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_FROM, pendingTrackItem);
    }
    outState.putString(LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is read from the dialog only while it is showing; otherwise the last
    // stored value is written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_VIEW_Y, trackInfoScrollY);
      }
    }

    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRunning);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * The request code is the sound type passed to requestPermissions; a granted storage permission
   * sets that sound on the parked track. Pending values are cleared afterwards for every code,
   * including those handed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST_NUM: {
        // An empty result array counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case NOTIFICATION_PERMISSION_REQUEST_NUM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case ALARM_PERMISSION_REQUEST_NUM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Sets a sound after checking storage permission. With permission, the type maps to its
   * RingtoneManager constant and is applied at once; without it, the request is explained first in
   * a confirm dialog or asked right away, with type and track parked until
   * onRequestPermissionsResult.
   */
  private void setSoundWithPermission(int type, int nTrackIndex) {
    pendingPermissionType = type;
    pendingPermissionTrack = nTrackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // The rationale is due after an earlier denial; OK then asks, and Cancel, other buttons or
      // dismissal drop the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                // Uses the parked type as request code, so the result handler knows which sound to
                // set.
                ActivityCompat.requestPermissions(Audio487430.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                break;

              default:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // Type 1 is ringtone, 2 notification, 3 alarm; any other value sets nothing but still clears
      // the pending fields.
      switch (type) {
        case RINGTONE_PERMISSION_REQUEST_NUM: {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case NOTIFICATION_PERMISSION_REQUEST_NUM: {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case ALARM_PERMISSION_REQUEST_NUM: {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Explains, then opens the system screen where this package can be allowed to change system
   * settings; the parked request continues in onActivityResult when that screen returns.
   */
  private void requestWriteSettingsPermission(int type, int nTrackIndex) {
    pendingPermissionType = type;
    pendingPermissionTrack = nTrackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            break;

          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI opens the settings page for this app rather than the list of all
            // apps.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
            break;

          default:
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    });
  }

  /**
   * Before API 23 (M) there is no per-app check here and true is returned.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Returning from the settings screen re-checks the grant; with it, the parked request goes on to
   * the storage permission check, and without it the request is dropped.
   */
  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Assumes telephony when the manager is unavailable; only a phone type of PHONE_TYPE_NONE
   * returns false. The ringtone option is hidden and refused without it.
   */
  private boolean hasTelephony() {
    boolean bHasTelephony = true;
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      int phoneType = tm.getPhoneType();
      bHasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }
    return bHasTelephony;
  }

  /**
   * Marks that the screen is being recreated for a configuration change; onPause clears it again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    pausedForRetain = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Paints the control bar with the toolbar swatch unless it is -1, then re-tints the controls
   * with the title color as accent.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatch, int titleTextColor) {
    if (toolbarSwatch != -1) {
      toolbarColor = toolbarSwatch;
      LinearLayout controlBar = findViewById(R.id.music_controls);
      if (controlBar != null) {
        controlBar.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(titleTextColor);
  }

  /**
   * An explicit accent is used as is, while -1 derives a contrasting color from the toolbar theme,
   * or keeps the current accent when no toolbar theme is set. The secondary color blends the
   * toolbar theme with the accent, or equals it. As an int, -1 is also opaque white, so that color
   * always takes the derived path.
   */
  private void applyThemeColors(int newAccentColor) {
    if (newAccentColor == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeValue(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        newAccentColor = ThemeUtils.contrastColor(ThemeUtils.resolveTheme(this, toolbarTheme));
        accentColor = newAccentColor;
      }
    } else {
      accentColor = newAccentColor;
    }

    secondaryColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveThemeValue(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.blendColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
    }

    // Update to new accent color

    ImageView image = findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    image = findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView text = findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(accentColor);
    }

    text = findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(accentColor);
    }

    image = findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    image = findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    image = findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    image = findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    text = findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(accentColor);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Shows an indeterminate spinner in place of the refresh icon; if the menu item does not exist
   * yet, progressRunning remembers the request for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
      progressRunning = false;
    } else {
      progressRunning = true;
    }
  }

  /**
   * Restores the refresh icon and drops any remembered request.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressRunning = false;
  }

  /**
   * Item whose details are being fetched; non-null means a fetch is under way, and it is saved and
   * restored across recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * Running fetch task, cancelled when the progress dialog is cancelled or the screen is
   * destroyed.
   */
  TrackInfoTask currentTask;

  /**
   * Ignores empty text; creates the toast once and reuses it, so each call replaces the text
   * shown.
   */
  private void showToast(String toastText) {
    if (toastText != null && toastText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /**
   * Builds the two managed dialogs: the info dialog around an inflated view kept in trackInfoView,
   * and an indeterminate progress dialog whose cancel stops the fetch. onPrepareDialog fills in
   * the content.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case TRACK_INFO_DIALOG:
        // Track info dialog
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Closing by OK or back clears the flag, so a later recreation does not reopen the
                // dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });

        dialog = builder.create();
        break;

      case PROGRESS_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // removeDialog drops the cached instance, so the next showDialog builds a fresh one
            // and onPrepareDialog starts a new fetch.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingTrackItem = null;
              removeDialog(PROGRESS_DIALOG);
            }
          }
        });
        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * For the info dialog, fills each section from the trackInfo fields; for the progress dialog,
   * starts the fetch that produces those fields, every time the dialog is shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case TRACK_INFO_DIALOG:
        // Nothing is filled unless the flag is set and the view exists.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;
          View heading;
          View line;

          textView = trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            String text;
            // An empty title falls back to the track_has_no_title string.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              text = trackInfoTitle;
            } else {
              text = getString(R.string.track_has_no_title);
            }
            textView.setText(text);
          }

          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          textView = trackInfoView.findViewById(R.id.artist_text);
          // Each optional section shows its heading, divider and text together or hides all three
          // with GONE so no gap remains; artist, album, year, live-stream details and description
          // all follow this pattern.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // Posted so the scroll happens after the new text is laid out; the offset comes from
              // the bundle, or is 0 after a new fetch.
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case PROGRESS_DIALOG:
        // Live streams get a status fetch unless their URL equals lastBadHtml, in which case empty
        // info is shown at once; other items get tag metadata from a packaged asset or from their
        // URL.
        final AudioItem mediaItem = pendingTrackItem;
        if (mediaItem != null) {
          if (mediaItem.streamType.isLive()) {
            if (isNewBadHtml(mediaItem.url)) {
              pendingTrackItem = mediaItem;
              // currentTask is set so cancelling the progress dialog can stop this fetch.
              MetadataFetchTask task = new MetadataFetchTask(new TrackInfoPlaybackListener(this, mediaItem));
              currentTask = task;
              task.execute(mediaItem.url);
            } else {
              showTrackInfo(mediaItem, TrackInfo.empty());
            }
          } else {
            pendingTrackItem = mediaItem;
            // The callback clears the task fields at once and posts all dialog work to the
            // main-thread handler.
            AudioMetadataCallback callback = new AudioMetadataCallback() {
              @Override
              public void audioMetadataCallback(final Metadata metadata) {
                currentTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(PROGRESS_DIALOG);

                      // The metadata name is added after a blank line: title Track 1 with name
                      // Intro becomes Track 1, two line separators, then Intro. Null metadata
                      // blanks artist, album and year.
                      String newTitle = mediaItem.title;
                      if (metadata != null) {
                        String name = metadata.getName();
                        if (name != null && name.length() > 0) {
                          String separator = System.getProperty("line.separator");
                          newTitle = mediaItem.title + separator + separator + name;
                        }
                        trackInfoArtist = metadata.getArtist();
                        trackInfoAlbum = metadata.getAlbum();
                        trackInfoYear = metadata.getYear();
                      } else {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                      }
                      trackInfoTitle = newTitle;
                      // Tag metadata has no live-stream details, so that section is cleared; the
                      // description comes from the playlist item.
                      trackInfoShoutcast = "";
                      trackInfoDescription = mediaItem.description;

                      // A new fetch opens the dialog at the top.
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(TRACK_INFO_DIALOG);
                    }
                  });
                }
              }
            };
            // Packaged tracks are read from the app's assets with the playlist folder prefixed
            // when set, so folder sounds and URL a.mp3 give sounds/a.mp3.
            if (mediaItem.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(callback);
              currentTask = task;
              try {
                String assetPath = mediaItem.url;
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                  assetPath = folder + "/" + assetPath;
                }
                // openFd gives the task a file descriptor for the asset; a missing or compressed
                // asset throws IOException, and empty info is shown instead.
                task.execute(getAssets().openFd(assetPath));
              } catch (IOException e) {
                e.printStackTrace();
                currentTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(mediaItem, TrackInfo.empty());
                    }
                  });
                }
              }
            } else {
              // Remote tracks are fetched by URL with the same callback.
              ShoutcastFetchTask scTask = new ShoutcastFetchTask(callback);
              currentTask = scTask;
              scTask.execute(mediaItem.url);
            }
          }
        } else {
          // With no pending item the progress dialog is removed again from a posted runnable.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(PROGRESS_DIALOG);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * True while the info dialog should be visible; saved across recreation and cleared when the
   * dialog is closed.
   */
  boolean showingTrackInfo;

  /**
   * Marked volatile so a write from any thread is seen by the UI thread that reads it in
   * isNewBadHtml.
   */
  volatile String lastBadHtml;

  /**
   * Text for each info dialog section; empty strings hide that section. Filled by the fetch
   * callbacks and saved in onSaveInstanceState.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the info dialog, restored after recreation and reset to 0 for each
   * new fetch.
   */
  int trackInfoScrollY;

  /**
   * Root of the inflated info layout, set in onCreateDialog.
   */
  private View trackInfoView;

  /**
   * True for any non-null URL other than the stored one; a null URL gives false, so a live item
   * without a URL skips the fetch.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Fills the info fields for a live stream. Real metadata, meaning anything other than the shared
   * TrackInfo.empty() instance, adds the stream name under the title and builds a five-line status
   * block; otherwise only the item title is kept and the block is empty. Artist, album and year
   * are always cleared and the description comes from the item.
   */
  private void setShoutcastTrackInfo(AudioItem mediaItem, TrackInfo metadata) {
    String shoutcastDescription;
    if (metadata != null && metadata != TrackInfo.empty()) {
      String separator = System.getProperty("line.separator");
      if (metadata.getName().length() > 0) {
        trackInfoTitle = mediaItem.title + separator + separator + metadata.getName();
      } else {
        trackInfoTitle = mediaItem.title;
      }
      // Lines are online or offline from a non-zero status, current and unique listeners, peak
      // listeners, maximum listeners and bitrate, each formatted by its string resource and joined
      // by line separators.
      shoutcastDescription = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
              metadata.currentListeners, metadata.uniqueListeners))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    } else {
      trackInfoTitle = mediaItem.title;
      shoutcastDescription = "";
    }
    trackInfoShoutcast = shoutcastDescription;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = mediaItem.description;
  }

  /**
   * Entry point for a finished live-stream fetch, the empty case included: the task fields are
   * cleared at once, and the dialog swap runs on the main-thread handler.
   */
  void showTrackInfo(final AudioItem mediaItem, final TrackInfo metadata) {
    currentTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog goes before the info dialog is shown, so the two never stack.
          removeDialog(PROGRESS_DIALOG);
          setShoutcastTrackInfo(mediaItem, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewBadHtml(mediaItem.url);
        }
      });
    }
  }

  /**
   * Routes control bar taps. Play hands the activity's playlist to the service and starts at its
   * current index; pause and stop go straight to the service. Previous and next move only the list
   * selection while the service is on another playlist, and act on the service otherwise.
   */
  @Override
  public void onClick(View view) {
    Intent intent;

    if (view != null) {
      int viewId = view.getId();

      switch (viewId) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Without a playlist, index 0 is sent.
            int trackIndex = playlist != null ? playlist.currentIndex() : 0;
            intent.putExtra("com.example.sonlikaer.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.example.sonlikaer.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case R.id.stop:
          if (audioService != null) {
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case R.id.indicator_shuffle:
          Playlist.ShuffleMode shuffle = getShuffleMode();
          // Toggles between the two modes and announces the new one.
          if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat:
          Playlist.RepeatMode repeat = getRepeatMode();
          // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
          // each new mode.
          switch (repeat) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;

            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;

            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
          }
          break;

        case R.id.prev:
          // The service is not on this list, so only the highlighted item moves and the list
          // redraws; no audio starts.
          if (!isPlayingCurrentPlaylist()) {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          } else {
            intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case R.id.next:
          if (!isPlayingCurrentPlaylist()) {
            if (playlist != null) {
              playlist.advance(Playlist.AdvanceTrigger.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          } else {
            intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
      }
    }
  }

  /**
   * The item id is the track index given to the menu when it was built, and the group id picks the
   * action; every listed group returns true even when its checks stop it, while unknown groups and
   * id -1 go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        // Sound actions check the write-settings grant first, then setSoundWithPermission checks
        // storage permission; a disabled sound type does nothing.
        case RINGTONE_PERMISSION_REQUEST:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(RINGTONE_PERMISSION_REQUEST_NUM, id);
            } else {
              requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_NUM, id);
            }
          }
          break;

        case NOTIFICATION_PERMISSION_REQUEST:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST_NUM, id);
            } else {
              requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_NUM, id);
            }
          }
          break;

        case ALARM_PERMISSION_REQUEST:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(ALARM_PERMISSION_REQUEST_NUM, id);
            } else {
              requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_NUM, id);
            }
          }
          break;

        case 4:
          // Share
          if (shareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem mediaItem = playlist.getItem(id);
              if (mediaItem != null) {
                String shareText = buildShareText(mediaItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, StringResolver.resolve(this, activityIndex));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        case 6:
          // Track info
          if (playlist != null) {
            AudioItem mediaItem = playlist.getItem(id);
            if (mediaItem != null) {
              // Parks the item and shows the progress dialog, whose onPrepareDialog starts the
              // fetch.
              pendingTrackItem = mediaItem;
              showDialog(PROGRESS_DIALOG);
            }
          }
          break;

        case 11:
          // Download and play when cached
          if (playlist != null) {
            final AudioItem mediaItem = playlist.getItem(id);
            // Only cacheable, non-live items can be downloaded.
            if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.streamType.isLive()) {
              // The play request the cache service fires after the download is wrapped as a
              // PendingIntent. Fresh request codes from IdGenerator keep each download's
              // PendingIntent distinct, since intents differing only in extras would otherwise
              // share one PendingIntent.
              int notificationId = IdGenerator.next();
              Playlist p = playlist;
              String itemTitle = mediaItem.title;
              Intent notificationIntent = new Intent("com.example.sonlikaer.audio.action.PLAY", null, this,
                  AudioService.class);
              notificationIntent.putExtra("com.example.sonlikaer.extra.TRACK_INDEX", id);
              notificationIntent.putExtra("com.example.sonlikaer.extra.PLAYER_TYPE", 0);
              if (p != null) {
                notificationIntent.putExtra("com.example.sonlikaer.extra.PLAYLIST_ID", p.playlistId);
              }
              notificationIntent.putExtra("com.example.sonlikaer.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio487430_PlaylistManager.getActionPrefix());
              if (itemTitle != null && !itemTitle.isEmpty()) {
                notificationIntent.putExtra("com.example.sonlikaer.extra.TITLE", itemTitle);
              }
              // Also attaches a PendingIntent for the manager's load request on PLAYLIST_FILENAME.
              Intent playlistIntent = Audio487430_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              notificationIntent.putExtra("com.example.sonlikaer.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
              PendingIntent playbackIntent = PendingIntent.getService(this, notificationId, notificationIntent, 0);
              if (playbackIntent != null) {
                // A bound cache service is called directly; otherwise the same request goes out as
                // a DOWNLOAD intent with the autoplay extras.
                if (audioCacheService != null) {
                  audioCacheService.download(mediaItem.url, false, true, playbackIntent);
                } else {
                  Intent downloadIntent = new Intent("com.cyrobex.madani.sonlikaer.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI", mediaItem.url);
                  downloadIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.AUTOPLAY_INTENT", playbackIntent);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
          }
          break;

        case 12:
          // Download
          if (playlist != null) {
            final AudioItem mediaItem = playlist.getItem(id);
            if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.streamType.isLive()) {
              if (audioCacheService != null) {
                // Download without playback; the unbound path sends AUTOPLAY false.
                audioCacheService.downloadDefault(mediaItem.url);
              } else {
                Intent downloadIntent = new Intent("com.cyrobex.madani.sonlikaer.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI", mediaItem.url);
                downloadIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;

        case 13:
          // Cancel a queued or running download
          if (playlist != null && audioCacheService != null) {
            final AudioItem mediaItem = playlist.getItem(id);
            if (mediaItem != null) {
              AudioCacheService cacheService = audioCacheService;
              String url = mediaItem.url;
              // Cancels only entries in QUEUED or DOWNLOADING state; the timestamp and current
              // cache file name go with the request to the downloader.
              if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                CacheItem.CacheState cacheState = cacheService.cacheMap.getItem(url).state;
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                  Intent cancelIntent = new Intent("com.cyrobex.madani.sonlikaer.FileDownloader.action.CANCEL", null,
                      cacheService.getApplicationContext(), FileDownloader.class);
                  cancelIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI", url);
                  cancelIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.TIMESTAMP", System.currentTimeMillis());
                  cancelIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.AUDIO_CACHE_FILENAME",
                      cacheService.currentFile);
                  cacheService.startService(cancelIntent);
                }
              }
            }
          }
          break;

        case 14:
        case 15:
          // Both groups play the chosen track through playTrack.
          playTrack(id);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case 16:
          // Only worry about this track if we are playing the current playlist
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(id)) {
            // Applies only when the service holds this playlist and the track can play; startIndex
            // and auto-play are reset before the pause intent.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(action);
          }
          break;

        case 17:
          // Only worry about this track if we are playing the current playlist
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(id)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(action);
          }
          break;

        case 18:
          // Restart the track from the beginning
          if (audioService != null && playlist != null) {
            // On this playlist, playback seeks to 0 and the saved cache progress is reset; on
            // another playlist only the saved progress is reset. The list redraws only when one of
            // these ran.
            boolean handled = false;
            if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(id)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.updateProgress(playlist.getUrl(id), 0);
              }
              handled = true;
            } else if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUrl(id), 0);
              handled = true;
            }
            if (handled) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case 19:
          // Delete the cached file
          if (playlist != null) {
            final AudioItem mediaItem = playlist.getItem(id);
            if (mediaItem != null) {
              // Direct call when bound, DELETE intent otherwise.
              if (audioCacheService != null) {
                audioCacheService.delete(mediaItem.url);
              } else {
                Intent deleteIntent = new Intent("com.cyrobex.madani.sonlikaer.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI", mediaItem.url);
                startService(deleteIntent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item, and
   * telephony for ringtones, showing a toast for the first failure; when all pass,
   * SetRingtoneService receives the item, its folder and the RingtoneManager type.
   */
  private void setAsSound(final int nTrackIndex, final int nType) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(nType)), Toast.LENGTH_LONG).show();
    } else {
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
        final AudioItem mediaItem;
        if (playlist.isValidIndex(nTrackIndex)) {
          mediaItem = playlist.getItem(nTrackIndex);
        } else {
          mediaItem = null;
        }
        if (mediaItem == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (mediaItem.streamType.isLive()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(nType)), Toast.LENGTH_LONG).show();
        } else {
          if (!hasTelephony() && nType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.example.sonlikaer.SetRingtoneService.AUDIO_ITEM", mediaItem);
            intent.putExtra("com.example.sonlikaer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.example.sonlikaer.SetRingtoneService.RINGTONE_TYPE", nType);
            startService(intent);
          }
        }
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for messages; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int nType) {
    int nStringId;
    switch (nType) {
      case RingtoneManager.TYPE_RINGTONE:
        nStringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nStringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nStringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + nType);
    }
    return getString(nStringId);
  }

  /**
   * Tapping a row plays it; negative indices are ignored.
   */
  @Override
  public void onItemClick(int nIndex) {
    if (nIndex < 0) {
      return;
    }
    playTrack(nIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for a valid index: track info only when the item exists, ringtone
   * only with telephony, and notification, alarm and share when enabled. Each entry uses the track
   * index as item id, which onContextItemSelected reads back.
   */
  @Override
  public void populateContextMenu(ContextMenu menu, int nIndex) {
    if (playlist != null && playlist.isValidIndex(nIndex)) {
      AudioItem t = playlist.getItem(nIndex);
      if (t != null) {
        String itemTitle = t.title;
        menu.setHeaderTitle(itemTitle);
        menu.add(6, nIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(RINGTONE_PERMISSION_REQUEST, nIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(NOTIFICATION_PERMISSION_REQUEST, nIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(ALARM_PERMISSION_REQUEST, nIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, nIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Selects the index in the activity playlist and, when the adapter's playlist has an item there
   * and the service is connected, hands the playlist to the service and sends a play intent for
   * that index.
   */
  private void playTrack(int nIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(nIndex);
    }
    // Only play the track if the adapter has an item at that index.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem t = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(nIndex) : null) : null;
    if (t != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent action = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      action.putExtra("com.example.sonlikaer.extra.TRACK_INDEX", nIndex);
      startService(action);
      // Dropping the cached title view makes the next setTrackTitle look it up again.
      trackTitleView = null;

      // If not bound, the play intent itself is used to bind again; otherwise the controls refresh
      // straight away.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(action, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateServiceState();
      }
    }
  }

  // Hands the given playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no playlist in the service the new one is handed over as is; otherwise the selection
    // and player state are carried across first.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        // The activity's playlist counts as the same as the service's when it is the same object
        // or every listed field is equal.
        boolean same = true;
        Playlist current = playlist;
        if (current != servicePlaylist) {
          if (current != null) {
            if (!ObjectUtils.equal(servicePlaylist.title, current.title)
                || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                || !ObjectUtils.equal(servicePlaylist.sourceUrl, current.sourceUrl)
                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                || !ObjectUtils.equal(servicePlaylist.type, current.type)
                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                || !ObjectUtils.equal(servicePlaylist.className, current.className)
                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
              same = false;
            }
          } else {
            same = false;
          }
        }
        if (!same) {
          // When they differ and the service's playlist does not match the new one, the service
          // keeps its own playlist and nothing is handed over.
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's own index is kept when its item is the one playing; otherwise the
          // playing item is searched in the new list, first by equality and then by URL ignoring
          // case. A playing item found only by URL at position 5 makes 5 current; the index is set
          // only when isValidIndex accepts it.
          int index = servicePlaylist.currentIndex();
          if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            index = -1;
            if (currentItem != null) {
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++) {
                  if (currentItem.equals(newPlaylist.items.get(i))) {
                    index = i;
                    break;
                  }
                }
              }
              if (index == -1) {
                String url = currentItem.url;
                if (newPlaylist.items != null && url != null) {
                  int size = newPlaylist.items.size();
                  for (int i = 0; i < size; i++) {
                    if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's current playback state before the handover.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * True only with a cache service and a non-empty path whose file exists.
   */
  private boolean isCachedFileAvailable(String filePath) {
    return audioCacheService != null && filePath != null && filePath.length() > 0
        && new File(filePath).exists();
  }

  /**
   * Set in onCreate for a fresh start not from the notification; consumed by the first auto-play.
   */
  private boolean autoPlayOnStart;
  private boolean pausedForRetain;
  private MenuItem refreshMenuItem;
  /**
   * True when a spinner was requested but could not be shown yet; saved across recreation.
   */
  private boolean progressRunning;
  /**
   * True when the playlist comes from the manager rather than from bundled arrays.
   */
  private boolean playlistExpandable;
  /**
   * Whether the refresh action stays in the options menu.
   */
  private boolean needRefreshAction;
  /**
   * Bound flags set by the connection callbacks and cleared on unbind or disconnect.
   */
  private boolean serviceBound = false;
  private boolean cacheServiceBound;
  /**
   * The playlist shown in the list; replaced by the service's instance on a match or by a manager
   * broadcast.
   */
  private Playlist playlist;
  private CacheStateUpdateTask cacheStateTask;

  /**
   * Reconciles each track's cache entry with storage and playback on a worker thread: entries
   * whose files vanished are cleared, finished downloads get their cached flag, queued ones start
   * when the network allows, and only the service's current item keeps a playing, streaming or
   * paused state. It returns whether anything changed, which makes onPostExecute redraw the list.
   */
  final class CacheStateUpdateTask extends AsyncTask
  {
    @Override
    protected final void onCancelled() {}

    @Override
    protected final Object doInBackground(Object[] args) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        String state = Environment.getExternalStorageState();
        // Mounted read-only storage counts too, as the checks only test that files exist.
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        boolean downloadAllowed = NetworkChecker.isAllowed();
        if (activity.audioService != null) {
          boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem playingItem;
          if (playingThisPlaylist) {
            playingItem = activity.audioService.getCurrentItem();
          } else {
            // When another playlist is playing, a placeholder item stands in for the playing item.
            playingItem = AudioItem.placeholder();
          }
          int size = activity.playlist.size();

          for (int i = 0; ((i < size) && (!isCancelled())); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;

              boolean isPlayingItem;
              // Compared after AudioItem.normalizeUrl and ignoring case.
              if (playingItem != null && item.url != null && playingItem.url != null) {
                String nextItemUrl = AudioItem.normalizeUrl(item.url);
                String playingItemUrl = AudioItem.normalizeUrl(playingItem.url);
                isPlayingItem = nextItemUrl.equalsIgnoreCase(playingItemUrl);
              } else {
                isPlayingItem = false;
              }

              if (activity.audioCacheService.isAvailable(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // Items marked keepCached lose the flag when storage is unavailable or the file is
                // gone.
                if (cacheItem.keepCached) {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                    // Cache file is missing or storage is not accessible, so update state
                    activity.audioCacheService.setCachedFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A finished download gets the cached flag when its file exists, or falls back
                  // to NONE when it does not; either way the list must redraw.
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    activity.audioCacheService.setCachedFlag(url, true);
                  } else {
                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState currentState = cacheItem.state;
                // Queued downloads start when NetworkChecker allows, for cacheable non-live items
                // only.
                if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.streamType.isLive()) {
                    activity.audioCacheService.downloadDefault(item.url);
                  }
                } else if ((currentState == CacheItem.CacheState.PLAYING
                    || currentState == CacheItem.CacheState.STREAMING)
                    && (!playingThisPlaylist || !isPlayingItem)) {
                  // Update state from playing to stopped if the item is not the current one.
                  activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current item gets STREAMING or PLAYING while playing, PAUSED while paused, and
              // is left alone otherwise.
              if (playingThisPlaylist && isPlayingItem) {
                CacheItem.CacheState stateToUse;

                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    stateToUse = CacheItem.CacheState.STREAMING;
                  } else {
                    stateToUse = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  stateToUse = CacheItem.CacheState.PAUSED;
                }
                else {
                  continue;
                }
                activity.audioCacheService.updateStatus(url, stateToUse);
                changed = true;
              }
            }
          }
        } else {
          // Without a playback service only the file checks run: kept items with files present are
          // skipped, and finished downloads are flagged or reset.
          int size = activity.playlist.size();
          for (int i = 0; ((i < size) && (!isCancelled())); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.audioCacheService.isAvailable(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.keepCached) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    continue;
                  }
                  activity.audioCacheService.setCachedFlag(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    activity.audioCacheService.setCachedFlag(url, true);
                  } else {
                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onPostExecute(Object bResult) {
      // The Boolean from doInBackground; a cancelled task or an unchanged result leaves the list
      // alone.
      Boolean changed = (Boolean)bResult;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * Owning activity, set before execute; every read in doInBackground goes through it.
     */
    Audio487430 activity;
  }

  /**
   * Zeroes the seek bar and elapsed time, looking the bar up again if onStop cleared it.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Exactly one of play and pause is visible: pause only when playing and the service holds this
   * playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Posts the first blink after the controller's delay; the blinking flag prevents posting a
   * second chain.
   */
  private void startBlinking() {
    if (blinkController != null) {
      if (!blinkController.blinking) {
        blinkController.handler.postDelayed(blinkController.blinkRunnable, blinkController.delayMillis);
        blinkController.blinking = true;
      }
    }
  }

  /**
   * Removes queued blinks and shows the time again; does nothing until the time view has been
   * looked up.
   */
  private void stopBlinking() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.handler.removeCallbacks(blinkController.blinkRunnable);
      blinkController.blinking = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Updates the control bar from playback service broadcasts, but only while the service holds
   * this playlist, so broadcasts about other playlists are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      String text;
      if ("com.example.sonlikaer.broadcast.STATE_CHANGED".equals(action)) {
        String newState = intent.getStringExtra("com.example.sonlikaer.extra.STATE");
        // The state arrives as an enum name string and is converted with valueOf.
        switch (AudioService.PlaybackState.valueOf(newState)) {
          // Preparing shows the new title and the pause button and zeroes the position before
          // audio starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            // Playing does a full refresh, which also restarts the per-second loop.
            updateServiceState();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // Blanks a real title on stop but leaves the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Every state change redraws the list so row states follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.example.sonlikaer.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Position pushed by the service; 0 when the extra is missing.
          int seekPos = intent.getIntExtra("com.example.sonlikaer.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        }
      } else if ("com.example.sonlikaer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        text = intent.getStringExtra("com.example.sonlikaer.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the placeholder; while stopped with a real title showing, the new
        // text is replaced by an empty string.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          // Don't let the title change if we are in between tracks
          text = "";
        }
        setTrackTitle(text);
      } else if (!"com.example.sonlikaer.broadcast.TRACK_CHANGED".equals(action)
          && "com.example.sonlikaer.broadcast.ERROR".equals(action)) {
        // Error messages replace the title; TRACK_CHANGED broadcasts reach no branch here.
        String errorMessage = intent.getStringExtra("com.example.sonlikaer.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Applies the manager's results. Loaded and expanded playlists replace the activity's playlist,
   * keep the persisted modes, and go to the service when it had none or a matching one; a load
   * miss starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      PlaylistExpandStatus status;
      if ("com.example.sonlikaer.Audio487430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the old playlist before it is replaced.
        boolean matches = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        // Save the old playlist's repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist p = Audio487430_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Runs before the adapter refresh, so any auto-play in refreshPlaylistAdapter compares
          // against the updated service playlist.
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();

          // Writes the loaded playlist back, carrying the current modes into the file.
          savePlaylist();

          if (matches) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateServiceState();

          if (audioService != null) {
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }
        }
      } else if ("com.example.sonlikaer.Audio487430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist, so a full expansion is started.
        expandPlaylist();
      } else if ("com.example.sonlikaer.Audio487430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean matches = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        // Save the old playlist's repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist p = Audio487430_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();

          if (matches) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshAnimation();
      } else if ("com.example.sonlikaer.Audio487430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Don't need to do anything
      } else if ("com.example.sonlikaer.Audio487430.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.example.sonlikaer.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          status = PlaylistExpandStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              // Don't need to do anything
              break;
            case ERROR_EXPANDING:
              // Cancel the refresh
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Registered for the ringtone service's success and error broadcasts; neither changes the
   * screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.sonlikaer.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Don't need to do anything at the moment.
      } else if ("com.example.sonlikaer.SetRingtoneService.ERROR".equals(action)) {
        // Don't need to do anything at the moment.
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

}
