/*
 * Holds one day's entry (date, photo path, mood, note, timestamp, hash and project name) as a
 * mutable, serializable value object. Both constructors give it a fresh random UUID, which setId
 * can replace. Equality and hashing cover every field, including that id.
 */
package com.yl.musica.model;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * 日常记录数据模型类
 * 用于存储用户的每日记录，包括日期、照片路径、心情、笔记等
 */
public class DailyRecord implements Serializable {
    /**
     * Kept at 1. Java serialization rejects stored records whose class declares a different value,
     * so keep it unchanged unless old serialized records may be dropped.
     */
    private static final long serialVersionUID = 1L;
    private String id; // 唯一标识符
    private String date; // 记录日期
    private String photoPath; // 照片路径
    private String mood; // 心情
    private String note; // 笔记
    private long timestamp; // 时间戳
    private String hash; // 数据哈希
    private String projectName; // 项目名称

    /**
     * 默认构造函数
     */
    public DailyRecord() {
        // The no-argument form leaves every other field null or 0, so callers fill them through
        // the setters.
        this.id = UUID.randomUUID().toString();
    }

    /**
     * 带参数的构造函数
     */
    public DailyRecord(String date, String photoPath, String mood, String note, long timestamp, String hash) {
        // projectName is not a parameter here and stays null until setProjectName is called.
        this.id = UUID.randomUUID().toString();
        this.date = date;
        this.photoPath = photoPath;
        this.mood = mood;
        this.note = note;
        this.timestamp = timestamp;
        this.hash = hash;
    }

    // Getters
    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getMood() {
        return mood;
    }

    public String getNote() {
        return note;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getHash() {
        return hash;
    }

    public String getProjectName() {
        return projectName;
    }

    // Setters
    public void setId(String id) {
        // Replaces the generated UUID, for example when rebuilding a record that already has an
        // identity. Because id takes part in equals, this also changes which records compare
        // equal.
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setMood(String mood) {
        this.mood = mood;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    // 重写equals和hashCode方法
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DailyRecord that = (DailyRecord) o;
        // Two records with identical content but different ids are not equal, because the
        // generated id is compared along with the other seven fields. A null field matches only
        // null.
        return timestamp == that.timestamp &&
                Objects.equals(id, that.id) &&
                Objects.equals(date, that.date) &&
                Objects.equals(photoPath, that.photoPath) &&
                Objects.equals(mood, that.mood) &&
                Objects.equals(note, that.note) &&
                Objects.equals(hash, that.hash) &&
                Objects.equals(projectName, that.projectName);
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, so the two stay consistent. Every field is
        // mutable, so changing one while the record is held in a HashSet or used as a HashMap key
        // leaves it filed under its old hash.
        return Objects.hash(id, date, photoPath, mood, note, timestamp, hash, projectName);
    }

    @Override
    public String toString() {
        return "DailyRecord{" +
                "id='" + id + '\'' +
                ", date='" + date + '\'' +
                ", photoPath='" + photoPath + '\'' +
                ", mood='" + mood + '\'' +
                ", note='" + note + '\'' +
                ", timestamp=" + timestamp +
                ", hash='" + hash + '\'' +
                ", projectName='" + projectName + '\'' +
                '}';
    }
}
