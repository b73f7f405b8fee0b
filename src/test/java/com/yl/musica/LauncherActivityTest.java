/*
 * Robolectric test that starts LauncherActivity the way a user would and checks that the column
 * holds a DakaView, a ProjectView and an AudioListView, all shown. It also prints every visible
 * text in the window and draws the column into target/launcher.png.
 */
package com.yl.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yl.musica.customview.AudioListView;
import com.yl.musica.customview.DakaView;
import com.yl.musica.customview.ProjectView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the program as a user would; also the README's start command (texts and target/launcher.png). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherActivityTest {

    @Test
    public void showsTheThreeAssemblyViews() throws Exception {
        // setupActivity runs create, start and resume, so the onResume refresh has already been
        // called.
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        // The content frame's first child is the ScrollView passed to setContentView, and that
        // view's first child is the column.
        ViewGroup scrollView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup column = (ViewGroup) scrollView.getChildAt(0);
        // The order of the children follows the loop order 120, 121, 122.
        assertEquals(3, column.getChildCount());
        assertTrue(column.getChildAt(0) instanceof DakaView);
        assertTrue(column.getChildAt(1) instanceof ProjectView);
        assertTrue(column.getChildAt(2) instanceof AudioListView);
        for (int i = 0; i < 3; i++) {
            // isShown is true only when the view and every ancestor are visible and attached.
            assertTrue(column.getChildAt(i).isShown());
        }

        StringBuilder texts = new StringBuilder();
        // The walk starts at the decor view, so it collects text from anywhere in the window, not
        // only from the column.
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("On screen:" + texts);
        // createBitmap throws for a zero width or height, so this relies on the column having been
        // laid out with a real size.
        Bitmap bitmap = Bitmap.createBitmap(column.getWidth(), column.getHeight(), Bitmap.Config.ARGB_8888);
        column.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A shown TextView with text is recorded, and Buttons and EditTexts count because they are
        // TextViews. Any ViewGroup is walked child by child, depth first.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
