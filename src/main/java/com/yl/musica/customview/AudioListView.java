/*
 * Shows three song lists (recently played, all device audio, favourites) in a horizontal scroller
 * that stays hidden behind a permission panel until the device audio has been scanned.
 * Construction inflates the layout, applies optional bean styling, gives each list its own
 * adapter, then loads recent and favourite songs from StorageUtils. The panel button requests
 * storage read permission; on grant, scanMusicFiles queries MediaStore on a worker thread and
 * posts to mHandler, which swaps the panel for the lists and rebinds all three adapters. Songs are
 * string maps keyed title, artist, path and duration, and favourites are saved back after each add
 * or removal.
 */
package com.yl.musica.customview;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.base.mclibrary.app.McApp;
import com.base.mclibrary.utils.currency.Utils;
import com.hjq.permissions.XXPermissions;
import com.yl.musica.MusicPlayerActivity;
import com.yl.musica.R;
import com.yl.musica.StorageUtils;
import com.yl.musica.adapter.SongList1Adapter;
import com.yl.musica.view.ChildRecyclerView;
import com.yl.vlibrary.ad.bean.moduleassembly.BooShelfAssemblyBean;
import com.yl.vlibrary.app.LApp;
import com.yl.vlibrary.app.LConstant;
import com.yl.vlibrary.utils.PermissionManager;
import com.yl.vlibrary.view.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 本地音频列表视图
 */
public class AudioListView extends FrameLayout {

    private static final String TAG = "ProjectView";
    private Context context;

    private ChildRecyclerView listViewRecentPlayed;
    private ChildRecyclerView listViewAllAudio;
    private ChildRecyclerView listViewFavoriteSongs;
    private SongList1Adapter recentPlayedAdapter;
    private SongList1Adapter allAudioAdapter;
    private SongList1Adapter favoriteAdapter;
    /**
     * Each list holds song maps keyed title, artist, path and duration; loadPersistentData
     * replaces the recent and favourite list objects, so the adapters must be handed the new
     * references afterwards.
     */
    private List<Map<String, String>> recentPlayedSongs = new ArrayList<>();
    /**
     * Filled only by scanMusicFiles on a worker thread, and cleared before each scan so a rescan
     * does not duplicate entries.
     */
    private List<Map<String, String>> allAudioFiles = new ArrayList<>();
    private List<Map<String, String>> favoriteSongs = new ArrayList<>();
    private LinearLayout llRequestPer;
    /**
     * Created on the thread that constructs the view, so its messages run there; any message,
     * whatever its what value, hides the permission panel, reveals the lists and rebinds the
     * adapters.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            llRequestPer.setVisibility(GONE);
            sc_view.setVisibility(VISIBLE);
            updateAllListAdapters();
        }
    };
    /**
     * Shown when storage permission is missing; getFileMsg is shown instead when permission is
     * already held but no scan has run yet.
     */
    String permissionMsg = "当您使用“我的音频”功能时，我们需要获取您的存储权限,用于扫描和展示您设备上的音频文件，同时需要音频权限，以便进行解码播放您选中的音频文件。";
    String getFileMsg = "本功能需要获取您收藏的本地音频文件用于展示播放，是否立即获取本地音频文件。";
    /**
     * Set to true as soon as a scan starts, even if that scan later fails.
     */
    boolean isLoadLocalData = false;
    //组件配置，可能为null
    private BooShelfAssemblyBean bean;
    HorizontalScrollView sc_view;
    RelativeLayout llList1, llList2, llList3;
    ImageView iv1, iv2, iv3;

    public AudioListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AudioListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * bean must be assigned before initView, because initView reads it for padding and background
     * styling; the two XML constructors leave it null.
     */
    public AudioListView(@NonNull Context context, BooShelfAssemblyBean bean) {
        super(context);
        this.bean = bean;
        initView(context);
    }


