/*
 * Robolectric tests that drive the music features as a user would, through clicks, broadcasts and
 * the main looper. placeSongs fills a fake MediaStore audio table through RowsProvider, registers
 * each file with ShadowMediaPlayer so the shadow player can prepare it, and grants storage read
 * access. waitFor polls background work by sleeping and draining the main looper. player and
 * songName read the activity's private player and the title on screen. Results are checked through
 * toasts, the lists StorageUtils saves, and Gson JSON.
 */
package com.yl.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.yl.musica.customview.AudioListView;
import com.yl.musica.model.Playlist;
import com.yl.musica.model.Song;
import com.yl.musica.utils.AlbumArtLoader;
import com.yl.musica.utils.AudioDeviceManager;
import com.yl.musica.utils.MusicScanner;
import com.yl.musica.utils.PlaylistManager;
import com.yl.musica.utils.SleepTimer;
import com.yl.vlibrary.app.LConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Music: audio list, player, search, equalizer, sleep timer, mute, playlists and output devices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {
    /**
     * Robolectric gives each test a fresh Application, so granted permissions and saved
     * preferences do not carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** MediaStore's audio table as the device would serve it: title, artist, data, duration. */
    private void placeSongs(String... titles) {
        // Each row has four columns: title, artist, data path, and duration as a string. "B" gives
        // the artist prefix plus "B", the path /music/B.mp3 and the duration "600000".
        List<Object[]> rows = new ArrayList<>();
        for (String title : titles) {
            String path = "/music/" + title + ".mp3";
            rows.add(new Object[]{title, "歌手" + title, path, "600000"});
            // MediaInfo(600000, 0) gives a 10 minute track with no preparation delay, so prepare
            // completes on the next looper run.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        // The rows are served under the media authority that MediaStore queries go to.
        RowsProvider.serve("media", null, rows.toArray(new Object[0][]));
        // Tests that need no storage access skip placeSongs, so in them the permission stays
        // missing.
        shadowOf(app).grantPermissions(LConstant.getStoreReadPermission());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // waitFor tries at most 250 rounds of 20 ms, about 5 seconds. Each round drains posted
        // main-looper work so that results from background threads land. The final assert fails
        // the test on a timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static MediaPlayer player(MusicPlayerActivity activity) {
        // The player is read from a private field by name, so renaming that field breaks these
        // tests.
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private static String songName(MusicPlayerActivity activity) {
        // The shown text starts with the title and a space. Keeping the first word means titles
        // here must have no spaces, so "B …" yields "B".
        return ((TextView) activity.findViewById(R.id.textViewSongName)).getText().toString().split(" ")[0];
    }

    /**
     * The map has the title, artist and path keys that StorageUtils loads back, matching what
     * placeSongs serves for the same title.
     */
    private static Map<String, String> song(String title) {
        Map<String, String> song = new HashMap<>();
        song.put("title", title);
        song.put("artist", "歌手" + title);
        song.put("path", "/music/" + title + ".mp3");
        return song;
    }

    @Test
    public void audioListShowsStoredSongsScansTogglesFavouritesAndOpensPlayer() throws Exception {
        placeSongs("A", "B");
        // One recent song is saved before launch, so the recent list holds it before any scan.
        StorageUtils.saveRecentPlayedSongs(app, new ArrayList<>(Collections.singletonList(song("A"))));
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The chain goes from the content frame to the ScrollView, then the column, then its third
        // child, which is the AudioListView.
        AudioListView audio = (AudioListView) ((ViewGroup) ((ViewGroup) ((ViewGroup) launcher
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(2);
        RecyclerView recent = audio.findViewById(R.id.listViewRecentPlayed);
        RecyclerView all = audio.findViewById(R.id.listViewAllAudio);
        RecyclerView favourites = audio.findViewById(R.id.listViewFavoriteSongs);
        assertEquals(1, recent.getAdapter().getItemCount());

        // Tapping the permission prompt starts the scan. sc_view turns visible once the scan is
        // done.
        audio.findViewById(R.id.tv_permission_req).performClick();
        waitFor(() -> audio.findViewById(R.id.sc_view).getVisibility() == View.VISIBLE);
        // An extra 100 ms lets the adapters lay out their rows, which the getChildAt calls below
        // rely on.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(2, all.getAdapter().getItemCount());

        // Two taps on B's favourite button: the first adds B, and the second only shows the
        // duplicate toast. One stored entry remains.
        all.getChildAt(1).findViewById(R.id.buttonFavorite).performClick();
        all.getChildAt(1).findViewById(R.id.buttonFavorite).performClick();
        assertEquals("歌曲已在我的喜欢列表中", ShadowToast.getTextOfLatestToast());
        assertEquals("B", StorageUtils.loadFavoriteSongs(app).get(0).get("title"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Tapping the button inside the favourites list removes B from both the list and storage.
        favourites.getChildAt(0).findViewById(R.id.buttonFavorite).performClick();
        assertEquals(0, favourites.getAdapter().getItemCount());
        assertTrue(StorageUtils.loadFavoriteSongs(app).isEmpty());

        // Robolectric records the started Intent instead of opening the screen, so the tapped
        // row's path can be read back.
        all.getChildAt(1).performClick();
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/music/B.mp3", open.getStringExtra("path"));
    }

    @Test
    public void playerPlaysTheGivenSongPausesSeeksSkipsAndKeepsHistory() throws Exception {
        placeSongs("A", "B", "C");
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class,
                new Intent(app, MusicPlayerActivity.class).putExtra("path", "/music/B.mp3")).setup().get();
        waitFor(() -> player(activity).isPlaying());
        // a real player refuses start while it is still preparing
        shadowOf(player(activity)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        assertEquals("B", songName(activity));
        assertEquals("B", StorageUtils.loadRecentPlayedSongs(app).get(0).get("title"));
        activity.findViewById(R.id.buttonPlayPause).performClick();
        assertFalse(player(activity).isPlaying());
        // fromUser true stands for a user drag to 5000 ms. Running the looper lets the seek
        // complete.
        activity.onProgressChanged(activity.findViewById(R.id.seekBarProgress), 5000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(5000, player(activity).getCurrentPosition());
        // The list order is A, B, C. Next goes B→C, then C wraps to A, and previous goes A→C.
        activity.findViewById(R.id.buttonNext).performClick();
        assertEquals("C", songName(activity));
        activity.findViewById(R.id.buttonPlayPause).performClick();
        ShadowLooper.idleMainLooper();
        // This checks both that playback resumed and that the latest toast is not the play/pause
        // error text.
        assertTrue(player(activity).isPlaying() && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("播放/暂停音乐时出错"));
        activity.findViewById(R.id.buttonNext).performClick();
        assertEquals("A", songName(activity));
        activity.findViewById(R.id.buttonPrevious).performClick();
        assertEquals("C", songName(activity));
        // B, C, A and C again were played, but only 3 entries exist, so a replayed song adds no
        // second entry.
        assertEquals(3, StorageUtils.loadRecentPlayedSongs(app).size());
        // a finished track goes on to the next one
        ShadowLooper.idleMainLooper();
        // Seeking to 599000 of 600000 leaves 1 s. Running the clock 2 s passes the end, so
        // completion moves from C to A and keeps playing.
        activity.onProgressChanged(activity.findViewById(R.id.seekBarProgress), 599000, true);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("A", songName(activity));
        assertTrue(player(activity).isPlaying());

        // Only the toast's prefix is checked, since the rest may vary.
        activity.findViewById(R.id.buttonEqualizerTop).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("均衡器"));
        activity.findViewById(R.id.buttonPlayModeTop).performClick();
        // TestViews.withText finds the option by its text inside the latest dialog's window.
        View random = TestViews.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "随机播放");
        random.performClick();
        assertEquals("设置为随机播放", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStorageAccessSamplesShowDenialKeepsThemAndMuteWorks() {
        // With no placeSongs there are no rows and no permission, so the five sample songs fill
        // this activity's ListView.
        MusicPlayerActivity activity = Robolectric.setupActivity(MusicPlayerActivity.class);
        assertEquals("示例歌曲1", songName(activity));
        assertEquals(5, ((ListView) activity.findViewById(R.id.listViewAllAudio)).getAdapter().getCount());
        activity.findViewById(R.id.buttonEqualizerTop).performClick();
        // The equalizer refuses until a song has played and says so in a toast.
        assertEquals("请先播放一首歌曲再使用均衡器", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.buttonPlayPause).performClick();
        ShadowLooper.idleMainLooper();
        // Playing without access asks for the storage read permission, and Robolectric records the
        // request.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(LConstant.getStoreReadPermission(), asked[0]);
        // The denial is delivered by hand with the recorded request code. The samples must stay,
        // and the activity must not finish.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals("示例歌曲1", songName(activity));
        assertFalse(activity.isFinishing());

        // With access granted, playing a sample only shows that toast, since the sample has no
        // real file.
        shadowOf(app).grantPermissions(LConstant.getStoreReadPermission());
        activity.findViewById(R.id.buttonPlayPause).performClick();
        assertTrue(ShadowToast.showedToast("示例歌曲无法播放"));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Muting from 7 sets both the stream and the seek bar to 0. Unmuting restores 7, so the
        // volume before muting is kept.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        activity.findViewById(R.id.buttonMute).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekBarVolume)).getProgress());
        activity.findViewById(R.id.buttonMute).performClick();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void searchOpensSongDetailThatFavouritesAndPlays() throws Exception {
        placeSongs("A", "B");
        MusicPlayerActivity activity = Robolectric.setupActivity(MusicPlayerActivity.class);
        // With songs present and nothing chosen, the first scanned song, A, is shown.
        waitFor(() -> "A".equals(songName(activity)));
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("歌手b");
        // The lowercase "b" finds the artist ending in "B", so the search ignores case and also
        // matches artists.
        activity.findViewById(R.id.buttonSearch).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("B", ((TextView) detail.findViewById(R.id.textViewSongTitle)).getText().toString());
        // A drawable is set even though loadAlbumArt returns null for these files, as the playlist
        // test shows.
        assertNotNull(((android.widget.ImageView) detail.findViewById(R.id.imageViewAlbumArt)).getDrawable());
        detail.findViewById(R.id.buttonAddToFavorite).performClick();
        assertEquals("B", StorageUtils.loadFavoriteSongs(app).get(0).get("title"));
        // Playing from the detail dialog closes the dialog and starts B in the activity.
        detail.findViewById(R.id.buttonPlay).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(detail.isShowing());
        assertEquals("B", songName(activity));
        assertTrue(player(activity).isPlaying());

        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("无此歌");
        activity.findViewById(R.id.buttonSearch).performClick();
        // A query with no match opens a dialog with the not-found text instead of a detail.
        assertNotNull(TestViews.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "未找到匹配的歌曲"));
    }

    @Test
    public void sleepTimerPausesResumesCancelsAndStopsPlaybackWhenItEnds() throws Exception {
        placeSongs("A");
        MusicPlayerActivity activity = Robolectric.setupActivity(MusicPlayerActivity.class);
        waitFor(() -> "A".equals(songName(activity)));
        activity.findViewById(R.id.buttonPlayPause).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player(activity).isPlaying());

        // The running timer is read from the activity's private field.
        SleepTimer timer = ReflectionHelpers.getField(activity, "sleepTimer");
        // After 10 s the remaining time is below 60000 ms, which fits an argument in minutes: 1
        // gives 60000 ms, and about 50000 ms are left.
        timer.startTimer(1);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        timer.pauseTimer();
        long left = timer.getRemainingTime();
        assertTrue(left > 0 && left < 60000 && !timer.isRunning());
        // The clock moves 60 s while the timer is paused, and the remaining time must not change.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(left, timer.getRemainingTime());
        timer.resumeTimer();
        assertTrue(timer.isRunning());
        // 60 s is more than the roughly 50 s left, so the timer fires, shows its toast and stops
        // the player.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("睡眠定时器时间到，停止播放", ShadowToast.getTextOfLatestToast());
        assertFalse(player(activity).isPlaying());

        // Cancel resets the remaining time to 0, and a resume after cancel does not restart the
        // timer.
        timer.startTimer(5);
        timer.cancelTimer();
        timer.resumeTimer();
        assertFalse(timer.isRunning());
        assertEquals(0, timer.getRemainingTime());
    }

    @Test
    public void playlistsOfScannedSongsSurviveARestart() {
        placeSongs("A", "B");
        List<Song> scanned = MusicScanner.scanMusicFiles(app);
        assertEquals(2, scanned.size());
        // The fake files carry no picture, so no album art is loaded.
        assertNull(AlbumArtLoader.loadAlbumArt(app, scanned.get(0)));

        PlaylistManager manager = new PlaylistManager(app);
        Playlist playlist = manager.createPlaylist("跑步");
        manager.addSongToPlaylist(playlist, scanned.get(0));
        manager.addSongToPlaylist(playlist, scanned.get(1));
        // After adding A and B and removing A, only B remains. The rename then replaces the name.
        manager.removeSongFromPlaylist(playlist, scanned.get(0));
        manager.renamePlaylist(playlist, "晨跑");
        manager.savePlaylists(new ArrayList<>(Collections.singletonList(playlist)));

        List<Playlist> loaded = new PlaylistManager(app).loadPlaylists();
        // Equal Gson JSON means every stored field survived the save and reload.
        assertEquals(new Gson().toJson(playlist), new Gson().toJson(loaded.get(0)));
        assertTrue(new Gson().toJson(loaded.get(0)).contains("晨跑") && !new Gson().toJson(loaded).contains("A.mp3"));
        // the rescanned Song for the same file removes the reloaded one
        manager.removeSongFromPlaylist(loaded.get(0), MusicScanner.scanMusicFiles(app).get(1));
        // Removal works because Song.equals compares all four fields, so the rescanned B, at index
        // 1, matches the reloaded B.
        assertFalse(new Gson().toJson(loaded).contains("B.mp3"));
        // Deleting the playlist also persists the change, since a new manager loads an empty list.
        manager.deletePlaylist(loaded.get(0), loaded);
        assertTrue(new PlaylistManager(app).loadPlaylists().isEmpty());
    }

    @Test
    public void audioDeviceManagerReportsHeadsetAndNoisyOutput() {
        List<String> events = new ArrayList<>();
        // The listener logs each callback as a string, in order, for the single assert below.
        AudioDeviceManager manager = new AudioDeviceManager(app, new AudioDeviceManager.AudioDeviceListener() {
            @Override
            public void onWiredHeadsetPlug(boolean plugged, String deviceName) {
                events.add(plugged + " " + deviceName);
            }

            @Override
            public void onBluetoothConnected(String deviceName) {
                events.add(deviceName);
            }

            @Override
            public void onBluetoothDisconnected() {
                events.add("bt off");
            }

            @Override
            public void onAudioBecomingNoisy() {
                events.add("noisy");
            }
        });
        // state 1 means plugged, and the name extra reaches the listener as the device name.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "耳机"));
        ShadowLooper.idleMainLooper();
        assertEquals("有线耳机已插入", ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        // After unregistering, the unplug broadcast is not delivered, so the log keeps exactly two
        // entries.
        manager.unregisterReceivers();
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("true 耳机", "noisy"), events);
        assertFalse(manager.isWiredHeadsetOn());
        // Bluetooth switched on with no device connected leaves the wired headset as the output
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The only output is a wired headset. Bluetooth is on but no device is connected, so the
        // reported output is the wired headset.
        shadowOf(audio).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        assertEquals("有线耳机", manager.getCurrentAudioOutputDevice());
    }
}
