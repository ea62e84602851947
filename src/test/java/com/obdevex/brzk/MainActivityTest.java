package com.obdevex.brzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Screen {
    @Test public void launcherOpensHomeAfterSplash() throws Exception {
        MainActivity activity = home();
        assertTrue(TvBox.texts(activity.getWindow().getDecorView(), true).containsAll(List.of("◉  TV ao vivo", "▣  Filmes", "▤  Séries")));
        PlayerView player = find(activity.getWindow().getDecorView(), PlayerView.class);
        assertTrue(player.getPlayer() instanceof ExoPlayer);
        ImageView welcome = (ImageView) ((ViewGroup) player.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals(R.drawable.ic_launcher, shadowOf(welcome.getDrawable()).getCreatedFromResId());
        assertEquals("Reproduzir", activity.getString(androidx.media3.ui.R.string.exo_controls_play_description));
    }
}
