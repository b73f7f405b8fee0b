/*
 * Wraps a container of other projects, applying padding from an optional bean and setting the
 * container's jump flag from the bean's remark. The project list itself is filled only when
 * setOthers is called, and construction does not call it.
 */
package com.yl.musica.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yl.musica.R;
import com.yl.musica.view.OtherProjectsContainerView;
import com.yl.vlibrary.ad.bean.moduleassembly.BooShelfAssemblyBean;
import com.yl.vlibrary.view.ScreenUtils;

/**
 * 其它项目展示视图
 */
public class ProjectView extends FrameLayout {

    private static final String TAG = "ProjectView";
    private Context context;

    private OtherProjectsContainerView otherProjectsContainerView;
    //组件配置，可能为null
    private BooShelfAssemblyBean bean;

    /**
     * bean must be set before initView, which reads it for padding and the jump flag; the XML
     * constructors leave it null.
     */
    public ProjectView(@NonNull Context context, BooShelfAssemblyBean bean) {
        super(context);
        this.bean = bean;
        initView(context);
    }

    public ProjectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ProjectView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    private void initView(Context context) {
        this.context = context;
        inflate(context, R.layout.music_project_view_layout, this);
        LinearLayout llContent = findViewById(R.id.ll_content);
        initListener();
        if (bean != null) {
            llContent.setPadding(ScreenUtils.getPxWithPcScale(getContext(), bean.getPaddingLeft()),
                    ScreenUtils.getPxWithPcScale(getContext(), bean.getPaddingTop()),
                    ScreenUtils.getPxWithPcScale(getContext(), bean.getPaddingRight()),
                    ScreenUtils.getPxWithPcScale(getContext(), bean.getPaddingBottom()));
        }

        otherProjectsContainerView = findViewById(R.id.otherProjectsContainer);
        // The flag is true only when a bean exists and its remark is exactly "false": remark
        // "false" gives true, while "true", empty text or no bean gives false.
        otherProjectsContainerView.setJump(bean != null && !TextUtils.isEmpty(bean.getRemark())?bean.getRemark().equals("false"):false);

    }

    private void initListener() {
    }


    public void setOthers() {
        // Fills the container with project entries, and this is the only place in the view that
        // does so.
        if (otherProjectsContainerView != null) {
            otherProjectsContainerView.initOtherProjects();
        }
    }

}
