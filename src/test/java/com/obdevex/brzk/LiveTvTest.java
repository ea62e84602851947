package com.obdevex.brzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest extends Screen {
    private static final String PERSONAL = "https://panel-b.example/get.php?username=bruno&password=senha2&type=m3u_plus";

    @Test public void listNarrowsByCategoryAndSearch() throws Exception {
        home();
        assertEquals(8, rows(ListView.class).size());
        assertEquals("Esporte Total   ·   3 sinais", rows(ListView.class).get(0));
        assertTrue(shows("8 canais · Escolha um para reproduzir"));
        click("Todos  ▾"); choose(8);
        assertEquals(List.of("Canal Rural   ·   1 sinais", "Sinal Fora   ·   2 sinais"), rows(ListView.class));
        click("Outros canais  ▾"); choose(0);
        find(controller.get().getWindow().getDecorView(), EditText.class).setText("JORNAL");
        assertEquals(List.of("Jornal 24h   ·   1 sinais"), rows(ListView.class));
        click("Todos  ▾"); choose(1);
        assertTrue(shows("Não há sinais nesta categoria no momento. Pressione Atualizar canais."));
    }

    @Test public void channelPlaysFullscreenWithTheFirstWorkingAccount() throws Exception {
        MainActivity activity = home();
        clickRow(ListView.class, 0);
        View sidebar = (View) find(activity.getWindow().getDecorView(), ListView.class).getParent();
        assertEquals(View.GONE, sidebar.getVisibility());
        waitFor(() -> shows("Reproduzindo · FHD"));
        List<StubServer.Request> checks = StubServer.requests("panel-a.example/player_api.php");
        assertTrue(checks.get(0).url.endsWith("username=ana&password=velha"));
        assertTrue(checks.get(1).url.endsWith("username=ana&password=senha1"));
        assertFalse(StubServer.requests("/live/ana/senha1/101.m3u8").isEmpty());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, sidebar.getVisibility());
    }

    @Test public void workingAccountIsKeptPerServerNumber() throws Exception {
        MainActivity activity = home();
        clickRow(ListView.class, 0);
        waitFor(() -> shows("Reproduzindo · FHD"));
        int panelA = StubServer.requests("panel-a.example/player_api.php").size();
        activity.onBackPressed(); clickRow(ListView.class, 4);
        waitFor(() -> !StubServer.requests("/live/ana/senha1/103.m3u8").isEmpty());
        assertEquals(panelA, StubServer.requests("panel-a.example/player_api.php").size());
        int panelB = StubServer.requests("panel-b.example/player_api.php").size();
        activity.onBackPressed(); clickRow(ListView.class, 2);
        waitFor(() -> !StubServer.requests("/live/bruno/senha2/203.m3u8").isEmpty());
        assertEquals(panelB + 1, StubServer.requests("panel-b.example/player_api.php").size());
    }

    @Test public void sourceOfAMissingServerIsSkipped() throws Exception {
        home();
        clickRow(ListView.class, 1);
        waitFor(() -> shows("Reproduzindo · HD"));
        assertTrue(StubServer.requests("/301").isEmpty());
    }

    @Test public void directSourceSendsItsHeaders() throws Exception {
        home();
        clickRow(ListView.class, 3);
        waitFor(() -> shows("Reproduzindo · HD"));
        StubServer.Request request = StubServer.requests("/live/bruno/senha2/204.m3u8").get(0);
        assertEquals("JornalPlayer/1.0", request.headers.getFirst("User-Agent"));
        assertEquals("https://catalog.example/", request.headers.getFirst("Referer"));
    }

    @Test public void failingSourcesAreReconnectedTwiceThenGivenUp() throws Exception {
        MainActivity activity = home();
        AtomicInteger errors = new AtomicInteger();
        find(activity.getWindow().getDecorView(), PlayerView.class).getPlayer().addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                if (StubServer.requests("/998.m3u8").isEmpty()) errors.incrementAndGet();
            }
        });
        clickRow(ListView.class, 7);
        waitFor(() -> shows("Este sinal está indisponível no momento. Tente outro canal."));
        assertEquals(3, errors.get());
    }

    @Test public void personalListIsAddedAndRemoved() throws Exception {
        MainActivity activity = home();
        click("Carregar minha lista M3U");
        find(dialog().getWindow().getDecorView(), EditText.class).setText("ftp://lista");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows("Insira um endereço M3U que comece com http:// ou https://"));
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains("personal_m3u"));

        click("Carregar minha lista M3U");
        find(dialog().getWindow().getDecorView(), EditText.class).setText(PERSONAL);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shows("13 canais · Escolha um para reproduzir"));
        click("Todos  ▾"); choose(1);
        assertEquals("Rádio Hits FHD   ·   1 sinais", rows(ListView.class).get(4));
        clickRow(ListView.class, 4);
        waitFor(() -> shows("Reproduzindo · FHD"));
        assertEquals("RadioPlayer/2.0", StubServer.requests("/live/bruno/senha2/205.m3u8").get(0).headers.getFirst("User-Agent"));

        activity.onBackPressed();
        click("Carregar minha lista M3U");
        press(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> shows("8 canais · Escolha um para reproduzir"));
        assertTrue(rows(ListView.class).isEmpty());
    }

    @Test public void refreshLoadsAgainAndKeepsTheListWhenItFails() throws Exception {
        home();
        int loads = StubServer.requests("channels.json").size();
        click("Atualizar canais");
        waitFor(() -> StubServer.requests("channels.json").size() > loads && shows("8 canais · Escolha um para reproduzir"));
        String port = System.getProperty("stubs.port");
        try (ServerSocket closed = new ServerSocket(0)) { System.setProperty("stubs.port", String.valueOf(closed.getLocalPort())); }
        try {
            click("Atualizar canais");
            waitFor(() -> shows("Não foi possível carregar a lista. Pressione Atualizar canais.\n"
                    + "Sem conexão com o servidor. Verifique a internet da TV Box."));
        } finally {
            System.setProperty("stubs.port", port);
        }
        assertEquals(8, rows(ListView.class).size());
    }
}
