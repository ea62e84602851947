package com.obdevex.brzk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VodActivityTest extends Screen {
    private TextView status;

    /** VodActivity as MainActivity starts it for a feed entry. */
    private VodActivity open(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodActivity.class)
                .putExtra("title", "Título").putExtra("link", link);
        close();
        controller = Robolectric.buildActivity(VodActivity.class, intent).setup();
        status = (TextView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        return (VodActivity) controller.get();
    }

    private void waitForDialog(String title) throws Exception {
        waitFor(() -> dialog() != null && dialog().isShowing() && title.equals(shadowOf(dialog()).getTitle()));
    }

    private void waitForError(String message) throws Exception {
        waitForDialog("Reprodução indisponível");
        assertEquals(message, shadowOf(dialog()).getMessage());
    }

    @Test public void withoutExtrasFinishesAtOnce() {
        assertTrue(Robolectric.buildActivity(VodActivity.class).setup().get().isFinishing());
    }

    @Test public void filmIsResolvedAndPlaysWithTheEmbedAsReferer() throws Exception {
        open("play?movie2=o-resgate-final-101");
        waitFor(() -> status.getVisibility() == View.GONE);
        assertEquals("https://embed.example/e/rf101",
                StubServer.requests("videos.example/rf101.mp4").get(0).headers.getFirst("Referer"));
    }

    @Test public void seriesListsSeasonsAndEpisodesAndPlaysOne() throws Exception {
        open("play?serie3=vidas-cruzadas-dublado-501");
        waitForDialog("Título · português");
        assertArrayEquals(new String[] {"Temporada 1", "Temporada 2"}, shadowOf(dialog()).getItems());
        choose(0);
        waitForDialog("Título · temporada 1");
        assertArrayEquals(new String[] {"Episódio 1 · Piloto", "Episódio 2 · O Acordo"}, shadowOf(dialog()).getItems());
        choose(1);
        waitFor(() -> status.getVisibility() == View.GONE);
        assertTrue(StubServer.requests("videos.example/ep5012.mp4").size() > 0);
        click("Episódios");
        assertEquals("Título · português", shadowOf(dialog()).getTitle());
    }

    @Test public void directVideoPlaysAsItIs() throws Exception {
        open("https://videos.example/trailer.mp4");
        waitFor(() -> status.getVisibility() == View.GONE);
    }

    @Test public void errorsOfferRetryAndBack() throws Exception {
        VodActivity activity = open("play?movie2=a-ilha-escondida-103");
        waitForError("O servidor em português está indisponível para este título.");
        int asked = StubServer.requests("do=playerData&id=103").size();
        AlertDialog first = dialog();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialog() != first && dialog() != null);
        assertEquals(asked + 1, StubServer.requests("do=playerData&id=103").size());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        open("play?serie3=galaxia-perdida-dublado-503");
        waitForDialog("Título · português");
        choose(0);
        waitForError("Esta temporada não tem episódios disponíveis.");
    }

    @Test public void stalledVideoIsResolvedAgainThenReported() throws Exception {
        open("play?movie2=sinal-lento-104");
        waitFor(() -> StubServer.requests("videos.example/sl104.mp4").size() >= 2);
        assertEquals(2, StubServer.requests("do=playerData&id=104").size());
        waitForError("O vídeo não respondeu após a nova tentativa. O servidor pode estar bloqueado ou sem capacidade disponível.");
    }

    @Test public void linksTheResolverCannotTakeAreRefused() throws Exception {
        String unresolved = "Esta fonte do Brazuka precisa de um resolvedor que ainda não está disponível.";
        for (String link : new String[] {"play?serie3=so-legendada-505", "play?movie2=sem-identificador"}) {
            open(link);
            waitForError(unresolved);
        }
        open("play?serie3=planeta-vermelho-dublado-504");
        waitForError("O serviço mudou de endereço.");
        open("play?serie3=riso-solto-dublado-502");
        waitForDialog("Título · português");
    }
}
