/*
 * Pager adapter that shows six instruction images, one InstructionFragment per page. The page
 * count is the length of imageIds, so adding a drawable to the array adds a page.
 */
package com.dorlavel.discovery.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dorlavel.discovery.fragments.InstructionFragment;
import com.dorlavel.mgz.live.R;

public class ExplanPagerAdapter extends FragmentPagerAdapter {

    /**
     * The order here is the page order. Each fragment receives the whole array plus its own
     * position.
     */
    int[] imageIds = new int[] {
            R.drawable.explan_01,
            R.drawable.explan_02,
            R.drawable.explan_03,
            R.drawable.explan_04,
            R.drawable.explan_05,
            R.drawable.explan_06
    };

    public ExplanPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * FragmentPagerAdapter calls this only when no fragment exists yet for the position. Later
     * visits reuse the fragment it kept.
     */
    @Override
    public Fragment getItem(int position) {
        // Create a new fragment and supply the page number and page attributes
        return InstructionFragment.newInstance(position, imageIds);
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Return the Fragment from super's default implementation:
        return (Fragment) super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Delegate to super's default implementation:
        super.destroyItem(container, position, object);
    }
}
