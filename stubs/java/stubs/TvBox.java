package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdevex.brzk.MainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the TV box: the start. Runs MainActivity under Robolectric as the launcher opens it,
 * with the stub server as the internet, in real time until the channel list has loaded or failed;
 * then prints the screen's texts and writes target/screen.png. Run with -Dtest=TvBox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public final class TvBox {
    @Test public void start() throws Exception {
        StubServer.start();
        View screen = home().get().getWindow().getDecorView();
        System.out.println(String.join("\n", texts(screen, true)));
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream output = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    /** MainActivity as the launcher starts it, run until its channel list has loaded or failed. */
    public static ActivityController<MainActivity> home() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        View screen = controller.get().getWindow().getDecorView();
        runUntil(() -> texts(screen, true).contains("Escolha um canal")
                && !texts(screen, true).contains("Atualizando canais…"), 60_000);
        return controller;
    }

    /** Lets the main looper run with real time in 100 ms steps until done, or fails after the timeout. */
    public static void runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        for (long waited = 0; !done.getAsBoolean(); waited += 100) {
            if (waited > timeoutMs) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The texts of the view and the views in it, in order: only the shown ones, or all. */
    public static List<String> texts(View view, boolean shownOnly) {
        List<String> texts = new ArrayList<>();
        if (shownOnly && view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i), shownOnly));
        return texts;
    }
}
