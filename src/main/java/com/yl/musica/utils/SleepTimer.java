/*
 * Counts down a sleep period in one-second ticks, reporting each tick and the finish to a
 * listener. It supports pause and resume by keeping the last reported remaining time. startTimer
 * and resumeTimer each build a new CountDownTimer. pauseTimer stops the countdown but keeps
 * remainingTime, while cancelTimer clears both, so resume works only after a pause.
 */
package com.yl.musica.utils;

import android.os.CountDownTimer;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class SleepTimer {
    private static final String TAG = "SleepTimer";

    private CountDownTimer countDownTimer;
    /**
     * Updated at each tick, so after a pause it can lag the true remaining time by up to one
     * second.
     */
    private long remainingTime;
    private boolean isRunning = false;
    private SleepTimerListener listener;

    public interface SleepTimerListener {
        void onTimerTick(long millisUntilFinished);
        void onTimerFinish();
    }

    public SleepTimer(SleepTimerListener listener) {
        this.listener = listener;
    }

    public void startTimer(int minutes) {
        if (minutes <= 0) {
            Log.w(TAG, "Invalid timer duration: " + minutes + " minutes");
            return;
        }

        // Cancelling first ensures only one countdown runs at a time. It also zeroes remainingTime
        // before the new value is set.
        cancelTimer(); // 取消现有定时器

        // For example, 15 minutes becomes 15 * 60 * 1000 = 900,000 ms. The 1000L makes the final
        // product a long.
        long millisInFuture = minutes * 60 * 1000L;
        remainingTime = millisInFuture;

        countDownTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingTime = millisUntilFinished;
                isRunning = true;
                if (listener != null) {
                    listener.onTimerTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                remainingTime = 0;
                isRunning = false;
                if (listener != null) {
                    listener.onTimerFinish();
                }
                Log.d(TAG, "Sleep timer finished");
            }
        }.start();

        isRunning = true;
        Log.d(TAG, "Sleep timer started for " + minutes + " minutes");
    }

    public void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        remainingTime = 0;
        isRunning = false;
        Log.d(TAG, "Sleep timer cancelled");
    }

    public void pauseTimer() {
        // cancel stops the callbacks but keeps the timer object, and remainingTime still holds the
        // last tick value for resumeTimer.
        if (countDownTimer != null && isRunning) {
            countDownTimer.cancel();
            isRunning = false;
            Log.d(TAG, "Sleep timer paused with " + remainingTime + " ms remaining");
        }
    }

    public void resumeTimer() {
        // After cancelTimer or a finish, remainingTime is 0, so nothing happens. A timer that is
        // still running is also left alone.
        if (!isRunning && remainingTime > 0) {
            countDownTimer = new CountDownTimer(remainingTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    remainingTime = millisUntilFinished;
                    isRunning = true;
                    if (listener != null) {
                        listener.onTimerTick(millisUntilFinished);
                    }
                }

                @Override
                public void onFinish() {
                    remainingTime = 0;
                    isRunning = false;
                    if (listener != null) {
                        listener.onTimerFinish();
                    }
                    Log.d(TAG, "Sleep timer finished");
                }
            }.start();

            isRunning = true;
            Log.d(TAG, "Sleep timer resumed with " + remainingTime + " ms remaining");
        }
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    public boolean isRunning() {
        return isRunning;
    }

    // 常用定时选项 (分钟)
    public static final List<Integer> TIME_OPTIONS = Arrays.asList(5, 10, 15, 20, 30, 45, 60);

    public static List<Integer> getTimeOptions() {
        return TIME_OPTIONS;
    }

    public static String formatTime(long milliseconds) {
        // Minutes are not wrapped into hours. For example, 125,000 ms gives 125 s, which is 2 min
        // 5 s and shows as 02:05, and a full hour shows as 60:00.
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    public void cancel() {
        cancelTimer();
    }
}
