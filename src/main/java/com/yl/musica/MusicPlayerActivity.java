/*
 * Drives a single-screen local audio player. It restores saved settings and the stored recent and
 * favorite lists, builds the views, then either scans the device's audio through MediaStore on a
 * worker thread or falls back to five built-in sample entries. playlist and currentSongIndex are
 * the central shared state; allAudioFiles holds the same map objects as playlist, while the recent
 * and favorite lists hold copies that are matched back to playlist by title and artist. Showing an
 * entry goes through showCurrentSongInfo, which refreshes text, cover, blurred background and
 * lyrics and records the entry in the history. Playing goes through prepareMediaPlayer, which
 * resets the MediaPlayer, sets the path, prepares it asynchronously and starts playback, progress
 * polling and cover rotation in the prepared callback.
 */
package com.yl.musica;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.base.mclibrary.utils.currency.DensityUtil;
import com.base.mclibrary.utils.currency.Utils;
import com.hjq.permissions.XXPermissions;
import com.yl.musica.utils.EqualizerUtils;
import com.yl.musica.utils.SleepTimer;
import com.yl.vlibrary.ad.Ad_Screen_Utils;
import com.yl.vlibrary.app.LConstant;
import com.yl.vlibrary.utils.PermissionManager;
import com.yl.vlibrary.utils.TitleBarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * 音乐播放器主界面
 * 实现音乐扫描、播放控制、进度管理、音量控制等核心功能
 */
public class MusicPlayerActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {

    /**
     * Single log tag shared by every Log call here, so filtering on it shows the whole scan,
     * display and playback sequence in order.
     */
    private static final String TAG = "MusicPlayer";

    // 权限请求码
    private static final int PERMISSION_REQUEST_CODE = 1001;

    // SharedPreferences 键
    private static final String PREF_USE_ALBUM_ART_AS_BACKGROUND = "use_album_art_as_background";

    // 媒体相关对象
    private MediaPlayer mediaPlayer;
    /**
     * Source of the STREAM_MUSIC volume range read in onCreate, and the target of both the volume
     * seek bar and toggleMute.
     */
    private AudioManager audioManager;
    /**
     * The Handler is created while the activity instance is built on the main thread, so the
     * progress runnable posted to it runs on the UI thread and may touch views directly.
     */
    private Handler progressHandler = new Handler();
    /**
     * Created lazily by updateProgress and then reused, so removeCallbacks in onStartTrackingTouch
     * and onDestroy always cancel the one instance that is actually posted.
     */
    private Runnable progressRunnable;

    // UI组件
    private ImageButton buttonPlayPause, buttonPrevious, buttonNext;
    private ImageButton buttonBack, buttonPlayModeTop, buttonEqualizerTop;
    /**
     * Its checked state mirrors useAlbumArtAsBackground; changing it saves the setting and
     * re-renders the current entry's background.
     */
    private Switch switchBackgroundToggle; // 背景切换开关（专辑封面/默认图片）
    /**
     * Flips the album/lyrics pager between VISIBLE and GONE and swaps its own icon to match
     * isAlbumArtVisible.
     */
    private ImageButton buttonToggleAlbumArt; // 专辑封面展开/收起按钮
    private ImageButton buttonSearch; // 搜索按钮
    /**
     * Pressing the keyboard's search action runs the same performSearch as the search button.
     */
    private EditText editTextSearch; // 搜索输入框
    /**
     * seekBarProgress works in milliseconds (its max is the track duration), seekBarVolume in
     * stream volume steps from 0 to maxVolume.
     */
    private SeekBar seekBarProgress, seekBarVolume;
    private TextView textViewSongName, textViewArtist;
    private TextView textViewCurrentTime, textViewTotalTime;
    /**
     * Two pages: page 0 is the cover ImageView and page 1 is the scrolling lyrics TextView, both
     * built in setupViewPager.
     */
    private ViewPager viewPagerAlbumLyrics;
    private ImageView imageViewAlbumArt, imageViewSongIcon;
    /**
     * Receives a scaled and blurred bitmap as its background, either from the current cover or
     * from a bundled drawable.
     */
    private ImageView musicPlayerBackground; // 背景模糊图

    // 专辑封面显示状态
    private boolean isAlbumArtVisible = true;

    // 背景模式设置：true=使用专辑封面作为背景，false=使用默认图片
    private boolean useAlbumArtAsBackground = true;

    // 旋转动画
    private ObjectAnimator rotateAnimation;

    // 本地播放列表
    private List<Map<String, String>> playlist = new ArrayList<>();
    // 播放历史列表
    private List<Map<String, String>> recentPlayedSongs = new ArrayList<>();
    // 我喜欢的歌曲列表
    private List<Map<String, String>> favoriteSongs = new ArrayList<>();
    // 所有扫描到的音频文件列表
    private List<Map<String, String>> allAudioFiles = new ArrayList<>();
    // 适配器
    private SongListAdapter recentPlayedAdapter, allAudioAdapter, favoriteAdapter;
    /**
     * Each of these lists sits inside its own LinearLayout, which initViews finds by walking the
     * history container and wires up for tap-to-expand.
     */
    private ListView listViewRecentPlayed, listViewAllAudio, listViewFavoriteSongs; // 三个列表视图
    /**
     * Always an index into playlist, never into the recent or favorite lists; those are mapped
     * back to playlist positions by title and artist before this is changed.
     */
    private int currentSongIndex = 0;
    /**
     * currentVolume follows the volume seek bar; maxVolume is also that bar's max, so its progress
     * maps one-to-one to a stream volume step.
     */
    private int currentVolume, maxVolume;

    // 三个播放列表布局
    private LinearLayout llList1, llList2, llList3;

    // 示例歌词数据
    private Map<String, String> sampleLyrics = new HashMap<>();

    // 示例歌曲列表（扫描失败时使用）
    private String[] sampleSongs = {
            "示例歌曲1 - 艺术家A",
            "示例歌曲2 - 艺术家B",
            "示例歌曲3 - 艺术家C",
            "示例歌曲4 - 艺术家D",
            "示例歌曲5 - 艺术家E"
    };

    // 要播放的音乐文件路径
    private String currentPath = "";

    // 标记是否需要在播放前准备媒体播放器
    private boolean needPrepareMediaPlayer = false;

    /**
     * Setup order matters: preferences load before initViews because the background switch is
     * initialised from them, volumes are read before initViews because the volume bar is
     * configured from them, and the stored lists load before initAdapters because the adapters
     * bind to those exact list objects. Any exception during setup is logged and the activity
     * finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called");
        try {
            TitleBarUtils.hideTitle(true, this);
            setContentView(R.layout.music_activity_music_player);

            // The optional "path" extra may be null; the scan compares it with each row's path to
            // choose which entry to select first.
            currentPath = getIntent().getStringExtra("path");
            Log.d(TAG, "setContentView completed");
            //改变状态栏间距
            View statusbar = findViewById(R.id.statusbar);
            // Sizes the spacer view to the status bar height so the content starts below it.
            if (statusbar != null) {
                ViewGroup.LayoutParams layoutParams = statusbar.getLayoutParams();
                layoutParams.height = DensityUtil.getStatusBarHeight(this);
                statusbar.setLayoutParams(layoutParams);
            }

            // 从SharedPreferences加载设置
            loadPreferences();
            // 加载持久化数据
            loadPersistentData();
            // 初始化歌词数据
            initSampleLyrics();

            // 初始化音频管理器
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // 获取最大音量和当前音量
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Taken before initViews so the volume bar starts at the system's current level.
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // 保存当前音量用于静音功能
            savedVolume = currentVolume;


            //播放列表
            llList1 = findViewById(R.id.ll_list_1);
            // initWidth dereferences all three without a null check, so the layout has to contain
            // ll_list_1, ll_list_2 and ll_list_3.
            llList2 = findViewById(R.id.ll_list_2);
            llList3 = findViewById(R.id.ll_list_3);
            // 初始化视图组件
            initViews();
            Log.d(TAG, "initViews completed");

            // 初始化媒体播放器
            initMediaPlayer();

            //初始化工具类
            initAudioTools();

            //适配器
            initAdapters();
            // Refreshes the three adapters so the stored history and favorites appear before any
            // scan result arrives.
            updateAllListAdapters();

            // 先显示默认信息，确保UI界面有内容显示
            Log.d(TAG, "Calling showDefaultInfo");
            // Called on the UI thread, so runOnUiThread inside runs the placeholder text and
            // images immediately rather than later.
            showDefaultInfo();

            setCurrentContainerAsMain(1);

            // With read access already granted, the permission manager is asked once more and its
            // granted callback starts the scan; otherwise the sample entries are loaded without
            // prompting.
            if (XXPermissions.isGranted(this,LConstant.getStoreReadPermission())) {
                //权限通过
                checkPermissionsAndScanMusic();
            } else {
                loadSampleSongs();
                // 确保onScanCompleted被调用
                onScanCompleted();
            }

            Log.d(TAG, "Posting delayed task to scan music");

            Log.d(TAG, "onCreate finished successfully");
            //广告
            Ad_Screen_Utils screen_utils = new Ad_Screen_Utils();
            // The ad helper is started only after the views and player exist.
            screen_utils.init(this);
            // Runs last in the try block, after initViews and after the list layouts were looked
            // up.
            initWidth();
        } catch (Exception e) {
            Log.e(TAG, "Error in onCreate", e);
            // 出错时关闭界面
            finish();
        }

    }

    /**
     * Each list column is two thirds of the display width with a thirtieth of it as left and right
     * margin. Integer division happens first, so a 1000 px display gives 1000 / 3 * 2 = 333 * 2 =
     * 666 px width and 33 px margins.
     */
    private void initWidth(){
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.getDisplayWidth(this) / 3*2, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.rightMargin = Utils.getDisplayWidth(this) / 30;
        layoutParams.leftMargin=Utils.getDisplayWidth(this) / 30;

        // The same LayoutParams object is applied to all three layouts, so they get identical size
        // and margins.
        llList1.setLayoutParams(layoutParams);
        llList2.setLayoutParams(layoutParams);
        llList3.setLayoutParams(layoutParams);
    }
    /**
     * 加载持久化数据（播放历史、我喜欢）
     */
    private void loadPersistentData() {
        // 加载播放历史
        recentPlayedSongs = StorageUtils.loadRecentPlayedSongs(this);
        // A null result from storage is replaced by an empty list so the adapters and the
        // add/remove methods can always work on a real list.
        if (recentPlayedSongs == null) {
            recentPlayedSongs = new ArrayList<>();
        }

        // 加载我喜欢的歌曲
        favoriteSongs = StorageUtils.loadFavoriteSongs(this);
        if (favoriteSongs == null) {
            favoriteSongs = new ArrayList<>();
        }
    }

    /**
     * 从SharedPreferences加载设置
     */
    private void loadPreferences() {
        // The file name "music_player_preferences" must match the one in savePreferences, or the
        // switch state would not survive a restart.
        SharedPreferences sp = getSharedPreferences("music_player_preferences", MODE_PRIVATE);
        // 默认使用专辑封面作为背景
        useAlbumArtAsBackground = sp.getBoolean(PREF_USE_ALBUM_ART_AS_BACKGROUND, true);
    }

