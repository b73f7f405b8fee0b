/*
 * Does the bookshelf host's part for this module: asks CustomAssemblyView for the daka (120),
 * project (121) and audio list (122) views, each with a BooShelfAssemblyBean of its own, shows them
 * in one scrolling column (the project view's remark "false" sends taps on projects with progress to
 * the wish wall) and calls their setOthers refresh each time the screen comes to the front.
 */
package com.yl.musica;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.yl.musica.customview.AudioListView;
import com.yl.musica.customview.CustomAssemblyView;
import com.yl.musica.customview.DakaView;
import com.yl.musica.customview.ProjectView;
import com.yl.vlibrary.ad.bean.moduleassembly.BooShelfAssemblyBean;

public class LauncherActivity extends AppCompatActivity {

    private LinearLayout column;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        CustomAssemblyView assemblyView = new CustomAssemblyView();
        for (int assemblyType = 120; assemblyType <= 122; assemblyType++) {
            BooShelfAssemblyBean bean = new BooShelfAssemblyBean();
            bean.setPaddingTop(20);
            bean.setPaddingBottom(20);
            bean.setBackground("music_shelf_bg.png");
            bean.setBgRadius(16);
            bean.setBgAlpha(10);
            if (assemblyType == 121) {
                bean.setRemark("false");
            }
            column.addView(assemblyView.getView(this, assemblyType, bean));
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(column);
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < column.getChildCount(); i++) {
            View view = column.getChildAt(i);
            if (view instanceof DakaView) {
                ((DakaView) view).setOthers();
            } else if (view instanceof ProjectView) {
                ((ProjectView) view).setOthers();
            } else if (view instanceof AudioListView) {
                ((AudioListView) view).setOthers();
            }
        }
    }
}
