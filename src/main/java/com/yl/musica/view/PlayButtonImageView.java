/*
 * Image view that can overlay a centred play icon, a translucent dark circle with a white
 * right-pointing triangle, on top of its image. setShowPlayButton toggles the overlay and calls
 * invalidate; onDraw paints the overlay after the image, so the icon sits on top.
 */
package com.yl.musica.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PlayButtonImageView extends AppCompatImageView {
    /**
     * Both paints are created once in init and reused on every draw, so onDraw allocates only a
     * Path.
     */
    private Paint playButtonPaint;
    private Paint playTrianglePaint;
    /**
     * Off by default, so the view acts as a plain image until the overlay is turned on.
     */
    private boolean showPlayButton = false;

    public PlayButtonImageView(Context context) {
        super(context);
        init();
    }

    public PlayButtonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayButtonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 初始化播放按钮背景画笔
        playButtonPaint = new Paint();
        playButtonPaint.setColor(Color.argb(180, 0, 0, 0)); // 半透明黑色
        playButtonPaint.setAntiAlias(true);

        // 初始化播放按钮三角形画笔
        playTrianglePaint = new Paint();
        playTrianglePaint.setColor(Color.WHITE);
        playTrianglePaint.setAntiAlias(true);
        playTrianglePaint.setStyle(Paint.Style.FILL);
    }

    public void setShowPlayButton(boolean show) {
        this.showPlayButton = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, and the overlay is painted over it.
        super.onDraw(canvas);

        if (showPlayButton) {
            drawPlayButton(canvas);
        }
    }

    private void drawPlayButton(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float centerX = width / 2f;
        float centerY = height / 2f;
        // The radius is a seventh of the shorter side: a 210 by 140 view gives radius 20.
        float radius = Math.min(width, height) / 7f;

        // 绘制圆形背景
        canvas.drawCircle(centerX, centerY, radius, playButtonPaint);

        // 绘制播放三角形
        Path path = new Path();
        // The triangle's square bounding box has a side of 0.6 radius and is centred on the
        // circle. With radius 20 and centre (105,70), the points are (99,64), (111,70) and
        // (99,76).
        float triangleSize = radius * 0.6f;
        float left = centerX - triangleSize / 2;
        float right = centerX + triangleSize / 2;
        float top = centerY - triangleSize / 2;
        float bottom = centerY + triangleSize / 2;

        path.moveTo(left, top);
        path.lineTo(right, centerY);
        path.lineTo(left, bottom);
        path.close();

        canvas.drawPath(path, playTrianglePaint);
    }
}
