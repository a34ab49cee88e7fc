/*
 * Lists phrases in a vertical RecyclerView and plays a range of one audio file when a phrase is
 * tapped. onCreate reads the phrases, audio path and record flag from the arguments; onCreateView
 * builds the adapter and sets up one player before the click listener can use it, and
 * onDestroyView releases that player. Each tap plays the phrase's begin-to-end range and then, if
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
import com.dorlavel.discovery.adapter.PhraseAdapter;
import com.dorlavel.discovery.model.PhraseItem;
import com.dorlavel.mgz.live.R;

import java.io.IOException;
import java.util.ArrayList;

public class PhraseFragment extends Fragment {

  RecyclerView recyclerView;
  Context context;
  LinearLayoutManager layoutManager;
  MediaPlayerWrapper player;
  public ArrayList<PhraseItem> phrases;
  public PhraseAdapter adapter;
  public String audioPath;
  private boolean recordEnabled;

  /**
   * The phrase list travels in the arguments Bundle as a Serializable, with the path and record
   * flag.
   */
  public static PhraseFragment newInstance(ArrayList<PhraseItem> items, String path, boolean sendRecord) {
    PhraseFragment fragment = new PhraseFragment();
    Bundle args = new Bundle();
    args.putSerializable("phraseObject", items);
    args.putString("audioPath", path);
    args.putBoolean("recordEnabled", sendRecord);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unchecked cast; the Serializable must be the ArrayList of PhraseItem stored by newInstance.
    phrases = (ArrayList<PhraseItem>) getArguments().getSerializable("phraseObject");
    audioPath = getArguments().getString("audioPath");
    recordEnabled = getArguments().getBoolean("recordEnabled");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflating with a null parent means the layout root's own layout parameters are not applied.
    View view = inflater.inflate(R.layout.phrase_frag, null);
    context = view.getContext();
    recyclerView = (RecyclerView) view.findViewById(R.id.phrase_content);
    adapter = new PhraseAdapter(phrases, context);
    layoutManager = new LinearLayoutManager(context);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);

    // Each new view gets its own player, set up here before the click listener is attached; on
    // IOException only the trace is printed.
    player = new MediaPlayerWrapper();
    try {
      player.setDataSource(context, audioPath);
      player.prepare();
    } catch (IOException e) {
      e.printStackTrace();
    }

    adapter.setOnPhraseClickListener(new PhraseAdapter.OnPhraseClickListener() {
      @Override
      public void onPhraseClick(int position, int begin, int end) {
        // Playback starts before the record is sent; sendRecord does nothing when the flag is
        // false.
        player.playRange(begin, end, begin);
        sendRecord();
      }
    });
    return view;
  }

  /**
   * Before onCreateView the adapter is null and the level is dropped, not stored.
   */
  public void setTextSizeLevel(int level){
    if (adapter != null){
      adapter.setTextSizeLevel(level);
    }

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
    // Released with the view; the next onCreateView makes a new player.
    if (player != null){
      player.release();
    }
    super.onDestroyView();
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
