/*
 * Persists all playlists as one Gson JSON array under a single SharedPreferences key, reading and
 * writing the whole list each time. Only savePlaylists and deletePlaylist write to storage.
 * Creating, renaming and song edits change objects in memory only, so the caller must save the
 * list afterwards to keep them.
 */
package com.yl.musica.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.yl.musica.model.Playlist;
import com.yl.musica.model.Song;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 播放列表管理器
 * 负责管理播放列表的保存、加载、创建、删除和重命名
 */
public class PlaylistManager {
    private static final String PREF_NAME = "playlists";
    private static final String KEY_PLAYLISTS = "saved_playlists";
    private static final String TAG = "PlaylistManager";

    private Context context;
    private Gson gson;

    public PlaylistManager(Context context) {
        this.context = context.getApplicationContext();
        this.gson = new Gson();
    }

    public void savePlaylists(List<Playlist> playlists) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The whole list is re-serialized and replaces whatever was saved before. apply writes
            // to disk asynchronously, so this returns before the data is persisted.
            String json = gson.toJson(playlists);
            editor.putString(KEY_PLAYLISTS, json);
            editor.apply();
            Log.d(TAG, "Playlists saved: " + playlists.size() + " playlists");
        } catch (Exception e) {
            Log.e(TAG, "Error saving playlists", e);
        }
    }

    public List<Playlist> loadPlaylists() {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String json = sharedPreferences.getString(KEY_PLAYLISTS, "");
            // An empty string means nothing has been saved yet. That case and any parse failure
            // both end in a fresh empty list.
            if (!json.isEmpty()) {
                // TypeToken captures the generic List<Playlist> type Gson needs, since a plain
                // class literal would lose the element type.
                Type type = new TypeToken<List<Playlist>>() {
                }.getType();
                List<Playlist> playlists = gson.fromJson(json, type);
                Log.d(TAG, "Playlists loaded: " + playlists.size() + " playlists");
                return playlists;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading playlists", e);
        }
        return new ArrayList<>();
    }

    public Playlist createPlaylist(String name) {
        // The new playlist is not added to any list and is not saved here.
        return new Playlist(name);
    }

    public void deletePlaylist(Playlist playlist, List<Playlist> playlists) {
        // List.remove drops the first element that Playlist.equals matches. The list is saved even
        // when nothing matched.
        playlists.remove(playlist);
        savePlaylists(playlists);
    }

    public void renamePlaylist(Playlist playlist, String newName) {
        playlist.setName(newName);
    }

    public void addSongToPlaylist(Playlist playlist, Song song) {
        playlist.addSong(song);
    }

    public void removeSongFromPlaylist(Playlist playlist, Song song) {
        playlist.removeSong(song);
    }
}
