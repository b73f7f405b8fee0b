/*
 * Shows one timeline page per project in a ViewPager2 with matching tabs, and lets the user start
 * a capture for the shown project or add a new project. onCreate finds the views, wires the
 * adapter to the pager and tabs, then fills the adapter with the project names found in all stored
 * records. The adapter must exist before loadProjects runs, because loadProjects writes into it. A
 * local "UPDATE_TIMELINE" broadcast rebuilds the project list from storage while the activity
 * lives. That rebuild uses stored records only, so a project added through the dialog is not kept
 * across a reload unless some record carries its name.
 */
package com.yl.musica;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.base.mclibrary.utils.currency.Utils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.yl.musica.adapter.TimelinePagerAdapter;
import com.yl.musica.model.DailyRecord;
import com.yl.musica.model.Project;
import com.yl.musica.utils.StorageUtil;
import com.yl.vlibrary.utils.TitleBarUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 时间轴视图Activity
 */
public class TimelineActivity extends AppCompatActivity {
    
    private ViewPager2 viewPagerTimeline;
    private TabLayout tabLayout;
    private ImageButton buttonBack;
    private StorageUtil storageUtil;
    /**
     * Single source of project names for the tabs, the page-change callback and the
     * current-project lookup used by the floating button.
     */
    private TimelinePagerAdapter timelinePagerAdapter;
    private ImageButton floatingAddButton;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 立即设置内容视图
        setContentView(R.layout.music_activity_timeline);

        TitleBarUtils.hideTitle(false,this);

        // 初始化视图
        initViews();
        setupToolbar();
        // Must run before loadProjects, since it creates the adapter that loadProjects fills.
        setupViewPager();
        
        // 加载项目
        loadProjects();
        
        // 注册广播接收器
        IntentFilter filter = new IntentFilter("UPDATE_TIMELINE");
        // Registered after the first load. Each broadcast calls loadProjects again, which replaces
        // the adapter's list with names rebuilt from stored records.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }
    
    private void initViews() {
        viewPagerTimeline = findViewById(R.id.viewPagerTimeline);
        tabLayout = findViewById(R.id.tabLayout);
        storageUtil = new StorageUtil(this);
        floatingAddButton = findViewById(R.id.floatingAddButton);
        // The project name is looked up at click time, so the capture screen gets whichever page
        // is showing then.
        floatingAddButton.setOnClickListener(v -> {
            // 触发创建记录的逻辑
            createRecordForProject(getCurrentProjectName());
        });
    }
    
