/*
 * Extracts a poster frame from a local video file with MediaMetadataRetriever, returning null
 * instead of throwing when the path is empty, the file is missing or it cannot be read.
 */
package com.yl.musica.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;

/**
 * 视频工具类，提供视频相关的工具方法
 */
public class VideoUtils {
    private static final String TAG = "VideoUtils";
    
    /**
     * 从视频文件中获取第一帧图像
     * @param videoPath 视频文件路径
     * @return 第一帧的Bitmap，如果获取失败则返回null
     */
    public static Bitmap getFirstFrameFromVideo(String videoPath) {
        if (videoPath == null || videoPath.isEmpty()) {
            Log.e(TAG, "Video path is null or empty");
            return null;
        }
        
        File videoFile = new File(videoPath);
        if (!videoFile.exists()) {
            Log.e(TAG, "Video file does not exist: " + videoPath);
            return null;
        }
        
        // A new retriever is created per call and released in finally, on success, on error and
        // after the return inside the try.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // 获取第一帧（时间为0微秒）
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            Log.e(TAG, "Error extracting frame from video: " + videoPath, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing MediaMetadataRetriever", e);
            }
        }
    }
}
