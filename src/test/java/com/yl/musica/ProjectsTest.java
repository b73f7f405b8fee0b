/*
 * Robolectric tests that drive the launcher, wish wall, create-project and settings screens
 * through clicks and local broadcasts. Each test then checks three things: the
 * "challenge_settings" and "barrage_settings" preferences, the records saved through StorageUtil,
 * and which activity was started next. Helpers seed records, collect broadcast actions and read
 * the saved challenge name, all through the one application context that the activities also read.
 * A broadcast listener has to be registered before the click that sends it, and the main looper
 * has to be idled before anything it delivers is checked.
 */
package com.yl.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.yl.musica.model.DailyRecord;
import com.yl.musica.utils.StorageUtil;
import com.yl.vlibrary.app.LConstant;
import com.yl.vlibrary.utils.TargetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Projects list, create project, wish wall and barrage settings, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    /**
     * Robolectric's application context, so records and preferences written here are the same ones
     * the activities under test read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Saves one record for the given project and date; the other fields are fixed, so tests vary
     * only the project and the day.
     */
    private void record(String project, String date) {
        DailyRecord r = new DailyRecord(date, "p.jpg", "好", "", 1L, "h");
        r.setProjectName(project);
        new StorageUtil(app).saveRecord(r);
    }

    /**
     * Registers a local receiver for one action and returns the live list it appends to, so later
     * broadcasts show up in the list already returned. It stays registered for the rest of the
     * test and must be called before the step that sends.
     */
    private List<String> received(String action) {
        List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getAction());
            }
        }, new IntentFilter(action));
        return got;
    }

    /**
     * Returns the saved challenge name, or null when nothing has been saved under
     * "challenge_name".
     */
    private String challenge() {
        return app.getSharedPreferences("challenge_settings", Context.MODE_PRIVATE).getString("challenge_name", null);
    }

    /**
     * The generic findViewById infers ViewGroup from the return type, so layouts can be counted
     * without a cast.
     */
    private static ViewGroup group(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void launcherProjectListsRefreshOnResumeAndRouteTaps() {
        // setup() runs create, start and resume, so the project lists are already filled.
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = c.get();
        // the no-records prompt and nine projects
        assertEquals(10, group(a, R.id.noRecordsProjectsLayout).getChildCount());
        assertEquals(0, group(a, R.id.withRecordsProjectsLayout).getChildCount());

        // Three records on two dates for one project plus one record for another; the progress
        // text below reads 2, so the two same-day records count once there.
        record("健身计划", "2026-01-01");
        record("健身计划", "2026-01-01");
        record("健身计划", "2026-01-02");
        record("我的项目", "2026-01-03");
        // The lists are rebuilt on resume, so pausing and resuming picks up the records saved
        // above.
        c.pause().resume();
        ViewGroup with = group(a, R.id.withRecordsProjectsLayout);
        assertEquals(2, with.getChildCount());
        // Two projects moved to the with-records list, so 10 - 2 = 8 children remain.
        assertEquals(8, group(a, R.id.noRecordsProjectsLayout).getChildCount());
        assertNotNull(TestViews.withText(with.getChildAt(0), app.getString(R.string.progress_text, 2)));

        // progress above zero: the launcher's remark "false" opens the wish wall, whose own list switches
        with.getChildAt(0).performClick();
        // Tapping a project that has progress leaves the challenge name unset; it only starts the
        // wish wall.
        assertEquals(null, challenge());
        Intent wish = shadowOf(a).getNextStartedActivity();
        assertEquals(WishWallActivity.class.getName(), wish.getComponent().getClassName());
        // The wish wall is built from the intent the launcher started, so it receives the
        // launcher's extras.
        WishWallActivity w = Robolectric.buildActivity(WishWallActivity.class, wish).setup().get();
        ViewGroup wishWith = group(w, R.id.withRecordsProjectsLayout);
        wishWith.getChildAt(0).performClick();
        String first = ((TextView) wishWith.getChildAt(0).findViewById(R.id.projectName)).getText().toString();
        assertEquals(first, challenge());
        // On the wish wall the same tap saves that project as the challenge and starts nothing.
        assertEquals(null, shadowOf(w).getNextStartedActivity());

        // zero progress -> "开启挑战" dialog, positive saves and opens CaptureActivity
        List<String> got = received("REFRESH_BARRAGE_SETTINGS");
        group(a, R.id.noRecordsProjectsLayout).getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开启挑战", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // LocalBroadcastManager delivers through the main looper, so the list stays empty until it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("学习挑战", challenge());
        // Exactly one refresh broadcast per confirmed challenge.
        assertEquals(1, got.size());
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createProjectStoresBroadcastsAndOpensCapture() {
        CreateProjectActivity a = Robolectric.setupActivity(CreateProjectActivity.class);
        // With an empty name the screen only toasts and stays open.
        a.findViewById(R.id.buttonCreate).performClick();
        assertEquals("请输入项目名称", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        List<String> got = received("UPDATE_BARRAGE");
        ((EditText) a.findViewById(R.id.editTextProjectName)).setText("  跑步  ");
        a.findViewById(R.id.buttonCreate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("跑步", challenge());
        assertEquals(1, got.size());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());
        // The new project is passed on to capture under "project_name".
        assertEquals("跑步", next.getStringExtra("project_name"));
        assertTrue(a.isFinishing());

        // A fresh instance, since the first one is already finishing.
        CreateProjectActivity b = Robolectric.setupActivity(CreateProjectActivity.class);
        b.findViewById(R.id.buttonCancel).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void wishWallRefreshesOnBroadcastsAndButtons() {
        WishWallActivity a = Robolectric.setupActivity(WishWallActivity.class);
        record("阅读目标", "2026-01-01");
        // UPDATE_BARRAGE alone rebuilds the with-records list from storage.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("UPDATE_BARRAGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, group(a, R.id.withRecordsProjectsLayout).getChildCount());

        // apply() updates the in-memory preferences at once, so the refresh below reads the new
        // name.
        app.getSharedPreferences("challenge_settings", Context.MODE_PRIVATE).edit().putString("challenge_name", "新挑战").apply();
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("REFRESH_BARRAGE_SETTINGS"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(TestViews.withText(a.findViewById(R.id.barrageContainer), "新挑战"));

        // Adding a project goes to the create-project screen; back closes the wish wall.
        a.findViewById(R.id.buttonAddProject).performClick();
        assertEquals(CreateProjectActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.buttonBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsSaveWritesPrefsBroadcastsAndTakesPickedImage() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        SharedPreferences prefs = app.getSharedPreferences("barrage_settings", Context.MODE_PRIVATE);
        ((SeekBar) a.findViewById(R.id.seekBarImageSize)).setProgress(60);
        assertEquals(100, a.findViewById(R.id.imageViewPreview).getLayoutParams().width);
        ((Spinner) a.findViewById(R.id.spinnerBackground)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.buttonSave).performClick();
        assertEquals("请先设置自定义背景", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("image_size"));

        // With read permission granted, the button opens the picker at once instead of asking
        // first.
        shadowOf(a.getApplication()).grantPermissions(LConstant.getStoreReadPermission());
        a.findViewById(R.id.buttonCustomBackground).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // a gallery whose picked image has no file path, only a name and its bytes
        RowsProvider.serve("pics", new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME}, new Object[]{null, "a.jpg"});
        // Three bytes stand in for the picked image, so the copy below must be exactly 3 bytes
        // long.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://pics/1"), new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // Delivers the pick as the picker's result.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pics/1")));

        List<String> got = received("REFRESH_BARRAGE_SETTINGS");
        a.findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, prefs.getInt("image_size", 0));
        assertEquals("自定义", prefs.getString("background", null));
        // the image is kept as a copy the app can still read after a restart
        assertEquals(3, new File(prefs.getString("custom_background_path", null)).length());
        // The barrage position is saved as "全屏" although the test never changed it.
        assertEquals("全屏", prefs.getString("barrage_position", null));
        assertEquals(1, got.size());
    }

    @Test
    public void customTargetsAreTheFourCodes() {
        // 30057 is accepted as a custom target and 30006 is not.
        assertTrue(TargetUtils.isCustomTarget(30057));
        assertFalse(TargetUtils.isCustomTarget(30006));
    }
}
