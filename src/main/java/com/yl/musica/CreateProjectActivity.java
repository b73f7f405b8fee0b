/*
 * Collects a project name. On Create it stores the name under challenge_name in
 * challenge_settings, sends UPDATE_BARRAGE through LocalBroadcastManager, opens CaptureActivity
 * with the name as project_name, and closes. Cancel just closes.
 */
package com.yl.musica;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CreateProjectActivity extends AppCompatActivity {
    private EditText editTextProjectName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_activity_create_project);

        initViews();
        setupListeners();
    }

    private void initViews() {
        editTextProjectName = findViewById(R.id.editTextProjectName);
    }

    private void setupListeners() {
        findViewById(R.id.buttonCancel).setOnClickListener(v -> finish());

        findViewById(R.id.buttonCreate).setOnClickListener(v -> {
            try {
                String projectName = editTextProjectName.getText().toString().trim();
                // The name is trimmed first, so whitespace-only input counts as empty and only
                // shows the prompt.
                if (!projectName.isEmpty()) {
                    Toast.makeText(CreateProjectActivity.this, "项目 \"" + projectName + "\" 创建成功", Toast.LENGTH_SHORT).show();

                    // 保存挑战名称到SharedPreferences
                    saveChallengeName(projectName);

                    // 发送广播通知弹幕更新
                    Intent updateIntent = new Intent("UPDATE_BARRAGE");
                    // apply() has already updated the in-memory preferences, so a receiver in this
                    // process that reads challenge_name on this broadcast sees the new value.
                    LocalBroadcastManager.getInstance(CreateProjectActivity.this).sendBroadcast(updateIntent);

                    // 创建项目后，跳转到拍照页面开始真正的打卡
                    Intent captureIntent = new Intent(CreateProjectActivity.this, CaptureActivity.class);
                    captureIntent.putExtra("project_name", projectName);
                    startActivity(captureIntent);

                    // Finishing after startActivity leaves CaptureActivity in this screen's place
                    // on the back stack.
                    finish();
                } else {
                    Toast.makeText(CreateProjectActivity.this, "请输入项目名称", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 添加错误提示，帮助调试
                Toast.makeText(CreateProjectActivity.this, 
                    "创建项目失败: " + e.getMessage(), 
                    Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Failures are printed and swallowed, so creation continues even if the name was not saved.
     */
    private void saveChallengeName(String challengeName) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("challenge_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("challenge_name", challengeName);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
