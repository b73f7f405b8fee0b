/*
 * Lets the user edit five display settings (image size, text size, background label, custom
 * background path and position label) with live previews of size and background. onCreate binds
 * the views, loads the stored values into the fields and widgets, attaches listeners and then
 * refreshes the previews. Listeners change only the fields and previews; nothing is persisted
 * until Save, which checks the custom-background rule, writes all five keys to "barrage_settings"
 * and sends a local "REFRESH_BARRAGE_SETTINGS" broadcast. A custom background goes through a
 * permission request, the system image picker and onActivityResult, which turns the returned URI
 * into a file path or a URI string.
 */
package com.yl.musica;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.base.mclibrary.app.McApp;
import com.base.mclibrary.utils.currency.DensityUtil;
import com.base.mclibrary.utils.currency.SPUtils;
import com.bumptech.glide.Glide;
import com.yl.vlibrary.app.LConstant;
import com.yl.vlibrary.utils.PermissionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingsActivity extends AppCompatActivity {

    private SeekBar seekBarImageSize;
    private SeekBar seekBarTextSize;
    private TextView textViewImageSizeValue;
    private TextView textViewTextSizeValue;
    private ImageButton buttonBack;
    private ImageView imageViewPreview;
    private TextView textViewPreview;
    private Spinner spinnerBackground;
    private Button buttonCustomBackground;
    private Spinner spinnerBarragePosition;
    private ImageView imageViewBackgroundPreview;
    
    /**
     * Avatar preview edge in pixels, kept in 40–160 because seek-bar progress 0–120 is offset by
     * 40; the default 80 corresponds to progress 40.
     */
    private int imageSize = 80; // 默认值
    /**
     * Kept in 10–50 by the same scheme (progress 0–40 plus 10); the preview applies it halved, in
     * sp.
     */
    private int textSize = 32; // 默认值
    /**
     * Holds one of the background spinner labels as stored text; "自定义" needs a non-empty
     * customBackgroundPath before saveSettings will write it.
     */
    private String selectedBackground = "默认"; // 默认背景
    /**
     * Either a file path from the media DATA column or a content URI string; emptied whenever a
     * non-custom background is selected.
     */
    private String customBackgroundPath = ""; // 自定义背景路径
    /**
     * One of the four position spinner labels; it is stored and reloaded but not previewed here.
     */
    private String selectedBarragePosition = "全屏"; // 默认弹幕位置
    
    /**
     * Request code that lets onActivityResult recognise the picker's result.
     */
    private static final int REQUEST_PICK_IMAGE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_activity_settings);
        
        // Sizes the placeholder view to the real status bar height so content starts below it;
        // skipped when the layout has no such view.
        View statusBar = findViewById(R.id.statusbar);
        if (statusBar != null) {
            ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
            layoutParams.height = DensityUtil.getStatusBarHeight(this);
            statusBar.setLayoutParams(layoutParams);
        }
        // Order matters: views must be bound before loadSettings writes into them, and the
        // seek-bar listeners are attached only afterwards, so loadSettings' setProgress calls fire
        // no callbacks and the two previews are refreshed explicitly at the end.
        initViews();
        loadSettings();
        setupListeners();
        updatePreview();
        updateTextPreview();
    }

    private void initViews() {
        seekBarImageSize = findViewById(R.id.seekBarImageSize);
        seekBarTextSize = findViewById(R.id.seekBarTextSize);
        textViewImageSizeValue = findViewById(R.id.textViewImageSizeValue);
        textViewTextSizeValue = findViewById(R.id.textViewTextSizeValue);
        buttonBack = findViewById(R.id.buttonBack);
        imageViewPreview = findViewById(R.id.imageViewPreview);
        textViewPreview = findViewById(R.id.textViewPreview);
        spinnerBackground = findViewById(R.id.spinnerBackground);
        buttonCustomBackground = findViewById(R.id.buttonCustomBackground);
        spinnerBarragePosition = findViewById(R.id.spinnerBarragePosition);
        imageViewBackgroundPreview = findViewById(R.id.imageViewBackgroundPreview);
        
        // 初始化工具栏
        initToolbar();
        
        // 设置滑块范围
        seekBarImageSize.setMax(120); // 40-160范围
        // Both maxima are offsets, not sizes: progress 0 means 40 px for the image and 10 for
        // text, so text progress 22 gives size 32.
        seekBarTextSize.setMax(40); // 10-50范围
        
        // 初始化背景选择Spinner
        String[] backgrounds = {"默认", "森林", "星空", "海洋", "自定义"};
        // The order of these labels fixes the indices that loadSettings matches and onItemSelected
        // reads back; the label text itself is what gets stored.
        ArrayAdapter<String> backgroundAdapter = new ArrayAdapter<>(this,
                R.layout.base_simple_spinner_item, backgrounds);
        backgroundAdapter.setDropDownViewResource(R.layout.base_simple_spinner_dropdown_item);
        spinnerBackground.setAdapter(backgroundAdapter);
        
        // 初始化弹幕位置选择Spinner
        String[] barragePositions = {"全屏", "上半部分", "下半部分", "中心位置"};
        // Same scheme for positions: the selected label string is the stored value.
        ArrayAdapter<String> positionAdapter = new ArrayAdapter<>(this,
                R.layout.base_simple_spinner_item, barragePositions);
        positionAdapter.setDropDownViewResource(R.layout.base_simple_spinner_dropdown_item);
        spinnerBarragePosition.setAdapter(positionAdapter);
    }
    
    /**
     * Sets the fixed title and makes the back button close the activity without saving;
     * setupListeners assigns the same behaviour to the same button again.
     */
    private void initToolbar() {
        // 设置标题
        ImageButton buttonBack = findViewById(R.id.buttonBack);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText("弹幕设置");
        
        // 设置返回按钮点击事件
        buttonBack.setOnClickListener(v -> finish());
    }

    /**
     * Reads each key with the same default as the field initializers, so a first run shows 80, 32,
     * "默认" and "全屏", then pushes the values into the widgets.
     */
    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences("barrage_settings", Context.MODE_PRIVATE);
        imageSize = prefs.getInt("image_size", 80);
        textSize = prefs.getInt("text_size", 32);
        String background = prefs.getString("background", "默认");
        // 检查背景名称是否为"无"，如果是则替换为"默认"
        selectedBackground = "无".equals(background) ? "默认" : background;
        customBackgroundPath = prefs.getString("custom_background_path", "");
        selectedBarragePosition = prefs.getString("barrage_position", "全屏");
        
        // 更新UI
        seekBarImageSize.setProgress(imageSize - 40);
        seekBarTextSize.setProgress(textSize - 10);
        textViewImageSizeValue.setText(String.valueOf(imageSize));
        textViewTextSizeValue.setText(String.valueOf(textSize));
        
        // 设置背景选择Spinner
        String[] backgrounds = {"默认", "森林", "星空", "海洋", "自定义"};
        // A stored name matching no label leaves the spinner on its current item while
        // selectedBackground keeps the stored name.
        for (int i = 0; i < backgrounds.length; i++) {
            if (backgrounds[i].equals(selectedBackground)) {
                spinnerBackground.setSelection(i);
                break;
            }
        }
        
        // 设置弹幕位置选择Spinner
        String[] positions = {"全屏", "上半部分", "下半部分", "中心位置"};
        for (int i = 0; i < positions.length; i++) {
            if (positions[i].equals(selectedBarragePosition)) {
                spinnerBarragePosition.setSelection(i);
                break;
            }
        }
        
        // The background preview is driven from the loaded fields, not from spinner callbacks.
        updateBackgroundPreview();
    }

    /**
     * Every handler here changes only fields and previews; the Save button is the one path that
     * persists them.
     */
    private void setupListeners() {
        Button buttonSave = findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(v -> saveSettings());
        
        // 头像大小滑块
        seekBarImageSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 实时更新头像大小（范围：40-160px）
                imageSize = progress + 40;
                // 更新文本显示
                textViewImageSizeValue.setText(String.valueOf(imageSize));
                // 更新预览
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        // 文字大小滑块
        seekBarTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 实时更新文字大小（范围：10-50px）
                textSize = progress + 10;
                // 更新文本显示
                textViewTextSizeValue.setText(String.valueOf(textSize));
                // 更新预览
                updateTextPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        // 背景选择Spinner
        spinnerBackground.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label at this position becomes the value to store, so the array order in
                // initViews decides what each position means.
                selectedBackground = (String) parent.getItemAtPosition(position);
                // 如果选择非自定义，清空自定义路径
                if (!"自定义".equals(selectedBackground)) {
                    customBackgroundPath = "";
                }
                updateBackgroundPreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 默认选择
                selectedBackground = "默认";
                customBackgroundPath = "";
                updateBackgroundPreview();
            }
        });

        // 弹幕位置选择Spinner
        spinnerBarragePosition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only recorded; there is no position preview to refresh.
                selectedBarragePosition = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 默认选择
                selectedBarragePosition = "全屏";
            }
        });
        
        // 返回按钮
        buttonBack.setOnClickListener(v -> finish());
        
        // 自定义背景按钮
        buttonCustomBackground.setOnClickListener(v -> {
            // 使用权限管理工具请求存储权限
            PermissionManager.requestPermission(LConstant.getStoreReadPermission(), "自定义背景功能需要读取您的本地相册，请授权文件读取权限", new PermissionManager.PermissionCallBack() {
                @Override
                public void onGranted() {
                    // 权限已授权，启动图片选择器
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "选择背景图片"), REQUEST_PICK_IMAGE);
                }

                @Override
                public void onDenied() {
                    // 权限被拒绝，不处理
                }
            });
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries data is handled; cancellation or other request codes
        // change nothing.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();
            if (selectedImageUri != null) {
                // The path is assigned before the label, so any spinner callback triggered by
                // setSelection sees "自定义" and does not clear it.
                customBackgroundPath = getPathFromUri(selectedImageUri);
                selectedBackground = "自定义";
                
                // 更新背景选择Spinner
                String[] backgrounds = {"默认", "星空", "海洋", "森林", "自定义"};
                for (int i = 0; i < backgrounds.length; i++) {
                    if (backgrounds[i].equals(selectedBackground)) {
                        spinnerBackground.setSelection(i);
                        break;
                    }
                }
                
                // 更新预览
                Glide.with(this).load(customBackgroundPath).into(imageViewBackgroundPreview);
            }
        }
    }
    
    /**
     * Returns the DATA column's file path when the provider fills that column, otherwise the path
     * of a copy in the app's files; a null cursor or any exception yields the URI string, and the
     * finally block closes the cursor in every case.
     */
    private String getPathFromUri(Uri uri) {
        String result;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                // Only the first row of the query is read.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
                    result = cursor.getString(columnIndex);
                } else {
                    // 没有文件路径时复制图片，URI的临时读取授权失效后仍可显示
                    int displayNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    if (displayNameIndex >= 0) {
                        String displayName = cursor.getString(displayNameIndex);
                        result = copyToAppFiles(uri);
                    } else {
                        // 没有文件名时同样复制
                        result = copyToAppFiles(uri);
                    }
                }
            } else {
                result = uri.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 出错时使用URI作为路径
            result = uri.toString();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Copies the picked image into the app's files, so a restart can still load it after the
     * picker's temporary read grant on its URI has ended.
     */
    private String copyToAppFiles(Uri uri) throws IOException {
        File copy = new File(getFilesDir(), "custom_background_" + System.currentTimeMillis());
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return copy.getAbsolutePath();
    }

    private void saveSettings() {
        // 检查自定义背景是否设置
        if ("自定义".equals(selectedBackground) && TextUtils.isEmpty(customBackgroundPath)) {
            Toast.makeText(this, "请先设置自定义背景", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // All five values go into one editor; apply() updates the in-memory preferences at once
        // and writes to disk asynchronously.
        SharedPreferences prefs = getSharedPreferences("barrage_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("image_size", imageSize);
        editor.putInt("text_size", textSize);
        editor.putString("background", selectedBackground);
        editor.putString("custom_background_path", customBackgroundPath);
        editor.putString("barrage_position", selectedBarragePosition);
        editor.apply();
        
        // 发送广播通知更新设置
        Intent intent = new Intent("REFRESH_BARRAGE_SETTINGS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        
        Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Integer division halves the size before it is applied in sp: 32 gives 16sp, and odd values
     * round down, so 33 also gives 16sp.
     */
    private void updateTextPreview() {
        // 更新文字预览大小
        textViewPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / 2);
    }
    
    /**
     * Width and height are set in raw pixels, not dp, so a size of 80 is 80 px on every screen
     * density.
     */
    private void updatePreview() {
        // 更新头像预览大小
        ViewGroup.LayoutParams layoutParams = imageViewPreview.getLayoutParams();
        layoutParams.width = imageSize;
        layoutParams.height = imageSize;
        imageViewPreview.setLayoutParams(layoutParams);
    }
    
    /**
     * Draws a placeholder avatar at half the requested size: for size 80, a 40×40 ARGB bitmap with
     * a grey rounded square of corner radius 10 and a white "图" glyph at text size 13 (40 / 3
     * rounded down).
     */
    private Bitmap createPreviewBitmap(int size) {
        // 创建一个预览头像
        Bitmap bitmap = Bitmap.createBitmap(size / 2, size / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        
        // 绘制背景
        paint.setColor(0xFF888888);
        RectF rect = new RectF(0, 0, size / 2, size / 2);
        Path path = new Path();
        path.addRoundRect(rect, 10, 10, Path.Direction.CW);
        canvas.drawPath(path, paint);
        
        // 绘制文字
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(size / 2 / 3);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect textBounds = new Rect();
        paint.getTextBounds("图", 0, 1, textBounds);
        // Align.CENTER handles the horizontal centre; the baseline is offset by the glyph bounds'
        // centre so the glyph's middle, not its baseline, lands on the bitmap centre (20 for a 40
        // px bitmap).
        float center = (size / 2) / 2.0f;
        canvas.drawText("图", center, center - textBounds.exactCenterY(), paint);
        
        return bitmap;
    }
    
    /**
     * Three cases: custom with a path loads through Glide; "默认" shows the asset named by the
     * "daka_default_view" preference via McApp; any other label maps to a drawable, and labels
     * without one, including "自定义" with an empty path, show transparent.
     */
    private void updateBackgroundPreview() {
        // 更新背景预览
        if ("自定义".equals(selectedBackground) && !customBackgroundPath.isEmpty()) {
            // 使用自定义背景
            Glide.with(this).load(customBackgroundPath).into(imageViewBackgroundPreview);
        } else if (selectedBackground.equals("默认")) {
            McApp.setAssetImage(this,SPUtils.getString(this,"daka_default_view",""),imageViewBackgroundPreview);
        }else {
            // 使用预设背景
            int bgResourceId = getDrawableResourceId(selectedBackground);
            if (bgResourceId != 0) {
                imageViewBackgroundPreview.setImageResource(bgResourceId);
            } else {
                imageViewBackgroundPreview.setImageResource(android.R.color.transparent);
            }
        }
    }
    
    /**
     * Only these three labels have bundled drawables; any other returns 0, which the caller treats
     * as no image.
     */
    private int getDrawableResourceId(String backgroundName) {
        switch (backgroundName) {
            case "海洋":
                return R.drawable.music_daka_bg_haiyang;
            case "森林":
                return R.drawable.music_daka_bg_senlin;
            case "星空":
                return R.drawable.music_daka_bg_xingkong;
            default:
                return 0;
        }
    }
}
