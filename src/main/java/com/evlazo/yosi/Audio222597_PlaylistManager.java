/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread, and
 * keeps the result in a static field that other code reads through getCurrentPlaylist.
 * onHandleIntent picks the work by action: LOAD reads a saved file through loadPlaylist and
 * rejects it when too old, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a private file. Each step
 * records progress with setStatus, which also writes the status to shared preferences so
 * readStatus and the isX helpers can query it without the service. Results and failures go out as
 * broadcasts. A CANCEL intent is handled in onStartCommand on the main thread, which cancels the
 * storage and builder in use and stops the service.
 */
package com.evlazo.yosi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio222597_PlaylistManager
	extends IntentService
{
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Static, so it outlives each service instance; it stays null until a load or expansion
	 * succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;
	
	/// constructor
	public Audio222597_PlaylistManager() {
		super("Audio222597_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return; // spurious call
		final String action = intent.getAction();
		
		if ("com.evlazo.yosi.Audio222597.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename =
				intent.getStringExtra("com.evlazo.yosi.PlaylistManager.extra.FILENAME");
			// defaults to one day
			final long maxAgeMillisecs =
				intent.getLongExtra("com.evlazo.yosi.PlaylistManager.extra.MAX_AGE_MILLISECS",
				DateUtils.DAY_IN_MILLIS);
			
			Playlist loadedPlaylist = null;
			// A missing or empty filename skips loading and is reported as ERROR_LOADING.
			if ((filename != null) && !"".equals(filename))
			{
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is tested before the null check because loadPlaylist also returns
				// null when cancelled, which would otherwise be reported as PLAYLIST_NOT_LOADED.
				if (cancelled || (storage != null && storage.isCancelled())
					|| (builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						final Intent reply = new Intent();
						reply.setAction("com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.PLAYLIST_LOADED");
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only when the load succeeds.
						currentPlaylist = loadedPlaylist;
						reply.putExtra("com.evlazo.yosi.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(reply);
					}
				}
				else if (loadedPlaylist == null)
				{
					final Intent reply = new Intent();
					reply.setAction("com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells the receiver why, as set by loadPlaylist: STALE, NOT_FOUND
					// or ERROR_LOADING.
					reply.putExtra("com.evlazo.yosi.PlaylistManager.extra.STATUS", status.name());
					reply.putExtra("com.evlazo.yosi.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(reply);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ("com.evlazo.yosi.Audio222597.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion builds on the current playlist; with none, the final else reports
			// ERROR_EXPANDING with no playlist ID.
			final Playlist basePlaylist = Audio222597_PlaylistManager.getCurrentPlaylist();
			Playlist expandedPlaylist = null;
			
			String playlistID = null;
			if (basePlaylist != null)
			{
				playlistID = basePlaylist.playlistId;
				// Each ID defaults to 0, so the sender must supply all four array resource IDs.
				final int filesResID =
					intent.getIntExtra("com.evlazo.yosi.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID =
					intent.getIntExtra("com.evlazo.yosi.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID =
					intent.getIntExtra("com.evlazo.yosi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID =
					intent.getIntExtra("com.evlazo.yosi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename =
					intent.getStringExtra("com.evlazo.yosi.PlaylistManager.extra.FILENAME");
				final boolean save =
					(!"".equals(filename) &&
					 intent.getBooleanExtra("com.evlazo.yosi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.playlistId);
				}
				else if (basePlaylist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// Kept in a field so onStartCommand and onDestroy can cancel it from the
						// main thread while addTracks runs.
						builder = new Playlist.PlaylistBuilder(basePlaylist.playlistId, basePlaylist.name);
						if (builder != null)
						{
							final String[] files = resources.getStringArray(filesResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions =
								resources.getStringArray(descriptionsResID);
							final String[] trackTypes = resources.getStringArray(trackTypesResID);
							// Copies the storage and media location settings, so the expanded
							// playlist keeps those of the base playlist.
							builder.dataStorage = basePlaylist.dataStorage;
							builder.rootFolder = basePlaylist.rootFolder;
							builder.mediaServerPath = basePlaylist.mediaServerPath;
							builder.mediaStreamSuffix = basePlaylist.mediaStreamSuffix;
							expandedPlaylist =
								builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// The builder can be cancelled from the main thread while addTracks runs, so this
				// is checked before treating a null result as an error; a cancel seen before the
				// build was already reported above.
				if (builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if (expandedPlaylist == null && !cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if (expandedPlaylist != null)
				{
					// EXPANDED is set before the optional save, which then moves the status to
					// SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null)
					{
						final Intent reply = new Intent();
						reply.setAction("com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						reply.putExtra("com.evlazo.yosi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
						sendBroadcast(reply);
					}
					
					if (save)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
			
		}
		else if ("com.evlazo.yosi.Audio222597.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; a null playlist or filename ends in an
			// ERROR_SAVING broadcast.
			savePlaylist(Audio222597_PlaylistManager.getCurrentPlaylist(),
			             intent.getStringExtra("com.evlazo.yosi.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.evlazo.yosi.Audio222597.PlaylistManager.action.CANCEL".equals(action))
		{
			// All the client needs to do is to send a cancel request, and the
			// service will stop itself.
			// The actual cancellation operation is performed in
			// onStartCommand().
		}
	}
	
	/// Note that this doesn't "ensure" the current playlist.
	/// It just attempts to load the saved playlist (if any). If no saved
	/// playlist is available, if it is stale, or if the load operation
	/// fails, null is returned.
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist returnPlaylist = null;
		
		storage = new Playlist.PlaylistStorage();
		
		if (storage != null)
		{
			try
			{
				// Taken before the load, so the age is measured from the moment loading started.
				final long timestamp = System.currentTimeMillis();
				storage
					.load(this, filename);
				if (storage.isCancelled() ||
				    storage.state == Playlist.PlaylistStorage.StorageState.FAILED)
				{
					returnPlaylist = null;
					// A cancel without failure leaves the status at LOADING; the caller reports
					// the cancellation.
					if (storage.state == Playlist.PlaylistStorage.StorageState.FAILED)
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// With the default maxAge of 86,400,000 ms, a file saved 90,000,000 ms ago
					// gives an age above it and is STALE. A negative age, from a saved time later
					// than now, is also stale; a maxAge of 0 or less turns the check off.
					final long playlistAge = (timestamp - storage.savedTimestamp);
					if (maxAge > 0 &&
					    (playlistAge < 0 || playlistAge > maxAge))
					{
						returnPlaylist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else returnPlaylist = new Playlist(storage, this);
					// Only reached with a non-null playlist when the age check passed, so FRESH
					// never overwrites STALE.
					if (returnPlaylist != null) setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Caught before IOException, of which it is a subclass, so a missing file is told
				// apart as NOT_FOUND.
				returnPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				returnPlaylist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return returnPlaylist;
	}
	
	/// retrieve currently updating status, from shared preferences
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		// Reads the same preferences file and key that setStatus writes, so any context in the app
		// can query the status; UNKNOWN when nothing was stored.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context
			.getSharedPreferences("com.evlazo.yosi.Audio222597.PlaylistManager",
			                      Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			playlistStatus = PlaylistStatus
				.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return playlistStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio222597_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, final String filename)
	{
		// Invalid input skips straight to the error report at the end of the method.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			try
			{
				if (storage != null)
				{
					// The storage state is what onDestroy and onStartCommand inspect or overwrite
					// to cancel.
					storage.state = Playlist.PlaylistStorage.StorageState.RUNNING;
					DataOutputStream dataOutputStream = null;
					try
					{
						// Opens an app-private file by name, replacing any earlier contents.
						dataOutputStream = new DataOutputStream(
							new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						storage.write(dataOutputStream);
						storage.state = Playlist.PlaylistStorage.StorageState.COMPLETED;
					}
					catch (IOException ioe)
					{
						// Marked FAILED, then rethrown to the outer catch so the method falls
						// through to ERROR_SAVING.
						storage.state = Playlist.PlaylistStorage.StorageState.FAILED;
						throw ioe;
					}
					finally
					{
						// The stream is flushed and then closed even when the flush throws.
						if (dataOutputStream != null)
						{
							try
							{
								dataOutputStream.flush();
							}
							catch (IOException ioe)
							{
								throw ioe;
							}
							finally
							{
								dataOutputStream.close();
							}
						}
					}
				// Success returns here so the error tail below is not reached.
				setStatus(PlaylistStatus.SAVED);
				final Intent reply = new Intent();
				reply.setAction("com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.PLAYLIST_SAVED");
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.putExtra("com.evlazo.yosi.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(reply);
				return;
				}
				else return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		// Reached when the input was invalid or an IOException was caught.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field keeps the value for broadcastError, which reads it, so each error path calls
		// setStatus first.
		this.status = status;
		
		final SharedPreferences preferences =
			getSharedPreferences("com.evlazo.yosi.Audio222597.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistID)
	{
		final Intent reply = new Intent();
		reply.setAction("com.evlazo.yosi.Audio222597.PlaylistManager.broadcast.ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.evlazo.yosi.PlaylistManager.extra.STATUS", status.name());
		// Filename and playlist ID are added only when given; LOAD passes a filename, EXPAND a
		// playlist ID.
		if (filename != null)
			reply.putExtra("com.evlazo.yosi.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			reply.putExtra("com.evlazo.yosi.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(reply);
	}
	
	static boolean isExpanding(ContextWrapper appContext)
	{
		final PlaylistStatus playlistStatus = readStatus(appContext);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper appContext)
	{
		final PlaylistStatus playlistStatus = readStatus(appContext);
		// EXPANDING counts as loading here.
		return
			playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper appContext)
	{
		final PlaylistStatus playlistStatus = readStatus(appContext);
		// EXPANDING also counts as saving, since an expansion can end with a save.
		return
			playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A running write is not marked cancelled while the status is SAVING.
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null)
				if (storage.state == Playlist.PlaylistStorage.StorageState.PENDING ||
				    storage.state == Playlist.PlaylistStorage.StorageState.RUNNING)
				{
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
		}
		
		// Only a builder still pending or running is cancelled.
		if (builder != null)
			if (builder.state == Playlist.PlaylistBuilder.BuilderState.PENDING ||
			    builder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)
			{
				builder.cancel();
			}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// All we need to do here is to check if it's a cancel operation.
		// If so, we cancel all operations, and kill the service
		if (intent != null)
			if ("com.evlazo.yosi.Audio222597.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				// Runs on the main thread while the worker may be busy, so the volatile flag and
				// the cancel calls reach the work in progress. The CANCEL intent is still queued
				// by super and does nothing in onHandleIntent.
				cancelled = true;
				
				if (storage != null) storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				if (builder != null) builder.cancel();
				stopSelf();
			}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Volatile because the main thread writes these in onStartCommand and onDestroy while the
	 * worker thread reads them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
}