    private void setupToolbar() {
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        buttonBack = findViewById(R.id.buttonBack);
        ImageButton buttonAddProject = findViewById(R.id.buttonAddProject);

        toolbarTitle.setText("时间轴视图");

        buttonBack.setOnClickListener(v -> finish());
        // If neither this lookup nor the toolbar lookup below finds the button, no add-project
        // action is wired and the screen still works without it.
        if (buttonAddProject != null) {
            buttonAddProject.setOnClickListener(v -> {
                // 显示创建项目的对话框
                showCreateProjectDialog();
            });
        } else {
            // 如果找不到按钮，尝试直接查找Toolbar，然后通过Toolbar查找按钮
            View toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                ImageButton button = toolbar.findViewById(R.id.buttonAddProject);
                if (button != null) {
                    button.setOnClickListener(v -> showCreateProjectDialog());
                }
            }
        }
    }
    
    private void setupViewPager() {
        timelinePagerAdapter = new TimelinePagerAdapter(this);
        viewPagerTimeline.setAdapter(timelinePagerAdapter);
        
        // 监听页面切换
        viewPagerTimeline.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps the adapter's current position in step with the pager before the tab
                // titles are rewritten.
                timelinePagerAdapter.setCurrentPosition(position);
                updateTabLayoutText();
            }
        });
        
        // 设置TabLayout
        new TabLayoutMediator(tabLayout, viewPagerTimeline, (tab, position) -> {
                    tab.setText(timelinePagerAdapter.getProjectName(position));
                }).attach();
    }
    
    private void updateTabLayoutText() {
        // 更新TabLayout的文本
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setText(timelinePagerAdapter.getProjectName(i));
        }
    }
    
    private void loadProjects() {
        List<Project> projects = getAllProjects();
        timelinePagerAdapter.setProjects(projects);
    }
    
    private List<Project> getAllProjects() {
        // 从记录中提取所有项目名称
        List<DailyRecord> allRecords = storageUtil.getAllRecordsList();
        // The HashSet drops duplicate names but keeps no order, so page order does not follow
        // record order. For example, records named A, B, A give two pages, A and B, in no fixed
        // order.
        Set<String> projectNames = new HashSet<>();
        
        for (DailyRecord record : allRecords) {
            String projectName = record.getProjectName();
            // Records with a null or empty project name add no page here.
            if (projectName != null && !projectName.isEmpty()) {
                projectNames.add(projectName);
            }
        }
        
        // 创建Project对象列表
        List<Project> projects = new ArrayList<>();
        for (String name : projectNames) {
            projects.add(new Project(name));
        }
        
        // 如果没有项目，添加一个默认项目
        if (projects.isEmpty()) {
            String defaultProjectName = getSharedPreferences("challenge_settings", Context.MODE_PRIVATE)
                    .getString("challenge_name", "30天自拍挑战");
            projects.add(new Project(defaultProjectName));
        }
        
        return projects;
    }
    
    private String getCurrentProjectName() {
        int currentPosition = viewPagerTimeline.getCurrentItem();
        // getCurrentItem is the visible page index, and the adapter maps it to that page's project
        // name.
        String projectName = timelinePagerAdapter.getProjectName(currentPosition);
        
        // 如果项目名为空，使用默认项目名
        if (projectName == null || projectName.isEmpty()) {
            projectName = getSharedPreferences("challenge_settings", Context.MODE_PRIVATE)
                    .getString("challenge_name", "30天自拍挑战");
        }
        
        return projectName;
    }
    
    private void createRecordForProject(String projectName) {
        try {
            // 跳转到拍照页面并传递项目名
            Intent intent = new Intent(this, CaptureActivity.class);
            // The capture screen reads the project under the "project_name" key.
            intent.putExtra("project_name", projectName);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "启动拍照页面失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void showCreateProjectDialog() {
        // 显示创建项目的对话框
        try {
            EditText editTextProjectName = new EditText(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // 20 dp of side margin, converted to pixels for the current screen density.
            layoutParams.leftMargin = Utils.dp2Px(this, 20);
            layoutParams.rightMargin = Utils.dp2Px(this, 20);
            editTextProjectName.setLayoutParams(layoutParams);
            editTextProjectName.setHint("请输入项目名称");
            
            new CustomDialog(this)
                    .setTitle("创建新项目")
                    .setView(editTextProjectName)
                    .setPositiveButton("创建", (dialog, which) -> {
                        try {
                            // Input is trimmed, so a name of only spaces counts as empty and
                            // creates nothing.
                            String projectName = editTextProjectName.getText().toString().trim();
                            if (!projectName.isEmpty()) {
                                // 创建新项目并切换到该项目
                                createNewProject(projectName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(TimelineActivity.this, "创建项目失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "显示创建项目对话框失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void createNewProject(String projectName) {
        try {
            // 创建新项目对象
            Project newProject = new Project(projectName);
            
            // 获取当前所有项目
            List<Project> currentProjects = timelinePagerAdapter.getProjects();
            
            // 检查项目是否已存在
            boolean projectExists = false;
            // If the adapter has no list yet, a fresh list is used, and the new project becomes
            // its only entry.
            if (currentProjects != null) {
                for (Project project : currentProjects) {
                    // Exact, case-sensitive match, so "Run" and "run" count as two projects.
                    if (projectName.equals(project.getName())) {
                        projectExists = true;
                        break;
                    }
                }
            } else {
                // 如果项目列表为null，创建一个新的
                currentProjects = new ArrayList<>();
            }
            
            // 如果项目不存在，添加到Adapter中
            if (!projectExists) {
                currentProjects.add(newProject);
                timelinePagerAdapter.setProjects(currentProjects);
                
                // 切换到新创建的项目
                int newProjectPosition = currentProjects.size() - 1;
                viewPagerTimeline.setCurrentItem(newProjectPosition, true);
            }
            
            // This toast also shows when the name already existed. In that case no page is added
            // and the pager stays where it is.
            Toast.makeText(this, "项目创建成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "创建项目失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    // 定义广播接收器，用于响应数据更新
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 当接收到更新广播时，重新加载项目
            loadProjects();
        }
    };
    
    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        super.onDestroy();
        // 取消注册广播接收器
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

}
