package com.brisaren.khotabafdalmiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one request at a time on the IntentService worker thread. Each status change is also
 * written to shared preferences, so other components can read it through readStatus without
 * binding to the service.
 */
public class Audio93500_PlaylistManager extends IntentService
{
	// Statut de chargement, d'expansion ou de sauvegarde de la playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Variable de contrôle d'annulation
	private volatile boolean cancelled;
	
	// Importeur ou exporteur de playlist
	private volatile Playlist.PlaylistFileHandler playlistStorage;
	
	// Interface de création de playlist
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	// Playlist courante
    private static Playlist currentPlaylist;
    
    public Audio93500_PlaylistManager()
	{
		super("Audio93500_PlaylistManager");
	}
    
    // Renvoie la playlist courante en tant qu'objet Playlist.
    static Playlist getCurrentPlaylist()
    {
    	// Static, so one value is shared across the process and outlives any service instance. It
    	// is replaced only after a successful load or expand.
    	return currentPlaylist;
    }
	
    // Charge la playlist du fichier spécifié.
    // La playlist n'est chargée que si son âge n'excède pas la limite spécifiée (en millisecondes).
    // Renvoie un objet Playlist représentant la playlist chargée dans le fichier.
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist result = null;
    	
    	playlistStorage = new Playlist.PlaylistFileHandler();
    	try
    	{
    		// Time is taken before open, so the time spent opening the file does not add to
    		// the playlist's age.
    		long now = System.currentTimeMillis();
    		playlistStorage.open(this, filename);
    		if (playlistStorage.hasFailed())
    		{
    			updateStatus(PlaylistStatus.ERROR_LOADING);
    		}
    		if (playlistStorage.isCancelled() || playlistStorage.hasFailed())
    		{
    			// Le flag d'annulation ou d'erreur a été levé.
    			// On ne peut rien faire.
    			return null;
    		}
    			
    		long ageMillis = now - playlistStorage.lastModified;
    		// A maxAgeMillis of zero or less turns the age check off. A negative age (saved
    		// time later than now) counts as stale. Example: with the default 86400000 ms, a
    		// file saved 90000000 ms ago is rejected.
    		if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
    		{
    			// La playlist est trop ancienne : on ne peut rien faire.
    			updateStatus(PlaylistStatus.STALE);
    			return null;
    		}
    			
    		// FRESH is set only after read returns. If read throws, the catch blocks below set
    		// the status instead.
    		result = playlistStorage.read(this);
    		updateStatus(PlaylistStatus.FRESH);
    	}
    	catch (FileNotFoundException fnfe)
    	{
    		// result stays null here, so the caller broadcasts PLAYLIST_NOT_LOADED carrying
    		// NOT_FOUND.
    		updateStatus(PlaylistStatus.NOT_FOUND);
    	}
    	catch (IOException ioe)
    	{
    		ioe.printStackTrace();
    		updateStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	
    	return result;
    }
    
