/*
 * Searches a view tree depth-first, checking each parent before its children, and returns the
 * first view the predicate accepts, or null; withText builds on find to match a TextView by its
 * text.
 */
package com.yl.musica;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

/** Finds a view in a tree, as a user looks for it on screen. */
final class TestViews {
    private TestViews() {
    }

    static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View withText(View view, String text) {
        // contentEquals compares characters with getText's CharSequence, so styled text matches
        // without converting it to a String.
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }
}
