/*
 * Rebuilds playlists and songs from JSON arrays of the objects that Playlist.toJson and
 * Song.toJson produce. Each parser creates one object per array element and reads the same keys
 * those methods write. Any JSONException ends parsing and is logged, and the list built so far is
 * returned.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads what Playlist.toJson and Song.toJson wrote; an empty or unreadable text gives no entries.
 */
public class JsonParser {
    public static ArrayList<Playlist> parsePlaylists(String text) {
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // A playlist comes back with only its track ids. Its song list stays empty until
                // songs are linked, for instance through addTrack with recordId false.
                Playlist playlist = new Playlist(json.getLong("id"), json.getString("name"));
                JSONArray ids = json.getJSONArray("tracks");
                for (int j = 0; j < ids.length(); j++) {
                    playlist.getTrackIds().add(ids.getLong(j));
                }
                playlists.add(playlist);
            }
        } catch (JSONException e) {
            // A bad element at index i keeps the i entries before it.
            Logger.error("JsonParser", "playlists: " + e.getMessage());
        }
        return playlists;
    }

    public static ArrayList<Song> parseTracks(String text) {
        ArrayList<Song> tracks = new ArrayList<Song>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                tracks.add(new Song(json.getLong("id"), json.getString("title"), json.getString("username"),
                        json.getLong("resourceId"), json.getLong("duration")));
            }
        } catch (JSONException e) {
            Logger.error("JsonParser", "tracks: " + e.getMessage());
        }
        return tracks;
    }
}
