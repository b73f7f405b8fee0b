/*
 * Runs a screen where the user takes a photo or a short video with the system camera, previews it
 * with a timestamp watermark, picks a mood and a note, and saves a DailyRecord through
 * StorageUtil. Capture goes from showCaptureOptions through a permission request to
 * dispatchTakePictureIntent or dispatchTakeVideoIntent. Those create the target file, store its
 * path in pendingCapturePath, and hand a FileProvider URI to the camera app. On success
 * onActivityResult moves that path to currentPhotoPath or currentVideoPath, sets isVideoMode, and
 * either watermarks the photo directly or saves the video's first frame as a JPEG and watermarks
 * that, leaving the result in capturedBitmap and setting isPhotoTaken. A cancelled capture's empty
 * file is deleted and the last capture stays.
 * saveRecord reads isVideoMode to decide whether to re-encode capturedBitmap into a new photo file
 * or keep the video file, hashes that file with MD5, stores the record and sends the
 * UPDATE_BARRAGE and UPDATE_TIMELINE local broadcasts. The project name comes from the intent
 * extra when it is present and non-empty, otherwise from the challenge_name preference.
 */
package com.yl.musica;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.base.mclibrary.dialog.BottomSelectDialog;
import com.yl.musica.model.DailyRecord;
import com.yl.musica.utils.StorageUtil;
import com.yl.vlibrary.ad.Ad_Feed_Utils;
import com.yl.vlibrary.ad.Ad_Screen_Utils;
import com.yl.vlibrary.app.LConstant;
import com.yl.vlibrary.utils.PermissionManager;
import com.yl.vlibrary.utils.TitleBarUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Capture state lives in plain fields that this class never writes to a saved instance state, so
 * it lasts only as long as this activity instance does.
 */
public class CaptureActivity extends AppCompatActivity {

    /**
     * The request codes let onActivityResult tell a photo result (1) from a video result (2); 100
     * is only passed to ActivityCompat.requestPermissions in dispatchTakePictureIntent.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_VIDEO_CAPTURE = 2;
    private static final int REQUEST_CAMERA_PERMISSION = 100;

    private ImageView imageViewPhoto;
    private Button buttonCaptureBottom, buttonSave;
    private Spinner spinnerMood;
    private EditText editTextNote;
    private TextView textViewChallengeName;

    /**
     * Set by createImageFile before the camera launches. In video mode extractFirstFrameFromVideo
     * overwrites it with the path of the extracted frame JPEG, so there it points at the preview
     * frame rather than at the video.
     */
    private String currentPhotoPath;
    private String currentVideoPath; // 视频路径
    /**
     * Holds the downsampled, watermarked preview. In photo mode saveRecord writes this bitmap
     * rather than the camera's full-size file, so the saved JPEG has the preview's reduced size.
     */
    private Bitmap capturedBitmap;
    /**
     * Kept in step with spinnerMood by its selection listener; this initial value is the same
     * string that onNothingSelected falls back to.
     */
    private String selectedMood = "开心"; // 默认心情
    private StorageUtil storageUtil;
    private ImageButton buttonBack;
    private FrameLayout mFeedContainer;
    /**
     * Null or empty means no project was passed; every method that needs a project name then falls
     * back to the challenge_name preference.
     */
    private String projectNameFromIntent = null;
    
    // 标志位：是否已经拍摄了照片
    private boolean isPhotoTaken = false;
    // 标志位：是否是录像模式
    private boolean isVideoMode = false;
    // 相机正在写入的文件，拍摄成功后才成为当前路径
    private String pendingCapturePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the intent extra is read before initViews so the title can prefer it
        // over the stored name, and storageUtil exists before any listener that saves or looks up
        // records can fire.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_activity_capture);
        
        TitleBarUtils.hideTitle(false,this);

        // 初始化StorageUtil
        storageUtil = new StorageUtil(this);
        mFeedContainer = findViewById(R.id.m_feed_container);

