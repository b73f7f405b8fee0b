/*
 * Shows one project's stored records as a vertical list and opens a detail dialog when a record is
 * tapped. The project name comes in through the fragment arguments set by newInstance and is read
 * in onCreate. onCreateView loads the records and registers for the local "UPDATE_TIMELINE"
 * broadcast, and onDestroyView unregisters, so the receiver lives as long as the view. loadRecords
 * is the one refresh path: it runs on first display, on each broadcast and after a record is
 * deleted in the dialog. It creates the adapter once per view and afterwards only pushes new lists
 * into it.
 */
package com.yl.musica;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yl.musica.adapter.TimelineAdapter;
import com.yl.musica.model.DailyRecord;
import com.yl.musica.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 时间轴视图Fragment
 */
public class TimelineFragment extends Fragment {
    /**
     * Key shared by newInstance when writing the name and onCreate when reading it back.
     */
    private static final String ARG_PROJECT_NAME = "project_name";

    private String projectName;
    private StorageUtil storageUtil;

    private RecyclerView recyclerViewTimeline;
    
    private TimelineAdapter timelineAdapter;

    /**
     * 创建实例
     *
     * @param projectName 项目名称
     * @return Fragment实例
     */
    public static TimelineFragment newInstance(String projectName) {
        // Passing the name through arguments rather than a field lets the framework restore it
        // when it recreates the fragment.
        TimelineFragment fragment = new TimelineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PROJECT_NAME, projectName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments projectName stays null, and loadRecords then treats this page like the
        // default project.
        if (getArguments() != null) {
            projectName = getArguments().getString(ARG_PROJECT_NAME);
        }
        storageUtil = new StorageUtil(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_fragment_timeline, container, false);

        recyclerViewTimeline = view.findViewById(R.id.recyclerViewTimeline);

        // 设置RecyclerView
        recyclerViewTimeline.setLayoutManager(new LinearLayoutManager(getContext()));

        // 加载数据
        loadRecords();
        
        // 注册广播接收器
        IntentFilter filter = new IntentFilter("UPDATE_TIMELINE");
        // Registered each time the view is created and unregistered in onDestroyView, so
        // recreating the view does not leave two registrations.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(updateReceiver, filter);

        return view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 取消注册广播接收器
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(updateReceiver);
        // 重建视图时为新的列表重新创建适配器
        timelineAdapter = null;
    }

    private void loadRecords() {
        // 获取指定项目的所有记录
        List<DailyRecord> allRecords = storageUtil.getAllRecordsList();
        List<DailyRecord> projectRecords = new ArrayList<>();
        
        // 过滤出指定项目的记录
        for (DailyRecord record : allRecords) {
            String recordProjectName = record.getProjectName();
            // A record matches when its name equals this page's name. A record with a null or
            // empty name is also shown, but only on the page named with the literal default
            // "30天自拍挑战" or on a page with no name.
            if (projectName != null && projectName.equals(recordProjectName)) {
                projectRecords.add(record);
            } else if ((recordProjectName == null || recordProjectName.isEmpty()) && 
                       ("30天自拍挑战".equals(projectName) || projectName == null)) {
                // 未设置项目名的记录归入默认项目显示
                projectRecords.add(record);
            }
        }
        
        // The adapter and its click listener are set up once per view. Later loads only replace
        // the data, so the listener is not set again.
        if (timelineAdapter == null) {
            timelineAdapter = new TimelineAdapter(requireContext(), projectRecords);
            timelineAdapter.setOnItemClickListener(record -> {
                // 打开详情对话框
                RecordDetailDialog dialog = new RecordDetailDialog(requireActivity(), storageUtil, "timeline");
                dialog.setRecord(record);
                // After a deletion the list is rebuilt from storage, so the deleted record
                // disappears from this page.
                dialog.setOnRecordDeletedListener(deletedRecord -> {
                    // 重新加载数据
                    loadRecords();
                });
                dialog.show();
            });
            recyclerViewTimeline.setAdapter(timelineAdapter);
        } else {
            timelineAdapter.updateData(projectRecords);
        }
        
        // 打印日志以便调试
        Log.d("TimelineFragment", "Project: " + projectName + ", Records count: " + projectRecords.size());
    }
    
    /**
     * 直接播放视频，通过Intent启动视频播放器
     *
     * @param videoPath 视频路径
     */
    private void playVideoDirectly(String videoPath) {
        // Does nothing when the path is not an existing file. The FileProvider authority string
        // must match one declared in the app manifest, or getUriForFile throws and the catch below
        // shows a toast.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(videoPath);
            if (file.exists()) {
                Uri fileUri = FileProvider.getUriForFile(requireContext(),
                        "com.yl.musica.fileprovider",
                        file);
                intent.setDataAndType(fileUri, "video/*");
                // Lets the external player read the content URI, which it could not otherwise
                // open.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("TimelineFragment", "Error playing video directly: " + videoPath, e);
            Toast.makeText(requireContext(), "无法播放视频: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // 定义广播接收器，用于响应数据更新
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // Rebuilds this page's list whenever any screen broadcasts a timeline update.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 当接收到更新广播时，重新加载数据
            loadRecords();
        }
    };
}
