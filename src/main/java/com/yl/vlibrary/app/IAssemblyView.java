/*
 * A module's view factory: gives the view for an assembly type code, built from its config bean.
 */
package com.yl.vlibrary.app;

import android.content.Context;
import android.view.View;

public interface IAssemblyView {

    View getView(Context context, int assemblyType, Object assemblyBean);
}
