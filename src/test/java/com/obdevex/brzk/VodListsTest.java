package com.obdevex.brzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VodListsTest extends Screen {
    private static final List<String> RELEASES =
            List.of("O Resgate Final\n(2024)", "A Ilha Escondida", "Sinal Lento", "Trailer da Semana");

    private MainActivity section(String button, String loaded) throws Exception {
        MainActivity activity = home();
        click(button);
        waitFor(() -> shows(loaded));
        return activity;
    }

    @Test public void filmsShowReleasesPagesSearchAndAMissingFeed() throws Exception {
        section("▣  Filmes", "4 títulos");
        assertEquals(RELEASES, rows(GridView.class));
        click("Lançamentos  ▾"); choose(1);
        waitFor(() -> shows("2 títulos · página 1"));
        assertEquals(List.of("Filme 201", "Filme 202"), rows(GridView.class));
        click("Próxima ▶"); click("◀ Anterior");
        assertTrue(shows("2 títulos · página 1"));
        click("Próxima ▶");
        waitFor(() -> shows("1 títulos · página 2"));
        assertEquals(List.of("Filme 203"), rows(GridView.class));
        click("◀ Anterior");
        waitFor(() -> shows("2 títulos · página 1"));
        find(controller.get().getWindow().getDecorView(), EditText.class).setText("202");
        assertEquals(List.of("Filme 202"), rows(GridView.class));
        click("Todos (A-Z)  ▾"); choose(9);
        waitFor(() -> shows("Não foi possível carregar o catálogo. Pressione Atualizar catálogo.\nHTTP 404"));
    }

    @Test public void seriesNarrowByGenreAndSearch() throws Exception {
        section("▤  Séries", "4 títulos");
        assertEquals(List.of("Vidas Cruzadas", "Riso Solto", "Galáxia Perdida", "Planeta Vermelho"), rows(GridView.class));
        click("Todas  ▾"); choose(2);
        assertEquals(List.of("Riso Solto"), rows(GridView.class));
        click("Comédia  ▾"); choose(9);
        assertEquals(List.of("Galáxia Perdida", "Planeta Vermelho"), rows(GridView.class));
        find(controller.get().getWindow().getDecorView(), EditText.class).setText("planeta");
        assertEquals(List.of("Planeta Vermelho"), rows(GridView.class));
    }

    @Test public void refreshAsksTheNetworkAgain() throws Exception {
        section("▣  Filmes", "4 títulos");
        int asked = StubServer.requests("movies/raw/lancamentos.xml").size();
        click("Atualizar catálogo");
        waitFor(() -> StubServer.requests("movies/raw/lancamentos.xml").size() == asked + 1 && shows("4 títulos"));
    }

    @Test public void detailsPlayStartsTheVideoScreen() throws Exception {
        MainActivity activity = section("▣  Filmes", "4 títulos");
        clickRow(GridView.class, 0);
        ShadowAlertDialog details = shadowOf(dialog());
        assertEquals("O Resgate Final\n(2024)", details.getTitle());
        assertEquals("Um piloto volta para salvar a equipe.\nGênero: Ação", details.getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("O Resgate Final\n(2024)", started.getStringExtra("title"));
        assertEquals("play?movie2=o-resgate-final-101", started.getStringExtra("link"));
    }

    @Test public void cardsShowTheirPostersOrThePlaceholder() throws Exception {
        section("▣  Filmes", "4 títulos");
        GridView grid = find(controller.get().getWindow().getDecorView(), GridView.class);
        ImageView held = find(grid.getAdapter().getView(0, null, grid), ImageView.class);
        ImageView missing = find(grid.getAdapter().getView(2, null, grid), ImageView.class);
        waitFor(() -> held.getDrawable() != null && !StubServer.requests("posters.example/sem-capa.png").isEmpty());
        assertNull(missing.getDrawable());
        assertEquals(0xFF30354A, ((ColorDrawable) missing.getBackground()).getColor());
        assertEquals(View.VISIBLE, held.getVisibility());
    }
}
