/*
 * Immutable record of one chant that also builds an android.resource URI for its raw recording and
 * the JSON that JsonParser reads back. Identity is the id alone: equals and hashCode ignore every
 * other field, so contains, indexOf and remove treat two instances with one id as the same song.
 */
package unnamed;

import android.net.Uri;

import com.drarerel.chant.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A chant: its title, the English name shown as its username and artist, the raw resource that
 * holds its recording and its length in ms. Two songs with the same id are the same song.
 */
public class Song implements Cloneable {
    private final long id;
    private final String title;
    private final String username;
    private final long resourceId;
    private final long duration;

    public Song(long id, String title, String username, long resourceId, long duration) {
        this.id = id;
        this.title = title;
        this.username = username;
        this.resourceId = resourceId;
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUsername() {
        return username;
    }

    public String getArtist() {
        return username;
    }

    /**
     * The built-in chants carry no date.
     */
    public Date getDate() {
        return null;
    }

    public Uri getUri() {
        // The URI names the raw resource by its number under R's package, the form the platform
        // resolves for android.resource.
        return Uri.parse("android.resource://" + R.class.getPackage().getName() + "/" + resourceId);
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public Song clone() {
        try {
            // This is a field-by-field copy; every field is final and immutable, so the copy
            // stands apart. Song implements Cloneable, so the error branch is never reached.
            return (Song) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("title", title).put("username", username)
                    .put("resourceId", resourceId).put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Song && ((Song) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
