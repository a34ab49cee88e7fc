/*
 * Lists terms in a vertical RecyclerView and plays a range of one audio file when a term is
 * tapped. onCreate reads the terms, audio path and record flag from the arguments; onCreateView
 * builds the adapter and sets up one player before the click listener can use it, and
 * onDestroyView releases that player. Each tap plays the term's begin-to-end range and then, if
 * enabled, sends a record.
 */
package com.dorlavel.discovery.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlavel.discovery.HamiPass.AuthCS;
import com.dorlavel.discovery.HamiPass.HamiPassRecord;
import com.dorlavel.discovery.MediaPlayerWrapper;
import com.dorlavel.discovery.adapter.TermAdapter;
import com.dorlavel.discovery.model.TermItem;
import com.dorlavel.mgz.live.R;

import java.io.IOException;
import java.util.ArrayList;

public class TermFragment extends Fragment {

  RecyclerView recyclerView;
  Context context;
  LinearLayoutManager layoutManager;
  MediaPlayerWrapper player;
  public ArrayList<TermItem> terms;
  public TermAdapter adapter;
  public String audioPath;
  private boolean recordEnabled;

  /**
   * Terms, path and record flag go in the arguments Bundle.
   */
  public static TermFragment newInstance(ArrayList<TermItem> items, String path, boolean sendRecord) {
    TermFragment fragment = new TermFragment();
    Bundle args = new Bundle();
    args.putSerializable("termObject", items);
    args.putString("audioPath", path);
    args.putBoolean("recordEnabled", sendRecord);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unchecked cast; the Serializable must be the ArrayList of TermItem stored by newInstance.
    terms = (ArrayList<TermItem>) getArguments().getSerializable("termObject");
    audioPath = getArguments().getString("audioPath");
    recordEnabled = getArguments().getBoolean("recordEnabled");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflating with a null parent means the layout root's own layout parameters are not applied.
    View view = inflater.inflate(R.layout.term_frag, null);
    context = view.getContext();
    recyclerView = (RecyclerView) view.findViewById(R.id.term_content);
    adapter = new TermAdapter(terms, context);
    layoutManager = new LinearLayoutManager(context);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);

    // Set up before the click listener is attached; on IOException only the trace is printed.
    player = new MediaPlayerWrapper();
    try {
      player.setDataSource(context, audioPath);
      player.prepare();
    } catch (IOException e) {
      e.printStackTrace();
    }

    adapter.setOnTermClickListener(new TermAdapter.OnTermClickListener() {
      @Override
      public void onTermClick(int position, int begin, int end) {
        // Playback starts before the record is sent; sendRecord does nothing when the flag is
        // false.
        player.playRange(begin, end, begin);
        sendRecord();
      }
    });
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    // Released with the view, as each new view prepares its own player.
    if (player != null){
      player.release();
    }
    super.onDestroyView();
  }

  /**
   * Passes the level to the adapter's setTextSizeMode; before onCreateView the adapter is null and
   * the level is dropped.
   */
  public void setTextSizeLevel(int level){
    if (adapter != null){
      adapter.setTextSizeMode(level);
    }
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
