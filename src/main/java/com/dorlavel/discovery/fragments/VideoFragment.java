/*
 * Plays one media file on a SurfaceView and keeps a scrolling list of timed dialogue lines in step
 * with playback. The static fields written by newInstance must be set before onCreateView runs,
 * because the view setup reads lessonGroups, mediaMode and videoPath directly. loadMedia builds a
 * new MediaPlayerWrapper whose PlayerListener drives the UI: onPrepared sizes the seek bar, and
 * onProgress finds the line whose time range holds the position, then highlights it, scrolls to it
 * and sets the subtitle. A dictionary toggle swaps the player to dictionaryPath and back, and a
 * word tap opens a popup filled from the shared dictionary map. Most button handlers first call
 * sendHamiPassRecord, which starts background threads when the static flag is set.
 */
package com.dorlavel.discovery.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.dorlavel.discovery.HamiPass.AuthCS;
import com.dorlavel.discovery.HamiPass.HamiPassRecord;
import com.dorlavel.discovery.Interactive;
import com.dorlavel.discovery.MediaPlayerWrapper;
import com.dorlavel.discovery.Object.DiaDic;
import com.dorlavel.discovery.Object.Dic;
import com.dorlavel.discovery.adapter.VideoContentAdapter;
import com.dorlavel.discovery.model.DiaSummary;
import com.dorlavel.discovery.model.DiscoveryItem;
import com.dorlavel.mgz.live.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment that owns the player, its surface and the dialogue list; it registers itself as the
 * surface callback so the player's display can be attached whenever the surface exists.
 */
public class VideoFragment extends Fragment implements SurfaceHolder.Callback {
    /**
     * Static, so the value from the latest newInstance call applies to every instance;
     * sendHamiPassRecord unboxes it on each user action.
     */
    public static Boolean hamiPassEnabled;
    public RecyclerView recyclerView;
    private TextView progressText;
    private SeekBar seekBar;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayerWrapper mediaPlayer;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView ccButton;
    private ImageButton fullScreenButton;
    private TextView subTitleView;
    private Toolbar toolBar;
    private FloatingActionMenu floatingMenu;
    /**
     * Holds "Normal" or "Full" and is flipped only by toggleFullScreen, which reads it to choose
     * which way to switch.
     */
    private String screenMode = "Normal";

    ImageButton translateButton;
    ImageButton dictionaryButton;
    ImageButton replayButton;
    ImageButton lessonButton;

    LinearLayoutManager layoutManager;
    Context context;
    /**
     * Tracks the surface lifetime: loadMedia attaches the display only while this is true, and
     * otherwise surfaceCreated attaches it once the surface appears.
     */
    private boolean surfaceReady = false;
    /**
     * Mirrors the loop flag set on the current player by the replay button; entering dictionary
     * mode clears both.
     */
    private boolean replayEnabled = false;
    // translate mode can be "EN", "TW", "TWandEN"
    private String translateMode = "EN";

    /**
     * Either "Video" or "Dictionary"; it decides which file the player holds, whether play and
     * sentence taps act, and whether onProgress moves the highlight.
     */
    private String displayMode = "Video";
    /**
     * Set only by startPlayAll and cleared by stopPlayAll, which runs on a sentence tap, on
     * entering dictionary mode or from the play-all button itself.
     */
    public boolean playAllEnabled = false;
    private ConstraintLayout controlPanel;
    public String activeMode = "";
    /**
     * True while the user drags the seek bar, so onProgress and onPaused leave the thumb where the
     * finger put it.
     */
    private boolean seeking;
    /**
     * Index of the last line onProgress highlighted; scrollToCurrentItem brings it back into view
     * after a language change.
     */
    private int currentIndex = 0;
    private LinearLayout lessonListLayout;
    private RelativeLayout controlBar;
    /**
     * Surface height recorded by loadMedia before any audio shrink, restored when leaving full
     * screen.
     */
    private int savedHeight;
    private ImageButton playAllButton;
    private TextView durationText;

