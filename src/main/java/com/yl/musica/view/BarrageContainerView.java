/*
 * Composite header view that inflates its layout, reads the challenge name from the
 * "challenge_settings" preferences, and shows progress plus a barrage of daily records. Records
 * come from its own StorageUtil, whose constructor runs the launch and version checks each time
 * this view is built. Progress counts distinct record dates out of 30. The barrage shows all
 * records or only the current challenge's, depending on the toggle, and falls back to mock items
 * when none match. Buttons open the capture, timeline and settings screens, and tapping a barrage
 * item opens a RecordDetailDialog over the same StorageUtil.
 */
package com.yl.musica.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.base.mclibrary.app.McApp;
import com.base.mclibrary.utils.currency.SPUtils;
import com.bumptech.glide.Glide;
import com.yl.musica.BarrageView;
import com.yl.musica.CaptureActivity;
import com.yl.musica.R;
import com.yl.musica.RecordDetailDialog;
import com.yl.musica.SettingsActivity;
import com.yl.musica.TimelineActivity;
import com.yl.musica.model.DailyRecord;
import com.yl.musica.utils.StorageUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 弹幕容器视图组件，继承自RelativeLayout
 * 集成进度条、挑战名称显示和弹幕显示区域，以及操作按钮
 */
public class BarrageContainerView extends RelativeLayout {
    private ProgressBar progressBar; // 进度条
    private TextView textViewProgress; // 进度文本
    private TextView textViewBarrageTitle; // 弹幕标题
    private ImageButton buttonAdd; // 添加按钮
    private ImageButton buttonTimeline; // 时间线按钮
    private ImageButton buttonSettings; // 设置按钮
    private ToggleButton toggleShowAllProjects; // 显示所有项目切换按钮
    /**
     * updateProgress and updateBarrageView use barrageView, progressBar, textViewProgress and the
     * toggle without null checks, so the inflated layout must contain those ids.
     */
    private BarrageView barrageView; // 弹幕视图
    private ImageView ivBg; // 背景图像视图
    
    private StorageUtil storageUtil; // 存储工具类
    private boolean showAllProjects = true; // 显示所有项目切换按钮的选中状态
    
    /**
     * 构造函数
     */
    public BarrageContainerView(Context context) {
        super(context);
        // All three constructors funnel into init. Its order matters: inflating first gives the
        // findViewById calls their children, and updateBarrageView runs last because it
        // dereferences the toggle and barrageView.
        init();
    }
    
    /**
     * 构造函数
     */
    public BarrageContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    /**
     * 构造函数
     */
    public BarrageContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    /**
     * 初始化视图
     */
    private void init() {
        // 加载布局
        LayoutInflater.from(getContext()).inflate(R.layout.music_view_barrage_container, this, true);
        // 初始化存储工具
        storageUtil = new StorageUtil(getContext());
        // 初始化各个视图组件
        initViews();
        // 设置事件监听器
        setupListeners();
        // 更新进度显示
        updateProgress();
        // 更新弹幕显示
        updateBarrageView();
    }
    
    /**
     * 初始化各个视图组件
     */
    private void initViews() {
        // findViewById searches the children just inflated into this layout; a missing id leaves
        // the field null.
        progressBar = findViewById(R.id.progressBar);
        textViewProgress = findViewById(R.id.textViewProgress);
        textViewBarrageTitle = findViewById(R.id.textViewBarrageTitle);
        buttonAdd = findViewById(R.id.buttonAdd);
        buttonTimeline = findViewById(R.id.buttonTimeline);
        buttonSettings = findViewById(R.id.buttonSettings);
        toggleShowAllProjects = findViewById(R.id.toggleShowAllProjects);
        barrageView = findViewById(R.id.barrageView);
        ivBg = findViewById(R.id.iv_bg);
        
        // 获取并设置挑战名称
        SharedPreferences prefs = getContext().getSharedPreferences("challenge_settings", Context.MODE_PRIVATE);
        // This key and default name recur in the add button, updateBarrageView,
        // updateChallengeName and getCurrentProjectName, so a change to one must be made in all of
        // them.
        String challengeName = prefs.getString("challenge_name", "30天自拍挑战");
        textViewBarrageTitle.setText(challengeName);
        
        // 设置弹幕项点击监听器
        if (barrageView != null) {
            // A new dialog is built on each tap and given this view's StorageUtil and the
            // "barrage" source string.
            barrageView.setOnBarrageItemClickListener(record -> {
                RecordDetailDialog dialog = new RecordDetailDialog(getContext(), storageUtil, "barrage");
                dialog.setRecord(record);
                dialog.show();
            });
        }
    }
    