    /**
     * Both permission states start with the lists hidden and the permission panel showing, and
     * only the panel text differs; the lists become visible only after a scan reports back through
     * mHandler.
     */
    private void initView(Context context) {
        this.context = context;
        inflate(context, R.layout.music_audio_list, this);
        sc_view = findViewById(R.id.sc_view);
        sc_view.setVisibility(GONE);
        LinearLayout llContent = findViewById(R.id.ll_content);
        llList1 = findViewById(R.id.ll_list_1);
        llList2 = findViewById(R.id.ll_list_2);
        llList3 = findViewById(R.id.ll_list_3);
        iv1 = findViewById(R.id.iv_1);
        iv2 = findViewById(R.id.iv_2);
        iv3 = findViewById(R.id.iv_3);
        llRequestPer = findViewById(R.id.ll_request_per);

        listViewRecentPlayed = findViewById(R.id.listViewRecentPlayed);
        listViewAllAudio = findViewById(R.id.listViewAllAudio);
        listViewFavoriteSongs = findViewById(R.id.listViewFavoriteSongs);
        // Bean padding is applied to top and bottom only, with left and right fixed at 0; without
        // a bean the layout keeps its own styling.
        if (bean != null) {
            llContent.setPadding(0,
                    ScreenUtils.getPxWithPcScale(getContext(), bean.getPaddingTop()),
                    0,
                    ScreenUtils.getPxWithPcScale(getContext(), bean.getPaddingBottom()));
            // The same corner radius and background are applied to all three card backgrounds.
            int pxWithPcSp = com.base.mclibrary.utils.currency.ScreenUtils.getPxWithPcSp(context, bean.getBgRadius());
            McApp.setAssetBackGroundRadius(context, pxWithPcSp, bean.getBackground(), iv1);
            McApp.setAssetBackGroundRadius(context, pxWithPcSp, bean.getBackground(), iv2);
            McApp.setAssetBackGroundRadius(context, pxWithPcSp, bean.getBackground(), iv3);
            // bgAlpha is read in tenths: a value of 7 gives alpha 0.7, and 10 gives a fully opaque
            // background.
            iv1.setAlpha(bean.getBgAlpha() / 10f);
            iv2.setAlpha(bean.getBgAlpha() / 10f);
            iv3.setAlpha(bean.getBgAlpha() / 10f);
        }
        initListener();
        initWidth();
        // Either way the user has to press the panel button, which always goes through
        // requestStoragePermission before any scan; holding permission only changes the wording.
        if (hasPermission()) {
            llRequestPer.setVisibility(VISIBLE);
            sc_view.setVisibility(GONE);
            ((TextView) findViewById(R.id.tv_permission_msg)).setText(getFileMsg);
            ((TextView) findViewById(R.id.tv_permission_req)).setText("获取视频");
        } else {
            llRequestPer.setVisibility(VISIBLE);
            sc_view.setVisibility(GONE);
            ((TextView) findViewById(R.id.tv_permission_msg)).setText(permissionMsg);
            ((TextView) findViewById(R.id.tv_permission_req)).setText("申请权限");
        }
        // Runs after initListener so the adapters already exist when updateAllListAdapters hands
        // them the loaded lists.
        setOthers();
    }

    private void initWidth() {
        // Each card is two thirds of the screen wide with a thirtieth of the width as margin on
        // each side; the division happens before the multiply, so a 1080 px screen gives 1080/3*2
        // = 720 px cards with 36 px margins, 792 px per card and 2376 px for all three.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.getDisplayWidth(context) / 3 * 2, LayoutParams.WRAP_CONTENT);
        lp.rightMargin = Utils.getDisplayWidth(context) / 30;
        lp.leftMargin = Utils.getDisplayWidth(context) / 30;
        // One LayoutParams instance is shared by all three cards, so a later change to lp affects
        // each of them.
        llList1.setLayoutParams(lp);
        llList2.setLayoutParams(lp);
        llList3.setLayoutParams(lp);
    }

