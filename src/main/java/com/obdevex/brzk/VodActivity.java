/*
 * Full-screen player screen that turns the "link" and "title" extras into a playing stream.
 * onCreate builds the views in code, configures ExoPlayer, and picks a route from the link: a
 * series opens season and then episode dialogs, a movie is resolved, a direct video plays at once,
 * and anything else shows an error. Each background resolution runs on one worker thread and
 * captures a freshly incremented request number. Its UI result is applied only while that number
 * is still current, so superseded or post-destroy results are dropped. During playback a 30-second
 * buffering watchdog may resolve the video once more before it shows an error dialog.
 */
package com.obdevex.brzk;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VodActivity extends PortugueseActivity {
    private ExoPlayer player;
    private TextView status;
    private ProgressBar spinner;
    private Button episodesButton;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String link;
    private String title;
    private VodResolver.Show show;
    private VodResolver.Episode currentEpisode;
    private List<VodResolver.Episode> episodes = new ArrayList<>();
    private String chosenSeason;
    /**
     * Generation counter: each background job captures ++request, and active() compares against
     * it, so starting a new job or destroying the activity invalidates every earlier pending
     * result.
     */
    private int request;
    /**
     * Becomes true on the first play call. Before that, cancelling a dialog closes the activity;
     * afterwards dismissing a dialog returns to the video.
     */
    private boolean playbackStarted;
    /**
     * Counts watchdog firings during one stall and is reset to zero whenever the player reaches
     * READY.
     */
    private int automaticRetries;
    private Runnable bufferingWatchdog;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        link = getIntent().getStringExtra("link");
        title = getIntent().getStringExtra("title");
        if (link == null || title == null) { finish(); return; }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        PlayerView view = new PlayerView(this);
        view.setUseController(true); view.setControllerShowTimeoutMs(4000);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The arguments are minimum buffer 10 s, maximum buffer 45 s, 1 s buffered before playback
        // starts, and 2.5 s buffered before it resumes after a rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(10000, 45000, 1000, 2500)
                .build();
        // Decoder fallback lets the player try another decoder when the preferred one fails to
        // initialise.
        player = new ExoPlayer.Builder(this,
                new DefaultRenderersFactory(this).setEnableDecoderFallback(true))
                .setLoadControl(loadControl)
                .build();
        view.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    // Reaching READY disarms the watchdog and restores the retry budget, so a
                    // later stall gets its own reconnect attempt.
                    cancelWatchdog(); automaticRetries = 0; spinner.setVisibility(View.GONE); status.setVisibility(View.GONE);
                } else if (state == Player.STATE_BUFFERING && playbackStarted) {
                    // Each new buffering period rearms the watchdog, replacing any pending one.
                    spinner.setVisibility(View.VISIBLE); status.setText("Carregando vídeo…"); status.setVisibility(View.VISIBLE);
                    scheduleWatchdog();
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                cancelWatchdog(); spinner.setVisibility(View.GONE);
                // Walks to the innermost cause; the self-reference check stops the loop on a cause
                // chain that points back to itself.
                Throwable root = error; while (root.getCause() != null && root.getCause() != root) root = root.getCause();
                // An HTTP failure is reported by status code (for example a 403 reply gives
                // "Servidor HTTP 403"); other failures fall back to the player's numeric error
                // code.
                String code = root instanceof HttpDataSource.InvalidResponseCodeException
                        ? "Servidor HTTP " + ((HttpDataSource.InvalidResponseCodeException) root).responseCode
                        : "código " + error.errorCode;
                showError("Não foi possível reproduzir neste servidor (" + code + "). Tente novamente.");
            }
        });

        // The listener above uses status and spinner, which are only assigned here; the player has
        // no media until play runs, so no callback arrives before this.
        status = new TextView(this); status.setTextColor(Color.WHITE); status.setTextSize(19); status.setPadding(dp(24), dp(12), dp(24), dp(12));
        status.setBackgroundColor(0xB9000000); status.setText("Preparando " + title + "…");
        root.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        spinner = new ProgressBar(this); root.addView(spinner, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER));
        Button back = new Button(this); back.setText("← Voltar"); back.setAllCaps(false); back.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(dp(145), dp(52), Gravity.BOTTOM | Gravity.LEFT);
        backParams.setMargins(dp(14), 0, 0, dp(14)); root.addView(back, backParams);
        episodesButton = new Button(this); episodesButton.setText("Episódios"); episodesButton.setAllCaps(false);
        episodesButton.setOnClickListener(v -> chooseSeason()); episodesButton.setVisibility(View.GONE);
        FrameLayout.LayoutParams episodesParams = new FrameLayout.LayoutParams(dp(150), dp(52), Gravity.BOTTOM | Gravity.RIGHT);
        episodesParams.setMargins(0, 0, dp(14), dp(14)); root.addView(episodesButton, episodesParams);
        setContentView(root);

        // Series is tested first, so a link that yields both a series and a movie slug is treated
        // as a series; an empty slug means no match.
        if (!VodResolver.seriesSlug(link).isEmpty()) loadShow();
        else if (!VodResolver.movieSlug(link).isEmpty()) resolveMovie();
        else if (VodRepository.directVideo(link)) play(new VodResolver.Video(link, ""));
        else showError("Esta fonte do Brazuka precisa de um resolvedor que ainda não está disponível.");
    }

    private void resolveMovie() {
        status.setText("Preparando filme em português…"); status.setVisibility(View.VISIBLE); spinner.setVisibility(View.VISIBLE);
        // Incrementing request here makes any result still pending from an earlier job inactive.
        int current = ++request; worker.execute(() -> {
            try { VodResolver.Video video = VodResolver.movie(VodResolver.movieSlug(link)); runOnUiThread(() -> { if (active(current)) play(video); });
            } catch (Exception e) { report(current, e); }
        });
    }

    private void loadShow() {
        status.setText("Buscando temporadas em português…"); status.setVisibility(View.VISIBLE); spinner.setVisibility(View.VISIBLE);
        int current = ++request; worker.execute(() -> {
            try { VodResolver.Show loaded = VodResolver.show(VodResolver.seriesSlug(link));
                // show is stored before chooseSeason runs because chooseSeason reads it and would
                // otherwise start another load.
                runOnUiThread(() -> { if (!active(current)) return; show = loaded; spinner.setVisibility(View.GONE); chooseSeason(); });
            } catch (Exception e) { report(current, e); }
        });
    }

    private void chooseSeason() {
        // Reached from the Episodes button or a retry when the show never loaded; it loads the
        // show, and the dialog opens when loading finishes.
        if (show == null) { loadShow(); return; }
        String[] items = new String[show.seasons.size()];
        for (int index = 0; index < items.length; ++index) items[index] = "Temporada " + show.seasons.get(index);
        // The negative button and cancel close the activity only if nothing has played yet.
        new AlertDialog.Builder(this).setTitle(title + " · português").setItems(items,
                (dialog, which) -> loadEpisodes(show.seasons.get(which))).setNegativeButton("Voltar", (dialog, which) -> { if (!playbackStarted) finish(); })
                .setOnCancelListener(dialog -> { if (!playbackStarted) finish(); }).show();
    }

    private void loadEpisodes(String season) {
        // Clearing episodes means a failure while loading sends the retry button back to the
        // season list instead of an older episode list.
        chosenSeason = season; episodes = new ArrayList<>(); status.setText("Buscando episódios da temporada " + season + "…"); status.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE); int current = ++request; worker.execute(() -> { try {
            List<VodResolver.Episode> found = VodResolver.episodes(show, season); runOnUiThread(() -> { if (!active(current)) return;
                episodes = found; spinner.setVisibility(View.GONE); chooseEpisode(); }); } catch (Exception e) { report(current, e); } });
    }

    private void chooseEpisode() {
        String[] items = new String[episodes.size()];
        for (int index = 0; index < items.length; ++index) items[index] = episodes.get(index).title;
        // The Temporadas button reopens the season list, so the user can switch seasons without
        // leaving.
        new AlertDialog.Builder(this).setTitle(title + " · temporada " + chosenSeason).setItems(items,
                (dialog, which) -> resolveEpisode(episodes.get(which))).setNegativeButton("Temporadas", (dialog, which) -> chooseSeason())
                .setOnCancelListener(dialog -> { if (!playbackStarted) finish(); }).show();
    }

    private void resolveEpisode(VodResolver.Episode episode) {
        // Remembered so the buffering watchdog can resolve the same episode again.
        currentEpisode = episode; status.setText("Preparando " + episode.title + "…"); status.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE); int current = ++request; worker.execute(() -> { try {
            VodResolver.Video video = VodResolver.episode(episode); runOnUiThread(() -> { if (active(current)) play(video); });
        } catch (Exception e) { report(current, e); } });
    }

    private void play(VodResolver.Video video) {
        // The Episodes button appears only for series, because it relies on show being loaded.
        cancelWatchdog(); playbackStarted = true; episodesButton.setVisibility(show == null ? View.GONE : View.VISIBLE); try {
            Map<String, String> headers = new HashMap<>(); headers.put("User-Agent", VodResolver.USER_AGENT);
            // The Referer header is sent only when the resolver supplied one; direct videos pass
            // an empty referer.
            if (!video.referer.isEmpty()) headers.put("Referer", video.referer);
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(VodResolver.USER_AGENT).setDefaultRequestProperties(headers).setConnectTimeoutMs(12000)
                .setReadTimeoutMs(18000)
                .setAllowCrossProtocolRedirects(true);
            // Setting the MIME type to MP4 makes the media source factory build a progressive MP4
            // source instead of inferring the type from the URL.
            MediaItem item = new MediaItem.Builder().setUri(video.url).setMimeType(MimeTypes.VIDEO_MP4).build();
            player.setMediaSource(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, httpFactory)).createMediaSource(item));
            // The watchdog is armed right away so that a stream which never leaves its first
            // buffering state is also caught.
            player.prepare(); player.play(); scheduleWatchdog();
        } catch (Exception e) { showError("Não foi possível iniciar este vídeo."); }
    }

    private void cancelWatchdog() {
        if (bufferingWatchdog != null) handler.removeCallbacks(bufferingWatchdog);
        // Nulling the field after removal keeps at most one watchdog pending and lets the runnable
        // tell it has fired.
        bufferingWatchdog = null;
    }

    private void scheduleWatchdog() {
        cancelWatchdog();
        // If still buffering after the delay, resolve the video once more before reporting the failure.
        bufferingWatchdog = () -> {
            bufferingWatchdog = null;
            // Nothing happens if the activity is finishing or playback has left the buffering
            // state since the watchdog was armed.
            if (isFinishing() || player == null || player.getPlaybackState() != Player.STATE_BUFFERING) return;
            // Post-increment trace: on a movie the first firing sees 0 and re-resolves the movie.
            // On an episode the first test fails but the counter is now 1, so the second branch
            // re-resolves the episode. A second firing in the same stall makes the counter 2, so
            // both tests fail and the error is shown. A direct video has no retry branch and
            // errors on the first firing.
            if (automaticRetries++ == 0 && !VodResolver.movieSlug(link).isEmpty()) {
                player.stop(); status.setText("Reconectando ao servidor de vídeo…"); resolveMovie();
            } else if (automaticRetries == 1 && currentEpisode != null) {
                player.stop(); status.setText("Reconectando ao servidor de vídeo…"); resolveEpisode(currentEpisode);
            } else {
                player.stop(); spinner.setVisibility(View.GONE);
                showError("O vídeo não respondeu após a nova tentativa. O servidor pode estar bloqueado ou sem capacidade disponível.");
            }
        };
        // 30,000 ms, which is 30 seconds of continuous buffering.
        handler.postDelayed(bufferingWatchdog, 30000);
    }

    /**
     * Called from the worker thread; the UI work is posted back and skipped if a newer request or
     * onDestroy has superseded this one.
     */
    private void report(int current, Exception error) { runOnUiThread(() -> { if (active(current)) { spinner.setVisibility(View.GONE); showError(describeError(error)); } }); }
    private void showError(String message) {
        // Showing a dialog on a finishing activity is avoided by returning early.
        if (isFinishing()) return; status.setVisibility(View.VISIBLE); status.setText(message);
        new AlertDialog.Builder(this).setTitle("Reprodução indisponível").setMessage(message).setPositiveButton("Tentar novamente", (dialog, which) -> {
            // Retry picks the most specific step available: the episode list if one is loaded,
            // else the season list for a series, else replaying a direct video, else re-resolving
            // a movie; an unsupported link simply closes the activity.
            if (show != null && !episodes.isEmpty()) chooseEpisode(); else if (show != null) chooseSeason(); else if (VodResolver.movieSlug(link).isEmpty()) { if (VodRepository.directVideo(link)) play(new VodResolver.Video(link, "")); else finish(); } else resolveMovie();
        }).setNegativeButton("Voltar", (dialog, which) -> finish()).show();
    }
    private boolean active(int current) { return !isFinishing() && current == request; }
    /**
     * Converts dp to pixels at the screen density; at density 2.0, dp(52) is 104 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onBackPressed() { finish(); }
    /**
     * Pausing in onStop keeps audio from continuing while the screen is hidden; the player is kept
     * for when the activity returns.
     */
    @Override protected void onStop() { if (player != null) player.pause(); super.onStop(); }
    /**
     * Incrementing request first makes any result the worker posts later inactive; shutdownNow
     * interrupts the running job before the player is released.
     */
    @Override protected void onDestroy() { ++request; cancelWatchdog(); worker.shutdownNow(); if (player != null) player.release(); super.onDestroy(); }
}
