package com.drarerel.chant;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsBothTabsAndHidesPlayers() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Library", tabs.getTabAt(0).getText().toString());
        assertEquals("Playlist", tabs.getTabAt(1).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_listen_music).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_child_listen).getVisibility());
    }
}
