/*
 * Asks for one runtime permission for the Activity in front (LApp.getActivityTop). A permission
 * already held is reported at once; otherwise the message is shown as a toast, the system is asked
 * and the answer reaches the callback through a headless Fragment, so callers' Activities need not
 * forward onRequestPermissionsResult.
 */
package com.yl.vlibrary.utils;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.yl.vlibrary.app.LApp;

public class PermissionManager {

    public interface PermissionCallBack {
        void onGranted();

        void onDenied();
    }

    public static void requestPermission(String permission, String message, PermissionCallBack callBack) {
        FragmentActivity activity = (FragmentActivity) LApp.getActivityTop();
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callBack.onGranted();
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        RequestFragment fragment = new RequestFragment();
        fragment.permission = permission;
        fragment.callBack = callBack;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
    }

    public static class RequestFragment extends Fragment {

        private String permission;
        private PermissionCallBack callBack;

        private final ActivityResultLauncher<String> launcher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                    if (callBack == null) {
                        return;
                    }
                    if (granted) {
                        callBack.onGranted();
                    } else {
                        callBack.onDenied();
                    }
                });

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A copy the system recreated has lost its callback, and only waits for the answer to remove itself.
            if (savedInstanceState == null) {
                launcher.launch(permission);
            }
        }
    }
}
