/*
 * A challenge project: its name, progress (days with records), total days (0 = no limit) and
 * creation time, taken when the object is made.
 */
package com.yl.musica.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Project {

    private String name;
    private int progress;
    private int total;
    private long createTime;

    public Project(String name) {
        this.name = name;
        this.createTime = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getTotal() {
        return total;
    }

    public String getFormattedCreateTime() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(createTime));
    }
}
