/*
 * Binds each DiscoveryItem to a row with an English and a Chinese TextView, shows one or both by
 * the language code, and highlights the row at selectedPosition. A row click passes the item's
 * media begin and end times to the sentence listener. In Dictionary mode the English view consumes
 * touches instead, maps the lifted finger through its text layout to a character offset, and
 * passes the DiaDic whose span covers that offset to the word listener. Language and text size
 * changes rebind every row, a selection change rebinds at most two, and a display mode change
 * applies from the next touch without a rebind.
 */
package com.dorlavel.discovery.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlavel.discovery.Object.DiaDic;
import com.dorlavel.discovery.model.DiscoveryItem;
import com.dorlavel.mgz.live.R;

import java.util.ArrayList;

/**
 * Lists the dialogue lines of a lesson in English, Chinese or both, and marks the selected line.
 * A tap on a line reports its time range; in Dictionary mode a tap on a word of the English line
 * reports that word instead.
 */
public class VideoContentAdapter extends RecyclerView.Adapter<VideoContentAdapter.ViewHolder> {
    /**
     * ARGB colors: the first is the selected row's background and the other two are the text
     * colors of selected and other rows; rows that are not selected get a transparent background.
     */
    private static final int SELECTED_BACKGROUND = 0xFFE3F2FD;
    private static final int SELECTED_TEXT = 0xFF1565C0;
    private static final int NORMAL_TEXT = 0xFF333333;

    private ArrayList<DiscoveryItem> items;
    private Context context;
    /**
     * Anything but "TW" shows the English line and anything but "EN" shows the Chinese line, so
     * any other value shows both.
     */
    private String language = "EN";
    private String displayMode = "Video";
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;
    /**
     * Read once from the "setSize" key of the "setting" preferences, or 0 when absent, and changed
     * afterwards only through setTextSizeLevel.
     */
    private int textSizeLevel;
    private OnSentenceClickListener sentenceClickListener;
    private OnWordClickListener wordClickListener;

    public interface OnSentenceClickListener {
        void onSentenceClick(int position, int begin, int end);
    }

    public interface OnWordClickListener {
        void onWordClick(View view, DiaDic word, float x, float y);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView enView;
        public TextView twView;

        public ViewHolder(View v) {
            super(v);
            enView = (TextView) v.findViewById(R.id.dia_en);
            twView = (TextView) v.findViewById(R.id.dia_tw);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An unbound holder or one awaiting layout reports NO_POSITION, so the click
                    // is skipped rather than indexing items with -1.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION || sentenceClickListener == null) return;
                    DiscoveryItem item = items.get(position);
                    // A row without media has no time range, so it reports nothing.
                    if (item.media == null) return;
                    sentenceClickListener.onSentenceClick(position, item.media.mtc_begin, item.media.mtc_end);
                }
            });
            // In Dictionary mode the English line takes all touches and looks up the tapped word;
            // otherwise the touch falls through to the row's click.
            enView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returning false lets the row's click listener handle the touch in every
                    // other mode.
                    if (!"Dictionary".equals(displayMode)) return false;
                    // Only the lift of the finger looks up a word, but down and move events are
                    // also consumed, so no row click follows in Dictionary mode.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return true;
                        DiaDic word = findWord(items.get(position), event.getX(), event.getY());
                        if (word != null && wordClickListener != null) {
                            wordClickListener.onWordClick(view, word, event.getX(), event.getY());
                        }
                    }
                    return true;
                }
            });
        }

        /** The DiaDic whose [index, index + length) holds the character under (x, y), or null. */
        private DiaDic findWord(DiscoveryItem item, float x, float y) {
            Layout layout = enView.getLayout();
            if (layout == null || item.items == null) return null;
            // Converts the touch from view coordinates to layout coordinates by removing the
            // padding and adding the scroll.
            float lx = x - enView.getTotalPaddingLeft() + enView.getScrollX();
            int ly = (int) y - enView.getTotalPaddingTop() + enView.getScrollY();
            int line = layout.getLineForVertical(ly);
            // A tap past either end of the line's text hits no character.
            if (lx < layout.getLineLeft(line) || lx > layout.getLineRight(line)) return null;
            // getOffsetForHorizontal returns the character boundary nearest lx; for a tap on the
            // right half of character 5 that is boundary 6.
            int offset = layout.getOffsetForHorizontal(line, lx);
            // The nearest boundary may be right of the tapped character.
            if (offset > layout.getLineStart(line) && layout.getPrimaryHorizontal(offset) > lx) offset--;
            // Example: a word with index 4 and length 3 covers offsets 4, 5 and 6, so offset 6
            // returns it and offset 7 does not. Null entries are skipped and the first matching
            // span wins.
            for (DiaDic d : item.items) {
                if (d != null && offset >= d.index && offset < d.index + d.length) return d;
            }
            return null;
        }
    }

    public VideoContentAdapter(ArrayList<DiscoveryItem> items, Context context) {
        this.items = items;
        this.context = context;
        textSizeLevel = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("setSize", 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_content_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DiscoveryItem item = items.get(position);
        holder.enView.setText(item.textEn);
        holder.twView.setText(item.textTw);
        // Visibility is set on every bind in both cases because holders are recycled from rows
        // bound under another language.
        holder.enView.setVisibility(language.equals("TW") ? View.GONE : View.VISIBLE);
        holder.twView.setVisibility(language.equals("EN") ? View.GONE : View.VISIBLE);

        boolean selected = position == selectedPosition;
        // Both states set every color, so a recycled holder never keeps the highlight of the row
        // it showed before.
        holder.itemView.setBackgroundColor(selected ? SELECTED_BACKGROUND : Color.TRANSPARENT);
        holder.enView.setTextColor(selected ? SELECTED_TEXT : NORMAL_TEXT);
        holder.twView.setTextColor(selected ? SELECTED_TEXT : NORMAL_TEXT);

        // Same levels as the subtitle: 1 gives 20, 2 gives 24, anything else 16.
        int size = textSizeLevel == 1 ? 20 : textSizeLevel == 2 ? 24 : 16;
        holder.enView.setTextSize(size);
        holder.twView.setTextSize(size);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return items == null ? 0 : items.size();
    }

    public void setSentenceClickListener(OnSentenceClickListener listener) {
        this.sentenceClickListener = listener;
    }

    public void setWordClickListener(OnWordClickListener listener) {
        this.wordClickListener = listener;
    }

    /** "EN", "TW" or "TWandEN". */
    public void setLanguage(String language) {
        this.language = language;
        // Any row may change visibility, so all rows are rebound.
        notifyDataSetChanged();
    }

    public String getLanguage() {
        return language;
    }

    /** "Video", "Dictionary", "Phrase" or "Term"; only Dictionary changes what a tap does. */
    public void setDisplayMode(String displayMode) {
        // No rebind is needed because the touch listener reads displayMode each time a touch
        // arrives.
        this.displayMode = displayMode;
    }

    /** Redraws only the old and the new selected line. */
    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        // A negative old or new position skips that notify, so passing -1 clears the highlight
        // without marking another row.
        if (old >= 0) notifyItemChanged(old);
        if (position >= 0) notifyItemChanged(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setTextSizeLevel(int level) {
        textSizeLevel = level;
        notifyDataSetChanged();
    }
}
