package com.yl.musica;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.yl.musica.model.DailyRecord;
import com.yl.musica.utils.StorageUtil;

import java.io.File;

public class RecordDetailActivity extends AppCompatActivity {
    private static final String TAG = "RecordDetailActivity";

    private ImageView imageViewPhoto;
    private VideoView videoView;
    private ImageButton buttonPlay, buttonBack;
    private TextView textViewDate;
    private TextView textViewMood;
    private TextView textViewNote;
    private Button buttonDelete;
    private View mediaContainer;
    /**
     * Set only when loadRecordData finds a record; checkSourceAndShowDeleteButton and deleteRecord
     * read it afterwards.
     */
    private DailyRecord currentRecord;
    
    private String currentMediaPath;
    /**
     * Stays false unless displayMedia sees a non-empty path, so taps and the play button do
     * nothing for records without media.
     */
    private boolean isVideoMode = false;
    private StorageUtil storageUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_activity_record_detail);

        // Created before loadRecordData so that deleteRecord always has a StorageUtil to call.
        storageUtil = new StorageUtil(this);
        // Must run before loadRecordData, which writes into the text and media views these calls
        // look up.
        initViews();
        initToolbar();
        loadRecordData();
    }

    private void initViews() {
        mediaContainer = findViewById(R.id.mediaContainer);
        imageViewPhoto = findViewById(R.id.imageViewPhoto);
        videoView = findViewById(R.id.videoView);
        buttonPlay = findViewById(R.id.buttonPlay);
        buttonDelete = findViewById(R.id.buttonDelete);
        textViewDate = findViewById(R.id.textViewDate);
        textViewMood = findViewById(R.id.textViewMood);
        textViewNote = findViewById(R.id.textViewNote);

        // 设置媒体容器点击事件
        imageViewPhoto.setOnClickListener(v -> onMediaClick());
        videoView.setOnClickListener(v -> onMediaClick());
        buttonPlay.setOnClickListener(v -> playVideo());
        buttonDelete.setOnClickListener(v -> showDeleteConfirmation());
    }

    private void initToolbar() {
        buttonBack = findViewById(R.id.buttonBack);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText("记录详情");

        buttonBack.setOnClickListener(v -> finish());
    }

    private void loadRecordData() {
        // 从Intent中获取传入的记录数据
        DailyRecord record = (DailyRecord) getIntent().getSerializableExtra("record");
        
        // A missing extra makes getSerializableExtra return null, so the same key is tried once
        // more through the extras Bundle.
        if (record == null) {
            // 如果Intent中没有传入记录，从extras中获取
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                record = (DailyRecord) bundle.getSerializable("record");
            }
        }

        if (record != null) {
            currentRecord = record;
            // With an empty or null path, displayMedia changes nothing and the media views keep
            // their layout defaults.
            displayMedia(record);
            textViewDate.setText(record.getDate());
            textViewMood.setText(record.getMood());
            
            // 显示备注，如果为空则显示"无备注"
            String note = record.getNote();
            android.util.Log.d(TAG, "Loading note: '" + note + "'");
            // A null note and an empty note both end in the placeholder text.
            if (note != null && !note.isEmpty()) {
                textViewNote.setText(note);
                android.util.Log.d(TAG, "Note displayed: '" + note + "'");
            } else {
                textViewNote.setText("无备注");
                android.util.Log.d(TAG, "Note is empty, showing '无备注'");
            }
            
            // 检查来源并显示删除按钮
            checkSourceAndShowDeleteButton();
        } else {
            Toast.makeText(this, "无法加载记录数据", Toast.LENGTH_SHORT).show();
            // Without a record the screen closes instead of staying open with empty views.
            finish();
        }
    }

    private void displayMedia(DailyRecord record) {
        String mediaPath = record.getPhotoPath();
        if (mediaPath != null && !mediaPath.isEmpty()) {
            currentMediaPath = mediaPath;
            // 检查是否为视频文件
            isVideoMode = mediaPath.endsWith(".mp4") || mediaPath.contains("/Movies/");
            
            android.util.Log.d(TAG, "Displaying media. Path: " + mediaPath + ", isVideo: " + isVideoMode);
            
            if (isVideoMode) {
                displayVideo(mediaPath);
            } else {
                displayPhoto(mediaPath);
            }
        } else {
            android.util.Log.d(TAG, "Media path is null or empty");
        }
    }

    private void displayPhoto(String photoPath) {
        android.util.Log.d(TAG, "Displaying photo: " + photoPath);
        videoView.setVisibility(View.GONE);
        buttonPlay.setVisibility(View.GONE);
        imageViewPhoto.setVisibility(View.VISIBLE);

        // A missing file or one that fails to decode only writes a log entry, so the image view
        // keeps whatever it showed before.
        File photoFile = new File(photoPath);
        if (photoFile.exists()) {
            try {
                // decodeFile reports an unreadable image by returning null rather than throwing,
                // hence the separate null branch.
                Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
                if (bitmap != null) {
                    imageViewPhoto.setImageBitmap(bitmap);
                } else {
                    android.util.Log.d(TAG, "Failed to decode bitmap from file: " + photoPath);
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error loading photo: " + photoPath, e);
            }
        } else {
            android.util.Log.d(TAG, "Photo file does not exist: " + photoPath);
        }
    }

    private void displayVideo(String videoPath) {
        android.util.Log.d(TAG, "Displaying video: " + videoPath);
        imageViewPhoto.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        // The play button stays visible until onPrepared hides it when playback starts.
        buttonPlay.setVisibility(View.VISIBLE);

        File videoFile = new File(videoPath);
        if (videoFile.exists()) {
            try {
                Uri videoUri = Uri.parse(videoPath);
                videoView.setVideoURI(videoUri);

                // 设置视频准备好时的回调
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        android.util.Log.d(TAG, "Video prepared");
                        mp.setLooping(true);
                        // 当视频准备好时，开始播放
                        videoView.start();
                        // 隐藏播放按钮
                        buttonPlay.setVisibility(View.GONE);
                    }
                });

                // 设置视频播放完成后的回调，显示播放按钮
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        android.util.Log.d(TAG, "Video completed, showing play button");
                        buttonPlay.setVisibility(View.VISIBLE);
                    }
                });

                // 添加错误处理
                videoView.setOnErrorListener((mp, what, extra) -> {
                    android.util.Log.e(TAG, "Video error. what: " + what + ", extra: " + extra);
                    // 如果视频播放失败，显示对应视频照片信息
                    displayPhotoFrame(videoPath);
                    return true;
                });

                videoView.requestFocus();
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error loading video: " + videoPath, e);
                // 如果视频加载失败，显示对应视频照片信息
                displayPhotoFrame(videoPath);
            }
        } else {
            android.util.Log.d(TAG, "Video file does not exist: " + videoPath);
            // 如果视频文件不存在，显示对应视频照片信息
            displayPhotoFrame(videoPath);
        }
    }
    
    private void displayPhotoFrame(String videoPath) {
        android.util.Log.d(TAG, "Displaying video frame for: " + videoPath);
        
        // 构造对应的照片路径
        String photoPath = videoPath.replace(".mp4", ".jpg");
        File photoFile = new File(photoPath);
        
        if (photoFile.exists()) {
            // 显示照片
            displayPhoto(photoPath);
        } else {
            // 如果对应的照片也不存在，隐藏视频和播放按钮，只保留图片视图
            imageViewPhoto.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            buttonPlay.setVisibility(View.GONE);
        }
    }

    private void onMediaClick() {
        android.util.Log.d(TAG, "Media clicked. isVideoMode: " + isVideoMode + ", currentMediaPath: " + currentMediaPath);
        // Photos ignore taps; only a video with a known path opens the full-screen player.
        if (isVideoMode && currentMediaPath != null) {
            // 如果是视频，点击时全屏播放
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("video_path", currentMediaPath);
            startActivity(intent);
        }
        // 如果是照片，不响应点击
    }

    private void toggleVideoPlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            buttonPlay.setVisibility(View.VISIBLE);
        } else {
            videoView.start();
            buttonPlay.setVisibility(View.GONE);
        }
    }

    private void playVideo() {
        // Starts the VideoView inline; the URI was set earlier by displayVideo.
        if (isVideoMode && currentMediaPath != null) {
            buttonPlay.setVisibility(View.GONE);
            if (!videoView.isPlaying()) {
                videoView.start();
            }
        }
    }
    
    private void checkSourceAndShowDeleteButton() {
        // 检查是否从timeline来的
        String action = getIntent().getAction();
        String source = getIntent().getStringExtra("source");
        
        android.util.Log.d(TAG, "Checking source. Action: " + action + ", Source: " + source);
        
        // 只有从timeline来的记录才显示删除按钮
        // 检查是否为示例数据（样板照片）
        boolean isSampleData = false;
        String photoPath = currentRecord.getPhotoPath();
        if (photoPath != null && photoPath.startsWith("drawable://")) {
            isSampleData = true;
        }
        
        // 只有从timeline来且不是样板照片的记录才显示删除按钮
        if ("timeline".equals(source) && !isSampleData) {
            buttonDelete.setVisibility(View.VISIBLE);
        } else {
            buttonDelete.setVisibility(View.GONE);
        }
    }
    
    private void showDeleteConfirmation() {
        new CustomDialog(this)
            .setTitle("确认删除")
            .setMessage("确定要删除这条记录吗？")
            .setPositiveButton("删除", (dialog, which) -> {
                deleteRecord();
            })
            .setNegativeButton("取消", null)
            .show();
    }
    
    /**
     * The stored record is removed first and the files after it; an exception from any step shows
     * a toast and keeps the screen open.
     */
    private void deleteRecord() {
        if (currentRecord != null) {
            try {
                // 从存储中删除记录
                storageUtil.deleteRecordById(currentRecord.getId());
                
                // 删除本地文件
                String mediaPath = currentRecord.getPhotoPath();
                if (mediaPath != null && !mediaPath.isEmpty()) {
                    File mediaFile = new File(mediaPath);
                    if (mediaFile.exists()) {
                        // The boolean returned by File.delete is not checked, so a file that
                        // cannot be removed does not stop the rest.
                        mediaFile.delete();
                    }
                    
                    // 如果是视频文件，也删除对应的照片
                    if (mediaPath.endsWith(".mp4")) {
                        String photoPath = mediaPath.replace(".mp4", ".jpg");
                        File photoFile = new File(photoPath);
                        if (photoFile.exists()) {
                            photoFile.delete();
                        }
                    }
                }
                
                Toast.makeText(this, "记录已删除", Toast.LENGTH_SHORT).show();
                
                // Closes the screen once deletion is done.
                finish();
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error deleting record", e);
                Toast.makeText(this, "删除失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 当Activity暂停时，暂停视频播放
        if (videoView != null && videoView.isPlaying()) {
            android.util.Log.d(TAG, "Pausing video playback");
            videoView.pause();
            // 显示播放按钮
            buttonPlay.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // 当Activity恢复时，如果是视频模式，显示播放按钮（除非正在播放）
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            android.util.Log.d(TAG, "Showing play button on resume");
            if (!videoView.isPlaying()) {
                buttonPlay.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放视频资源
        if (videoView != null) {
            // Stops playback and releases the player held by the VideoView when the screen is
            // destroyed.
            videoView.stopPlayback();
        }
    }
}
