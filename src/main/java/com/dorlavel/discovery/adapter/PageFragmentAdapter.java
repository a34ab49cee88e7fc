/*
 * Pager adapter that builds one LessonPageFragment for each Page of a section. Every fragment
 * receives the full page list, its position, the base path, the mag id, a section key and the
 * record flag. The page count follows the list size.
 */
package com.dorlavel.discovery.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dorlavel.discovery.Object.Page;
import com.dorlavel.discovery.fragments.LessonPageFragment;

import java.util.ArrayList;

public class PageFragmentAdapter extends FragmentPagerAdapter {
    private ArrayList<Page> pages = new ArrayList<>();
    private String basePath;
    private String sectionKey;
    private String magId;
    private boolean recordEnabled;

    public PageFragmentAdapter(FragmentManager fm, ArrayList<Page> pages, String basePath, String magId, int sectionId, boolean recordEnabled) {
        super(fm);
        this.pages = pages;
        this.basePath = basePath;
        // The section id becomes a prefixed key, so id 12 gives "S12".
        this.sectionKey = "S" + sectionId;
        this.magId = magId;
        this.recordEnabled = recordEnabled;
    }

    /**
     * Called only for positions that have no fragment kept yet, so changes to the stored list do
     * not reach fragments already made.
     */
    @Override
    public Fragment getItem(int position) {
        // Create a new fragment and supply the page number and page attributes
        return LessonPageFragment.newInstance(position, pages, basePath, magId, sectionKey, recordEnabled);
    }

    @Override
    public int getCount() {
        return pages.size();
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
