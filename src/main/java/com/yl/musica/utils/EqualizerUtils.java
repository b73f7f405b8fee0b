/*
 * Wraps an Android Equalizer attached to one audio session and exposes per-band reads and writes
 * plus named five-band presets. The constructor builds and enables the effect. If that fails, the
 * field stays null and every method becomes a no-op returning 0, an empty string or false, so
 * callers can check isAvailable before showing controls. release frees the effect and returns the
 * object to that same null state.
 */
package com.yl.musica.utils;

import android.content.Context;
import android.media.audiofx.Equalizer;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class EqualizerUtils {
    private static final String TAG = "EqualizerUtils";

    private Equalizer equalizer;
    private int audioSessionId;

    // 预设均衡模式
    public static final Map<String, short[]> PRESET_MODES = new HashMap<>();

    static {
        // 流行音乐
        PRESET_MODES.put("流行", new short[]{200, 300, 100, 200, 400});

        // 摇滚音乐
        PRESET_MODES.put("摇滚", new short[]{500, 100, 0, 100, 500});

        // 爵士音乐
        PRESET_MODES.put("爵士", new short[]{100, 200, 300, 200, 100});

        // 古典音乐
        PRESET_MODES.put("古典", new short[]{0, 100, 400, 100, 0});

        // 舞曲
        PRESET_MODES.put("舞曲", new short[]{600, 0, -100, 0, 600});

        // 自然音乐
        PRESET_MODES.put("自然", new short[]{0, 0, 0, 0, 0});
    }

    public EqualizerUtils(int audioSessionId) {
        this.audioSessionId = audioSessionId;
        initEqualizer();
    }

    private void initEqualizer() {
        try {
            // Construction throws when the session or the effect is unsupported. The catch then
            // leaves the field null.
            equalizer = new Equalizer(0, audioSessionId);
            equalizer.setEnabled(true);
            Log.d(TAG, "Equalizer initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error initializing equalizer", e);
            equalizer = null;
        }
    }

    public int getNumberOfBands() {
        if (equalizer != null) {
            try {
                return equalizer.getNumberOfBands();
            } catch (Exception e) {
                Log.e(TAG, "Error getting number of bands", e);
            }
        }
        return 0;
    }

    public String getBandName(short band) {
        if (equalizer != null) {
            try {
                // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz. For example,
                // 3,600,000 becomes 3600 Hz, which the kHz branch turns into 3kHz because integer
                // division drops the fraction.
                int centerFreq = equalizer.getCenterFreq(band) / 1000;
                if (centerFreq < 1000) {
                    return centerFreq + "Hz";
                } else {
                    return (centerFreq / 1000) + "kHz";
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting band name for band " + band, e);
            }
        }
        return "";
    }

    public short getMinBandLevel(short band) {
        if (equalizer != null) {
            try {
                // The Equalizer API gives one level range for all bands, so band is used here only
                // in the log message.
                return equalizer.getBandLevelRange()[0];
            } catch (Exception e) {
                Log.e(TAG, "Error getting min band level for band " + band, e);
            }
        }
        return 0;
    }

    public short getMaxBandLevel(short band) {
        if (equalizer != null) {
            try {
                return equalizer.getBandLevelRange()[1];
            } catch (Exception e) {
                Log.e(TAG, "Error getting max band level for band " + band, e);
            }
        }
        return 0;
    }

    public short getBandLevel(short band) {
        if (equalizer != null) {
            try {
                return equalizer.getBandLevel(band);
            } catch (Exception e) {
                Log.e(TAG, "Error getting band level for band " + band, e);
            }
        }
        return 0;
    }

    public void setBandLevel(short band, short level) {
        if (equalizer != null) {
            try {
                equalizer.setBandLevel(band, level);
            } catch (Exception e) {
                Log.e(TAG, "Error setting band level for band " + band, e);
            }
        }
    }

    public void applyPreset(String presetName) {
        if (equalizer == null) return;

        short[] values = PRESET_MODES.get(presetName);
        // getNumberOfBands returns 0 when the band query fails, so that case also ends in the
        // mismatch branch.
        if (values != null && values.length == getNumberOfBands()) {
            for (short i = 0; i < values.length; i++) {
                short min = getMinBandLevel(i);
                short max = getMaxBandLevel(i);
                short value = values[i];

                // 确保值在允许范围内
                if (value < min) value = min;
                // Clamping keeps a preset within the device's range. With a range of -300 to 300,
                // rock's 500 becomes 300, while dance's -100 is kept.
                if (value > max) value = max;

                setBandLevel(i, value);
            }
            Log.d(TAG, "Applied preset: " + presetName);
        } else {
            Log.w(TAG, "Invalid preset or band count mismatch: " + presetName);
        }
    }

    public String[] getPresetNames() {
        // Array order follows HashMap iteration, so names need not appear in the order they were
        // added.
        return PRESET_MODES.keySet().toArray(new String[0]);
    }

    public void showEqualizerDialog(Context context) {
        if (equalizer == null) {
            Toast.makeText(context, "均衡器不可用", Toast.LENGTH_SHORT).show();
            Log.w(TAG, "Equalizer not available");
            return;
        }

        // 只显示一个简单的提示
        Toast.makeText(context, "均衡器功能已启用", Toast.LENGTH_SHORT).show();
    }

    public void release() {
        if (equalizer != null) {
            try {
                // Nulling the field after release makes later calls no-ops. If release throws, the
                // field keeps its old value.
                equalizer.release();
                equalizer = null;
                Log.d(TAG, "Equalizer released");
            } catch (Exception e) {
                Log.e(TAG, "Error releasing equalizer", e);
            }
        }
    }

    public boolean isAvailable() {
        return equalizer != null;
    }

    public boolean isInitialized() {
        return equalizer != null;
    }
}
