/*
 * Shows every playlist as a header row followed by indented rows for its songs. Two lists kept
 * parallel to the adapter rows map a position back to its playlist and song. A tap on a song row
 * makes that playlist's track list the queue and shows the song, and a long press opens an action
 * dialog. Edits go to PlaylistManager with this fragment as the OnCompleteListener, and every
 * change ends in refresh, which rebuilds the rows and the adapter from PlaylistManager's current
 * playlists.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drarerel.chant.MainActivity;
import com.drarerel.chant.R;

import java.util.ArrayList;

/**
 * The Playlist tab: each playlist's name, then its songs. A tap on a song makes that playlist the
 * queue and plays it; a long press offers rename and delete for a playlist, remove for a song.
 */
public class PlaylistFragment extends Fragment implements OnCompleteListener {
    private ListView listView;
    // The playlist and the song (null on a playlist's own row) of each row
    private final ArrayList<Playlist> rowPlaylists = new ArrayList<Playlist>();
    /**
     * For example, playlist A with songs s1 and s2, then an empty playlist B, gives rows A, s1,
     * s2, B with songs null, s1, s2, null.
     */
    private final ArrayList<Song> rowSongs = new ArrayList<Song>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getContext());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Song song = rowSongs.get(position);
                // Header rows have a null song, so tapping a playlist name does nothing.
                if (song != null) {
                    // The queue is the playlist's own track list, not a copy, so later edits to
                    // that playlist change the queue too.
                    PlayerManager.getInstance().setPlaylist(rowPlaylists.get(position).getTracks());
                    ((MainActivity) getActivity()).showSong(song, true, true);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showActionsDialog(rowPlaylists.get(position), rowSongs.get(position));
                return true;
            }
        });
        refresh();
        return listView;
    }

    private void showActionsDialog(final Playlist playlist, final Song song) {
        final MainActivity activity = (MainActivity) getActivity();
        new MaterialDialog.Builder(activity)
                .backgroundColor(getResources().getColor(R.color.white))
                .title(song == null ? playlist.getName() : song.getTitle())
                .titleColor(getResources().getColor(R.color.black_text))
                .items(song == null ? R.array.list_playlist_actions : R.array.list_song_actions)
                .itemsColor(getResources().getColor(R.color.black_text))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // On a song row, any chosen item removes the song. On a playlist row, item
                        // 0 renames and any other item deletes.
                        if (song != null) {
                            PlaylistManager.getInstance().removeTrackFromPlaylist(activity, song, playlist, PlaylistFragment.this);
                        } else if (which == 0) {
                            activity.showPlaylistDialog(true, playlist, PlaylistFragment.this);
                        } else {
                            // Delete takes no listener, so the rows are rebuilt here right after
                            // it.
                            PlaylistManager.getInstance().deletePlaylist(activity, playlist);
                            refresh();
                        }
                    }
                })
                .show();
    }

    @Override
    public void onComplete() {
        refresh();
    }

    public void refresh() {
        // There is no list before onCreateView, so an early call, such as from onComplete, does
        // nothing.
        if (listView == null) {
            return;
        }
        rowPlaylists.clear();
        rowSongs.clear();
        ArrayList<String> rows = new ArrayList<String>();
        ArrayList<Playlist> playlists = PlaylistManager.getInstance().getPlaylists();
        if (playlists != null) {
            for (Playlist playlist : playlists) {
                rows.add(playlist.getName());
                rowPlaylists.add(playlist);
                rowSongs.add(null);
                for (Song song : playlist.getTracks()) {
                    rows.add("    " + song.getTitle());
                    rowPlaylists.add(playlist);
                    rowSongs.add(song);
                }
            }
        }
        // A new adapter on each refresh keeps the rows and the two lists built in the same pass.
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, rows));
    }
}
