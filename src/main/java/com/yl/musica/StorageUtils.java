/*
 * Persists two song lists, recently played and favourites, as Gson JSON strings under separate
 * keys in the private "music_player_data" preferences. Each save replaces the whole stored list
 * and each load decodes a new list, empty when the key has never been written.
 */
package com.yl.musica;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StorageUtils {

    private static final String PREF_NAME = "music_player_data";
    private static final String RECENT_PLAYED_KEY = "recent_played_songs";
    private static final String FAVORITE_SONGS_KEY = "favorite_songs";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // 保存最近播放歌曲列表
    public static void saveRecentPlayedSongs(Context context, List<Map<String, String>> recentSongs) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load right after this sees the new list.
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        // A null list is stored as the JSON text "null", which loads back as null rather than as
        // an empty list.
        String json = gson.toJson(recentSongs);
        editor.putString(RECENT_PLAYED_KEY, json);
        editor.apply();
    }

    // 加载最近播放歌曲列表
    public static List<Map<String, String>> loadRecentPlayedSongs(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        String json = prefs.getString(RECENT_PLAYED_KEY, null);
        // Only a missing key yields the empty list; a stored value is always decoded.
        if (json == null) {
            return new ArrayList<>();
        }
        Gson gson = new Gson();
        // The TypeToken carries the full generic type so each entry decodes as a string-to-string
        // map.
        Type type = new TypeToken<List<Map<String, String>>>() {}.getType();
        return gson.fromJson(json, type);
    }

    // 保存收藏歌曲列表
    public static void saveFavoriteSongs(Context context, List<Map<String, String>> favoriteSongs) {
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        // Same storage scheme as the recent list, under its own key.
        String json = gson.toJson(favoriteSongs);
        editor.putString(FAVORITE_SONGS_KEY, json);
        editor.apply();
    }

    // 加载收藏歌曲列表
    public static List<Map<String, String>> loadFavoriteSongs(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Mirrors loadRecentPlayedSongs, including the empty list for a missing key.
        String json = prefs.getString(FAVORITE_SONGS_KEY, null);
        if (json == null) {
            return new ArrayList<>();
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<Map<String, String>>>() {}.getType();
        return gson.fromJson(json, type);
    }
}
