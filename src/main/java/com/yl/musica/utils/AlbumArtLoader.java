/*
 * Serves album-art bitmaps from a static in-memory map keyed by song file path. It can also decode
 * art for a MediaStore album id from the album-art content URI.
 */
package com.yl.musica.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.yl.musica.model.Song;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AlbumArtLoader {
    private static final Map<String, Bitmap> cache = new HashMap<>();

    public static Bitmap loadAlbumArt(Context context, Song song) {
        // A null path, or a path absent from the map, yields null rather than a decode attempt.
        if (song.getPath() != null && cache.containsKey(song.getPath())) {
            return cache.get(song.getPath());
        }
        return null;
    }

    private static Bitmap loadAlbumArtById(Context context, long albumId) throws IOException {
        // Appends the album id to the album-art base URI, opens it read-only and closes the
        // descriptor after decoding. decodeFileDescriptor returns null when the data is not an
        // image.
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        if (pfd != null) {
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
            pfd.close();
            return bitmap;
        }
        return null;
    }

    public static void clearCache() {
        cache.clear();
    }

    private static long getAlbumId(Context context, Song song) {
        return -1;
    }
}
