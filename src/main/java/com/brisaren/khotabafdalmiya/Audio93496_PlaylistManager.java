/*
 * Runs playlist load, expand and save jobs as an IntentService. onHandleIntent takes the LOAD,
 * EXPAND and SAVE intents one at a time on its worker thread, while onStartCommand handles CANCEL
 * on the main thread by raising a flag and cancelling the active file handler or builder. Each job
 * records its progress through setStatus, which keeps the status in a field and in private
 * SharedPreferences, so other components can poll it with the static isLoading, isExpanding and
 * isSaving checks. The working playlist lives in a static field shared with callers: LOAD and
 * EXPAND replace it, and SAVE writes it out. Listeners learn each outcome from broadcasts.
 */
package com.brisaren.khotabafdalmiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93496_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance. EXPAND reads it as its source and SAVE writes
   * it out; callers can read or replace it through the static accessors.
   */
  private static Playlist currentPlaylist;
  /**
   * Written by onStartCommand on the main thread and read by the worker thread, hence volatile. It
   * is only ever set to true, so once a CANCEL arrives it stays set for this service instance.
   */
  private volatile boolean cancelled;
  /**
   * The most recent file handler for a load or a save. It is kept in a field so that cancel and
   * onDestroy can reach it from another thread.
   */
  private volatile Playlist.PlaylistFileHandler loader;
  /**
   * Mirrors the last value passed to setStatus. Broadcasts read their STATUS extra from here, so
   * status must be set before an error is broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The builder of the running or last EXPAND job, kept so that cancel and onDestroy can stop it.
   */
  private volatile Playlist.PlaylistBuilder expander;
  
  public Audio93496_PlaylistManager() { super("Audio93496_PlaylistManager"); }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns null unless the file opened and is young enough. Status becomes FRESH, STALE,
   * NOT_FOUND or ERROR_LOADING; it stays unchanged if open left the loader cancelled.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // A new handler for each load, so cancellation checks made after this call see only this
    // attempt.
    this.loader = new Playlist.PlaylistFileHandler();
    
    Playlist playlist = null;
    try
    {
      // Taken before opening, so the age is measured from when the read began.
      long startRead = System.currentTimeMillis();
        
      this.loader.open(this, fileName);
      if (this.loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
        // With the default maximum of 86400000 ms, a file modified two hours earlier gives
        // 7200000, which is within range, so the playlist is read as FRESH. A lastModified after
        // startRead gives a negative difference, which counts as STALE unless the maximum age is 0
        // or less.
        long millisDiff = startRead - this.loader.lastModified;
          
        // A non-positive maximum age accepts a saved playlist of any age
        if ((maxAgeMillis <= 0L) || ((millisDiff >= 0L) && (millisDiff <= maxAgeMillis))) {
          playlist = this.loader.read(this);
            
          setStatus(PlaylistStatus.FRESH);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      } 
    } catch (FileNotFoundException notFound) {
      // FileNotFoundException is a subclass of IOException, so this catch must come first for
      // NOT_FOUND to be reported at all.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioException) {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    } 
    return playlist;
  }
  
  /**
   * Reads the status that setStatus stored and returns UNKNOWN when nothing has been saved yet.
   * Any Context subclass can call it.
   */
  static PlaylistStatus loadStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    
    SharedPreferences preferences = wrapper.getSharedPreferences("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
      // constant.
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * On success it ends as SAVED and sends PLAYLIST_SAVED with the file name. A null playlist, a
   * null or empty name, or an IOException instead falls through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      
      this.loader = new Playlist.PlaylistFileHandler(playlist);
      try {
        this.loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        savedIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", fileName);
        
        sendBroadcast(savedIntent);
        return;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      } 
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Stores the status in the field for this service's own broadcasts, and in SharedPreferences for
   * the static queries made by other components.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    
    SharedPreferences preferences = getSharedPreferences("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager", MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if ((preferences != null) && ((editor = preferences.edit()) != null)) {
      editor.putString("STATUS", newStatus.name());
      // commit writes synchronously, so a status query made right after this call already sees the
      // new value.
      editor.commit();
    } 
  }
  
  /**
   * Each null argument leaves out its extra, so receivers must allow for a missing file name or
   * playlist id.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
    errorIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  { 
    return loadStatus(wrapper) == PlaylistStatus.EXPANDING; 
  }
  
  /**
   * Treats EXPANDING as loading too.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = loadStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Also returns true while expanding, because an EXPAND job may end with a save.
   */
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = loadStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is never cancelled; only a running read or write is.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting()))) {
      // Sets the state directly rather than through a method; the worker checks it through
      // isCancelled.
      this.loader.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      
      String fileName = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
      
      // With no extra, a saved playlist older than one day is treated as stale.
      long maxAgeMillis = intent.getLongExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName != null) && (!"".equals(fileName))) {
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation wins even when a playlist was read, so a cancelled load never replaces
        // currentPlaylist.
        if ((this.cancelled) || (
          (this.loader != null) && (this.loader.isCancelled())) || (
          (this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        } else if (loadedPlaylist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
          currentPlaylist = loadedPlaylist;
            
          loadedIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", fileName);
            
          sendBroadcast(loadedIntent);
        } else {
          // The STATUS extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
          // ERROR_LOADING, as set by loadPlaylist.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          
          notLoadedIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", fileName);
          
          sendBroadcast(notLoadedIntent);
        }
      } else {
        // A null or empty file name is reported without a FILENAME extra.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      }
    } else if ("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      
      // Takes a local copy so the whole job works on one source, even if setCurrentPlaylist is
      // called meanwhile.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist != null) {
        String srcPlaylistId = sourcePlaylist.id;
        
        // A missing extra gives 0, which is not a valid resource id, so getStringArray would throw
        // Resources.NotFoundException. Callers must supply all four ids.
        int filesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        String outputFilename = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
        // A missing file name gives null, which passes the empty-string test here; savePlaylist
        // then reports ERROR_SAVING.
        boolean saveAfter = (!"".equals(outputFilename)) && 
          (intent.getBooleanExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist;
        Resources resources;
        // If a CANCEL came in before the build started, no builder is made. The last branch below
        // skips its error, so only one broadcast is sent.
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          expandedPlaylist = null;
        } else if ((resources = getResources()) != null) {
          // The expanded playlist keeps the source's id, name and other metadata; only its tracks
          // come from the four resource arrays.
          this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
          String[] files = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descResId);
          String[] trackTypes = resources.getStringArray(trackTypesResId);
          Playlist.PlaylistBuilder builder = this.expander;
          builder.description = sourcePlaylist.description;
          builder.imageUrl = sourcePlaylist.imageUrl;
          builder.author = sourcePlaylist.author;
          builder.websiteUrl = sourcePlaylist.websiteUrl;
            
          expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
        } else {
          expandedPlaylist = null;
        }
        // Also catches a cancel that arrives while addTracks or build is running.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, srcPlaylistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
            
          expandedIntent.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          sendBroadcast(expandedIntent);
          if (saveAfter) {
            savePlaylist(expandedPlaylist, outputFilename);
          } 
        } else if (!this.cancelled) {
          // The source id was saved before the build, so the error still names the playlist that
          // failed to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, srcPlaylistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if ("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.action.SAVE".equals(action)) {
      // Marks the save as started before savePlaylist checks its arguments.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME"));
    } else if ("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.action.CANCEL".equals(action)) {
      // Cancel requests are handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, which is the only way a cancel can
    // reach a job already running on the worker thread.
    if ((intent != null) && 
      ("com.brisaren.khotabafdalmiya.Audio93496.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and reaches onHandleIntent later, where it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
