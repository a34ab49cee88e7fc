package com.dorlavel.discovery.adapter;

import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.r;
import android.view.ViewGroup;

import com.dorlavel.discovery.fragments.InstructionFragment;
import com.dorlavel.mgz.live.R;

/**
 * Fragment pager with one instruction page per image.
 */
public class ExplanPagerAdapter extends r {

    int[] imageIds = new int[] {
            R.drawable.explan_01,
            R.drawable.explan_02,
            R.drawable.explan_03,
            R.drawable.explan_04,
            R.drawable.explan_05,
            R.drawable.explan_06
    };

    public ExplanPagerAdapter(n fm) {
        super(fm);
    }

    @Override
    public i a(int position) {
        // Create a new fragment and supply the page number and page attributes
        return InstructionFragment.newInstance(position, imageIds);
    }

    @Override
    public int b() {
        // Page count follows the image array, so adding an image adds a page.
        return imageIds.length;
    }

    @Override
    public Object a(ViewGroup container, int position) {
        // Return the Fragment from super's default implementation:
        return (i) super.a(container, position);
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // Delegate to super's default implementation:
        super.a(container, position, object);
    }
}
