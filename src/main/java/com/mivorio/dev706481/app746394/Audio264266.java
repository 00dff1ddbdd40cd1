/*
 * Drives an audio player screen that lists a playlist in a RecyclerView and shows transport, seek,
 * shuffle and repeat controls. Playback commands go as startService intents to a bound
 * AudioService, and the screen follows the player through its state, position, now-playing text
 * and error broadcasts. onStart binds the audio and cache services and registers receivers for
 * player, ringtone and playlist-manager broadcasts, and onStop undoes each of these, so service
 * fields, receivers and cached views are meaningful only between the two calls. The playlist is
 * either built at once from array resources or, when expandable, loaded, expanded and saved by
 * Audio264266_PlaylistManager, whose broadcasts swap the new list in and align it with the
 * service's current track. Context menu actions set a track as ringtone, notification or alarm
 * sound behind write-settings and storage permission steps, share a text line, drive the cache
 * service, or open a track info dialog filled by a background loader.
 */
package com.mivorio.dev706481.app746394;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for every control button, and as the track list adapter's
 * selection and context menu listener, so taps and long presses on rows come back into
 * onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio264266 extends MivorioActivity implements View.OnClickListener,
    TrackListAdapter.TrackSelectListener,
    TrackListAdapter.TrackContextMenuListener {
  /**
   * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog flow: PROGRESS_TRACK_INFO
   * starts a lookup when prepared, and SHOW_TRACK_INFO displays the fields that lookup filled.
   */
  static final int SHOW_TRACK_INFO = 2;
  static final int PROGRESS_TRACK_INFO = 3;
  /**
   * Request codes for the storage permission request; each one also picks the RingtoneManager type
   * once permission is granted, both in ensureStoragePermission and in onRequestPermissionsResult.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_ALARM = 3;
  /**
   * Name of the shared preferences file that keeps REPEAT_MODE and PLAYLIST_MODE across launches;
   * the list scroll row and playback state go to getPreferences instead.
   */
  private static final String PREF_IDENTIFIER = "com.mivorio.dev706481.app746394.AudioActivity";
  /**
   * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
   * onActivityResult matches it to resume a waiting ringtone request.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
  private static boolean firstRun = true;
  /**
   * Static, so one checker serves every instance of this screen; isParentReachable asks it with
   * the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Resource id of the app name, looked up once in onCreate while still -1; its text is shared
   * when no track label can be built.
   */
  int appNameId = -1;
  private int toolbarColor;
  // Permission request recovery info
  private int pendingRequestCode = -1;
  /**
   * A value of -1 in these two fields means no ringtone request is waiting; onActivityResult
   * resumes only when both differ from -1, and every end of the flow resets them.
   */
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;
  /**
   * Last text passed to setTrackTitle; it is saved with the instance state, restored into the
   * title view in onCreate, and compared with the no_track string when the player stops.
   */
  private String statusText;
  /**
   * One Toast is reused so that a new message replaces the text shown instead of queuing another
   * toast.
   */
  private Toast toast = null;
  /**
   * Colour of controls in their on state, set by applyToolbarTheme; iconColor is the off colour of
   * the shuffle and repeat indicators.
   */
  private int activeColor = 0xDFFFFFFF;
  private int iconColor = 0xDFFFFFFF;
  /**
   * Root view of the info dialog, inflated in onCreateDialog and filled from the trackInfo fields
   * in onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's scroll view; saved in onSaveInstanceState while the
   * dialog shows and reapplied after the dialog is laid out.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the dialog's content, written by applyTrackInfo; a null or empty
   * value hides that row's heading, divider and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; saved as a parcelable so a recreated screen knows a lookup
   * was cut off, and cleared once a result arrives or the lookup is cancelled.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running loader, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * Both receivers are non-null only between onStart and onStop, which creates, registers,
   * unregisters and clears them.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Address of the last live stream whose lookup gave no info; isNewInfoUrl compares against it so
   * that stream is not queried again, and it survives recreation under its bundle key.
   */
  volatile String lastFailedInfoUrl;
  /**
   * True when the track resources describe a list that the playlist manager must expand; it
   * decides whether onRestart reloads and onStop saves the list.
   */
  private boolean playlistExpandable;
  /**
   * Cancelled and cleared in onStop so it does not keep working on the list after the screen
   * stops.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * When true, the next service connection or playlist view refresh starts playback from track 0
   * and then clears it; onCreate sets it false.
   */
  private boolean resumeProgress;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh option kept only when needRefresh; null means the menu is not built yet or has no
   * refresh item, and showRefreshAction then only sets startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that refresh progress should start once the menu exists; onCreateOptionsMenu checks
   * it and showRefreshAction clears it when it animates.
   */
  private boolean startProgressWhenReady;
  /**
   * Set when bindService has been called for the player, so onStart does not bind twice before
   * onServiceConnected arrives and onStop still unbinds.
   */
  private boolean serviceBindRequested = false;
  /**
   * Whether the options menu keeps its refresh item; saved and restored with the instance state.
   */
  private boolean needRefresh;
  /**
   * Tracks the cache service connection, set on connect and cleared on disconnect.
   */
  private boolean cacheBound;
  /**
   * These flags gate both building and handling each context menu entry and the share action in
   * the options menu.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  // Shared data
  boolean showingTrackInfo;
  /**
   * List shown by this screen; it may be the same object the service holds, after
   * onServiceConnected adopts the service's list.
   */
  private Playlist playlist;
  private CacheStore cacheStatusRecord;
  /**
   * Service references are filled by the connection callbacks, so any method may run while they
   * are still null and must check them.
   */
  private AudioCacheService audioCacheService;
  private AudioService audioService;
  private AudioServiceReceiver serviceReceiver;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop for the player service.
   */
  private boolean serviceBound = false;
  /**
   * Which visibility the next blink tick applies to the current time text.
   */
  private boolean blinkOn = false;
  /**
   * Posts dialog changes to the UI thread's queue after loaders report and after prepare steps
   * finish.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, read once in onCreate, or -1 when no display is returned.
   */
  private int displayRotation = -1;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Player connection: once bound it takes the service, refreshes the controls and reconciles the
   * service's list with this screen's.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder carries the service instance, cast back to AudioService so this screen can call
      // it directly.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      serviceBound = true;
      // The seek bar can only show duration and position once the service is known.
      refreshSeekBar();
      // A service already paused at bind time starts the blink, as a Paused broadcast would have
      // done.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      // Reconciles lists: an empty service takes ours, a service holding the same list keeps its
      // own order and ours adopts it, and a service on another list is left alone.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0) {
          // Service is not playing any playlist so set it with ours
          audioService.setPlaylist(playlist);
          // Every hand-over of a list in this class zeroes retryCount and turns auto resume off,
          // so earlier retries do not carry over.
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        } else if (playlist.isSameAs(serviceList)) {
          // The service playlist is playing our list
          // If the service list has been reordered, we want that order
          playlist = serviceList;
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
          // And be sure the list view is refreshed
          TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }
        // A pending resume from onCreate or a reload plays track 0 once the service is there.
        if (resumeProgress) {
          playTrackAt(0);
          resumeProgress = false;
        }
      }
      // Make sure we show the playback mode and repeat mode (which may have been changed in the options menu before
      // the service was running)
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };
  /**
   * Cache connection: once bound it points the cache service at this screen's cache file.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheBound = true;
      // Each bind selects this screen's own cache file, so the service's records come from the
      // file named for this screen.
      audioCacheService.switchCache("Audio264266_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      // Clears the record reference because it belongs to the connection that just ended.
      cacheStatusRecord = null;
    }
  };
  /**
   * Each tick flips the current time text between visible and invisible, so the time blinks while
   * paused; the Preparing, Stopped and Playing states and onStop stop it.
   */
  private RepeatingTimer blinker = new RepeatingTimer(new Runnable() {
    @Override
    public final void run() {
      // Runs only once the time view has been found by setCurrentTimeText.
      if (currentTimeView != null) {
        // Show the time text, or blank it
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Reschedules itself every second through the seek bar's message queue as long as the service
   * reports playing; once playback ends the chain stops until refreshSeekBar posts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        // A position of -1 means the service has none, and 0:00 is shown in place of a time.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        // Checked after updating, so the last position before a stop is still drawn once.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
        }
      }
    }
  };

  /**
   * Builds the sharing line. Example: title "Intro", artist "Band", year "2001", no album gives
   * "Intro (Band, 2001)". Year alone gives "Intro (2001)". A track with a url has the uri appended
   * after a space. An untitled item uses its uri alone, and a null item gives an empty label. A
   * label that is not empty is passed through the listening_to format.
   */
  private String getTrackLabel(AudioItem item) {
    String trackLabel = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        String trackTitle = item.title;
        String extraInfo = "";
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        // Empty strings count as missing, the same as null, for each of the three parts.
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYearCode = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYearCode) {
          extraInfo = " (";

          // Album leads when present, then artist, then year, each after a comma and space; for
          // example album "Live" and artist "Band" give " (Live, Band)".
          if (hasAlbum) {
            extraInfo += album;
            if (hasArtist) {
              extraInfo += ", " + artist;
            }
            if (hasYearCode) {
              extraInfo += ", " + year;
            }
          }
          else if (hasArtist) {
            extraInfo += artist;
            if (hasYearCode) {
              extraInfo += ", " + year;
            }
          } else {
            extraInfo += year;
          }
          extraInfo += ")";
        }

        trackLabel = trackTitle + extraInfo;
        // Include the address of the track
        if (item.isRemote()) {
          if (trackLabel.length() > 0) {
            trackLabel = trackLabel + " ";
          }
          trackLabel = trackLabel + item.url;
        }
      } else if (item.url != null && item.url.length() > 0) {
        trackLabel = item.url;
      }
    }
    // listening_to wraps the label; the empty result lets callers substitute the app name.
    return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
  }

  /**
   * Runs a ringtone-type action once external storage write permission exists, or asks for it
   * first. trackIndex is the playlist position passed from the context menu. The
   * RingtoneManager type is chosen from requestCode. Both values are kept in pending
   * fields because the answer arrives later in a dialog or in onRequestPermissionsResult.
   */
  private void ensureStoragePermission(int requestCode, int trackIndex) {
    // Stored before any branch, because the rationale dialog's OK button reads pendingRequestCode
    // and onRequestPermissionsResult reads pendingTrackIndex.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    // Where the permission is already held, the ringtone action runs at once and nothing waits on
    // a callback.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and Cancel share this listener, so which tells them apart; any other button
                // counts as a refusal.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The saved request code goes with the request and comes back in
                    // onRequestPermissionsResult, where it picks the ringtone type.
                    ActivityCompat
                        .requestPermissions(Audio264266.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            pendingRequestCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Clear the pending request and track index
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Clear the pending request and track index
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      // Permission has already been granted
      switch (requestCode) {
        // An unknown request code sets nothing here, but the pending values are still cleared
        // below.
        case PERMISSION_REQUEST_RINGTONE:
          setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case PERMISSION_REQUEST_NOTIFICATION:
          setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case PERMISSION_REQUEST_ALARM:
          setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      // Clear the pending values
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved list file; expireMilliseconds travels as the
   * maximum age extra, and the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcasts to PlaylistManagerReceiver.
   */
  private void startPlaylistLoad(long expireMilliseconds) {
    Intent serviceIntent = new Intent(
        "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.action.LOAD", null, this,
        Audio264266_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME",
        "Audio264266_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS",
        expireMilliseconds);
    startService(serviceIntent);
  }

  /**
   * Hands targetList to the service while keeping the service's place in it. If the service holds
   * a different list (by isSameAs), nothing changes. Otherwise the service's current track is
   * located in targetList and made current there, and the player state is copied across. When the
   * service has no list at all, targetList is still handed over.
   */
  private static void syncPlaylist(Audio264266 activity, Playlist targetList) {
    // Does nothing without a bound service or a target list.
    if (activity.audioService != null && targetList != null) {
      Playlist serviceList = activity.audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.resetShuffleSeed();
        // When the service already holds this screen's own list object, its index is left as is
        // and only the player state is copied across.
        boolean syncing = !serviceList.isSameInstance(activity.playlist);
        if (syncing) {
          if (!serviceList.isSameAs(targetList)) {
            // The service is playing another playlist; leave it alone
            return;
          }
          // The service's index is trusted only when the item there is still the item the service
          // is playing.
          int currentListPosition = serviceList.getCurrentIndex();
          AudioItem serviceItem;
          // Otherwise the playing item is searched for in targetList, first as an item and then by
          // url; for example a service playing track B found at index 1 of targetList makes index
          // 1 current there.
          if (currentListPosition == -1 ||
              !AudioItem.isSame(serviceList.getItem(currentListPosition), activity.audioService.getCurrentItem())) {
            serviceItem = activity.audioService.getCurrentItem();
            currentListPosition = serviceItem != null ? targetList.indexOf(serviceItem) : -1;
            if (currentListPosition == -1) {
              // Fall back to matching the track by its address
              currentListPosition = serviceItem != null ? targetList.indexOfUrl(serviceItem.url) : -1;
            }
          }
          // A failed search leaves -1, which is not a valid index, so targetList keeps its own
          // current track.
          if (targetList.isValidIndex(currentListPosition)) {
            targetList.setCurrentIndex(currentListPosition);
          }
        }
        targetList.state = activity.audioService.getState();
      }
      // Reached also when the service had no list, so that service still gets targetList.
      activity.audioService.setPlaylist(targetList);
      activity.audioService.retryCount = 0;
    }
  }

  /**
   * True only when the cache service is bound, the uri is non-empty and the file at the cache path
   * for that uri exists. Static and given the activity so that CacheSyncTask can call it.
   */
  private static boolean isCachedFile(Audio264266 activity, String uri) {
    return activity.audioCacheService != null && uri != null && uri.length() > 0
        && new File(activity.audioCacheService.getPath(uri)).exists();
  }

  @Override
  public void onTrackSelected(int track) {
    // The adapter can report a negative position, which is ignored.
    if (track >= 0) {
      playTrackAt(track);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Set up the menu header
    if (playlist != null && playlist.isValidIndex(position)) {
      // Every entry gets the list position as its item id and the action as its group id, which
      // onContextItemSelected dispatches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
      final AudioItem track = playlist.getItem(position);
      if (track != null) {
        // The info entry is added only for a real item; a null item at a valid position gets the
        // generic title.
        menu.setHeaderTitle(track.title);

        // Group 6: track info
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);

      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Set whether the ringtone menu items are enabled or not
      if (ringtoneMenuEnabled && hasTelephony()) {
        // Ringtone needs a phone radio as well as the flag; notification and alarm need only their
        // flags.
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio264266_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The answer depends on the shared parentChecker and the key "material".
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result code is not used; canWriteSettings is checked afresh because the user may leave
    // the settings screen either way.
    if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
      // Check for permission again
      if (canWriteSettings()) {
        // We've got permission to write settings
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          // We've got a waiting request - continue with it
          ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        // Clear the pending request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands this screen's list to the service and starts it at the list's current index, or
      // at 0 with no list.
      if (id == R.id.play) {
        if (audioService != null) {
          // Set the audioService playlist to ours
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          // The play action and service class come from the bound service, so nothing is sent
          // while it is unbound.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev706481.app746394.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service plays this list, previous goes to the service; otherwise only the local
        // current index moves and the rows redraw to mark it.
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        // Same split as previous: the service skips while it plays this list, else the list
        // advances locally with a manual reason.
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Check saved state
        Playlist.RepeatMode currentMode = getRepeatMode();
        // Each press cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
        // toast for each step.
        switch (currentMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    /*
     * The item IDs carry the list position.
     */
    boolean handled;
    // Context entries use the list position as their item id, as onCreateTrackContextMenu builds
    // them.
    final int position = item.getItemId();

    // -1 cannot be a position, so such items go to the parent unchanged.
    if (position != -1) {
      switch (item.getGroupId()) {
        // Ringtone, notification and alarm pass two gates in order: system write-settings access
        // first, then storage permission, each remembering the position while the user answers.
        case 1: {
          // Set as ringtone
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
            } else {
              // We don't as yet have permission to set the ringtone, alarm, or notification
              // sound, so request permission
              requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
            }
          }
          break;
        }
        case 2: {
          // Set as notification sound
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
            }
          }
          break;
        }
        case 3: {
          // Set as alarm sound
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(PERMISSION_REQUEST_ALARM, position);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
            }
          }
          break;
        }
        case 4: {
          // Share
          if (shareMenuEnabled) {
            Intent intent = null;

            if (playlist != null) {
              AudioItem item1 = playlist.getItem(position);
              if (item1 != null) {
                // Get the track label
                String sharingText = getTrackLabel(item1);
                // getTrackLabel is empty only for an item with no title and no url; the app name
                // is shared then.
                if (sharingText.length() == 0) {
                  // There is no current item
                  String appName = AppName.getText(this, appNameId);
                  sharingText = getString(R.string.listening_to, appName);
                }
                // Create a new intent to send the item text
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharingText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
            // Fire the intent
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
        case 6: {
          // Track info
          if (playlist != null) {
            final AudioItem track = playlist.getItem(position);
            if (track != null) {
              track.source.isLive();
              // Stored before showDialog because onPrepareDialog reads it to pick and start the
              // right loader.
              pendingTrackInfoItem = track;
              showDialog(PROGRESS_TRACK_INFO);
            }
          }
          break;
        }
        // Groups 11 to 19 act on the track at the position: caching, playback control, rewind and
        // cache deletion.
        case 11: {
          // Download to the cache and play
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            // Only downloadable, non-live tracks are fetched; with the cache service bound the
            // call is direct, otherwise a DOWNLOAD intent starts the service with the url and
            // autoplay set.
            if (track != null && track.isDownloadable() && !track.source.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(track.url, false, true);
              } else {
                Intent downloadIntent =
                    new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", track.url);
                downloadIntent.putExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", true);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case 12: {
          // Download to the cache without playing
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null && track.isDownloadable() && !track.source.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(track.url, false, false);
                // Leaving the switch here skips the intent, which is used only when the cache
                // service is not bound.
                break;
              }
              Intent downloadIntent =
                  new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", track.url);
              downloadIntent.putExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
          break;
        }
        case 13: {
          // Cancel the download
          if (playlist != null && audioCacheService != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              audioCacheService.cancelDownload(track.url);
            }
          }
          break;
        }
        // Both groups play the track at the position.
        case 14:
        case 15: {
          // Play the track
          playTrackAt(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 16: {
          // Pause if it is current and playing
          if (audioService != null && playlist != null) {
            // Pause acts only when the service holds this list and the position is its current
            // track, so a menu on another row does nothing.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          }
          break;
        }
        case 17: {
          // Stop if it is current and playing
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
          break;
        }
        case 18: {
          // Rewind the track
          if (audioService != null && playlist != null) {
            boolean updated;
            // Rewind seeks the service to 0 when the row is the current track; with the cache
            // service bound the stored progress for its url is reset too, and rows redraw only if
            // something changed.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUrl(position), 0);
              }
              updated = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(position), 0);
              updated = true;
            } else {
              updated = false;
            }
            if (updated) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19: {
          // Delete from the cache
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(track.url);
                break;
              }
              Intent deleteIntent =
                  new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", track.url);
              startService(deleteIntent);
            }
          }
          break;
        }
        // Unknown groups return the parent's answer at once, skipping handled = true.
        default:
          // Unhandled, so let parent handle it
          return super.onContextItemSelected(item);
      }
      handled = true;
    } else {
      // Unhandled, so let parent handle it
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio264266_activity_title);

    // The controls layout is placed into a stub, so the control views below exist only after it
    // inflates.
    final ViewStub musicControlsStub = findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID lets the inflated layout keep its own id, which onToolbarSwatchReady looks up
      // as music_controls.
      musicControlsStub.setInflatedId(View.NO_ID);
      View inflated = musicControlsStub.inflate();
      if (inflated == null) {
        // Layout could not be inflated; hide the controls
        musicControlsStub.setVisibility(View.GONE);
      }
    }
    // The play and pause buttons are kept in fields because updatePlayPauseVisibility toggles them
    // on every state change.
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
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Later methods call recyclerView.getAdapter without a null check, so the layout must provide
    // this view.
    recyclerView = findViewById(R.id.recycler);

    // Setting this to true improves performance if
    // we don't change the layout size
    recyclerView.setHasFixedSize(true);

    // Keep the layout manager for scrolling
    layoutManager = new LinearLayoutManager(this);
    // The layout manager is kept so savePlaybackState and refreshPlaylistView can read and set the
    // first visible row.
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppName.getResId(this);
    }
    boolean trackInfoPending = false;
    // Restores the fields written by onSaveInstanceState under the same keys.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedInfoUrl = savedInstanceState.getString("LastBad7Html");
      // A saved pending item means a lookup was cut off by recreation, which later forces a fresh
      // list load.
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // A restored title is shown at once, before the service connects and sends its own text.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Cleared so that the first service connection does not start playback on its own.
    resumeProgress = false;

    // Create or restore the playlist
    if (!Audio264266_PlaylistManager.isLoadingOrExpanding(this)) {
      // Playlist manager doesn't have the current list
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio264266_track_types, R.array.Audio264266_track_files);
      // When the manager is neither loading nor expanding, this screen starts the work: an
      // expandable list is loaded from its file, otherwise it is built now from the array
      // resources.
      if (playlistExpandable) {
        needRefresh = true;
        // A maximum age of 0 is passed when track info is showing or pending, and one day
        // otherwise.
        long expireMilliseconds = showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS;
        startPlaylistLoad(expireMilliseconds);
      } else {
        // Build the list from the resources
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id, modes and class name as expandPlaylist uses, so both ways of building give the
        // same list identity.
        builder.id = "Audio264266/playlist_746394_706481_264266";
        builder = builder.withTracks(this,
            R.array.Audio264266_track_files,
            R.array.Audio264266_track_titles,
            R.array.Audio264266_track_descriptions,
            R.array.Audio264266_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        playlist = builder.build();
        // Show the playlist
        refreshPlaylistView();
      }
    } else {
      // The manager is already busy; a fresh start only works out the flags, while a recreated
      // screen kept them from the bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio264266_track_types, R.array.Audio264266_track_files);
        needRefresh = playlistExpandable;
      }
      // Only expansion shows refresh progress; a plain load does not.
      if (Audio264266_PlaylistManager.isExpanding(this)) {
        // Playlist is being loaded
        showRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Handle ads
    AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    // Get the display rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // The display may be null, in which case displayRotation stays -1.
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 takes the colours from the toolbar theme until onToolbarSwatchReady gives real ones.
    applyToolbarTheme(-1);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case PROGRESS_TRACK_INFO: {
        // Show a progress dialog while the track info is loaded
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog cancels the loader and forgets the pending item so no
        // info dialog follows; removeDialog makes the next showDialog build a new one.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Without a running loader the cancel leaves the state as it was.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(PROGRESS_TRACK_INFO);
            }
          }
        });
        break;
      }
      case SHOW_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the text and scroll
        // views.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both end the showing state, so a later recreation does not bring
                // the dialog back.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    // The share item is shown as an action with its icon only when shareActionEnabled; otherwise
    // it is removed.
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem shareAction = menu.findItem(R.id.share);
      if (shareAction != null) {
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareAction.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only when the list needs refreshing; a refresh that began before the
    // menu existed starts its progress now.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancel any pending track info request
    if (infoTask != null) {
      // Cancels the lookup so no result reaches this destroyed screen.
      infoTask.cancel(true);
      infoTask = null;
    }
    // Drops the pending item and the service reference along with the screen.
    pendingTrackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.refresh: {
        // Saves the scroll and playback state, then asks the manager to expand again; progress
        // runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.share: {
        // Get the label to share
        String sharingText = "";
        // Prefers the service's now-playing text, skipping the no_track string, then adds the url
        // of a remote current item; for example text "Song" with url u gives the listening_to line
        // for "Song" followed by a space and u.
        if (audioService != null && audioService.hasTrack()) {
          String tmpLabel = audioService.getNowPlayingText();
          if (tmpLabel != null && tmpLabel.length() > 0 && !tmpLabel.equals(getString(R.string.no_track))) {
            // There is a current item
            sharingText = getString(R.string.listening_to, tmpLabel);
          }
          // Add the track address
          AudioItem item1 = audioService.getCurrentItem();
          // The url is added even when the text was skipped, so a remote track still shares its
          // address.
          if (item1 != null && item1.isRemote()) {
            if (sharingText.length() > 0) {
              sharingText = sharingText + " ";
            }
            sharingText = sharingText + item1.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Share the current selected item
          AudioItem track = playlist.getCurrentItem();
          sharingText = getTrackLabel(track);
        }
        if (sharingText.length() == 0) {
          // There is no current item
          String appName = AppName.getText(this, appNameId);
          sharingText = getString(R.string.listening_to, appName);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sharingText);
        startActivity(intent);
        break;
      }
      case R.id.shuffle_mode_off: {
        // Shuffle choices apply the mode yet report unhandled, so the parent also sees them.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        // Repeat choices apply only when a list exists, and report unhandled without one.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      default: {
        handled = false;
      }
    }
    // The parent is asked only for items this switch did not handle.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Save the current list position and the track index
    savePlaybackState();
    // Cleared here and set only by onRetainCustomNonConfigurationInstance.
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == SHOW_TRACK_INFO) {
      // Runs only while the info is flagged as current and the dialog view exists.
      if (showingTrackInfo && trackInfoView != null) {
        TextView text;
        View heading;
        View line;
        // Set the track title
        text = trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          // Show the track title, or say it's blank
          if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
            // A missing title still shows a line of text rather than hiding the row.
            text.setText(getString(R.string.track_has_no_title));
          } else {
            text.setText(trackInfoTitle);
          }
        }
        // Get references to the layout views for the artist
        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        text = trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, stream status and description each follow one rule: a non-empty
        // value shows heading, divider and text, and an empty or null one hides all three.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          // Show the track attribute, and set the text
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          // Hide the track attribute and text
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        // Get references to the layout views for the album
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          // Show the track attribute, and set the text
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          // Hide the track attribute and text
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }

        // Get references to the layout views for the year
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          // Show the track attribute, and set the text
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          // Hide the track attribute and text
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }

        // Get references to the layout views for the stream status
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          // Show the track attribute, and set the text
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          // Hide the track attribute and text
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }

        // Get references to the layout views for the description
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          // Show the track attribute, and set the text
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            // The scroll is restored only when a description is shown, since only then is the text
            // long enough to scroll.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Scroll the view separately so it happens after it is shown
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          // Hide the track attribute and text
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == PROGRESS_TRACK_INFO) {
      // Preparing the progress dialog starts the lookup: live streams by url unless they failed
      // last time, assets through an asset file descriptor, and others by url; each loader reports
      // to showTrackInfo.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        // A live stream whose url last failed is not queried, and its dialog shows the item's own
        // details.
        if (item.source.isLive()) {
          // Track is a live stream
          if (isNewInfoUrl(item.url)) {
            // Load the stream metadata
            pendingTrackInfoItem = item;
            // Each loader calls back with the result, and showTrackInfo moves to the UI thread.
            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
              @Override
              public void onResult(AudioItemInfo info) {
                showTrackInfo(item, info);
              }
            };
            TrackInfoLoader loader = new TrackInfoLoader(callback);
            infoTask = loader;
            loader.execute(item.url);
          } else {
            // Just use an empty description
            showTrackInfo(item, AudioItemInfo.empty());
          }
        } else {
          pendingTrackInfoItem = item;
          TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
            @Override
            public void onResult(AudioItemInfo info) {
              showTrackInfo(item, info);
            }
          };
          // Assets are opened here, so a missing file fails at once instead of in the loader.
          if (item.isAsset()) {
            // Track is an asset file
            AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback);
            infoTask = loader;
            try {
              // Set up file path information
              String fileUri = item.url;
              String folder = playlist != null ? playlist.folder : null;
              // An asset sits under the list folder when one is set: folder "audio" and url
              // "a.mp3" give "audio/a.mp3"; a null or empty folder leaves the url as is.
              String path = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;

              // Call the Loader
              loader.execute(getAssets().openFd(path));
            } catch (IOException e) {
              // A missing asset still shows the info dialog, filled from the item's own title and
              // description.
              e.printStackTrace();

              infoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                // Post the failure to load the metadata
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(PROGRESS_TRACK_INFO);
                    // Set the current item title for the information dialog
                    applyTrackInfo(Audio264266.this, item, AudioItemInfo.empty());
                    // Reset the scroll position
                    trackInfoScrollY = 0;
                    // Set a flag to indicate that the track info being shown is current
                    showingTrackInfo = true;
                    // And show the track info dialog
                    showDialog(SHOW_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            // Track is not an asset
            UrlTrackInfoLoader loader = new UrlTrackInfoLoader(callback);
            infoTask = loader;
            loader.execute(item.url);
          }
        }
      } else if (handler != null) {
        // With nothing to load, the progress dialog is removed on a later pass of the queue, after
        // this prepare call returns.
        handler.post(new Runnable() {
          @Override
          public void run() {
            // Nothing to load
            removeDialog(PROGRESS_TRACK_INFO);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry that matches the stored shuffle mode.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        // Check saved state
        Playlist.RepeatMode mode = getRepeatMode();
        // OFF and any other mode check the off entry.
        switch (mode) {
          case OFF:
          default: {
            item = submenu.findItem(R.id.repeat_mode_off);
            break;
          }
          case ONE_TRACK: {
            item = submenu.findItem(R.id.repeat_mode_single);
            break;
          }
          case ALL_TRACKS: {
            item = submenu.findItem(R.id.repeat_mode_all);
            break;
          }
        }
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * pendingTrackIndex holds the list position saved by ensureStoragePermission. An empty
   * grantResults array means the request was cancelled, and then nothing is set.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 come from ensureStoragePermission; the pending values are cleared after every
    // result, including those passed to the superclass.
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // pendingTrackIndex holds the position saved when the request began, so the track chosen
          // before the prompt is used.
          setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_REQUEST_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_REQUEST_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        // Let superclass handle anything else
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // Clear the pending request
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Check if the list is expandable
    if (playlistExpandable) {
      // Runs only for an expandable list, which may have changed while the screen was stopped.
      AdManager.refresh();
      PlaylistStatus status = Audio264266_PlaylistManager.getStatus(this);
      // An expanded list is reloaded at once; a saved one is reloaded only if it is older than a
      // day.
      if (status == PlaylistStatus.EXPANDED) {
        // The list was expanded - reload it into memory
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Only the saved list is available; reload it if over 24 hours old
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change, which onPause then clears.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Save UI state changes to the savedInstanceState.
    super.onSaveInstanceState(savedInstanceState);
    // Stored only while a lookup is in flight, so onCreate can tell a lookup was cut off.
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastFailedInfoUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll is read from the live dialog only while it shows; otherwise the key is left out
    // and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollHook = trackInfoView.findViewById(R.id.scrollview);
      if (scrollHook != null) {
        trackInfoScrollY = scrollHook.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Set the playback mode
    playerType = PodcastPreferences.getPlaybackMode(this);
    // Bind to the AudioService
    if (!serviceBound && !serviceBindRequested) {
      // The activity is not bound to the service, does not have a pending bind request
      serviceBindRequested = true;
      // BIND_AUTO_CREATE creates the service if needed; the start action and player type go with
      // the bind intent.
      Intent startServiceIntent = new Intent("com.mivorio.dev706481.app746394.audio.action.START", null, this,
          AudioService.class);
      startServiceIntent.putExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
      bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on each start and unbound in each onStop, without a guard flag.
    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    // Receivers are created once per start; onStop unregisters and clears them, so the next start
    // registers new ones.
    if (serviceReceiver == null) {
      // Set up the service receiver and intent filter
      String actionStr = "com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED";
      // Player broadcasts: state, now-playing text, position, track change and error;
      // AudioServiceReceiver handles them.
      IntentFilter filter = new IntentFilter(actionStr);
      // Add additional actions you care about
      actionStr = "com.mivorio.dev706481.app746394.broadcast.NOW_PLAYING_TEXT_CHANGED";
      filter.addAction(actionStr);
      actionStr = "com.mivorio.dev706481.app746394.broadcast.POSITION_CHANGED";
      filter.addAction(actionStr);
      actionStr = "com.mivorio.dev706481.app746394.broadcast.TRACK_CHANGED";
      filter.addAction(actionStr);
      actionStr = "com.mivorio.dev706481.app746394.broadcast.ERROR";
      filter.addAction(actionStr);
      // The default category is added to each filter, alongside the action list.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();

      if (serviceReceiver != null) {
        registerReceiver(serviceReceiver, filter);
      }
    }
    // Ringtone results from SetRingtoneService arrive through this receiver.
    if (ringtoneReceiver == null) {
      // Set up the ringtone receiver and intent filter
      String actionStr = "com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_SET";
      IntentFilter filter = new IntentFilter(actionStr);
      // Add additional actions you care about
      actionStr = "com.mivorio.dev706481.app746394.SetRingtoneService.ERROR";
      filter.addAction(actionStr);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    // Playlist manager results: loaded, not loaded, saved, expanded and error;
    // PlaylistManagerReceiver handles them.
    if (playlistReceiver == null) {
      // Set up the playlist receiver and intent filter
      String actionStr = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.PLAYLIST_LOADED";
      IntentFilter filter = new IntentFilter(actionStr);
      // Add additional actions you care about
      actionStr = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
      filter.addAction(actionStr);
      actionStr = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.PLAYLIST_SAVED";
      filter.addAction(actionStr);
      actionStr = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
      filter.addAction(actionStr);
      actionStr = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.ERROR";
      filter.addAction(actionStr);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // Shows the last known state right away, even before the service connects.
    refreshSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved on stop, unless the manager is already saving or expanding it.
    if (playlistExpandable) {
      if (!Audio264266_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds when bound or when a bind is still pending, then clears both flags.
    if (serviceBound || serviceBindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    unbindService(cacheServiceConnection);
    // onServiceConnected starts the blinking again after the next start's bind.
    if (blinker != null) {
      blinker.stop();
    }

    if (serviceReceiver != null) {
      unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so setTrackTitle and refreshSeekBar look them up again.
    titleView = null;
    seekBar = null;
    // Stops the refresh progress and clears the pending flag, so no progress starts on a stopped
    // screen.
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarBackgroundColor, int themeColor) {
    // A background colour of -1 means none, and the controls keep their current background.
    if (toolbarBackgroundColor != -1) {
      toolbarColor = toolbarBackgroundColor;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(themeColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A themeColor of -1 means the active colour is taken from the toolbar theme. Transport buttons and
   * time labels use the active colour. The shuffle and repeat indicators use iconColor, their "off"
   * colour, until a mode turns them to the active colour.
   */
  private void applyToolbarTheme(int themeColor) {
    // -1 means no theme colour was given, so the toolbar theme's primary text colour is used when
    // that theme is set.
    if (themeColor == -1) {
      // Choose the theme color (used for menu icons too)
      int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResourceId != 0) {
        activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
      }
    } else {
      activeColor = themeColor;
    }
    iconColor = activeColor;
    // iconColor starts equal to activeColor and becomes the toolbar theme's accent colour when the
    // theme is set.
    int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResourceId != 0) {
      iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), activeColor);
    }

    // Play, pause, previous, next and both time labels use activeColor; the title text does too.
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(activeColor);
    }
    text = findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(activeColor);
    }
    imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Indicators take the off colour here; updateShuffleIndicator and updateRepeatIndicator
    // recolour them for the mode in use.
    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    text = findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(activeColor);
    }
  }

  private void setAsRingtoneType(int listIndex, int type) {
    // Checks in order: mounted external storage, a list, a valid item, a non-live source, and a
    // phone radio for the ringtone type; the first failure shows its toast and stops.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        // Use the selected media item
        if (playlist.isValidIndex(listIndex)) {
          item = playlist.getItem(listIndex);
        }
        if (item != null) {
          // A live stream has no file to write, so it cannot be set as any sound type.
          if (item.source.isLive()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG)
                .show();
          } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
            // Write the contents to the media store as a ringtone
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            // SetRingtoneService gets the item, the list folder for asset paths and the type;
            // notification and alarm sounds are allowed without telephony.
            serviceIntent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            serviceIntent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);

          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG)
          .show();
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

  private void setTrackTitle(String title) {
    // Recorded even when the view is missing, so the text is saved and restored.
    statusText = title;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private boolean canWriteSettings() {
    boolean hasPermission = true;
    // Below API level 23 writing settings needs no runtime grant, so this returns true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      hasPermission = Settings.System.canWrite(this);
    }
    return hasPermission;
  }

  private static void applyTrackInfo(Audio264266 activity, final AudioItem item,
      final AudioItemInfo info) {
    // Store the information so onPrepareDialog() can display it as needed
    if (info != null && info != AudioItemInfo.empty()) {
      // Define well-formatted track title info
      String lineSeparator = System.getProperty("line.separator");
      // A non-empty song title from the info goes under the item title after a blank line; item
      // "Radio" with song "Hit" gives "Radio", an empty line, then "Hit".
      if (info.getSongTitle().length() > 0) {
        activity.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
      } else {
        activity.trackInfoTitle = item.title;
      }

      // A non-zero online flag counts as online. The block lists status, current and unique
      // listeners, peak, maximum and bitrate, one per line.
      activity.trackInfoShoutcast =
          (info.online != 0 ? activity.getString(R.string.metadata_status_online) : activity
              .getString(R.string.metadata_status_offline))
              + lineSeparator
              + activity.getString(R.string.metadata_current_listeners, info.currentListeners,
                  info.uniqueListeners)
              + lineSeparator
              + activity.getString(R.string.metadata_peak_listeners, info.peakListeners)
              + lineSeparator
              + activity.getString(R.string.metadata_max_listeners, info.maxListeners)
              + lineSeparator
              + activity.getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      activity.trackInfoTitle = item.title;
      activity.trackInfoShoutcast = "";
    }
    // Artist, album and year are cleared on every call, so those rows stay hidden; the description
    // comes from the item.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = item.description;
  }

  void showTrackInfo(final AudioItem item, final AudioItemInfo info) {
    // Reset TrackInfoTask info
    infoTask = null;
    // Cleared at once on the calling thread, so a recreation from here on does not restart the
    // lookup.
    pendingTrackInfoItem = null;

    // The dialog work is posted because loaders may report from a background thread.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(PROGRESS_TRACK_INFO);
          applyTrackInfo(Audio264266.this, item, info);

          // Reset the scroll position
          trackInfoScrollY = 0;
          // Set a flag to indicate that the track info being shown is current
          showingTrackInfo = true;
          showDialog(SHOW_TRACK_INFO);
          // A stream that gave no info is not asked again.
          if ((info == null || info == AudioItemInfo.empty()) && item.source.isLive() && isNewInfoUrl(item.url)) {
            lastFailedInfoUrl = item.url;
          }
        }
      });
    }
  }

  /**
   * Ends the track info lookup: its task has reported.
   */
  void endTrackInfoLookup() {
    infoTask = null;
  }

  /**
   * Clears the item whose info was pending, so a recreation does not start the lookup again.
   */
  void clearPendingTrackInfoItem() {
    pendingTrackInfoItem = null;
  }

  /**
   * The trackInfo fields reach the dialog's views in onPrepareDialog; the text is shown from the
   * top.
   */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // Null or empty messages show nothing.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void updatePlayPauseVisibility(boolean isPlaying) {
    boolean currentlyPlaying = false;
    // Pause shows only when playing and the service holds this list; play shows in every other
    // case, so one of the two is visible.
    if (isPlaying && isCurrentPlaylistPlaying()) {
      currentlyPlaying = true;
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (currentlyPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (currentlyPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves OK and Cancel, and cancel runs when the dialog is dismissed without
    // a button.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  private void expandPlaylist() {
    Intent serviceIntent = new Intent(
        "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio264266_PlaylistManager.class);
    // The list built here carries the id, modes and class name; the manager takes it through its
    // static setter, which must be called before the intent starts.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio264266/playlist_746394_706481_264266";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    // Make the playlist available to the manager
    Audio264266_PlaylistManager.setCurrentPlaylist(builder.build());
    // Add the array resources
    serviceIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio264266_track_files);
    // Resource ids and the file name go as extras; the manager saves after expanding and reports
    // PLAYLIST_EXPANDED.
    serviceIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio264266_track_titles);
    serviceIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio264266_track_descriptions);
    serviceIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio264266_track_types);
    serviceIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME",
        "Audio264266_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    // The progress indicator runs until the receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
    startService(serviceIntent);

    // Set the refresh action indicator
    showRefreshAction();
  }

  private void refreshPlaylistView() {
    if (recyclerView != null) {
      // The adapter is created once; later lists replace its data instead of replacing it.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new TrackListAdapter(Audio264266.this, this,
            this, playlist, R.layout.audio_list_row_audio264266));
      } else {
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // Restore the scroll position
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        // Scrolls to the first fully visible row saved by savePlaybackState, or row 0 when none
        // was saved.
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (resumeProgress && playlist != null &&
          audioService != null) {
        // Resume play with the new list
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        // Resumes only when the service is stopped, or paused on another list; a paused service on
        // this list stays paused.
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrackAt(0);
        }
        resumeProgress = false;
      }
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences sharedPreferences =
        getSharedPreferences(PREF_IDENTIFIER, MODE_PRIVATE);
    if (sharedPreferences != null) {
      // The stored name defaults to OFF when absent, so the later fallbacks apply only when no
      // preferences object is returned.
      String value = sharedPreferences.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException for a name that is not a RepeatMode.
      mode = Playlist.RepeatMode.valueOf(value);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences sharedPreferences = getSharedPreferences(PREF_IDENTIFIER,
        MODE_PRIVATE);
    if (sharedPreferences != null) {
      // Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
      String value = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(value);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // -1 from the layout manager means no row is fully visible, and 0 is saved instead.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      // Get the main preferences
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          // Saves the row, plus the list's state name and current index when a list exists.
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes to storage synchronously before returning.
          editor.commit();
        }
      }
    }
  }

  private void refreshSeekBar() {
    // Always get a new seekbar reference
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Enabled only while the service holds this list; otherwise the bar is disabled and its
      // values left as they were.
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // Get the duration
          int expectedDuration = audioService.getDuration();
          // The maximum is the track duration, so the progress values from getPosition and the
          // position broadcast share that unit.
          seekBar.setMax(expectedDuration);
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentTime = audioService.getPosition();
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            setCurrentTimeText(TimeFormatter.format(currentTime));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          // Get the total time text
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          // Run the seekbar refresh loop once a second while playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is attached on each refresh; only user drags seek, and only while this
        // list is the service's, though the time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              // Seek the playback position
              if (isCurrentPlaylistPlaying()) {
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
        updatePlayPauseVisibility(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void playTrackAt(int itemIndex) {
    if (playlist != null) {
      // The local current index moves even when nothing is sent, so the row stays marked.
      playlist.setCurrentIndex(itemIndex);
    }
    // The track comes from the adapter, so the index must be valid for the list the adapter shows.
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem track = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
    // Without a track or a bound service nothing is sent.
    if (track != null && audioService != null) {
      // Set the audioService playlist to ours
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoResume(false);
      Intent serviceIntent = new Intent(
          audioService.getPlayAction(),
          null, this, audioService.getClass());
      serviceIntent.putExtra("com.mivorio.dev706481.app746394.extra.TRACK_INDEX", itemIndex);
      startService(serviceIntent);
      // Purge the titleView
      titleView = null;
      // When not bound, the play intent is also used to bind, and onServiceConnected refreshes the
      // seek bar.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private String getTypeLabel(int type) {
    String label = null;
    // Maps the three RingtoneManager types to their labels; callers pass only those three, and any
    // other value throws.
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        label = getString(R.string.alarm_sound);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_RINGTONE:
        label = getString(R.string.ringtone);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return label;
  }

  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Assumes a phone unless the TelephonyManager exists and reports PHONE_TYPE_NONE.
    if (tmgr != null && tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      hasTelephony = false;
    }
    return hasTelephony;
  }

  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    // We don't have permission to write to settings
    // Save the request code and track index for onActivityResult()
    pendingRequestCode = requestCode;
    // Kept so onActivityResult can continue the same request after the settings screen returns.
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Call for the ACTION_MANAGE_WRITE_SETTINGS screen
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package uri opens the write-settings page for this app, whose result returns
                // with WRITE_SETTINGS_REQUEST_CODE.
                intent.setData(Uri.parse("package:com.mivorio.dev706481.app746394"));
                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                // Clear the pending request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Clear the pending request
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
    Playlist servicePlaylist = null;
    // Shuffles the local list first, then the service's list only when hasSameOrder says its order
    // differs from the local one.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      // Update the service list too
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean sameOrder = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
        if (!sameOrder) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    // Save the main preference for state restore
    SharedPreferences sharedPreferences = getSharedPreferences(PREF_IDENTIFIER,
        MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        // Stored by enum name, which getShuffleMode reads back with valueOf.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (feedback != null && feedback.length() > 0) {
      showToast(feedback);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
    // Set the service preference for runtime
    if (audioService != null) {
      // Repeat goes to the service as well as the list, so a running player follows it at once.
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    // Save the preference for state restore
    SharedPreferences sharedPreferences = getSharedPreferences(PREF_IDENTIFIER,
        MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        // Stored by enum name for getRepeatMode to read back.
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (feedback != null && feedback.length() > 0) {
      showToast(feedback);
    }
  }

  /**
   * Repeat off uses the plain icon in iconColor. ONE_TRACK uses the repeat-one icon, and
   * ALL_TRACKS the plain icon, both in activeColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode currentMode) {
    ImageView indicator = findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (currentMode) {
        case OFF: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode currentMode) {
    ImageButton indicator = findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (currentMode) {
        case SEQUENTIAL: {
          indicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        // SHUFFLE keeps the image already set and only recolours it to activeColor.
        case SHUFFLE: {
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          indicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private boolean isNewInfoUrl(String currentUrl) {
    // Returns whether or not the current site is different from the last
    // known bad one
    boolean isDifferent = false;
    // A null url counts as not new, so it is never queried; with no failed url yet, any non-null
    // url is new.
    if (currentUrl != null) {
      isDifferent = !currentUrl.equals(lastFailedInfoUrl);
    }
    return isDifferent;
  }

  private boolean isCurrentPlaylistPlaying() {
    // True when the service holds a list the same as ours by isSameAs, whether or not it is
    // playing.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void savePlaylist() {
    // Fire a service command to store the current list
    Intent serviceIntent = new Intent(
        "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.action.SAVE", null,
        this, Audio264266_PlaylistManager.class);
    // The manager takes the list through its static setter, which is set just before the service
    // starts.
    serviceIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME",
        "Audio264266_playlist.json");
    // Make the playlist available to the service
    Audio264266_PlaylistManager.setCurrentPlaylist(playlist);
    // Fire the service
    startService(serviceIntent);
  }

  private void showRefreshAction() {
    // With the menu built, the refresh item expands its action view; otherwise the flag asks
    // onCreateOptionsMenu to start it.
    if (refreshMenuItem != null) {
      // Animate the menu item
      MenuItemCompat.expandActionView(refreshMenuItem);
      // Clear the flag if it is pending
      startProgressWhenReady = false;
    } else {
      // We're not ready, so set the flag
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      // Stop animating the menu item
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Clear the flag
    startProgressWhenReady = false;
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Ignores every broadcast unless the service holds this list, so another list's playback
      // does not change this screen.
      if (isCurrentPlaylistPlaying()) {
        if ("com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED".equals(action)) {
          // The state arrives as an enum name; valueOf throws for a name that is not a
          // PlaybackState.
          String stateString = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.STATE");
          intent.getIntExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState state = AudioService.PlaybackState
              .valueOf(stateString);
          switch (state) {
            // Preparing shows the pause button and a steady 0:00 and stops the blink.
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseVisibility(true);
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            }
            // The seek bar may have been cleared in onStop, so it is looked up again before
            // resetting.
            case Stopped: {
              if (seekBar == null) {
                seekBar = findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseVisibility(false);
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // Stopping blanks the title unless it shows the no_track text.
              if (statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }
            case Playing: {
              // Refresh the seek bar
              refreshSeekBar();
              updatePlayPauseVisibility(true);
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }
            // Paused shows the play button and starts the blink.
            case Paused: {
              updatePlayPauseVisibility(false);
              if (blinker != null) {
                blinker.start();
              }
              break;
            }
            default:
              break;
          }
          // Rows redraw after every state change so the current row's marker follows the player.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev706481.app746394.broadcast.POSITION_CHANGED".equals(action)) {
          // The position comes from the broadcast in the seek bar's unit, and is shown only once a
          // seek bar is known.
          if (seekBar != null) {
            int textProgress = intent.getIntExtra("com.mivorio.dev706481.app746394.extra.SEEK_POSITION", 0);
            seekBar.setProgress(textProgress);
            setCurrentTimeText(TimeFormatter.format(textProgress));
          }
        } else if ("com.mivorio.dev706481.app746394.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String titleString =
              intent.getStringExtra("com.mivorio.dev706481.app746394.extra.NOW_PLAYING_TEXT");
          // Empty text becomes no_track; non-empty text is blanked while the player is stopped and
          // the title does not already show no_track.
          if (titleString == null || titleString.length() == 0) {
            titleString = getString(R.string.no_track);
          } else {
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              titleString = "";
            }
          }
          setTrackTitle(titleString);
        } else if (!"com.mivorio.dev706481.app746394.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev706481.app746394.broadcast.ERROR".equals(action)) {
          // Only ERROR changes the title, to the message it carries.
          String message = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Must be set before execute; doInBackground reads the playlist and both services through it.
     */
    Audio264266 activity;

    @Override
    protected final Boolean doInBackground(Void... params) {
      // Sync the cache records with the playlist and the playing track
      boolean changed = false;
      // Runs only with a list and a bound cache service; without a bound player only the completed
      // flags are checked.
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean autoCacheConfigured = ConnectivityUtils.isCacheAvailable();
        boolean queueConfigured = ConnectivityUtils.isAvailable();
        if (activity.audioService != null) {
          boolean isCurrentListPlaying =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is used as the playing item.
          AudioItem playingItem = isCurrentListPlaying ? activity.audioService.getCurrentItem() : AudioItem
              .empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              boolean isPlayingItem = item.isSame(playingItem);
              if (activity.audioCacheService.hasItem(uri)) {
                // There is a cache record to check
                CacheItem record = activity.audioCacheService.getItem(uri);
                // Not auto-caching, or cached file was deleted
                if (record.completed && !(autoCacheConfigured && isCachedFile(activity, uri))) {
                  activity.audioCacheService.setCompleted(uri, false);
                  changed = true;
                }
                // Queued items are started when the queue is available; a PLAYING or STREAMING
                // record for a track that is not current in this list is set to STOPPED.
                CacheItem.Status status = record.status;
                // Check for a queued item to wake up
                if (queueConfigured && status == CacheItem.Status.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    // Start downloading the item (no autoplay)
                    activity.audioCacheService.download(item.url, false, false);
                  }
                } else if ((status == CacheItem.Status.PLAYING
                    || status == CacheItem.Status.STREAMING) && (!isCurrentListPlaying || !isPlayingItem)) {
                  // The track isn't playing anymore
                  activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // Update the status of the current track
              if (isCurrentListPlaying && isPlayingItem) {
                // The current track's record is set to STREAMING, PLAYING or PAUSED from the
                // player each pass.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound player no status is changed; only completed flags whose files are gone
          // or not auto-cached are reset.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              // Not auto-caching, or cached file was deleted
              if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).completed
                  && !(autoCacheConfigured && isCachedFile(activity, uri))) {
                activity.audioCacheService.setCompleted(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean changed) {
      // The list redraws only when a record changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Judged against the old list before the swap: the service has no list or one the same as
        // ours.
        boolean isCurrentList =
            audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist));
        // Save the repeat and shuffle states
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Now get the latest list and switch if needed
        Playlist newPlaylist = Audio264266_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // The new list replaces ours but keeps the stored modes, then is synced to the service's
          // current track and redrawn.
          playlist = newPlaylist;
          // Restore the repeat and shuffle states
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Audio264266.syncPlaylist(Audio264266.this, playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded list is saved again; the expanded branch has no save call since
          // expandPlaylist sends SAVE_AFTER_EXPANDING.
          savePlaylist();
          // Only a service that had no list or had ours takes the new one.
          if (isCurrentList) {
            // Update the service list
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          refreshSeekBar();
          // A service paused on this list starts the blink, as after a bind.
          if (audioService != null && isCurrentPlaylistPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            // Blink the current time while paused
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Reload from the resources
        expandPlaylist();
      } else if ("com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same swap as the loaded case, followed by the end of refresh progress even when no new
        // list is returned.
        boolean isCurrentList =
            audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist));
        // Save the repeat and shuffle states
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Now get the latest list and switch if needed
        Playlist newPlaylist = Audio264266_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // Restore the repeat and shuffle states
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Audio264266.syncPlaylist(Audio264266.this, playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (isCurrentList) {
            // Update the service list
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // Reset the refresh action indicator
        hideRefreshAction();
      } else if (!"com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING stops the refresh progress; other statuses are ignored.
        String statusText = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // valueOf throws for a status name that is not a PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev706481.app746394.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
