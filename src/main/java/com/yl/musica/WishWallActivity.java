/*
 * Hosts the challenge screen: a barrage container view and a list of other projects, plus toolbar
 * buttons to go back or to open CreateProjectActivity. The activity keeps no data of its own. It
 * only tells its two custom views when to refresh: on each onResume, on a result with request code
 * 1002, on a local "UPDATE_BARRAGE" broadcast (barrage view and project list), and on
 * "REFRESH_BARRAGE_SETTINGS" (challenge name and user preferences). Both receivers are registered
 * in onCreate and unregistered in onDestroy. Either view may be missing from the layout, so every
 * call on them is guarded by a null check.
 */
package com.yl.musica;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.base.mclibrary.utils.currency.DensityUtil;
import com.yl.musica.view.BarrageContainerView;
import com.yl.musica.view.OtherProjectsContainerView;

/**
 * 自拍挑战页面
 */
public class WishWallActivity extends AppCompatActivity {
    private static final String TAG = "WishWallActivity";
    private ImageButton buttonBack;
    private ImageButton buttonAddProject;
    private BarrageContainerView barrageContainerView;
    private OtherProjectsContainerView otherProjectsContainerView;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_activity_wish_wall);
        
        // 设置状态栏高度
        View statusBar = findViewById(R.id.statusbar);
        // Sizes the spacer view to the system status bar height so the content starts below it.
        // This is skipped if the layout has no such view.
        if (statusBar != null) {
            ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
            layoutParams.height = DensityUtil.getStatusBarHeight(this);
            statusBar.setLayoutParams(layoutParams);
        }
        
        // 初始化View引用
        initViews();
        // Sets the same click listeners that initToolbar already set. The later assignment
        // replaces the earlier one, so the behaviour is the same.
        setupListeners();
        
        // 注册广播接收器
        Log.d(TAG, "Registering broadcast receivers");
        IntentFilter filter = new IntentFilter("UPDATE_BARRAGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
        
        // 注册设置更新广播接收器
        IntentFilter settingsFilter = new IntentFilter("REFRESH_BARRAGE_SETTINGS");
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsUpdateReceiver, settingsFilter);
        
        // 初始化其他项目列表
        if (otherProjectsContainerView != null) {
            // onResume, which always follows onCreate, calls this again.
            otherProjectsContainerView.initOtherProjects();
        }
    }
    
    private void initViews() {
        Log.d(TAG, "initViews called");
        buttonBack = findViewById(R.id.buttonBack);
        buttonAddProject = findViewById(R.id.buttonAddProject);
        barrageContainerView = findViewById(R.id.barrageContainer);
        otherProjectsContainerView = findViewById(R.id.otherProjectsContainer);
        
        Log.d(TAG, "View references:");
        Log.d(TAG, "barrageContainerView initialized: " + (barrageContainerView != null));
        Log.d(TAG, "otherProjectsContainerView initialized: " + (otherProjectsContainerView != null));
        
        // 设置工具栏
        initToolbar();
    }
    
    private void initToolbar() {
        // 设置工具栏标题
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        // Finds the same buttons initViews just found, so the fields are unchanged.
        buttonBack = findViewById(R.id.buttonBack);
        buttonAddProject = findViewById(R.id.buttonAddProject);
        
        // Not null-checked, so the layout must contain toolbarTitle.
        toolbarTitle.setText("自拍挑战");
        
        // 设置返回按钮点击事件
        if (buttonBack != null) {
            buttonBack.setOnClickListener(v -> finish());
        }
        
        // 设置创建项目按钮点击事件
        if (buttonAddProject != null) {
            buttonAddProject.setOnClickListener(v -> {
                // 启动创建项目页面
                openCreateProjectActivity();
            });
        }
    }
    
    private void setupListeners() {
        if (buttonBack != null) {
            buttonBack.setOnClickListener(v -> finish());
        }
        
        if (buttonAddProject != null) {
            buttonAddProject.setOnClickListener(v -> {
                // 启动创建项目页面
                openCreateProjectActivity();
            });
        }
    }
    
    private void openCreateProjectActivity() {
        // 启动专门的创建项目页面
        try {
            // This launch has no request code. The screen picks up any changes through onResume
            // when it comes back.
            Intent intent = new Intent(this, CreateProjectActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "启动创建项目页面失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 保存项目名称到SharedPreferences
     * @param projectName 项目名称
     */
    private void saveChallengeName(String projectName) {
        // Writes the same preference key that TimelineActivity reads as its default project name.
        // apply() saves in the background without blocking.
        try {
            SharedPreferences prefs = getSharedPreferences("challenge_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("challenge_name", projectName);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");
        // 每次恢复时更新弹幕视图和项目名称
        if (barrageContainerView != null) {
            // Refreshes the barrage, the challenge name and the background on every return to the
            // screen, so edits made elsewhere show up.
            barrageContainerView.updateBarrageView();
            barrageContainerView.updateChallengeName();
            barrageContainerView.updateBackgroundImage();
        }
        
        // 更新其他项目列表
        if (otherProjectsContainerView != null) {
            otherProjectsContainerView.initOtherProjects();
        }
        Log.d(TAG, "onResume completed");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (barrageContainerView != null) {
            barrageContainerView.updateBarrageView();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1002 triggers a refresh. Any other result is left to the superclass.
        if (requestCode == 1002) {
            if (barrageContainerView != null) {
                barrageContainerView.updateBarrageView();
            }
            
            // 更新其他项目列表
            if (otherProjectsContainerView != null) {
                otherProjectsContainerView.initOtherProjects();
            }
        }
    }
    
    // 定义广播接收器，用于响应数据更新
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the barrage and the project list but not the challenge name. The settings
            // receiver below handles the name.
            Log.d(TAG, "Received UPDATE_BARRAGE broadcast");
            // 当接收到更新广播时，更新弹幕视图和其他项目列表
            if (barrageContainerView != null) {
                barrageContainerView.updateBarrageView();
            }
            if (otherProjectsContainerView != null) {
                otherProjectsContainerView.initOtherProjects();
            }
        }
    };
    
    // 专门处理设置更新的广播接收器
    private BroadcastReceiver settingsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 当接收到设置更新广播时，刷新项目名称和用户设置
            if (barrageContainerView != null) {
                // Reloads the challenge name and user preferences without rebuilding the project
                // list.
                barrageContainerView.updateChallengeName();
                barrageContainerView.refreshUserPreferences();
            }
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消注册广播接收器
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        // Both receivers registered in onCreate are removed here, so neither outlives the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsUpdateReceiver);
    }
}
