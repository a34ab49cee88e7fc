package com.dorlavel.discovery.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dorlavel.discovery.Object.Page;
import com.dorlavel.discovery.fragments.LessonPageFragment;

import java.util.ArrayList;

/**
 * Fragment pager with one lesson page per Page entry.
 */
public class PageFragmentAdapter extends FragmentPagerAdapter {
    private ArrayList<Page> pages = new ArrayList<>();
    private String sectionName;
    private String sectionKey;
    private String title;
    private boolean isFree;

    public PageFragmentAdapter(FragmentManager fm, ArrayList<Page> pages, String sectionName, String title, int sectionID, boolean isFree) {
        super(fm);
        this.pages = pages;
        this.sectionName = sectionName;
        // Section key is "S" plus the id, e.g. 12 gives "S12".
        this.sectionKey = "S" + sectionID;
        this.title = title;
        this.isFree = isFree;
    }

    @Override
    public Fragment getItem(int position) {
        // Create a new fragment and supply the page number and page attributes
        return LessonPageFragment.newInstance(position, pages, sectionName, title, sectionKey, isFree);
    }

    @Override
    public int getCount() {
        // Page count equals the list size; an empty list gives no pages.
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
