/*
 * A named playlist kept as two parallel lists: the songs it shows and their ids, and the ids are
 * what toJson writes. setSongs, and addTrack with recordId true, keep both lists in step, and
 * removeTrack drops one occurrence from each.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A user playlist. trackIds are the ids written to the file; tracks are the saved songs they link
 * to.
 */
public class Playlist {
    private final long id;
    private String name;
    private ArrayList<Song> tracks = new ArrayList<Song>();
    private final ArrayList<Long> trackIds = new ArrayList<Long>();

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSongs(ArrayList<Song> songs) {
        // The passed list is kept, not copied, and the ids are rebuilt from it.
        tracks = songs;
        trackIds.clear();
        for (Song song : songs) {
            trackIds.add(song.getId());
        }
    }

    public ArrayList<Song> getTracks() {
        return tracks;
    }

    public ArrayList<Long> getTrackIds() {
        return trackIds;
    }

    /**
     * @param recordId false when restoring a link whose id is already recorded
     */
    public void addTrack(Song song, boolean recordId) {
        tracks.add(song);
        if (recordId) {
            trackIds.add(song.getId());
        }
    }

    public boolean containsTrack(long trackId) {
        return trackIds.contains(trackId);
    }

    /**
     * Song equality is by id, and the long id boxes to Long, so each list loses its first entry
     * with that id rather than an entry at an index.
     */
    public void removeTrack(Song song) {
        tracks.remove(song);
        trackIds.remove(song.getId());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The id list becomes a JSON array of numbers, the form JsonParser reads back with
            // getLong.
            json.put("id", id).put("name", name).put("tracks", new JSONArray(trackIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
