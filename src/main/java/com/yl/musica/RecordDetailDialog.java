package com.yl.musica;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.yl.musica.model.DailyRecord;
import com.yl.musica.utils.StorageUtil;
import com.yl.musica.view.PlayButtonImageView;

import java.io.File;

public class RecordDetailDialog extends Dialog {
    private static final String TAG = "RecordDetailDialog";
    
    private PlayButtonImageView imageViewPhoto;
    private TextView textViewDate;
    private TextView textViewMood;
    private TextView textViewNote;
    private TextView textViewChallengeBadge;
    private Button buttonDelete;
    private Button buttonShowPath;
    private TextView textViewMediaPath;
    /**
     * Null until setRecord is called, and stays null after setRecord(null), which leaves the
     * delete handler with nothing to do.
     */
    DailyRecord currentRecord;
    OnRecordDeletedListener onRecordDeletedListener;
    StorageUtil storageUtil;
    
    private String currentMediaPath;
    private boolean isVideoMode = false;
    /**
     * Fixed at construction; only the value "timeline" enables the delete and path buttons.
     */
    private String source;

    /**
     * Called after the record has been removed from StorageUtil and before the dialog is
     * dismissed, with the same record object.
     */
    public interface OnRecordDeletedListener {
        void onRecordDeleted(DailyRecord record);
    }

    public RecordDetailDialog(Context context, StorageUtil storageUtil) {
        // With no source, neither the delete button nor the path button is ever shown.
        this(context, storageUtil, null);
    }

    public RecordDetailDialog(Context context, StorageUtil storageUtil, String source) {
        super(context);
        
        // 设置弹窗属性：无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.music_dialog_record_detail_with_challenge);
        
        // 设置弹窗大小和背景
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width is 90% of the screen width in pixels, for example 1080 px becomes (int)
            // 972.0 = 972.
            layoutParams.width = (int)(context.getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setAttributes(layoutParams);
        }

        // View lookups must come first, because setupListeners and setupImageRoundedCorners use
        // the fields they fill.
        initViews();
        setupListeners();
        setupImageRoundedCorners();
        // Assigning after the listeners is enough, because the delete handler reads storageUtil
        // only when it is clicked.
        this.storageUtil = storageUtil;
        this.source = source;
    }

    private void initViews() {
        imageViewPhoto = findViewById(R.id.imageViewPhoto);
        textViewDate = findViewById(R.id.textViewDate);
        textViewMood = findViewById(R.id.textViewMood);
        textViewNote = findViewById(R.id.textViewNote);
        textViewChallengeBadge = findViewById(R.id.textViewChallengeBadge);
        buttonDelete = findViewById(R.id.buttonDelete);
        buttonShowPath = findViewById(R.id.buttonShowPath);
        textViewMediaPath = findViewById(R.id.textViewMediaPath);
        
        // 设置媒体点击事件
        imageViewPhoto.setOnClickListener(v -> {
            onMediaClick();
        });
    }
    
    private void setupListeners() {
        buttonDelete.setOnClickListener(v -> {
            if (currentRecord != null) {
                // Deletion happens only after the user confirms in CustomDialog; "取消" just closes
                // the prompt.
                new CustomDialog(getContext())
                    .setTitle("删除确认")
                    .setMessage("确定要删除这张照片吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The stored record is removed along with its photo or video file.
                            storageUtil.deleteRecordById(currentRecord.getId());
                            if (onRecordDeletedListener != null) {
                                onRecordDeletedListener.onRecordDeleted(currentRecord);
                            }
                            dismiss();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            }
        });
        
        buttonShowPath.setOnClickListener(v -> {
            // Without a media path, tapping the path button does nothing; otherwise each tap
            // toggles between the path text and "查看路径"/"隐藏路径".
            if (currentMediaPath != null && !currentMediaPath.isEmpty()) {
                if (textViewMediaPath.getVisibility() == View.VISIBLE) {
                    // 隐藏路径
                    textViewMediaPath.setVisibility(View.GONE);
                    buttonShowPath.setText("查看路径");
                } else {
                    // 显示路径
                    textViewMediaPath.setText(currentMediaPath);
                    textViewMediaPath.setVisibility(View.VISIBLE);
                    buttonShowPath.setText("隐藏路径");
                }
            }
        });
    }
    
    private void setupImageRoundedCorners() {
        // 设置图片的圆角效果
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Clips the drawn image to the view's outline, which by default comes from its
            // background; the API check is there because the method exists only from Lollipop on.
            imageViewPhoto.setClipToOutline(true);
        }
    }

