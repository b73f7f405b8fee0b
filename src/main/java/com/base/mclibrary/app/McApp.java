/*
 * Loads images from the app's assets by file name into views. A name that cannot be read clears
 * the image.
 */
package com.base.mclibrary.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.IOException;
import java.io.InputStream;

public class McApp {

    public static void setAssetImage(Context context, String name, ImageView imageView) {
        imageView.setImageBitmap(loadAsset(context, name));
    }

    /** Sets the asset as the view's background with corners rounded by radius pixels. */
    public static void setAssetBackGroundRadius(Context context, int radius, String name, ImageView imageView) {
        Bitmap bitmap = loadAsset(context, name);
        if (bitmap == null) {
            imageView.setBackground(null);
            return;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCornerRadius(radius);
        imageView.setBackground(drawable);
    }

    private static Bitmap loadAsset(Context context, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        try (InputStream in = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
