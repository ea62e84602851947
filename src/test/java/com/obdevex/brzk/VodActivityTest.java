package com.obdevex.brzk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VodActivityTest {
    @Test public void withoutExtrasFinishesAtOnce() {
        assertTrue(Robolectric.buildActivity(VodActivity.class).setup().get().isFinishing());
    }
}
