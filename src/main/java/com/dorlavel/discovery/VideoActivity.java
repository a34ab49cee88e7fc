/*
 * Plays one lesson's media next to its dialogue lines, and offers a term list, a phrase list and
 * word lookups from a dictionary, keeping the highlighted line and the subtitle in step with
 * playback. onCreate reads the magazine id, section id and lesson index from the intent, builds
 * lessons, dialogue items, terms, phrases and the dictionary from JSON files under the app's files
 * directory, then wires buttons that swap the list's adapter and rebuild the player for each mode.
 * The playMode string is shared state: handlers set it, while buildMediaPath, the progress
 * callback and the click listeners read it to choose paths and behaviour. A player from loadPlayer
 * gets the surface as its display at load time when surfaceReady is already true, and otherwise
 * when surfaceCreated runs. Choosing another lesson or page mode starts a new activity and
 * finishes this one.
 */
package com.dorlavel.discovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlavel.discovery.Object.Dia;
import com.dorlavel.discovery.Object.DiaDic;
import com.dorlavel.discovery.Object.Dic;
import com.dorlavel.discovery.Object.Dics;
import com.dorlavel.discovery.Object.Lesson;
import com.dorlavel.discovery.Object.Phrase;
import com.dorlavel.discovery.Object.Section;
import com.dorlavel.discovery.Object.Sections;
import com.dorlavel.discovery.Object.Term;
import com.dorlavel.discovery.adapter.PhraseAdapter;
import com.dorlavel.discovery.adapter.TermAdapter;
import com.dorlavel.discovery.adapter.VideoContentAdapter;
import com.dorlavel.discovery.model.DiaSummary;
import com.dorlavel.discovery.model.DiscoveryItem;
import com.dorlavel.discovery.model.PhraseItem;
import com.dorlavel.discovery.model.TermItem;
import com.dorlavel.mgz.live.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements SurfaceHolder.Callback so the surface's lifecycle decides when a player can be given
 * its display.
 */
