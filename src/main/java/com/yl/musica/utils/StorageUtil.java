/*
 * Keeps the daily records as one JSON array under a single SharedPreferences key, which Gson reads
 * and rewrites in full on every call. Construction runs two checks in order. First, a first-launch
 * pass deletes .jpg files from the app's external Pictures folder. Then a version check wipes all
 * preferences and those photos whenever the stored version code differs from the installed one.
 * Every query (by id, by date, grouped, all) starts from getAllRecordsList, so each call returns
 * freshly parsed objects, and changes to them reach storage only through saveRecord or
 * deleteRecordById.
 */
package com.yl.musica.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.yl.musica.model.DailyRecord;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 存储工具类，用于管理日常记录数据
 * 提供数据保存、读取、删除等功能
 */
public class StorageUtil {
    /**
     * One preferences file holds the record list, the first-launch flag and the stored version
     * code, so clearing it resets all three at once.
     */
    private static final String PREF_NAME = "daily_records"; // SharedPreferences文件名
    private static final String KEY_RECORDS = "records"; // 存储记录的键名
    private static final String KEY_FIRST_LAUNCH = "first_launch"; // 首次启动标记
    private static final String KEY_APP_VERSION = "app_version"; // 应用版本标记
    private static final String TAG = "StorageUtil"; // 日志标签
    
    private SharedPreferences sharedPreferences; // SharedPreferences实例
    private Gson gson; // Gson实例，用于JSON序列化和反序列化
    private Context context; // 应用上下文

    /**
     * 构造函数，初始化存储工具
     * @param context 应用上下文
     */
    public StorageUtil(Context context) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
        