    /**
     * 设置事件监听器
     */
    private void setupListeners() {
        // 添加按钮点击事件
        if (buttonAdd != null) {
            buttonAdd.setOnClickListener(v -> {
                // The name is read at click time rather than cached, so a name changed in settings
                // reaches CaptureActivity as "project_name" without rebuilding this view.
                SharedPreferences prefs = getContext().getSharedPreferences("challenge_settings", Context.MODE_PRIVATE);
                String projectName = prefs.getString("challenge_name", "30天自拍挑战");
                Intent intent = new Intent(getContext(), CaptureActivity.class);
                intent.putExtra("project_name", projectName);
                getContext().startActivity(intent);
            });
        }
        
        // 时间线按钮点击事件
        if (buttonTimeline != null) {
            buttonTimeline.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), TimelineActivity.class);
                getContext().startActivity(intent);
            });
        }
        
        // 设置按钮点击事件
        if (buttonSettings != null) {
            buttonSettings.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                getContext().startActivity(intent);
            });
        }
        
        // 显示所有项目切换按钮状态变化监听器
        if (toggleShowAllProjects != null) {
            // Each toggle change refilters and restarts the barrage; updateBarrageView reads the
            // checked state from the toggle itself.
            toggleShowAllProjects.setOnCheckedChangeListener((buttonView, isChecked) -> {
                showAllProjects = isChecked;
                updateBarrageView();
            });
        }
    }
    
    /**
     * 更新进度显示
     */
    public void updateProgress() {
        // 获取所有记录
        List<DailyRecord> allRecords = storageUtil.getAllRecordsList();
        // Counts distinct dates, not records: three records spread over two days give 2, shown as
        // "已完成 2/30 天".
        int completedDays = 0;
        
        if (!allRecords.isEmpty()) {
            Set<String> uniqueDates = new HashSet<>();
            for (DailyRecord record : allRecords) {
                uniqueDates.add(record.getDate());
            }
            completedDays = uniqueDates.size();
        }
        
        // 获取当前项目名称
        getCurrentProjectName();
        
        // 更新进度条和进度文本
        progressBar.setProgress(completedDays);
        // The total of 30 is fixed here, whatever the challenge name is.
        textViewProgress.setText(String.format(Locale.getDefault(), "已完成 %d/%d 天", 
                completedDays, 30));
    }
    
    /**
     * 更新弹幕视图
     */
    public void updateBarrageView() {
        // 获取所有记录
        List<DailyRecord> allRecords = storageUtil.getAllRecordsList();
        
        // 获取当前项目名称
        SharedPreferences prefs = getContext().getSharedPreferences("challenge_settings", Context.MODE_PRIVATE);
        String currentProjectName = prefs.getString("challenge_name", "30天自拍挑战");
        
        // With the toggle checked, the unfiltered list passes through. Unchecked keeps only
        // records whose project name equals the current challenge name, so records with a null
        // project name are dropped.
        List<DailyRecord> filteredRecords = allRecords;
        if (!toggleShowAllProjects.isChecked()) {
            // 只显示当前项目的记录
            filteredRecords = new ArrayList<>();
            for (DailyRecord record : allRecords) {
                if (currentProjectName.equals(record.getProjectName())) {
                    filteredRecords.add(record);
                }
            }
        }
        
        // 如果没有记录，显示模拟弹幕
        if (filteredRecords.isEmpty()) {
            // An empty selection switches the barrage to mock data instead of passing it an empty
            // list.
            barrageView.setMockData(true);
        } else {
            barrageView.setMockData(false);
            barrageView.setRecords(filteredRecords);
        }
        
        // 更新弹幕视图
        barrageView.generateBarrageItems();
        barrageView.invalidate();
        
        // 更新进度显示
        updateProgress();
        
        // 开始动画
        barrageView.start();
    }
    
    /**
     * 更新挑战名称
     */
    public void updateChallengeName() {
        SharedPreferences prefs = getContext().getSharedPreferences("challenge_settings", Context.MODE_PRIVATE);
        String challengeName = prefs.getString("challenge_name", "30天自拍挑战");
        if (textViewBarrageTitle != null) {
            textViewBarrageTitle.setText(challengeName);
        }
    }
    
    /**
     * 更新背景图像
     */
    public void updateBackgroundImage() {
        SharedPreferences barrageSettings = getContext().getSharedPreferences("barrage_settings", Context.MODE_PRIVATE);
        String backgroundName = barrageSettings.getString("background", "默认");
        // This check comes after the preferences read, so nothing is loaded when the layout has no
        // background view.
        if (ivBg == null) return;
        if ("自定义".equals(backgroundName)) {
            String customPath = barrageSettings.getString("custom_background_path", "");
            // An empty path or the literal string "null" counts as no custom image and clears the
            // background to transparent.
            if (customPath != null && !customPath.isEmpty() && !customPath.equals("null")) {
                Glide.with(getContext()).load(customPath).into(ivBg);
            } else {
                ivBg.setImageResource(android.R.color.transparent);
            }
        } else if (backgroundName.equals("默认")) {
            // The default background is an asset path stored by SPUtils under "daka_default_view";
            // an empty path is passed on to McApp.setAssetImage unchanged.
            String path = SPUtils.getString(getContext(), "daka_default_view", "");
            McApp.setAssetImage(getContext(),path,ivBg);
        } else {
            // Any other name is mapped to a bundled drawable; a name with no mapping gives 0 and a
            // transparent background.
            int resId = getBackgroundResourceId(backgroundName);
            if (resId != 0) {
                ivBg.setImageResource(resId);
            } else {
                ivBg.setImageResource(android.R.color.transparent);
            }
        }
    }
    /**
     * 获取背景资源ID
     * @param backgroundName 背景名称
     * @return 背景资源ID
     */
    private int getBackgroundResourceId(String backgroundName) {
        // Only the three listed names map to drawables; every other string, "默认" and "自定义"
        // included, returns 0.
        switch (backgroundName) {
            case "星空":
                return R.drawable.music_daka_bg_xingkong;
            case "森林":
                return R.drawable.music_daka_bg_senlin;
            case "海洋":
                return R.drawable.music_daka_bg_haiyang;
            default:
                return 0;
        }
    }
    
    /**
     * 获取当前项目名称
     * @return 当前项目名称
     */
    private String getCurrentProjectName() {
        SharedPreferences prefs = getContext().getSharedPreferences("challenge_settings", Context.MODE_PRIVATE);
        return prefs.getString("challenge_name", "30天自拍挑战");
    }
    
    /**
     * 刷新用户偏好设置
     */
    public void refreshUserPreferences() {
        // Forwards to BarrageView and does nothing when the layout has no barrage view.
        if (barrageView != null) {
            barrageView.refreshUserPreferences();
        }
    }
}