public class VideoActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Set to the base context in onCreate; the adapters and setDataSource receive it.
     */
    public Context context;
    public String storageRoot = Environment.getExternalStorageDirectory().getPath();
    public VideoContentAdapter diaAdapter;
    public TermAdapter termAdapter;
    public PhraseAdapter phraseAdapter;
    public RecyclerView recyclerView;
    /**
     * One summary per lesson of the current section, in the order of section.js; the entry at
     * lessonIndex supplies the media, term and phrase file names.
     */
    public ArrayList<DiaSummary> lessons;
    /**
     * Dialogue lines of the current lesson only; onProgress scans this list on every progress
     * callback to find the line being spoken.
     */
    public ArrayList<DiscoveryItem> dias;
    public ArrayList<TermItem> terms;
    public ArrayList<PhraseItem> phrases;
    /**
     * Taken from the intent as a string and used as the "/mag" directory segment in every file
     * path built here.
     */
    public String magId;
    /**
     * File read by loadDias, loadTerms and loadPhrases; loadLessons writes the same name into its
     * path directly.
     */
    public String sectionFileName="section.js";
    public int sectionId;
    /**
     * Path of the lesson's main media, kept so the back button can reload it after a term, phrase
     * or dictionary mode.
     */
    public String videoPath;
    /**
     * Path of the term, phrase or dictionary audio most recently loaded.
     */
    public String activePath;
    TextView titleText;

    LinearLayoutManager linearLayoutManager;
    private ImageButton fullScreenButton ;
    private ImageButton playButton ;
    private ImageButton pauseButton;
    ImageButton backButton;
    ImageButton pageModeButton;
    ImageButton lessonButton;
    ImageButton translationButton;
    ImageButton phraseButton;
    ImageButton termButton;
    ImageButton dictionaryButton;
    private ImageView ccButton;
    private TextView progressText;
    private TextView durationText;
    private TextView subTitle;
    Toolbar toolbar;
    RelativeLayout controlBar;
    RelativeLayout videoPanel;
    private SeekBar seekBar;
    /**
     * File names relative to the section directory, resolved with getSectionPath.
     */
    String lessonMediaPath;
    String lessonTermsPath;
    String lessonPhrasePath;
    private RelativeLayout lessonListPanel;
    private  LinearLayout lessonListLayout;
    /**
     * True while the user drags the seek bar; progress and pause callbacks then leave the thumb
     * alone so it does not jump under the finger.
     */
    private boolean seeking;
    private LinearLayout controlPanel;
    private RelativeLayout explanationLayout;
    /**
     * Keyed by word; stays null when Dic.js cannot be read, and bindDictionaryEntry then fills
     * nothing.
     */
    private Map<String, Dic> dictionary;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Replaced by a new instance on every loadPlayer call; set to null by the back, page mode and
     * dictionary handlers and by onDestroy.
     */
    private MediaPlayerWrapper player;

    /**
     * Lets loadPlayer attach the display at once when the surface already exists; set and cleared
     * by the surface callbacks.
     */
    private boolean surfaceReady = false;

    private int translationMode = 0;

    // Translation modes: 0 = English only
    // 1 = Chinese only
    // 2 = English and Chinese

    public String playMode = "Video";
    /**
     * Page of the five help images currently shown, from 1 to 5; showExplanation resets it to 1.
     */
    private int explanationIndex =1;

    //approximate video width and height
    private int videoWidth = 1280;
    private int videoHeight = 720;

    /**
     * "VIDEO" hides the page mode button, and "AUDIO" or "MAG_AUDIO" shrink the surface to one
     * pixel high in updateVideoSize.
     */
    private String modeType;
    /**
     * Not read here; it is passed unchanged to the activities this one starts.
     */
    private String internalPath;

    public String defaultScreenMode = "Normal";
    /**
     * Either "Normal" or "Full"; only toggleFullScreen changes it.
     */
    public String screenMode = "Normal";

    /**
     * Diagonal size in inches from computeScreenInches; 7 or more selects the large button images,
     * anything smaller the "_sm" ones.
     */
    private double screenInches=0;
    /**
     * Index of the dialogue line last highlighted by onProgress; cycleTranslation scrolls back to
     * it.
     */
    private int scrollPosition=0;
    private int lessonCount;
    /**
     * Zero-based index into lessons and into the section's lesson array read by the loaders; a
     * value outside the list makes the lookups in onCreate throw.
     */
    private int lessonIndex=0;
    private String lessonTitle;

    /**
     * The order matters: magId, sectionId and lessonIndex must be read before any loader, since
     * every path and lesson lookup uses them, and the surface callback is registered before the
     * first player is loaded.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_main);

        Intent intent= getIntent();
        modeType = intent.getStringExtra("MODETYPE");
        magId = intent.getStringExtra("magID");
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric extra, so
        // callers must send sectionID and lessonIndex as decimal strings, as the lesson and page
        // handlers below do.
        sectionId = Integer.parseInt(intent.getStringExtra("sectionID"));
        internalPath = intent.getStringExtra("InternalPath");
        String sLesson = intent.getStringExtra("lessonIndex");
        lessonIndex = Integer.parseInt(sLesson);

        context =getBaseContext();
        // Null only when reading the section file throws an IOException.
        ArrayList<DiaSummary> ls =loadLessons();
        // Without a readable section file there is nothing to show.
        if (ls == null) {
            finish();
            return;
        }
        // Each loader parses the section file again on its own and picks the same section and
        // lesson.
        dias=loadDias();
        // A failure here leaves dictionary null, so word popups open without text.
        loadDictionary();
        terms = loadTerms();
        phrases=loadPhrases();
        screenInches= computeScreenInches();
        lessonCount = ls.size();
        lessons =ls;
        // The lesson at lessonIndex supplies the file names for this screen; the other lessons are
        // only used to build the lesson list.
        lessonMediaPath = lessons.get(lessonIndex).mediaPath;
        lessonTermsPath = lessons.get(lessonIndex).termsPath;
        lessonPhrasePath = lessons.get(lessonIndex).phrasePath;
        lessonTitle = lessons.get(lessonIndex).getLabel();
        diaAdapter = new VideoContentAdapter(dias, context);
        phraseAdapter = new PhraseAdapter(phrases,context);
        termAdapter = new TermAdapter(terms,context);
        recyclerView = (RecyclerView) findViewById(R.id.video_content);
        // With no item animator, the frequent highlight changes from onProgress redraw rows
        // without an animation.
        recyclerView.setItemAnimator(null);
        subTitle= (TextView) findViewById(R.id.subTitle);
        titleText = (TextView) findViewById(R.id.VideoTitle);

        surfaceView = (SurfaceView) findViewById(R.id.surface_view);

        translationButton =(ImageButton) findViewById(R.id.btn_translation);

        phraseButton =(ImageButton) findViewById(R.id.btn_phrase);

        termButton =(ImageButton) findViewById(R.id.btn_word);

        backButton =(ImageButton) findViewById(R.id.btn_back_video);

        dictionaryButton =(ImageButton) findViewById(R.id.btn_dictionary);

        pageModeButton =(ImageButton) findViewById(R.id.btn_page_mode);

        lessonButton =(ImageButton) findViewById(R.id.btn_lesson);
        // The counts come from the lists built above, so a lesson with no phrases or no terms gets
        // no button for them.
        if(phraseAdapter.getItemCount() == 0) {
            phraseButton.setVisibility(View.GONE);
        }

        if(termAdapter.getItemCount() == 0) {
            termButton.setVisibility(View.GONE);
        }

        controlPanel =(LinearLayout) findViewById(R.id.control_panel);
        toolbar =(Toolbar) findViewById(R.id.tool_bar);
        // The MODETYPE extra must be present; a null value makes contentEquals throw here.
        if (modeType.contentEquals("VIDEO")){
            pageModeButton.setVisibility(View.INVISIBLE);
        }
        linearLayoutManager = new LinearLayoutManager(this);

        playButton = (ImageButton) findViewById(R.id.btn_video_play);
        pauseButton = (ImageButton) findViewById(R.id.btn_video_pause);
        fullScreenButton = (ImageButton) findViewById(R.id.btn_full_screen);
        ccButton = (ImageButton) findViewById(R.id.btn_cc);
        progressText = (TextView) findViewById(R.id.txt_progress);
        durationText = (TextView) findViewById(R.id.txt_during);
        seekBar = (SeekBar) findViewById(R.id.playerSeekBar);
        controlBar = (RelativeLayout) findViewById(R.id.video_control_bar);
        videoPanel = (RelativeLayout) findViewById(R.id.video_panel);
        lessonListLayout =(LinearLayout)findViewById(R.id.lesson_list_layout);
        lessonListPanel=(RelativeLayout) findViewById(R.id.lesson_list_panel);
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(diaAdapter);
        // With more than one lesson the list is built, and populateLessonList can still hide the
        // button when at most one lesson has dialogue entries.
        if (lessonCount ==1){
            lessonButton.setVisibility(View.GONE);
        }
        else {

            populateLessonList();
        }
        titleText.setText(lessonTitle);

                // If the surface is not created yet when loadPlayer runs, surfaceReady is false
                // and surfaceCreated attaches the display later.
                surfaceHolder = surfaceView.getHolder();
                surfaceHolder.addCallback(this);

        // For example a media name "v.mp4" with magId "12" and sectionId 3 resolves to
        // filesDir/mag12/S3/v.mp4.
        videoPath = getSectionPath(lessonMediaPath);

        loadPlayer(videoPath);


                seekBar.setOnSeekBarChangeListener(new SeekBarListener());

        diaAdapter.setSentenceClickListener(new VideoContentAdapter.OnSentenceClickListener() {
            @Override
            public void onSentenceClick(int position, int begin, int end) {
                // A tapped line plays only its own begin to end range; taps are ignored in
                // dictionary mode, where the player holds the dictionary audio.
                if (playMode != "Dictionary") {

                    player.playRange(begin, end, begin);
                }
            }
        });

        diaAdapter.setWordClickListener(new VideoContentAdapter.OnWordClickListener() {
            @Override
            public void onWordClick(View caller, DiaDic item, float x, float y) {
                // Opens the dictionary popup for the tapped word at the touch coordinates the
                // adapter reports.
                showWordPopup(caller, item.Word, x, y);
            }
        });


        phraseAdapter.setOnPhraseClickListener(new PhraseAdapter.OnPhraseClickListener() {
            @Override
            public void onPhraseClick(int position, int begin, int end) {
                // These times refer to the phrase audio, which is the file loaded while the phrase
                // list is showing.
                player.playRange(begin, end, begin);
            }
        });


        termAdapter.setOnTermClickListener(new TermAdapter.OnTermClickListener() {
            @Override
            public void onTermClick(int position, int begin, int end) {
                player.playRange(begin, end, begin);
            }
        });

        lessonButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                toggleLessonPanel();
            }
        });

        lessonListPanel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){toggleLessonPanel();}
        });

        translationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cycleTranslation();
            }
        });


        phraseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {



                // The phrase list uses its own audio file, so the video player is stopped and
                // released and a new player is built from the lesson's phrase path.
                if (player != null) {
                    player.stop();
                    player.release();

                }

                // The list now shows phrases while the video surface, control bar, translation and
                // dictionary buttons are hidden; the back button is the way out.
                recyclerView.setAdapter(phraseAdapter);
                surfaceView.setVisibility(View.GONE);
                controlBar.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                translationButton.setVisibility(View.GONE);
                dictionaryButton.setVisibility(View.GONE);
                playMode = "Phrase";
                // The dialogue adapter is told the mode too, though the list shows the phrase
                // adapter until the back button restores it.
                diaAdapter.setDisplayMode(playMode);
                activePath = getSectionPath( lessonPhrasePath);

                loadPlayer(activePath);
                // The phrase button image turns on and the term button image turns off, in the
                // size matching the screen.
                if (screenInches >= 7) {
                    termButton.setImageResource(R.mipmap.btn_term_off);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_on);
                } else {
                    termButton.setImageResource(R.mipmap.btn_term_off_sm);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_on_sm);
                }


            }

        });

        termButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // Mirrors the phrase handler with the term list and the lesson's term audio.
                if (player != null) {
                    player.stop();
                    player.release();

                }

                recyclerView.setAdapter(termAdapter);
                surfaceView.setVisibility(View.GONE);
                controlBar.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                dictionaryButton.setVisibility(View.GONE);
                translationButton.setVisibility(View.GONE);
                playMode = "Term";
                diaAdapter.setDisplayMode(playMode);

                activePath = getSectionPath( lessonTermsPath);

                loadPlayer(activePath);
                if (screenInches >= 7) {
                    termButton.setImageResource(R.mipmap.btn_term_on);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_off);
                } else {
                    termButton.setImageResource(R.mipmap.btn_term_on_sm);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_off_sm);
                }

            }

        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // Releases the current player before reloading the lesson media, so the dialogue
                // list's time ranges refer to the video again.
                if (player != null) {
                    player.release();
                    player = null;

                }

                loadPlayer(videoPath);
                recyclerView.setAdapter(diaAdapter);
                surfaceView.setVisibility(View.VISIBLE);
                controlBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                dictionaryButton.setVisibility(View.VISIBLE);
                translationButton.setVisibility(View.VISIBLE);
                playMode = "Video";
                diaAdapter.setDisplayMode(playMode);
                // All three mode buttons go back to their off images.
                if (screenInches >= 7) {
                    termButton.setImageResource(R.mipmap.btn_term_off);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_off);
                    dictionaryButton.setImageResource(R.mipmap.btn_dic_off);
                } else {
                    termButton.setImageResource(R.mipmap.btn_term_off_sm);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_off_sm);
                    dictionaryButton.setImageResource(R.mipmap.btn_dic_off_sm);
                }
            }
        });
        pageModeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sent as a string, the same form onCreate reads for sectionID.
                String sid = Integer.toString(sectionId);

                Intent it = new Intent(VideoActivity.this, PageActivity.class);
                it.putExtra("MODETYPE", modeType);
                it.putExtra("InternalPath", internalPath);
                it.putExtra("magID", magId);
                it.putExtra("sectionID", sid);
                it.putExtra("MODE", "Page");
                startActivity(it);
                // The activity finishes before the player is released; onDestroy skips the release
                // later because player is then null.
                VideoActivity.this.finish();
                if (player != null) {
                    player.release();
                    player = null;

                }
            }

        });
        dictionaryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Dictionary mode keeps the dialogue list but hides the control bar and loads the
                // dictionary audio, which bindDictionaryEntry plays when a word is tapped.
                if (player != null) {
                    player.release();
                    player = null;

                }

                playMode = "Dictionary";
                controlBar.setVisibility(View.INVISIBLE);
                diaAdapter.setDisplayMode(playMode);
                translationButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);

                if (screenInches >= 7) {
                    termButton.setImageResource(R.mipmap.btn_term_off);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_off);
                    backButton.setImageResource(R.mipmap.btn_movie_off);
                    dictionaryButton.setImageResource(R.mipmap.btn_dic_on);
                } else {
                    termButton.setImageResource(R.mipmap.btn_term_off_sm);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_off_sm);
                    backButton.setImageResource(R.mipmap.btn_video_off_sm);
                    dictionaryButton.setImageResource(R.mipmap.btn_dic_on_sm);
                }

                // With playMode "Dictionary" buildMediaPath takes its last branch, giving
                // filesDir/mag<magId>/Dic.mp3 in the magazine directory rather than a section one.
                activePath = buildMediaPath( "Dic.mp3");
                loadPlayer(activePath);

            }

        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play is ignored in dictionary mode, and with no player it only logs.
                if (playMode != "Dictionary") {
                    if (player != null) {
                        player.play();
                        Log.d("MPlayer", "Media Player not null");
                    } else {
                        Log.d("MPlayer", "MediaPlayer null");
                    }
                }
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    player.pause();

                }
            }
        });



        ccButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cycleTranslation();
            }
        });

        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Full screen is offered only in video mode; landscape is requested when entering
                // and portrait when leaving, each followed by the layout toggle.
                if (playMode.equals("Video")) {
                    if (screenMode.equals("Normal")) {
                        VideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        toggleFullScreen();
                    } else {
                         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        toggleFullScreen();

                    }
                }

            }
        });





    }

    /**
     * Adds one button for each lesson that has at least one dialogue entry and counts them in
     * lessonInt; when at most one button was added the lesson button is hidden.
     */
    private void populateLessonList(){
        String lessonName;
        int lessonInt=0;

        for (int i=0;i<lessonCount;i++){
            if (lessons.get(i).entries.size()!=0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                Button button = new Button(VideoActivity.this);
                button.setLayoutParams(params);
                lessonName = lessons.get(i).label;
                button.setText(lessonName);
                button.setTextSize(25);
                button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                button.setTextColor(Color.parseColor("#FFFFFF"));
                button.setBackground(null);
                // The tag holds the index into lessons, not the button's order, so skipping an
                // empty lesson does not shift later indices; with lesson 0 empty, the buttons
                // carry tags 1 and 2.
                button.setTag(i);
                lessonListLayout.addView(button);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Relaunches this activity with the same extras and the chosen index, then
                        // finishes this one, whose onDestroy releases the player.
                        String lessonIndex = String.valueOf((Integer)view.getTag());
                        Intent it = new Intent(VideoActivity.this, VideoActivity.class);
                       it.putExtra("MODETYPE", modeType);
                        it.putExtra("InternalPath", internalPath);
                        it.putExtra("magID", magId);
                        it.putExtra("sectionID", String.valueOf(sectionId));
                        it.putExtra("lessonIndex",lessonIndex);
                        VideoActivity.this.startActivity(it);

                        VideoActivity.this.finish();
                    }
                });
                lessonInt++;
            }
        }

        if (lessonInt <= 1){
            lessonButton.setVisibility(View.GONE);
        }

    }


    /**
     * Both the lesson button and a tap on the panel call this, so tapping the open panel closes
     * it.
     */
    private void toggleLessonPanel(){
        //toggles lesson panel open/closed
        if (lessonListPanel.getVisibility()==View.GONE){
            lessonListPanel.setVisibility(View.VISIBLE);
        }
        else{
            lessonListPanel.setVisibility(View.GONE);
        }

    }

    /**
     * Toggles between full screen and normal layout using screenMode. The full screen window flag
     * is set on entering and cleared on leaving.
     */
    private void toggleFullScreen() {
        // The flag is set on every call; when leaving full screen it is cleared again further down
        // in the same call, so only entering keeps it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // A copy of the panel's parameters is used only to carry the display's pixel width and
        // height.
        ViewGroup.LayoutParams vdparams = new ViewGroup.LayoutParams(videoPanel.getLayoutParams());
        vdparams.width = displayMetrics.widthPixels;
        vdparams.height = displayMetrics.heightPixels;

        if (screenMode.equals("Normal")) {
            // In full screen the list is hidden and the subtitle line shows the current sentence,
            // which setSubtitle keeps up to date.
            subTitle.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            controlPanel.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            screenMode = "Full";
            // The surface fills the whole display in full screen; leaving restores the width-based
            // size through updateVideoSize.
            surfaceView.getLayoutParams().width = vdparams.width;
            surfaceView.getLayoutParams().height= vdparams.height;
        }
        else {
            subTitle.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            controlPanel.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            updateVideoSize();
            screenMode = "Normal";
        }
    }

    /**
     * Builds a popup for a tapped word, fills it from the dictionary, then places it above the tap
     * point.
     */
    private void showWordPopup(View caller, String word, float x, float y) {

        // An empty or null word returns before any view is inflated.
        if (word == null || word.isEmpty()) {
            return;
        }

        final View popupView = LayoutInflater.from(this).inflate(R.layout.pop_activity_video_dic, null);
        final PopupWindow popupWindow = new PopupWindow(popupView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setClippingEnabled(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // Binding before measuring matters: child entries are appended during binding, so the
        // measured height includes them.
        bindDictionaryEntry(popupView, word, "Main");
        ColorDrawable backgroundColor = new ColorDrawable();
        backgroundColor.setColor(0xee000000);
        popupWindow.setBackgroundDrawable(backgroundColor);
        // Measuring with UNSPECIFIED gives the content's natural height, used below to lift the
        // popup above the tap.
        popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = popupWindow.getContentView().getMeasuredHeight();

        int[] location = new int[2];
        caller.getLocationOnScreen(location);
        int screenY = getWindowManager().getDefaultDisplay().getHeight();

        // showAsDropDown starts below the caller's bottom edge; with y 40, height 200 and caller
        // height 300 the offset is -540, placing the popup's bottom 40 pixels above the caller's
        // top.
        popupWindow.showAsDropDown(caller, (int)x, -((int)y + height + caller.getHeight()));

    }

    /**
     * Fills the word, phonetic and explanation views of one popup layout from the dictionary entry
     * and returns quietly when the dictionary is null or the word has no entry. A "Main" call also
     * plays the entry's audio range, while "Child" calls for referenced words do not, so one tap
     * plays one clip. The view must be a LinearLayout, since child layouts are appended to it.
     */
    private void bindDictionaryEntry(View view, String word, String mode) {

        if (dictionary == null) {
            return;
        }

        Dic entry= dictionary.get(word);
        if (entry == null) {
            return;
        }

        TextView txtWord = (TextView) view.findViewById(R.id.txtWord);
        TextView txtPhon = (TextView) view.findViewById(R.id.txtPhon);
        TextView txtExpl = (TextView) view.findViewById(R.id.txtExpl);

        txtWord.setText(entry.Word);
        txtPhon.setText(entry.Phon);

        // MULTILINE makes ^ and $ match at every line, so only a line made wholly of an
        // angle-bracketed run of word characters, spaces or hyphens counts as a reference; "<take
        // off>" matches, while "see <take off>." does not.
        Pattern pattern = Pattern.compile("^<[\\w\\s-]+>$", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(entry.Expl);
        String expl = entry.Expl;
        // The player at this point holds the dictionary audio in dictionary mode, so these times
        // refer to that file.
        if (mode == "Main" && entry.MTC != null) {
            //play media for main word only
            int  begin = entry.MTC.mtc_begin;
            int end = entry.MTC.mtc_end;
            player.playRange(begin, end, begin);
        }
        if (matcher.find()) {
            // Each match becomes a child entry.
            do {
                // Stripping the first and last character drops the brackets, so "<take off>" gives
                // "take off".
                String subword = matcher.group().substring(1, matcher.group().length() - 1);
                final View _view = LayoutInflater.from(this).inflate(R.layout.pop_activity_video_dic, null);
                _view.setPadding(0, 0, 0, 0);
                // Each referenced word gets its own inflated layout, bound recursively, so
                // references inside a child's explanation are expanded too.
                bindDictionaryEntry(_view, subword, "Child");
                ((LinearLayout)view).addView(_view);
            } while (matcher.find());
            // replaceAll takes the bracketed text out of the explanation but leaves the line
            // breaks around it.
            expl = matcher.replaceAll("");
        }
        txtExpl.setText(expl + "\n");
    }

    /**
     * Chooses an audio subfolder from playMode; with playMode "Term", magId "12", sectionId 3 and
     * "a.mp3" it returns filesDir/mag12/S3/Audio/terms/a.mp3, and any mode other than the three
     * named ones gets the magazine directory.
     */
    public String buildMediaPath( String filename){
        if (playMode == "Term"){
            return getFilesDir() + "/mag" + magId +"/S"+sectionId+"/Audio/terms/"+filename;
        }
        else if(playMode == "Phrase"){
            return getFilesDir() + "/mag" + magId +"/S"+sectionId+"/Audio/phrase/"+filename;
        }
        else if(playMode == "Audio"){
            return getFilesDir() + "/mag" + magId +"/S"+sectionId+"/Audio/fast/"+filename;
        }
        else {
            return getFilesDir() + "/mag" + magId +"/"+filename;
        }
    }
    /**
     * Resolves a file name inside the current section's directory, for example "t.mp3" to
     * filesDir/mag12/S3/t.mp3.
     */
    public String getSectionPath(String filename){
            return getFilesDir() + "/mag" + magId +"/S"+sectionId+"/"+filename;

    }

    /**
     * Creates a new player on every call and overwrites the field, so the click handlers release
     * the previous one before calling.
     */
    private void loadPlayer(String path) {
        player = new MediaPlayerWrapper();
        player.reset();
        // section cover image, shown until playback starts
       surfaceView.setBackground(new BitmapDrawable(getFilesDir() + "/mag" + magId +"/Cover/S"+sectionId+".jpg"));
        player.setListener(new PlayerCallback());
        // An IOException is only logged; the method goes on with the player it has.
        try {
            player.setDataSource(context, path);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Attaches the display now only if the surface exists; otherwise surfaceCreated does it.
        if (surfaceReady) {
            player.setDisplay(surfaceHolder);
        }
        updateVideoSize();
    }

    /**
     * Also runs when the surface is created again after surfaceDestroyed, attaching whichever
     * player is current.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        if (player == null) {
            Log.d("media", "MediaPlayer was not created");
            return;
        }
        player.setDisplay(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    /**
     * Gives the surface the window's width and a height from the fixed 1280 by 720 ratio; a
     * 1080-pixel-wide window gets 720 / 1280 * 1080 = 607.5, stored as 607.
     */
    private void updateVideoSize() {
        int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = windowWidth;
        if ((!modeType.equals("AUDIO"))&&(!modeType.equals("MAG_AUDIO"))){
        lp.height = (int) (((float)videoHeight / videoWidth) * windowWidth);
    }
        else {
            // Audio modes keep the surface in the layout at one pixel high.
            lp.height =1;
        }
        surfaceView.setLayoutParams(lp);
    }

    /**
     * Clearing the flag stops loadPlayer from attaching a holder whose surface is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;

    }

    @Override
    public void onStart() {

        super.onStart();

    }

    /**
     * Stopping the activity only pauses playback; the player is released in onDestroy.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (player != null) {
            player.pause();

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (player != null) {
            player.stop();
            player.release();
            player = null;

        }

    }

    /**
     * Shows the toolbar menu; the explanation item opens the help images and any other item is
     * left unhandled by returning false.
     */
    public void showPopup(View view) {

        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.toolbar_menu, popup.getMenu());
        popup.show();
        // Registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.btn_explanation){
                    showExplanation();

                  return true;
                }

                 else {

                  return false;
                }

            }
        });
    }
    /**
     * Maps a seek bar position in milliseconds onto the player. Only changes made by the user
     * seek; updates from code pass fromUser as false and are ignored.
     */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener{
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                int mDuration = player.getDuration();

                // With the bar's max set to the duration in onPrepared this gives progress back;
                // e.g. 30000 on a 120000 max with a 120000 duration gives 30000 ms.
                int newposition = (int) ((float) progress / seekBar.getMax() * mDuration);
                if (player != null) {
                    player.seekTo(newposition);
                }
            }
        }

        /**
         * Dragging pauses playback; it is not resumed when the drag ends, and onPaused shows the
         * play button.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
            if (player.isPlaying()){
                player.pause();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;
        }
    }

    /**
     * Receives the player's callbacks and updates the time labels, the seek bar, the play and
     * pause buttons and the highlighted dialogue line.
     */
    private class PlayerCallback implements MediaPlayerWrapper.PlaybackListener{

        @Override
        public void onProgress(final MediaPlayerWrapper mediaPlayerWrapper) {
            DiscoveryItem item;
            String l1;
            String l2;
            int currentPosition = mediaPlayerWrapper.getCurrentPosition();

            if (playMode=="Video"){



                if (mediaPlayerWrapper.isPlaying()){



                    // Playback has started, so the cover image set in loadPlayer is removed.
                    surfaceView.setBackground(null);

                    for(int i = 0; i < dias.size(); i++) {
                        item =  dias.get(i);

                        if (currentPosition >= item.media.mtc_begin && currentPosition < item.media.mtc_end) {
                            // Only a change of line updates the selection, subtitle and scroll, so
                            // repeated callbacks inside one line do no extra work.
                            if (diaAdapter.getSelectedPosition() != i) {
                                diaAdapter.setSelectedPosition(i);
                               l1 = item.textEn;
                               l2=item.textTw;
                               setSubtitle(l1,l2);
                                recyclerView.getLayoutManager().scrollToPosition(i);
                                scrollPosition = i;

                            }
                            break;
                        }
                    }

                }



            }

            // Negative positions are shown as zero; 125400 ms gives 2 minutes and 5 seconds, shown
            // as "02:05".
            if (currentPosition < 0) {
                currentPosition = 0;
            }
            int min = (currentPosition / 1000) / 60;
            int sec = (currentPosition / 1000) % 60;
            progressText.setText(String.format("%02d:%02d", min, sec));
            if (!seeking) {
                // Progress is in milliseconds, matching the maximum set in onPrepared.
                seekBar.setProgress(currentPosition);
            }
        }


        @Override
        public void onPaused(final MediaPlayerWrapper mediaPlayerWrapper) {
            if (!seeking) {
                seekBar.setProgress(mediaPlayerWrapper.getCurrentPosition());
            }

            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);

        }

        @Override
        public void onCompleted(final MediaPlayerWrapper mediaPlayerWrapper) {
            seekBar.setProgress(1);
            recyclerView.getLayoutManager().scrollToPosition(0);
            player.seekTo(1);
            progressText.setText(String.format("%02d:%02d", 0, 0));
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStarted(final MediaPlayerWrapper mediaPlayerWrapper) {
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);

        }


        @Override
        public void onPrepared(final MediaPlayerWrapper mediaPlayerWrapper) {
            int remainingTime = player.getRemainingTime();
            int min = (remainingTime / 1000) / 60;
            int sec = (remainingTime / 1000) % 60;
            durationText.setText(String.format("%02d:%02d", min, sec));
            seekBar.setMax(remainingTime);

        }

    }
    /**
     * Scrolls to the line last highlighted by onProgress.
     */
    private void scrollToCurrentDia() {

        recyclerView.getLayoutManager().scrollToPosition(this.scrollPosition);
    }

    /**
     * Cycles English, then "TW", then "TWandEN" and back, in step with translationMode, and swaps
     * the button image to match. setSubtitle tests the same language strings, so they must stay in
     * step.
     */
    private void cycleTranslation() {

        if (translationMode == 0) {
            diaAdapter.setLanguage("TW");
            translationMode = 1;
            if (screenInches >= 7) {
                translationButton.setImageResource(R.mipmap.btn_trans_cht_off);
            }
            else {
                translationButton.setImageResource(R.mipmap.icon_cht_off);
            }
        }
        else if (translationMode == 1) {
            diaAdapter.setLanguage("TWandEN");
            translationMode = 2;
            if (screenInches >= 7) {
                translationButton.setImageResource(R.mipmap.btn_trans_cande_off);
            }
            else {

                translationButton.setImageResource(R.mipmap.icon_cande_off);
            }

        }
        else if (translationMode == 2) {
            diaAdapter.setLanguage("EN");
            translationMode = 0;
            if (screenInches >= 7) {
                translationButton.setImageResource(R.mipmap.btn_trans_en_off);
            } else {
                translationButton.setImageResource(R.mipmap.icon_en_off);
            }
        }
        // After the language changes the list returns to the current line.
        scrollToCurrentDia();
    }

    /**
     * Chooses the subtitle text from the adapter's language: the first line for "EN", the second
     * for "TW", and both separated by a newline for any other value.
     */
    private void setSubtitle(String l1,String l2){
        String lang= diaAdapter.getLanguage();
        if (lang.equals("EN")) {
                subTitle.setText(l1);
        } else if (lang.equals(("TW"))){
                subTitle.setText(l2);
        }
        else{
                subTitle.setText(l1 + "\n" + l2);
        }

}
    /**
     * Shows the help overlay at image 1 of 5 and sets listeners on the close, next and previous
     * buttons; the listeners are set again on every call, replacing the earlier ones.
     */
    public void showExplanation(){


        Button prevButton= (Button) findViewById(R.id.btn_prev_explan);
        Button nextButton = (Button)findViewById(R.id.btn_next_explan);
        final ImageView explanationImage = (ImageView) findViewById(R.id.explanation_img);
        explanationLayout=(RelativeLayout) findViewById(R.id.explanation_layout);
        explanationIndex=1;
        explanationImage.setImageResource(R.drawable.explan_01);
        prevButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        explanationLayout.setVisibility(View.VISIBLE);

        explanationLayout.setVisibility(View.VISIBLE);
        ImageView close = (ImageView) findViewById(R.id.btn_close_explanation);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                explanationLayout.setVisibility(View.GONE);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next is hidden on page 5 and previous on page 1, so the index stays between 1
                // and 5.
                explanationIndex++;
                switch(explanationIndex) {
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

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the next button, stepping back one page.
                explanationIndex--;
                switch(explanationIndex) {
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
     * Builds the lesson summaries for this section from section.js. Returns null on read failure,
     * and onCreate then finishes.
     */
    private ArrayList loadLessons(){
        File file = new File(getFilesDir()+"/mag"+magId+"/section.js");
        Sections section = null;
        ArrayList<DiaSummary> lessonList = null;
        try {
            section = Sections.ParserFromJson(file);
            lessonList= new ArrayList<DiaSummary>();

            // Keeps the lessons of every section whose Id equals sectionId; when none matches the
            // list comes back empty rather than null.
            for (Section x : section.Section) {
                if (x.Id == sectionId) {
                    for (Lesson dia : x.Lessons) {
                        DiaSummary tempItem = new DiaSummary();
                        tempItem.setPosition(dia.Id);
                        // The label comes from the "tw" title and the note from the "en" title.
                        tempItem.setLabel(dia.Title.tw);
                        tempItem.setNote(dia.Title.en);
                        // entries holds the lesson's dialogues; populateLessonList skips lessons
                        // where it is empty.
                        tempItem.entries = dia.Dias;
                        tempItem.mediaPath = dia.MediaPath;
                        tempItem.termsPath = dia.TermsPath;
                        tempItem.phrasePath = dia.PhrasePath;

                        lessonList.add(tempItem);
                    }
                }
            }

            return lessonList;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns each dialogue of the lesson at lessonIndex in the matching section into an item
     * carrying both languages, its time range and its word list; returns null on an IOException.
     */
    private ArrayList loadDias()
    {

        //get Discovery Items from JSON file
        final File file = new File(getFilesDir()+"/mag"+magId+"/"+sectionFileName);
        Sections section = null;
        ArrayList<DiscoveryItem> discoverLists = null;
        try {
            section = Sections.ParserFromJson(file);
            discoverLists = new ArrayList<>();

            for (Section x : section.Section) {
                if (x.Id == sectionId) {
                    // lessonIndex indexes the section's lesson array directly, the same order
                    // loadLessons used to build the summaries.
                    for (Dia dia : x.Lessons.get(lessonIndex).Dias) {
                        DiscoveryItem tempItem = new DiscoveryItem();
                        tempItem.setTitle(dia.Title.tw);
                        tempItem.setSubtitle(dia.Title.en);
                        tempItem.setTextTw(dia.Text.tw);
                        tempItem.setTextEn(dia.Text.en);
                        tempItem.setMedia(dia.MTC);
                        tempItem.setItems(dia.diadic);
                        discoverLists.add(tempItem);
                    }
                }
            }

            return discoverLists;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Turns each term of the current lesson into an item with its word, pronunciation, part of
     * speech, meaning, example and time range; returns null on an IOException.
     */
    private ArrayList loadTerms()
    {

        //get Terms Items from JSON file
        final File file = new File(getFilesDir()+"/mag"+magId+"/"+sectionFileName);
        Sections section = null;
        ArrayList<TermItem> termList = null;
        try {
            section = Sections.ParserFromJson(file);
            termList= new ArrayList<TermItem>();
            for (Section x : section.Section) {
                if (x.Id == sectionId) {
                    for (Term dia : x.Lessons.get(lessonIndex).Terms) {
                        TermItem tempItem = new TermItem();
                        tempItem.setWord(dia.Word);
                        tempItem.setPronouncing(dia.Pronouncing);
                        tempItem.setPartOfSpeech(dia.PartOfSpeech);
                        tempItem.setExpress(dia.Express);
                        tempItem.setExample(dia.Example);
                        tempItem.setExampleTranslate(dia.ExampleTranslate);
                        tempItem.setMtc(dia.MTC);

                        termList.add(tempItem);
                    }
                }
            }

            return termList;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Turns each phrase of the current lesson into an item with its words, meaning, example and
     * time range; returns null on an IOException.
     */
    private ArrayList loadPhrases()
    {

        //get Phrase Items from JSON file
        final File file = new File(getFilesDir()+"/mag"+magId+"/"+sectionFileName);
        Sections section = null;
        ArrayList<PhraseItem> phraseList = null;
        try {
            section = Sections.ParserFromJson(file);
            phraseList= new ArrayList<PhraseItem>();

            for (Section x : section.Section) {
                if (x.Id == sectionId) {
                    for (Phrase dia : x.Lessons.get(lessonIndex).Phrases) {
                        PhraseItem tempItem = new PhraseItem();
                        tempItem.setWords(dia.Words);
                        tempItem.setExpress(dia.Express);
                        tempItem.setExample(dia.Example);
                        tempItem.setMtc(dia.MTC);

                        phraseList.add(tempItem);
                    }
                }
            }

            return phraseList;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }
    /**
     * Reads Dic.js from the magazine directory rather than a section directory; on an IOException
     * dictionary keeps its previous value, null on first load.
     */
    private void loadDictionary()
    {

        //get dictionary items from JSON file
        final File file = new File(getFilesDir()+"/mag"+magId+"/Dic.js");

        try {

            dictionary = Dics.ParserFromDicJson(file);

        } catch (IOException e) {
           e.printStackTrace();
        }

    }
    /**
     * Derives the diagonal in inches from pixel counts and pixel densities; 1080 by 1920 pixels at
     * 420 dpi on both axes gives 2.571 and 4.571 inches and a diagonal of about 5.25, below the
     * 7-inch threshold.
     */
    private double computeScreenInches(){

        DisplayMetrics dm = new DisplayMetrics();

        VideoActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The pixel count is an int and xdpi a float, so the division is done in floating point
        // and keeps the fraction.
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        return Math.sqrt(x+y);
    }
}
