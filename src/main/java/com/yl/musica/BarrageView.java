/*
 * Draws a scrolling barrage of daily records: each record becomes an item with a rounded, square
 * thumbnail and two lines of text, and the item moves left to right and wraps back off-screen.
 * setRecords, setMockData and refreshUserPreferences rebuild the item list through
 * generateBarrageItems. generateBarrageItems uses the size and position preferences that
 * loadUserPreferences reads. start runs a background thread that moves items about every 16 ms and
 * requests redraws, onDraw paints the shared item list, and stop ends the loop. An ACTION_DOWN
 * that lands inside an item's box passes that item's record to the registered click listener.
 */
package com.yl.musica;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.yl.musica.model.DailyRecord;
import com.yl.musica.utils.StorageUtil;
import com.yl.musica.utils.VideoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class BarrageView extends View {
    private static final String TAG = "BarrageView";
    /**
     * Receives the record of the item hit by an ACTION_DOWN. When it is null, taps are still
     * consumed but nobody is told.
     */
    private OnBarrageItemClickListener onBarrageItemClickListener;

    public interface OnBarrageItemClickListener {
        void onBarrageItemClick(DailyRecord record);
    }

    private Paint paint;
    private TextPaint textPaint;
    private TextPaint hintPaint; // 提示文字画笔
    private TextPaint strokeTextPaint;
    /**
     * Fallback returned by loadThumbnail for an empty path, a missing file, a failed decode or any
     * exception. onDraw skips the image for any item whose bitmap is null.
     */
    private Bitmap defaultBitmap;
    /**
     * Rebuilt on the calling thread by generateBarrageItems, read by onDraw and the touch lookup,
     * and mutated in place (x and y) by the animator thread. Each reader iterates a snapshot, so a
     * rebuild never breaks a running loop.
     */
    private List<BarrageItem> barrageItems = new CopyOnWriteArrayList<>();
    /**
     * The y band of the chosen barrage position, kept from the last build so that wrapped items
     * stay inside it.
     */
    private int bandMinY;
    private int bandMaxY;
    private Thread animatorThread;
    private Random random = new Random();
    /**
     * Display size captured once in init. It is the wrap limit and y range in the animator, the
     * hint position in onDraw, and the fallback height before layout.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Loop flag for the animator thread: start sets it true, stop sets it false.
     */
    private boolean isPlaying = false;
    private List<DailyRecord> records = new ArrayList<>();

    // 用户偏好设置
    private int imageSize = 80; // 默认图片大小
    private int textSize = 32;  // 默认文字大小
    /**
     * One of four labels matched in generateBarrageItems. Any other value falls through to the
     * full-screen range.
     */
    private String barragePosition = "全屏"; // 默认弹幕位置
    private boolean showMockData = false; // 默认不显示模拟数据
    private int projectTotalDays = 30; // 默认项目总天数

    public BarrageView(Context context) {
        super(context);
        init();
    }

    public BarrageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarrageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The paints are built from the default textSize before loadUserPreferences runs, because that
     * method calls setTextSize on paint and textPaint.
     */
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);

        // 初始化提示文字画笔
        hintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        hintPaint.setColor(Color.WHITE);
        // Sized from the default 32, giving 32 × 0.8 = 25.6. loadUserPreferences resizes only
        // paint and textPaint, so the hint keeps this size.
        hintPaint.setTextSize(textSize * 0.8f); // 稍小的文字
        hintPaint.setTextAlign(Paint.Align.CENTER);

        // 获取屏幕尺寸
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // 加载用户偏好设置
        loadUserPreferences();
    }

    /**
     * Reads image size, text size and position from "barrage_settings", defaulting to 80, 32 and
     * the full-screen label. It does not rebuild items, so existing thumbnails keep their old size
     * until generateBarrageItems runs, as refreshUserPreferences does.
     */
    public void loadUserPreferences() {
        SharedPreferences prefs = getContext().getSharedPreferences("barrage_settings", Context.MODE_PRIVATE);
        imageSize = prefs.getInt("image_size", 80);
        textSize = prefs.getInt("text_size", 32);
        barragePosition = prefs.getString("barrage_position", "全屏");

        paint.setTextSize(textSize);
        textPaint.setTextSize(textSize);
    }

    /**
     * Mock mode takes priority: while showMockData is true, generateBarrageItems ignores records
     * entirely.
     */
    public void setMockData(boolean showMockData) {
        this.showMockData = showMockData;
        generateBarrageItems();
    }

    public void setRecords(List<DailyRecord> records) {
        // Null becomes an empty list so generateBarrageItems can call isEmpty. A non-null list is
        // kept by reference, not copied.
        this.records = records != null ? records : new ArrayList<>();
        generateBarrageItems();
    }

    /**
     * 允许外部刷新用户偏好设置
     * 当设置页面有更改时，可以调用此方法使更改立即生效
     */
    public void refreshUserPreferences() {
        loadUserPreferences();
        generateBarrageItems();
        invalidate();
    }

    /**
     * Clears and rebuilds every item, so all positions restart off-screen and every thumbnail is
     * decoded again on the calling thread. Mock mode wins over records. With no records the list
     * stays empty and onDraw shows the hint.
     */
    public void generateBarrageItems() {
        barrageItems.clear();

        // 如果设置为显示模拟数据，生成模拟弹幕
        if (showMockData) {
            generateMockBarrageItems();
            return;
        }

        // 如果没有记录数据，保持空列表
        if (records.isEmpty()) {
            return;
        }

        // 获取View的高度，如果为0则使用屏幕高度
        int viewHeight = getHeight() > 0 ? getHeight() : screenHeight;
        // Before layout getHeight() is 0, so the display height stands in. Example with viewHeight
        // 1000 and imageSize 80: top half gives y 0..420, bottom half 500..920, centre 250..670,
        // full screen 0..920. imageSize is subtracted from maxY so the thumbnail ends inside the
        // band.
        int minY, maxY;

        // 根据弹幕位置设置Y轴范围
        switch (barragePosition) {
            case "上半部分":
                minY = 0;
                maxY = viewHeight / 2 - imageSize;
                break;
            case "下半部分":
                minY = viewHeight / 2;
                maxY = viewHeight - imageSize;
                break;
            case "中心位置":
                minY = viewHeight / 4;
                maxY = viewHeight * 3 / 4 - imageSize;
                break;
            case "全屏":
            default:
                minY = 0;
                maxY = viewHeight - imageSize;
                break;
        }

        // 确保minY不大于maxY
        if (minY > maxY) {
            // A view too short for the band plus imageSize gives maxY below minY. The clamp makes
            // the range empty, and Math.max(1, …) below turns nextInt(0), which would throw, into
            // nextInt(1), so every item gets y = minY.
            minY = maxY;
        }
        bandMinY = minY;
        bandMaxY = maxY;

        // 为每条真实记录生成弹幕项
        for (int i = 0; i < records.size(); i++) {
            DailyRecord record = records.get(i);
            BarrageItem item = new BarrageItem();
            item.record = record;

            // 加载缩略图
            Log.d(TAG, "Attempting to load thumbnail for record: " + record.getDate() + ", path: " + record.getPhotoPath());
            item.bitmap = loadThumbnail(record.getPhotoPath());
            Log.d(TAG, "Thumbnail loading result for " + record.getDate() + ": " + 
                  (item.bitmap != null ? "success" : "failed"));
            item.isVideo = isVideoRecord(record.getPhotoPath());

            // 从屏幕左侧之外开始，确保所有弹幕都不可见
            item.x = -200 - random.nextInt(1000);
            // 在指定位置范围内随机初始化Y坐标
            item.y = minY + random.nextInt(Math.max(1, maxY - minY));
            // Together with the lines above: x starts between -1199 and -200 (nextInt(1000) gives
            // 0..999), so items enter at staggered times. y is random within the band, and speed
            // is 5..14 pixels per animator tick.
            item.speed = random.nextInt(10) + 5;

            barrageItems.add(item);
        }
    }

    // 生成模拟弹幕数据
    private void generateMockBarrageItems() {
        // 为每天生成一条模拟记录
        for (int i = 0; i < 30; i++) {
            // Builds exactly 30 mock items from bundled drawables. It cycles four note, mood and
            // image sets by i % 4 and uses the same Y band rules as generateBarrageItems.
            BarrageItem item = new BarrageItem();
            DailyRecord record = new DailyRecord();

            // 设置日期（从当前日期往前推）
            List<String> recentDays = StorageUtil.getLast30Days();
            // The modulo keeps the index valid if the date list holds fewer than 30 entries.
            record.setDate(recentDays.get(i % recentDays.size()));

            // 为每张模拟图片设置不同的备注
            String note = "";
            int resourceId = R.drawable.music_xuexi;
            Bitmap mockBitmap = defaultBitmap;

            // Example: for i = 5, 5 % 4 = 1 selects the yoga image, mood 兴奋 and note 瑜伽练习第6天.
            switch (i % 4) {
                case 0:
                    note = "今天学习打卡第" + (i + 1) + "天";
                    resourceId = R.drawable.music_xuexi;
                    record.setMood("平静"); // 学习界面使用平静心情
                    try {
                        mockBitmap = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mockBitmap = defaultBitmap;
                    }
                    break;
                case 1:
                    note = "瑜伽练习第" + (i + 1) + "天";
                    resourceId = R.drawable.music_yujia;
                    record.setMood("兴奋"); // 瑜伽界面使用兴奋心情
                    try {
                        mockBitmap = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mockBitmap = defaultBitmap;
                    }
                    break;
                case 2:
                    note = "和TA的第" + (i + 1) + "天";
                    resourceId = R.drawable.music_xiuenai;
                    record.setMood("开心");
                    try {
                        mockBitmap = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mockBitmap = defaultBitmap;
                    }
                    break;
                case 3:
                    note = "美丽自拍第" + (i + 1) + "天";
                    resourceId = R.drawable.music_shili;
                    record.setMood("开心");
                    try {
                        mockBitmap = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mockBitmap = defaultBitmap;
                    }
                    break;
            }
            record.setNote(note);

            // 设置图片路径，使用特殊格式标记为drawable资源
            record.setPhotoPath("drawable://" + resourceId);

            // 处理圆角效果
            Bitmap processedBitmap = mockBitmap;
            // A decoded resource is scaled to an imageSize square and rounded. If decoding fell
            // back to defaultBitmap, that bitmap is used unchanged.
            if (mockBitmap != null && mockBitmap != defaultBitmap) {
                // 调整图片大小
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(mockBitmap, imageSize, imageSize, true);
                // 添加圆角效果
                processedBitmap = addRoundedCorners(scaledBitmap, 20);
                // addRoundedCorners draws into a new bitmap, so the scaled intermediate is
                // recycled once copied.
                if (processedBitmap != scaledBitmap) {
                    scaledBitmap.recycle();
                }
            }

            item.record = record;
            item.bitmap = processedBitmap;
            item.isVideo = false; // 模拟数据默认不是视频

            // 获取View的高度，如果为0则使用屏幕高度
            int viewHeight = getHeight() > 0 ? getHeight() : screenHeight;
            // Same position bands and clamp as in generateBarrageItems, recomputed for each mock
            // item.
            int minY, maxY;

            // 根据弹幕位置设置Y轴范围
            switch (barragePosition) {
                case "上半部分":
                    minY = 0;
                    maxY = viewHeight / 2 - imageSize;
                    break;
                case "下半部分":
                    minY = viewHeight / 2;
                    maxY = viewHeight - imageSize;
                    break;
                case "中心位置":
                    minY = viewHeight / 4;
                    maxY = viewHeight * 3 / 4 - imageSize;
                    break;
                case "全屏":
                default:
                    minY = 0;
                    maxY = viewHeight - imageSize;
                    break;
            }

            // 确保minY不大于maxY
            if (minY > maxY) {
                minY = maxY;
            }
            bandMinY = minY;
            bandMaxY = maxY;

            item.x = -200 - random.nextInt(1000);
            item.y = minY + random.nextInt(Math.max(1, maxY - minY));
            item.speed = random.nextInt(10) + 5;

            barrageItems.add(item);
        }
    }

    /**
     * Picks one of the six mood labels that getMoodColor maps to a colour.
     */
    private String getRandomMood() {
        String[] moods = {"开心", "平静", "兴奋", "疲惫", "沮丧", "焦虑"};
        return moods[random.nextInt(moods.length)];
    }

    /**
     * Mutable per-item state: x and y are the thumbnail's top-left corner in view pixels, and
     * speed is the x step per animator tick.
     */
    private static class BarrageItem {
        DailyRecord record;
        Bitmap bitmap;
        float x;
        float y;
        int speed;
        boolean isVideo;
    }

    /**
     * Paints an opaque rounded rectangle on a transparent ARGB_8888 canvas, then draws the source
     * with SRC_IN, so only pixels inside the rectangle keep the image and the corners stay
     * transparent. The source is never recycled here; callers do that. defaultBitmap is returned
     * unchanged.
     */
    private Bitmap addRoundedCorners(Bitmap bitmap, int cornerRadius) {
        // 如果是默认图标，直接返回不添加圆角效果
        if (bitmap == defaultBitmap && bitmap != null) {
            return bitmap;
        }

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the alpha of this colour matters, because SRC_IN keeps source pixels where the
        // destination is opaque.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = cornerRadius;

        paint.setAntiAlias(true);
        // Starts fully transparent so the corners outside the round rect have alpha 0 for the
        // SRC_IN pass.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * A path counts as video if it ends in .mp4 or contains /Movies/. loadThumbnail uses the same
     * test to choose the video-frame branch, so the two must stay in step.
     */
    private boolean isVideoRecord(String photoPath) {
        return photoPath != null && !photoPath.isEmpty() && 
               (photoPath.endsWith(".mp4") || photoPath.contains("/Movies/"));
    }

    private Bitmap loadThumbnail(String path) {
        if (path == null || path.isEmpty()) {
            return defaultBitmap;
        }

        try {
            // 检查是否是模拟数据使用的特殊路径格式
            if (path.startsWith("drawable://")) {
                // A non-numeric suffix throws NumberFormatException, which is handled by the catch
                // below. If the resource decodes to null, control continues to the video and file
                // checks with the same path.
                int resourceId = Integer.parseInt(path.substring("drawable://".length()));
                Bitmap originalBitmap = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
                if (originalBitmap != null) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, imageSize, imageSize, true);
                    Bitmap roundedBitmap = addRoundedCorners(scaledBitmap, 20);
                    if (roundedBitmap != scaledBitmap && !scaledBitmap.isRecycled()) {
                        scaledBitmap.recycle();
                    }
                    return roundedBitmap;
                }
            }

            // 检查是否为视频文件
            if (path.endsWith(".mp4") || path.contains("/Movies/")) {
                // 使用VideoUtils获取视频首帧
                Bitmap videoFrame = VideoUtils.getFirstFrameFromVideo(path);
                // A null first frame returns defaultBitmap directly and never reaches the file
                // branch.
                if (videoFrame != null) {
                    // 调整大小
                    Bitmap thumbnail = Bitmap.createScaledBitmap(videoFrame, imageSize, imageSize, true);
                    // 添加圆角
                    Bitmap roundedBitmap = addRoundedCorners(thumbnail, 20);
                    if (roundedBitmap != thumbnail && !thumbnail.isRecycled()) {
                        thumbnail.recycle();
                    }
                    // createScaledBitmap can return its input when the size already matches, so a
                    // bitmap is recycled only if it is neither the returned one nor the
                    // intermediate.
                    if (videoFrame != roundedBitmap && videoFrame != thumbnail && !videoFrame.isRecycled()) {
                        videoFrame.recycle();
                    }
                    return roundedBitmap;
                } else {
                    return defaultBitmap;
                }
            }

            // 处理普通图片文件
            File imgFile = new File(path);
            if (!imgFile.exists()) {
                Log.d(TAG, "Image file does not exist: " + path);
                return defaultBitmap;
            }

            // Decodes at full resolution; the bitmap is scaled down and recycled right after
            // rounding.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                Log.d(TAG, "Failed to decode bitmap from file: " + path);
                return defaultBitmap;
            }

            // 调整大小
            Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true);
            // 添加圆角
            Bitmap roundedBitmap = addRoundedCorners(thumbnail, 20);
            // Same recycling rule as in the video branch: free the intermediates but never the
            // bitmap being returned.
            if (thumbnail != roundedBitmap && !thumbnail.isRecycled()) {
                thumbnail.recycle();
            }
            if (bitmap != roundedBitmap && bitmap != thumbnail && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return roundedBitmap;
        } catch (Exception e) {
            Log.e(TAG, "Error loading thumbnail: " + path, e);
            e.printStackTrace();
            return defaultBitmap;
        }
    }

    /**
     * The isPlaying guard means repeated calls start only one thread. The thread moves every item
     * by its speed, wraps items past the right edge and requests a redraw through postInvalidate,
     * which may be called off the UI thread.
     */
    public void start() {
        if (isPlaying) return;

        isPlaying = true;
        animatorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isPlaying) {
                    // 更新弹幕位置
                    try {
                        try {
                            Thread.sleep(16); // 约60fps
                        } catch (InterruptedException e) {
                            // stop interrupts this sleep. The loop still finishes the current pass
                            // and then ends when it sees isPlaying false.
                            e.printStackTrace();
                        }

                        for (BarrageItem item : barrageItems) {
                            item.x += item.speed;
                            // 如果弹幕移出屏幕，重置到左侧，并随机调整Y坐标
                            if (item.x > screenWidth) {
                                // On wrap, x returns to -1199..-200 and y is redrawn inside the
                                // chosen position's band, as when the items were built. Speed is
                                // kept.
                                item.x = -200 - random.nextInt(1000); // 随机设置起始位置和间距
                                item.y = bandMinY + random.nextInt(Math.max(1, bandMaxY - bandMinY));
                                // 保持原始速度不变，不随机化
                            }
                        }
                    }catch (Exception e){
                        // Any exception in a tick is printed, and the loop goes on to the next
                        // tick.
                        e.printStackTrace();
                    }

                    // 在非UI线程中请求重绘
                    postInvalidate();
                }
            }
        });
        animatorThread.start();
    }

    /**
     * Clears the loop flag and interrupts the sleep so the thread ends promptly. It does not wait
     * for the thread to finish.
     */
    public void stop() {
        if (!isPlaying) return;

        isPlaying = false;
        if (animatorThread != null) {
            animatorThread.interrupt();
            animatorThread = null;
        }
    }

    /**
     * With no items, draws only the hint. Otherwise each item gets its thumbnail at (x, y), a play
     * button if it is a video, and two mood-coloured text lines to the right of the image: the
     * date, then the note, or the mood when the note is blank.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 如果没有记录数据，显示提示文字
        if (barrageItems.isEmpty()) {
            String hintText = "点击屏幕添加打卡记录";
            float hintWidth = hintPaint.measureText(hintText);
            // hintPaint is centre-aligned, so screenWidth / 2 is the middle of the text. Adding
            // 0.3 × textSize (9.6 at the default 32) lowers the baseline so the text sits near the
            // vertical centre.
            canvas.drawText(hintText, screenWidth / 2, screenHeight / 2 + textSize * 0.3f, hintPaint);
            return;
        }

        for (BarrageItem item : barrageItems) {
            // 绘制图片，不进行任何缩放变换，确保尺寸一致
            if (item.bitmap != null) {
                canvas.drawBitmap(item.bitmap, item.x, item.y, null);

                // 如果是视频，绘制播放按钮
                if (item.isVideo) {
                    drawPlayButton(canvas, item.x, item.y);
                }
            }

            // 计算文字位置
            String dateText = item.record.getDate();
            // Text starts 10 px right of the image. The baselines sit 1.2 and 2.4 × textSize below
            // the item's top, which is 38.4 and 76.8 at textSize 32.
            float textX = item.x + imageSize + 10;
            float textY = item.y + textSize * 1.2f;

            // 根据心情设置不同颜色
            int moodColor = getMoodColor(item.record.getMood());
            textPaint.setColor(moodColor);

            // 绘制日期
            canvas.drawText(dateText, textX, textY, textPaint);

            // 如果没有备注，显示心情
            String displayText = item.record.getNote();
            // trim makes whitespace-only notes fall back to the mood.
            if (displayText == null || displayText.trim().isEmpty()) {
                displayText = item.record.getMood();
            }

            // 限制备注长度，保持一致的显示
            if (displayText.length() > 10) {
                // Example: a 14-character note shows its first 10 characters followed by "...".
                displayText = displayText.substring(0, 10) + "...";
            }

            // 绘制备注或心情
            canvas.drawText(displayText, textX, item.y + textSize * 2.4f, textPaint);
        }
    }

    // 绘制播放按钮
    private void drawPlayButton(Canvas canvas, float x, float y) {
        // 计算播放按钮的位置，放在图片中央
        float centerX = x + imageSize / 2;
        // Centres a semi-transparent circle on the thumbnail with a white right-pointing triangle
        // inside. The divisions are integer: imageSize 80 gives centre offset 40 and radius 20,
        // while 200 would be capped at 30. The triangle is 0.6 × radius tall, 12 px at radius 20,
        // spanning centreX - 6 to centreX + 6.
        float centerY = y + imageSize / 2;

        // 按钮半径随图片大小变化，最大为30
        float buttonRadius = Math.min(imageSize / 4, 30);

        // 半透明黑色圆形背景画笔
        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.argb(180, 0, 0, 0));
        circlePaint.setAntiAlias(true);

        // 绘制圆形背景
        canvas.drawCircle(centerX, centerY, buttonRadius, circlePaint);

        // 绘制播放三角形
        Paint trianglePaint = new Paint();
        trianglePaint.setColor(Color.WHITE);
        trianglePaint.setAntiAlias(true);
        trianglePaint.setStyle(Paint.Style.FILL);

        android.graphics.Path path = new android.graphics.Path();
        float triangleSize = buttonRadius * 0.6f;

        // 计算三角形顶点坐标，确保在圆形内部
        float padding = triangleSize / 2;
        path.moveTo(centerX - padding, centerY - triangleSize/2);
        path.lineTo(centerX + padding, centerY);
        path.lineTo(centerX - padding, centerY + triangleSize/2);
        path.close();

        canvas.drawPath(path, trianglePaint);
    }

    /**
     * Maps the six mood labels to fixed colours. Null or any other label gives white.
     */
    private int getMoodColor(String mood) {
        if (mood == null) return Color.WHITE;

        switch (mood) {
            case "开心":
                return Color.YELLOW;
            case "平静":
                return Color.GREEN;
            case "兴奋":
                return Color.RED;
            case "疲惫":
                return Color.BLUE;
            case "沮丧":
                return Color.GRAY;
            case "焦虑":
                return Color.MAGENTA;
            default:
                return Color.WHITE;
        }
    }

    /**
     * Every ACTION_DOWN is consumed, hit or miss, so the rest of the gesture is delivered here.
     * Other actions go to View's default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 检查点击是否在某个弹幕项上
            float x = event.getX();
            float y = event.getY();

            // 查找被点击的弹幕项
            BarrageItem clickedItem = findClickedBarrageItem(x, y);
            if (clickedItem != null) {
                // 处理点击事件
                handleBarrageItemClick(clickedItem);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the first item in list order whose box contains the point. The box is imageSize plus
     * 200 px for the text wide and imageSize tall. Example: imageSize 80 with an item at (100,
     * 300) covers x 100..380 and y 300..380, so a tap at (350, 350) hits.
     */
    private BarrageItem findClickedBarrageItem(float x, float y) {
        for (BarrageItem item : barrageItems) {
            // 检查点击位置是否在弹幕项范围内
            if (x >= item.x && x <= item.x + imageSize + 200 && 
                y >= item.y && y <= item.y + imageSize) {
                return item;
            }
        }
        return null;
    }

    private void handleBarrageItemClick(BarrageItem item) {
        // 如果有回调函数，通知项目点击
        if (onBarrageItemClickListener != null) {
            onBarrageItemClickListener.onBarrageItemClick(item.record);
        }
    }

    /**
     * 直接播放视频，不显示选项
     * @param videoPath 视频路径
     */
    private void playVideoDirectly(String videoPath) {
        // Opens the file with ACTION_VIEW through a FileProvider URI and grants the receiving app
        // read access. The authority must match the app's declared provider. A missing file does
        // nothing. Failures such as a path outside the provider's roots or no matching activity
        // end in a Toast.
        try {
            // 使用FileProvider来安全地访问文件
            Context context = getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            
            // 获取文件URI
            File videoFile = new File(videoPath);
            if (videoFile.exists()) {
                Uri videoUri = FileProvider.getUriForFile(
                    context,
                    "com.yl.musica.fileprovider",
                    videoFile
                );
                
                intent.setDataAndType(videoUri, "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error playing video directly: " + videoPath, e);
            Toast.makeText(getContext(), "无法播放视频: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    public void setOnBarrageItemClickListener(OnBarrageItemClickListener listener) {
        this.onBarrageItemClickListener = listener;
    }

    public void setProjectTotalDays(int totalDays) {
        this.projectTotalDays = totalDays;
    }
}
