/*
 * Plays a local video file, passed in the "video_path" extra, full screen and in a loop until the
 * user closes it. onCreate reads the path and wires the close button, then loadVideo checks the
 * path and sets up the VideoView with a media controller and listeners. A missing path, or a path
 * to a file that does not exist, finishes the activity at once. The lifecycle methods pause
 * playback in onPause, start it again where it stopped in onResume and stop playback in onDestroy.
 */
package com.yl.musica;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * 视频播放页面
 */
public class VideoPlayerActivity extends AppCompatActivity {
    private static final String TAG = "VideoPlayerActivity";
    private VideoView videoView;
    private ImageButton buttonClose;
    private String videoPath;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_activity_video_player);
        
        initViews();
        loadVideo();
    }
    
    private void initViews() {
        videoView = findViewById(R.id.videoView);
        buttonClose = findViewById(R.id.buttonClose);
        
        // May be null when the extra is absent. loadVideo handles that case.
        videoPath = getIntent().getStringExtra("video_path");
        
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private void loadVideo() {
        // The return keeps the rest of setup from running after finish() has been requested.
        if (videoPath == null || videoPath.isEmpty()) {
            Log.e(TAG, "Video path is null or empty");
            finish();
            return;
        }
        
        File videoFile = new File(videoPath);
        if (!videoFile.exists()) {
            Log.e(TAG, "Video file does not exist: " + videoPath);
            finish();
            return;
        }
        
        try {
            // 设置视频源
            videoView.setVideoURI(Uri.parse(videoPath));
            
            // 添加媒体控制器
            MediaController mediaController = new MediaController(this);
            // The controller positions its playback bar relative to the video view.
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            
            // 设置准备监听器
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Playback starts only once the video is prepared, so nothing calls start()
                    // earlier.
                    Log.d(TAG, "Video prepared");
                    // 视频准备就绪，开始播放
                    videoView.start();
                }
            });
            
            // 设置完成监听器
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Starting again on completion makes the video loop until the activity closes.
                    Log.d(TAG, "Video completed");
                    // 视频播放完毕，重新开始
                    videoView.start();
                }
            });
            
            // 设置错误监听器
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.e(TAG, "Video error. what: " + what + ", extra: " + extra);
                    // Returning false reports the error as not handled, leaving VideoView's
                    // default error handling in place.
                    return false;
                }
            });
            
            // 请求焦点
            videoView.requestFocus();
            
        } catch (Exception e) {
            Log.e(TAG, "Error loading video: " + videoPath, e);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only while playing, so an already paused or unprepared view is left alone.
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start as well as on return, and starts playback whenever it is not
        // active: from the paused position, or once the video is prepared.
        if (!videoView.isPlaying()) {
            videoView.start();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the activity is destroyed.
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}
