/*
 * Builds the instruction screen under Robolectric and checks that its counter text tracks the
 * ViewPager as it moves across its six pages, showing the page position plus one over the
 * adapter's page count.
 */
package com.dorlavel.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dorlavel.mgz.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstructionActivityTest {

    @Test
    public void counterFollowsThePager() {
        InstructionActivity screen = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        ViewPager pager = screen.findViewById(R.id.instruction_viewpager);
        TextView counter = screen.findViewById(R.id.instruction_num);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("1/6", counter.getText().toString());
        // The first page's picture is on screen.
        assertNotNull(pager.findViewById(R.id.instruction_img));

        pager.setCurrentItem(1);
        // Runs whatever the page change queued on the main looper, so the counter is read only
        // after that work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/6", counter.getText().toString());
        // Jumps straight from index 1 to the last index; the counter is index plus one over the
        // count, so 5 gives "6/6".
        pager.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6/6", counter.getText().toString());
    }
}
