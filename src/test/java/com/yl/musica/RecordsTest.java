/*
 * Robolectric tests with native graphics for the launcher's check-in header and barrage, photo and
 * video capture, the timeline, the record detail screen and the video player. Records are seeded
 * through StorageUtil. The screens react to the local broadcasts UPDATE_BARRAGE, UPDATE_TIMELINE
 * and REFRESH_BARRAGE_SETTINGS, which are delivered only after the main looper is idled. Barrage
 * items are read through reflection on the private fields "barrageItems", "x" and "y", so renaming
 * those fields breaks the barrage test. Files are created in the app's files and external pictures
 * and movies folders so that saving and deleting can be checked on disk.
 */
package com.yl.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;
import com.yl.musica.customview.DakaView;
import com.yl.musica.model.DailyRecord;
import com.yl.musica.utils.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Daily records: barrage header, capture, timeline, record detail and video player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Saves one record with a fixed mood and note and returns the StorageUtil it used, so callers
     * can read the records back.
     */
    private StorageUtil save(String project, String date, String path) {
        StorageUtil storage = new StorageUtil(app);
        DailyRecord record = new DailyRecord(date, path, "开心", "note", 1L, "");
        record.setProjectName(project);
        storage.saveRecord(record);
        return storage;
    }

    /**
     * Opens the capture chooser and taps one option: 0 must be labelled "拍照" and 1 "录像". It
     * returns the camera intent that was started for a result. The options are the first child of
     * the dialog's content frame.
     */
    private Intent capture(CaptureActivity activity, int option) {
        activity.findViewById(R.id.buttonCaptureBottom).performClick();
        ViewGroup options = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(option == 0 ? "拍照" : "录像", ((TextView) options.getChildAt(option)).getText().toString());
        options.getChildAt(option).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void dakaViewShowsProgressRefreshesAndOpensScreens() throws Exception {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        TextView progress = activity.findViewById(R.id.textViewProgress);
        // With no records the header shows 0 of 30 days for the default project named in the
        // title.
        assertEquals("已完成 0/30 天", progress.getText().toString());
        assertEquals("30天自拍挑战", ((TextView) activity.findViewById(R.id.textViewBarrageTitle)).getText().toString());
        save("30天自拍挑战", "2026-01-01", "/none/a.jpg");
        save("30天自拍挑战", "2026-01-01", "/none/b.jpg");
        save("其他", "2026-01-02", "/none/c.jpg");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("UPDATE_BARRAGE"));
        ShadowLooper.idleMainLooper();
        // Two records on the same date count as 2 here, and the other project's record is not
        // counted.
        assertEquals("已完成 2/30 天", progress.getText().toString());

        // The add button passes the header's project to capture.
        activity.findViewById(R.id.buttonAdd).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals("30天自拍挑战", capture.getStringExtra("project_name"));
        activity.findViewById(R.id.buttonTimeline).performClick();
        assertEquals(TimelineActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        BarrageView barrage = activity.findViewById(R.id.barrageView);
        // Stopped so that the items hold still while taps search for one.
        barrage.stop();
        // Uses the taller of the view and the display in case the view has no laid-out height.
        int height = Math.max(barrage.getHeight(), app.getResources().getDisplayMetrics().heightPixels);
        // Taps a grid of x from -1200 to -200 in 200 px steps and y every 40 px, stopping as soon
        // as a tap has opened the record detail dialog.
        for (int x = -1200; x <= -200 && !(ShadowDialog.getLatestDialog() instanceof RecordDetailDialog); x += 200) {
            for (int y = 0; y <= height; y += 40) {
                barrage.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
            }
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof RecordDetailDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // items that cross the screen come back inside the chosen bottom band
        app.getSharedPreferences("barrage_settings", Context.MODE_PRIVATE).edit().putString("barrage_position", "下半部分").apply();
        for (int day = 3; day <= 6; day++) {
            save("30天自拍挑战", "2026-01-0" + day, "/none/" + day + ".jpg");
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("UPDATE_BARRAGE"));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("REFRESH_BARRAGE_SETTINGS"));
        ShadowLooper.idleMainLooper();
        // Each item's starting x is noted so that any later drop can be seen.
        List<?> items = ReflectionHelpers.getField(barrage, "barrageItems");
        float[] lastX = new float[items.size()];
        boolean[] wrapped = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            lastX[i] = ReflectionHelpers.getField(items.get(i), "x");
        }
        barrage.start();
        int done = 0;
        // At most 1000 ticks of 20 ms, about 20 s. Items move toward larger x, so an x smaller
        // than the last read marks a wrap back to the start, and the loop ends once every item has
        // wrapped.
        for (int tick = 0; tick < 1000 && done < items.size(); tick++) {
            Thread.sleep(20);
            done = 0;
            for (int i = 0; i < items.size(); i++) {
                float x = ReflectionHelpers.getField(items.get(i), "x");
                wrapped[i] |= x < lastX[i];
                lastX[i] = x;
                done += wrapped[i] ? 1 : 0;
            }
        }
        barrage.stop();
        assertEquals(items.size(), done);
        // Falls back to the display height when the view has not been laid out.
        int shown = barrage.getHeight() > 0 ? barrage.getHeight() : height;
        for (Object item : items) {
            float y = ReflectionHelpers.getField(item, "y");
            // the band ends one default 80 px image above the bottom
            assertTrue(y >= shown / 2 && y <= shown - 80);
        }

        // a check-in view taken off the screen no longer follows record changes
        View daka = progress;
        // Walks up from the progress text to its DakaView.
        while (!(daka instanceof DakaView)) {
            daka = (View) daka.getParent();
        }
        ((ViewGroup) daka.getParent()).removeView(daka);
        save("30天自拍挑战", "2026-01-07", "/none/7.jpg");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("UPDATE_BARRAGE"));
        ShadowLooper.idleMainLooper();
        // Still 6 after a seventh record, because the removed header no longer reloads.
        assertEquals("已完成 6/30 天", progress.getText().toString());
    }

    @Test
    public void captureSavesPhotoRecordAndBroadcasts() throws Exception {
        // Camera and video permission, plus resolvers for both camera actions, so capture starts
        // the camera directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_VIDEO);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(app, CaptureActivity.class).putExtra("project_name", "跑步")).setup().get();
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        // One receiver counts both actions that a save sends.
        IntentFilter filter = new IntentFilter("UPDATE_BARRAGE");
        filter.addAction("UPDATE_TIMELINE");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        activity.findViewById(R.id.buttonSave).performClick();
        // Saving before any shot only toasts.
        assertEquals("请先拍摄照片", ShadowToast.getTextOfLatestToast());

        Intent shot = capture(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        assertNotNull(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File[] created = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, created.length);
        // The output file is made in the pictures folder before the camera returns, named
        // "photo_…", and nothing has been broadcast yet.
        assertTrue(created[0].getName().startsWith("photo_") && received.isEmpty());

        // A real 40×30 JPEG is written into the file, so the saved photo can be decoded and
        // hashed.
        try (FileOutputStream out = new FileOutputStream(created[0])) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, new Intent());
        // a video cancelled in the camera leaves the photo to be saved
        shadowOf(activity).receiveResult(capture(activity, 1), Activity.RESULT_CANCELED, null);
        ((EditText) activity.findViewById(R.id.editTextNote)).setText("今天");
        activity.findViewById(R.id.buttonSave).performClick();
        ShadowLooper.idleMainLooper();
        // a later start keeps the saved photo
        DailyRecord record = new StorageUtil(app).getAllRecordsList().get(0);
        // One photo and no video file remain, so the cancelled video left no file behind.
        assertEquals(1, app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
        assertEquals(0, app.getExternalFilesDir(Environment.DIRECTORY_MOVIES).list().length);
        assertEquals("跑步", record.getProjectName());
        assertEquals("今天", record.getNote());
        // The photo file exists and the record carries a non-empty hash.
        assertTrue(new File(record.getPhotoPath()).exists() && !record.getHash().isEmpty());
        // Two broadcasts across UPDATE_BARRAGE and UPDATE_TIMELINE.
        assertEquals(2, received.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timelineShowsProjectTabsRowsDeletesAndAddsProjects() {
        save("A", "2026-01-01", "/none/a1.jpg");
        save("A", "2026-01-02", "/none/a2.jpg");
        StorageUtil storage = save("B", "2026-01-01", "/none/b.jpg");
        TimelineActivity activity = Robolectric.setupActivity(TimelineActivity.class);
        ShadowLooper.idleMainLooper();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // One tab per project; tab order is not fixed, so the expected counts depend on which
        // project is shown first.
        assertEquals(2, tabs.getTabCount());
        String shown = tabs.getTabAt(0).getText().toString();
        RecyclerView rows = activity.findViewById(R.id.recyclerViewTimeline);
        assertEquals("A".equals(shown) ? 2 : 1, rows.getAdapter().getItemCount());

        // Tapping the first row's first thumbnail opens the detail dialog, where delete is
        // offered.
        ViewGroup thumbs = rows.getChildAt(0).findViewById(R.id.photosContainer);
        thumbs.getChildAt(0).performClick();
        RecordDetailDialog detail = (RecordDetailDialog) ShadowDialog.getLatestDialog();
        View delete = detail.findViewById(R.id.buttonDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The confirmed delete removes one of the three records and the current tab's row count
        // drops with it.
        assertEquals(2, storage.getAllRecordsList().size());
        assertEquals("A".equals(shown) ? 1 : 0, rows.getAdapter().getItemCount());

        activity.findViewById(R.id.buttonAddProject).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) TestViews.find(add.getWindow().getDecorView(), v -> v instanceof EditText);
        name.setText("新项");
        // The project added through the dialog gets its own tab, and the floating button starts
        // capture for it.
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, tabs.getTabCount());
        activity.findViewById(R.id.floatingAddButton).performClick();
        assertEquals("新项", shadowOf(activity).getNextStartedActivity().getStringExtra("project_name"));

        save("C", "2026-01-03", "/none/c.jpg");
        save("D", "2026-01-04", "/none/d.jpg");
        // UPDATE_TIMELINE rebuilds the tabs from the records, giving four.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("UPDATE_TIMELINE"));
        ShadowLooper.idleMainLooper();
        assertEquals(4, tabs.getTabCount());
        // the refresh moved the pages; each tab still shows its own project's records
        ViewPager2 pager = activity.findViewById(R.id.viewPagerTimeline);
        for (int i = 0; i < 4; i++) {
            String tab = tabs.getTabAt(i).getText().toString();
            pager.setCurrentItem(i, false);
            ShadowLooper.idleMainLooper();
            // ViewPager2's first child is its internal RecyclerView, and the holder at position i
            // is page i.
            View page = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(i).itemView;
            assertNotNull(tab, TestViews.withText(page, tab.equals("C") ? "2026-01-03" : tab.equals("D") ? "2026-01-04" : "2026-01-01"));
        }
        // a page whose view is rebuilt, as on return from the back stack, lists its records again
        FragmentManager fragments = activity.getSupportFragmentManager();
        // FragmentStateAdapter tags each page fragment "f" plus its item id; detaching and
        // reattaching rebuilds the page's view.
        Fragment last = fragments.findFragmentByTag("f" + pager.getAdapter().getItemId(3));
        fragments.beginTransaction().detach(last).commitNow();
        fragments.beginTransaction().attach(last).commitNow();
        assertEquals(1, ((RecyclerView) last.getView().findViewById(R.id.recyclerViewTimeline)).getAdapter().getItemCount());
    }

    @Test
    public void recordDetailActivityDeletesRecordAndOpensVideo() throws Exception {
        // A real file, so deleting the record can be seen to remove it.
        File photo = new File(app.getFilesDir(), "p.jpg");
        assertTrue(photo.createNewFile());
        StorageUtil storage = save("A", "2026-01-01", photo.getAbsolutePath());
        DailyRecord record = storage.getAllRecordsList().get(0);
        Activity detail = Robolectric.buildActivity(RecordDetailActivity.class, new Intent(app, RecordDetailActivity.class)
                .putExtra("record", record).putExtra("source", "timeline")).setup().get();
        assertEquals("开心", ((TextView) detail.findViewById(R.id.textViewMood)).getText().toString());
        detail.findViewById(R.id.buttonDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(storage.getAllRecordsList().isEmpty());
        assertTrue(!photo.exists() && detail.isFinishing());

        // A ".mp4" path with no "source" extra hides delete, and tapping the image starts the
        // player with that path.
        record.setPhotoPath("/none/v.mp4");
        Activity video = Robolectric.buildActivity(RecordDetailActivity.class,
                new Intent(app, RecordDetailActivity.class).putExtra("record", record)).setup().get();
        assertEquals(View.GONE, video.findViewById(R.id.buttonDelete).getVisibility());
        video.findViewById(R.id.imageViewPhoto).performClick();
        Intent play = shadowOf(video).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("/none/v.mp4", play.getStringExtra("video_path"));
    }

    @Test
    public void videoPlayerFinishesWithoutPathOrFile() throws Exception {
        // The player closes both with no "video_path" and with a path whose file is missing.
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class).setup().get().isFinishing());
        Intent missing = new Intent(app, VideoPlayerActivity.class).putExtra("video_path", "/none/v.mp4");
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class, missing).setup().get().isFinishing());
        // An existing (empty) file is enough for the player to start playing.
        File file = new File(app.getFilesDir(), "v.mp4");
        assertTrue(file.createNewFile());
        Intent present = new Intent(app, VideoPlayerActivity.class).putExtra("video_path", file.getAbsolutePath());
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, present).setup();
        VideoView video = player.get().findViewById(R.id.videoView);
        assertTrue(!player.get().isFinishing() && video.isPlaying());
        // back from the background it plays on from where it paused
        player.pause().stop().restart().start().resume();
        assertTrue(video.isPlaying());
    }
}