    /**
     * Static paths handed over by newInstance; videoPath is the main media, and dictionaryPath is
     * loaded while in dictionary mode.
     */
    public static String videoPath;
    public static String dictionaryPath;
    public static String explAudioPath;
    public static String mediaMode;
    public ArrayList<DiscoveryItem> diaItems;
    public SharedPreferences settings;
    public VideoContentAdapter adapter;
    /**
     * Word-to-entry map looked up by fillWordInfo, for top-level words and for nested references
     * alike.
     */
    private static Map<String, Dic> dictionaries;
    /**
     * Lesson groups shown in the lesson panel; a group counts only if its entries list is
     * non-empty.
     */
    private static ArrayList<DiaSummary> lessonGroups;
    private FrameLayout lessonListPanel;

    /**
     * Writes every argument except the dialogue list into static fields, so a later call replaces
     * them for all instances. Only diaItems goes into the argument bundle, under the key
     * "diaObject" that onCreate reads back.
     */
    public static VideoFragment newInstance(ArrayList<DiscoveryItem> diaItems, ArrayList<DiaSummary> summaries, String videoPath, Map<String, Dic> dictionaries, String dictionaryPath, String explAudioPath, String type, boolean hasHamiPassRight) {
        VideoFragment.videoPath = videoPath;
        VideoFragment.dictionaries = dictionaries;
        VideoFragment.lessonGroups = summaries;
        VideoFragment.dictionaryPath = dictionaryPath;
        VideoFragment.explAudioPath = explAudioPath;
        mediaMode = type;
        VideoFragment.hamiPassEnabled = hasHamiPassRight;
        VideoFragment fragment = new VideoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("diaObject", diaItems);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the list stored by newInstance under the same key.
        diaItems = (ArrayList<DiscoveryItem>) getArguments().getSerializable("diaObject");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view starts in video mode in English, as its buttons and list do.
        displayMode = "Video";
        translateMode = "EN";
        replayEnabled = false;
        playAllEnabled = false;
        // Inflated with no parent, so the returned view is handed to the fragment manager as is.
        View view = inflater.inflate(R.layout.video_frag, null);
        context = view.getContext();
        // The "setSize" level stored in the "setting" preferences picks the subtitle size below; 0
        // is used when nothing has been stored.
        settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        int fontSize = settings.getInt("setSize", 0);
        surfaceView = (SurfaceView) view.findViewById(R.id.surface_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.dia_content);
        seekBar = (SeekBar) view.findViewById(R.id.playerSeekBar);
        progressText = (TextView) view.findViewById(R.id.txt_progress);
        durationText = (TextView) view.findViewById(R.id.txt_during);
        playButton = (ImageButton) view.findViewById(R.id.btn_video_play);
        pauseButton = (ImageButton) view.findViewById(R.id.btn_video_pause);
        fullScreenButton = (ImageButton) view.findViewById(R.id.btn_full_screen);
        subTitleView = (TextView) view.findViewById(R.id.subTitle);
        ccButton = (ImageButton) view.findViewById(R.id.btn_cc);
        translateButton = (ImageButton) view.findViewById(R.id.btn_translate);
        dictionaryButton = (ImageButton) view.findViewById(R.id.btn_dictionary);
        replayButton = (ImageButton) view.findViewById(R.id.btn_replay);
        lessonButton = (ImageButton) view.findViewById(R.id.btn_lesson);
        lessonListLayout = (LinearLayout) view.findViewById(R.id.lesson_list_layout);
        lessonListPanel = (FrameLayout) view.findViewById(R.id.lesson_list_panel);
        controlBar = (RelativeLayout) view.findViewById(R.id.video_control_bar);
        controlPanel = (ConstraintLayout) view.findViewById(R.id.control_panel);
        // The toolbar and floating menu come from the host activity's layout, not this fragment's
        // view, so toggleFullScreen can hide the activity chrome.
        toolBar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        floatingMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_menu);

