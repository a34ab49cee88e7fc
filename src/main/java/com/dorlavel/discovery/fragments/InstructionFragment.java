package com.dorlavel.discovery.fragments;

import android.os.Bundle;
import android.support.v4.app.i;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.b.a.c_2;
import com.dorlavel.mgz.live.R;

public class InstructionFragment extends i {

  private View rootView;
  private int position;
  static int[] images;
  ImageView imageView;

  public InstructionFragment() {
    // Required empty public constructor
  }

  /**
   * The image array goes into a static field, not the Bundle, so every instance shares the last
   * array passed here. It is lost if the process is recreated.
   */
  public static i newInstance(int page, int[] resources) {
    InstructionFragment fragment = new InstructionFragment();
    Bundle args = new Bundle();
    args.putInt("index", page);
    images = resources;
    fragment.g(args);
    return fragment;
  }

  @Override
  public void a(Bundle savedInstanceState) {
    super.a(savedInstanceState);

    // The page index comes from the arguments Bundle, so it survives fragment recreation, unlike
    // the static images array.
    position = h().getInt("index");
  }

  @Override
  public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.instruction_item, container, false);
    imageView = (ImageView)rootView.findViewById(R.id.instruction_img);
    // Throws if position is outside the images array.
    c_2.a(this).a(images[position]).a(imageView);
    return rootView;
  }

  @Override
  public void a(View view, Bundle savedInstanceState) {
    super.a(view, savedInstanceState);
  }

  @Override
  public void y() {
    super.y();
  }
}
