/*
 * Builds a song list from the device's MediaStore audio table, keeping only rows flagged as music
 * and sorting them by title in ascending order. Each row supplies a title, artist, file path and
 * duration. The list is empty when the query returns no cursor or no rows.
 */
package com.yl.musica.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.yl.musica.model.Song;

import java.util.ArrayList;
import java.util.List;

public class MusicScanner {
    public static List<Song> scanMusicFiles(Context context) {
        List<Song> songList = new ArrayList<>();

        // 使用MediaStore API查询音频文件
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
        };

        // Excludes rows whose IS_MUSIC value is 0, such as ringtones or notification sounds.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";

        Cursor cursor = context.getContentResolver().query(
                musicUri,
                projection,
                selection,
                null,
                sortOrder
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Errors are caught per row, so a row with an unreadable column is skipped and
                    // the scan continues with the next row.
                    try {
                        String title = cursor.getString(cursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Media.TITLE));
                        String artist = cursor.getString(cursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Media.ARTIST));
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Media.DATA));
                        // MediaStore durations are in milliseconds, and an empty value reads as 0.
                        int duration = cursor.getInt(cursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Media.DURATION));

                        songList.add(new Song(title, artist, path, duration));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            // The cursor is closed once iteration ends, which frees the content provider's
            // resources.
            cursor.close();
        }

        return songList;
    }
}