    // Extrait le statut actuel (chargement, expansion ou sauvegarde) des préférences
    // partagées du gestionnaire de playlist.
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// The file name and the "STATUS" key must match the ones in updateStatus.
    	SharedPreferences prefs = wrapper.getSharedPreferences("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		if (prefs.contains("STATUS"))
    		{
    			// The stored string must be an exact constant name. If a constant is renamed,
    			// valueOf throws IllegalArgumentException for values written before the rename.
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return status;
    }
    
    // Remplace la playlist courante par celle spécifiée.
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

	// Enregistre la playlist dans le fichier spécifié.
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// Vérification
    	if (playlist == null || filename == null || "".equals(filename))
		{
    		// A null playlist or a null or empty filename writes nothing. It only reports
    		// ERROR_SAVING.
    		updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
    	
    	// SAVING is set before writing so that isSavingOrExpanding reports it and onDestroy leaves
    	// the write alone.
    	updateStatus(PlaylistStatus.SAVING);

		playlistStorage = new Playlist.PlaylistFileHandler(playlist);

		try
		{
			playlistStorage.write(this, filename);
			// SAVED is set before the broadcast, so receivers that read the status see SAVED.
			updateStatus(PlaylistStatus.SAVED);
			
			// Diffuser un Intent indiquant la sauvegarde de la playlist.
			Intent bcast = new Intent();
			bcast.setAction("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(bcast);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
    }

	private void updateStatus(PlaylistStatus newStatus)
	{
		// The field feeds broadcastError and onDestroy, and the preference copy serves other
		// components. commit writes synchronously, so the status is stored before any broadcast
		// that follows.
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}
		else
		{
			// Obtenir l'éditeur des préférences.
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Sauvegarder le statut dans les préférences.
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always sent. The filename and id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String playlistName, String playlistId)
	{
		// Préparation de l'Intent de diffusion.
		Intent bcast = new Intent();
		bcast.setAction("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Inclure le statut actuel dans l'Intent.
		bcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS", status.name());

		// Inclure le nom de la playlist s'il n'est pas nul.
		if (playlistName != null)
		{
			bcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", playlistName);
		}

		// Inclure l'identifiant de la playlist s'il n'est pas nul.
		if (playlistId != null)
		{
			bcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		// Diffusion de l'Intent.
		sendBroadcast(bcast);
	}

	// Renvoie TRUE si et seulement si une expansion est en cours.
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (Audio93500_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	// Renvoie TRUE si et seulement si un chargement ou une expansion est en cours.
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = Audio93500_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Renvoie TRUE si et seulement si une sauvegarde ou une expansion est en cours.
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = Audio93500_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Méthode appelée une seule fois lors de la création du service.
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	// Méthode appelée une seule fois lors de la destruction du service.
	@Override
	public void onDestroy()
	{
		// While the status is SAVING, a running write is not cancelled. Otherwise a read or write
		// in progress is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistStorage != null)
		{
			if (playlistStorage.isReading() || playlistStorage.isWriting())
			{
				playlistStorage.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	// Méthode appelée lors de la réception d'une requête (Intent).
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.action.LOAD".equals(action))
			{
				// A load request.
				updateStatus(PlaylistStatus.LOADING);

				final String playlistName = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMillis = intent.getLongExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (playlistName == null || "".equals(playlistName))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
				}
				else
				{
					Playlist result = loadPlaylist(playlistName, maxAgeMillis);
					// Cancellation is checked after loading and takes precedence over a result. A
					// playlist loaded after a cancel is discarded, and the current playlist stays
					// unchanged.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					}
					else if (result != null)
					{
						// Diffuser un Intent indiquant le chargement de la playlist.
						Intent bcast = new Intent();
						bcast.setAction("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before sending, so receivers
						// calling getCurrentPlaylist get the new one.
						setCurrentPlaylist(result);
							
						bcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", playlistName);
							
						sendBroadcast(bcast);
					}
					else
					{
						// Diffuser un Intent indiquant l'échec du chargement de la playlist.
						Intent bcast = new Intent();
						bcast.setAction("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Ajouter le statut actuel à l'Intent.
						bcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.STATUS", status.name());
						// Ajouter le nom de la playlist à l'Intent.
						bcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME", playlistName);

						sendBroadcast(bcast);
					}
				}
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.action.EXPAND".equals(action))
			{
				// An expand request
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist playlist, expandedPlaylist = null;
				
				// Obtenir la playlist courante.
				playlist = getCurrentPlaylist();
				
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// All four resource ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
					
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename)
						&& intent.getBooleanExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The new playlist keeps the current playlist's id and name. The
							// remaining metadata is copied below.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
								
							// Ajouter les détails de la playlist existante à la nouvelle
							playlistExpander.author = playlist.author;
							playlistExpander.description = playlist.description;
							playlistExpander.websiteUrl = playlist.websiteUrl;
							playlistExpander.imageUrl = playlist.imageUrl;
								
							// Obtenir la nouvelle playlist à partir des ressources
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					// A cancelled builder takes precedence over any playlist it built.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						
						// Diffuser un Intent indiquant la création de la nouvelle playlist.
						Intent bcast = new Intent();
						bcast.setAction("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers see the expanded playlist.
						setCurrentPlaylist(expandedPlaylist);
							
						bcast.putExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
						sendBroadcast(bcast);
						
						// Sauvegarder la nouvelle playlist
						if (save)
						{
							// The save runs after the EXPANDED broadcast. The status then moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled)
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.action.SAVE".equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.brisaren.khotabafdalmiya.PlaylistManager.extra.FILENAME");
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if ("com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.action.CANCEL".equals(action))
			{
				// L'annulation est traitée dans onStartCommand.
			}
		}
	}
	
	// Méthode appelée lors du démarrage du service.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as soon as an intent arrives, while
		// onHandleIntent may still be busy with an earlier one. CANCEL must therefore act here,
		// which is why the shared fields are volatile.
		if (intent != null && "com.brisaren.khotabafdalmiya.Audio93500.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// This flag is never cleared for the life of this instance.
			cancelled = true;
			
			if (playlistStorage != null)
			{
				playlistStorage.state = Playlist.PlaylistFileHandler.ReaderState.CANCELLED;
			}
			
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			// Stopping the service runs onDestroy.
			stopSelf();
		}
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
