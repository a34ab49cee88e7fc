/*
 * RecyclerView adapter for phrase cards, with a stored text size level and a click callback. The
 * constructor reads the level from the "setting" preferences, and setTextSizeLevel changes it and
 * rebinds all rows. Each bind sets the texts and sizes and puts the phrase's MTC begin and end
 * times on the holder. A tap reports the position and those times to the listener.
 */
package com.dorlavel.discovery.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlavel.discovery.model.PhraseItem;
import com.dorlavel.mgz.live.R;

import java.util.ArrayList;

public class PhraseAdapter  extends RecyclerView.Adapter<PhraseAdapter.PhraseViewHolder> {
    private OnPhraseClickListener listener;
    private ArrayList<PhraseItem> phrases = new ArrayList<>();
    private int textSizeLevel;
    private Context context;
    SharedPreferences prefs;

    public PhraseAdapter(ArrayList<PhraseItem> phrases, Context context) {
        this.phrases = phrases;
        this.context = context;
        prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // A missing "setSize" key gives 0, which selects the default sizes.
        textSizeLevel = prefs.getInt("setSize",0);
    }


    @Override
    public PhraseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.phrase_cardview, parent,false);
        return new PhraseViewHolder(view);
    }

    /**
     * No rebind is needed, because the listener is read at click time.
     */
    public void setOnPhraseClickListener(OnPhraseClickListener listener){
        this.listener = listener;
    }

    public interface OnPhraseClickListener {
        void onPhraseClick(int position, int beginTime, int endTime);
    }

    /**
     * Levels 1 and 2 choose larger sizes. Any other value, 0 included, uses the default sizes.
     */
    public void setTextSizeLevel(int level){
        this.textSizeLevel = level;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PhraseViewHolder holder, int position) {

        holder.wordView.setText(phrases.get(position).word);
        // A null expressExtra shows express alone. Otherwise the two are joined with no space
        // between them.
        if(phrases.get(position).expressExtra==null){
            holder.expressView.setText(phrases.get(position).express);
        }else {
            holder.expressView.setText(phrases.get(position).express + phrases.get(position).expressExtra);
        }

        // Sizes are in scaled pixels. Level 1 gives 24, 20 and 18 for the word, express and
        // example views.
        if(textSizeLevel==1){
            holder.wordView.setTextSize(24);
            holder.expressView.setTextSize(20);
            holder.exampleView.setTextSize(18);

        }else if(textSizeLevel==2){
            holder.wordView.setTextSize(28);
            holder.expressView.setTextSize(24);
            holder.exampleView.setTextSize(22);
        }else{
            holder.wordView.setTextSize(20);
            holder.expressView.setTextSize(16);
            holder.exampleView.setTextSize(14);
        }

        // Copied onto the holder, where onClick reads them. This throws if the phrase's mtc is
        // null.
        holder.beginTime = phrases.get(position).mtc.mtc_begin;
        holder.endTime = phrases.get(position).mtc.mtc_end;

    }

    @Override
    public int getItemCount() {
        return phrases.size();
    }

    public class PhraseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView wordView;
        public TextView expressView;
        public TextView exampleView;
        public int beginTime;
        public int endTime;

        public PhraseViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            wordView = itemView.findViewById(R.id.phrase_word);
            expressView = itemView.findViewById(R.id.phrase_express);
            exampleView = itemView.findViewById(R.id.phrase_example);
        }

        @Override
        public void onClick(View view) {
            // The position can be RecyclerView.NO_POSITION when the row has no current adapter
            // position, and it is passed to the listener unchanged.
            int position = getAdapterPosition();
            if(listener != null) {
                listener.onPhraseClick(position,beginTime,endTime);

            }
        }
    }
}
