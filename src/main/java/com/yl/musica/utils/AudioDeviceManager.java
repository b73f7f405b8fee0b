/*
 * Watches for wired-headset plugs, Bluetooth connection changes and the becoming-noisy broadcast.
 * For each event it shows a short toast, then forwards the event to one listener. The receiver is
 * registered in the constructor on the application context, so the owner must call
 * unregisterReceivers when finished. The query methods read the current output state directly from
 * AudioManager and the Bluetooth adapter.
 */
package com.yl.musica.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;
import android.widget.Toast;

public class AudioDeviceManager {
    private static final String TAG = "AudioDeviceManager";

    private Context context;
    private AudioManager audioManager;
    private BluetoothAdapter bluetoothAdapter;
    private AudioDeviceListener listener;

    /**
     * Each callback runs after its matching toast has been shown. Any of them can fire repeatedly,
     * and the listener itself may be null.
     */
    public interface AudioDeviceListener {
        void onWiredHeadsetPlug(boolean plugged, String deviceName);
        void onBluetoothConnected(String deviceName);
        void onBluetoothDisconnected();
        void onAudioBecomingNoisy();
    }

    /**
     * Initialised as a field, so it already exists when the constructor body registers it. Actions
     * other than the three in the filter are ignored, as is the sticky headset state that arrives
     * at registration.
     */
    private BroadcastReceiver audioDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 注册时收到的粘性广播只是当前状态，不是变化
            if (isInitialStickyBroadcast()) {
                return;
            }
            String action = intent.getAction();
            Log.d(TAG, "Audio device broadcast received: " + action);

            if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
                handleWiredHeadsetChange(intent);
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                handleBluetoothConnectionChange(intent);
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                handleAudioBecomingNoisy();
            }
        }
    };

    public AudioDeviceManager(Context context, AudioDeviceListener listener) {
        // The receiver and toasts both use this application context, so the manager does not hold
        // on to whichever component created it.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getDefaultAdapter returns null on devices without Bluetooth, and isBluetoothA2dpOn
        // checks for that.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        registerReceivers();
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        context.registerReceiver(audioDeviceReceiver, filter);
        Log.d(TAG, "Audio device receiver registered");
    }

    /**
     * The framework throws IllegalArgumentException when a receiver is unregistered twice. It is
     * caught and logged, so this method can safely be called more than once.
     */
    public void unregisterReceivers() {
        try {
            context.unregisterReceiver(audioDeviceReceiver);
            Log.d(TAG, "Audio device receiver unregistered");
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Receiver not registered", e);
        }
    }

    private void handleWiredHeadsetChange(Intent intent) {
        // The plug broadcast carries state 1 for plugged and 0 for unplugged. A missing extra
        // defaults to -1, and any value other than 1 counts as unplugged.
        int state = intent.getIntExtra("state", -1);
        String deviceName = intent.getStringExtra("name");
        boolean plugged = (state == 1);

        Log.d(TAG, "Wired headset " + (plugged ? "plugged" : "unplugged") +
              (deviceName != null ? ": " + deviceName : ""));

        // 显示设备切换提示
        showDeviceSwitchPrompt(plugged ? "有线耳机已插入" : "有线耳机已拔出");

        if (listener != null) {
            listener.onWiredHeadsetPlug(plugged, deviceName);
        }
    }

    private void handleBluetoothConnectionChange(Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
        // The broadcast's device extra is not read, so listeners always receive this fixed label.
        String deviceName = "蓝牙设备";

        // Only the connected and disconnected states notify the listener. Intermediate states such
        // as connecting fall to the default branch and are only logged.
        switch (state) {
            case BluetoothAdapter.STATE_CONNECTED:
                Log.d(TAG, "Bluetooth device connected");
                showDeviceSwitchPrompt("蓝牙设备已连接");
                if (listener != null) {
                    listener.onBluetoothConnected(deviceName);
                }
                break;
            case BluetoothAdapter.STATE_DISCONNECTED:
                Log.d(TAG, "Bluetooth device disconnected");
                showDeviceSwitchPrompt("蓝牙设备已断开");
                if (listener != null) {
                    listener.onBluetoothDisconnected();
                }
                break;
            default:
                Log.d(TAG, "Bluetooth connection state changed: " + state);
                break;
        }
    }

    private void handleAudioBecomingNoisy() {
        Log.d(TAG, "Audio becoming noisy - headset unplugged or bluetooth disconnected");

        // 当音频输出即将变得嘈杂时（如耳机拔出），显示提示并通知监听器
        showDeviceSwitchPrompt("音频设备已断开，音乐已暂停");

        if (listener != null) {
            listener.onAudioBecomingNoisy();
        }
    }

    private void showDeviceSwitchPrompt(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Scans the current output devices and returns true at the first wired headphone or headset
     * entry. With no AudioManager it returns false.
     */
    public boolean isWiredHeadsetOn() {
        if (audioManager != null) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isBluetoothA2dpOn() {
        // True when the adapter exists, is switched on and a Bluetooth A2DP device is among the
        // current outputs.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && audioManager != null) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getCurrentAudioOutputDevice() {
        // Checks in priority order: Bluetooth first, then a wired headset, otherwise the built-in
        // speaker label.
        if (isBluetoothA2dpOn()) {
            return "蓝牙设备";
        } else if (isWiredHeadsetOn()) {
            return "有线耳机";
        } else {
            return "扬声器";
        }
    }
}
