/*
 * Hosts a ViewPager of lesson pages with a current/total page counter. onCreate reads pages,
 * magazine and section ids, base path and record flag from the arguments; onCreateView hands them
 * to a PageFragmentAdapter on the child fragment manager, so the page fragments are nested in this
 * one. Each page selection sends a record if enabled and then updates the counter, and pageCount
 * is read from the adapter once per view.
 */
package com.dorlavel.discovery.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlavel.discovery.HamiPass.AuthCS;
import com.dorlavel.discovery.HamiPass.HamiPassRecord;
import com.dorlavel.discovery.Object.Page;
import com.dorlavel.discovery.adapter.PageFragmentAdapter;
import com.dorlavel.mgz.live.R;

import java.util.ArrayList;

public class ReadFragment extends Fragment {

  public ArrayList<Page> pages;
  Context context;
  public String magazineId;
  public int sectionId;
  public String basePath;
  private boolean recordEnabled;
  private int currentPage = 0;
  private int pageCount;
  private TextView pageNumberText;

  /**
   * Pages, magazine id, section id, base path and record flag are kept in the Bundle.
   */
  public static ReadFragment newInstance(ArrayList<Page> items, String magId, int sectionId, String basePath, boolean sendRecord) {
    ReadFragment fragment = new ReadFragment();
    Bundle args = new Bundle();
    args.putSerializable("pageObject", items);
    args.putString("magazineId", magId);
    args.putInt("sectionId", sectionId);
    args.putString("basePath", basePath);
    args.putBoolean("recordEnabled", sendRecord);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unchecked cast; the Serializable must be the ArrayList of Page stored by newInstance.
    pages = (ArrayList<Page>) getArguments().getSerializable("pageObject");
    magazineId = getArguments().getString("magazineId");
    sectionId = getArguments().getInt("sectionId");
    basePath = getArguments().getString("basePath");
    recordEnabled = getArguments().getBoolean("recordEnabled");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.read_frag, null);
    final ViewPager pager = (ViewPager) view.findViewById(R.id.page_panel);
    // The child manager ties the page fragments' lifecycle to this fragment rather than to the
    // activity.
    FragmentManager childManager = getChildFragmentManager();
    context = view.getContext();

    pageNumberText = (TextView) view.findViewById(R.id.page_num);
    // A new view's pager starts on the first page.
    currentPage = 0;

    // The adapter receives every value read from this fragment's arguments.
    PageFragmentAdapter pageAdapter = new PageFragmentAdapter(childManager, pages, basePath, magazineId, sectionId, recordEnabled);
    pager.setAdapter(pageAdapter);
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {

      }

      @Override
      public void onPageScrollStateChanged(int position)
      {

      }

      @Override
      public void onPageSelected(int position)
      {
        // Fires on each change of page; the record is sent before the counter is updated.
        sendRecord();
        currentPage = pager.getCurrentItem();
        updatePageNumber();
      }
    });
    // Read once per view, after setAdapter, and reused by every counter update.
    pageCount = pageAdapter.getCount();

    updatePageNumber();

    return view;
  }

  /**
   * Shows the one-based page; currentPage 0 with 12 pages reads 1/12.
   */
  private void updatePageNumber(){
    //Display page number
    pageNumberText.setText((currentPage + 1) + "/" + pageCount);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  public void authenticate(){
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        AuthCS.call();
      }
    }).start();
  }

  /**
   * Starts one thread for HamiPassRecord.send and another for AuthCS.call, with no order between
   * them; skipped entirely when recordEnabled is false.
   */
  public void sendRecord(){
    if (recordEnabled){
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          HamiPassRecord.send();
        }
      }).start();
      authenticate();
    }
  }
}