        // No item animations run when the adapter's rows change, so moving the highlight on each
        // progress tick does not animate the rows.
        recyclerView.setItemAnimator(null);

        playAllButton = (ImageButton) view.findViewById(R.id.btn_play_all);

        // Font level 1 gives 20sp, level 2 gives 24sp, and any other stored value, including the
        // default 0, gives 16sp; setTextSizeLevel repeats the same mapping.
        if(fontSize == 1) {
            subTitleView.setTextSize(20);
        }else if(fontSize == 2) {
            subTitleView.setTextSize(24);
        }else {
            subTitleView.setTextSize(16);
        }


        // With one lesson group or none the button is hidden straight away; otherwise
        // populateLessonButtons builds the rows and may still hide it if too few groups are
        // non-empty.
        if(lessonGroups.size() <= 1) {
            lessonButton.setVisibility(View.INVISIBLE);
        } else {
            populateLessonButtons();
        }

        // In "MAG_AUDIO" mode there is no picture, so the surface shrinks to a 70-pixel strip and
        // the full-screen and CC buttons go away.
        if(mediaMode.equals("MAG_AUDIO")) {
            surfaceView.getLayoutParams().height = 70;
            fullScreenButton.setVisibility(View.GONE);
            ccButton.setVisibility(View.GONE);
        }
        // The callback is added before loadMedia, and the surface is usually not ready yet, so on
        // first load the display is attached later in surfaceCreated.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        loadMedia(videoPath);

        seekBar.setOnSeekBarChangeListener(new SeekListener());


        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The adapter shares the same diaItems list that onProgress scans, so the adapter's
        // selected position lines up with the indices found there.
        adapter = new VideoContentAdapter(diaItems, context);

        recyclerView.setLayoutManager(layoutManager);

