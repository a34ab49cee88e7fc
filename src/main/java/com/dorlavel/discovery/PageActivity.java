/*
 * Shows one section of a downloaded magazine as swipeable pages, with a "current/total" page
 * counter. onCreate reads the mode type, magazine id, section id and internal path from the
 * launching intent. It loads that section's pages from filesDir/mag<magId>/section.js and gives
 * them to PageFragmentAdapter inside a ViewPager. While being copied, each page keeps only the
 * actions that have click regions, and any action without timing gets a default 0 to 9999 range. A
 * video button, hidden in "MAG" mode, returns to VideoActivity for the same section, and an
 * explanation overlay steps through five images.
 */
package com.dorlavel.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlavel.discovery.Object.Action;
import com.dorlavel.discovery.Object.MTC;
import com.dorlavel.discovery.Object.Page;
import com.dorlavel.discovery.Object.Region;
import com.dorlavel.discovery.Object.Section;
import com.dorlavel.discovery.Object.Sections;
import com.dorlavel.discovery.adapter.PageFragmentAdapter;
import com.dorlavel.mgz.live.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PageActivity extends FragmentActivity{

   /**
    * When this is "MAG" the video button is hidden; it is also handed back to VideoActivity
    * unchanged.
    */
   private String modeType;
   /**
    * The default is overwritten in onCreate by the MODE extra, which is null when the intent lacks
    * it.
    */
   public String mode = "Page";
   /**
    * The explanation image step, kept between 1 and 5 by hiding the back button at 1 and the next
    * button at 5.
    */
   private int explanationStep=1;
   private RelativeLayout explanationLayout;
   private int pageCount=1;
   /**
    * Zero-based index of the visible page; the counter adds one when displaying it.
    */
   private int currentPage = 0;
   TextView pageNumView;


    public String magId;
    public int sectionId;
    public String internalPath;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_main);

        // Receiving data from the intent
        Intent intent = getIntent();
        modeType = intent.getStringExtra("MODETYPE");
        magId = intent.getStringExtra("magID");
        // The section id arrives as a string; a missing or non-numeric extra makes parseInt throw.
        sectionId = Integer.parseInt(intent.getStringExtra("sectionID"));
        // Given to the page adapter and passed back to VideoActivity; loadPages builds its own
        // path from getFilesDir instead.
        internalPath = intent.getStringExtra("InternalPath");

        mode = intent.getStringExtra("MODE");

        // Assign button
        ImageButton vidButton = (ImageButton)findViewById(R.id.btn_back_video);

        // Initialize Viewpager
        final ViewPager viewPager = (ViewPager) findViewById(R.id.page_panel);
        pageNumView = (TextView)findViewById(R.id.page_num);
        ArrayList<Page> pages = loadPages(magId,sectionId);
        final PageFragmentAdapter pageAdapter = new PageFragmentAdapter(getSupportFragmentManager(), pages, internalPath, magId, sectionId,true);
        viewPager.setAdapter(pageAdapter);

        // Only the exact text "MAG" hides the button; a null MODETYPE extra throws here.
        if (modeType.contentEquals("MAG")) {
            vidButton.setVisibility(View.INVISIBLE);
        }
        // Sets the total once, because the page list does not change after loading; for example,
        // 12 pages shows "1/12" on the first page.
        pageCount = pageAdapter.getCount();
        updatePageNumber();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Reads the pager's current item, which is the newly selected page, then refreshes
                // the counter.
                currentPage = viewPager.getCurrentItem();
                updatePageNumber();
            }
        });

        // Setting video button listener
        vidButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back to VideoActivity
                String s_sectionId = Integer.toString(sectionId);
                Intent intent = new Intent(PageActivity.this, VideoActivity.class);
                intent.putExtra("MODETYPE",modeType);
                intent.putExtra("InternalPath", internalPath);
                intent.putExtra("magID", magId);
                // The section id goes back as a string, the same form in which this activity read
                // its own sectionID extra; the lesson index is always "0".
                intent.putExtra("sectionID", s_sectionId);
                intent.putExtra("lessonIndex","0");
                startActivity(intent);
                // Finishing removes this page view, so going back from the video screen does not
                // return here.
                finish();
            }
        });
    }

    private void updatePageNumber(){
        // Shows a one-based position, so the third page of 12 reads "3/12".
        pageNumView.setText((currentPage+1)+"/"+pageCount);
    }

    /**
     * Collects, in file order, the pages of every section whose Id equals sectionId. If parsing
     * throws IOException, the trace is printed and an empty list is returned.
     */
    private ArrayList<Page> loadPages(String magId, int sectionId) {
        // Load data(page) from json
        File file = new File(getFilesDir() + "/mag" + magId + "/section.js");
        ArrayList<Page> pages = new ArrayList<>();
        try {
            Sections sec = Sections.ParserFromJson(file);
            for (Section s : sec.Section) {
                if (s.Id == sectionId) {
                    for (Page item : s.Pages) {
                        // Copies only Num, Path, Height, Width and the filtered actions into a new
                        // Page; other fields are left at their defaults.
                        Page p = new Page();
                        p.Num = item.Num;
                        p.Actions = copyActions(item);
                        p.Path = item.Path;
                        p.Height = item.Height;
                        p.Width = item.Width;
                        pages.add(p);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return pages;
    }
    /**
     * Builds a new action list holding only the source actions that have click regions.
     */
    private ArrayList<Action> copyActions(Page item){
        ArrayList<Action> actions = new ArrayList<>();
        for (Action a: item.Actions) {
            // An action with null ClickRegions cannot be tapped, so it is dropped.
            if (a.ClickRegions != null) {
                Action newAction = new Action();
                newAction.MediaPath = a.MediaPath;
                // An action with no MTC gets begin 0 and end 9999; an existing MTC object is
                // shared with the source action, not copied.
                if (a.MTC == null) {
                    MTC newMTC = new MTC();
                    newMTC.mtc_begin = 0;
                    newMTC.mtc_end = 9999;
                    newAction.MTC = newMTC;
                } else {
                    newAction.MTC = a.MTC;
                }
                newAction.ClickRegions = copyRegions(a);
                actions.add(newAction);
            }
        }

        return actions;
    }
    /**
     * Makes a new Region for each source region, but the Points value is the same reference as the
     * source's.
     */
    private ArrayList<Region> copyRegions(Action a){
        ArrayList<Region> regions = new ArrayList<>();
        for (Region r : a.ClickRegions) {
            Region newRegion = new Region();
            newRegion.Points = r.Points;
            regions.add(newRegion);
        }
        return regions;
    }
    /**
     * Inflates toolbar_menu and handles only btn_explanation, which opens the explanation overlay;
     * other items return false.
     */
    public void showPopup(View v){
        PopupMenu popup=new PopupMenu(this,v);
        popup.getMenuInflater().inflate(R.menu.toolbar_menu,popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.btn_explanation:
                        showExplanation();
                        return true;
                }
                return false;
            }
        });
    }
    /**
     * Looks up the overlay views again on each call and replaces the three button listeners, so
     * repeated openings do not stack handlers.
     */
    public void showExplanation() {
        Button prevButton = (Button)findViewById(R.id.btn_prev_explan);
        Button nextButton = (Button)findViewById(R.id.btn_next_explan);
        ImageView closeButton = (ImageView)findViewById(R.id.btn_close_explanation);
        final ImageView explanationImage = (ImageView)findViewById(R.id.explanation_img);
        explanationLayout = (RelativeLayout)findViewById(R.id.explanation_layout);
        // Every opening starts over at step 1 with the back button hidden and next shown, whatever
        // step was shown last time.
        explanationStep = 1;
        explanationImage.setImageResource(R.drawable.explan_01);
        prevButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.VISIBLE);

        explanationLayout.setVisibility(View.VISIBLE);
        explanationLayout.setVisibility(View.VISIBLE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                explanationLayout.setVisibility(View.GONE);
            }
        });

        // Advances first, then shows that step's image; step 1 hides back, steps 2 to 4 show both
        // buttons, and step 5 hides next, so tapping cannot push the step past 5.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                explanationStep += 1;
                switch (explanationStep) {
                    case 1:
                        explanationImage.setImageResource(R.drawable.explan_01);
                        prevButton.setVisibility(View.INVISIBLE);
                        nextButton.setVisibility(View.VISIBLE);

                        break;
                    case 2:
                        explanationImage.setImageResource(R.drawable.explan_02);
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        explanationImage.setImageResource(R.drawable.explan_03);
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        explanationImage.setImageResource(R.drawable.explan_04);
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        explanationImage.setImageResource(R.drawable.explan_05);
                        nextButton.setVisibility(View.INVISIBLE);
                        prevButton.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // Mirrors the next handler: it steps back, then applies the same image and button layout,
        // with back hidden at step 1, so the step cannot go below 1.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                explanationStep -= 1;
                switch (explanationStep) {
                    case 1:
                        explanationImage.setImageResource(R.drawable.explan_01);
                        prevButton.setVisibility(View.INVISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        explanationImage.setImageResource(R.drawable.explan_02);
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        explanationImage.setImageResource(R.drawable.explan_03);
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        explanationImage.setImageResource(R.drawable.explan_04);
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        explanationImage.setImageResource(R.drawable.explan_05);
                        nextButton.setVisibility(View.INVISIBLE);
                        prevButton.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

    }

    /**
     * Only calls through to the superclass; this activity releases nothing itself.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
