/*
 * Drives the list of downloadable lesson sections for one magazine, drawing each row from its
 * LessonState and moving it through the statuses None, Waiting, Downloading, Unziping and
 * Downloaded. A download button starts a SectionDownloadTask whose listener starts an UnzipTask on
 * success, and that unzip listener opens the section in the Interactive activity. Application-wide
 * maps in DiscoveryApplication are shared with those tasks: pathsByKey acts as a single-job lock,
 * while sectionDownloads and sectionUnzips hold running tasks, keyed by magId plus section id, so
 * rebinding rows can read live progress. Deleting a section removes its folder and sets the row
 * back to None.
 */
package com.dorlavel.discovery.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.dorlavel.discovery.DiscoveryApplication;
import com.dorlavel.discovery.HamiPass.AuthCS;
import com.dorlavel.discovery.HamiPass.HamiPassRecord;
import com.dorlavel.discovery.Interactive;
import com.dorlavel.discovery.Object.Section;
import com.dorlavel.discovery.download.SectionDownloadTask;
import com.dorlavel.discovery.download.UnzipTask;
import com.dorlavel.discovery.model.LessonState;
import com.dorlavel.mgz.live.R;

import java.io.File;
import java.util.ArrayList;

public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionViewHolder> {

    /**
     * The rows shown, in display order; positions passed to notifyItemChanged and sections.get are
     * indexes into this list.
     */
    private ArrayList<LessonState> sections = new ArrayList<>();
    /**
     * Overwritten on every bind with the state of the row being bound, so it holds the state of
     * the most recently bound row, not of any fixed section.
     */
    public Enum status;

    /**
     * Used both in the on-disk folder name mag<magId> and as the prefix of the keys in the shared
     * task maps.
     */
    public String magId;
    /**
     * Handed to each SectionDownloadTask together with productId.
     */
    public String token;
    public String storagePath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Root under which every section folder lives, as internalPath/mag<magId>/S<id>.
     */
    public String internalPath;
    public String productId;
    /**
     * Unboxed in sendRecord, so it must not be set to null while the buttons can be pressed.
     */
    public Boolean recordEnabled;
    /**
     * Last mode chosen by openSection, passed to Interactive as MODETYPE.
     */
    public String mode;

    /**
     * Captured in onCreateViewHolder; the listeners' dialogs and openSection depend on it, so it
     * is only set once at least one row has been created, and it is cast to Activity there.
     */
    private Context context;

    /**
     * Holds the row's views; which ones are visible depends on the download status applied in
     * onBindViewHolder.
     */
    public class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public CircularImageView imageView;
        public TextView titleEnView;
        public ProgressBar progressBar;
        public ImageButton deleteButton;
        public ImageView downloadButton;
        public ImageView readButton;
        public ImageView downloadingIcon;
        public ImageView unzipingIcon;
        public ImageView waitingIcon;
        private TextView statusText;
        private TextView statusLabel;
        public ImageView magIcon;
        public ImageView videoIcon;

        public SectionViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.section_title);
            imageView = (CircularImageView) v.findViewById(R.id.section_img);
            titleEnView = (TextView) v.findViewById(R.id.section_title_en);
            progressBar = (ProgressBar) v.findViewById(R.id.download_progress);
            deleteButton = (ImageButton) v.findViewById(R.id.btn_section_delete);
            readButton = (ImageView) v.findViewById(R.id.btn_read);
            downloadButton = (ImageView) v.findViewById(R.id.btn_download);
            downloadingIcon = (ImageView) v.findViewById(R.id.btn_downloading);
            unzipingIcon = (ImageView) v.findViewById(R.id.btn_unziping);
            waitingIcon = (ImageView) v.findViewById(R.id.btn_waiting);
            statusText = (TextView) v.findViewById(R.id.text_section_status);
            magIcon = (ImageView) v.findViewById(R.id.type_mag);
            videoIcon = (ImageView) v.findViewById(R.id.type_video);
            statusLabel = (TextView) v.findViewById(R.id.section_status_text);
        }
    }

    /**
     * The list is kept by reference, so changes made to it elsewhere show up once one of the
     * notify methods runs.
     */
    public SectionAdapter(ArrayList<LessonState> sections, String magId, String token,
                          String internalPath, String productId, boolean recordEnabled) {
        this.sections = sections;
        this.magId = magId;
        this.token = token;
        this.internalPath = internalPath;
        this.productId = productId;
        this.recordEnabled = recordEnabled;
    }

    /**
     * Throws NullPointerException if no section has this id, because findSection returns
     * null. It redraws every row, not just the one that changed.
     */
    public void updateStatus(int sectionId, Enum status) {
        LessonState section = findSection(sectionId);
        section.setState(status);
        notifyDataSetChanged();
    }

    /**
     * Finds the section by id, stores the percentage and redraws only that row, found through
     * indexOf; the id must be in the list, as findSection gives null otherwise.
     */
    public void updateProgress(int progress, int sectionId) {
        LessonState section = findSection(sectionId);
        section.setProgress(progress);
        notifyItemChanged(sections.indexOf(section));
    }

    /**
     * Deletes depth first, because File.delete does not remove a directory that still has entries,
     * so children go before their parent.
     */
    public void deleteSection(File file, String sectionId) {
        // 如果是目錄要再往下
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                deleteSection(f, sectionId);
            }
        }
        //刪除目錄
        file.delete();

        // This runs on every recursive call as well, so the section is set back to None and the
        // whole list redrawn once per deleted file or folder; sectionId must be numeric or
        // parseInt throws NumberFormatException.
        updateStatus(Integer.parseInt(sectionId), Section.DownloadStatus.None);
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.section_cardview, viewGroup, false);
        // Saved for the dialogs and activity launches later triggered from this adapter.
        context = v.getContext();
        return new SectionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SectionViewHolder holder, final int position) {
        final LessonState section = sections.get(position);
        // The status decides which of the branches below configures the row.
        status = section.state;
        holder.titleView.setText(section.titleTw);
        holder.titleEnView.setText(section.titleEn);
        Glide.with(context).load(section.coverPath).into(holder.imageView);

        // Rows are recycled, so every control is first reset to a default of only the download
        // button showing, and each status branch then turns on what it needs.
        holder.readButton.setVisibility(View.GONE);
        holder.deleteButton.setVisibility(View.GONE);
        holder.unzipingIcon.setVisibility(View.GONE);
        holder.waitingIcon.setVisibility(View.GONE);
        holder.downloadingIcon.setVisibility(View.GONE);
        holder.statusText.setVisibility(View.GONE);
        holder.downloadButton.setVisibility(View.VISIBLE);
        holder.magIcon.setVisibility(View.GONE);
        holder.videoIcon.setVisibility(View.GONE);

        // The type icons are independent of status: video shows when hasVideo is set, the magazine
        // icon when the section has at least one page.
        if (section.hasVideo) {
            holder.videoIcon.setVisibility(View.VISIBLE);
        }

        if (section.pageCount > 0) {
            holder.magIcon.setVisibility(View.VISIBLE);
        }

        //未下載
        if (status == Section.DownloadStatus.None) {
            // Not installed: only the download button shows, with a blue install label.
            holder.deleteButton.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.readButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);

            holder.statusLabel.setText("安裝課程");
            holder.statusLabel.setTextColor(0xff1476ae);
        }
        //等待下載
        else if (status == Section.DownloadStatus.Waiting) {
            // Queued between the end of the download and the start of unzipping: the waiting icon
            // and an orange loading label show, with no progress bar.
            holder.downloadButton.setVisibility(View.GONE);
            holder.downloadingIcon.setVisibility(View.GONE);
            holder.unzipingIcon.setVisibility(View.GONE);
            holder.waitingIcon.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText("等待中...");
            holder.statusLabel.setText("讀取中...");
            holder.statusLabel.setTextColor(0xffe97916);
        } else if (status == Section.DownloadStatus.Downloading) {
            // Downloading: the progress bar and downloading icon show, with the orange loading
            // label.
            holder.downloadButton.setVisibility(View.GONE);
            holder.waitingIcon.setVisibility(View.GONE);
            holder.downloadingIcon.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText("下載中...");

            holder.statusLabel.setText("讀取中...");
            holder.statusLabel.setTextColor(0xffe97916);

            // A running download task, keyed by magId followed by the section id, has fresher
            // progress than the stored value. For example, magId "12" and section id 3 give the key
            // "123".
            if (DiscoveryApplication.sectionDownloads.get(magId + section.id) != null) {
                holder.progressBar.setProgress(DiscoveryApplication.sectionDownloads.get(magId + section.id).getProgress());
            } else {
                holder.progressBar.setProgress(section.progress);
            }
        } else if (status == Section.DownloadStatus.Unziping) {
            // Unzipping: both the downloading and unzipping icons show together with the progress
            // bar.
            holder.downloadButton.setVisibility(View.GONE);
            holder.waitingIcon.setVisibility(View.GONE);
            holder.downloadingIcon.setVisibility(View.VISIBLE);
            holder.unzipingIcon.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.statusText.setText("安裝中...");
            holder.statusText.setVisibility(View.VISIBLE);

            holder.statusLabel.setText("讀取中...");
            holder.statusLabel.setTextColor(0xffe97916);

            // Same idea for the unzip task, which is stored in sectionUnzips under the same key
            // scheme.
            if (DiscoveryApplication.sectionUnzips.get(magId + section.id) != null) {
                holder.progressBar.setProgress(DiscoveryApplication.sectionUnzips.get(magId + section.id).getProgress());
            } else {
                holder.progressBar.setProgress(section.progress);
            }
        } else if (status == Section.DownloadStatus.Downloaded) {
            // Installed: read and delete buttons show, with a green enter-course label.
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setVisibility(View.GONE);
            holder.downloadingIcon.setVisibility(View.GONE);
            holder.unzipingIcon.setVisibility(View.GONE);
            holder.waitingIcon.setVisibility(View.GONE);

            holder.readButton.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);

            holder.statusLabel.setText("進入課程");
            holder.statusLabel.setTextColor(0xff288201);
        }

        // Reading first sends the usage record, then either opens the section or, if its zip file
        // is still present, wipes the folder and offers a fresh download.
        holder.readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRecord();
                // isZipMissing returns true when the zip is absent. So the section opens only when
                // no zip remains, and a leftover zip is treated as a failed install.
                if (isZipMissing(magId, section.id)) {
                    openSection(section.id);
                } else {
                    String sectionId = String.valueOf(section.id);
                    String sectionPath = sectionId;
                    // Builds the section folder internalPath/mag<magId>/S<id>, the same
                    // layout startUnzip and isZipMissing use.
                    File file = new File(internalPath + "/mag" + magId + "/" + "S" + sectionPath);
                    // deleteSection also resets the row to None before the dialog appears.
                    deleteSection(file, sectionId);

                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setMessage("下載安裝程序失敗，請重新下載安裝。")
                            .setTitle("下載失敗");

                    builder.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The started task marks the row Downloading. While another job
                            // holds pathsByKey, startDownload does nothing and the row is left as
                            // deleteSection set it.
                            startDownload(magId, String.valueOf(section.id));
                        }
                    });

                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // Deletion asks for confirmation; only the positive button removes the section folder.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendRecord();
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setMessage("確定刪除此單元內容？（刪除後，您隨時可以重新下載安裝。）")
                        .setTitle("刪除單元");

                builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Looks the section up by the position captured when this row was bound,
                        // not by its current adapter position.
                        LessonState section = sections.get(position);
                        String sectionId = String.valueOf(section.id);
                        String sectionPath = sectionId;
                        File file = new File(internalPath + "/mag" + magId + "/" + "S" + sectionPath);
                        deleteSection(file, sectionId);
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                Dialog dialog = builder.create();
                dialog.show();
            }
        });

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendRecord();
                // A non-empty pathsByKey means a download or unzip job is running, and only one
                // job is allowed at a time, so a second unit gets a please-wait dialog instead.
                if (DiscoveryApplication.pathsByKey.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setMessage("確定下載安裝此單元內容？")
                            .setTitle("下載單元");

                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LessonState section = sections.get(position);
                            String sectionId = String.valueOf(section.id);
                            startDownload(magId, sectionId);
                        }
                    });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    Dialog dialog = builder.create();
                    dialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("其他單元仍在下載中，請稍後。")
                            .setTitle("請稍後");

                    builder.setPositiveButton("了解", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per entry in the sections list.
        return sections.size();
    }

    /**
     * Returns the first section whose id matches, or null if none does.
     */
    private LessonState findSection(int sectionId) {
        for (LessonState section: sections) {
            if (section.getId() == sectionId) {
                return section;
            }
        }
        return null;
    }

    /**
     * Receives callbacks from a SectionDownloadTask for one section and turns them into row
     * updates and the hand-off to unzipping.
     */
    private class SectionDownloadListener implements com.dorlavel.discovery.download.DownloadListener {
        private int sectionId;

        public SectionDownloadListener(String sectionId) {
            // The id arrives as a string and is parsed once, so a non-numeric id throws
            // NumberFormatException at construction.
            this.sectionId = Integer.parseInt(sectionId);
        }

        @Override
        public void onProgress(int progress) {
            // Forwards each progress value to the row; the section must still be in the list.
            updateProgress(progress, sectionId);
        }

        @Override
        public void onTaskStart() {
            updateStatus(sectionId, Section.DownloadStatus.Downloading);

            // Takes the single-job lock that the download button and startDownload check.
            DiscoveryApplication.pathsByKey.put("Download", "Section");
        }

        @Override
        public void onFinish(boolean success) {
            if (success) {
                // Waiting covers the gap between the end of the download and the unzip task
                // calling onTaskStart.
                updateStatus(sectionId, Section.DownloadStatus.Waiting);

                // The finished task leaves the progress map before unzipping begins, so rebinding
                // falls back to the stored progress until the unzip task is registered.
                DiscoveryApplication.sectionDownloads.remove(magId + sectionId);
                startUnzip(magId, String.valueOf(sectionId));

                Log.d("section", "下載完成");
                // The lock is released after startUnzip is called; the unzip listener's
                // onTaskStart puts its own Unzip key.
                DiscoveryApplication.pathsByKey.remove("Download");
            } else {
                Log.d("section", "下載失敗");
                // On failure the section's entries in stringValues and sectionDownloads are both
                // cleared and the row returns to None.
                DiscoveryApplication.stringValues.remove(magId + sectionId);
                DiscoveryApplication.sectionDownloads.remove(magId + sectionId);
                updateStatus(sectionId, Section.DownloadStatus.None);

                // The dialog uses the adapter's context rather than a view's, which is why the
                // isFinishing check on the Activity below is needed.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("請確認您的網路連線正常，再重新下載安裝。")
                        .setTitle("下載失敗");

                builder.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateStatus(sectionId, Section.DownloadStatus.None);
                    }
                });

                Dialog dialog = builder.create();
                // A list that has been left shows nothing.
                if (!((Activity) context).isFinishing()) dialog.show();

                // Releasing the lock here lets the user retry the download straight away.
                DiscoveryApplication.pathsByKey.remove("Download");
            }
        }
    }

    /**
     * Receives callbacks from an UnzipTask for one section; on success it marks the section
     * installed and opens it.
     */
    private class UnzipListener implements com.dorlavel.discovery.download.DownloadListener {
        private int sectionId;

        public UnzipListener(String sectionId) {
            this.sectionId = Integer.parseInt(sectionId);
        }

        @Override
        public void onProgress(int progress) {
            updateProgress(progress, sectionId);
        }

        @Override
        public void onTaskStart() {
            // Marks the row Unziping and takes the Unzip key of the single-job lock.
            updateStatus(sectionId, Section.DownloadStatus.Unziping);
            Log.d("pre Execute", "進度準備開始解壓");
            DiscoveryApplication.pathsByKey.put("Unzip", "Section");
        }

        @Override
        public void onFinish(boolean success) {
            if (success) {
                // The task is dropped from the progress map before the row is redrawn as
                // Downloaded.
                DiscoveryApplication.sectionUnzips.remove(magId + sectionId);
                updateStatus(sectionId, Section.DownloadStatus.Downloaded);
                Log.d("section", "解壓縮完成");

                DiscoveryApplication.pathsByKey.remove("Unzip");
                // Opening happens right after a successful install, with no further tap needed.
                openSection(sectionId);
            } else {
                Log.d("section", "解壓縮失敗");
                // A failed unzip returns the row to None and shows a storage-space message instead
                // of opening.
                updateStatus(sectionId, Section.DownloadStatus.None);
                DiscoveryApplication.sectionUnzips.remove(magId + sectionId);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("請確認您有足夠的儲存空間，再重新下載安裝。")
                        .setTitle("安裝失敗");

                builder.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                Dialog dialog = builder.create();
                if (!((Activity) context).isFinishing()) dialog.show();

                // Releasing the Unzip key allows a new download to start.
                DiscoveryApplication.pathsByKey.remove("Unzip");
            }
        }
    }

    /**
     * Does nothing when pathsByKey is non-empty; the lock itself is only put in by the listener's
     * onTaskStart, not here.
     */
    public void startDownload(String magId, String sectionId) {

        if (DiscoveryApplication.pathsByKey.isEmpty()) {
            SectionDownloadTask sectionDownloadTask = new SectionDownloadTask(magId, sectionId, token,
                    new SectionDownloadListener(sectionId), internalPath, productId);
            // execute runs the task on AsyncTask's default serial executor.
            sectionDownloadTask.execute();

            // Registered under magId + sectionId, for example "12" and "3" give "123", so bound
            // rows can read its progress.
            DiscoveryApplication.sectionDownloads.put(magId + sectionId, sectionDownloadTask);
        }
    }

    /**
     * Picks the Interactive mode from the page count, hasVideo and hasAudio. A section with pages
     * uses Page mode; otherwise Video mode is used, with AUDIO without video and VIDEO with it.
     */
    private void openSection(int sectionId) {
        // Every entry whose id matches starts an activity, since the loop does not stop after the
        // first match.
        for (int i = 0; i < sections.size(); i++) {
            LessonState item = sections.get(i);
            if (item.id == sectionId) {
                // With pages: video gives NORMAL; without audio gives MAG; with audio, the first
                // lesson's Dias list decides, empty giving MAG and non-empty giving MAG_AUDIO. For
                // example pageCount 5, hasVideo false, hasAudio true and three Dias entries give
                // MAG_AUDIO.
                if (item.pageCount > 0) {
                    if (item.hasVideo) {
                        mode = "NORMAL";
                    } else {
                        if (!item.hasAudio) {
                            mode = "MAG";
                        } else {
                            // This path needs lessons to have at least one element, as get(0)
                            // throws on an empty list.
                            if (item.lessons.get(0).Dias.size() == 0) {
                                mode = "MAG";
                            } else {
                                mode = "MAG_AUDIO";
                            }
                        }
                    }

                    Intent intent = new Intent(context, Interactive.class);
                    intent.putExtra("MODETYPE", mode);
                    intent.putExtra("InternalPath", internalPath);
                    intent.putExtra("magID", this.magId);
                    intent.putExtra("sectionID", String.valueOf(sectionId));
                    // The activity always starts at lesson index 0, passed as a string like the
                    // other extras.
                    intent.putExtra("lessonIndex", String.valueOf(0));
                    intent.putExtra("MODE", "Page");
                    context.startActivity(intent);
                } else {
                    // Without pages the choice rests only on hasVideo: VIDEO when set, AUDIO
                    // otherwise.
                    if (!item.hasVideo) {
                        mode = "AUDIO";
                    } else {
                        mode = "VIDEO";
                    }

                    Intent intent = new Intent(context, Interactive.class);
                    intent.putExtra("MODETYPE", mode);
                    intent.putExtra("InternalPath", internalPath);
                    intent.putExtra("magID", this.magId);
                    intent.putExtra("sectionID", String.valueOf(sectionId));
                    intent.putExtra("lessonIndex", String.valueOf(0));
                    intent.putExtra("MODE", "Video");
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Unpacks S<id>.zip in place, inside internalPath/mag<magId>/S<id>, the folder where
     * isZipMissing later looks for the leftover archive.
     */
    public void startUnzip(String magId, String sectionId) {
        String zipname = "S" + sectionId + ".zip";
        String zipPath = internalPath + "/mag" + magId + "/" + "S" + sectionId;

        UnzipTask unzipTask = new UnzipTask(zipname, zipPath, new UnzipListener(sectionId));
        // THREAD_POOL_EXECUTOR lets the unzip run in parallel instead of queuing behind other
        // tasks on the default serial executor.
        unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Registered under the same magId + sectionId key that onBindViewHolder reads for unzip
        // progress.
        DiscoveryApplication.sectionUnzips.put(magId + sectionId, unzipTask);
    }

    /**
     * Reports whether the section's archive is absent; a present archive means the unzip did not
     * finish removing it.
     */
    private Boolean isZipMissing(String magId, int sectionId) {
        Boolean missing = true;
        // For example internalPath "/data/x", magId "12" and section 3 give
        // "/data/x/mag12/S3/S3.zip".
        File zipFile = new File(internalPath + "/mag" + magId + "/" + "S" + sectionId + "/S" + sectionId + ".zip");
        if (!zipFile.exists()) {
            missing = true;
        } else {
            missing = false;
        }
        return missing;
    }

    /**
     * Runs AuthCS.call on a new background thread so the click handler that calls it does not
     * wait.
     */
    public void callAuth() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AuthCS.call();
            }
        }).start();
    }

    /**
     * Called at the start of every button click; with recording on it starts two background
     * threads, one sending the HamiPass record and one through callAuth.
     */
    public void sendRecord() {
        if (recordEnabled) {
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