    public void setRecord(DailyRecord record) {
        this.currentRecord = record;
        // A null record returns early, so views keep what the previous setRecord put in them.
        if (record == null) {
            return;
        }

        // 显示媒体（照片或视频）
        displayMedia(record);

        // 显示日期
        textViewDate.setText(record.getDate());

        // 显示心情
        textViewMood.setText(record.getMood());

        // 显示备注
        String note = record.getNote();
        android.util.Log.d(TAG, "Loading note: '" + note + "'");
        if (note != null && !note.isEmpty()) {
            textViewNote.setText(note);
            android.util.Log.d(TAG, "Note displayed: '" + note + "'");
        } else {
            textViewNote.setText("无备注");
            android.util.Log.d(TAG, "Note is empty, showing '无备注'");
        }
        
        // 检查是否为示例数据（样板照片）
        boolean isSampleData = false;
        String photoPath = record.getPhotoPath();
        if (photoPath != null && photoPath.startsWith("drawable://")) {
            isSampleData = true;
        }
        
        // 根据来源判断是否显示删除按钮
        // 只有从timeline来的记录才显示删除按钮，并且不是样板照片
        if ("timeline".equals(source) && !isSampleData) {
            if (buttonDelete != null) {
                buttonDelete.setVisibility(View.VISIBLE);
            }
        } else {
            if (buttonDelete != null) {
                buttonDelete.setVisibility(View.GONE);
            }
        }
        
        // 根据来源判断是否显示路径按钮
        if ("timeline".equals(source)) {
            if (buttonShowPath != null) {
                buttonShowPath.setVisibility(View.VISIBLE);
            }
        } else {
            if (buttonShowPath != null) {
                buttonShowPath.setVisibility(View.GONE);
            }
        }
        
        // 根据isSampleData显示或隐藏挑战标签
        if (isSampleData) {
            if (textViewChallengeBadge != null) {
                // 为模拟数据设置对应的挑战标签
                String challengeBadge = getBadgeTextForMockRecord(record);
                textViewChallengeBadge.setText(challengeBadge);
                textViewChallengeBadge.setVisibility(View.VISIBLE);
            }
        } else {
            if (textViewChallengeBadge != null) {
                textViewChallengeBadge.setVisibility(View.GONE);
            }
        }
        
        // 重置按钮状态
        if (buttonShowPath != null && buttonShowPath.getVisibility() == View.VISIBLE) {
            buttonShowPath.setText("查看路径");
        }
        if (textViewMediaPath != null) {
            textViewMediaPath.setVisibility(View.GONE);
        }
    }

    /**
     * 显示媒体（照片或视频）
     */
    private void displayMedia(DailyRecord record) {
        String mediaPath = record.getPhotoPath();
        if (mediaPath != null && !mediaPath.isEmpty()) {
            currentMediaPath = mediaPath;
            // 检查是否为视频文件
            isVideoMode = mediaPath.endsWith(".mp4") || mediaPath.contains("/Movies/");
            
            android.util.Log.d(TAG, "Displaying media. Path: " + mediaPath + ", isVideo: " + isVideoMode);
            
            if (isVideoMode) {
                // 显示视频的第一帧作为封面
                displayPhotoOrVideoThumbnail(mediaPath, true);
                // 启用符号式播放按钮
                imageViewPhoto.setShowPlayButton(true);
            } else {
                // 显示照片
                displayPhotoOrVideoThumbnail(mediaPath, false);
                // 隐藏播放按钮
                imageViewPhoto.setShowPlayButton(false);
            }
        } else {
            android.util.Log.d(TAG, "Media path is null or empty");
            currentMediaPath = null;
            isVideoMode = false;
        }
    }

