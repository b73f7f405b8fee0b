/*
 * Maps assembly type codes to views: 120 gives DakaView, 121 ProjectView and 122 AudioListView,
 * each built with the passed bean cast to BooShelfAssemblyBean, and any other code returns null.
 */
package com.yl.musica.customview;

import android.content.Context;
import android.view.View;

import com.yl.vlibrary.ad.bean.moduleassembly.BooShelfAssemblyBean;
import com.yl.vlibrary.app.IAssemblyView;

public class CustomAssemblyView implements IAssemblyView {

    @Override
    public View getView(Context context, int assemblyType, Object assemblyBean) {
        
        if (assemblyType == 120) {
            return new DakaView(context, (BooShelfAssemblyBean) assemblyBean);
        } else if (assemblyType == 121){
            return new ProjectView(context, (BooShelfAssemblyBean) assemblyBean);
        } else if (assemblyType == 122){
            return new AudioListView(context, (BooShelfAssemblyBean) assemblyBean);
        }
        return null;
    }
}
