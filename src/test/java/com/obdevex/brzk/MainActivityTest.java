package com.obdevex.brzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;
import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @BeforeClass public static void network() throws Exception { StubServer.start(); }

    @Test public void launcherOpensHomeAfterSplash() {
        MainActivity activity = TvBox.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(TvBox.texts(activity).containsAll(List.of("◉  TV ao vivo", "▣  Filmes", "▤  Séries")));
        PlayerView player = find(activity.getWindow().getDecorView(), PlayerView.class);
        assertNotNull(player);
        assertTrue(player.getPlayer() instanceof ExoPlayer);
        ImageView welcome = (ImageView) ((ViewGroup) player.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals(R.drawable.ic_launcher, shadowOf(welcome.getDrawable()).getCreatedFromResId());
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
