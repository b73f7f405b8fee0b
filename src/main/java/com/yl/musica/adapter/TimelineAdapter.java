/*
 * Shows DailyRecord entries as a timeline with one row per distinct date, each row holding a
 * horizontal strip of thumbnails for that date's records. Records are grouped into a HashMap keyed
 * by getDate() on construction and on updateData. A row position is mapped to a date by copying
 * the map's key set into a list, so rows follow HashMap iteration order, which is not sorted. Each
 * thumbnail is loaded by decoding the stored path, falling back to a video first frame for .mp4
 * paths, then by searching the app's external Pictures folder for a file named after a date taken
 * from the path, and finally by showing a gallery icon. Tapping a thumbnail passes its record to
 * the item-click listener.
 */
package com.yl.musica.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.yl.musica.R;
import com.yl.musica.model.DailyRecord;
import com.yl.musica.utils.VideoUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.TimelineViewHolder> {

    private Context context;
    /**
     * Kept by reference; groupedRecords is derived from it, so changes made to it only show after
     * regrouping through updateData.
     */
    private List<DailyRecord> records;
    /**
     * Each list keeps the records' order from records and is never empty, because a key is created
     * only when a record is added to it; onBindViewHolder relies on this for get(0).
     */
    private Map<String, List<DailyRecord>> groupedRecords; // 按日期分组记录
    private OnRecordDeletedListener onRecordDeletedListener;
    private OnItemClickListener onItemClickListener;

    public interface OnRecordDeletedListener {
        void onRecordDeleted(DailyRecord record);
    }
    public interface OnItemClickListener {
        void onItemClick(DailyRecord record);
    }

    public TimelineAdapter(Context context, List<DailyRecord> records) {
        this.context = context;
        this.records = records;
        // Must run before the adapter is used, since getItemCount reads groupedRecords; a null
        // records list would throw here.
        groupRecordsByDate(); // 初始化时按日期分组
    }



    @NonNull
    @Override
    public TimelineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.music_item_timeline, parent, false);
        return new TimelineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TimelineViewHolder holder, int position) {
        // 取该位置对应的日期分组
        String date = new ArrayList<>(groupedRecords.keySet()).get(position);
        // The key list is rebuilt on every bind. Position-to-date mapping holds only while the map
        // is unchanged, which updateData keeps true by notifying right after regrouping.
        List<DailyRecord> dailyRecords = groupedRecords.get(date);
        // 取第一条记录作为基本信息展示
        DailyRecord firstRecord = dailyRecords.get(0);
        // Shows the first record's date, which equals the group key for this row.
        holder.textViewDate.setText(firstRecord.getDate());

        // 清除可能存在的照片
        holder.photosContainer.removeAllViews();
        // The container was emptied just above because recycled holders still hold the thumbnails
        // of the row they showed before.
        for (DailyRecord record : dailyRecords) {
            FrameLayout photoFrameLayout = new FrameLayout(context);
            // Sizes are raw pixels, not dp: each frame is 180×180 with an 8 px right gap, matching
            // the 180×180 size loadBitmapFromFile scales to.
            LinearLayout.LayoutParams photoLayoutParams = new LinearLayout.LayoutParams(180, 180);
            photoLayoutParams.setMargins(0, 0, 8, 0);
            photoFrameLayout.setLayoutParams(photoLayoutParams);

            ImageView imageView = new ImageView(context);
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(imageLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundResource(R.drawable.music_rounded_photo_background);
            imageView.setClipToOutline(true);

            // 加载照片，支持视频和图片
            loadImage(imageView, record.getPhotoPath());

            photoFrameLayout.addView(imageView);

            // 判断是否是视频
            boolean isVideo = isVideoRecord(record.getPhotoPath());
            // The play icon is added after the image, so the FrameLayout draws it on top, centred.
            if (isVideo) {
                // 视频正中央添加一个播放按钮
                ImageView playButton = new ImageView(context);
                playButton.setImageResource(R.drawable.music_ic_play_circle);
                playButton.setBackgroundResource(R.drawable.music_playback_button_background);
                FrameLayout.LayoutParams playButtonParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                playButtonParams.gravity = Gravity.CENTER;
                playButton.setLayoutParams(playButtonParams);
                photoFrameLayout.addView(playButton);
            }

            // Each frame reports its own record, not the row's first record.
            photoFrameLayout.setOnClickListener(view -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(record);
                }
            });
            holder.photosContainer.addView(photoFrameLayout);
        }
    }

    @Override
    public int getItemCount() {
        // Counts dates, not records; for example, three records spread over two dates give two
        // rows.
        return groupedRecords.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }
    public void setOnRecordDeletedListener(OnRecordDeletedListener listener) {
        this.onRecordDeletedListener = listener;
    }

    /**
     * Builds a fresh map each time; a record whose date is null is grouped under the null key,
     * which HashMap allows.
     */
    private void groupRecordsByDate() {
        groupedRecords = new HashMap<>();
        for (DailyRecord record : records) {
            String date = record.getDate();
            if (!groupedRecords.containsKey(date)) {
                groupedRecords.put(date, new ArrayList<>());
            }
            groupedRecords.get(date).add(record);
        }
    }

    /**
     * Replaces the list reference, regroups, and forces a full rebind, because row positions can
     * all shift when dates are added or removed.
     */
    public void updateData(List<DailyRecord> newRecords) {
        this.records = newRecords;
        groupRecordsByDate(); // 重新分组
        notifyDataSetChanged();
    }

    static class TimelineViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDate;
        LinearLayout photosContainer;

        public TimelineViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewDate = itemView.findViewById(R.id.textViewDate);
            photosContainer = itemView.findViewById(R.id.photosContainer);
        }
    }

    // 判断是否是视频
    private boolean isVideoRecord(String path) {
        // A path counts as video if it ends in ".mp4" or contains "/Movies/"; for example, a
        // ".mov" under /Movies/ gets the play overlay, but only ".mp4" paths get the first-frame
        // fallback when loading.
        return path != null && !path.isEmpty() && (path.endsWith(".mp4") || path.contains("/Movies/"));
    }

    // 图片加载统一处理
    private void loadImage(ImageView imageView, String path) {
        // An empty path skips both the direct decode and the folder search.
        if (path == null || path.isEmpty()) {
            imageView.setImageResource(R.drawable.music_ic_gallery);
            return;
        }
        // 尝试直接加载图片或视频
        Bitmap bitmap = loadBitmapFromFile(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // 如果直接加载失败，尝试备用方案
        bitmap = findAndLoadPhoto(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // 加载失败，显示默认图片
        imageView.setImageResource(R.drawable.music_ic_gallery);
    }

    // 位图加载方法，支持视频封面提取
    private Bitmap loadBitmapFromFile(String filePath) {
        // Missing files are not always given up on: a missing ".mp4" path is still handed to
        // VideoUtils for a first frame, while any other missing path returns null.
        File file = new File(filePath);
        if (!file.exists()) {
            // 如果文件不存在，检查是否是视频
            if (filePath.endsWith(".mp4")) {
                return VideoUtils.getFirstFrameFromVideo(filePath);
            }
            return null;
        }

        try {
            if (!file.canRead()) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding reads the header without allocating pixels; a null outMimeType
            // means BitmapFactory did not recognise the format, as with a video file.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            if (options.outMimeType == null) {
                // 如果不是有效的图片格式，检查是否是视频
                if (filePath.endsWith(".mp4")) {
                    return VideoUtils.getFirstFrameFromVideo(filePath);
                }
                return null;
            }

            // The second pass decodes at full resolution with no sampling, then scales to exactly
            // 180×180, so the source aspect ratio is not kept.
            options.inJustDecodeBounds = false;

            Bitmap originalBitmap = BitmapFactory.decodeFile(filePath, options);
            if (originalBitmap == null) {
                if (filePath.endsWith(".mp4")) {
                    return VideoUtils.getFirstFrameFromVideo(filePath);
                }
                return null;
            }

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 180, 180, true);
            // createScaledBitmap can return the same object when the size already matches, so the
            // original is recycled only when it is a distinct bitmap.
            if (originalBitmap != scaledBitmap && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }

            return scaledBitmap;

        } catch (Exception e) {
            // 如果加载失败，检查是否是视频
            if (filePath.endsWith(".mp4")) {
                return VideoUtils.getFirstFrameFromVideo(filePath);
            }
            return null;
        } catch (OutOfMemoryError oom) {
            return null;
        }
    }

    /**
     * Fallback used when the stored path cannot be decoded. getExternalFilesDir may return null
     * when external storage is unavailable, which, like a path with no date, ends the search. An
     * eight-digit date such as 12345678 is first tried as photo_12345678.jpg.
     */
    private Bitmap findAndLoadPhoto(String originalPath) {
        String dateFromPath = extractDateFromPath(originalPath);
        File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (picturesDir == null || !picturesDir.exists() || dateFromPath == null || dateFromPath.isEmpty()) {
            return null;
        }

        // 首先尝试直接使用提取的日期构建文件名
        String expectedFileName = "photo_" + dateFromPath + ".jpg";
        File directFile = new File(picturesDir, expectedFileName);

        if (directFile.exists()) {
            return loadBitmapFromFile(directFile.getAbsolutePath());
        }

        // 如果直接文件不存在，搜索包含该日期的文件
        File[] files = picturesDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains(dateFromPath);
            }
        });

        // listFiles returns null if the folder cannot be read and guarantees no order, so when
        // several names contain the date, which one loads is not defined.
        if (files != null && files.length > 0) {
            return loadBitmapFromFile(files[0].getAbsolutePath());
        }

        return null;
    }

    /**
     * Tries three patterns in order. First, the first run of eight digits in the file name, so
     * "x123456789.jpg" gives "12345678". Second, a "dddd-dd-dd" pattern after the last slash with
     * the dashes removed, so "a/1234-56-78.png" gives "12345678". Third, the middle of a
     * "photo_….jpg" name.
     */
    private String extractDateFromPath(String path) {
        try {
            // 方法1：从文件名中提取
            File file = new File(path);
            String fileName = file.getName();
            Pattern pattern1 = Pattern.compile("\\d{8}");
            Matcher matcher1 = pattern1.matcher(fileName);
            if (matcher1.find()) {
                return matcher1.group();
            }

            // 方法2：从路径中提取
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash != -1 && path.length() > lastSlash + 1) {
                String afterSlash = path.substring(lastSlash + 1);
                Pattern pattern2 = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
                Matcher matcher2 = pattern2.matcher(afterSlash);
                if (matcher2.find()) {
                    return matcher2.group().replace("-", "");
                }
            }

            // 方法3：检查是否是标准照片文件名格式
            if (fileName.startsWith("photo_") && fileName.endsWith(".jpg")) {
                // Offsets strip "photo_" (6 characters) from the front and ".jpg" (4 characters)
                // from the end.
                String dateFromName = fileName.substring(6, fileName.length() - 4);
                if (dateFromName.matches("\\d{8}")) {
                    return dateFromName;
                }
            }

            return null;
        } catch (Exception e) {
            // Any exception is treated as "no date found", which makes findAndLoadPhoto give up.
            return null;
        }
    }
}
