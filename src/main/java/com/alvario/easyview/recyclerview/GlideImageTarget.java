package com.alvario.easyview.recyclerview;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.alvario.easyview.ezview.TEzViewImage;

import app.config.AppUtils;

/**
 * Glide target for one strip or cached file. A failure goes to the adapter's retry. On success the
 * bitmap is shown in its own view, and resetZoom sets the zoom back to 1.
 */
class GlideImageTarget extends M0.c_2 {

    final ImagePageAdapter adapter;
    final ImagePageAdapter.PageViewHolder holder;
    final int position;
    final TEzViewImage image;
    final String fileName;
    final boolean resetZoom;


    GlideImageTarget(ImagePageAdapter adapter,
                     ImagePageAdapter.PageViewHolder holder,
                     int position,
                     TEzViewImage image,
                     String fileName,
                     boolean resetZoom) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
        this.image = image;
        this.fileName = fileName;
        this.resetZoom = resetZoom;
    }

    @Override
    public void g(Drawable placeholder) {}

    @Override
    public void d(Drawable errorDrawable) {
        ImagePageAdapter.retryItem(adapter, holder, position);
    }

    @Override
    public void c(Object resource, N0.b_2 transition) {
        onBitmapReady((Bitmap) resource, transition);
    }

    public void onBitmapReady(Bitmap bitmap, N0.b_2 t) {
        try {
            if (!adapter.isItemValid(holder, position, image))
                return;

            // A negative j() hides the whole cell instead of drawing the bitmap.
            if (holder.j() < 0) {
                ImagePageAdapter.hideItemViewFor(adapter, holder);
                return;
            }

            holder.hideLoading();
            ImagePageAdapter.showItemLoading(adapter, holder);

            image.setFileName(fileName);
            AppUtils.applyScaleType(image, ImagePageAdapter.getScaleType(adapter));
            AppUtils.showView(image);

            if (resetZoom)
                image.setZoom(1.0F);

            adapter.showBitmap(image, bitmap);

        } catch (Exception ignored) {
        }
    }
}
