/*
 * Feeds a ViewPager2 one TimelineFragment per Project, built from the project's name, and supplies
 * tab labels that shorten every name except the selected one. The list starts empty, so no pages
 * exist until setProjects is called.
 */
package com.yl.musica.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.yl.musica.TimelineFragment;
import com.yl.musica.model.Project;

import java.util.ArrayList;
import java.util.List;

public class TimelinePagerAdapter extends FragmentStateAdapter {

    // 当前ViewPager中的项目
    private List<Project> projects = new ArrayList<>();
    // 当前页的索引
    private int currentPosition = 0;

    public TimelinePagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // 返回对应的Fragment
        Project project = projects.get(position);
        // The fragment gets only the name, so projects with equal names produce fragments with the
        // same argument.
        return TimelineFragment.newInstance(project.getName());
    }

    @Override
    public int getItemCount() {
        // 返回项目数量
        return projects.size();
    }

    // Pages are keyed by project name, so a refresh that reorders or adds projects keeps each
    // fragment with its own project.
    @Override
    public long getItemId(int position) {
        return projects.get(position).getName().hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        for (Project project : projects) {
            if (project.getName().hashCode() == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置项目列表并更新适配器
     *
     * @param projects 新的项目列表
     */
    public void setProjects(List<Project> projects) {
        // A null list becomes an empty one; any other list is kept by reference, not copied.
        this.projects = projects != null ? projects : new ArrayList<>();
        notifyDataSetChanged(); // 通知UI数据源已更新
    }

    /**
     * 根据位置获取项目名称，长度超过4字符的非当前项目名称会进行部分截取
     *
     * @param position 项目在列表中的位置
     * @return 处理后的项目名称
     */
    public String getProjectName(int position) {
        if (position >= 0 && position < projects.size()) {
            String projectName = projects.get(position).getName();
            // 截取逻辑：项目名称长度大于4，且不是当前选中项目时进行截断
            if (projectName.length() > 4 && position != currentPosition) {
                // Keeps the first four characters; for example, "ABCDEFG" shows as "ABCD..."
                // unless it is at currentPosition, where it shows in full.
                return projectName.substring(0, 4) + "...";
            }
            return projectName;
        }
        // 越界时返回空字符串
        return "";
    }

    /**
     * 设置当前选中项目的位置
     *
     * @param position 当前项目的位置
     */
    public void setCurrentPosition(int position) {
        // Only updates the field; labels fetched earlier keep their old truncation until
        // getProjectName is called again.
        this.currentPosition = position;
    }

    /**
     * 获取项目列表
     *
     * @return 当前适配器中的项目列表
     */
    public List<Project> getProjects() {
        // Returns the live list, so edits made through it bypass notifyDataSetChanged.
        return projects; // 返回项目列表
    }
}