    /**
     * 保存设置到SharedPreferences
     */
    private void savePreferences() {
        SharedPreferences sp = getSharedPreferences("music_player_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREF_USE_ALBUM_ART_AS_BACKGROUND, useAlbumArtAsBackground);
        // apply writes asynchronously, so the switch change returns at once without blocking the
        // UI thread.
        editor.apply();
    }

    /**
     * 初始化示例歌词
     */
    private void initSampleLyrics() {
        // Lyrics are keyed by exact title, and these five keys equal the titles produced by
        // loadSampleSongs; any scanned title that differs falls back to "暂无歌词" in showLyrics.
        sampleLyrics.put("示例歌曲1", "这是示例歌曲1的歌词\n第一行歌词\n第二行歌词\n第三行歌词\n第四行歌词\n第五行歌词\n第六行歌词\n第七行歌词\n第八行歌词\n第九行歌词\n第十行歌词");
        sampleLyrics.put("示例歌曲2", "这是示例歌曲2的歌词\n美丽的旋律\n动人的节拍\n优美的歌声\n让我们一起歌唱\n在这美好的时光里\n享受音乐的魅力\n忘却烦恼和忧愁\n让心灵得到放松");
        sampleLyrics.put("示例歌曲3", "这是示例歌曲3的歌词\n清晨的阳光\n透过窗棂洒在大地上\n鸟儿在枝头歌唱\n新的一天开始了\n充满希望和活力");
        sampleLyrics.put("示例歌曲4", "这是示例歌曲4的歌词\n夜晚的星空\n闪烁着无数的光芒\n月亮挂在天空中\n照亮回家的路\n宁静而美丽");
        sampleLyrics.put("示例歌曲5", "这是示例歌曲5的歌词\n春天的花朵\n绽放着绚烂的色彩\n微风轻抚大地\n带来阵阵花香\n生机勃勃");
    }

    /**
     * 先显示默认信息，确保UI界面有内容显示
     */
    private void showDefaultInfo() {
        Log.d(TAG, "showDefaultInfo called");
        // Every view is null-checked because this runs before any scan result and is also reached
        // from a layout that may lack some views.
        runOnUiThread(() -> {
            Log.d(TAG, "Updating UI with default info");

            // 显示默认歌曲信息
            if (textViewSongName != null) {
                textViewSongName.setText("欢迎使用音乐播放器");
                Log.d(TAG, "Set textViewSongName to default welcome message");
            }
            if (textViewArtist != null) {
                textViewArtist.setText("请稍候，正在加载音乐列表...");
                Log.d(TAG, "Set textViewArtist to loading message");
            }
            if (imageViewAlbumArt != null) {
                imageViewAlbumArt.setImageResource(R.drawable.music_yinyue1);
                Log.d(TAG, "Set default album art");
            }
            if (imageViewSongIcon != null) {
                imageViewSongIcon.setImageResource(R.drawable.music_yinyue1);
                Log.d(TAG, "Set default song icon");
            }
            // textViewLyrics is not found by id; it only exists once setupViewPager has built the
            // lyrics page.
            if (textViewLyrics != null) {
                textViewLyrics.setText("请稍候，正在加载音乐列表...");
                Log.d(TAG, "Set default lyrics message");
            }
            // At this point the background view may not be laid out yet, in which case its width
            // and height are 0 and scaleBitmapToFill returns the drawable unscaled before
            // blurring.
            updateBackgroundWithDefault(); // 更新背景为默认图片

            Log.d(TAG, "Finished updating UI with default info");
        });
    }

    /**
     * 初始化所有UI组件：设置点击监听器、适配器等
     */
    private void initViews() {
        // 控制按钮
        buttonPlayPause = findViewById(R.id.buttonPlayPause);
        buttonPrevious = findViewById(R.id.buttonPrevious);
        buttonNext = findViewById(R.id.buttonNext);
        buttonBack = findViewById(R.id.buttonBack);
        buttonPlayModeTop = findViewById(R.id.buttonPlayModeTop);
        buttonEqualizerTop = findViewById(R.id.buttonEqualizerTop);
        switchBackgroundToggle = findViewById(R.id.switchBackgroundToggle);

        // 专辑封面展开/收起按钮
        buttonToggleAlbumArt = findViewById(R.id.buttonToggleAlbumArt);
        // 设置展开/收起点击事件
        if (buttonToggleAlbumArt != null) {
            // The lambda routes taps straight to toggleAlbumArtVisibility, so this button is not
            // handled in onClick.
            buttonToggleAlbumArt.setOnClickListener(v -> {
                toggleAlbumArtVisibility();
            });
        }

        // 搜索组件
        buttonSearch = findViewById(R.id.buttonSearch);
        editTextSearch = findViewById(R.id.editTextSearch);

        // 进度条和音量条
        seekBarProgress = findViewById(R.id.seekBarProgress);
        seekBarVolume = findViewById(R.id.seekBarVolume);

        // 显示文本
        textViewSongName = findViewById(R.id.textViewSongName);
        textViewArtist = findViewById(R.id.textViewArtist);
        // 如果使用GradientTextView，启动渐变层闪烁动画
        if (textViewSongName instanceof GradientTextView) {
            ((GradientTextView) textViewSongName).startGradientAnimation();
        }
        if (textViewArtist instanceof GradientTextView) {
            ((GradientTextView) textViewArtist).startGradientAnimation();
        }

        Log.d(TAG, "textViewSongName: " + (textViewSongName != null));
        // Puts the title view into single-line marquee mode before any text is set.
        initSongNameMarquee(); // 确保跑马灯正确初始化
        // 重新获取引用以确保正确
        textViewArtist = findViewById(R.id.textViewArtist);
        // textViewArtist is looked up a second time just above and the result logged.
        Log.d(TAG, "textViewArtist: " + (textViewArtist != null));

        textViewCurrentTime = findViewById(R.id.textViewCurrentTime);
        textViewTotalTime = findViewById(R.id.textViewTotalTime);

        // ViewPager和歌词
        viewPagerAlbumLyrics = findViewById(R.id.viewPagerAlbumLyrics);
        imageViewSongIcon = findViewById(R.id.imageViewSongIcon);
        // Needed before setupViewPager and any background update, which write into it.
        musicPlayerBackground = findViewById(R.id.musicPlayerBackground); // 背景模糊图

        // 按轮廓裁剪歌曲图标
        if (imageViewSongIcon != null) {
            // Clips the song icon to its outline so the rotating image keeps the background's
            // shape.
            imageViewSongIcon.setClipToOutline(true);
        }

        // 设置ViewPager，包括专辑封面和歌词
        Log.d(TAG, "Calling setupViewPager");
        // Also assigns imageViewAlbumArt and textViewLyrics, which the later display methods rely
        // on.
        setupViewPager();
        Log.d(TAG, "setupViewPager completed");
        // 初始化旋转动画
        initRotateAnimation();

        // 播放历史容器和分类容器
        containerPlaybackHistory = findViewById(R.id.containerPlaybackHistory);
        // 查找三个列表视图
        listViewRecentPlayed = findViewById(R.id.listViewRecentPlayed);
        listViewAllAudio = findViewById(R.id.listViewAllAudio);
        listViewFavoriteSongs = findViewById(R.id.listViewFavoriteSongs);

        // 查找三个容器，通过遍历父容器及其子容器
        if (containerPlaybackHistory != null) {
            // Walks only the direct LinearLayout children of the history container and, inside
            // each, its direct children. The first ListView met decides which of the three
            // containers that layout is; the break after any ListView ends the inner scan, so a
            // second ListView in the same layout is never looked at.
            for (int i = 0; i < containerPlaybackHistory.getChildCount(); i++) {
                View child = containerPlaybackHistory.getChildAt(i);
                if (child instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout) child;
                    // 检查这个LinearLayout中第一个ListView对应哪个列表
                    for (int j = 0; j < linearLayout.getChildCount(); j++) {
                        View grandChild = linearLayout.getChildAt(j);
                        if (grandChild instanceof ListView) {
                            ListView listView = (ListView) grandChild;
                            int listViewId = listView.getId();
                            if (listViewId == R.id.listViewRecentPlayed) {
                                recentContainerLayout = linearLayout;
                                // 为最近播放容器设置点击事件
                                if (recentContainerLayout != null) {
                                    // Tapping the container itself hides the cover pager and makes
                                    // this list the main one (index 0).
                                    recentContainerLayout.setOnClickListener(v -> {
                                        expandContainer(0); // 0表示最近播放容器
                                    });
                                    recentContainerLayout.setClickable(true);
                                    recentContainerLayout.setFocusable(true);
                                    Log.d(TAG, "Found recent played container");
                                }
                                break;
                            } else if (listViewId == R.id.listViewAllAudio) {
                                allAudioContainerLayout = linearLayout;
                                // 为所有音乐容器设置点击事件
                                if (allAudioContainerLayout != null) {
                                    // Index 1 identifies the all-audio container for
                                    // expandContainer.
                                    allAudioContainerLayout.setOnClickListener(v -> {
                                        expandContainer(1); // 1表示所有音乐容器
                                    });
                                    allAudioContainerLayout.setClickable(true);
                                    allAudioContainerLayout.setFocusable(true);
                                    Log.d(TAG, "Found all audio container");
                                }
                                break;
                            } else if (listViewId == R.id.listViewFavoriteSongs) {
                                favoriteContainerLayout = linearLayout;
                                // 为我喜欢容器设置点击事件
                                if (favoriteContainerLayout != null) {
                                    // Index 2 identifies the favorites container for
                                    // expandContainer.
                                    favoriteContainerLayout.setOnClickListener(v -> {
                                        expandContainer(2); // 2表示我喜欢容器
                                    });
                                    favoriteContainerLayout.setClickable(true);
                                    favoriteContainerLayout.setFocusable(true);
                                    Log.d(TAG, "Found favorite songs container");
                                }
                                break;
                            }
                            // Even a ListView whose id matches none of the three ends the inner
                            // loop, so its layout is left unassigned.
                            break;
                        }
                    }
                }
            }
            // 确保三个容器的weight相等
            initContainerWeights();

        }

        // 设置监听器
        if (seekBarProgress != null) {
            // One listener serves both bars; onProgressChanged and the tracking callbacks tell
            // them apart by view id.
            seekBarProgress.setOnSeekBarChangeListener(this);
        }
        if (seekBarVolume != null) {
            // setMax comes before setProgress so a current volume above the default max of 100 is
            // not clamped.
            seekBarVolume.setMax(maxVolume);
            seekBarVolume.setProgress(currentVolume);
            seekBarVolume.setOnSeekBarChangeListener(this);
        }
        if (buttonPlayPause != null) {
            buttonPlayPause.setOnClickListener(this);
        }
        if (buttonPrevious != null) {
            buttonPrevious.setOnClickListener(this);
        }
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }
        if (buttonBack != null) {
            buttonBack.setOnClickListener(this);
        }
        if (buttonSearch != null) {
            buttonSearch.setOnClickListener(this);
        }

