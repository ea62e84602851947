package com.obdevex.brzk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;
import stubs.TvBox;

/** Base of the screen tests: the stub server, the activity under test and ways to look at it. */
abstract class Screen {
    ActivityController<? extends Activity> controller;

    @Before public void network() throws Exception { StubServer.start(); }
    @After public void close() { if (controller != null) controller.pause().stop().destroy(); controller = null; }

    /** MainActivity as the launcher starts it, run until its channel list has loaded. */
    MainActivity home() throws Exception {
        controller = TvBox.home();
        return (MainActivity) controller.get();
    }

    void waitFor(BooleanSupplier done) throws InterruptedException { TvBox.runUntil(done, 90_000); }

    /** Whether any view of the screen, shown or not, has this text. */
    boolean shows(String text) { return TvBox.texts(controller.get().getWindow().getDecorView(), false).contains(text); }

    static <T extends View> T find(View view, Class<T> type) { return type.cast(find(view, type::isInstance)); }

    void click(String text) {
        find(controller.get().getWindow().getDecorView(),
                view -> view instanceof Button && ((Button) view).getText().toString().equals(text)).performClick();
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The rows of the activity's list or grid. */
    List<String> rows(Class<? extends AbsListView> type) {
        Adapter adapter = find(controller.get().getWindow().getDecorView(), type).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            rows.add(item instanceof VodRepository.Entry ? ((VodRepository.Entry) item).title : item.toString());
        }
        return rows;
    }

    void clickRow(Class<? extends AbsListView> type, int position) {
        find(controller.get().getWindow().getDecorView(), type).performItemClick(null, position, position);
    }

    /** Picks an item of the dialog on screen. */
    static void choose(int item) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Presses a button of the dialog on screen, such as AlertDialog.BUTTON_POSITIVE. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
