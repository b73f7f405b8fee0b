/*
 * Builds a scrollable list of challenge projects from nine preset names plus any other project
 * names found in stored daily records, and shows each project as an inflated row.
 * initOtherProjects rebuilds the projects list and sets each project's progress to its count of
 * distinct recorded dates. It then calls updateProjectsUI, which puts rows with progress above
 * zero in one container and all other rows in another. Tapping a row goes through switchToProject:
 * a zero-progress project gets a confirmation dialog, and any other project either opens the wish
 * wall or becomes the current challenge, depending on the jump flag. Saving a challenge writes its
 * name to shared preferences and sends a local broadcast.
 */
package com.yl.musica.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.yl.musica.CaptureActivity;
import com.yl.musica.CustomDialog;
import com.yl.musica.R;
import com.yl.musica.WishWallActivity;
import com.yl.musica.model.DailyRecord;
import com.yl.musica.model.Project;
import com.yl.musica.utils.StorageUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OtherProjectsContainerView extends ScrollView {
    private static final String TAG = "OtherProjectsContainer";

    private LinearLayout noRecordsProjectsLayout;
    private LinearLayout withRecordsProjectsLayout;
    private TextView instructionText;

    /**
     * Supplies the DailyRecord lists; it is created first in init, before any method reads
     * records.
     */
    private StorageUtil storageUtil;
    /**
     * Rebuilt from scratch on every initOtherProjects call: the presets come first in array order,
     * then user projects in HashSet iteration order, which is unspecified.
     */
    private List<Project> projects = new ArrayList<>();
    /**
     * When true, tapping a project with progress above zero opens the wish wall instead of saving
     * it as the current challenge; zero-progress projects go to the dialog whatever this flag
     * holds.
     */
    private boolean jump = false;

    public OtherProjectsContainerView(Context context) {
        super(context);
        init();
    }

    public OtherProjectsContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OtherProjectsContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The order matters: storageUtil must exist, and the layout must be inflated and its views
     * looked up, before initOtherProjects runs, because updateProjectsUI reads all of them.
     * ScrollView accepts only one direct child, so the inflated layout needs a single root.
     */
    private void init() {
        storageUtil = new StorageUtil(getContext());

        // 加载布局
        LayoutInflater.from(getContext()).inflate(R.layout.music_view_other_projects_container, this, true);

        // 初始化视图引用
        initViews();

        // 初始化项目
        initOtherProjects();
    }

    /**
     * findViewById returns null for any id the layout lacks. The null checks in updateProjectsUI
     * let the view still render without a container, and these log lines record which views were
     * found.
     */
    private void initViews() {
        noRecordsProjectsLayout = findViewById(R.id.noRecordsProjectsLayout);
        withRecordsProjectsLayout = findViewById(R.id.withRecordsProjectsLayout);
        instructionText = findViewById(R.id.instructionText);

        Log.d(TAG, "View references:");
        Log.d(TAG, "noRecordsProjectsLayout: " + (noRecordsProjectsLayout != null));
        Log.d(TAG, "withRecordsProjectsLayout: " + (withRecordsProjectsLayout != null));
        Log.d(TAG, "instructionText: " + (instructionText != null));
    }

    /**
     * Public so callers can refresh the list after records change. Each call discards the previous
     * Project objects, so progress is recomputed rather than carried over.
     */
    public void initOtherProjects() {
        Log.d(TAG, "initOtherProjects called");

        // 清空现有项目列表
        if (projects == null) {
            projects = new ArrayList<>();
        }
        int beforeSize = projects.size();
        projects.clear();
        Log.d(TAG, "Cleared projects list, before: " + beforeSize + ", after: " + projects.size());

        // 1. 首先创建预设项目（确保它们始终存在）
        String[] presetProjectNames = {"学习挑战", "健身计划", "阅读目标", "早睡早起",
                "饮食健康", "技能提升", "兴趣爱好",
                "旅行计划", "理财目标"};

        // Presets start at progress 0 so they appear even when no record names them.
        for (String presetName : presetProjectNames) {
            Project project = new Project(presetName);
            project.setProgress(0);
            projects.add(project);
            Log.d(TAG, "Added preset project: " + presetName);
        }

        // 2. 获取并处理记录中出现的项目
        List<DailyRecord> allRecords = storageUtil.getAllRecordsList();
        Log.d(TAG, "Retrieved " + allRecords.size() + " records");

        // Using a set means each name is handled once, however many records share it; null and
        // empty names are skipped.
        Set<String> projectNamesFromRecords = new HashSet<>();

        for (DailyRecord record : allRecords) {
            String projectName = record.getProjectName();
            if (projectName != null && !projectName.isEmpty()) {
                projectNamesFromRecords.add(projectName);
                Log.d(TAG, "Found project in records: " + projectName);
            }
        }

        // 3. 更新已有项目的进度
        for (Project project : projects) {
            if (projectNamesFromRecords.contains(project.getName())) {
                // 更新进度
                Set<String> daysWithRecords = new HashSet<>();
                for (DailyRecord record : allRecords) {
                    if (project.getName().equals(record.getProjectName())) {
                        daysWithRecords.add(record.getDate());
                    }
                }
                int actualProgress = daysWithRecords.size();
                project.setProgress(actualProgress);
                Log.d(TAG, "Updated progress for project " + project.getName() + ": " + actualProgress);
            }
        }

        // 4. 创建不在预设列表中的项目（用户私有项目）
        for (String projectName : projectNamesFromRecords) {
            boolean isPreset = false;
            for (Project presetProject : projects) {
                if (presetProject.getName().equals(projectName)) {
                    isPreset = true;
                    break;
                }
            }

            // Uses the same distinct-date count as step 3, so a name recorded on dates A, A and B
            // gets progress 2. Each such name comes from at least one record, so its progress is
            // always at least 1.
            if (!isPreset) {
                Project userProject = new Project(projectName);
                // 计算该项目的天数（有记录的天数）
                Set<String> daysWithRecords = new HashSet<>();
                for (DailyRecord record : allRecords) {
                    if (projectName.equals(record.getProjectName())) {
                        daysWithRecords.add(record.getDate());
                    }
                }
                int actualProgress = daysWithRecords.size();
                userProject.setProgress(actualProgress);
                projects.add(userProject);
                Log.d(TAG, "Added user project: " + projectName + " with progress: " + actualProgress);
            }
        }

        // 5. 更新UI
        updateProjectsUI();
        Log.d(TAG, "Initialized " + projects.size() + " projects");
        for (Project project : projects) {
            Log.d(TAG, "Project: " + project.getName() + ", Progress: " + project.getProgress());
        }
    }

    /**
     * Public and callable alone, but it only renders the current projects list and never
     * recomputes progress; call initOtherProjects when records change.
     */
    public void updateProjectsUI() {
        Log.d(TAG, "updateProjectsUI called");

        // 清空现有UI
        if (noRecordsProjectsLayout != null) {
            int beforeCount = noRecordsProjectsLayout.getChildCount();
            noRecordsProjectsLayout.removeAllViews();
            Log.d(TAG, "Cleared noRecordsProjectsLayout, before: " + beforeCount + ", after: " + noRecordsProjectsLayout.getChildCount());
        }
        if (withRecordsProjectsLayout != null) {
            int beforeCount = withRecordsProjectsLayout.getChildCount();
            withRecordsProjectsLayout.removeAllViews();
            Log.d(TAG, "Cleared withRecordsProjectsLayout, before: " + beforeCount + ", after: " + withRecordsProjectsLayout.getChildCount());
        }

        // 默认隐藏指引语句，无记录时再显示
        if (instructionText != null) {
            instructionText.setVisibility(View.GONE);
        }

        // 检查是否有记录
        List<DailyRecord> allRecords = storageUtil.getAllRecordsList();
        // hasRecords means any record exists at all, not that a particular project has one.
        boolean hasRecords = !allRecords.isEmpty();
        Log.d(TAG, "Has records: " + hasRecords + ", record count: " + allRecords.size());

        // 如果没有记录，显示提示文字到noRecordsProjectsLayout
        if (!hasRecords) {
            Log.d(TAG, "No records found, showing prompt text");
            // 创建提示文字TextView并添加到noRecordsProjectsLayout
            TextView promptText = new TextView(getContext());
            promptText.setText("您还没有参加任何挑战项目，您可以点击上方的挑战项目也可以自定义挑战项目");
            promptText.setTextColor(getResources().getColor(android.R.color.darker_gray));
            promptText.setTextSize(14);
            promptText.setGravity(Gravity.CENTER);
            promptText.setPadding(16, 32, 16, 32);

            if (noRecordsProjectsLayout != null) {
                noRecordsProjectsLayout.addView(promptText);
                Log.d(TAG, "Added prompt text to noRecordsProjectsLayout, child count: " + noRecordsProjectsLayout.getChildCount());
            } else {
                Log.w(TAG, "noRecordsProjectsLayout is null when trying to add prompt text");
            }
        }

        if (projects != null) {
            Log.d(TAG, "Processing " + projects.size() + " projects");
            int noRecordsCount = 0;
            int withRecordsCount = 0;

            for (Project project : projects) {
                // The row is inflated with a null parent and attachToRoot false, so it has no
                // parent yet and can go into either container below; the row root's layout_
                // attributes are not turned into layout params at inflation.
                View projectItem = LayoutInflater.from(getContext()).inflate(
                        R.layout.music_item_project_progress, null, false);

                // These lookups assume the row layout defines all four ids; if one were missing,
                // the setter calls below would throw.
                TextView nameText = projectItem.findViewById(R.id.projectName);
                TextView createTimeText = projectItem.findViewById(R.id.projectCreateTime);
                ProgressBar progressBar = projectItem.findViewById(R.id.projectProgress);
                TextView progressText = projectItem.findViewById(R.id.projectProgressText);

                // 设置项目名称
                nameText.setText(project.getName());

                // 根据是否有有效记录显示不同UI
                if (project.getProgress() > 0) {
                    // 有有效记录：显示创建时间和进度条
                    String formattedTime = project.getFormattedCreateTime();
                    createTimeText.setText("创建时间: " + formattedTime);
                    createTimeText.setVisibility(View.VISIBLE);

                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);

                    // A total of 0 or less falls back to a max of 100, so progress 5 with total 0
                    // fills 5 percent of the bar. The max is set first, so a progress above 100
                    // is not clamped to the default max.
                    progressBar.setMax(project.getTotal() > 0 ? project.getTotal() : 100);
                    // 设置进度条
                    progressBar.setProgress(project.getProgress());

                    // 设置进度文本 - 当total为0时不显示/totalDays部分
                    if (project.getTotal() == 0) {
                        progressText.setText(getContext().getString(R.string.progress_text, project.getProgress()));
                    } else {
                        progressText.setText(getContext().getString(R.string.progress_text_with_total,
                                project.getProgress(), project.getTotal()));
                    }

                    // 添加到有记录容器
                    if (withRecordsProjectsLayout != null) {
                        withRecordsProjectsLayout.addView(projectItem);
                        withRecordsCount++;
                        Log.d(TAG, "Added project " + project.getName() + " to withRecordsProjectsLayout");
                    } else {
                        Log.w(TAG, "withRecordsProjectsLayout is null when adding project " + project.getName());
                    }
                } else {
                    // 无记录：不显示详细信息
                    createTimeText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);

                    // 添加到无记录容器
                    if (noRecordsProjectsLayout != null) {
                        noRecordsProjectsLayout.addView(projectItem);
                        noRecordsCount++;
                        Log.d(TAG, "Added project " + project.getName() + " to noRecordsProjectsLayout");
                    } else {
                        Log.w(TAG, "noRecordsProjectsLayout is null when adding project " + project.getName());
                    }
                }

                // 设置点击事件
                projectItem.setOnClickListener(v -> {
                    switchToProject(project);
                });
            }

            Log.d(TAG, "Added " + noRecordsCount + " projects to noRecordsProjectsLayout");
            Log.d(TAG, "Added " + withRecordsCount + " projects to withRecordsProjectsLayout");
        }

        // 确保noRecordsProjectsLayout可见
        if (noRecordsProjectsLayout != null) {
            noRecordsProjectsLayout.setVisibility(View.VISIBLE);
            Log.d(TAG, "Set noRecordsProjectsLayout visibility to VISIBLE, child count: " + noRecordsProjectsLayout.getChildCount());
        }
        
        // 确保withRecordsProjectsLayout可见
        if (withRecordsProjectsLayout != null) {
            withRecordsProjectsLayout.setVisibility(View.VISIBLE);
            Log.d(TAG, "Set withRecordsProjectsLayout visibility to VISIBLE, child count: " + withRecordsProjectsLayout.getChildCount());
        }

        // With no records at all, every project has progress 0, so the first loop already put
        // every row in noRecordsProjectsLayout. This branch clears those rows, keeping the prompt
        // text added first, builds the same rows again, and shows the instruction text that was
        // hidden at the start.
        if (!hasRecords && projects != null) {
            // 对于无记录情况，将所有项目重新添加到noRecordsProjectsLayout
            // 再次清空UI确保干净
            if (noRecordsProjectsLayout != null) {
                noRecordsProjectsLayout.removeViews(1, noRecordsProjectsLayout.getChildCount() - 1);
                Log.d(TAG, "Re-adding all preset projects to noRecordsProjectsLayout because there are no user records");
            } else {
                Log.w(TAG, "noRecordsProjectsLayout is null when re-adding preset projects");
            }
            
            // 同时确保指引语句可见（无记录时）
            if (instructionText != null) {
                instructionText.setVisibility(View.VISIBLE);
            }
            
            // 额外确保instructionText可见
            if (instructionText != null) {
                instructionText.setVisibility(View.VISIBLE);
            } else {
                Log.w(TAG, "instructionText is null when trying to show it");
            }
            
            // Rows built here match the zero-progress rows above and use the same click routing.
            for (Project project : projects) {
                View projectItem = LayoutInflater.from(getContext()).inflate(
                        R.layout.music_item_project_progress, null, false);

                TextView nameText = projectItem.findViewById(R.id.projectName);
                TextView createTimeText = projectItem.findViewById(R.id.projectCreateTime);
                ProgressBar progressBar = projectItem.findViewById(R.id.projectProgress);
                TextView progressText = projectItem.findViewById(R.id.projectProgressText);

                // 设置项目名称
                nameText.setText(project.getName());

                // 无记录：不显示详细信息
                createTimeText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);

                // 添加到无记录容器
                if (noRecordsProjectsLayout != null) {
                    noRecordsProjectsLayout.addView(projectItem);
                    Log.d(TAG, "Re-added project " + project.getName() + " to noRecordsProjectsLayout");
                } else {
                    Log.w(TAG, "noRecordsProjectsLayout is null when adding project " + project.getName());
                }

                // 设置点击事件
                projectItem.setOnClickListener(v -> {
                    switchToProject(project);
                });
            }
        }

        Log.d(TAG, "updateProjectsUI completed");
    }

    /**
     * Progress of zero or less means no recorded dates, so the user is asked to start the
     * challenge first; any higher progress switches at once.
     */
    private void switchToProject(Project project) {
        // 检查是否需要弹出确认框
        if (project.getProgress() <= 0) {
            // 进度为0，弹出确认框提醒用户是否要先开启该挑战
            showStartChallengeDialog(project);
        } else {
            // 进度不为0，直接切换
            performSwitchToProject(project);
        }
    }

    /**
     * The positive button saves the name and sends the broadcast before CaptureActivity starts.
     * Cancel only dismisses the dialog and saves nothing.
     */
    private void showStartChallengeDialog(Project project) {
        // 根据项目名称生成对应的提示语句
        String message = getChallengePromptMessage(project.getName());

        CustomDialog dialog = new CustomDialog(getContext());
        dialog.setTitle("开启挑战")
                .setMessage(message)
                .setPositiveButton("开始挑战", (dialogInterface, which) -> {
                    // 开启挑战 - 保存挑战名称到SharedPreferences
                    saveChallengeName(project.getName());
                    Intent intent = new Intent(getContext(), CaptureActivity.class);
                    getContext().startActivity(intent);
                    dialog.dismiss();
                })
                .setNegativeButton("取消", (dialogInterface, which) -> {
                    // 取消
                    dialogInterface.dismiss();
                });
        dialog.show();
    }

    /**
     * Each of the nine preset names has its own message. Any other name, such as a user project,
     * gets a generic question with the name quoted.
     */
    private String getChallengePromptMessage(String projectName) {
        switch (projectName) {
            case "健身计划":
                return "生命在于运动，健康在于锻炼。每天动一动，强壮我的体魄。\n是否开启健身计划？";
            case "兴趣爱好":
                return "兴趣是最好的老师，爱好是最大的动力。发展兴趣爱好，丰富人生色彩。\n是否开启兴趣爱好挑战？";
            case "学习挑战":
                return "学而时习之，不亦说乎？每天学一点，慢慢遇见更好的自己。\n是否开启学习挑战？";
            case "技能提升":
                return "技多不压身，精益求精力。每天进步一点点，成就更好的自己。\n是否开启技能提升挑战？";
            case "早睡早起":
                return "早睡早起身体好，规律作息精神佳。让我们一起养成良好作息习惯。\n是否开启早睡早起挑战？";
            case "旅行计划":
                return "世界那么大，我想去看看。用脚步丈量世界，用眼睛记录美好。\n是否开启旅行计划挑战？";
            case "理财目标":
                return "财商是能力，理财是技术。学会理财，让钱为你工作。\n是否开启理财目标挑战？";
            case "阅读目标":
                return "读万卷书，行万里路。每天读一点，慢慢遇见更好的自己。\n是否开启阅读挑战？";
            case "饮食健康":
                return "民以食为天，食以健康为先。关注饮食健康，享受美好生活。\n是否开启饮食健康挑战？";
            default:
                return "是否开始\"" + projectName + "\"挑战？";
        }
    }

    /**
     * Takes effect on the next tap. Existing rows do not need rebuilding, because the flag is read
     * when performSwitchToProject runs.
     */
    public void setJump(boolean jump){
        this.jump=jump;
    }

    /**
     * Reached only for progress above zero. With jump set, the project name is not saved;
     * otherwise a toast confirms the switch and the name is saved and broadcast.
     */
    private void performSwitchToProject(Project project) {
        if (jump==true){
            Intent intent = new Intent(getContext(), WishWallActivity.class);
            getContext().startActivity(intent);
        }else{
            Toast.makeText(getContext(), "已切换到项目: " + project.getName(), Toast.LENGTH_SHORT).show();
            saveChallengeName(project.getName());
       }
    }

    // 保存挑战名称到SharedPreferences
    private void saveChallengeName(String challengeName) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // readers of the same preferences see the new name right away. Any exception, including
        // one from the broadcast, is printed and not rethrown.
        try {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("challenge_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("challenge_name", challengeName);
            editor.apply();
            
            // 发送本地广播，通知刷新弹幕设置
            Intent intent = new Intent("REFRESH_BARRAGE_SETTINGS");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
