/*
 * Shows a list of vocabulary terms, each row showing a word, its part of speech, pronunciation,
 * meaning, an example and its translation. Each row remembers its term's begin and end times and
 * passes them, with its position, to a registered OnTermClickListener when tapped. A text size
 * mode, read at construction from the "setting" preferences under "setSize" and changeable through
 * setTextSizeMode, picks one of three font size sets applied on every bind.
 */
package com.dorlavel.discovery.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlavel.discovery.model.TermItem;
import com.dorlavel.mgz.live.R;

import java.util.ArrayList;

public class TermAdapter extends RecyclerView.Adapter<TermAdapter.TermViewHolder> {
    /**
     * Preferences file "setting"; only read once, in the constructor.
     */
    SharedPreferences settings;

    private OnTermClickListener termClickListener;
    private ArrayList<TermItem> terms = new ArrayList<>();
    /**
     * 1 selects the medium sizes, 2 the large ones, and any other value, including the default 0,
     * the small ones.
     */
    private int textSizeMode;
    private Context context;

    /**
     * Receives the tapped row's position and the timing values copied from its term.
     */
    public interface OnTermClickListener {
        void onTermClick(int index, int beginTime, int endTime);
    }

    public class TermViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView wordView;
        public TextView speechView;
        public TextView pronouncingView;
        public TextView expressView;
        public TextView exampleView;
        public TextView exampleTransView;
        /**
         * Copied from the term's timing on each bind, so a recycled row always reports the term it
         * currently shows.
         */
        public int beginTime;
        public int endTime;

        public TermViewHolder(View v) {

            super(v);
            v.setOnClickListener(this);
            wordView = (TextView) v.findViewById(R.id.term_word);
            speechView = (TextView) v.findViewById(R.id.term_speech);
            pronouncingView = (TextView) v.findViewById(R.id.term_pronouncing);
            expressView = (TextView) v.findViewById(R.id.term_express);
            exampleView = (TextView) v.findViewById(R.id.term_example);
            exampleTransView = (TextView) v.findViewById(R.id.term_example_trans);
        }

        @Override
        public void onClick(View v) {
            // The adapter position can be NO_POSITION during layout changes.
            int index = getAdapterPosition();
            // With no listener registered, taps are ignored.
            if (termClickListener != null) termClickListener.onTermClick(index, beginTime,
                    endTime);
        }
    }

    public TermAdapter(ArrayList<TermItem> terms, Context context) {
        this.terms = terms;
        this.context = context;
        // The stored size mode is read once here; later changes in preferences only take effect
        // through setTextSizeMode.
        settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        textSizeMode = settings.getInt("setSize", 0);
    }

    @Override
    public TermViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.term_cardview, viewGroup, false);
        return new TermViewHolder(v);
    }

    public void setOnTermClickListener(OnTermClickListener listener) {
        this.termClickListener = listener;
    }

    /**
     * Redraws every row so the new sizes are applied at once.
     */
    public void setTextSizeMode(int textSize) {
        textSizeMode = textSize;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TermAdapter.TermViewHolder termViewHolder, int i) {
        termViewHolder.wordView.setText(terms.get(i).word);
        termViewHolder.speechView.setText(terms.get(i).partOfSpeech);
        termViewHolder.pronouncingView.setText(terms.get(i).pronunciation);
        termViewHolder.expressView.setText(terms.get(i).expression);
        termViewHolder.exampleView.setText(terms.get(i).example);
        termViewHolder.exampleTransView.setText(terms.get(i).exampleTranslation);
        // The term's timing object must be non-null, as both ends are read from it.
        termViewHolder.beginTime = terms.get(i).timing.mtc_begin;
        termViewHolder.endTime = terms.get(i).timing.mtc_end;
        // setTextSize with one argument uses scaled pixels, so the sizes below also follow the
        // system font scale.
        if (textSizeMode == 1) {
            termViewHolder.wordView.setTextSize(24);
            termViewHolder.speechView.setTextSize(20);
            termViewHolder.pronouncingView.setTextSize(18);
            termViewHolder.expressView.setTextSize(20);
            termViewHolder.exampleView.setTextSize(18);
            termViewHolder.exampleTransView.setTextSize(20);
        } else if (textSizeMode == 2) {
            termViewHolder.wordView.setTextSize(28);
            termViewHolder.speechView.setTextSize(24);
            termViewHolder.pronouncingView.setTextSize(22);
            termViewHolder.expressView.setTextSize(24);
            termViewHolder.exampleView.setTextSize(22);
            termViewHolder.exampleTransView.setTextSize(24);
        } else {
            termViewHolder.wordView.setTextSize(20);
            termViewHolder.speechView.setTextSize(16);
            termViewHolder.pronouncingView.setTextSize(14);
            termViewHolder.expressView.setTextSize(16);
            termViewHolder.exampleView.setTextSize(14);
            termViewHolder.exampleTransView.setTextSize(16);
        }
    }

    @Override
    public int getItemCount() {
        return terms.size();
    }
}
