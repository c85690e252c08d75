/*
 * Mutable descriptor for one cell of HorizontalListView, keyed by a ButtonId fixed at
 * construction; that view passes height to a tooltip-resource call and width to an image-resource
 * call, and scales the icon only when weight is above zero.
 */
package com.alvario.easyview.recyclerview;

import app.reader.settings.ButtonId;

public class CellInfo {
    private final ButtonId type;
    private int width;
    private int height;
    private float weight = -1;

    public CellInfo(ButtonId type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public ButtonId getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getWeight() {
        return weight;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Sets the weight on this same instance and returns it, so it can be chained onto the
     * constructor.
     */
    public CellInfo withWeight(float weight) {
        this.weight = weight;
        return this;
    }
}
