/*
 * Hosts a barrage container and keeps it current through local broadcasts. Construction inflates
 * the layout, applies padding from the optional bean and saves its background under the
 * daka_default_view preference key. It then registers two LocalBroadcastManager receivers:
 * UPDATE_BARRAGE redraws the barrage, and REFRESH_BARRAGE_SETTINGS reloads the challenge name and
 * user preferences. Both are removed when the view leaves the window and registered again when it
 * comes back. setOthers, which also runs at the end of construction, refreshes the challenge name
 * and background image.
 */
package com.yl.musica.customview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.base.mclibrary.utils.currency.SPUtils;
import com.yl.musica.R;
import com.yl.musica.view.BarrageContainerView;
import com.yl.vlibrary.ad.bean.moduleassembly.BooShelfAssemblyBean;
import com.yl.vlibrary.view.ScreenUtils;

/**
 * 自定义打卡签到视图
 */
public class DakaView extends FrameLayout {

    private static final String TAG = "DakaView";
    private Context context;
    private BooShelfAssemblyBean bean;
    private BarrageContainerView barrageContainerView;
    // 广播接收器，接收弹幕更新广播
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received UPDATE_BARRAGE broadcast");
            if (barrageContainerView != null) {
                barrageContainerView.updateBarrageView();
            }
        }
    };
    
    /**
     * Handles REFRESH_BARRAGE_SETTINGS broadcasts by reloading the challenge name first and then
     * the user preferences.
     */
    private BroadcastReceiver settingsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 设置修改后刷新相关数据
            if (barrageContainerView != null) {
                barrageContainerView.updateChallengeName();
                barrageContainerView.refreshUserPreferences();
            }
        }
    };
    public DakaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DakaView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * bean is assigned before initView because initView reads it for padding and for the saved
     * background.
     */
    public DakaView(@NonNull Context context, BooShelfAssemblyBean bean) {
        super(context);
        this.bean = bean;
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        inflate(context, R.layout.music_daka_view_layout, this);

        LinearLayout llContent = findViewById(R.id.ll_content);
        initListener();
        if (bean != null) {
            llContent.setPadding(ScreenUtils.getPxWithPcScale(getContext(), bean.getPaddingLeft()),
                    ScreenUtils.getPxWithPcScale(getContext(), bean.getPaddingTop()),
                    ScreenUtils.getPxWithPcScale(getContext(), bean.getPaddingRight()),
                    ScreenUtils.getPxWithPcScale(getContext(), bean.getPaddingBottom()));
            // Without a bean nothing is written, so any value saved earlier under this key is left
            // as it is.
            SPUtils.saveString("daka_default_view", bean.getBackground());
        }

        // Assigned before the receivers are registered, so a broadcast arriving right after
        // registration already finds the container.
        barrageContainerView = findViewById(R.id.barrageContainer);
        // 注册广播接收器
        IntentFilter filter = new IntentFilter("UPDATE_BARRAGE");
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, filter);
        
        // 注册设置更新广播接收器
        IntentFilter settingsFilter = new IntentFilter("REFRESH_BARRAGE_SETTINGS");
        LocalBroadcastManager.getInstance(context).registerReceiver(settingsUpdateReceiver, settingsFilter);
        // Refreshes the barrage once at construction, because the broadcasts only cover changes
        // made later.
        setOthers();
    }

    private void initListener() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 重新显示时恢复接收广播，先移除构造时的注册以免重复
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(settingsUpdateReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, new IntentFilter("UPDATE_BARRAGE"));
        LocalBroadcastManager.getInstance(context).registerReceiver(settingsUpdateReceiver, new IntentFilter("REFRESH_BARRAGE_SETTINGS"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 从界面移除后停止接收广播，不再持有视图
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(settingsUpdateReceiver);
    }

    public void setOthers() {
        // 确保Challenge名称显示最新的数据
        if (barrageContainerView != null) {
            barrageContainerView.updateChallengeName();
            
            // 更新背景设置
            barrageContainerView.updateBackgroundImage();
        }
    }
}
