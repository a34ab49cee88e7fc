/*
 * Shows one zoomable page image with invisible tap regions over it and plays a media clip when a
 * region is tapped. newInstance fills static fields shared by every page fragment; onCreateView
 * loads the image and, on the first pre-draw, fits it to the layout and adds one transparent
 * Button per click region to actionPanel. The touch listener keeps actionPanel's scroll and scale
 * in step with the image, maps a still tap to panel coordinates and hit-tests the buttons, and
 * playAction starts a fresh player on the range tagged on the hit button. The player is paused
 * when hidden and released with the view.
 */
package com.dorlavel.discovery.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.dorlavel.discovery.HamiPass.AuthCS;
import com.dorlavel.discovery.HamiPass.HamiPassRecord;
import com.dorlavel.discovery.MediaPlayerWrapper;
import com.dorlavel.discovery.Object.Action;
import com.dorlavel.discovery.Object.Page;
import com.dorlavel.discovery.Object.Region;
import com.dorlavel.mgz.live.R;
import com.ortiz.touchview.TouchImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LessonPageFragment extends Fragment {

  private View rootView;
  TouchImageView pageImage;
  RelativeLayout imagePanel;
  private int pageIndex;
  /**
   * Static, so each newInstance call replaces the list for every existing page fragment as well;
   * pageIndex indexes into it.
   */
  public static ArrayList<Page> pages;
  private String mode = "Normal";
  private float defaultZoom = 1.0f;
  private int selectedIndex = -1;
  private float downZoom = 0.0f;
  /**
   * Scroll position taken on ACTION_DOWN and compared on ACTION_UP to tell a tap from a pan.
   */
  private PointF downScroll;
  public boolean enabled = false;
  private static String basePath;
  private static String sectionKey;
  private static boolean recordEnabled;
  private static String magazineId;

  public Context context;
  private int viewHeight;
  private int viewWidth;
  private double heightRatio;
  private double widthRatio;
  private RelativeLayout actionPanel;
  ConstraintLayout layout;
  List<Action> actions;
  private double pageHeight;
  private double pageWidth;
  /**
   * At most one player is held: playAction releases the previous one before creating the next, and
   * onDestroyView releases and clears it.
   */
  MediaPlayerWrapper player;
  /**
   * Pixels per page unit, set in onPreDraw from the fit chosen there; addActionButtons multiplies
   * region coordinates by it, so it must run after scale is set.
   */
  private double scale;

  public LessonPageFragment() {
    // Required empty public constructor
  }

  /**
   * Pages, paths, section and record flag are stored statically and shared by all page fragments;
   * only the page index is per-instance, kept in the arguments.
   */
  public static LessonPageFragment newInstance(int page, ArrayList<Page> objects, String location, String magId, String section, boolean sendRecord) {
    LessonPageFragment fragment = new LessonPageFragment();
    Bundle args = new Bundle();
    pages = objects;
    basePath = location;
    sectionKey = section;
    magazineId = magId;
    recordEnabled = sendRecord;
    args.putInt("index", page);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    pageIndex = getArguments().getInt("index");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.lesson_page, container, false);
    pageImage = (TouchImageView)rootView.findViewById(R.id.page_img);
    // Page image path is base/mag<magazineId>/<section>/<page path>, the same layout playAction
    // uses for media files.
    String path = basePath + "/mag" + magazineId + "/" + sectionKey + "/" + pages.get(pageIndex).Path;
    layout = (ConstraintLayout)rootView.findViewById(R.id.page_layout);
    imagePanel = (RelativeLayout)rootView.findViewById(R.id.img_panel);
    // Page Width and Height are in the same units as the click-region points, since
    // addActionButtons scales both by the same factor.
    pageHeight = pages.get(pageIndex).Height;
    pageWidth = pages.get(pageIndex).Width;
    // Height over width of the page; compared with the layout's ratio to choose which side to fit.
    aspectRatio = pageHeight/pageWidth;
    context = rootView.getContext();

    actionPanel = (RelativeLayout)rootView.findViewById(R.id.action_panel);

    RequestOptions options = new RequestOptions();
    // RGB_565 decodes at two bytes per pixel, half of ARGB_8888, with no alpha channel.
    options.format(DecodeFormat.PREFER_RGB_565);
    Glide.with(context).applyDefaultRequestOptions(options).load(path).into(pageImage);

    //add click options after view drawn
    pageImage.getViewTreeObserver().addOnPreDrawListener(
        new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            // Removing the listener first makes this run once; later draws would otherwise add the
            // buttons again.
            pageImage.getViewTreeObserver().removeOnPreDrawListener(this);

            int height =  layout.getMeasuredHeight();
            int width =  layout.getMeasuredWidth();

            // A layout proportionally taller than the page makes width the limiting side. Example:
            // layout 1080x1920 (1.78) and page 1000x1500 (1.5) fit to width, scale 1.08, image
            // height 1620.
            double imageRatio = (double)height/(double)width;

            if(imageRatio >= aspectRatio){
              pageImage.getLayoutParams().width = width;
              imagePanel.getLayoutParams().width = width;
              scale = (double) width / (double) pageWidth;
              int newHeight = pageImage.getLayoutParams().height = (int) (pageHeight * scale);
              imagePanel.getLayoutParams().height = newHeight;

            }else{
              // Otherwise fit to height: layout 1080x1600 (1.48) with the same page gives scale
              // 1600/1500, about 1.067, and width (int)1066.7 = 1066.
              pageImage.getLayoutParams().height = height;
              imagePanel.getLayoutParams().height = height;
              scale = (double) height / (double) pageHeight;
              int newWidth = pageImage.getLayoutParams().width = (int)(pageWidth * scale);
              imagePanel.getLayoutParams().width = newWidth;
            }

            // viewWidth and viewHeight are the fitted size just set; the touch listener uses them
            // for the panel scroll offset and tap mapping.
            viewHeight = pageImage.getLayoutParams().height;
            viewWidth = pageImage.getLayoutParams().width;
            widthRatio = (double)viewWidth/pageWidth;
            heightRatio = (double)viewHeight/pageHeight;
            
            float translateX = pageImage.getX();
            float translateY = pageImage.getY();

            addActionButtons(translateX, translateY);

            // Returning true lets this frame go on to draw.
            return true;
          }
        });
    return rootView;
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
   * Starts two independent threads, one for HamiPassRecord.send and one for AuthCS.call, with no
   * ordering between them; does nothing when recordEnabled is false.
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

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    pageImage.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        float zoomfactor = pageImage.getCurrentZoom();
        PointF point = pageImage.getScrollPosition();

        // Offsets the panel by how far the scroll point is from 0.5, so a centred point gives no
        // scroll; with viewWidth 1080 and point.x 0.75, scrollX is 270.
        actionPanel.setScrollX((int)(viewWidth * (point.x - 0.5)));
        actionPanel.setScrollY((int)(viewHeight * (point.y - 0.5)));

        // The panel's scale follows the image zoom but is clamped to the range 1 to 3.
        if (zoomfactor <= 1.0) {
          actionPanel.setScaleY(1.0f);
          actionPanel.setScaleX(1.0f);
        }
        else if (zoomfactor >= 3.0) {
          actionPanel.setScaleY(3.0f);
          actionPanel.setScaleX(3.0f);
        }
        else {
          actionPanel.setScaleY(pageImage.getCurrentZoom());
          actionPanel.setScaleX(pageImage.getCurrentZoom());
        }

        // The panel is updated on every event before this switch, so it tracks pinches and drags
        // as well as taps.
        switch (event.getAction()) {

          case MotionEvent.ACTION_DOWN:
            // Zoom and scroll at touch start, compared on ACTION_UP.
            downZoom = pageImage.getCurrentZoom();
            downScroll = pageImage.getScrollPosition();
            break;

          case MotionEvent.ACTION_UP:
            // A tap counts only if zoom is exactly unchanged and the scroll point moved less than
            // 0.01 on each axis, so pans and pinches play nothing.
            if(downZoom == pageImage.getCurrentZoom()){
              if(Math.abs(downScroll.x - point.x) < 0.01 && Math.abs(downScroll.y - point.y) < 0.01){
                // Every still tap sends a record, hit or not. The tap is then mapped to panel
                // coordinates by undoing the zoom about the view centre and adding the scroll
                // offset; with viewWidth 1000, zoom 2 and point.x 0.5, a touch at x 500 gives (500
                // + 500) / 2 + 0 = 500, so the centre stays the centre.
                sendRecord();
                //should vary based on zoom and scroll position
                double x = (event.getX() + (viewWidth * (downZoom - 1.0f)/2.0f)) / downZoom + (viewWidth * (point.x - 0.5));
                // Same mapping on the vertical axis with viewHeight and point.y.
                double y = (event.getY() + (viewHeight * (downZoom - 1.0f)/2.0f)) / downZoom + (viewHeight * (point.y - 0.5));
                // Children are checked in the order added and the loop stops at the first hit, so
                // where regions overlap the earlier one plays.
                for(int i = 0; i < actionPanel.getChildCount(); i++) {

                  final View child = actionPanel.getChildAt(i);
                  // Only Buttons carry the action tags; the 1-by-1 TextView added for pages
                  // without actions is skipped.
                  if(child instanceof Button) {
                    Rect outRect = new Rect();
                    // The hit rect includes the X and Y set on the button in addActionButtons, in
                    // the panel's own unscrolled, unscaled coordinates.
                    child.getHitRect(outRect);
                    if (outRect.contains((int) x, (int) y)) {
                      Log.d("PageFrag", "Action:" + child.getId());
                      String media = child.getTag(R.id.action_media).toString();
                      String beginS = child.getTag(R.id.action_begin).toString();
                      String endS = child.getTag(R.id.action_end).toString();
                      // Integer.parseInt throws NumberFormatException if a tag is not a whole
                      // number; begin and end come from the action's MTC fields.
                      int begin = Integer.parseInt(beginS);
                      int end = Integer.parseInt(endS);
                      // Highlights the hit region; playAction's delayed task sets it back to
                      // transparent after 300 ms.
                      child.setBackgroundColor(Color.argb(33, 255, 30, 60));
                      playAction(context, begin, end, media, child);
                      break;
                    }
                  }
                }
              }
            }
            break;
        }
        // Returning false leaves the event to TouchImageView's own handling, so zoom and pan keep
        // working.
        return false;
      }

    });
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
    super.onDestroyView();

    // Clearing the field lets setUserVisibleHint and the next playAction see that there is no
    // player.
    if (player != null){
      player.stop();
      player.release();
      player = null;
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Holds the keep-screen-on flag only while a clip plays: set on start, cleared on pause or
   * completion.
   */
  private class KeepScreenOnListener implements MediaPlayerWrapper.PlaybackListener {

    @Override
    public void onPrepared(MediaPlayerWrapper mp) {

    }

    @Override
    public void onPaused(MediaPlayerWrapper mp) {
      // Allow the screen to turn off again.
      getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCompleted(MediaPlayerWrapper mp) {
      // Allow the screen to turn off again.
      getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStarted(MediaPlayerWrapper mp) {
      // Keep the screen on while playing.
      getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onReleased(MediaPlayerWrapper mp) {

    }
  }

  private void playAction(Context context, final int begin, final int end, String filepath, final View button) {

    // The tap that calls this has already sent its record.

    if (player != null){
      // Pausing and releasing the previous player stops any clip still playing before a new one
      // starts.
      player.pause();
      player.release();
    }

    String path = basePath + "/mag" + magazineId + "/" + sectionKey + "/" + filepath;
    player = new MediaPlayerWrapper();
    // The delayed task uses this final copy, so a later tap that replaces player does not redirect
    // this tap's playback.
    final MediaPlayerWrapper clip = player;
    player.reset();

    player.setListener(new KeepScreenOnListener());

    try {
      // On IOException only the trace is printed, and the delayed task is still posted.
      player.setDataSource(context, path);
      player.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Start the range and clear the highlight after a 300 ms delay
    Handler handler = new Handler();
    // The 300 ms delay gives prepareAsync time to finish; a range asked for while preparing plays
    // once prepared. The task keeps this tap's player, which ignores the call once released.
    handler.postDelayed(new Runnable() {
      public void run() {
        clip.playRange(begin, end, begin);
        button.setBackgroundColor(Color.TRANSPARENT);
      }
    }, 300);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // Pauses but keeps the player when the page stops being visible; it is released only in
    // onDestroyView.
    if (!isVisibleToUser && player != null){
      player.pause();
    }

  }

  private double aspectRatio;
  /**
   * Builds tap targets for every click region of this page's actions. Each region's Points hold
   * "x, y" strings read as top-left, bottom-left and bottom-right; width is x4 - x1 and height y2
   * - y1. Example: "100, 200", "100, 260", "400, 260" with scale 0.5 gives a button at (50, 100)
   * sized 150 by 30.
   */
  private void addActionButtons(float translateX, float translateY)
  {
    actions = pages.get(pageIndex).Actions;

    for(int j = 0; j < actions.size(); j++)
    {
      // Actions whose ClickRegions is null add no buttons.
      if(actions.get(j).ClickRegions != null){
        for(int i = 0; i < actions.get(j).ClickRegions.size(); i++){
          List<Region> points = actions.get(j).ClickRegions;
          String topLeft = points.get(i).Points.get(0);
          String bottomLeft = points.get(i).Points.get(1);
          String bottomRight = points.get(i).Points.get(2);

          int x1 = Integer.parseInt(topLeft.split(", ")[0]);
          int y1 = Integer.parseInt(topLeft.split(", ")[1]);
          int y2 = Integer.parseInt(bottomLeft.split(", ")[1]);
          int x4 = Integer.parseInt(bottomRight.split(", ")[0]);
          int width = x4-x1;
          int height = y2-y1;

          //adjust to size of scaled image
          double x = (double)x1*scale;
          double y = (double)y1*scale;

          Button button = new Button(context);
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
          // Not clickable, so touches reach the image; the touch listener does the hit-testing
          // instead.
          button.setClickable(false);//onTouch scrn is considered onClick button
          button.setX((float)x);
          button.setY((float)y);
          // A zero minimum height lets setHeight give small regions their scaled size.
          button.setMinimumHeight(0);
          button.setHeight((int)((double)height*scale));
          button.setWidth((int)((double)width*scale));
          button.setBackgroundColor(Color.TRANSPARENT);
          // Media path and MTC begin and end are stored as tags and read back in the touch
          // listener when the region is hit.
          button.setTag(R.id.action_media, actions.get(j).MediaPath);
          button.setTag(R.id.action_begin, actions.get(j).MTC.mtc_begin);
          button.setTag(R.id.action_end, actions.get(j).MTC.mtc_end);
          // The id is the action index, so all regions of one action share it.
          button.setId(j);
          actionPanel.addView(button, params);
        }
      }
    }

    // A page with no actions still gets one child in the panel, a 1-by-1 TextView.
    if(actions.size() == 0){
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      TextView text = new TextView(context);
      text.setHeight(1);
      text.setWidth(1);
      actionPanel.addView(text, params);
    }
  }
}