        // 设置搜索输入框的回车键监听器
        if (editTextSearch != null) {
            // Only IME_ACTION_SEARCH is consumed; any other editor action returns false so the
            // default handling still happens.
            editTextSearch.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            });
        }

        if (buttonPlayModeTop != null) {
            // Play mode and equalizer buttons use lambdas and so also bypass onClick.
            buttonPlayModeTop.setOnClickListener(v -> showPlayModeDialog());
        }
        if (buttonEqualizerTop != null) {
            buttonEqualizerTop.setOnClickListener(v -> showEqualizerDialog());
        }

        if (switchBackgroundToggle != null) {
            // 设置开关初始状态 - 当useAlbumArtAsBackground为false时，体现为false
            switchBackgroundToggle.setChecked(useAlbumArtAsBackground);
            // The listener is attached after setChecked, so restoring the saved state does not
            // save it again or re-render the background.
            switchBackgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // 切换状态时直接更新背景模式
                toggleBackgroundMode(isChecked);
            });
        }

        // 静音按钮
        ImageButton buttonMute = findViewById(R.id.buttonMute);
        if (buttonMute != null) {
            // isMuted is still false on first creation, so the initial icon is the not-muted one.
            buttonMute.setOnClickListener(v -> toggleMute());
            // 设置初始图标
            if (isMuted) {
                buttonMute.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
            } else {
                buttonMute.setImageResource(android.R.drawable.ic_lock_silent_mode);
            }
        }
    }

    /**
     * 初始化三个容器的weight，使其相等
     */
    private void initContainerWeights() {
        // Weights are set only when all three containers were found; with a missing one the
        // layout's own weights stay.
        if (recentContainerLayout != null && allAudioContainerLayout != null && favoriteContainerLayout != null) {
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) recentContainerLayout.getLayoutParams();
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) allAudioContainerLayout.getLayoutParams();
            LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) favoriteContainerLayout.getLayoutParams();

            // 确保三个容器的weight都为1.0f
            params1.weight = 1.0f;
            params2.weight = 1.0f;
            params3.weight = 1.0f;

            // 更新布局参数
            recentContainerLayout.setLayoutParams(params1);
            allAudioContainerLayout.setLayoutParams(params2);
            favoriteContainerLayout.setLayoutParams(params3);

        }
    }

    /**
     * 初始化音频工具类
     */
    private void initAudioTools() {

        // 初始化睡眠定时器
        sleepTimer = new SleepTimer(new SleepTimer.SleepTimerListener() {
            // Ticks are received but no countdown is shown.
            @Override
            public void onTimerTick(long remainingTimeMillis) {
            }

            @Override
            public void onTimerFinish() {
                // 睡眠定时器时间到，停止播放
                runOnUiThread(() -> {
                    Toast.makeText(MusicPlayerActivity.this, "睡眠定时器时间到，停止播放", Toast.LENGTH_SHORT).show();
                    // Posted through runOnUiThread so the Toast and the player call run on the
                    // main thread whichever thread the timer reports from; nothing happens to the
                    // player if it is not currently playing.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                });
            }
        });
    }

    /**
     * 初始化三个列表的适配器及触摸、点击监听
     */
    private void initAdapters() {

        // 初始化播放历史适配器
        recentPlayedAdapter = new SongListAdapter(this, recentPlayedSongs);
        // Full rows (title and artist) are shown for every list.
        recentPlayedAdapter.setShowTitleOnly(false); // 不只显示标题
        // The heart button in the history list copies the entry into favorites; duplicates by
        // title and artist are refused there.
        recentPlayedAdapter.setOnFavoriteClickListener((position, song) -> {
            // 添加到我喜欢
            addToFavorites(song);
        });
        // Tapping a row plays it; playSongFromList maps the history entry back to a playlist
        // position by title and artist.
        recentPlayedAdapter.setOnSongClickListener((position, song) -> {
            // 播放歌曲
            playSongFromList(song, recentPlayedSongs);
        });

        // 设置播放历史列表视图
        if (listViewRecentPlayed != null) {
            // The adapter is bound to recentPlayedSongs itself, so later in-place changes only
            // need notifyDataSetChanged.
            listViewRecentPlayed.setAdapter(recentPlayedAdapter);

            // 设置滚动监听器，滚动时禁止父布局拦截触摸事件
            listViewRecentPlayed.setOnTouchListener((v, event) -> {
                // 禁止父布局拦截触摸事件
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            });
            // 设置列表项点击事件，确保点击时触发播放
            listViewRecentPlayed.setOnItemClickListener((parent, view, position, id) -> {
                // 使用现有的expandContainer方法展开当前容器
                expandContainer(0); // 0 表示最近播放容器
                // 播放最近播放列表中选中的歌曲
                playSongFromList(recentPlayedSongs.get(position), recentPlayedSongs);
            });

            // 为播放历史列表添加轻扫手势监听器
            GestureDetector recentPlayedGestureDetector = new GestureDetector(this, new ContainerGestureListener());
            // Separates vertical scrolling from horizontal swipes for this list. Example: down at
            // (100, 200) then a move to (260, 230) gives deltaX 160 and deltaY 30, so the event is
            // treated as horizontal and the detector's result decides whether it is consumed.
            listViewRecentPlayed.setOnTouchListener(new View.OnTouchListener() {
                private float startX, startY;
                private boolean isSwiping = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 优先处理手势检测
                    if (!isSwiping) {
                        // Once the detector has reported a consumed event, it is no longer fed for
                        // the rest of the gesture.
                        isSwiping = recentPlayedGestureDetector.onTouchEvent(event);
                    }

                    // 记录起始位置
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The detector is fed before the reset, so it sees ACTION_DOWN as the
                        // start of the gesture while the flag and origin start fresh.
                        startX = event.getX();
                        startY = event.getY();
                        isSwiping = false;
                    }

                    // 检查垂直滑动的距离
                    float deltaY = event.getY() - startY;
                    // Deltas are measured from the ACTION_DOWN point, not from the previous move
                    // event.
                    float deltaX = event.getX() - startX;

                    // 如果是纵向滑动比横向滑动大，允许ListView处理
                    if (Math.abs(deltaY) > Math.abs(deltaX)) {
                        // 明确请求父容器不要拦截触摸事件
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        // 确保横向手势状态被重置
                        isSwiping = false;
                        // Returning false lets the ListView scroll, while
                        // requestDisallowInterceptTouchEvent keeps the parent from taking the
                        // vertical drag.
                        return false;
                    }

                    // 如果手势检测器已经确认了横向滑动，返回true
                    if (isSwiping) {
                        // Consuming the event here keeps the ListView from scrolling or clicking
                        // during a recognised horizontal swipe.
                        return true;
                    }

                    return false;
                }
            });
        }

        // 初始化所有音乐适配器
        allAudioAdapter = new SongListAdapter(this, allAudioFiles);
        // Mirrors the history list's setup, but bound to allAudioFiles, which shares its map
        // objects with playlist.
        allAudioAdapter.setShowTitleOnly(false); // 不只显示标题
        allAudioAdapter.setOnFavoriteClickListener((position, song) -> {
            // 添加到我喜欢
            addToFavorites(song);
        });
        // Because allAudioFiles holds the same maps as playlist, the title-and-artist lookup in
        // playSongFromList finds the matching playlist position.
        allAudioAdapter.setOnSongClickListener((position, song) -> {
            // 播放歌曲
            playSongFromList(song, allAudioFiles);
        });

        // 设置所有音乐列表视图
        if (listViewAllAudio != null) {
            listViewAllAudio.setAdapter(allAudioAdapter);

            // 设置滚动监听器，滚动时禁止父布局拦截触摸事件
            listViewAllAudio.setOnTouchListener((v, event) -> {
                // 允许ListView处理触摸事件
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // 对于轻扫操作，返回false让系统继续处理
                return false;
            });

            // 添加轻扫手势支持切换容器
            GestureDetector gestureDetector = new GestureDetector(this, new ContainerGestureListener());
            listViewAllAudio.setOnTouchListener(new View.OnTouchListener() {
                private float startX;
                private float startY;
                private boolean isSwiping = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 优先处理手势检测
                    if (!isSwiping) {
                        // Feeding stops once a fling has been recognised in this gesture.
                        isSwiping = gestureDetector.onTouchEvent(event);
                    }

                    // 实现轻扫识别：记录起始位置
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = event.getX();
                        startY = event.getY();
                        isSwiping = false;
                    }

                    // 检查垂直滑动的距离
                    float deltaY = event.getY() - startY;
                    float deltaX = event.getX() - startX;

                    // 如果是纵向滑动比横向滑动大，允许ListView处理
                    if (Math.abs(deltaY) > Math.abs(deltaX)) {
                        // 明确请求父容器不要拦截触摸事件
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        // 确保横向手势状态被重置
                        isSwiping = false;
                        // A mostly vertical move hands the event to the ListView and clears any
                        // swipe state.
                        return false;
                    }

                    // 如果手势检测器已经确认了横向滑动，返回true
                    if (isSwiping) {
                        return true;
                    }

                    return false;
                }
            });

            // 设置列表项点击事件，确保点击时触发播放
            listViewAllAudio.setOnItemClickListener((parent, view, position, id) -> {
                // 使用现有的expandContainer方法展开当前容器
                expandContainer(1); // 1 表示所有音乐容器
                // 播放所有音乐列表中选中的歌曲
                playSongFromList(allAudioFiles.get(position), allAudioFiles);
            });
        }

        // 初始化我喜欢适配器
        favoriteAdapter = new SongListAdapter(this, favoriteSongs);
        // The favorites list shares the row layout, but its heart button means removal instead of
        // adding.
        favoriteAdapter.setShowTitleOnly(false); // 不只显示标题
        // Removal is by adapter position, which matches favoriteSongs because the adapter is bound
        // to that list.
        favoriteAdapter.setOnFavoriteClickListener((position, song) -> {
            // 从我喜欢中移除
            removeFromFavorites(position);
        });
        // Favorites hold copies, so playback is found in playlist by title and artist; an entry
        // with no match plays nothing.
        favoriteAdapter.setOnSongClickListener((position, song) -> {
            // 播放歌曲
            playSongFromList(song, favoriteSongs);
        });

        // 设置我喜欢列表视图
        if (listViewFavoriteSongs != null) {
            // The adapter is bound to favoriteSongs itself, so the add and remove methods only
            // notify it.
            listViewFavoriteSongs.setAdapter(favoriteAdapter);

            // 设置滚动监听器，滚动时禁止父布局拦截触摸事件
            listViewFavoriteSongs.setOnTouchListener((v, event) -> {
                // 允许ListView处理触摸事件
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // 对于轻扫操作，返回false让系统继续处理
                return false;
            });
            // 为我喜欢列表视图设置点击事件
            listViewFavoriteSongs.setOnItemClickListener((parent, view, position, id) -> {
                // 使用现有的expandContainer方法展开当前容器
                expandContainer(2); // 2 表示我喜欢容器
                // 播放我喜欢列表中选中的歌曲
                playSongFromList(favoriteSongs.get(position), favoriteSongs);
            });

            // 添加轻扫手势支持切换容器
            GestureDetector favoriteGestureDetector = new GestureDetector(this, new ContainerGestureListener());
            listViewFavoriteSongs.setOnTouchListener(new View.OnTouchListener() {
                private float startX;
                private float startY;
                private boolean isSwiping = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 优先处理手势检测
                    if (!isSwiping) {
                        // Once the detector reports a fling, it is not fed again until the next
                        // ACTION_DOWN.
                        isSwiping = favoriteGestureDetector.onTouchEvent(event);
                    }

                    // 实现轻扫识别：记录起始位置
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = event.getX();
                        startY = event.getY();
                        isSwiping = false;
                    }

                    // 检查垂直滑动的距离
                    float deltaY = event.getY() - startY;
                    float deltaX = event.getX() - startX;

                    // 如果是纵向滑动比横向滑动大，允许ListView处理
                    if (Math.abs(deltaY) > Math.abs(deltaX)) {
                        // 明确请求父容器不要拦截触摸事件
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        // 确保横向手势状态被重置
                        isSwiping = false;
                        // Vertical-dominant moves are left to the ListView for scrolling.
                        return false;
                    }

                    // 如果手势检测器已经确认了横向滑动，返回true
                    if (isSwiping) {
                        // A confirmed horizontal fling consumes the event so the row under the
                        // finger is not clicked.
                        return true;
                    }

                    return false;
                }
            });
        }

    }

    /**
     * 设置ViewPager，包括专辑封面和歌词
     */
    private void setupViewPager() {
        // Builds both pages in code instead of inflating them, then keeps references to them in
        // the fields used by the display methods.
        Log.d(TAG, "setupViewPager called");
        if (viewPagerAlbumLyrics != null) {
            Log.d(TAG, "viewPagerAlbumLyrics is not null");
            // 创建ViewPager的页面列表
            List<View> views = new ArrayList<>();

            // 添加专辑封面视图
            ImageView albumArtImageView = new ImageView(this);
            // Fills the pager page; center crop keeps the cover's aspect ratio and trims the
            // overflow.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            albumArtImageView.setLayoutParams(layoutParams);
            albumArtImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The rounded drawable provides the outline used for clipping.
            albumArtImageView.setBackgroundResource(R.drawable.music_rounded_song_cover);
            // 按背景轮廓裁剪
            albumArtImageView.setClipToOutline(true);
            // Content description for accessibility services.
            albumArtImageView.setContentDescription("专辑封面");
            views.add(albumArtImageView);

            // 添加歌词视图
            ScrollView lyricsScrollView = new ScrollView(this);
            // The lyrics TextView sits inside a ScrollView so long texts scroll within the second
            // page.
            TextView lyricsTextView = new TextView(this);
            ViewGroup.LayoutParams lyricsLayoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lyricsTextView.setLayoutParams(lyricsLayoutParams);
            lyricsTextView.setText("暂无歌词");
            // setTextSize with one argument is in sp.
            lyricsTextView.setTextSize(14);
            lyricsTextView.setTextColor(Color.parseColor("#ffffff"));
            lyricsTextView.setGravity(Gravity.CENTER);
            // A ScrollView takes only one direct child, which is this TextView.
            lyricsScrollView.addView(lyricsTextView);
            lyricsScrollView.setPadding(getResources().getDimensionPixelOffset(R.dimen.padding_small),
                    getResources().getDimensionPixelOffset(R.dimen.padding_small),
                    getResources().getDimensionPixelOffset(R.dimen.padding_small),
                    getResources().getDimensionPixelOffset(R.dimen.padding_small));

            views.add(lyricsScrollView);

            // 设置适配器
            ViewPagerAdapter adapter = new ViewPagerAdapter(views);
            // The two views are fixed; the adapter only attaches and detaches them.
            viewPagerAlbumLyrics.setAdapter(adapter);

            // 保存引用
            imageViewAlbumArt = albumArtImageView;
            // From here on showLyrics writes into this TextView, and showAlbumArt and
            // showDefaultInfo write into the cover view above.
            textViewLyrics = lyricsTextView;
            Log.d(TAG, "setupViewPager completed successfully");
        } else {
            Log.d(TAG, "viewPagerAlbumLyrics is null");
        }
    }

    /**
     * 容器的滑动手势监听器
     */
    private class ContainerGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Thresholds are in pixels and pixels per second. Example: diffX -150, diffY 40 and
         * velocityX -800 pass all checks and go to the next container; diffX 80 is below the
         * distance threshold and returns false.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Distances are taken between the fling's first down event and its last move
                // event.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // 只有当水平滑动距离大于垂直滑动距离时，才处理容器切换
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            // 从左到右滑动，切换到上一个容器
                            switchToPreviousContainer();
                        } else {
                            // 从右到左滑动，切换到下一个容器
                            switchToNextContainer();
                        }
                        // Returning true reports the fling as handled, which the list touch
                        // listeners then treat as a swipe.
                        return true;
                    }
                }
            } catch (Exception e) {
                // Any exception during the fling is logged and the fling is reported as not
                // handled.
                Log.e(TAG, "Error handling fling gesture: " + e.getMessage(), e);
            }
            return false;
        }
    }

    /**
     * ViewPager适配器
     */
    private class ViewPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        /**
         * The same two View instances are reused for the pager's lifetime, not recreated per page.
         */
        private List<View> views;

        public ViewPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(@androidx.annotation.NonNull ViewGroup container, int position) {
            // Attaches the prebuilt view and returns it as the page key, which isViewFromObject
            // compares by identity.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(@androidx.annotation.NonNull ViewGroup container, int position, @androidx.annotation.NonNull Object object) {
            // Detaches the view but keeps it in the list, so it can be attached again when the
            // page returns.
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(@androidx.annotation.NonNull View view, @androidx.annotation.NonNull Object object) {
            // Works because instantiateItem returns the view itself as the key.
            return view == object;
        }
    }

    // 其他变量
    private LinearLayout containerPlaybackHistory;
    /**
     * Set only by the child walk in initViews; stays null if its ListView is not a direct child of
     * a direct LinearLayout child.
     */
    private LinearLayout recentContainerLayout;
    /**
     * Same lookup rule as the history container, keyed on listViewAllAudio.
     */
    private LinearLayout allAudioContainerLayout;
    /**
     * Same lookup rule, keyed on listViewFavoriteSongs.
     */
    private LinearLayout favoriteContainerLayout;

    // 睡眠定时器
    private SleepTimer sleepTimer;

    // 均衡器
    private EqualizerUtils equalizerUtils;

    // 静音状态
    private boolean isMuted = false;

    // 静音前的音量
    private int savedVolume = 0;

    /**
     * 初始化媒体播放器：设置音频流类型和播放完成监听器
     */
    private void initMediaPlayer() {
        // Any failure here is logged and shown in a toast, leaving mediaPlayer null or partly set
        // up; playPauseMusic and prepareMediaPlayer re-run this when they see null.
        try {
            // 初始化媒体播放器
            mediaPlayer = new MediaPlayer();
            // Routes output to the music stream, the same stream the volume bar and mute button
            // control.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // End of track calls onCompletion, which moves to the next entry.
            mediaPlayer.setOnCompletionListener(this); // 当音乐播放完成时自动播放下一首
        } catch (Exception e) {
            Log.e(TAG, "Error initializing MediaPlayer", e);
            // 显示错误信息
            Toast.makeText(this, "媒体播放器初始化失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * 检查存储权限，并在权限通过后扫描音乐文件
     */
    private void checkPermissionsAndScanMusic() {
        // The rationale text is passed along with the request; a grant starts a fresh scan, a
        // denial loads the sample entries.
        PermissionManager.requestPermission(LConstant.getStoreReadPermission(), "音乐播放器需要扫描您的本地音频文件，用于音乐播放，请授予文件读取权限。", new PermissionManager.PermissionCallBack() {
            @Override
            public void onGranted() {
                scanMusicFiles();
            }

            @Override
            public void onDenied() {
                // 加载示例数据作为回退
                loadSampleSongs();
                // 确保onScanCompleted被调用
                onScanCompleted();
            }
        });
    }

    /**
     * 扫描设备存储中的所有音乐文件并添加到播放列表
     * 在后台线程中运行扫描，使用 runOnUiThread 进行 UI 更新
     */
    private void scanMusicFiles() {
        // Runs the MediaStore query on a new thread each call and posts all UI work back with
        // runOnUiThread. The rows are read into a local list, and on the UI thread both playlist
        // and allAudioFiles are cleared and refilled with the same map instance per row;
        // currentSongIndex ends on the last row whose path equals the launch path.
        Log.d(TAG, "scanMusicFiles called");
        //后台线程（工作线程）
        new Thread(() -> {
            try {
                Log.d(TAG, "Starting music scan in background thread");
                // 从 ContentResolver 查询音乐文件
                Cursor cursor = getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,//条件：需要音乐文件类型
                        new String[]{
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.DURATION
                        },
                        null,
                        null,
                        null

                );

                // A null cursor leaves the existing lists untouched; the UI step then falls back
                // to samples only if playlist is empty.
                List<Map<String, String>> scannedSongs = cursor != null ? new ArrayList<>() : null;
                if (cursor != null) {
                    Log.d(TAG, "Cursor is not null, reading songs");
                    // 添加歌曲到扫描结果
                    while (cursor.moveToNext()) {
                        //歌曲
                        String title = cursor.getString(0);
                        //歌手
                        String artist = cursor.getString(1);
                        //路径
                        String path = cursor.getString(2);
                        //时长
                        String duration = cursor.getString(3);
                        // 创建Map对象存储歌曲信息
                        Map<String, String> songInfo = new HashMap<>();
                        // Trimmed title and artist with fixed fallbacks keep display and the
                        // title-and-artist matching free of nulls.
                        String safeTitle = title != null ? title.trim() : "未知歌曲";
                        String safeArtist = artist != null ? artist.trim() : "未知艺术家";
                        songInfo.put("title", safeTitle);
                        songInfo.put("artist", safeArtist);
                        // Path and duration are stored as the provider returns them and may be
                        // null.
                        songInfo.put("path", path);
                        songInfo.put("duration", duration);

                        scannedSongs.add(songInfo);

                        // Example: if the third row's path equals the launch path, the scanned
                        // list's size is 3 at that moment and currentSongIndex becomes 2.
                        if (!TextUtils.isEmpty(currentPath) && currentPath.equals(path)) {
                            currentSongIndex = scannedSongs.size() - 1;
                        }
                    }
                    Log.d(TAG, "Finished processing cursor, closing it. Found " + scannedSongs.size() + " songs");
                    // The cursor is closed here after all rows were read.
                    cursor.close();
                } else {
                    Log.d(TAG, "Cursor is null");
                }
                Log.d(TAG, "Posting results to UI thread");
                // 在UI线程中更新UI
                runOnUiThread(() -> {
                    try {
                        if (scannedSongs != null) {
                            // 清空播放列表和所有音频文件列表
                            playlist.clear();
                            allAudioFiles.clear();
                            playlist.addAll(scannedSongs);
                            // Adding one map instance to both lists is what lets list positions
                            // and map identity agree between them.
                            allAudioFiles.addAll(scannedSongs);
                        }
                        Log.d(TAG, "Updating UI after scan, playlist size: " + playlist.size());
                        // An empty result after scanning is treated like a failed scan and
                        // replaced by the sample entries.
                        if (playlist.isEmpty()) {
                            Log.d(TAG, "Playlist is empty, loading sample songs");
                            // 加载示例歌曲
                            loadSampleSongs();
                        } else {
                            Log.d(TAG, "Playlist is not empty, updating playlist view and showing current song");
                            // Lets the adapters pick up the refilled lists before the current
                            // entry is shown.
                            updatePlaylistView();
                            // 显示实际扫描到的歌曲信息，而不是示例歌曲
                            showCurrentSongInfo();

                            // Playback starts automatically only for a nonzero index; index 0 is
                            // shown but not started. allAudioFiles is passed, so the entry is
                            // located in playlist again by title and artist.
                            if (currentSongIndex != 0) {
                                playSongFromList(allAudioFiles.get(currentSongIndex), allAudioFiles);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error updating UI after scanning music files", e);
                        Toast.makeText(this, "更新界面时出错: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    } finally {
                        // 在UI线程中调用onScanCompleted
                        Log.d(TAG, "Calling onScanCompleted from successful scan");
                        // Runs in finally so onScanCompleted is reached even if updating the UI
                        // throws.
                        onScanCompleted();
                    }
                });
            } catch (Exception e) {
                // 记录异常并在UI线程中处理错误
                Log.e(TAG, "Error scanning music files", e);
                // Any exception during the query or row reading lands here; the UI side loads
                // samples and still calls onScanCompleted.
                runOnUiThread(() -> {
                    try {
                        Log.d(TAG, "Loading sample songs due to scan error");
                        // 加载示例歌曲作为回退
                        loadSampleSongs();

                        // 显示错误信息
                        Toast.makeText(this, "扫描音乐文件出错，使用示例歌曲", Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        Log.e(TAG, "Error loading sample songs", ex);
                        // 如果加载示例歌曲也失败，显示错误信息
                        Toast.makeText(this, "加载示例歌曲时出错: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    } finally {
                        // 在UI线程中调用onScanCompleted
                        Log.d(TAG, "Calling onScanCompleted from error scan");
                        onScanCompleted();
                    }
                });
            }
        }).start();//子线程
    }

    /**
     * 扫描失败或为空时加载示例歌曲
     */
    private void loadSampleSongs() {
        // Rebuilds both lists from the five sample strings; every sample has an empty path, so
        // prepareMediaPlayer shows a toast instead of playing.
        Log.d(TAG, "loadSampleSongs called");
        playlist.clear();
        allAudioFiles.clear();
        for (String song : sampleSongs) {
            // Splits on " - ": "示例歌曲1 - 艺术家A" gives title "示例歌曲1" and artist "艺术家A"; a string with
            // no separator keeps its whole text as the title and gets the unknown-artist label.
            String[] parts = song.split(" - ");
            Map<String, String> songInfo = new HashMap<>();
            songInfo.put("title", parts[0]);
            songInfo.put("artist", parts.length > 1 ? parts[1] : "未知艺术家");
            songInfo.put("path", "");
            // Duration is the string "0" to match the string-typed map.
            songInfo.put("duration", "0");
            playlist.add(songInfo);
            allAudioFiles.add(songInfo);
        }
        Log.d(TAG, "Sample songs loaded, updating playlist view and showing current song");
        updatePlaylistView();
        // currentSongIndex is not reset here; if it is past the new list's end,
        // showCurrentSongInfo just logs and shows nothing.
        showCurrentSongInfo();
    }

    /**
     * 更新播放列表显示（添加新歌曲后调用）
     */
    private void updatePlaylistView() {
        // 通知适配器播放列表已更改
        updateAllListAdapters();
    }

    /**
     * 刷新歌曲名称滚动效果
     */
    private void refreshSongNameMarquee() {
        // Toggling selected off and on inside post restarts the marquee once the view has
        // processed pending layout.
        if (textViewSongName != null) {
            textViewSongName.post(new Runnable() {
                @Override
                public void run() {
                    // 重置滚动状态
                    textViewSongName.setSelected(false);
                    // 重新设置为选中状态以触发滚动
                    textViewSongName.setSelected(true);
                }
            });
        }
    }

    /**
     * 初始化歌曲名称跑马灯效果
     */
    private void initSongNameMarquee() {
        // Single line, MARQUEE ellipsizing and focusability set up the TextView marquee, which
        // only runs while the view is selected.
        if (textViewSongName != null) {
            // 确保TextView支持单行滚动
            textViewSongName.setSingleLine(true);
            textViewSongName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 means the marquee repeats without limit.
            textViewSongName.setMarqueeRepeatLimit(-1); // 无限循环
            textViewSongName.setFocusable(true);
            textViewSongName.setFocusableInTouchMode(true);
            textViewSongName.setHorizontallyScrolling(true);
            // 启动滚动效果
            textViewSongName.setSelected(true);
        }
    }

    /**
     * 强制歌曲名称滚动
     */
    private void forceSongNameScroll() {
        // Pads short titles so they are wide enough to scroll. Example: textWidth 200 and
        // viewWidth 500 give ceil(2.5) + 1 = 4 copies, each followed by five spaces, and a width
        // of 200 * 4 = 800 px (the spaces are not counted). Before layout the view width is 0, so
        // the else branch is taken.
        if (textViewSongName != null) {
            // 使用post确保在UI线程中执行
            textViewSongName.post(new Runnable() {
                @Override
                public void run() {
                    // 强制设置文本为滚动模式
                    textViewSongName.setHorizontallyScrolling(true);
                    // 确保文本能够滚动到足够宽度
                    String currentText = textViewSongName.getText().toString();
                    // Measured with the view's own Paint, so the width matches the current font
                    // and text size.
                    float textWidth = textViewSongName.getPaint().measureText(currentText);
                    float viewWidth = textViewSongName.getWidth();
                    // 如果文本宽度小于视图宽度，重复文本并加空格让它能滚动
                    if (textWidth < viewWidth) {
                        // 计算文本需要重复的次数，确保能够滚动
                        int repeatCount = (int) Math.ceil(viewWidth / textWidth) + 1;
                        StringBuilder longText = new StringBuilder();
                        for (int i = 0; i < repeatCount; i++) {
                            longText.append(currentText).append("     ");
                        }
                        textViewSongName.setText(longText.toString());
                        // 强制设置宽度- 根据文本长度计算
                        int desiredWidth = (int)(textWidth * repeatCount);
                        textViewSongName.setWidth(desiredWidth);
                    } else {
                        // 文本宽度已经足够，设置一个足够大的宽度确保滚动
                        int minWidth = 300; // 最小宽度
                        // Example: a measured width of 150 gives max(300, 350) = 350 px.
                        int desiredWidth = Math.max(minWidth, (int)(textWidth + 200));
                        textViewSongName.setWidth(desiredWidth);
                        // 保持原始文本
                        textViewSongName.setText(currentText);
                    }

                    // 重置滚动状态以触发新的滚动效果
                    textViewSongName.setSelected(false);
                    // The selected toggle restarts the marquee with the new text and width.
                    textViewSongName.setSelected(true);
                }
            });
        }
    }

    /**
     * 显示当前歌曲信息：标题、艺术家、歌词和专辑封面
     */
    private void showCurrentSongInfo() {

        // Shows playlist[currentSongIndex] and, as a side effect, records it in the recent
        // history; an empty list or an index past the end only logs.
        Log.d(TAG, "showCurrentSongInfo called, playlist size: " + playlist.size() + ", currentSongIndex: " + currentSongIndex);
        // 检查播放列表是否为空
        if (!playlist.isEmpty() && currentSongIndex < playlist.size()) {
            Map<String, String> currentSong = playlist.get(currentSongIndex);
            Log.d(TAG, "Displaying song: " + currentSong.get("title") + " by " + currentSong.get("artist"));
            if (textViewSongName != null) {
                // The plain title is set before forceSongNameScroll, which may then replace it
                // with a repeated version.
                textViewSongName.setText(currentSong.get("title"));
                // 强制滚动效果
                forceSongNameScroll();
                // 启动渐变闪烁动画
                if (textViewSongName instanceof GradientTextView) {
                    ((GradientTextView) textViewSongName).startGradientAnimation();
                }
                Log.d(TAG, "Set textViewSongName to: " + currentSong.get("title"));

            } else {
                Log.d(TAG, "textViewSongName is null");
            }
            if (textViewArtist != null) {
                textViewArtist.setText(currentSong.get("artist"));
                // 启动渐变闪烁动画
                if (textViewArtist instanceof GradientTextView) {
                    ((GradientTextView) textViewArtist).startGradientAnimation();
                }
                Log.d(TAG, "Set textViewArtist to: " + currentSong.get("artist"));
            } else {
                Log.d(TAG, "textViewArtist is null");
            }

            // Cover and background first, then lyrics, then an adapter refresh, and finally the
            // history entry, which is saved to storage if it is new.
            showAlbumArt(currentSong);
            showLyrics(currentSong.get("title"));
            updatePlaylistView();
            addToRecentPlayed(currentSong);
        } else {
            Log.d(TAG, "Playlist is empty or currentSongIndex is out of bounds");
        }
    }

    /**
     * 显示专辑封面和背景
     */
    private void showAlbumArt(Map<String, String> song) {
        // The embedded cover is only read when the album-art background mode is on; with it off, a
        // random bundled image is always shown.
        if (imageViewAlbumArt != null) {
            String path = song.get("path");
            Bitmap albumArt = null;
            // 只有当使用专辑封面作为背景时才尝试获取
            if (useAlbumArtAsBackground && path != null && !path.isEmpty()) {
                // 尝试获取专辑封面
                albumArt = getEmbeddedAlbumArt(path);
            }

            // A real cover is used for the pager page, the rotating icon and the blurred
            // background alike.
            if (albumArt != null) {
                // 设置专辑封面
                imageViewAlbumArt.setImageBitmap(albumArt);
                // 更新歌曲icon图标为专辑封面
                if (imageViewSongIcon != null) {
                    imageViewSongIcon.setImageBitmap(albumArt);
                }
                // 如果需要使用专辑封面作为背景，则进行模糊处理
                updateBackground(albumArt);
            } else {
                // 如果没有专辑封面，随机选择一张显示
                int randomAlbumArt = new Random().nextInt(7) + 1;
                // nextInt(7) + 1 gives 1 to 7; getIdentifier returns 0 when no drawable has that
                // name, which falls back to music_yinyue1.
                int resId = getResources().getIdentifier("music_yinyue" + randomAlbumArt, "drawable", getPackageName());
                if (resId == 0) resId = R.drawable.music_yinyue1; // 默认封面
                imageViewAlbumArt.setImageResource(resId);
                // 更新歌曲icon图标为默认封面
                if (imageViewSongIcon != null) {
                    imageViewSongIcon.setImageResource(resId);
                }
                // 如果需要使用专辑封面作为背景，则进行模糊处理
                if (useAlbumArtAsBackground) {
                    // The chosen bundled drawable is decoded so it can be scaled and blurred like
                    // a real cover.
                    updateBackground(BitmapFactory.decodeResource(getResources(), resId));
                } else {
                    // 确保在使用默认背景时也更新背景
                    updateBackgroundWithDefault();
                }
            }
        }
    }

    /**
     * 更新背景（封面或默认图片，取决于设置）
     */
    private void updateBackground(Bitmap bitmap) {
        // Requires album-art mode and a non-null bitmap; otherwise, or if anything throws, the
        // default background is used.
        if (musicPlayerBackground != null) {
            try {
                // 检查是否应该使用专辑封面作为背景
                if (useAlbumArtAsBackground && bitmap != null) {
                    // 按比例缩放位图以填满背景
                    Bitmap scaledBitmap = scaleBitmapToFill(bitmap,
                            musicPlayerBackground.getWidth(),
                            musicPlayerBackground.getHeight());
                    // 进行模糊处理
                    Bitmap blurredBitmap = blurBitmap(scaledBitmap, 25f);
                    // blurBitmap returns null only for a null or recycled input; on a RenderScript
                    // failure it returns its input.
                    if (blurredBitmap != null) {
                        musicPlayerBackground.setBackground(new BitmapDrawable(getResources(), blurredBitmap));
                    } else {
                        // 如果模糊处理失败，使用缩放后的位图
                        musicPlayerBackground.setBackground(new BitmapDrawable(getResources(), scaledBitmap));
                    }
                } else {
                    // 使用默认背景图片
                    updateBackgroundWithDefault();
                }
            } catch (Exception e) {

                Log.e(TAG, "Error applying background, using default image instead", e);
                // 出现异常时，使用默认背景图片作为备用方案
                updateBackgroundWithDefault();
            }
        }
    }

    /**
     * 使用默认图片更新模糊背景
     */
    private void updateBackgroundWithDefault() {
        // Album-art mode off always uses music_yinyue1; mode on picks a random 1 to 7 name by
        // getIdentifier, with music_yinyue1 when the lookup returns 0.
        if (musicPlayerBackground != null) {
            int resId = R.drawable.music_yinyue1;
            if (!useAlbumArtAsBackground) {
                // 不使用专辑封面背景时使用默认图片
                resId = R.drawable.music_yinyue1;
            } else {
                // 否则从图片列表中随机选取
                int randomAlbumArt = new Random().nextInt(7) + 1;
                resId = getResources().getIdentifier("music_yinyue" + randomAlbumArt, "drawable", getPackageName());
                if (resId == 0) resId = R.drawable.music_yinyue1; // 默认背景图
            }
            
            // Decoded from resources, then scaled to the view size and blurred the same way as a
            // real cover.
            Bitmap scaledBitmap = BitmapFactory.decodeResource(getResources(), resId);
            // 按比例缩放位图以填满背景
            scaledBitmap = scaleBitmapToFill(scaledBitmap, musicPlayerBackground.getWidth(), musicPlayerBackground.getHeight());
            
            // 进行模糊处理
            Bitmap blurredBitmap = blurBitmap(scaledBitmap, 25f);
            // A blur failure still leaves the scaled image as the background.
            if (blurredBitmap != null) {
                musicPlayerBackground.setBackground(new BitmapDrawable(getResources(), blurredBitmap));
            } else {
                // 如果模糊处理失败，使用缩放后的位图
                musicPlayerBackground.setBackground(new BitmapDrawable(getResources(), scaledBitmap));
            }
        }
    }

    /**
     * 按比例缩放位图，使其完全覆盖目标尺寸
     *
     * @param source       源位图
     * @param targetWidth  目标宽度
     * @param targetHeight 目标高度
     * @return 调整后的位图
     */
    private Bitmap scaleBitmapToFill(Bitmap source, int targetWidth, int targetHeight) {
        // Returns the input unchanged when there is nothing to scale or the target has no size
        // yet, for example before the first layout pass.
        if (source == null || source.isRecycled() || targetWidth <= 0 || targetHeight <= 0) {
            return source;
        }

        // 计算缩放比例，选择较大的那个以确保图片完全填满目标区域
        float widthRatio = (float) targetWidth / source.getWidth();
        float heightRatio = (float) targetHeight / source.getHeight();
        // Taking the larger ratio makes the result at least as big as the target on both axes.
        // Example: 400x300 into 1080x1920 gives ratios 2.7 and 6.4, so 6.4 is used and the result
        // is 2560x1920.
        float scaleRatio = Math.max(widthRatio, heightRatio);
        // 计算缩放后的尺寸
        int scaledWidth = Math.round(source.getWidth() * scaleRatio);
        int scaledHeight = Math.round(source.getHeight() * scaleRatio);

        // 缩放位图
        return Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
    }

    /**
     * 初始化歌曲图标旋转动画（10秒一圈，无限循环）
     */
    private void initRotateAnimation() {
        // One full turn takes 10 000 ms, repeats forever and uses a linear interpolator for
        // constant speed.
        if (imageViewSongIcon != null) {
            rotateAnimation = ObjectAnimator.ofFloat(imageViewSongIcon, "rotation", 0f, 360f);
            rotateAnimation.setDuration(10000);
            rotateAnimation.setRepeatCount(ObjectAnimator.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
        }
    }

    /**
     * start restarts the rotation from its first frame.
     */
    private void startRotateAnimation() {
        if (rotateAnimation != null) {
            rotateAnimation.start();
        }
    }

    /**
     * Pausing is skipped unless the animation is running, so a pause without a prior start does
     * nothing.
     */
    private void pauseRotateAnimation() {
        if (rotateAnimation != null && rotateAnimation.isRunning()) {
            rotateAnimation.pause();
        }
    }

    /**
     * resume only acts on a paused animation; one that was never started stays still.
     */
    private void resumeRotateAnimation() {
        if (rotateAnimation != null && rotateAnimation.isPaused()) {
            rotateAnimation.resume();
        }
    }

    /**
     * cancel stops the rotation where it is, so the icon's rotation is reset to 0 explicitly.
     */
    private void stopRotateAnimation() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            if (imageViewSongIcon != null) {
                imageViewSongIcon.setRotation(0f);
            }
        }
    }

    /**
     * 执行搜索操作
     */
    private void performSearch() {
        // Whitespace is trimmed; an empty query refreshes the lists instead of searching.
        if (editTextSearch != null) {
            String query = editTextSearch.getText().toString().trim();
            if (!query.isEmpty()) {
                // 过滤播放列表
                filterPlaylist(query);
            } else {
                // 如果搜索框为空，刷新列表显示
                updatePlaylistView();
            }
        }
    }

    /**
     * 根据搜索关键字过滤播放列表
     */
    private void filterPlaylist(String query) {
        // Case-insensitive substring match on title or artist over allAudioFiles. Example: "abc"
        // matches the title "xABCy". Lowercasing uses the default locale.
        Log.d(TAG, "filterPlaylist called with query: " + query);
        List<Map<String, String>> filteredList = new ArrayList<>();
        // 遍历所有音频文件，查找匹配的歌曲
        for (Map<String, String> song : allAudioFiles) {
            String title = song.get("title");
            String artist = song.get("artist");

            if ((title != null && title.toLowerCase().contains(query.toLowerCase())) ||
                    (artist != null && artist.toLowerCase().contains(query.toLowerCase()))) {
                filteredList.add(song);
            }
        }
        Log.d(TAG, "Found " + filteredList.size() + " matching songs");
        // 显示搜索结果的弹窗
        showSearchResultsDialog(filteredList);
    }

    /**
     * 显示搜索结果的弹窗
     */
    private void showSearchResultsDialog(List<Map<String, String>> searchResults) {

        Log.d(TAG, "showSearchResultsDialog called with " + searchResults.size() + " results");

        // No matches shows a plain message dialog; any matches show the detail dialog for the
        // first result only.
        if (searchResults.isEmpty()) {
            // 如果没有搜索结果，显示提示信息
            new CustomDialog(this)
                    .setTitle("搜索结果")
                    .setMessage("未找到匹配的歌曲")
                    .setPositiveButton("确定", null)
                    .show();
        } else {
            // 显示第一首匹配歌曲的详情
            showSongDetailDialog(searchResults.get(0), searchResults);
            return;
        }
    }

    /**
     * 显示歌曲详情弹窗
     */
    private void showSongDetailDialog(Map<String, String> song, List<Map<String, String>> songList) {
        // The dialog's local views share names with fields (imageViewAlbumArt, textViewArtist);
        // the locals shadow them, so these writes only affect the dialog.
        Log.d(TAG, "showSongDetailDialog called for song: " + song.get("title"));
        
        // 创建自定义弹窗
        CustomDialog dialog = new CustomDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.music_dialog_song_detail, null);
        dialog.setView(dialogView);
        
        // 获取对话框中的视图组件
        ImageView imageViewAlbumArt = dialogView.findViewById(R.id.imageViewAlbumArt);
        TextView textViewSongTitle = dialogView.findViewById(R.id.textViewSongTitle);
        TextView textViewArtist = dialogView.findViewById(R.id.textViewArtist);
        TextView textViewPath = dialogView.findViewById(R.id.textViewPath);
        Button buttonPlay = dialogView.findViewById(R.id.buttonPlay);
        Button buttonAddToFavorite = dialogView.findViewById(R.id.buttonAddToFavorite);
        ImageButton buttonClose = dialogView.findViewById(R.id.buttonClose);
        
        // 设置歌曲信息
        textViewSongTitle.setText(song.get("title"));
        textViewArtist.setText(song.get("artist"));
        textViewPath.setText(song.get("path"));
        
        // 尝试获取专辑封面，如果没有则使用默认封面
        Bitmap albumArt = null;
        // Cover lookup reads the file's embedded picture directly; entries with no path get a
        // random bundled image.
        String path = song.get("path");
        if (path != null && !path.isEmpty()) {
            albumArt = getEmbeddedAlbumArt(path);
        }
        
        if (albumArt != null) {
            imageViewAlbumArt.setImageBitmap(albumArt);
        } else {
            // 随机选择一张默认封面
            int randomAlbumArt = new Random().nextInt(7) + 1;
            int resId = getResources().getIdentifier("music_yinyue" + randomAlbumArt, "drawable", getPackageName());
            if (resId == 0) resId = R.drawable.music_yinyue1; // 默认封面
            imageViewAlbumArt.setImageResource(resId);
        }
        
        // 设置按钮点击事件
        buttonPlay.setOnClickListener(v -> {
            // 播放该歌曲
            playSelectedSong(song);
            // 关闭弹窗
            dialog.dismiss();
        });
        
        // Adding to favorites leaves the dialog open; duplicates are refused with a toast.
        buttonAddToFavorite.setOnClickListener(v -> {
            // 添加到我喜欢列表
            addToFavorites(song);
        });
        
        // Closing dismisses without playing.
        buttonClose.setOnClickListener(v -> {
            // 关闭弹窗
            dialog.dismiss();
        });
        
        dialog.show();
    }
    
    /**
     * 播放选中的歌曲
     */
    private void playSelectedSong(Map<String, String> song) {
        // 找到歌曲在播放列表中的位置
        int songIndex = -1;
        // Matches by title and artist and takes the first hit, so two entries with the same pair
        // always resolve to the earlier one.
        for (int i = 0; i < playlist.size(); i++) {
            Map<String, String> playlistSong = playlist.get(i);
            if (Objects.equals(playlistSong.get("title"), song.get("title")) && 
                Objects.equals(playlistSong.get("artist"), song.get("artist"))) {
                songIndex = i;
                break;
            }
        }
        
        if (songIndex != -1) {
            currentSongIndex = songIndex;
            showCurrentSongInfo();
            // 开始播放
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    // A playing player is stopped first; prepareMediaPlayer then resets it before
                    // loading the new path.
                    mediaPlayer.stop();
                }
                prepareMediaPlayer();
            }
        } else {
            Toast.makeText(this, "无法播放该歌曲", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Truncates rather than rounds: 10 dp at density 2.75 is 27.5, which becomes 27.
     */
    private int dpToPx(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * 对位图进行模糊处理
     *
     * @param bitmap 原始位图
     * @param radius 模糊半径（0-25）
     * @return 模糊处理后的位图
     */
    // 使用RenderScript进行位图模糊处理
    private Bitmap blurBitmap(Bitmap bitmap, float radius) {
        // Downscales to 20 % before blurring, so a radius of 25 covers a wider area of the
        // original image and the work is smaller.
        try {
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }

            // 限制模糊半径范围（0-25）
            radius = Math.max(0f, Math.min(radius, 25f));

            // 先缩小位图再模糊
            float scaleFactor = 0.2f; // 缩小到原始大小的20%
            // Example: 1080x1920 becomes 216x384; max(1, ...) keeps a tiny input such as 2 px wide
            // at 1 px instead of 0.
            int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scaleFactor));
            int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scaleFactor));
            Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
            Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

            // 使用RenderScript进行模糊处理
            RenderScript rs = RenderScript.create(this);
            // U8_4 is a four-channel, 8-bit-per-channel element, the layout of an ARGB_8888
            // bitmap.
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

            // 设置模糊半径并执行模糊处理
            theIntrinsic.setRadius(radius);
            theIntrinsic.setInput(tmpIn);
            // The blur reads tmpIn and writes tmpOut; copyTo then moves the result into
            // outputBitmap's pixels.
            theIntrinsic.forEach(tmpOut);

            // 将结果复制到输出位图
            tmpOut.copyTo(outputBitmap);

            // 清理资源
            rs.destroy();
            // The RenderScript context and both allocations are destroyed on the success path
            // before the result is returned.
            tmpIn.destroy();
            tmpOut.destroy();

            return outputBitmap;
        } catch (Exception e) {
            // On failure the original bitmap is returned, so callers still get an image to draw.
            Log.e(TAG, "Error blurring bitmap, returning original", e);
            // 如果模糊处理失败，返回原始位图
            return bitmap;
        }
    }

    /**
     * 尝试获取歌曲的专辑封面
     *
     * @param path 音频文件路径
     * @return 专辑封面位图，如果无法获取则返回null
     */
    private Bitmap getEmbeddedAlbumArt(String path) {
        // Reads the picture embedded in the audio file at the given path; an unreadable path or
        // decode failure is logged and yields null.
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Null when the file has no embedded picture.
            byte[] art = retriever.getEmbeddedPicture();
            if (art != null) {
                bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving album art from media store", e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing retriever", e);
            }
        }
        return bitmap;
    }

    /**
     * Assigned in setupViewPager, so it stays null when the pager is missing and showLyrics then
     * does nothing.
     */
    private TextView textViewLyrics; // 歌词文本视图

    /**
     * 显示歌曲歌词
     */
    private void showLyrics(String songTitle) {
        // Looks up lyrics by exact title; a null or unknown title keeps the "暂无歌词" text.
        if (textViewLyrics != null) {
            String lyrics = "暂无歌词";

            // 检查是否有对应歌曲的歌词
            if (sampleLyrics.containsKey(songTitle)) {
                lyrics = sampleLyrics.get(songTitle);
            }

            textViewLyrics.setText(lyrics);
        }
    }

    @Override
    public void onClick(View v) {
        // Play/pause, previous, next and search all need storage read access; without it the tap
        // only runs the permission request and scan. Back is never gated.
        int id = v.getId();
        if (id == R.id.buttonPlayPause) {
            // 播放/暂停按钮点击事件
            // 检查存储读取权限
            if (!XXPermissions.isGranted(this, LConstant.getStoreReadPermission())) {
                checkPermissionsAndScanMusic();
            } else {
                playPauseMusic();
            }
        } else if (id == R.id.buttonPrevious) {
            // 上一首按钮点击事件
            // 检查存储读取权限
            if (!XXPermissions.isGranted(this, LConstant.getStoreReadPermission())) {
                checkPermissionsAndScanMusic();
            } else {
                playPreviousSong();
            }
        } else if (id == R.id.buttonNext) {
            // 下一首按钮点击事件
            // 检查存储读取权限
            if (!XXPermissions.isGranted(this, LConstant.getStoreReadPermission())) {
                checkPermissionsAndScanMusic();
            } else {
                playNextSong();
            }
        } else if (id == R.id.buttonBack) {
            // 返回按钮点击事件
            onBackPressed();
        } else if (id == R.id.buttonSearch) {
            // 搜索按钮点击事件
            // 检查存储读取权限
            if (!XXPermissions.isGranted(this, LConstant.getStoreReadPermission())) {
                checkPermissionsAndScanMusic();
            } else {
                performSearch();
            }
        }
        // 注意：buttonToggleAlbumArt已在initViews中设置点击监听器
    }

    /**
     * 播放或暂停音乐：控制动画和按钮状态
     */
    private void playPauseMusic() {
        // Pausing switches the icon to play and pauses rotation; starting prepares instead when the
        // player is fresh (position 0) or a track change was deferred via needPrepareMediaPlayer,
        // and the prepared callback then starts playback.
        // Any exception is logged and shown in a toast.
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    if (buttonPlayPause != null) {
                        // 更新按钮为播放图标
                        buttonPlayPause.setImageResource(android.R.drawable.ic_media_play);
                    }
                    // 暂停旋转动画
                    pauseRotateAnimation();
                } else {
                    // 检查播放列表是否为空
                    if (playlist.isEmpty()) {
                        // An empty list shows a toast and returns without touching the player.
                        Toast.makeText(this, "播放列表为空", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // 检查MediaPlayer是否为新状态或需要重新准备
                        if (!mediaPlayer.isPlaying() && (mediaPlayer.getCurrentPosition() == 0 || needPrepareMediaPlayer)) {
                            // 首次播放或切换歌曲后，需要准备MediaPlayer
                            prepareMediaPlayer();
                            // The flag is cleared once preparation has been requested, so the next
                            // resume does not reload the track.
                            needPrepareMediaPlayer = false;
                        } else {
                            mediaPlayer.start();
                        }
                        if (buttonPlayPause != null) {
                            // 更新按钮为暂停图标
                            buttonPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                        }
                        // 恢复旋转动画
                        resumeRotateAnimation();
                        // 启动进度更新
                        updateProgress();
                    }
                }
            } else {
                // 如果MediaPlayer未初始化，先初始化
                initMediaPlayer();
                // Recreates the player when it was null; prepareMediaPlayer itself also calls
                // initMediaPlayer when needed. The prepared callback starts playback.
                prepareMediaPlayer();
                if (buttonPlayPause != null) {
                    // 更新按钮为暂停图标
                    buttonPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                }
                // 开始旋转动画
                startRotateAnimation();
                // 启动进度更新
                updateProgress();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error playing/pausing music", e);

            Toast.makeText(this, "播放/暂停音乐时出错: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 准备MediaPlayer进行播放
     */
    private void prepareMediaPlayer() {
        // Sequence is reset, setDataSource, prepareAsync; playback starts only in the prepared
        // callback. The listener is set after prepareAsync, which works because preparation
        // completes asynchronously and reports back later through the main thread.
        try {
            if (mediaPlayer == null) {
                initMediaPlayer();
            }
            if (!playlist.isEmpty() && currentSongIndex < playlist.size()) {
                Map<String, String> currentSong = playlist.get(currentSongIndex);
                String path = currentSong.get("path");

                if (path != null && !path.isEmpty()) {
                    // 重置媒体播放器
                    mediaPlayer.reset();
                    // 设置数据源
                    mediaPlayer.setDataSource(path);

                    // 准备播放
                    mediaPlayer.prepareAsync();
                    // 设置准备完成监听器
                    mediaPlayer.setOnPreparedListener(mp -> {
                        // 初始化均衡器（在获取到音频session id后）
                        if (equalizerUtils == null) {
                            // Created only on the first successful prepare, bound to the audio
                            // session id at that moment; the equalizer button refuses until then.
                            equalizerUtils = new EqualizerUtils(mediaPlayer.getAudioSessionId());
                        }
                        int duration = mediaPlayer.getDuration();

                        // 更新总时间
                        if (textViewTotalTime != null) {
                            // Duration is in milliseconds, formatted as MM:SS.
                            textViewTotalTime.setText(formatTime(duration));
                        }

                        if (seekBarProgress != null) {
                            // Progress units become milliseconds, the same units seekTo expects in
                            // onProgressChanged.
                            seekBarProgress.setMax(duration);
                        }

                        // 准备好后开始播放
                        mediaPlayer.start();
                        // From here, playback, rotation and the one-second poller all start
                        // together once the track is ready.
                        buttonPlayPause.setImageResource(android.R.drawable.ic_media_pause);

                        // 开始旋转动画
                        startRotateAnimation();

                        // 启动进度更新
                        updateProgress();
                        // 重置进度条状态
                        resetProgressBar();
                    });
                } else {
                    // 如果音乐文件路径为空，提示无法播放，不再尝试播放其他歌曲
                    Toast.makeText(this, "示例歌曲无法播放", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error preparing media player", e);
            Toast.makeText(this, "准备播放器时出错: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 跳转到播放列表中的上一首歌曲
     */
    private void playPreviousSong() {
        // 检查播放列表是否为空
        if (!playlist.isEmpty()) {
            // Wraps from the first entry to the last: with five entries, index 0 becomes 4.
            currentSongIndex--;
            if (currentSongIndex < 0) {
                currentSongIndex = playlist.size() - 1;
            }
            showCurrentSongInfo();
            // A playing player loads the new entry at once; a paused or stopped one only sets
            // needPrepareMediaPlayer, so the next play press loads it.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                prepareMediaPlayer();
            } else if (mediaPlayer != null) {
                needPrepareMediaPlayer = true;
            }
        }
    }

    /**
     * 跳转到播放列表中的下一首歌曲
     */
    private void playNextSong() {
        // 检查播放列表是否为空
        if (!playlist.isEmpty()) {
            // Wraps from the last entry to the first: with five entries, index 4 becomes 0.
            currentSongIndex++;
            if (currentSongIndex >= playlist.size()) {
                currentSongIndex = 0;
            }
            showCurrentSongInfo();
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Same split as playPreviousSong: immediate reload while playing, deferred reload
                // otherwise.
                prepareMediaPlayer();
            } else if (mediaPlayer != null) {
                needPrepareMediaPlayer = true;
            }
        }
    }

    /**
     * 处理SeekBar变化（进度或音量）
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Track progress seeks only on user drags, so the poller's own setProgress calls never
        // seek. The volume bar reacts to both user and programmatic changes, so toggleMute's
        // setProgress also writes the stream volume.
        int id = seekBar.getId();
        if (id == R.id.seekBarProgress && fromUser) {
            // 进度条拖动事件
            if (mediaPlayer != null) {
                // 跳转到指定位置
                mediaPlayer.seekTo(progress);
            }
        } else if (id == R.id.seekBarVolume) {
            // 音量条拖动事件
            if (audioManager != null) {
                // 设置音乐音量
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                // Flag 0 means no system volume panel is shown.
                currentVolume = progress;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // 用户开始拖动进度条时的事件处理
        int id = seekBar.getId();
        // Stops the poller while dragging so it does not pull the thumb back to the playing
        // position.
        if (id == R.id.seekBarProgress) {
            // 停止进度更新
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // 用户停止拖动进度条时的事件处理
        int id = seekBar.getId();

        // Releasing the thumb restarts the poller immediately through updateProgress.
        if (id == R.id.seekBarProgress) {
            // 重新启动进度更新
            updateProgress();
        }
    }

    /**
     * 定期更新SeekBar进度并格式化时间显示
     */
    private void updateProgress() {
        // 初始化运行任务
        if (progressRunnable == null) {
            // The runnable reposts itself every 1000 ms whether or not audio is playing and only
            // updates the bar and time while playing. An exception skips the repost and ends
            // polling until updateProgress is called again; removeCallbacks then post keeps a
            // single instance queued.
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            int currentPosition = mediaPlayer.getCurrentPosition();
                            // 更新进度条
                            if (seekBarProgress != null) {
                                seekBarProgress.setProgress(currentPosition);
                            }
                            if (textViewCurrentTime != null) {
                                // 更新当前时间显示
                                textViewCurrentTime.setText(formatTime(currentPosition));
                            }
                        }
                        // 每秒更新一次
                        progressHandler.postDelayed(this, 1000);
                    } catch (Exception e) {
                        // The repost comes before this catch, so a failure stops the poll loop.
                        Log.e(TAG, "Error updating progress", e);
                    }
                }
            };
        }
        // 停止之前的更新
        progressHandler.removeCallbacks(progressRunnable);
        // 开始新的更新
        progressHandler.post(progressRunnable);
    }

    /**
     * 将毫秒时间格式化为MM:SS
     */
    private String formatTime(int milliseconds) {
        // 将毫秒转换为秒
        int seconds = milliseconds / 1000;
        // 计算分钟
        int minutes = seconds / 60;
        // 计算剩余秒数
        seconds = seconds % 60;
        // Example: 225 000 ms is 225 s, giving 3 min 45 s and "03:45"; 6 000 000 ms gives
        // "100:00", since minutes are not capped.
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * 重置进度条和时间显示到初始状态
     */
    private void resetProgressBar() {
        // Puts the bar and time back to 0 and "00:00" after a new track has started.
        if (seekBarProgress != null) {
            // 重置进度条到0
            seekBarProgress.setProgress(0);
        }
        if (textViewCurrentTime != null) {
            // 重置当前时间为00:00
            textViewCurrentTime.setText("00:00");
        }
    }

    /**
     * Moves to the next entry through playNextSong. The finished player is no longer playing, so
     * playNextSong only sets needPrepareMediaPlayer, and the next entry is loaded here at once.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // 音乐播放完成时自动播放下一首
        playNextSong();
        if (needPrepareMediaPlayer) {
            needPrepareMediaPlayer = false;
            prepareMediaPlayer();
        }
    }

    /**
     * 显示播放模式选择对话框
     */
    private void showPlayModeDialog() {
        // The three labels are indexed 0 to 2, and the click handler's switch uses the same
        // indices.
        String[] modes = {
                "顺序播放",
                "随机播放",
                "单曲循环"
        };

        // 创建自定义弹窗
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle("播放模式");

        // 创建内容视图
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Utils.dp2Px(this, 20);
        layout.setLayoutParams(lp);

        // 为每个播放模式创建点击项
        for (int i = 0; i < modes.length; i++) {
            TextView tv = new TextView(this);
            tv.setText(modes[i]);
            // Padding values are raw pixels, not dp.
            tv.setPadding(40, 16, 24, 16);
            tv.setTextSize(16);

            // Copied into a final local so each lambda keeps its own index instead of the loop
            // variable.
            final int index = i;
            tv.setOnClickListener(v -> {
                switch (index) {
                    case 0:
                        Toast.makeText(this, "设置为顺序播放", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(this, "设置为随机播放", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(this, "设置为单曲循环", Toast.LENGTH_SHORT).show();
                        break;
                }
                // Any choice closes the dialog after its toast.
                dialog.dismiss();
            });

            layout.addView(tv);
        }

        dialog.setView(layout);
        // The positive button also just dismisses.
        dialog.setPositiveButton("关闭", (dialogInterface, which) -> dialog.dismiss());

        dialog.show();
    }

    /**
     * 显示均衡器设置对话框
     */
    private void showEqualizerDialog() {
        // 检查均衡器是否已初始化
        if (equalizerUtils != null) {
            // equalizerUtils is created in the first prepared callback, so before any track has
            // been prepared this shows a hint instead.
            equalizerUtils.showEqualizerDialog(this);
        } else {
            Toast.makeText(this, "请先播放一首歌曲再使用均衡器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 添加歌曲到播放历史
     */
    private void addToRecentPlayed(Map<String, String> song) {
        // 检查播放历史中是否已存在该歌曲，避免重复添加
        boolean exists = false;
        // An entry counts as already present when title and artist both match; an existing entry
        // is not moved to the front.
        for (Map<String, String> recentSong : recentPlayedSongs) {
            if (Objects.equals(recentSong.get("title"), song.get("title")) &&
                    Objects.equals(recentSong.get("artist"), song.get("artist"))) {
                exists = true;
                break;
            }
        }

        // 如果不存在，添加到播放历史
        if (!exists) {
            // A copy goes to the front, so later edits to the playlist map do not change the
            // stored history.
            recentPlayedSongs.add(0, new HashMap<>(song)); // 添加到列表开头
            // 限制播放历史数量为10首
            if (recentPlayedSongs.size() > 10) {
                // Caps history at 10: the 11th insert drops the oldest entry at the end.
                recentPlayedSongs.remove(recentPlayedSongs.size() - 1);
            }
            // 通知适配器更新数据
            if (recentPlayedAdapter != null) {
                recentPlayedAdapter.notifyDataSetChanged();
            }
            // 保存到持久化存储
            StorageUtils.saveRecentPlayedSongs(this, recentPlayedSongs);
        }
    }

    /**
     * 添加歌曲到我喜欢
     */
    private void addToFavorites(Map<String, String> song) {
        // 检查我喜欢中是否已存在该歌曲，避免重复添加
        boolean exists = false;
        // Same title-and-artist duplicate rule as the history; new favorites are appended at the
        // end.
        for (Map<String, String> favoriteSong : favoriteSongs) {
            if (Objects.equals(favoriteSong.get("title"), song.get("title")) &&
                    Objects.equals(favoriteSong.get("artist"), song.get("artist"))) {
                exists = true;
                break;
            }
        }
        // 如果不存在，添加到我喜欢
        if (!exists) {
            // A copy is stored so removing or rescanning playlist entries leaves favorites intact.
            favoriteSongs.add(new HashMap<>(song));
            // 通知适配器更新数据
            if (favoriteAdapter != null) {
                favoriteAdapter.notifyDataSetChanged();
            }
            // 保存到持久化存储
            StorageUtils.saveFavoriteSongs(this, favoriteSongs);
            // 显示提示
            Toast.makeText(this, "已添加到我喜欢", Toast.LENGTH_SHORT).show();
        } else {
            // 显示已存在提示
            Toast.makeText(this, "歌曲已在我的喜欢列表中", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 从我喜欢中移除歌曲
     */
    private void removeFromFavorites(int position) {
        // Out-of-range positions are ignored without a toast or a save.
        if (position >= 0 && position < favoriteSongs.size()) {
            // 移除指定位置的歌曲
            favoriteSongs.remove(position);
            // 通知适配器更新数据
            if (favoriteAdapter != null) {
                favoriteAdapter.notifyDataSetChanged();
            }
            // 保存到持久化存储
            StorageUtils.saveFavoriteSongs(this, favoriteSongs);
            // 显示提示
            Toast.makeText(this, "已从我的喜欢中移除", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 从列表中播放指定歌曲
     *
     * @param song 要播放的歌曲
     * @param list 歌曲所在的列表
     */
    private void playSongFromList(Map<String, String> song, List<Map<String, String>> list) {
        // 找到歌曲在指定列表中的位置
        int songIndex = list.indexOf(song);
        // indexOf uses Map.equals, so any map with identical contents matches. For lists other
        // than playlist, the position is thrown away and the entry is searched again in playlist
        // by title and artist, first match wins; an entry not in the given list plays nothing.
        if (songIndex != -1 && list != playlist) {
            // 其他列表中的位置与播放列表不对应，按标题和艺术家在播放列表中查找
            songIndex = -1;
            for (int i = 0; i < playlist.size(); i++) {
                Map<String, String> playlistSong = playlist.get(i);
                if (Objects.equals(playlistSong.get("title"), song.get("title")) &&
                        Objects.equals(playlistSong.get("artist"), song.get("artist"))) {
                    songIndex = i;
                    break;
                }
            }
        }
        if (songIndex != -1) {
            // 更新当前播放索引
            currentSongIndex = songIndex;
            // 显示歌曲信息
            showCurrentSongInfo();
            // 播放音乐
            if (mediaPlayer != null) {
                // 停止当前播放
                if (mediaPlayer.isPlaying()) {
                    // Stops a playing track before prepareMediaPlayer resets the player for the
                    // new path.
                    mediaPlayer.stop();
                }
                // 准备播放新歌曲
                prepareMediaPlayer();
            }
        }
    }


    /**
     * 更新所有列表的适配器
     */
    private void updateAllListAdapters() {
        // 更新播放历史适配器
        if (recentPlayedAdapter != null) {
            // Each adapter is bound to its list object, so notifying is enough after in-place
            // changes.
            recentPlayedAdapter.notifyDataSetChanged();
        }

        // 更新所有音乐适配器
        if (allAudioAdapter != null) {
            allAudioAdapter.notifyDataSetChanged();
        }

        // 更新我喜欢适配器
        if (favoriteAdapter != null) {
            favoriteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 收起专辑封面并将指定容器设为主容器
     *
     * @param containerIndex 容器索引（0: 播放历史, 1: 所有音乐, 2: 我喜欢）
     */
    private void expandContainer(int containerIndex) {
        // 如果专辑封面当前是打开的，先关闭它
        if (isAlbumArtVisible) {
            // Expanding a list first hides the cover pager if it is showing, giving the lists more
            // room.
            toggleAlbumArtVisibility();
        }
        setCurrentContainerAsMain(containerIndex);
    }

    private void setCurrentContainerAsMain(int containerIndex) {
    }

    private void switchToPreviousContainer() {
    }

    private void switchToNextContainer() {
    }

    /**
     * 切换专辑封面的显示/隐藏状态
     */
    private void toggleAlbumArtVisibility() {
        // Does nothing unless both the pager and the toggle button exist; GONE removes the pager
        // from layout rather than just hiding it.
        if (viewPagerAlbumLyrics != null && buttonToggleAlbumArt != null) {
            isAlbumArtVisible = !isAlbumArtVisible;

            if (isAlbumArtVisible) {
                // 显示专辑信息
                viewPagerAlbumLyrics.setVisibility(View.VISIBLE);
                // The icon and description always show the action the next tap will perform.
                buttonToggleAlbumArt.setImageResource(R.drawable.music_ic_expand_less);
                buttonToggleAlbumArt.setContentDescription("收起专辑封面");

            } else {
                // 隐藏专辑信息
                viewPagerAlbumLyrics.setVisibility(View.GONE);
                buttonToggleAlbumArt.setImageResource(R.drawable.music_ic_expand_more);
                buttonToggleAlbumArt.setContentDescription("展开专辑封面");

            }
        }
    }

    /**
     * 切换背景模式（专辑封面或默认背景）
     *
     * @param useAlbumArt true表示使用专辑封面作为背景，false表示使用默认背景
     */
    private void toggleBackgroundMode(boolean useAlbumArt) {
        // The new mode is stored before re-rendering, so showAlbumArt reads the updated flag.
        useAlbumArtAsBackground = useAlbumArt;

        // 保存设置到SharedPreferences
        savePreferences();

        // 重新加载当前歌曲以应用新的背景设置
        if (!playlist.isEmpty() && currentSongIndex < playlist.size()) {
            Map<String, String> currentSong = playlist.get(currentSongIndex);
            // Re-renders the current entry's cover and background under the new mode; with an
            // empty list, the background stays as it is.
            showAlbumArt(currentSong);
        }
    }

    /**
     * 通过翻转switchBackgroundToggle的状态切换背景模式
     */
    private void toggleBackgroundMode() {
        // Flipping the switch triggers its listener, which calls the boolean overload and saves
        // the setting.
        if (switchBackgroundToggle != null) {
            switchBackgroundToggle.setChecked(!switchBackgroundToggle.isChecked());
        }
    }

    /**
     * 刷新播放列表
     */
    public void onRefresh() {
        // Rescans on demand without checking storage permission first.
        Toast.makeText(this, "正在刷新音乐列表...", Toast.LENGTH_SHORT).show();
        // 重新扫描音乐文件
        scanMusicFiles();
    }

    /**
     * 扫描完成后的回调
     */
    private void onScanCompleted() {
        Log.d(TAG, "onScanCompleted called");
    }

    /**
     * 切换静音状态
     */
    private void toggleMute() {
        // Muting saves the current stream volume and sets it to 0; unmuting restores the saved
        // value. Example: volume 8 mutes to 0 and unmutes back to 8. A volume drag while muted
        // does not clear isMuted, so unmute still restores the saved value.
        if (audioManager != null) {
            if (!isMuted) {
                // 静音
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                isMuted = true;
                // 更新按钮图标
                ImageButton buttonMute = findViewById(R.id.buttonMute);
                if (buttonMute != null) {
                    // Both branches look the button up again by id, since no field keeps it.
                    buttonMute.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
                }
            } else {
                // 取消静音
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                isMuted = false;
                // 更新按钮图标
                ImageButton buttonMute = findViewById(R.id.buttonMute);
                if (buttonMute != null) {
                    buttonMute.setImageResource(android.R.drawable.ic_lock_silent_mode);
                }
            }
            // 更新音量滑块位置
            if (seekBarVolume != null) {
                // setProgress also fires onProgressChanged, which writes the same volume again and
                // updates currentVolume.
                seekBarVolume.setProgress(isMuted ? 0 : savedVolume);
            }
        }
    }

    /**
     * 清理资源：释放MediaPlayer并保存持久化数据
     */
    @Override
    protected void onDestroy() {
        // Saves both lists, releases the player, removes the progress callback, releases the
        // equalizer, cancels the timer and stops the cover rotation.
        super.onDestroy();
        // 保存播放历史和我喜欢数据
        StorageUtils.saveRecentPlayedSongs(this, recentPlayedSongs);
        StorageUtils.saveFavoriteSongs(this, favoriteSongs);
        // 释放媒体播放器
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Nulling the field after release keeps later checks from using a released player.
            mediaPlayer = null;
        }
        // 停止进度更新
        if (progressHandler != null && progressRunnable != null) {
            // progressRunnable is null if playback never started, so the check avoids an
            // unnecessary removeCallbacks call.
            progressHandler.removeCallbacks(progressRunnable);
        }
        // 释放均衡器
        if (equalizerUtils != null) {
            equalizerUtils.release();
        }
        // 取消睡眠定时器
        if (sleepTimer != null) {
            sleepTimer.cancel();
        }
        // 停止旋转动画
        stopRotateAnimation();
    }


    /**
     * Activity恢复时重新启动滚动效果
     */
    @Override
    protected void onResume() {
        // Runs on every return to the foreground, including the first one after onCreate, so the
        // title scroll starts once the view can be measured.
        super.onResume();
        // 确保歌曲名称滚动效果正常工作
        if (textViewSongName != null) {
            forceSongNameScroll();
        }
    }

}
