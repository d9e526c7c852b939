/*
 * Lists the built-in songs in a plain ListView, one row per song, with its title over its
 * username. Row positions match song indexes because the titles are added in song order. A tap
 * hands the whole list to PlayerManager as the queue before MainActivity shows the tapped song.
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

import com.drarerel.chant.MainActivity;

import java.util.ArrayList;

/**
 * The Library tab: the built-in chants. A tap makes them the queue and plays the chant.
 */
public class LibraryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ArrayList<Song> songs = PlaylistManager.getInstance().getBuiltInTracks();
        ArrayList<String> titles = new ArrayList<String>();
        for (Song song : songs) {
            titles.add(song.getTitle() + "\n" + song.getUsername());
        }
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list object itself becomes the queue, because PlayerManager keeps the
                // reference.
                PlayerManager.getInstance().setPlaylist(songs);
                ((MainActivity) getActivity()).showSong(songs.get(position), true, true);
            }
        });
        return listView;
    }
}