    /**
     * 点击媒体事件处理
     */
    private void onMediaClick() {
        android.util.Log.d(TAG, "Media clicked. isVideoMode: " + isVideoMode + ", currentMediaPath: " + currentMediaPath);
        if (isVideoMode && currentMediaPath != null) {
            // 如果是视频，点击时在VideoPlayerActivity中播放
            try {
                Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
                intent.putExtra("video_path", currentMediaPath);
                // A Dialog's context may not be an Activity, and starting an activity from a
                // non-Activity context without this flag throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error starting video player activity", e);
                // A failed launch is reported in a toast instead of crashing the dialog.
                Toast.makeText(getContext(), "无法播放视频: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // 如果是照片，不响应点击
    }
    
    // 获取模拟记录的对应挑战标签
    private String getBadgeTextForMockRecord(DailyRecord record) {
        // The keywords are checked in this order and the first match wins, so a note containing
        // both "学习打卡" and "和TA" gets "学习打卡".
        String note = record.getNote();
        
        // 根据备注内容判断对应的挑战标签
        if (note != null && !note.isEmpty()) {
            if (note.contains("学习打卡")) {
                return "学习打卡";
            } else if (note.contains("瑜伽练习")) {
                return "瑜伽锻炼";
            } else if (note.contains("和TA")) {
                return "情侣时光";
            } else if (note.contains("美丽自拍")) {
                return "美丽自拍";
            }
        }
        
        // 默认返回保存的挑战名称，未保存时为30天自拍挑战
        SharedPreferences prefs = getContext().getSharedPreferences("challenge_settings", Context.MODE_PRIVATE);
        // Without a matching keyword, the badge is the saved challenge name, or "30天自拍挑战" if none
        // was saved.
        return prefs.getString("challenge_name", "30天自拍挑战");
    }

    /**
     * 设置记录删除监听器
     */
    public void setOnRecordDeletedListener(OnRecordDeletedListener listener) {
        this.onRecordDeletedListener = listener;
    }

    /**
     * 显示照片或视频缩略图
     * @param mediaPath 媒体文件路径
     * @param isVideo 是否为视频文件
     */
    private void displayPhotoOrVideoThumbnail(String mediaPath, boolean isVideo) {
        if (mediaPath == null || mediaPath.isEmpty()) {
            android.util.Log.d(TAG, "Media path is null or empty");
            return;
        }

        try {
            // 检查是否为 drawable 资源
            if (mediaPath.startsWith("drawable://")) {
                // 从 drawable 资源加载图片
                int resourceId = Integer.parseInt(mediaPath.substring("drawable://".length()));
                android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeResource(
                        getContext().getResources(), resourceId);
                if (bitmap != null) {
                    // Only sample images get the "示例打卡" watermark; photos and video frames are
                    // shown unchanged.
                    bitmap = addWatermarkToBitmap(bitmap, "示例打卡");
                    imageViewPhoto.setImageBitmap(bitmap);
                    android.util.Log.d(TAG, "Loaded bitmap from drawable resource: " + resourceId);
                } else {
                    android.util.Log.d(TAG, "Failed to decode bitmap from drawable resource: " + resourceId);
                }
                // Returns here so a resource path never reaches the file-existence check.
                return;
            }

            // 检查文件是否存在
            File mediaFile = new File(mediaPath);
            // A missing file leaves the image view with its previous content and only writes a log
            // entry.
            if (!mediaFile.exists()) {
                android.util.Log.d(TAG, "Media file does not exist: " + mediaPath);
                return;
            }

            android.graphics.Bitmap bitmap = null;
            
            if (isVideo) {
                // 对于视频文件，尝试提取第一帧作为缩略图
                bitmap = extractVideoFrame(mediaPath);
            } else {
                // 对于图片文件，直接解码
                bitmap = android.graphics.BitmapFactory.decodeFile(mediaPath);
            }
            
            if (bitmap != null) {
                imageViewPhoto.setImageBitmap(bitmap);
            } else {
                android.util.Log.d(TAG, "Failed to decode bitmap from file: " + mediaPath);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error loading media: " + mediaPath, e);
        }
    }

    /**
     * 从视频文件中提取第一帧作为缩略图
     * @param videoPath 视频文件路径
     * @return 视频第一帧的bitmap
     */
    private android.graphics.Bitmap extractVideoFrame(String videoPath) {
        android.graphics.Bitmap bitmap = null;
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            // The retriever reads the video directly from the file path; any failure gives a null
            // bitmap, which the caller logs.
            retriever.setDataSource(videoPath);
            // 获取视频的第一帧
            bitmap = retriever.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error extracting frame from video: " + videoPath, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error releasing retriever", e);
            }
        }
        return bitmap;
    }

    /**
     * 给位图添加水印
     * @param src 原始位图
     * @param watermark 水印文本
     * @return 带有水印的新位图
     */
    private android.graphics.Bitmap addWatermarkToBitmap(android.graphics.Bitmap src, String watermark) {
        // 创建一个新的可变位图
        android.graphics.Bitmap mutableBitmap = android.graphics.Bitmap.createBitmap(
                src.getWidth(), src.getHeight(), src.getConfig());
        
        // 创建画布
        android.graphics.Canvas canvas = new android.graphics.Canvas(mutableBitmap);
        
        // 绘制原始位图
        canvas.drawBitmap(src, 0, 0, null);
        
        // 创建画笔
        android.graphics.Paint paint = new android.graphics.Paint();
        // The watermark is drawn on a new bitmap of the same size that first receives a copy of
        // src, so src is left unchanged.
        paint.setColor(android.graphics.Color.WHITE);
        // The text size is the width divided by 15 using integer division, for example 900 px wide
        // gives 60.
        paint.setTextSize(src.getWidth() / 15); // 调整文字大小
        paint.setAlpha(180); // 设置透明度
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true); // 加粗字体
        
        // 计算文字位置
        android.graphics.Rect bounds = new android.graphics.Rect();
        paint.getTextBounds(watermark, 0, watermark.length(), bounds);
        
        // Centres the text: x = (width - textWidth) / 2 and the baseline y = (height + textHeight)
        // / 2, for example 900×600 with text bounds 240×60 gives x = 330 and y = 330.
        int x = (src.getWidth() - bounds.width()) / 2;
        int y = (src.getHeight() + bounds.height()) / 2;
        
        // 绘制水印文字
        canvas.drawText(watermark, x, y, paint);
        
        // The caller shows the returned copy; the decoded source bitmap is not recycled here.
        return mutableBitmap;
    }
}