        // 获取传入的项目名称
        projectNameFromIntent = getIntent().getStringExtra("project_name");

        // Initialize views
        initViews();

        // Initialize toolbar
        initToolbar();

        // Initialize mood spinner
        initMoodSpinner();

        // Setup listeners
        setupListeners();


        // 初始化广告
        new Ad_Screen_Utils().init(this);

        // The "Capture" tag passed here is the same tag that onDestroy cancels.
        new Ad_Feed_Utils().show_ad(this, mFeedContainer, "Capture");
    }

    /**
     * The stored challenge name is shown first and then replaced by the intent's project name, so
     * the intent value is displayed whenever it is non-empty.
     */
    private void initViews() {
        imageViewPhoto = findViewById(R.id.imageViewPhoto);
        buttonCaptureBottom = findViewById(R.id.buttonCaptureBottom);
        buttonSave = findViewById(R.id.buttonSave);
        spinnerMood = findViewById(R.id.spinnerMood);
        editTextNote = findViewById(R.id.editTextNote);
        textViewChallengeName = findViewById(R.id.textViewChallengeName);
        buttonBack = findViewById(R.id.buttonBack);
        
        // 加载保存的项目名称
        loadChallengeName();
        
        // 如果有传入的项目名称，则使用传入的名称
        if (projectNameFromIntent != null && !projectNameFromIntent.isEmpty()) {
            textViewChallengeName.setText(projectNameFromIntent);
        }

        // Set content descriptions for accessibility
        imageViewPhoto.setContentDescription("点击拍照或查看照片");

    }

    /**
     * buttonBack is looked up again here even though initViews already did it. Back simply
     * finishes without saving anything. The set-days button is checked for null because the layout
     * may not contain it.
     */
    private void initToolbar() {
        // Find toolbar views
        buttonBack = findViewById(R.id.buttonBack);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        ImageButton buttonSetDays = findViewById(R.id.buttonSetDays);
        toolbarTitle.setText("拍照记录");

        // Back button
        buttonBack.setOnClickListener(v -> {
            // Return to main activity
            finish();
        });
        
        // Set days button
        if (buttonSetDays != null) {
            buttonSetDays.setOnClickListener(v -> showSetDaysDialog());
        }
    }

    /**
     * The entries come from R.array.moods_array, and the selection listener reads the same array
     * by position, so the adapter and the listener must keep using the same resource.
     */
    private void initMoodSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.moods_array, R.layout.base_simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.base_simple_spinner_dropdown_item);
        spinnerMood.setAdapter(adapter);

        // Set default selection
        spinnerMood.setSelection(0);
    }

    /**
     * The preview image acts as a second capture button until a result has been processed; after
     * that it opens the record detail view instead.
     */
    private void setupListeners() {
        buttonCaptureBottom.setOnClickListener(v -> showCaptureOptions());
        buttonSave.setOnClickListener(v -> saveRecord());
        
        // 已拍摄时点击查看完整的照片，否则打开拍摄选项
        imageViewPhoto.setOnClickListener(v -> {
            if (isPhotoTaken) {
                showFullImage();
            } else {
                showCaptureOptions();
            }
        });

        spinnerMood.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The array is fetched again on each selection, and position indexes the same
                // array the adapter was built from, so the mood string always matches the
                // displayed entry.
                String[] moods = getResources().getStringArray(R.array.moods_array);
                selectedMood = moods[position];
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                selectedMood = "开心"; // 默认值
            }
        });
    }

    /**
     * 显示完整的照片
     */
    private void showFullImage() {
        // The check passes when either path is set, but the path used for the lookup and for
        // display still follows isVideoMode.
        if ((currentPhotoPath != null && !currentPhotoPath.isEmpty()) || (currentVideoPath != null && !currentVideoPath.isEmpty())) {
            // 获取当前日期
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            // 获取当前备注
            String currentNote = editTextNote.getText().toString().trim();
            Log.d("CaptureActivity", "Checking for existing record with note: '" + currentNote + "'");
            
            // 尝试查找今天是否已经存在相同媒体路径的记录
            DailyRecord existingRecord = null;
            try {
                // Only today's records are searched. A match is a record whose stored path equals
                // the current media path; note and mood are ignored, and the first hit wins.
                List<DailyRecord> records = storageUtil.getRecordsByDate(today);
                Log.d("CaptureActivity", "Found " + records.size() + " records for today");
                for (DailyRecord record : records) {
                    // 只比较媒体文件路径
                    if (record.getPhotoPath() != null && record.getPhotoPath().equals(isVideoMode ? currentVideoPath : currentPhotoPath)) {
                        existingRecord = record;
                        Log.d("CaptureActivity", "Found existing record with same media path");
                        break;
                    }
                }
            } catch (Exception e) {
                // 如果出现异常，继续使用新记录
                Log.e("CaptureActivity", "Error retrieving existing record", e);
            }
            
            // Any exception in the lookup above is only logged and treated as "no match", so the
            // dialog still opens with a temporary record.
            RecordDetailDialog dialog = new RecordDetailDialog(this, storageUtil);
            
            if (existingRecord != null) {
                // 如果记录已存在，直接使用它，注意不要修改备注
                Log.d("CaptureActivity", "Using existing record with note: '" + existingRecord.getNote() + "'");
                dialog.setRecord(existingRecord);
            } else {
                // 如果记录不存在，创建一个新的临时记录用于显示
                Log.d("CaptureActivity", "Creating temporary record with note: '" + currentNote + "'");
                // The temporary record is built from the unsaved screen state, with the current
                // time and an empty MD5. It is only shown in the dialog and is never stored here.
                DailyRecord tempRecord = new DailyRecord(
                        today,
                        isVideoMode ? currentVideoPath : currentPhotoPath,
                        selectedMood,
                        currentNote,
                        System.currentTimeMillis(),
                        ""
                );
                // In video mode the temporary record's project name is the VIDEO_MODE marker
                // rather than the real project, and that is what RecordDetailDialog receives.
                if (isVideoMode) {
                    tempRecord.setProjectName("VIDEO_MODE");
                }
                dialog.setRecord(tempRecord);
            }
            dialog.show();
        } else {
            Toast.makeText(this, "请先拍摄照片或视频", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示拍摄选项（拍照或录像）
     */
    private void showCaptureOptions() {
        // 使用BottomSelectDialog选择拍照或录像
        BottomSelectDialog dialog = new BottomSelectDialog(this, Arrays.asList("拍照", "录像"), new BottomSelectDialog.OnSelectListener() {
            @Override
            public void onSelect(int index) {
                // Index 0 is the photo option and any other index is the video option. Both first
                // ask for CAMERA through PermissionManager, and a denial does nothing.
                if(index==0){
                    PermissionManager.requestPermission(Manifest.permission.CAMERA,
                            "拍照功能需要调用您的相机，请同意相机权限",
                            new PermissionManager.PermissionCallBack() {
                                @Override
                                public void onGranted() {
                                    dispatchTakePictureIntent();
                                }

                                @Override
                                public void onDenied() {

                                }
                            });

                }else {
                    PermissionManager.requestPermission(Manifest.permission.CAMERA,
                            "拍照功能需要调用您的相机，请同意相机权限",
                            new PermissionManager.PermissionCallBack() {
                                @Override
                                public void onGranted() {
                                    dispatchTakeVideoIntent();
                                }

                                @Override
                                public void onDenied() {

                                }
                            });


                }

            }
        });
        
        dialog.show();
    }

    /**
     * 启动拍照意图（拍照功能）
     */
    private void dispatchTakePictureIntent() {
        // 检查相机权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) 
                != PackageManager.PERMISSION_GRANTED) {
            // If CAMERA is still not granted, this falls back to a direct system request and
            // returns; the user has to tap capture again after granting.
            ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
        // Ensure there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // createImageFile also assigns pendingCapturePath as a side effect, which is how
            // onActivityResult later finds the image.
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(this, "创建图片文件失败", Toast.LENGTH_SHORT).show();
                return;
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus ".provider", which has to match a
                // FileProvider authority declared for the app. The camera app writes the full-size
                // image to this URI rather than returning it in the result intent.
                Uri photoURI = FileProvider.getUriForFile(this,
                        getPackageName() + ".provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        } else {
            Toast.makeText(this, "设备不支持拍照功能", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 启动录像意图（录像功能）
     */
    private void dispatchTakeVideoIntent() {
        // Video capture needs the store-write permission from LConstant on top of CAMERA. The
        // camera intent is only built inside this second onGranted callback.
        PermissionManager.requestPermission(LConstant.getStoreWritePermission(),
                "拍照功能需要保存视频到您的本地存储，请同意存储权限",
                new PermissionManager.PermissionCallBack() {
                    @Override
                    public void onGranted() {
                        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                        // Ensure there's a camera activity to handle the intent
                        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                            // Create the File where the video should go
                            File videoFile = null;
                            try {
                                videoFile = createVideoFile();
                            } catch (IOException ex) {
                                // Error occurred while creating the File
                                Toast.makeText(CaptureActivity.this, "创建视频文件失败", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Continue only if the File was successfully created
                            if (videoFile != null) {
                                Uri videoURI = FileProvider.getUriForFile(CaptureActivity.this,
                                        getPackageName() + ".provider",
                                        videoFile);
                                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
                                // EXTRA_DURATION_LIMIT is given in seconds, so the recording is
                                // requested to stop at 10 seconds; whether the limit is honoured
                                // is up to the camera app.
                                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10); // 最长录制10秒
                                startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
                            }
                        } else {
                            Toast.makeText(CaptureActivity.this, "设备不支持录像功能", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onDenied() {

                    }
                });

    }

    /**
     * The project name is made file-safe by keeping ASCII letters, digits and the CJK ideograph
     * range U+4E00–U+9FA5 and turning every other character into "_". For example, "a b!" becomes
     * "a_b_". File.createTempFile inserts a generated string between the prefix and ".jpg", so two
     * captures in the same second still get distinct files. Any failure is rethrown as an
     * IOException, which the caller shows as a toast.
     */
    private File createImageFile() throws IOException {
        // 创建图片文件
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String challengeName = (projectNameFromIntent != null && !projectNameFromIntent.isEmpty()) ? 
                    projectNameFromIntent : getSharedPreferences("challenge_settings", MODE_PRIVATE).getString("challenge_name", "30天自拍挑战");
            String imageFileName = "photo_" + timeStamp + "_" + challengeName.replaceAll("[^a-zA-Z0-9\u4e00-\u9fa5]", "_");
            
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            
            // 确保存储目录存在
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            // 记录图片路径
            pendingCapturePath = image.getAbsolutePath();
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("创建图片文件失败: " + e.getMessage());
        }
    }

    /**
     * This mirrors createImageFile, but uses the Movies directory, a "video_" prefix and an ".mp4"
     * suffix. extractFirstFrameFromVideo relies on that ".mp4" ending to derive the frame's ".jpg"
     * path.
     */
    private File createVideoFile() throws IOException {
        // 创建视频文件
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String challengeName = (projectNameFromIntent != null && !projectNameFromIntent.isEmpty()) ? 
                    projectNameFromIntent : getSharedPreferences("challenge_settings", MODE_PRIVATE).getString("challenge_name", "30天自拍挑战");
            String videoFileName = "video_" + timeStamp + "_" + challengeName.replaceAll("[^a-zA-Z0-9\u4e00-\u9fa5]", "_");
            
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            
            // 确保存储目录存在
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            
            File video = File.createTempFile(
                    videoFileName,  /* prefix */
                    ".mp4",         /* suffix */
                    storageDir      /* directory */
            );

            // 记录视频路径
            pendingCapturePath = video.getAbsolutePath();
            return video;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("创建视频文件失败: " + e.getMessage());
        }
    }

    /**
     * On RESULT_OK the pending file becomes the current capture. On a cancel it is deleted, and the
     * mode and paths of the last successful capture stay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // isPhotoTaken is set whenever the helper below throws nothing. The helpers report a
            // missing file with a toast and return normally, so the flag can be set even when no
            // preview was shown.
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                isVideoMode = false; // 设置为拍照模式
                currentPhotoPath = pendingCapturePath;
                // 处理拍照结果
                try {
                    // 添加水印
                    addWatermarkToImage();
                    
                    // 设置已拍摄标志位
                    isPhotoTaken = true;
                    
                    // 保持采集按钮可见
                    buttonCaptureBottom.setVisibility(View.VISIBLE);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "处理图片时发生错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQUEST_VIDEO_CAPTURE) {
                isVideoMode = true; // 设置为录像模式
                currentVideoPath = pendingCapturePath;
                // 处理录像结果 - 提取视频第一帧作为展示图
                try {
                    // 提取第一帧作为图片展示
                    extractFirstFrameFromVideo();
                    
                    // 设置已拍摄标志位
                    isPhotoTaken = true;
                    
                    // 保持采集按钮可见
                    buttonCaptureBottom.setVisibility(View.VISIBLE);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "处理视频时发生错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (pendingCapturePath != null) {
            // 取消拍摄：删除相机未写入的空文件
            new File(pendingCapturePath).delete();
        }
    }

    /**
     * Takes the sync frame nearest to time 0, writes it as a JPEG at quality 90 next to the video,
     * and then reuses the photo watermark path to display it.
     */
    private void extractFirstFrameFromVideo() {
        if (currentVideoPath == null || currentVideoPath.isEmpty()) {
            Toast.makeText(this, "视频路径无效", Toast.LENGTH_SHORT).show();
            return;
        }
        
        File videoFile = new File(currentVideoPath);
        if (!videoFile.exists()) {
            Toast.makeText(this, "视频文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(currentVideoPath);
            // 获取第一帧
            Bitmap firstFrame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            
            if (firstFrame != null) {
                // 将第一帧保存为图片文件
                String imagePath = currentVideoPath.replace(".mp4", ".jpg");
                // 更新currentPhotoPath以便添加水印
                currentPhotoPath = imagePath;
                try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                    firstFrame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                }
                
                // 加载并显示第一帧图像
                addWatermarkToImage();
            } else {
                Toast.makeText(this, "无法提取视频第一帧", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "提取视频帧时发生错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses a two-pass decode: the first pass, with inJustDecodeBounds, reads only the image
     * dimensions, which calculateInSampleSize turns into a power-of-two shrink factor for the
     * second, real decode.
     */
    private void addWatermarkToImage() {
        // 加载图片
        if (currentPhotoPath == null || currentPhotoPath.isEmpty()) {
            Toast.makeText(this, "图片路径无效", Toast.LENGTH_SHORT).show();
            return;
        }
        
        File imageFile = new File(currentPhotoPath);
        if (!imageFile.exists()) {
            Toast.makeText(this, "图片文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentPhotoPath, options);
        
        // 按300x300的目标尺寸计算缩放比例
        options.inSampleSize = calculateInSampleSize(options, 300, 300);
        options.inJustDecodeBounds = false;
        
        capturedBitmap = BitmapFactory.decodeFile(currentPhotoPath, options);
        
        if (capturedBitmap == null) {
            Toast.makeText(this, "无法加载图片", Toast.LENGTH_SHORT).show();
            return;
        }

        // Add timestamp watermark
        Bitmap watermarkedBitmap = addTimestampWatermark(capturedBitmap);

        // Display the watermarked image
        imageViewPhoto.setImageBitmap(watermarkedBitmap);
        // From here on capturedBitmap is the watermarked copy: saveRecord writes it in photo mode
        // and onDestroy recycles it.
        capturedBitmap = watermarkedBitmap; // 更新为带水印的图片
    }

    /**
     * Doubles the factor while both halved dimensions, divided by it, stay at or above the target
     * size. Example for 4000x3000 with a 300x300 target: the halves are 2000 and 1500, and the
     * factor goes 1→2→4→8. It stops at 8 because 1500/8=187 is below 300. The result decodes to
     * about 500x375. An image already within 300x300 gets 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 原始图片尺寸
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // 计算最大的inSampleSize值，该值是2的幂，并且保持高度和宽度都大于请求的高度和宽度
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Stamps the time of processing, not the capture time. Example for a 500x375 preview:
     * 375/25=15 is raised to the 20 px minimum, so the margin is 10. The text's baseline region
     * ends 10 px above the bottom and its right edge sits 10 px from the right, on a dark box
     * (alpha 180) padded by 5 px.
     */
    private Bitmap addTimestampWatermark(Bitmap bitmap) {
        // Get current date and time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String timestamp = sdf.format(new Date());

        // Create a mutable copy of the bitmap
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        
        Canvas canvas = new Canvas(mutableBitmap);

        // Create paint for text
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // 根据图片尺寸调整文字大小
        int textSize = Math.max(20, Math.min(mutableBitmap.getWidth(), mutableBitmap.getHeight()) / 25);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setShadowLayer(3f, 2f, 2f, Color.BLACK);

        // Measure text bounds
        Rect bounds = new Rect();
        paint.getTextBounds(timestamp, 0, timestamp.length(), bounds);

        // Position for watermark (bottom right with some padding)
        int margin = textSize / 2;
        int x = mutableBitmap.getWidth() - bounds.width() - margin;
        int y = mutableBitmap.getHeight() - margin;

        // Add a semi-transparent background for better readability
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.argb(180, 0, 0, 0));
        backgroundPaint.setAntiAlias(true);
        
        Rect backgroundRect = new Rect(
            x - margin / 2,
            y - bounds.height() - margin / 2,
            x + bounds.width() + margin / 2,
            y + margin / 2
        );
        
        canvas.drawRect(backgroundRect, backgroundPaint);

        // Draw text
        canvas.drawText(timestamp, x, y - 5, paint);

        return mutableBitmap;
    }

    private void saveRecord() {
        try {
            // Check if we have a photo or video
            if (capturedBitmap == null && !isVideoMode) {
                Toast.makeText(this, "请先拍摄照片", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 检查文件路径是否有效
            if (!isVideoMode && (currentPhotoPath == null || currentPhotoPath.isEmpty())) {
                Toast.makeText(this, "图片路径无效", Toast.LENGTH_SHORT).show();
                return;
            }
            
            if (isVideoMode && (currentVideoPath == null || currentVideoPath.isEmpty())) {
                Toast.makeText(this, "视频路径无效", Toast.LENGTH_SHORT).show();
                return;
            }

            // Save the challenge name
            saveChallengeName();

            // Get the note
            String note = editTextNote.getText().toString().trim();

            // 获取当前项目名称用于文件命名
            String projectName = projectNameFromIntent;
            if (projectName == null || projectName.isEmpty()) {
                SharedPreferences prefs = getSharedPreferences("challenge_settings", MODE_PRIVATE);
                projectName = prefs.getString("challenge_name", "30天自拍挑战");
            }

            // Create new record with current file path
            String finalFilePath;
            
            // 如果是录像模式，直接使用录像文件路径
            if (isVideoMode) {
                finalFilePath = currentVideoPath;
            } else {
                // 为了确保文件名能正确显示项目名称和时间，我们需要创建一个新的文件名
                File currentFile = new File(currentPhotoPath);
                
                // Generate filename with Timestamp_ProjectName format
                String fileDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String safeProjectName = projectName.replaceAll("[^a-zA-Z0-9\u4e00-\u9fa5]", "_");
                String imageFileName = "photo_" + timeStamp + "_" + safeProjectName + ".jpg";
                
                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File newFile = new File(storageDir, imageFileName);
                finalFilePath = newFile.getAbsolutePath();
                
                // 确保目标文件不存在
                if (newFile.exists()) {
                    newFile.delete();
                }

                // 确保存储目录存在
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }

                // 将图片保存到新文件中
                try (FileOutputStream fos = new FileOutputStream(finalFilePath)) {
                    capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                }
                
                // Delete the old file if it's different
                if (!currentFile.getAbsolutePath().equals(finalFilePath) && currentFile.exists()) {
                    currentFile.delete();
                }
                
                // Make sure the new file exists before proceeding
                if (!new File(finalFilePath).exists()) {
                    throw new IOException("图片保存失败: " + finalFilePath);
                }
            }

            // Calculate MD5 for the file
            String md5 = calculateMD5(new File(finalFilePath));

            // Generate date string
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

            // Create new record
            DailyRecord record = new DailyRecord(
                date,
                finalFilePath,
                selectedMood,
                note,
                System.currentTimeMillis(),
                md5
            );
            record.setProjectName(projectName); // 设置项目名称

            Log.d("CaptureActivity", "Saving record with path: " + record.getPhotoPath());
            Log.d("CaptureActivity", "Record details - Date: " + record.getDate() + 
                  ", Mood: " + record.getMood() + ", Note: " + record.getNote());

            // Save the record
            storageUtil.saveRecord(record);
            
            Log.d("CaptureActivity", "Record saved successfully");
            
            // Notify other activities about the update
            Log.d("CaptureActivity", "Sending UPDATE_BARRAGE broadcast");
            // The broadcasts are sent only after the record is stored, so receivers that reload on
            // UPDATE_BARRAGE or UPDATE_TIMELINE see the new record. LocalBroadcastManager delivers
            // them only within this app.
            Intent barrageUpdateIntent = new Intent("UPDATE_BARRAGE");
            LocalBroadcastManager.getInstance(this).sendBroadcast(barrageUpdateIntent);
            
            Log.d("CaptureActivity", "Sending UPDATE_TIMELINE broadcast");
            Intent timelineUpdateIntent = new Intent("UPDATE_TIMELINE");
            LocalBroadcastManager.getInstance(this).sendBroadcast(timelineUpdateIntent);

            Toast.makeText(this, "记录保存成功", Toast.LENGTH_SHORT).show();
            
            // Return to previous activity
            Log.d("CaptureActivity", "Finishing activity");
            // The activity finishes only on success. Any exception above skips this, shows the
            // error and leaves the screen open, so the user can retry.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Streams the file in 1024-byte chunks into the digest, then renders each of the 16 digest
     * bytes as two lowercase hex digits, giving a 32-character string. %02x formats a negative
     * byte as its unsigned value, so -1 becomes "ff". Any failure yields an empty string.
     */
    private String calculateMD5(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    md.update(buffer, 0, bytesRead);
                }
            }

            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * When challenge_name has never been stored, the built-in default name is shown.
     */
    private void loadChallengeName() {
        try {
            SharedPreferences prefs = getSharedPreferences("challenge_settings", MODE_PRIVATE);
            String challengeName = prefs.getString("challenge_name", "30天自拍挑战");
            if (textViewChallengeName != null) {
                textViewChallengeName.setText(challengeName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A blank title is not written, so the previously stored name is kept.
     */
    private void saveChallengeName() {
        try {
            if (textViewChallengeName != null) {
                String challengeName = textViewChallengeName.getText().toString().trim();
                if (!challengeName.isEmpty()) {
                    SharedPreferences prefs = getSharedPreferences("challenge_settings", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("challenge_name", challengeName);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 如果保存失败，不抛出异常
        }
    }

    // 显示设置天数对话框
    private void showSetDaysDialog() {
        try {
            // Create custom dialog view
            View dialogView = getLayoutInflater().inflate(R.layout.music_dialog_set_days, null);
            Spinner spinnerChallengeDays = dialogView.findViewById(R.id.spinnerChallengeDays);

            // Create options list
            String[] daysOptions = {"无", "7天", "14天", "21天", "30天", "60天", "90天", "100天", "365天"};
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, daysOptions);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerChallengeDays.setAdapter(adapter);

            // Get current challenge days setting for current project
            String projectName = getCurrentProjectName();
            // Day limits are stored per project in a preferences file named
            // project_days_<project>, under key total_days; the default is 30, and 0 means no
            // limit.
            SharedPreferences prefs = getSharedPreferences("project_days_" + projectName, MODE_PRIVATE);
            int currentDays = prefs.getInt("total_days", 30);

            // Set current selection
            int selectedIndex = 4; // Default to 30 days
            // The stored number is mapped back to a list entry by stripping non-digits from each
            // label. For example, a stored 14 matches "14天" at index 2. A value missing from the
            // list, such as 45, keeps the default index 4, which is the 30-day entry.
            if (currentDays == 0) {
                selectedIndex = 0; // No limit
            } else {
                for (int i = 1; i < daysOptions.length; i++) {
                    String dayStr = daysOptions[i].replaceAll("[^0-9]", "");
                    if (!dayStr.isEmpty() && Integer.parseInt(dayStr) == currentDays) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            spinnerChallengeDays.setSelection(selectedIndex);

            // Create custom dialog
            CustomDialog customDialog = new CustomDialog(this);
            customDialog.setView(dialogView);

            // Set click listener for cancel button
            dialogView.findViewById(R.id.buttonCancel).setOnClickListener(v -> customDialog.dismiss());

            // Set click listener for set button
            dialogView.findViewById(R.id.buttonSet).setOnClickListener(v -> {
                try {
                    // A null selection keeps 30, the no-limit entry stores 0, and any other entry
                    // stores its digits, so "100天" stores 100.
                    String selectedDays = (String) spinnerChallengeDays.getSelectedItem();
                    int daysToSet = 30; // Default

                    if (selectedDays != null && !selectedDays.equals("无")) {
                        String dayStr = selectedDays.replaceAll("[^0-9]", "");
                        if (!dayStr.isEmpty()) {
                            daysToSet = Integer.parseInt(dayStr);
                        }
                    } else if (selectedDays != null && selectedDays.equals("无")) {
                        daysToSet = 0;
                    }

                    // Save days setting for current project
                    SharedPreferences.Editor editor = getSharedPreferences("project_days_" + projectName, MODE_PRIVATE).edit();
                    editor.putInt("total_days", daysToSet);
                    editor.apply();

                    Toast.makeText(this, "挑战天数已设置为: " + (daysToSet == 0 ? "无限制" : daysToSet + "天"), Toast.LENGTH_SHORT).show();
                    customDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "设置天数失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

            // Show the dialog
            customDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "显示对话框失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    // 获取当前项目名称
    private String getCurrentProjectName() {
        // This is the same fallback, intent first and then preference, that createImageFile,
        // createVideoFile and saveRecord repeat inline.
        if (projectNameFromIntent != null && !projectNameFromIntent.isEmpty()) {
            return projectNameFromIntent;
        } else {
            SharedPreferences prefs = getSharedPreferences("challenge_settings", MODE_PRIVATE);
            return prefs.getString("challenge_name", "30天自拍挑战");
        }
    }

    /**
     * Recycling frees the preview's pixel memory once the screen is gone. cancelTag receives the
     * same "Capture" tag that onCreate passed to show_ad.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up bitmap resources
        if (capturedBitmap != null && !capturedBitmap.isRecycled()) {
            capturedBitmap.recycle();
            capturedBitmap = null;
        }
        Ad_Feed_Utils.cancelTag("Capture");
    }
}
