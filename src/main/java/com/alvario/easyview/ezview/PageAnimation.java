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

    public PageAnimation() {
    }

    /** A copy of other's flags. */
    public PageAnimation(PageAnimation other) {
        blur = other.blur;
        blurMore = other.blurMore;
        bold = other.bold;
        boldMore = other.boldMore;
        brightEffect = other.brightEffect;
        color = other.color;
        colorBright = other.colorBright;
        colorContrast = other.colorContrast;
        colorHigh = other.colorHigh;
        colorLow = other.colorLow;
        colorNormal = other.colorNormal;
        colorUltra = other.colorUltra;
        contrast = other.contrast;
        dark = other.dark;
        darkMore = other.darkMore;
        gamma = other.gamma;
        gray = other.gray;
        grayHigh = other.grayHigh;
        grayLow = other.grayLow;
        grayNormal = other.grayNormal;
        grayUltra = other.grayUltra;
        hue = other.hue;
        invert = other.invert;
        saturation = other.saturation;
        sepia = other.sepia;
        sharp = other.sharp;
        sharpEffect = other.sharpEffect;
        toon = other.toon;
        ultra = other.ultra;
    }

    /** Whether any effect is on, so the image has to be filtered. */
    public boolean hasFilter() {
        return blur || blurMore || bold || boldMore || brightEffect || color || colorBright || colorContrast
                || colorHigh || colorLow || colorNormal || colorUltra || contrast || dark || darkMore || gamma
                || gray || grayHigh || grayLow || grayNormal || grayUltra || hue || invert || saturation
                || sepia || sharp || sharpEffect || toon || ultra;
    }

    /** Whether one of the colour channel effects (brightness, saturation, contrast, hue, sharpness) is on. */
    public boolean isEnabled() {
        return colorBright || saturation || colorContrast || hue || sharpEffect;
    }
}
