/*
 * RecyclerView that decides during each gesture whether its parent may intercept touches. It
 * blocks the parent on press, keeps blocking once the finger has moved mostly vertically, and
 * releases the parent once the movement is mostly horizontal. Every event still goes through the
 * normal RecyclerView dispatch afterwards.
 */
package com.yl.musica.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 子RecyclerView，用于处理滑动冲突
 * 继承自RecyclerView，处理与父视图的滑动冲突
 */
public class ChildRecyclerView extends RecyclerView {
    private float downX; // 记录按下时的X坐标
    private float downY; // 记录按下时的Y坐标
    /**
     * Distance in raw pixels from the press point, not dp, so the physical distance it covers
     * varies with screen density.
     */
    private static final int SCROLL_THRESHOLD = 10; // 滑动阈值
    private boolean isVerticalScroll = false; // 是否是垂直滑动
    
    /**
     * 构造函数
     */
    public ChildRecyclerView(Context context) {
        super(context);
    }
    
    /**
     * 构造函数
     */
    public ChildRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * 构造函数
     */
    public ChildRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * 分发触摸事件
     * 处理滑动冲突，判断是垂直滑动还是水平滑动
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 按下时记录坐标，重置状态
                downX = ev.getX();
                downY = ev.getY();
                isVerticalScroll = false;
                // 请求父视图不拦截触摸事件
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // 滑动时判断滑动方向
                float moveX = Math.abs(ev.getX() - downX);
                float moveY = Math.abs(ev.getY() - downY);
                // 如果垂直滑动距离大于水平滑动距离且大于阈值，判定为垂直滑动
                if (moveY > moveX && moveY > SCROLL_THRESHOLD) {
                    isVerticalScroll = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if (moveX > moveY && moveX > SCROLL_THRESHOLD) {
                    // 如果水平滑动距离大于垂直滑动距离且大于阈值，判定为水平滑动
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 抬起或取消时重置状态
                isVerticalScroll = false;
                // Unblocking when the gesture ends returns the parent to its default interception
                // for the next gesture.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