        // 检查是否是首次启动，如果是则清除外部存储空间的照片
        checkFirstLaunch();
        // 检查是否是新安装或应用更新，如果是则清除数据
        checkAndClearOldData();
    }
    
    /**
     * 检查是否是首次启动，如果是则清除外部存储空间的照片
     */
    private void checkFirstLaunch() {
        // A missing flag reads as true, so the photo cleanup runs on every construction until the
        // false value has been written.
        boolean isFirstLaunch = sharedPreferences.getBoolean(KEY_FIRST_LAUNCH, true);
        if (isFirstLaunch) {
            // 首次启动，清除外部存储空间的照片
            Log.d(TAG, "First launch detected, clearing external storage photos");
            clearExternalStoragePhotos();
            // 标记已经执行过首次启动
            sharedPreferences.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
        }
    }
    
    /**
     * 清除外部存储空间的照片
     */
    private void clearExternalStoragePhotos() {
        try {
            // Only the top level of the app-specific Pictures directory is scanned; subfolders and
            // files not ending in ".jpg" are left alone, and a null directory (external storage
            // unavailable) is skipped.
            File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (externalFilesDir != null && externalFilesDir.exists()) {
                File[] files = externalFilesDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && file.getName().endsWith(".jpg")) {
                            boolean deleted = file.delete();
                            Log.d(TAG, "Deleted photo file: " + file.getAbsolutePath() + ", success: " + deleted);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed so that construction continues.
            Log.e(TAG, "Error clearing external storage photos", e);
        }
    }
    
    /**
     * 检查是否是新安装或应用更新，如果是则清除旧数据
     */
    private void checkAndClearOldData() {
        try {
            String currentVersion = getCurrentAppVersion();
            // The empty default never equals a real version string, so a fresh install also takes
            // the wipe branch below.
            String storedVersion = sharedPreferences.getString(KEY_APP_VERSION, "");
            
            // Example: stored "3" and installed version code 4 differ as strings, so all data and
            // photos are cleared and "4" is stored; equal strings skip the wipe.
            if (!currentVersion.equals(storedVersion)) {
                // 新安装或应用更新，清除数据
                Log.d(TAG, "New installation or app update detected, clearing old data");
                // clearAllData empties the whole file, so the version and the first-launch flag
                // must be written after it; writing them first would be erased by the clear.
                clearAllData();
                // 更新存储的版本号
                sharedPreferences.edit().putString(KEY_APP_VERSION, currentVersion).putBoolean(KEY_FIRST_LAUNCH, false).apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking app version", e);
        }
    }
    
    /**
     * 获取当前应用版本号
     * @return 当前应用版本号
     */
    private String getCurrentAppVersion() {
        try {
            android.content.pm.PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The integer version code is turned into a string, so the comparison above depends
            // only on the code, not on the version name.
            return String.valueOf(packageInfo.versionCode);
        } catch (Exception e) {
            Log.e(TAG, "Error getting app version", e);
            // On lookup failure the fixed "1" is returned, so any stored value other than "1" then
            // triggers a wipe.
            return "1"; // 默认版本号
        }
    }
    
    /**
     * 清除所有数据
     */
    public void clearAllData() {
        // apply() writes to disk asynchronously, but the in-memory preferences are cleared at
        // once, so reads right after this see no records.
        sharedPreferences.edit().clear().apply();
        Log.d(TAG, "All data cleared");
        // 也清除外部存储空间的照片
        clearExternalStoragePhotos();
    }

    /**
     * 保存记录
     * @param record 日常记录对象
     */
    public void saveRecord(DailyRecord record) {
        Log.d(TAG, "saveRecord called with record id: " + record.getId());
        Log.d(TAG, "Record details - Date: " + record.getDate() + 
              ", PhotoPath: " + record.getPhotoPath() + 
              ", Mood: " + record.getMood() + 
              ", Note: " + record.getNote());
        
        // Loads a fresh copy of the full list; the record is merged into it and the whole array is
        // written back.
        List<DailyRecord> records = getAllRecordsList();
        Log.d(TAG, "Current records count before saving: " + records.size());
        
        // 检查是否已存在相同ID的记录，如果存在则更新
        boolean updated = false;
        // Upsert by id: the first entry with an equal id is replaced in place and keeps its
        // position; otherwise the record is appended at the end.
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getId().equals(record.getId())) {
                records.set(i, record);
                updated = true;
                Log.d(TAG, "Updated existing record with id: " + record.getId());
                break;
            }
        }
        
        // 如果不存在，则添加新记录
        if (!updated) {
            records.add(record);
            Log.d(TAG, "Added new record with id: " + record.getId());
        }
        
        String json = gson.toJson(records);
        Log.d(TAG, "Saving records JSON: " + json);
        // The full list replaces the previous JSON; for example, two stored records plus one new
        // id are written as a three-element array.
        sharedPreferences.edit().putString(KEY_RECORDS, json).apply();
        Log.d(TAG, "Saved record with id: " + record.getId() + ", total records now: " + records.size());
    }

    /**
     * 通过ID获取记录
     * @param id 记录ID
     * @return 日常记录对象，如果不存在则返回null
     */
    public DailyRecord getRecordById(String id) {
        // Linear scan over a freshly parsed list, so the returned object is a copy; editing it
        // does not change storage until it is passed to saveRecord.
        List<DailyRecord> records = getAllRecordsList();
        for (DailyRecord record : records) {
            if (record.getId().equals(id)) {
                Log.d(TAG, "Retrieved record with id " + id + ": found");
                return record;
            }
        }
        Log.d(TAG, "Retrieved record with id " + id + ": not found");
        return null;
    }

    /**
     * 按日期获取记录
     * @param date 日期字符串
     * @return 该日期的所有记录
     */
    public List<DailyRecord> getRecordsByDate(String date) {
        List<DailyRecord> allRecords = getAllRecordsList();
        List<DailyRecord> filteredRecords = new ArrayList<>();
        for (DailyRecord record : allRecords) {
            // Exact string match, so the caller must pass the date in the same format the records
            // were saved with.
            if (record.getDate().equals(date)) {
                filteredRecords.add(record);
            }
        }
        Log.d(TAG, "Retrieved " + filteredRecords.size() + " records for date " + date);
        return filteredRecords;
    }

    /**
     * 获取所有记录
     * @return 所有记录的列表
     */
    public List<DailyRecord> getAllRecordsList() {
        Log.d(TAG, "getAllRecordsList called");
        String json = sharedPreferences.getString(KEY_RECORDS, "");
        Log.d(TAG, "Retrieved JSON from SharedPreferences: " + (json.isEmpty() ? "empty" : "length=" + json.length()));
        // No stored value (never saved, or just cleared) returns a new, mutable empty list without
        // parsing.
        if (json.isEmpty()) {
            Log.d(TAG, "No records found, returning empty list");
            return new ArrayList<>();
        }
        try {
            Type type = new TypeToken<List<DailyRecord>>(){}.getType();
            // A stored JSON null makes records null; the size call below then lands in the general
            // catch and yields an empty list.
            List<DailyRecord> records = gson.fromJson(json, type);
            Log.d(TAG, "Loaded " + records.size() + " records from storage");
            // 确保每条记录都有ID
            for (DailyRecord record : records) {
                // Ids assigned here exist only in the returned objects and are not written back,
                // so a record stored without an id gets a different random id on every load until
                // it is saved.
                if (record.getId() == null) {
                    record.setId(UUID.randomUUID().toString());
                    Log.d(TAG, "Assigned new ID to record: " + record.getId());
                }
                Log.d(TAG, "Record details - ID: " + record.getId() + 
                      ", Date: " + record.getDate() + 
                      ", PhotoPath: " + record.getPhotoPath());
            }
            return records;
        } catch (JsonSyntaxException e) {
            // JSON解析异常，数据可能已损坏，清除数据并返回空列表
            Log.e(TAG, "Error parsing stored records, clearing data", e);
            // Unparseable JSON resets everything, including the version code and the photos, and
            // the caller gets an empty list.
            clearAllData();
            return new ArrayList<>();
        } catch (Exception e) {
            // 其他异常，返回空列表
            Log.e(TAG, "Unexpected error loading records", e);
            // Other failures leave the stored data as it is and return an empty list.
            return new ArrayList<>();
        }
    }

    /**
     * 通过ID删除记录
     * @param id 记录ID
     */
    public void deleteRecordById(String id) {
        // Works on a fresh copy; if no record has the id, nothing is deleted and nothing is
        // written.
        List<DailyRecord> records = getAllRecordsList();
        DailyRecord recordToRemove = null;
        for (DailyRecord record : records) {
            if (record.getId().equals(id)) {
                recordToRemove = record;
                break;
            }
        }
        
        if (recordToRemove != null) {
            // 删除关联的照片文件
            if (recordToRemove.getPhotoPath() != null && !recordToRemove.getPhotoPath().isEmpty()) {
                try {
                    File photoFile = new File(recordToRemove.getPhotoPath());
                    if (photoFile.exists()) {
                        boolean deleted = photoFile.delete();
                        Log.d(TAG, "Deleted photo file: " + recordToRemove.getPhotoPath() + ", success: " + deleted);
                    } else {
                        Log.d(TAG, "Photo file does not exist: " + recordToRemove.getPhotoPath());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error deleting photo file: " + recordToRemove.getPhotoPath(), e);
                }
            }
            
            records.remove(recordToRemove);
            String json = gson.toJson(records);
            // Rewrites the whole list without the removed entry.
            sharedPreferences.edit().putString(KEY_RECORDS, json).apply();
            Log.d(TAG, "Deleted record with id: " + id);
        }
    }

    /**
     * 获取过去30天的日期列表
     * @return 过去30天的日期列表，格式为yyyy-MM-dd
     */
    public static List<String> getLast30Days() {
        List<String> dates = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < 30; i++) {
            // The day is stepped back before formatting, so today is excluded. The list runs
            // newest first, from yesterday to the day 30 days before today.
            calendar.add(Calendar.DATE, -1);
            dates.add(sdf.format(calendar.getTime()));
        }
        return dates;
    }

    /**
     * 获取按日期分组的所有记录
     * @return 按日期分组的记录映射
     */
    public Map<String, List<DailyRecord>> getAllRecordsGroupedByDate() {
        List<DailyRecord> allRecords = getAllRecordsList();
        // HashMap gives no order of dates; within each date, records keep their stored order.
        Map<String, List<DailyRecord>> recordsByDate = new HashMap<>();
        for (DailyRecord record : allRecords) {
            List<DailyRecord> dateRecords = recordsByDate.get(record.getDate());
            if (dateRecords == null) {
                dateRecords = new ArrayList<>();
                recordsByDate.put(record.getDate(), dateRecords);
            }
            dateRecords.add(record);
        }
        Log.d(TAG, "Returning map with " + recordsByDate.size() + " dates");
        return recordsByDate;
    }
}
