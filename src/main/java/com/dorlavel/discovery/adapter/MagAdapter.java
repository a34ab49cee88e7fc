/*
 * RecyclerView adapter for a magazine list built from CourseInfo items, with a year filter and a
 * click callback. setStatus, setToken and setProgress find an item by key through findMag, change
 * one field and redraw only that row. onBindViewHolder turns the status into button text, colour
 * and progress, then hides rows outside the selected year. Glide uses the Context captured in
 * onCreateViewHolder, so binding depends on a view having been created first.
 */
package com.dorlavel.discovery.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorlavel.discovery.model.CourseInfo;
import com.dorlavel.mgz.live.R;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Lists CourseInfo entries as magazines; the item's key is startTime, and other fields are reused
 * for display: status is cover url, remark is status.
 */
public class MagAdapter extends RecyclerView.Adapter<MagAdapter.MagViewHolder> {

    /**
     * Set from each newly inflated view. Glide loads the covers through it.
     */
    private Context context;
    /**
     * The constructor stores the caller's list as given, so later changes to that list show after
     * a notify call.
     */
    private ArrayList<CourseInfo> mags = new ArrayList<>();
    private OnMagClickListener listener;
    /**
     * Year filter used in onBindViewHolder. A value of 0 shows only rows whose remark is not
     * "None", and any other value shows only rows of that year.
     */
    public int year = 2018;
    private String category;

    public MagAdapter(ArrayList<CourseInfo> mags, String category) {
        this.mags = mags;
        this.category = category;
    }

    public void setOnMagClickListener(OnMagClickListener listener) {
        this.listener = listener;
        notifyDataSetChanged();
    }

    public interface OnMagClickListener {
        void onMagClick(int position, CourseInfo mag);
    }

    /**
     * Throws if no item has this key, because findMag then returns null. notifyItemChanged rebinds
     * the row so the button shows the new status.
     */
    public void setStatus(String magId, String status) {
        CourseInfo m = findMag(magId);
        m.setRemark(status);
        notifyItemChanged(mags.indexOf(m));
    }

    public void setToken(String magId, String token) {
        CourseInfo m = findMag(magId);
        // The token is stored in endTime.
        m.endTime = token;
        notifyItemChanged(mags.indexOf(m));
    }

    /**
     * Stores progress in count, and the next bind shows it, so 42 becomes "42 %".
     */
    public void setProgress(int progress, String magId) {
        CourseInfo m = findMag(magId);
        m.setCount(progress);
        notifyItemChanged(mags.indexOf(m));
    }

    /**
     * The filter affects every row, so the whole list is rebound.
     */
    public void setYear(int year) {
        this.year = year;
        notifyDataSetChanged();
    }

    @Override
    public MagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself. The parent is still
        // passed so the layout params are built for it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mag_item, parent, false);
        context = view.getContext();
        return new MagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MagViewHolder holder, int position) {
        CourseInfo mag = mags.get(position);
        // Year 2018, month 3 and num 5 give "2018年3月 第5期".
        String titleText = mag.year + "年" + mag.month + "月 第" + mag.num + "期";
        holder.nameView.setText(titleText);
        String url = mag.status;
        Glide.with(context).load(url).into(holder.coverView);
        // The tag and the holder fields capture the row's position, key, product id (taken from
        // name) and status as they were at bind time.
        holder.itemView.setTag(position);
        holder.magKey = mag.startTime;
        holder.productId = mag.name;
        holder.magStatus = mag.remark;

        // Throws if remark is null. A status that matches no branch leaves the button as set for
        // an earlier recycled row. Only Downloading and Unziping show the progress.
        holder.progressView.setVisibility(View.GONE);
        if (holder.magStatus.equals("None")) {
            holder.actionButton.setTextColor(Color.parseColor("#3333aa"));
            holder.actionButton.setText("本期內容");
        } else if (holder.magStatus.equals("Free")) {
            holder.actionButton.setTextColor(Color.parseColor("#ff8800"));
            holder.actionButton.setText("免費試閱");
        } else if (holder.magStatus.equals("hamipass")) {
            holder.actionButton.setTextColor(Color.parseColor("#ff3333"));
            holder.actionButton.setText("限時免費");
        } else if (holder.magStatus.equals("Purchased")) {
            holder.actionButton.setTextColor(Color.parseColor("#3333aa"));
            holder.actionButton.setText("下載本期");
        } else if (holder.magStatus.equals("Downloading")) {
            holder.actionButton.setTextColor(Color.parseColor("#E97916"));
            holder.actionButton.setText("讀取中...");
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setText(mag.getCount() + " %");
        } else if (holder.magStatus.equals("Unziping")) {
            holder.actionButton.setTextColor(Color.parseColor("#E97916"));
            holder.actionButton.setText("安裝中...");
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setText(mag.getCount() + " %");
        } else if (holder.magStatus.equals("Installed")) {
            holder.actionButton.setTextColor(Color.parseColor("#33aa33"));
            holder.actionButton.setText("閱讀本期");
            holder.progressView.setVisibility(View.GONE);
        }

        // Hidden rows are shrunk, not removed, so positions and getItemCount still match the list.
        // With year 2017 only items of 2017 show; with year 0 only "None" rows are hidden.
        if (year == 0) {
            if (mag.remark.equals("None")) {
                holder.setItemVisible(false);
            } else {
                holder.setItemVisible(true);
            }
        } else if (mag.year == year) {
            holder.setItemVisible(true);
        } else {
            holder.setItemVisible(false);
        }
    }

    @Override
    public int getItemCount() {
        return mags.size();
    }

    /**
     * Linear search by startTime that returns the first match, or null if none matches. It throws
     * if an item's startTime is null.
     */
    private CourseInfo findMag(String magId) {
        for (CourseInfo item:mags
             ) {
            if(item.startTime.equals(magId)) return  item;
        }
        return null;
    }

    /**
     * Holds the row's views and the values captured at bind time. The whole row is the click
     * target, and the action button is set non-clickable.
     */
    public class MagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        public TextView statusView;
        public ImageView coverView;
        public TextView progressView;
        public FancyButton actionButton;
        public String magKey;
        public String productId;
        public String magStatus;

        public MagViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            nameView = (TextView) itemView.findViewById(R.id.mag_name);
            statusView = (TextView) itemView.findViewById(R.id.magStatus);
            coverView = (ImageView) itemView.findViewById(R.id.mag_img);
            progressView = (TextView) itemView.findViewById(R.id.mag_download_progress);
            actionButton = (FancyButton) itemView.findViewById(R.id.btn_mag_status);
            actionButton.setClickable(false);
        }

        /**
         * Hiding sets the row to GONE and zeroes its size. Showing restores a wrap-content height
         * and a match-parent width. setLayoutParams applies the change and requests a new layout.
         */
        public void setItemVisible(boolean visible) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (visible) {
                param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                itemView.setVisibility(View.VISIBLE);
            } else {
                itemView.setVisibility(View.GONE);
                param.height = 0;
                param.width = 0;
            }
            itemView.setLayoutParams(param);
        }



        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the current position, which can differ from the tag set at
            // bind time after changes. While an update is pending it returns NO_POSITION, and that
            // case is skipped.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onMagClick(position, mags.get(position));
            }
        }
    }
}
