/*
 * Holds the app's song lists in one process-wide instance: built-in songs backed by raw resources,
 * user-saved tracks, and playlists that refer to saved tracks by id. Callers must run loadTracks
 * before loadPlaylists, because restoring playlist contents matches stored ids against the saved
 * track list, and both before the mutating methods, which use those lists directly. Each change is
 * applied in memory first, then the affected JSON file is rewritten in app-private storage on the
 * shared executor. The save methods lock the same instance as the synchronized mutators, so a
 * background write cannot run while one of them is changing a list.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import com.drarerel.chant.DBFragmentActivity;
import com.drarerel.chant.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;

public class PlaylistManager
{
	public static final String TAG = "sx";
	
	private static PlaylistManager instance;
	
	/**
	 * Null until loadPlaylists runs; addPlaylist and renamePlaylist do nothing while it is null.
	 */
	private ArrayList<Playlist> playlists;
	/**
	 * Saved tracks shared by the playlists, kept to one entry per id by addTrackToPlaylist; a song
	 * is dropped from here when no playlist holds its id any more.
	 */
	private ArrayList<Song> tracks;
	private ArrayList<Song> builtInTracks;
	
	private static final String SAVED_PLAYLISTS_FILE_NAME = "list_playlists.dat";
	private static final String SAVED_TRACKS_FILE_NAME = "list_tracks.dat";
	
	/**
	 * builtInTracks is always null on a fresh object, so construction always loads the built-in
	 * songs; the saved lists stay null until the load methods are called.
	 */
	private PlaylistManager()
	{
		if(builtInTracks==null)
		{
			loadBuiltInTracks();
		}
	}
	
	// Links the playlist's stored track ids back to the saved track objects
	private void restorePlaylistTracks(Playlist playlist)
	{
		if(tracks!=null && tracks.size()>0)
		{
			ArrayList<Long> trackIds = playlist.getTrackIds();
			if(trackIds!=null && trackIds.size()>0)
			{
				// For each stored id the first saved track with that id is attached; ids with no
				// matching saved track are skipped, so a playlist can come back shorter than it
				// was saved. The cost is the number of ids times the number of saved tracks.
				for(long trackId:trackIds)
				{
					for(Song track:tracks)
					{
						if(track.getId()==trackId)
						{
							playlist.addTrack(track, false);
							break;
						}
					}
				}
			}
		}
	}
	
	public static PlaylistManager getInstance()
	{
		if(instance == null)
		{
			instance = new PlaylistManager();
		}
		return instance;
	}
	
	private ArrayList<Song> createBuiltInTracks()
	{
		// Ids run 0 to 18 in list order, and each entry points at a raw audio resource packaged
		// with the app.
		ArrayList<Song> songs = new ArrayList<Song>();
		songs.add(new Song(0,"南无观世音菩萨圣号","Namo Guan Shi Yin Pusa",R.raw.namo_guan_shi_yin_pusa,930096));
		songs.add(new Song(1,"百人合唱大悲咒","Hundred People Great Compassion Mantra",R.raw.hundred_people_great_compassion,1810296));
		songs.add(new Song(2,"净口业真言","Dharani to Purify Karma from Speech",R.raw.purify_karma_from_speech,49554));
		songs.add(new Song(3,"千手千眼无碍大悲心陀罗尼","Great Compassion Mantra",R.raw.great_compassion_mantra,777639));
		songs.add(new Song(4,"般若波罗蜜多心经","Heart Sutra",R.raw.heart_sutra,561580));
		songs.add(new Song(5,"礼佛大忏悔文","Eighty-eight Buddhas Great Repentance",R.raw.great_repentance,1021910));
		songs.add(new Song(6,"准提神咒","Cundi Dharani",R.raw.cundi_dharani,116976));
		songs.add(new Song(7,"解结咒","Mantra to Untie Karmic Knots",R.raw.untie_karmic_knots,112117));
		songs.add(new Song(8,"往生净土神咒","Amitabha Pure Land Rebirth Mantra",R.raw.pure_land_rebirth_mantra,55850));
		songs.add(new Song(9,"消灾吉祥神咒","Jvala Mahaugra Dharani",R.raw.jvala_mahaugra_dharani,154592));
		songs.add(new Song(10,"大吉祥天女咒","Sri Devi Dharani",R.raw.sri_devi_dharani,115879));
		songs.add(new Song(11,"功德宝山神咒","Guna Ratna Sila Dharani",R.raw.guna_ratna_sila_dharani,128574));
		songs.add(new Song(12,"七佛灭罪真言","Sapta Atitabuddha Karasaniya Dharani",R.raw.sapta_atitabuddha_dharani,44460));
		songs.add(new Song(13,"如意宝轮王陀罗尼","Cintamani Cakravartin Dharani",R.raw.cintamani_cakravartin_dharani,238445));
		songs.add(new Song(14,"圣无量寿决定光明王陀罗尼","Arya Amitayur Niyama Prabharaja Dharani",R.raw.amitayur_dharani,232176));
		songs.add(new Song(15,"六字真言","Six Syllable Mantra",R.raw.six_syllable_mantra,14040));
		songs.add(new Song(16,"补阙真言","Dharani To Patch Flaws In Recitation",R.raw.dharani_to_patch_flaws,39053));
		songs.add(new Song(17,"药师灌顶真言","Bhaisajyaguru Vaidurya Prabhasa Tathagata Abhisecani Dharani",R.raw.bhaisajyaguru_dharani,50625));
		songs.add(new Song(18,"观音灵感真言","Aryavalokiteshvara Bodhisattva Vikurvana Dharani",R.raw.avalokiteshvara_vikurvana_dharani,54894));
		return songs;
	}
	
	public void release()
	{
		// The next getInstance starts from the built-in list and reads the saved lists again.
		instance = null;
	}
	
	public synchronized void addPlaylist(final Context context,Playlist item)
	{
		// A null list means playlists were never loaded; the item is then dropped without saving.
		if(playlists!=null && item!=null)
		{
			playlists.add(item);
		
			TaskExecutor.getInstance().getExecutor().execute(new Runnable()
			{
				
				@Override
				public void run()
				{
					savePlaylists(context);
				}
			});
		}
	}
	
	public synchronized void addTrackToPlaylist(final DBFragmentActivity activity,final Song song,final Playlist playlist,boolean showInfo,OnCompleteListener listener)
	{
		if(song!=null && playlist!=null)
		{
			// Duplicates are detected by song id, not by object, so a different Song with the same
			// id counts as already present.
			if(playlist.containsTrack(song.getId()))
			{
				if(showInfo)
				{
					activity.runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							activity.showMessageRes(R.string.info_song_already_playlist);
						}
					});
				}
			}
			else
			{
				// A clone is stored, so later changes to the caller's Song object do not reach the
				// playlist or the saved tracks.
				Song copy = song.clone();
				playlist.addTrack(copy,true);
				
				boolean isNewTrack = true;
				// The copy joins the shared list only if no saved track has its id yet, keeping
				// one entry per id; tracks must already be loaded, since it is iterated directly.
				for(Song s:tracks)
				{
					if(s.getId() == copy.getId())
					{
						isNewTrack = false;
						break;
					}
				}
				if(isNewTrack)
				{
					tracks.add(copy);
				}
				
				// The listener runs synchronously on the caller's thread, before the message is
				// shown and before anything is written.
				if(listener!=null)
				{
					listener.onComplete();
				}
				
				
				activity.runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						activity.showMessage(String.format(activity.getString(R.string.info_add_playlist),song.getTitle(),playlist.getName()));
					}
				});
				
				// Both files change here: the playlist gained an id and the track list may have
				// gained a song.
				TaskExecutor.getInstance().getExecutor().execute(new Runnable()
				{
					
					@Override
					public void run()
					{
						savePlaylists(activity);
						saveTracks(activity);
					}
				});
			}
		}
	}
	
	public void renamePlaylist(final Context context,Playlist playlist,String newName)
	{
		// Requires playlists to be loaded even though only the passed object is changed; an empty
		// name leaves the playlist unchanged.
		if(playlists!=null && playlist!=null && !StringUtils.isEmpty(newName))
		{
			playlist.setName(newName);
			
			TaskExecutor.getInstance().getExecutor().execute(new Runnable()
			{
				
				@Override
				public void run()
				{
					savePlaylists(context);
				}
			});
		}
	}
	
	public File getMusicPlayerDir()
	{
		// Returns null when external storage is not mounted or when building the directory throws.
		if(!InputUtils.isExternalStorageMounted())
		{
			return null;
		}
		
		try
		{
			File dir = new File(Environment.getExternalStorageDirectory(), "musicplayer");
			
			if(dir!=null && !dir.exists())
			{
				dir.mkdirs();
			}
			
			return dir;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			return null;
		}
	}
	
	public File getTempDir()
	{
		File musicPlayerDir = getMusicPlayerDir();
		
		if(musicPlayerDir!=null)
		{
			// The leading dot hides the folder from ordinary listings on Unix-like systems; null
			// comes back whenever the music player directory is unavailable.
			File dir = new File(musicPlayerDir, ".temp");
			
			if(dir!=null && !dir.exists())
			{
				dir.mkdirs();
			}
			
			return dir;
		}
		
		return null;
	}
	
	/**
	 * Returns the live list, not a copy, as getPlaylists does too; callers that modify it change
	 * the manager's state.
	 */
	public ArrayList<Song> getBuiltInTracks()
	{
		return builtInTracks;
	}
	
	public ArrayList<Playlist> getPlaylists()
	{
		return playlists;
	}
	
	public void loadBuiltInTracks()
	{
		ArrayList<Song> tracks = createBuiltInTracks();
		// createBuiltInTracks never returns null, so the empty-list fallback only guards the
		// contract.
		setBuiltInTracks(tracks==null?new ArrayList<Song>():tracks);
		
		Logger.log(TAG,"========>mListSavedTrackObject="+(tracks==null?0:tracks.size()));
	}
	
	public void loadPlaylists(Context context)
	{
		
		String json = "";
		// A missing file, as on first run, throws here and is caught, leaving json empty for the
		// parser.
		try
		{
			FileInputStream fis = context.openFileInput(SAVED_PLAYLISTS_FILE_NAME);
				
			InputStreamReader inputStreamReader = new InputStreamReader(fis);
			BufferedReader fReader = new BufferedReader(inputStreamReader);
				
			StringBuilder fileData = new StringBuilder();
			String fReadLine;
			while((fReadLine = fReader.readLine())!=null)
			{
				// Lines are joined without separators, which only drops whitespace between JSON
				// tokens.
				fileData.append(fReadLine);
			}
			
			json = fileData.toString();
			
			fis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
			
		ArrayList<Playlist> playlists = JsonParser.parsePlaylists(json);
		
		// A null or empty parse result is replaced by a fresh empty list, so playlists is never
		// null after this method.
		if(playlists!=null&&playlists.size()>0)
		{
			setPlaylists(playlists);
		}
		else
		{
			playlists = new ArrayList<Playlist>();
			setPlaylists(playlists);
		}
		
		// Rebuilds each playlist's Song objects from its stored ids, which needs tracks already
		// loaded by loadTracks.
		for(Playlist temp:playlists)
		{
			restorePlaylistTracks(temp);
		}
	}
	
	public void loadTracks(Context context)
	{
		String json = "";
		try
		{
			FileInputStream fis = context.openFileInput(SAVED_TRACKS_FILE_NAME);
				
			InputStreamReader inputStreamReader = new InputStreamReader(fis);
			BufferedReader fReader = new BufferedReader(inputStreamReader);
				
			StringBuilder fileData = new StringBuilder();
			String fReadLine;
			while((fReadLine = fReader.readLine())!=null)
			{
				fileData.append(fReadLine);
			}
			
			json = fileData.toString();
			
			fis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
			
		ArrayList<Song> tracks = JsonParser.parseTracks(json);
		// tracks is never null after this, even when the file is missing or cannot be parsed.
		setTracks(tracks==null?new ArrayList<Song>():tracks);
		Logger.log(TAG,"========>mListSavedTrackObject="+(tracks==null?0:tracks.size()));
	}
	
	public synchronized void deletePlaylist(final Context context,Playlist playlist)
	{
		if(playlists!=null && playlists.size()>0)
		{
			// The playlist is removed first so the scan below sees only the remaining playlists.
			playlists.remove(playlist);
			// A one-element array lets the background Runnable read a flag set after it is
			// created, since captured locals must be effectively final.
			final boolean[] saveTracks = new boolean[1];
			saveTracks[0] = false;
			ArrayList<Song> playlistTracks = playlist.getTracks();
			if(playlistTracks!=null && playlistTracks.size()>0)
			{
				for(Song track:playlistTracks)
				{
					boolean removeTrack = true;
					for(Playlist pl:playlists)
					{
						// A track survives if any remaining playlist still holds its id. Example:
						// a song in playlists A and B stays when A is deleted and leaves the
						// shared list when B is deleted later.
						if(pl.containsTrack(track.getId()))
						{
							removeTrack = false;
							break;
						}
					}
					
					if(removeTrack)
					{
						// List.remove(Object) matches with Song.equals, so which entry is removed
						// depends on how Song defines equality.
						tracks.remove(track);
						saveTracks[0] = true;
					}
				}
				
				// Empties the deleted playlist's own list so it no longer references the tracks.
				playlistTracks.clear();
			}
			TaskExecutor.getInstance().getExecutor().execute(new Runnable()
			{
				@Override
				public void run()
				{
					savePlaylists(context);
					// The track file is rewritten only when at least one track was removed.
					if(saveTracks[0])
					{
						saveTracks(context);
					}
				}
			});
		}
	}

	public synchronized void removeTrackFromPlaylist(final DBFragmentActivity activity,final Song song,final Playlist playlist,OnCompleteListener listener)
	{
		if(song!=null && playlist!=null)
		{
			playlist.removeTrack(song);
			
			boolean deleteTrack = true;
			// The edited playlist is part of this scan, checked after the removal above.
			for(Playlist tempPlaylist:playlists)
			{
				if(tempPlaylist.containsTrack(song.getId()))
				{
					deleteTrack = false;
					break;
				}
			}
			Logger.log(TAG,"============>removeTrackToPlaylist="+deleteTrack);
			if(deleteTrack)
			{
				tracks.remove(song);
			}
			
			if(listener!=null)
			{
				listener.onComplete();
			}
			
			// Both files are rewritten even when the shared track list did not change.
			TaskExecutor.getInstance().getExecutor().execute(new Runnable()
			{
				
				@Override
				public void run()
				{
					savePlaylists(activity);
					saveTracks(activity);
				}
			});
		}
	}
	
	/**
	 * Synchronized on the manager, so a background save waits for any synchronized mutator to
	 * finish before reading the list.
	 */
	public synchronized void savePlaylists(Context context)
	{
		JSONArray jsonPlaylists = new JSONArray();
		if(playlists!=null)
		{
			for(Playlist temp:playlists)
			{
				jsonPlaylists.put(temp.toJson());
			}
		}
		
		Logger.log(TAG,"=============>savePlaylistObjects="+jsonPlaylists.toString());
		
		// MODE_PRIVATE replaces the whole file; getBytes uses the platform default charset, the
		// same one the InputStreamReader in the load methods decodes with.
		try(FileOutputStream fos = context.openFileOutput(SAVED_PLAYLISTS_FILE_NAME,Context.MODE_PRIVATE))
		{
			fos.write(jsonPlaylists.toString().getBytes());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public synchronized void saveTracks(Context context)
	{
		// The file goes to app-private storage through openFileOutput, so it is written whether or
		// not external storage is mounted.
		JSONArray jsonTracks = new JSONArray();
		// An empty or null list writes an empty JSON array.
		if(tracks!=null && tracks.size()>0)
		{
			for(Song temp:tracks)
			{
				jsonTracks.put(temp.toJson());
			}
		}
		
		Logger.log(TAG,"=============>saveTrackObjects="+jsonTracks.toString());
		
		try(FileOutputStream fos = context.openFileOutput(SAVED_TRACKS_FILE_NAME,Context.MODE_PRIVATE))
		{
			fos.write(jsonTracks.toString().getBytes());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The setters replace the list reference; they neither copy the list nor save it.
	 */
	public void setBuiltInTracks(ArrayList<Song> builtInTracks)
	{
		this.builtInTracks = builtInTracks;
	}
	
	public void setTracks(ArrayList<Song> tracks)
	{
		this.tracks = tracks;
	}
	
	public void setPlaylists(ArrayList<Playlist> playlists)
	{
		this.playlists = playlists;
	}

}