        adapter.setDisplayMode("Video");
        recyclerView.setAdapter(adapter);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendHamiPassRecord();
                // In dictionary mode the play button does nothing, so the word clip is not
                // overridden.
                if(displayMode.equals("Dictionary")) {
                    return;
                }
                if(mediaPlayer != null) {
                    mediaPlayer.play();
                }
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendHamiPassRecord();
                if(mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            }
        });

        adapter.setSentenceClickListener(new VideoContentAdapter.OnSentenceClickListener() {
            public void onSentenceClick(int position, int mtcBegin, int mtcEnd) {
                sendHamiPassRecord();
                if (displayMode.equals("Dictionary")) return;
                // Plays the line's time range from its start; the sentence tap then ends play-all
                // mode, so only the tapped range is meant to play.
                mediaPlayer.playRange(mtcBegin, mtcEnd, mtcBegin);
                stopPlayAll();
            }
        });

        adapter.setWordClickListener(new VideoContentAdapter.OnWordClickListener() {
            public void onWordClick(View view, DiaDic word, float x, float y) {
                sendHamiPassRecord();
                // Opens the dictionary popup for the tapped word, placed at the tap offsets x and
                // y inside the tapped view.
                showPopup(view, word.Word, x, y);
            }
        });

        ccButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendHamiPassRecord();
                // The CC icon follows the subtitle view: btn_cc while it is shown and btn_close_cc
                // while it is hidden.
                if (subTitleView.getVisibility() == View.INVISIBLE) {
                    subTitleView.setVisibility(View.VISIBLE);
                    ccButton.setImageResource(R.mipmap.btn_cc);
                } else {
                    subTitleView.setVisibility(View.INVISIBLE);
                    ccButton.setImageResource(R.mipmap.btn_close_cc);
                }
            }
        });

        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendHamiPassRecord();
                // Translating from dictionary mode first releases the dictionary player, reloads
                // the main media and returns the list to video mode, so the language cycle always
                // runs against the dialogue.
                if (displayMode.equals("Dictionary")) {
                    mediaPlayer.release();
                    loadMedia(videoPath);
                    displayMode = "Video";
                    adapter.setDisplayMode("Video");
                    replayButton.setVisibility(View.VISIBLE);
                }

                // Any translate tap also turns the dictionary icon off, since the block above has
                // already left dictionary mode.
                dictionaryButton.setImageResource(R.mipmap.btn_dictionary_off);
                // Cycles EN to TW, TW to TWandEN, and TWandEN back to EN; for example, two taps
                // starting from EN leave the list showing both languages and the icon on.
                if(translateMode.equals("EN")) {
                    translateButton.setImageResource(R.mipmap.btn_translate_on);
                    translateMode = "TW";
                    adapter.setLanguage("TW");
                } else if(translateMode.equals("TW")) {
                    translateButton.setImageResource(R.mipmap.btn_translate_on);
                    translateMode = "TWandEN";
                    adapter.setLanguage("TWandEN");
                } else {
                    translateButton.setImageResource(R.mipmap.btn_translate_off);
                    translateMode = "EN";
                    adapter.setLanguage("EN");
                }
                // A language change can alter row heights, so the list is scrolled back to the
                // last highlighted line.
                scrollToCurrentItem();
            }
        });

        dictionaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendHamiPassRecord();
                // Both directions of the toggle reset the language to EN with the icon off, so
                // dictionary mode and the return to video always start from English.
                translateMode = "EN";
                adapter.setLanguage("EN");
                translateButton.setImageResource(R.mipmap.btn_translate_off);
                // The old player is released before loadMedia creates a new one, since loadMedia
                // replaces the field without releasing it.
                if(mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if(displayMode.equals("Dictionary")) {
                    displayMode = "Video";
                    loadMedia(videoPath);
                    dictionaryButton.setImageResource(R.mipmap.btn_dictionary_off);
                    adapter.setDisplayMode("Video");
                    replayButton.setVisibility(View.VISIBLE);
                } else {
                    displayMode = "Dictionary";
                    dictionaryButton.setImageResource(R.mipmap.btn_dictionary_on);
                    loadMedia(dictionaryPath);
                    adapter.setDisplayMode("Dictionary");
                    replayButton.setImageResource(R.mipmap.btn_replay_off);
                    // Replay is switched off on the fresh dictionary player so word clips do not
                    // loop, and the button is hidden while in this mode.
                    replayEnabled = false;
                    stopPlayAll();
                    mediaPlayer.loop = false;
                    replayButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendHamiPassRecord();
                // Flips looping on the player that is current now; a player created later by
                // loadMedia starts with its own loop value.
                if(replayEnabled) {
                    replayButton.setImageResource(R.mipmap.btn_replay_off);
                    replayEnabled = false;
                    mediaPlayer.loop = false;
                } else {
                    replayButton.setImageResource(R.mipmap.btn_replay_on);
                    replayEnabled = true;
                    mediaPlayer.loop = true;
                }
            }
        });

        lessonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHamiPassRecord();
                // The icon is chosen from the panel's visibility before the toggle: GONE means the
                // panel is about to open, so the "on" icon is set.
                if(lessonListPanel.getVisibility() == View.GONE) {
                    lessonButton.setImageResource(R.mipmap.btn_select_on);
                    VideoFragment.this.toggleLessonList();
                } else {
                    lessonButton.setImageResource(R.mipmap.btn_select_off);
                    toggleLessonList();
                }
            }
        });

        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHamiPassRecord();
                VideoFragment.this.toggleFullScreen();
            }
        });

        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler does not call sendHamiPassRecord, unlike the other buttons.
                if(!playAllEnabled) {
                    VideoFragment.this.startPlayAll();
                } else {
                    stopPlayAll();
                }
            }
        });

        return view;
    }

    /**
     * Restarts the media from 0 and resumes it; from then on onProgress highlights each line in
     * turn as the position passes through it.
     */
    private void startPlayAll() {
        playAllButton.setImageResource(R.mipmap.btn_playall_on);
        playAllEnabled = true;
        mediaPlayer.seekTo(0);
        mediaPlayer.resume();
    }

    private void stopPlayAll() {
        playAllButton.setImageResource(R.mipmap.btn_playall_off);
        playAllEnabled = false;
    }

    /**
     * Turns a dragged bar position into a media time in proportion to the bar's maximum. For
     * example, with max 200000 and duration 200000, progress 50000 gives 0.25 and so a seek to
     * 50000 ms.
     */
    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek; the setProgress calls made by onProgress also fire this method
            // but carry fromUser false.
            if(fromUser) {
                int duration = mediaPlayer.getDuration();
                float proportion = (float)progress / (float)seekBar.getMax();
                int targetPosition = (int)(proportion * duration);
                if(mediaPlayer != null) {
                    mediaPlayer.seekTo(targetPosition);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
            mediaPlayer.isPlaying();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;
        }
    }

    /**
     * Creates a new player on each call, prepares it asynchronously, and adjusts the surface to
     * match the path. Callers that change media release the previous player first. On IOException
     * the stack trace is printed and the layout changes below still run.
     */
    public void loadMedia(String videoPathOrUrl) {
        mediaPlayer = new MediaPlayerWrapper();
        mediaPlayer.reset();
        // The listener is set before prepareAsync so that onPrepared can fill in the duration and
        // the seek bar maximum.
        mediaPlayer.setListener(new PlayerListener());
        try {
            mediaPlayer.setDataSource(context, videoPathOrUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the surface already exists, no surfaceCreated call will come, so the display is
        // attached here.
        if(surfaceReady) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
        // Saved before the audio branch shrinks the surface, so leaving full screen later restores
        // the height the surface had before this load.
        savedHeight = surfaceView.getLayoutParams().height;

        // The path text decides the layout, and "Audio" is checked first, so a path containing
        // both words is treated as audio; the video branch shows the buttons again but keeps the
        // current height.
        if(videoPathOrUrl.contains("Audio")) {
            Log.d("media type", "Audio");
            surfaceView.getLayoutParams().height = 70;
            fullScreenButton.setVisibility(View.GONE);
            ccButton.setVisibility(View.GONE);

        } else if(videoPathOrUrl.contains("Video")) {
            savedHeight = surfaceView.getLayoutParams().height;
            fullScreenButton.setVisibility(View.VISIBLE);
            ccButton.setVisibility(View.VISIBLE);
            Log.d("media type", "Video");
        } else {
            Log.d("media type", "else");
        }
    }

    /**
     * Marks the surface usable for later loadMedia calls, and attaches it now if a player already
     * exists.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if(mediaPlayer == null) {
            Log.d("media", "MediaPlayer was not created");
            return;
        }
        mediaPlayer.setDisplay(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Cleared so the next loadMedia does not attach a surface that no longer exists; the player
     * keeps its old display until surfaceCreated sets a new one.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing here also fires onPaused, which swaps the buttons and lets the screen turn off
        // again.
        if(mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is stopped, released and set to null so the null checks elsewhere skip it
        // once the view is gone.
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void scrollToCurrentItem() {
        // scroll to selected item
        recyclerView.getLayoutManager().scrollToPosition(currentIndex);
    }

    /**
     * Receives the wrapper's playback events and updates the time labels, the seek bar, the play
     * and pause buttons, the keep-screen-on flag and the highlighted line.
     */
    public class PlayerListener implements MediaPlayerWrapper.PlaybackListener {
        @Override
        public void onPrepared(MediaPlayerWrapper mediaPlayer) {
            // The bar's maximum is set in milliseconds, so seek bar progress and media time share
            // one unit. For example, 125000 ms is 125 s, which gives minutes 2 and seconds 5,
            // shown as "02:05".
            int milliSeconds = VideoFragment.this.mediaPlayer.getRemainingTime();
            int seconds = (milliSeconds / 1000) % 60;
            int minutes = (milliSeconds / 1000) / 60;
            durationText.setText(String.format("%02d:%02d", minutes, seconds));
            seekBar.setMax(milliSeconds);
        }

        @Override
        public void onProgress(MediaPlayerWrapper mediaPlayer) {

            // The scan below only runs while playing in video mode; the time label and bar update
            // on every tick.
            int milliSeconds = mediaPlayer.getCurrentPosition();
            // Dictionary clips play from another file, so only the video moves the line.
            if(mediaPlayer.isPlaying() && displayMode.equals("Video")) {
                // The surface background is cleared once playback is running, so the video frames
                // are not covered by it.
                surfaceView.setBackground(null);
                // Linear scan for the first line whose half-open range [mtc_begin, mtc_end) holds
                // the position. For example, with ranges 0–3000 and 3000–6000, a position of 3000
                // selects the second line. A position in a gap between lines leaves the highlight
                // unchanged.
                for(int i = 0; i < diaItems.size(); i++) {
                    DiscoveryItem item = diaItems.get(i);
                    if(milliSeconds >= item.media.mtc_begin && milliSeconds < item.media.mtc_end) {
                        String eng = item.textEn;
                        String chn = item.textTw;
                        // If the line is already selected, the loop stops without rewriting the
                        // subtitle or scrolling, so the list is not pulled back on every tick
                        // while one line plays.
                        if(adapter.getSelectedPosition() == i) {
                            break;
                        }
                        adapter.setSelectedPosition(i);
                        updateSubtitle(eng, chn);
                        recyclerView.getLayoutManager().scrollToPosition(i);
                        currentIndex = i;
                        break;
                    }
                }
            }
            // A negative position is shown as 0, so the label never formats a negative time.
            milliSeconds = milliSeconds < 0 ? 0 : milliSeconds;
            int seconds = (milliSeconds / 1000) % 60;
            int minutes = (milliSeconds / 1000) / 60;
            progressText.setText(String.format("%02d:%02d", minutes, seconds));
            if(!seeking) {
                seekBar.setProgress(milliSeconds);
            }
        }


        @Override
        public void onPaused(MediaPlayerWrapper mediaPlayer) {
            // Syncs the thumb to the paused position unless a drag is in progress, then shows Play
            // and lets the screen turn off.
            if(!seeking) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
            }
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public void onCompleted(MediaPlayerWrapper mediaPlayer) {
            // On completion the player and bar go back to position 1, the list scrolls to the top,
            // Play shows again and the screen may turn off again.
            seekBar.setProgress(1);
            recyclerView.getLayoutManager().scrollToPosition(0);
            VideoFragment.this.mediaPlayer.seekTo(1);
            progressText.setText(String.format("%02d:%02d", 0, 0));
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public void onStarted(MediaPlayerWrapper mediaPlayer) {
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            // The keep-screen-on flag is held only while playing; onPaused and onCompleted clear
            // it.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        /**
         * Reads the language from the adapter, not from translateMode. Any value other than "EN"
         * or "TW" shows the English line above the TW line.
         */
        private void updateSubtitle(String eng, String chn) {
            String translate = adapter.getLanguage();
            if (translate.equals("EN")) {
                subTitleView.setText(eng);
            }else if (translate.equals("TW")) {
                subTitleView.setText(chn);
            } else {
                String subTitle = eng +"\n" +chn;
                subTitleView.setText(subTitle);
            }
        }
    }

    private void showPopup(View anchorView, String word, float x, float y) {
        // A null or empty word opens no popup and plays no clip.
        if(word == null || word.isEmpty()) {
            return;
        }
        View popupView = LayoutInflater.from(context).inflate(R.layout.pop_activity_video_dic, null);
        PopupWindow popupWindow = new PopupWindow(popupView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setClippingEnabled(true);
        popupWindow.setTouchable(true);
        // Outside touches together with the background drawable set below let a tap elsewhere
        // dismiss the popup.
        popupWindow.setOutsideTouchable(true);

        // Filling happens before measuring, so the measured height includes any nested child
        // entries that were appended.
        fillWordInfo(popupView, word, "Main");

        // ARGB colour with a high alpha over black, used as the popup background.
        int slineColor = 0xEE000000;
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(slineColor);
        popupWindow.setBackgroundDrawable(colorDrawable);
        // Measuring with unspecified specs (0, 0) gives the content's natural height, which the
        // offset below needs before the popup is shown.
        popupWindow.getContentView().measure(0,0);
        int popHeight = popupWindow.getContentView().getMeasuredHeight();
        anchorView.getLocationOnScreen(new int[2]);
        // Negative y offset lifts the popup above its drop-down spot. For example, with anchor
        // height 100, y 30 and popHeight 200, yoff is -330, so the popup's top sits 230 px above
        // the anchor's top.
        popupWindow.showAsDropDown(anchorView, (int)x, -((int)y + popHeight + anchorView.getHeight()));
    }

    /**
     * Fills one popup view from the dictionary entry for word; if the map or the entry is missing,
     * the view keeps its layout defaults.
     */
    private void fillWordInfo(View popupView, String word, String group) {
        if(dictionaries == null) {
            return;
        }
        Dic dic = dictionaries.get(word);
        if(dic == null) {
            return;
        }
        TextView txtWord = (TextView) popupView.findViewById(R.id.txtWord);
        TextView txtPhon = (TextView) popupView.findViewById(R.id.txtPhon);
        TextView txtExpl = (TextView) popupView.findViewById(R.id.txtExpl);

        txtWord.setText(dic.Word);
        txtPhon.setText(dic.Phon);

        // Matches whole lines made only of <...> holding word characters, spaces or hyphens;
        // MULTILINE makes ^ and $ match at each line. For example, "to go\n<go away>" yields the
        // reference "go away".
        String regex = "^<[\\w\\s-]+>$";
        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(dic.Expl);
        String expl = dic.Expl;

        // Only the top-level entry plays its sound range on the current player, and it plays from
        // the range start; nested children pass "Child" so they add no playback.
        if("Main" == group) {
            // play sound
            if (dic.MTC != null) {
                int begin = dic.MTC.mtc_begin;
                int end = dic.MTC.mtc_end;
                mediaPlayer.playRange(begin, end, begin);
            }
        }

        if(matcher.find()) {
            // Each bracketed line found becomes a nested popup. The brackets are removed, and the
            // child is filled recursively and appended to the popup's layout.
            do {
                // Strips the leading '<' and trailing '>' from the matched line to get the word to
                // look up.
                String childWord = matcher.group().substring(1, matcher.group().length() - 1);
                View childPopView = LayoutInflater.from(context).inflate(R.layout.pop_activity_video_dic, null);
                childPopView.setPadding(0,0,0,0);
                // Recursion lets a child's explanation add its own nested entries in the same way.
                fillWordInfo(childPopView, childWord, "Child");
                ((LinearLayout)(popupView)).addView(childPopView);
            } while (matcher.find());
            // The bracketed lines are removed from the text shown.
            expl = matcher.replaceAll("");
        }
        // A trailing newline is added after the explanation text.
        txtExpl.setText(expl + "\n");
    }

    /**
     * Adds one tappable row to the lesson panel for each non-empty group, with rows in group
     * order.
     */
    private void populateLessonButtons() {
        // Non-empty groups are counted, so the button is hidden when 1 or less can be chosen.
        int renderedCount = 0;
        for(int i = 0; i < lessonGroups.size(); i++) {
            if(lessonGroups.get(i).entries.size() != 0) {
                renderedCount++;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView txtLesson = new TextView(context);
                params.setMargins(0, 20, 0, 20);
                txtLesson.setLayoutParams(params);
                txtLesson.setPadding(20, 10, 10, 10);
                txtLesson.setText(lessonGroups.get(i).label);
                txtLesson.setTextSize(18);
                txtLesson.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                txtLesson.setTextColor(Color.parseColor("#FFFFFF"));
                txtLesson.setBackgroundResource(R.drawable.option_textview);
                // The tag is the index into lessonGroups, counting skipped empty groups too. For
                // example, with groups [empty, B, C], row B carries 1 and row C carries 2.
                txtLesson.setTag(Integer.valueOf(i));
                lessonListLayout.addView(txtLesson);
                txtLesson.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The host activity must implement Interactive, since the cast here is not
                        // checked first.
                        int tag = (Integer)v.getTag();
                        ((Interactive)(VideoFragment.this.getActivity())).selectLesson(tag);
                    }
                });
            }
        }
        if(renderedCount <= 1) {
            lessonButton.setVisibility(View.INVISIBLE);
        }
    }

    private void toggleLessonList() {
        // Only flips the panel's visibility between GONE and VISIBLE; the lesson button handler
        // sets the icon.
        if(lessonListPanel.getVisibility() == View.GONE) {
            lessonListPanel.setVisibility(View.VISIBLE);
        } else {
            lessonListPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between a landscape surface that fills the display, with the subtitle shown and the
     * controls, list, toolbar and menu hidden, and the portrait layout. The full-screen flag and
     * display metrics are applied before the branch on each call.
     */
    private void toggleFullScreen() {
        // The surface is first sized to the display in the current orientation; leaving full screen
        // clears the full-screen flag again.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        // The metrics are read before the orientation request, so they give the current
        // orientation's size. For example, a 1080x1920 portrait display gives a surface 1080 wide
        // and 1920 tall.
        params.width  = metrics.widthPixels;
        params.height = metrics.heightPixels;
        if(screenMode.equals("Normal")) {
            subTitleView.setVisibility(View.VISIBLE);
            ccButton.setImageResource(R.mipmap.btn_cc);
            controlPanel.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            toolBar.setVisibility(View.GONE);
            floatingMenu.setVisibility(View.GONE);
            screenMode = "Full";
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            surfaceView.getLayoutParams().width = params.width;
            surfaceView.getLayoutParams().height = params.height;
        } else {
            // Going back hides the subtitle again, but the CC icon is left as it is.
            subTitleView.setVisibility(View.INVISIBLE);
            toolBar.setVisibility(View.VISIBLE);
            floatingMenu.setVisibility(View.VISIBLE);
            controlPanel.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Leaving full screen restores the height saved in loadMedia and the full width.
            surfaceView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            surfaceView.getLayoutParams().height = savedHeight;
            screenMode = "Normal";
        }
    }

    /**
     * Applies the level to the adapter and the subtitle; the null checks let the host call this
     * before the view exists. It uses the same level-to-size mapping as onCreateView.
     */
    public void setTextSizeLevel(int fontSize) {
        if(adapter != null) {
            adapter.setTextSizeLevel(fontSize);
        }

        if(subTitleView != null) {
            if(fontSize == 1) {
                subTitleView.setTextSize(20);
            } else if(fontSize == 2) {
                subTitleView.setTextSize(24);
            } else {
                subTitleView.setTextSize(16);
            }
        }
    }

    /**
     * Runs AuthCS.call on a new background thread so the click handler does not block the UI
     * thread.
     */
    public void callAuth(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                AuthCS.call();
            }
        }).start();
    }

    /**
     * Does nothing while the static flag is false. Otherwise it starts two separate threads, one
     * for HamiPassRecord.send and one for AuthCS.call, with no set order between them.
     */
    public void sendHamiPassRecord() {
        if (hamiPassEnabled) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HamiPassRecord.send();
                }
            }).start();
            callAuth();
        }
    }
}
