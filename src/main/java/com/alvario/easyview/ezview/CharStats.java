package com.alvario.easyview.ezview;

/** How many characters of a text sample were scanned, and how many were blanks, narrow or wide. */
public class CharStats {
    public int scanned;
    public int total;
    public int space;
    public int narrow;
    public int wide;

    public void reset() {
        scanned = total = space = narrow = wide = 0;
    }
}
