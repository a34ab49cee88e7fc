package com.dorlavel.discovery.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorlavel.mgz.live.R;

public class InstructionFragment extends Fragment {

  private View rootView;
  private int position;
  int[] images;
  ImageView imageView;

  public InstructionFragment() {
    // Required empty public constructor
  }

  /**
   * The page index and the image array go into the arguments Bundle, so they survive recreation.
   */
  public static Fragment newInstance(int page, int[] resources) {
    InstructionFragment fragment = new InstructionFragment();
    Bundle args = new Bundle();
    args.putInt("index", page);
    args.putIntArray("images", resources);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The page index and images come from the arguments Bundle, so they survive fragment
    // recreation.
    position = getArguments().getInt("index");
    images = getArguments().getIntArray("images");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.instruction_item, container, false);
    imageView = (ImageView)rootView.findViewById(R.id.instruction_img);
    // Throws if position is outside the images array.
    Glide.with(this).load(images[position]).into(imageView);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }
}