    private void initListener() {
        // The panel button is the only path to scanning in this view.
        findViewById(R.id.tv_permission_req).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
            }
        });
        // 设置最近播放列表
        recentPlayedAdapter = new SongList1Adapter(context, recentPlayedSongs);
        recentPlayedAdapter.setShowTitleOnly(false);
        recentPlayedAdapter.setOnFavoriteClickListener((pos, song) -> addToFavorites(song));
        // The lambda reads the recentPlayedSongs field when clicked, so it uses the list installed
        // by loadPersistentData rather than the one present at construction.
        recentPlayedAdapter.setOnSongClickListener((pos, song) -> playSongFromList(song, recentPlayedSongs));
        // Each list view is null-checked because findViewById returns null when the layout lacks
        // the id; the adapter is still created, so later updates always have a target.
        if (listViewRecentPlayed != null) {
            listViewRecentPlayed.setLayoutManager(new LinearLayoutManager(context));
            listViewRecentPlayed.setAdapter(recentPlayedAdapter);
        }

        // 设置所有音频列表
        allAudioAdapter = new SongList1Adapter(context, allAudioFiles);
        allAudioAdapter.setShowTitleOnly(false);
        allAudioAdapter.setOnFavoriteClickListener((pos, song) -> addToFavorites(song));
        allAudioAdapter.setOnSongClickListener((pos, song) -> playSongFromList(song, allAudioFiles));
        if (listViewAllAudio != null) {
            listViewAllAudio.setLayoutManager(new LinearLayoutManager(context));
            listViewAllAudio.setAdapter(allAudioAdapter);
        }

        // 设置我喜欢的列表
        favoriteAdapter = new SongList1Adapter(context, favoriteSongs);
        favoriteAdapter.setShowTitleOnly(false);
        // In the recent and all-audio lists the favourite click adds the song, but here the same
        // click removes the song at that position.
        favoriteAdapter.setOnFavoriteClickListener((pos, song) -> removeFromFavorites(pos));
        favoriteAdapter.setOnSongClickListener((pos, song) -> playSongFromList(song, favoriteSongs));
        if (listViewFavoriteSongs != null) {
            listViewFavoriteSongs.setLayoutManager(new LinearLayoutManager(context));
            listViewFavoriteSongs.setAdapter(favoriteAdapter);
        }
    }


    private void requestStoragePermission() {
        // Only the granted path does anything, by starting the scan; a denial leaves the
        // permission panel in place with no message.
        PermissionManager.requestPermission(LConstant.getStoreReadPermission(),
                "为了获取您本地可音频列表，我们需要您的文件读取权限,点击确定进行权限申请",
                new PermissionManager.PermissionCallBack() {
                    @Override
                    public void onGranted() {
                        scanMusicFiles();
                    }

                    @Override
                    public void onDenied() {

                    }
                });
    }

    /**
     * Order matters: loading replaces the list fields, and the update that follows passes those
     * new lists to the adapters; reversed, the adapters would keep the empty lists they were built
     * with.
     */
    public void setOthers() {
        // 初始化数据列表
        loadPersistentData();

        // 初始化并更新所有适配器
        updateAllListAdapters();
    }

    /**
     * 判断权限是否具有
     */
    private boolean hasPermission() {
        // Checks against the current top activity from LApp, not this view's context.
        return XXPermissions.isGranted(LApp.getActivityTop(), LConstant.getStoreReadPermission());
    }

    /**
     * 播放歌曲
     *
     * @param song 要播放的歌曲
     * @param list 包含该歌曲的列表
     */
    private void playSongFromList(Map<String, String> song, List<Map<String, String>> list) {
        // Only the path key is used to start the player; a song with a null or empty path is
        // ignored without feedback.
        String filePath = song.get("path");
        if (!TextUtils.isEmpty(filePath)) {
            Intent intent = new Intent(context, MusicPlayerActivity.class);
            intent.putExtra("path", filePath);
            context.startActivity(intent);
        }
    }

    /**
     * 从喜欢列表中移除歌曲
     *
     * @param position 要移除的歌曲位置
     */
    private void removeFromFavorites(int position) {
        // Out-of-range positions are ignored silently; after a valid removal the whole list is
        // redrawn and the remaining favourites are saved.
        if (position >= 0 && position < favoriteSongs.size()) {
            // 从数据列表中移除
            favoriteSongs.remove(position);
            // 通知适配器数据变化
            if (favoriteAdapter != null) {

                favoriteAdapter.notifyDataSetChanged();
            }
            // 保存到持久存储
            StorageUtils.saveFavoriteSongs(context, favoriteSongs);
            Toast.makeText(context, "已从我的喜欢中移除", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 扫描设备上的音频文件并更新列表
     */
    private void scanMusicFiles() {
        isLoadLocalData = true;
        Log.d(TAG, "scanMusicFiles called");
        // 在后台线程中执行扫描操作
        new Thread(() -> {
            try {
                Log.d(TAG, "Starting music scan in background thread");
                // 从设备媒体库中查询音频文件
                android.content.ContentResolver resolver = context.getContentResolver();
                // The column order here fixes the cursor indexes read below: 0 title, 1 artist, 2
                // file path, 3 duration.
                String[] projection = {
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION
                };

                // 查询所有音频文件
                Cursor cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        null,
                        null,
                        null);

                // A null cursor leaves the previous list untouched, yet the message below is still
                // sent, so the lists are shown anyway, possibly empty.
                if (cursor != null) {
                    Log.d(TAG, "Cursor is not null, clearing playlists");
                    // 清空之前的列表
                    allAudioFiles.clear();

                    // 遍历查询结果
                    while (cursor.moveToNext()) {
                        String title = cursor.getString(0);
                        String artist = cursor.getString(1);
                        String path = cursor.getString(2);
                        // Duration is kept as the text of the media store's millisecond value, not
                        // parsed into a number.
                        String duration = cursor.getString(3);

                        // 创建歌曲信息Map
                        Map<String, String> songInfo = new HashMap<>();
                        // Missing titles and artists get fixed placeholder text; path and duration
                        // are stored as read and may be null.
                        songInfo.put("title", title != null ? title.trim() : "未知歌曲");
                        songInfo.put("artist", artist != null ? artist.trim() : "未知艺术家");
                        songInfo.put("path", path);
                        songInfo.put("duration", duration);

                        // 添加到所有音频列表
                        allAudioFiles.add(songInfo);

                    }

                    // 关闭cursor
                    cursor.close();

                } else {
                    Log.d(TAG, "Cursor is null");
                }
                // Returns control to the UI thread; an exception earlier skips this message, so
                // the permission panel stays visible.
                mHandler.sendEmptyMessage(1);
            } catch (Exception e) {
                Log.e(TAG, "Error scanning music files", e);
            }
        }).start();
    }


    /**
     * 更新所有列表适配器
     */
    private void updateAllListAdapters() {
        // 更新最近播放列表适配器
        if (recentPlayedAdapter != null) {

            // The list is reassigned, not just refreshed, because loadPersistentData swaps the
            // field objects the adapters were first built with.
            recentPlayedAdapter.setSongs(recentPlayedSongs);
        }

        // 更新所有音频列表适配器
        if (allAudioAdapter != null) {

            allAudioAdapter.setSongs(allAudioFiles);
        }
        // 更新我喜欢的列表适配器
        if (favoriteAdapter != null) {
            favoriteAdapter.setSongs(favoriteSongs);
        }

    }

    /**
     * 自定义手势监听器类，用于处理容器View的滑动手势
     */
    private class ContainerGestureListener extends GestureDetector.SimpleOnGestureListener {
        // 滑动阈值
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling counts only when horizontal movement outweighs vertical and both
                // distance and speed exceed 100: diffX 150, diffY 40, velocityX 300 returns true,
                // while diffX 150 with diffY 200 returns false.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // 判断是否是水平滑动
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // 有效的水平滑动
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling fling gesture: " + e.getMessage(), e);
            }
            return false;
        }
    }


    /**
     * 添加歌曲到我喜欢列表
     *
     * @param song 要添加的歌曲
     */
    private void addToFavorites(Map<String, String> song) {
        // 检查歌曲是否已经在喜欢列表中
        boolean isAlreadyFavorite = false;
        // Duplicates are judged by title and artist, not path, so two files sharing both count as
        // one song; Objects.equals lets null values match each other.
        for (Map<String, String> favoriteSong : favoriteSongs) {
            if (Objects.equals(favoriteSong.get("title"), song.get("title")) &&
                    Objects.equals(favoriteSong.get("artist"), song.get("artist"))) {
                isAlreadyFavorite = true;
                break;
            }
        }


        // A new map copying the song's entries is stored, so later changes to the source map do
        // not alter the favourite, and the full list is saved after each add.
        if (!isAlreadyFavorite) {
            // 添加到喜欢列表
            favoriteSongs.add(new HashMap<>(song));
            // 更新UI
            if (favoriteAdapter != null) {
                favoriteAdapter.notifyDataSetChanged();
            }
            // 持久化保存
            StorageUtils.saveFavoriteSongs(context, favoriteSongs);
            Toast.makeText(context, "已添加到我喜欢", Toast.LENGTH_SHORT).show();
        } else {
            // 歌曲已存在，提示用户
            Toast.makeText(context, "歌曲已在我的喜欢列表中", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 从持久存储中加载数据
     */
    private void loadPersistentData() {

        // Null results from storage become empty lists, so the adapters and the duplicate check
        // get an empty list instead of null.
        recentPlayedSongs = StorageUtils.loadRecentPlayedSongs(context);
        if (recentPlayedSongs == null) {
            recentPlayedSongs = new ArrayList<>();
        }


        favoriteSongs = StorageUtils.loadFavoriteSongs(context);
        if (favoriteSongs == null) {
            favoriteSongs = new ArrayList<>();
        }
    }
}
