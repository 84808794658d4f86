/*
 * Runs a music screen that lists a playlist's tracks, controls a bound playback service and
 * mirrors that service's state in a seek bar, play/pause buttons, a title line and shuffle/repeat
 * icons. The playlist comes from a manager service: onCreate either asks it to load a saved
 * playlist or builds one from four parallel string-array resources, and the manager answers with
 * broadcasts that PlaylistManagerReceiver turns into the activity's playlist before pushing it to
 * the playback service. Player state comes back through AudioServiceReceiver broadcasts; the
 * receivers and the service binding exist between onStart and onStop. A per-track context menu
 * offers ringtone, notification and alarm sounds behind storage and write-settings permission
 * steps, sharing, cache actions and an info dialog filled by background tasks. Shuffle and repeat
 * modes live in shared preferences, which override the modes stored in a loaded playlist.
 */
package com.evlazo.yosi;

import android.app.AlertDialog;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio222597 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Used to build the playlist file name here and the cache file name in cacheConnection, so
     * changing it means files saved under the old names are no longer found by these names.
     */
    private static final String CLASSNAME = "Audio222597";
    /**
     * Identifier given to each playlist this activity builds, both from resources in onCreate and
     * as the empty shell handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio222597/playlist_701865_633959_222597";

    private static final String PLAYLIST_FILENAME = CLASSNAME + "_playlist.json";

    /**
     * Context menu group ids: onCreateTrackMenu adds entries under these groups with the track
     * position as item id, and onContextItemSelected switches on the group to choose the action
     * and reads the position back from the item id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_ENQUEUE_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Request code for the system write-settings screen; its value differs from the three ringtone
     * codes so onActivityResult can recognise it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These three values serve both as the type argument of setRingtoneWithPermission and as the
     * runtime-permission request code, so onRequestPermissionsResult can map a grant back to a
     * ringtone, notification or alarm sound.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;

    /**
     * Managed dialog ids for showDialog: the info dialog itself and the spinner shown while its
     * content is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean isFirstRun = true;
    /**
     * One checker instance shared by every instance of this activity, used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppDefaults.defaultTheme, and both share
     * paths pass it to AppDefaults.defaultName as the fallback text.
     */
    int defaultTheme = -1;
    /**
     * Content of the info dialog: showTrackInfo fills these, onPrepareDialog copies them into the
     * dialog views, and onSaveInstanceState plus onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set when the menu entry is chosen, cleared by
     * showTrackInfo, a failed asset open or a cancelled spinner, and saved in the bundle so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch, kept so cancelling the spinner or destroying the activity can cancel it.
     */
    BaseTrackInfoTask trackInfoTask;
    /**
     * URL compared against in isNewBadHtml; it is restored from the bundle key "LastBad7Html" and
     * volatile so reads from any thread see the latest write.
     */
    volatile String lastBadHtml;
    /**
     * Inflated content of the info dialog, created in onCreateDialog and searched again in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's scroll view; captured in onSaveInstanceState, reapplied after
     * layout in onPrepareDialog, and reset to 0 for each newly fetched info.
     */
    int trackInfoScrollY;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track placeholder by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * True when a saved playlist exists; it enables saving in onStop, re-expansion or reload in
     * onRestart and, through needRefreshAction, the refresh menu entry.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshTrackList or the player connection starts track 0; onCreate resets it to
     * false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Toolbar swatch colour from onToolbarSwatchReady, also used as background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * The refresh entry of the options menu; null before the menu exists or when the refresh
     * action isn't offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu applies it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh entry; saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is meant to be on screen; saved so onCreate can request the saved
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; replaced by manager broadcasts and, when isSameAs matches, by
     * the service's own instance so both hold one object.
     */
    private Playlist playlist;
    private PendingTask pendingTask;
    /**
     * Views looked up lazily by id; onStop drops seekBar and trackTitleView so they are found
     * again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no ringtone request is pending; both values are set before a permission prompt and
     * read when its answer arrives in a callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Colours for the control bar: applyToolbarTheme recomputes both, using the active one for
     * buttons, text and enabled modes and the inactive one for shuffle and repeat when off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Each flag gates its context menu entry twice, once when the menu is built and again when the
     * entry is chosen; showShareAction gates the toolbar share action instead.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * True once a bind to the playback service has been issued and not yet released, so onStart
     * and playTrackAt don't bind a second time.
     */
    private boolean bindRequested = false;

    /**
     * Visibility the blink runnable will apply next.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set by playerConnection and cleared in onDestroy; nearly every caller checks it for null
     * first.
     */
    private AudioService playerService;
    private AudioServiceReceiver playerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    /**
     * Optional background cache reconciliation; onStop cancels it when one exists.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True from the player connection's connect callback until onStop unbinds or the connection
     * drops.
     */
    private boolean serviceBound = false;

    // Toggles the elapsed-time label while playback is paused.
    private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
        // Each run flips the elapsed-time label: it shows the label when blinkVisible is true,
        // hides it otherwise, then inverts the flag, so two runs bring back the starting state.
        // Nothing happens until the label has been looked up.
        @Override
        public final void run() {
            if (Audio222597.this.currentTimeView != null) {
                if (Audio222597.this.blinkVisible) {
                    Audio222597.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio222597.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio222597.this.blinkVisible = !Audio222597.this.blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for a track: "Title (Artist, Album, Year) name".
     */
    private String buildNowPlayingText(AudioItem item) {
        // Worked example: title "Song", no artist, album "LP", year "1999" gives "Song (LP,
        // 1999)", and when hasName is true a space and the name follow. With a null or empty title
        // only the name is used, without the bracketed details, and a null item gives listening_to
        // formatted with an empty string.
        String text = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String titleInfo = itemTitle + " (";
                    if (hasArtist) {
                        titleInfo += itemArtist;
                        if (hasAlbum) {
                            titleInfo += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            titleInfo += ", " + itemYear;
                        }
                    } else {
                        if (hasAlbum) {
                            titleInfo += itemAlbum;
                            if (hasYear) {
                                titleInfo += ", " + itemYear;
                            }
                        } else {
                            if (hasYear) {
                                titleInfo += itemYear;
                            }
                        }
                    }
                    titleInfo += ")";
                    itemTitle = titleInfo;
                }

                if (item.hasName()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.name;
                }
                text = itemTitle;
            } else {
                String itemName = item.name;
                if (itemName != null && itemName.length() > 0) {
                    text = item.name;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores type and index first because the answer comes back in a dialog or permission
     * callback. The type must be one of the three REQUEST_CODE values, since it also becomes the
     * permission request code. With storage permission already granted the sound is set at once
     * and the pending state cleared; otherwise a rationale dialog appears when the platform says
     * one is due, or the permission is requested directly.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only OK goes on to the system request; the cancel button or any other
                        // button clears the pending request so a later result isn't applied to it.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio222597.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Using the type as request code lets onRequestPermissionsResult choose the
                // RingtoneManager type without extra state.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Maps each request code to its RingtoneManager type; any other value sets nothing,
            // and the pending state is cleared either way.
            switch (type) {
                case REQUEST_CODE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Polls the service once a second while it is playing, moving the seek bar and the elapsed
     * label. It stops rescheduling itself when playback stops or pauses; refreshSeekBar, also
     * reached from the Playing broadcast, posts it again. A position of -1 puts -1 on the seek bar
     * and shows "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio222597.this.playerService != null) {
                if (Audio222597.this.seekBar != null) {
                    int position = Audio222597.this.playerService.getPosition();
                    if (position != -1) {
                        Audio222597.this.seekBar.setProgress(position);
                        Audio222597.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio222597.this.seekBar.setProgress(position);
                        Audio222597.this.setCurrentTime("0:00");
                    }

                    if (Audio222597.this.playerService.isPlaying()) {
                        Audio222597.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager service to load this activity's playlist file, passing maxAgeMillis as its
     * max-age extra (0 or one day from onCreate, one day from onRestart). The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
     * the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evlazo.yosi.Audio222597.PlaylistManager.action.LOAD", null, this, Audio222597_PlaylistManager.class);
        intent.putExtra("com.evlazo.yosi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evlazo.yosi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Checks in order: external storage mounted ("mounted" is the Environment.MEDIA_MOUNTED
     * state), a playlist present, a valid index, an item that isn't a live stream, and telephony
     * for ringtones only; each failed check shows its own toast. On success the item, the playlist
     * folder and the RingtoneManager type go to SetRingtoneService, which reports back through
     * RINGTONE_SET or ERROR broadcasts. Notification and alarm sounds are allowed on devices
     * without telephony.
     */
    private void setRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Block ringtone setting on WiFi-only devices (no telephony service)
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evlazo.yosi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evlazo.yosi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evlazo.yosi.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Readable name for the three RingtoneManager types, used in toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        String rName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                rName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                rName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return rName;
    }

    /**
     * Looks the label up on first use; when the layout has no such view the text is dropped
     * without error.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives even without a view and
     * can be saved and restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as the elapsed label, for the total-duration label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the index current in the activity's playlist, then reads the track through the
     * adapter's playlist; nothing is sent when the adapter has no playlist or the service isn't
     * connected yet. The play intent carries the index as TRACK_INDEX, and autoplay is switched
     * off before it is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem track = null;
        if (adapter != null && adapter.playlist != null) {
            track = adapter.playlist.getItem(index);
        }

        if (track != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoplay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.evlazo.yosi.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes refreshSeekBar read the now-playing text from the
            // service again, because it only sets the title while this field is null.
            trackTitleView = null;
            // When the connection isn't up, binds with the same intent and lets playerConnection
            // refresh the seek bar; bindRequested keeps onStart from binding again meanwhile.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Called from the fetch callbacks: it clears the fetch state at once, then does the UI work on
     * the handler, removing the spinner, filling the trackInfo fields and showing the dialog,
     * whose views onPrepareDialog fills. Artist, album and year are cleared here, so those
     * sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio222597.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String lineSeparator = System.getProperty("line.separator");
                    // A null result, or the very instance returned by empty(), counts as no stream
                    // info: the title is used alone and the status section is hidden. Otherwise a
                    // non-empty description is appended after a blank line, and five status lines
                    // follow: online or offline, current and total listeners, peak, maximum and
                    // bitrate.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getDescription().length() > 0) {
                            Audio222597.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getDescription();
                        } else {
                            Audio222597.this.trackInfoTitle = item.title;
                        }

                        String stateDesc = shoutcastInfo.online != 0 ? Audio222597.this.getString(R.string.metadata_status_online) : Audio222597.this.getString(R.string.metadata_status_offline);
                        String listenersDesc = Audio222597.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.totalListeners);
                        String peakDesc = Audio222597.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        String maxDesc = Audio222597.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        String kbpsDesc = Audio222597.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        Audio222597.this.trackInfoShoutcast = stateDesc + lineSeparator + listenersDesc + lineSeparator + peakDesc + lineSeparator + maxDesc + lineSeparator + kbpsDesc;
                    } else {
                        Audio222597.this.trackInfoTitle = item.title;
                        Audio222597.this.trackInfoShoutcast = "";
                    }

                    Audio222597.this.trackInfoArtist = "";
                    Audio222597.this.trackInfoAlbum = "";
                    Audio222597.this.trackInfoYear = "";
                    Audio222597.this.trackInfoDescription = item.description;
                    Audio222597.this.trackInfoScrollY = 0;
                    Audio222597.this.showingTrackInfo = true;
                    Audio222597.this.showDialog(DIALOG_TRACK_INFO);
                    Audio222597.this.isNewBadHtml(item.name);
                }
            });
        }
    }

    /**
     * Chooses a fetch by item kind: live streams go to RemoteTrackInfoTask with the item name as
     * URL unless isNewBadHtml rejects it, in which case the dialog opens at once with empty info;
     * local items are opened from the app's assets and read by LocalTrackInfoTask; other items go
     * to StreamTrackInfoTask with the name. Every path that gets a result ends in showTrackInfo,
     * with empty info standing in for a null result.
     */
    private void getTrackInfo(final AudioItem item) {
        if (item.type.isStream()) {
            if (isNewBadHtml(item.name)) {
                gettingTrackInfoItem = item;
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(new BaseTrackInfoTask.Callback() {
                    @Override
                    public final void onResult(TrackInfo result) {
                        if (result != null) {
                            Audio222597.this.showTrackInfo(item, (ShoutcastInfo)result);
                        } else {
                            Audio222597.this.showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                });
                trackInfoTask = task;
                task.execute(item.name);
            } else {
                showTrackInfo(item, ShoutcastInfo.empty());
            }
        } else {
            gettingTrackInfoItem = item;
            BaseTrackInfoTask.Callback callback = new BaseTrackInfoTask.Callback() {
                @Override
                public final void onResult(TrackInfo result) {
                    if (result != null) {
                        Audio222597.this.showTrackInfo(item, (ShoutcastInfo)result);
                    } else {
                        Audio222597.this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
            };
            if (item.isLocal()) {
                LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                trackInfoTask = task;

                try {
                    String name = item.name;
                    String folder = playlist.folder;
                    // Asset path example: folder "music" and name "a.mp3" give "music/a.mp3"; a
                    // null or empty folder gives "a.mp3". This reads playlist.folder, so a
                    // playlist must be loaded when a local item is chosen.
                    String assetName = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                    task.execute(getAssets().openFd(assetName));
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    gettingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(Audio222597.this, Audio222597.this.getString(R.string.getting_track_info_failed, item.name), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            } else {
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(item.name);
            }
        }
    }

    /**
     * Creates the adapter the first time, passing the activity for three of its arguments, and
     * later only swaps its playlist. It then scrolls to the row saved by savePlaybackState under
     * "listIndex", defaulting to 0.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(index);
                }
            }

            // Leaves the service alone when it is playing anything, or paused on this same
            // playlist; otherwise starts track 0. Trace: stopped, start 0; paused on another
            // playlist, start 0; playing another playlist, untouched. The flag is cleared in both
            // branches.
            if (needsPlaylistRefresh && playlist != null && playerService != null) {
                boolean isSameAsService = playlist.isSameAs(playerService.getPlaylist());
                if (!playerService.isStopped() && (!playerService.isPaused() || isSameAsService)) {
                    needsPlaylistRefresh = false;
                } else {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }
        }

    }

    /**
     * Takes the cache service from the binder and points it at this activity's cache file,
     * "Audio222597_cache.dat". If the service has another file loaded, this name becomes its
     * pending load and the loaded file is saved; if the same file is loaded, the pending name is
     * cleared; if none is loaded, this file is loaded now.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            String fileName = CLASSNAME + "_cache.dat";
            if (fileName.length() > 0) {
                if (cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
                    if (!fileName.equals(cacheService.loadedFileName)) {
                        cacheService.pendingLoadFileName = fileName;
                        cacheService.saveCache(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingLoadFileName = "";
                    }
                } else {
                    cacheService.loadCache(fileName);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the bound flag and any pending task once the cache service connection is lost.
            cacheBound = false;
            pendingTask = null;
        }
    };
    /**
     * Connection to the playback service, bound in onStart and in playTrackAt and released in
     * onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            playerService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the controls as soon as the service is known, and restarts blinking if it
            // was left paused.
            refreshSeekBar();
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                boolean servicePlaylistNeedsSet = false;
                // A non-empty service playlist is adopted only when isSameAs matches; a different
                // one is left alone and keeps playing, so isCurrentPlaylistPlaying stays false. A
                // null or empty one is replaced by the activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this the activity and the service share one playlist object, so
                        // index and state changes the service makes are what the list reads.
                        playlist = servicePlaylist;
                        playerService.startIndex = 0;
                        playerService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    servicePlaylistNeedsSet = true;
                }

                if (servicePlaylistNeedsSet) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoplay(false);
                }

                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Icons come from preferences, which may differ from the modes carried by the service
            // or the playlist.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Posts the blink runnable once, after blinkInterval; the blinking flag keeps repeated Paused
     * signals, from the connection and from broadcasts, from stacking several posts.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.blinking) {
                blinkTimer.handler.postDelayed(blinkTimer.blinkRunnable, blinkTimer.blinkInterval);
                blinkTimer.blinking = true;
            }
        }
    }

    /**
     * Removes any pending blink and leaves the label visible. It does nothing at all, including
     * keeping blinking set, while the label hasn't been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.blinkRunnable);
            blinkTimer.blinking = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // A field-by-field comparison, or identical references, decides whether the activity's
        // current playlist equals the service's. When they differ and isSameAs says the service
        // playlist isn't newPlaylist either, the method returns without touching the service. With
        // no service playlist it skips straight to the hand-over.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                Playlist current = playlist;
                boolean identical;
                if (current == servicePlaylist) {
                    identical = true;
                } else if (current != null) {
                    identical = EqualsHelper.areEqual(servicePlaylist.className, current.className)
                            && EqualsHelper.areEqual(servicePlaylist.playlistId, current.playlistId)
                            && EqualsHelper.areEqual(servicePlaylist.source, current.source)
                            && EqualsHelper.areEqual(servicePlaylist.folder, current.folder)
                            && EqualsHelper.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && EqualsHelper.areEqual(servicePlaylist.timestamp, current.timestamp)
                            && EqualsHelper.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && EqualsHelper.areEqual(servicePlaylist.currentIndex, current.currentIndex)
                            && EqualsHelper.areEqual(servicePlaylist.items, current.items)
                            && EqualsHelper.areEqual(servicePlaylist.shuffledItems, current.shuffledItems);
                } else {
                    identical = false;
                }

                if (!identical) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the service's
                    // current item; this index is a position in the service's list and is applied
                    // unchanged to newPlaylist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        // Otherwise the current item is searched in newPlaylist, first by equals,
                        // then by case-insensitive name. Example: the service plays an item named
                        // "Intro.MP3" that equals no item, and newPlaylist has "intro.mp3" at 2,
                        // so the index becomes 2; with no match it stays -1 and newPlaylist keeps
                        // its own index.
                        index = -1;
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String itemName = currentItem.name;
                                if (newPlaylist.items != null && itemName != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (itemName.equalsIgnoreCase(newPlaylist.items.get(n).name)) {
                                            index = n;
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

                // Copies the service's playback state so newPlaylist reports it, for example to
                // savePlaybackState.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }

            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * Reads "PLAYLIST_MODE" from the shared "com.evlazo.yosi.AudioActivity" preferences,
     * defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException if the stored text isn't a
     * constant name. The fallback to playlist, service or SEQUENTIAL runs only when the
     * preferences lookup returned null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.evlazo.yosi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL and any other value reset the drawable and use the inactive tint; SHUFFLE only
     * applies the active tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, redraws the icon, stores
     * it in preferences and shows the message. The menu path passes null, so no toast appears
     * there.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffledListCopied = false;
                // The activity's shuffled order is copied when the sizes match or the service list
                // is null or empty, so both show the same order. Example: service 10 items,
                // activity shuffled 10, copied; activity shuffled 8, the service shuffles on its
                // own.
                if (playlist != null && playlist.shuffledItems != null &&
                        (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffledItems = new ArrayList<AudioItem>(playlist.shuffledItems);
                    shuffledListCopied = true;
                }
                if (!shuffledListCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // commit writes before returning, so the next loadShuffleMode, for example on the next
        // tap, reads the new value.
        SharedPreferences prefs = getSharedPreferences("com.evlazo.yosi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any other value show the plain repeat drawable with the inactive tint; ONE_TRACK
     * switches to the repeat-one drawable and ALL_TRACKS to the plain drawable, both with the
     * active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the activity's playlist, the icon and the stored
     * "REPEAT_MODE" value, then shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.evlazo.yosi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads "REPEAT_MODE" from the same shared preferences, defaulting to OFF; an unknown stored
     * name throws in valueOf, and the fallback chain runs only when the preferences lookup
     * returned null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.evlazo.yosi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queuing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The manager takes the playlist from the static slot set just before the service starts, and
     * writes it under PLAYLIST_FILENAME; its PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evlazo.yosi.Audio222597.PlaylistManager.action.SAVE", null, this, Audio222597_PlaylistManager.class);
        intent.putExtra("com.evlazo.yosi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio222597_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell with this activity's id, source, stored modes and class name,
     * places it in the manager's static slot, and passes the resource ids of the four parallel
     * track arrays with the save-after-expanding flag. The result comes back as PLAYLIST_EXPANDED,
     * and the refresh progress shown here is collapsed by the receiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evlazo.yosi.Audio222597.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio222597_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio222597_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evlazo.yosi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio222597_track_files);
        intent.putExtra("com.evlazo.yosi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio222597_track_titles);
        intent.putExtra("com.evlazo.yosi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio222597_track_descriptions);
        intent.putExtra("com.evlazo.yosi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio222597_track_types);
        intent.putExtra("com.evlazo.yosi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evlazo.yosi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshItem();
    }

    /**
     * Collapses the refresh progress and cancels any deferred request for it.
     */
    private void collapseRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    /**
     * Expands the refresh progress now, or, when the menu isn't created yet, records the request
     * for onCreateOptionsMenu.
     */
    private void expandRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only while the service is connected
     * and holds this playlist; then, once prepared, max becomes the duration, position and total
     * labels are set (-1 shows "0:00"), and polling starts if playing. Before preparation the bar
     * just sits at 0.
     */
    private void refreshSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (playerService.isPrepared()) {
                    seekBar.setMax(playerService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it holds this playlist, but the elapsed
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows pause only when playing and the service holds this playlist; otherwise play. Exactly
     * one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylistPlayingMode = false;
        if (isPlaying && isCurrentPlaylistPlaying()) {
            isCurrentPlaylistPlayingMode = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentPlaylistPlayingMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentPlaylistPlayingMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs the activity's, whether or not
     * anything is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older versions writing settings is
     * allowed without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then explains; OK opens the system write-settings screen for this
     * package, and onActivityResult resumes the request with the stored type and index once access
     * is granted. Cancel or dismissal clears the stored request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evlazo.yosi"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as a
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * themeColor -1 means resolve the active colour from the toolbar_theme attribute; any other
     * value, such as the contrast colour from onToolbarSwatchReady, is used directly. The inactive
     * colour starts equal to the active one and is derived from it when the theme attribute
     * resolves. Play, pause, prev, next and the time and title labels get the active colour;
     * shuffle and repeat get the inactive one.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeUtils.resolveColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeTint = themeColor;
        }

        inactiveTint = activeTint;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.resolveInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }

        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeTint);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeTint);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Title and type reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio222597_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Adds entries only for a valid position; the item id carries the position for
     * onContextItemSelected. This method adds only the info, ringtone, notification, alarm and
     * share groups, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Parent reachability goes through the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the return from the write-settings screen: with access granted the stored request is
     * retried through setRingtoneWithPermission, which may still ask for storage permission;
     * without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE_WRITE_SETTINGS == requestCode) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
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

    /**
     * Dispatches clicks from the control bar; every listener was set in onCreate.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands the activity's playlist to the service and plays its current index, 0 when
                // no playlist exists, with player type 0.
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.evlazo.yosi.extra.TRACK_INDEX", index);
                    intent.putExtra("com.evlazo.yosi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service; otherwise
                // only the playlist's selection moves and the list redraws, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(playerService.getPrevAction(), null, this, playerService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode rather
                // than the playlist's.
                Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
                if (loadedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast for each step.
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                switch (loadedRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The item id is the track position set in onCreateTrackMenu; -1 and unknown groups go to the
     * superclass. Each ringtone-style entry first checks write-settings access and asks for it
     * when missing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Share text comes from buildNowPlayingText, or the default app name when that is
                // empty, and is sent as a plain-text SEND intent.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String nowPlayingText = buildNowPlayingText(track);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppDefaults.defaultName(this, defaultTheme));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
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
                // Only records the item and shows the spinner; onPrepareDialog for that spinner
                // starts the fetch.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isStream();
                            gettingTrackInfoItem = track;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Only cacheable, non-stream items are downloaded: through the bound cache service
                // when connected, otherwise through a DOWNLOAD intent carrying the URI and the
                // autoplay flag. The download-only entry below differs just in that flag.
                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.name, false, true);
                            } else {
                                Intent intent = new Intent("com.evlazo.yosi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlazo.yosi.extra.FROM_URI", track.name);
                                intent.putExtra("com.evlazo.yosi.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.name, false, false);
                            } else {
                                Intent intent = new Intent("com.evlazo.yosi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlazo.yosi.extra.FROM_URI", track.name);
                                intent.putExtra("com.evlazo.yosi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // The state test admits only DOWNLOADING entries; the cancel intent goes to
                // FileDownloader through the cache service's own context.
                case CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String uri = track.name;
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = cacheService.cache.getStatus(uri);
                                if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent("com.evlazo.yosi.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.evlazo.yosi.extra.FROM_URI", uri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Both play and enqueue start the chosen track at once.
                case CONTEXT_MENU_GROUP_PLAY_TRACK:
                    playTrackAt(position);
                    break;
                case CONTEXT_MENU_GROUP_ENQUEUE_TRACK:
                    playTrackAt(position);
                    break;
                // Pause and stop act only on the track the service is playing from this same
                // playlist.
                case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                    if (playerService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(playerService.getPlaylist());
                        boolean isPlayingIndex = isSamePlaylist && playlist.isPlayingIndex(position);
                        if (isPlayingIndex) {
                            playerService.startIndex = 0;
                            playerService.setAutoplay(false);
                            Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP_TRACK:
                    if (playerService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(playerService.getPlaylist());
                        boolean isPlayingIndex = isSamePlaylist && playlist.isPlayingIndex(position);
                        if (isPlayingIndex) {
                            playerService.startIndex = 0;
                            playerService.setAutoplay(false);
                            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the playing track, seeks to 0 and clears the saved cache position; for any
                // other, only the saved position is cleared, which needs the cache service. The
                // list redraws when either happened.
                case CONTEXT_MENU_GROUP_RESET_TRACK:
                    if (playerService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(playerService.getPlaylist());
                        boolean isPlayingIndex = isSamePlaylist && playlist.isPlayingIndex(position);
                        boolean updateNeeded = false;
                        if (isPlayingIndex) {
                            playerService.startIndex = 0;
                            playerService.setAutoplay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            updateNeeded = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            updateNeeded = true;
                        }

                        if (updateNeeded) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or by a DELETE intent when it
                // isn't connected.
                case CONTEXT_MENU_GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(track.name);
                            } else {
                                Intent intent = new Intent("com.evlazo.yosi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlazo.yosi.extra.FROM_URI", track.name);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the controls and list, restores dialog and title state, then gets a playlist: from
     * the manager when a saved one exists, or built directly from resources. The service binding
     * and receivers are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio222597_activity_title);

        // The stub is replaced by the music controls layout; NO_ID keeps the stub's id off the
        // inflated view, and a null result hides the stub.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevBtn = findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; it is used without a null check.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (defaultTheme == -1) {
            defaultTheme = AppDefaults.defaultTheme(this);
        }

        boolean previouslyInTrackInfo = false;
        // Keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html". A restored pending fetch item also counts as being in the info dialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            previouslyInTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                previouslyInTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistRefresh = false;
        // When the manager isn't already loading, a saved playlist decides between asking the
        // manager and building from resources here.
        if (!Audio222597_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                // The refresh action is offered only when a saved playlist exists.
                needRefreshAction = true;
                long maxAgeMillis;
                // A normal start accepts a saved playlist up to one day old. When returning into
                // the track info dialog, maxAge 0 is passed.
                if (!showingTrackInfo && !previouslyInTrackInfo) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = PLAYLIST_ID;
                builder.state = Playlist.PlaylistBuilder.BuilderState.INITIAL;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio222597_track_files);
                String[] titles = resources.getStringArray(R.array.Audio222597_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio222597_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio222597_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.BuilderState.INITIAL;
                // Builds items from four parallel arrays; the file string becomes the item URI and
                // the title becomes its name, the value other methods use as URL and cache key.
                buildItems:
                {
                    // All four arrays must exist and have equal length; otherwise items stays
                    // null, yet the timestamp and FINISHED state are still set. Example: 3 files,
                    // 3 titles, 3 descriptions, 2 types give no items.
                    if (files != null && titles != null && descriptions != null && trackTypes != null &&
                            files.length == titles.length && files.length == descriptions.length &&
                            files.length == trackTypes.length) {
                        builder.items = new ArrayList<AudioItem>(files.length);
                        for (int i = 0; i < files.length; ++i) {
                            if (builder.state == Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
                                // a cancelled build keeps neither timestamp nor finished state
                                break buildItems;
                            }
                            String file = files[i];
                            // valueOf throws IllegalArgumentException when a type string isn't an
                            // AudioItemType name.
                            AudioItem.AudioItemType trackType = AudioItem.AudioItemType.valueOf(trackTypes[i]);
                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.uri = file;
                            itemBuilder.name = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = trackType;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.BuilderState.FINISHED;
                }
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // A playlist built here appears in the list at once, without waiting for a manager
                // broadcast.
                refreshTrackList();
            }
        } else {
            // The manager is busy, for example after recreation mid-load; its broadcast will
            // deliver the playlist. A fresh start recomputes the refresh flags, and a running
            // expansion shows progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio222597_PlaylistManager.isExpanding(this)) {
                expandRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme resolve colours from the theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it; OK and
     * cancel clear showingTrackInfo so it isn't brought back after recreation. Cancelling the
     * spinner cancels the fetch with interruption and removes the spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share action, when enabled, is always shown with its icon. The refresh entry survives
     * only when needRefreshAction is set, and a deferred progress request is applied now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an unfinished fetch so its callback doesn't show a dialog for a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        playerService = null;
    }

    /**
     * Share prefers the service's now-playing text, skipping the no_track placeholder and adding
     * the item name; without a prepared service it describes the playlist's current item; with
     * nothing, it names the app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String trackName = "";
                if (playerService != null && playerService.isPrepared()) {
                    String itemTitle = playerService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, itemTitle);
                    }

                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.hasName()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.name;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackName = buildNowPlayingText(currentItem);
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppDefaults.defaultName(this, defaultTheme));
                }

                Intent menuIntent = new Intent("android.intent.action.SEND");
                menuIntent.setType("text/plain");
                menuIntent.putExtra("android.intent.extra.TEXT", trackName);
                startActivity(menuIntent);
                break;
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;
            // Saves list position and state before rebuilding the playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                break;

            // Shuffle entries also pass to the superclass, whose return value becomes the result.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = super.onOptionsItemSelected(item);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = super.onOptionsItemSelected(item);
                break;

            // With a playlist the mode is set and the click counts as handled; without one, only
            // the superclass sees it.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = super.onOptionsItemSelected(item);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = super.onOptionsItemSelected(item);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the first fully visible row, or 0 when none is (-1), under "listIndex" in the
     * activity's private preferences, plus the playlist's playback state name and current index
     * when a playlist exists.
     */
    private void savePlaybackState() {
        if (trackLayoutManager != null) {
            int listPosition = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String stateName;
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        stateName = playlist.playbackState.name();
                        editor.putString("playerState", stateName);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }

        }
    }

    /**
     * Saving here keeps the list position for refreshTrackList when the screen returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog each time it is shown: a section whose text is null or empty has its
     * heading, divider and text hidden. A missing title shows the track_has_no_title text instead.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                View infoView;
                TextView infoText;
                View line;
                infoText = trackInfoView.findViewById(R.id.title_text);
                if (infoText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        infoText.setText(trackInfoTitle);
                    } else {
                        infoText.setText(getString(R.string.track_has_no_title));
                    }
                }

                infoView = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                infoText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoView = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                infoText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoView = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                infoText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoView = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                infoText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out, restoring
                        // the offset saved in onSaveInstanceState.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
            // The spinner's preparation starts the fetch, so each showDialog of it begins a new
            // fetch for gettingTrackInfoItem; with no item a toast is posted instead.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                getTrackInfo(item);
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Audio222597.this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes; an unknown repeat
     * mode ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
                int subMenuItemId = loadedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(subMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                int subMenuItemId;
                switch (loadedRepeatMode) {
                    case OFF:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subMenuItemId = R.id.repeat_mode_off;
                }

                item = subMenu.findItem(subMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type from setRingtoneWithPermission; on a grant the sound
     * is set for the stored index. A denial does nothing more, and the stored request is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for an expandable playlist: a manager status of EXPANDED re-expands, SAVED reloads with
     * a one-day max age, and other states leave the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio222597_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view, and only while the dialog is showing;
     * every key here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless a bind is already active or pending, with player type 0.
     * Each receiver is registered once and set to null in onStop, so the null checks stop double
     * registration. The seek bar is refreshed last, though it stays disabled until the service
     * connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // bindRequested stops a second bind while the first connection is still pending. onStop
        // clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evlazo.yosi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evlazo.yosi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (playerReceiver == null) {
            filter = new IntentFilter("com.evlazo.yosi.broadcast.STATE_CHANGED");
            filter.addAction("com.evlazo.yosi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evlazo.yosi.broadcast.POSITION_CHANGED");
            filter.addAction("com.evlazo.yosi.broadcast.TRACK_CHANGED");
            filter.addAction("com.evlazo.yosi.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                registerReceiver(playerReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.evlazo.yosi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evlazo.yosi.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache reconciliation,
     * unbinds, unregisters the three receivers and forgets cached views, so onStart starts from a
     * clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio222597_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is released too, so no connection outlives the stopped activity;
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        collapseRefreshItem();
    }

    /**
     * A swatch of -1 leaves the controls background as it was; the contrast colour recolours the
     * controls, and -1 there makes applyToolbarTheme fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evlazo.yosi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evlazo.yosi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns manager broadcasts into the activity's playlist. Loaded and expanded playlists get the
     * stored modes, are synced with the service, redrawn and, when allowed, handed to the service;
     * a failed load triggers expansion, and errors collapse the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean replaceServicePlaylist = true;
            String action = intent.getAction();
            if ("com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: no service, or a service holding a
                // playlist other than the current one, means the service isn't given the new one.
                // This also keeps the later setPlaylist call from running without a service.
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist)) {
                    replaceServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands the result through its static slot; a null result leaves
                // everything unchanged.
                Playlist p = Audio222597_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A loaded playlist is saved straight back, carrying the modes applied just
                    // above.
                    savePlaylist();
                    if (replaceServicePlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }

                    refreshSeekBar();
                    if (playerService != null && isCurrentPlaylistPlaying() && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from resources, which ends in
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist)) {
                    replaceServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist p = Audio222597_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (replaceServicePlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }

                // Progress is collapsed even when the manager had no playlist to hand over.
                collapseRefreshItem();
            } else if (!"com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; valueOf throws if the status text isn't a
                // PlaylistStatus name, and only ERROR_EXPANDING collapses progress.
                String status = intent.getStringExtra("com.evlazo.yosi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Background pass that reconciles cache entries with files on storage and with the service's
     * playback state, returning whether any entry changed so onPostExecute can redraw the list.
     * The activity field must be set before execute, since the task parameters are not read.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio222597 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only mounted storage still counts as available for checking files.
                boolean externalStorageAvailable = "mounted".equals(storageState) || "mounted_ro".equals(storageState);
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.playerService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    AudioItem currentItem;
                    // When the service holds another playlist, isSamePlaylist is false, so the
                    // final status block is skipped for every item.
                    if (isSamePlaylist) {
                        currentItem = activity.playerService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.createEmpty();
                    }

                    int numItems = activity.playlist.size();

                    for (int index = 0; index < numItems && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.name;
                            boolean isSameUri = false;
                            if (currentItem != null && item.name != null && currentItem.name != null) {
                                // Item names are compared through AudioItem.toKey, ignoring case.
                                String thisKey = AudioItem.toKey(item.name);
                                String currentKey = AudioItem.toKey(currentItem.name);
                                isSameUri = thisKey.equalsIgnoreCase(currentKey);
                            }

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean localFileExists = false;
                                    if (externalStorageAvailable && activity.cacheService != null && uri != null && uri.length() > 0) {
                                        File cachedFile = new File(activity.cacheService.getFilePath(uri));
                                        if (cachedFile.exists()) {
                                            localFileExists = true;
                                        }
                                    }

                                    // An entry marked downloaded whose file is gone, or whose file
                                    // can't be checked because storage is unavailable, is marked
                                    // not downloaded.
                                    if (!localFileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.status;
                                // Queued entries start downloading when downloads are allowed and
                                // the item is cacheable and not a stream; a playing or streaming
                                // entry that isn't the service's current item becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        activity.cacheService.startDownload(item.name, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameUri)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (isSamePlaylist && isSameUri) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs.
                    int numItems = activity.playlist.size();

                    for (int index = 0; index < numItems && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.name;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean localFileExists = false;
                                    if (externalStorageAvailable && activity.cacheService != null && uri != null && uri.length() > 0) {
                                        File cachedFile = new File(activity.cacheService.getFilePath(uri));
                                        if (cachedFile.exists()) {
                                            localFileExists = true;
                                        }
                                    }

                                    if (!localFileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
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

        /**
         * The list is redrawn only when something changed, the task wasn't cancelled and the list
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshPlaylist = (Boolean) result;
            if (!isCancelled() && refreshPlaylist && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes drive the
     * title, buttons, blinking and seek bar, and redraw the list afterwards; the other actions
     * move the seek bar or replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.evlazo.yosi.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.evlazo.yosi.extra.STATE");
                    // valueOf throws when the STATE extra is missing or isn't a PlaybackState
                    // name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button and resets the
                        // position to 0.
                        case Preparing:
                            if (playerService != null) {
                                String text = playerService.getNowPlayingText();
                                setTrackTitle(text);
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the position, shows play, and blanks the title unless it
                        // already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing reruns refreshSeekBar, which also restarts the once-a-second
                        // polling.
                        case Playing:
                            refreshSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int seekPosition;
                    String nowPlayingText;
                    // Position updates apply only while the seek bar is cached, for example after
                    // refreshSeekBar ran.
                    if ("com.evlazo.yosi.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            seekPosition = intent.getIntExtra("com.evlazo.yosi.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        }
                    } else if ("com.evlazo.yosi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // An empty or missing text becomes the no_track placeholder; a real text
                        // is blanked while the service is stopped and the title already shows real
                        // text.
                        nowPlayingText = intent.getStringExtra("com.evlazo.yosi.extra.NOW_PLAYING_TEXT");
                        if (nowPlayingText != null && nowPlayingText.length() != 0) {
                            if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        } else {
                            nowPlayingText = getString(R.string.no_track);
                        }

                        setTrackTitle(nowPlayingText);
                    } else if (!"com.evlazo.yosi.broadcast.TRACK_CHANGED".equals(action) && "com.evlazo.yosi.broadcast.ERROR".equals(action)) {
                        nowPlayingText = intent.getStringExtra("com.evlazo.yosi.extra.ERROR_MESSAGE");
                        if (nowPlayingText != null) {
                            setTrackTitle(nowPlayingText);
                        }
                    }
                }
            }

        }
    }
}
