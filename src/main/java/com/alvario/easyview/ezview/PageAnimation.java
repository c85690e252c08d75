package com.alvario.easyview.ezview;

/**
 * The picture effects a viewer applies to its pages, one set per kind of page (text, image):
 * each flag is one effect the settings switch on or off.
 */
public class PageAnimation {
    public boolean blur;
    public boolean blurMore;
    public boolean bold;
    public boolean boldMore;
    public boolean brightEffect;
    public boolean color;
    public boolean colorBright;
    public boolean colorContrast;
    public boolean colorHigh;
    public boolean colorLow;
    public boolean colorNormal;
    public boolean colorUltra;
    public boolean contrast;
    public boolean dark;
    public boolean darkMore;
    public boolean gamma;
    public boolean gray;
    public boolean grayHigh;
    public boolean grayLow;
    public boolean grayNormal;
    public boolean grayUltra;
    public boolean hue;
    public boolean invert;
    public boolean saturation;
    public boolean sepia;
    public boolean sharp;
    public boolean sharpEffect;
    public boolean toon;
    public boolean ultra;

    /** Whether any effect is on, so the image has to be filtered. */
    public boolean hasFilter() {
        return blur || blurMore || bold || boldMore || brightEffect || color || colorBright || colorContrast
                || colorHigh || colorLow || colorNormal || colorUltra || contrast || dark || darkMore || gamma
                || gray || grayHigh || grayLow || grayNormal || grayUltra || hue || invert || saturation
                || sepia || sharp || sharpEffect || toon || ultra;
    }
}
