/*
 * Config of one bookshelf module view: paddings (design pixels), background asset name, corner
 * radius, background alpha in tenths (10 = opaque) and a free remark.
 */
package com.yl.vlibrary.ad.bean.moduleassembly;

/**
 * A plain holder with no defaults of its own. Any field not set stays 0 or null.
 */
public class BooShelfAssemblyBean {

    /**
     * The paddings are in 750 px design pixels. getPxWithPcScale turns 20 into 20 × 1080 / 750 =
     * 28 px on a 1080 px wide screen, because its integer division drops the .8.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * The asset file name, for example "music_shelf_bg.png". Null means no name was set.
     */
    private String background;
    /**
     * The remark is stored as given, with no parsing here, so its meaning is up to the view that
     * reads it.
     */
    private String remark;
    /**
     * The radius is stored as given, with no unit conversion.
     */
    private int bgRadius;
    /**
     * In tenths, 5 would be half opacity and 10 fully opaque.
     */
    private int bgAlpha;

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getBgRadius() {
        return bgRadius;
    }

    public void setBgRadius(int bgRadius) {
        this.bgRadius = bgRadius;
    }

    public int getBgAlpha() {
        return bgAlpha;
    }

    public void setBgAlpha(int bgAlpha) {
        this.bgAlpha = bgAlpha;
    }
}
