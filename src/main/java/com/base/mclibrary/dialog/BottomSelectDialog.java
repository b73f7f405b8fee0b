/*
 * A dialog at the bottom of the screen listing text choices; tapping one closes it and reports
 * the choice's index.
 */
package com.base.mclibrary.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.mclibrary.utils.currency.Utils;

import java.util.List;

/**
 * Everything is built once in the constructor, so the rows cannot change after creation. An empty
 * list gives a white layout with no rows and nothing to tap.
 */
public class BottomSelectDialog extends Dialog {

    /**
     * The index is the zero-based position in the list given to the constructor. For example,
     * tapping the second row reports 1.
     */
    public interface OnSelectListener {
        void onSelect(int index);
    }

    public BottomSelectDialog(Context context, List<String> items, OnSelectListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // 16 dp is rounded to pixels once and used on all four sides of every row. At density 2.0
        // that is 32 px.
        int padding = Utils.dp2Px(context, 16);
        for (int i = 0; i < items.size(); i++) {
            // This copy of i is needed because the lambda can only capture an effectively final
            // variable.
            final int index = i;
            TextView item = new TextView(context);
            item.setText(items.get(i));
            item.setTextSize(16);
            item.setTextColor(Color.BLACK);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(v -> {
                // The dialog is dismissed before the listener runs, so it is already closing
                // whatever the listener then does.
                dismiss();
                listener.onSelect(index);
            });
            layout.addView(item);
        }
        setContentView(layout);
        // The window sits at the bottom and spans the full width. Its height wraps the rows.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
