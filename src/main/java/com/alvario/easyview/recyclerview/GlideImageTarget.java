/*
 * Glide target that draws one loaded bitmap into a chosen image view of a page cell;
 * ImagePageAdapter.loadWithGlide creates one per request. A failed load sends the cell to the
 * adapter's retry path, which re-requests the page's download up to the retry limit. A ready
 * bitmap is checked against the holder, the cell is hidden if it has lost its adapter position,
 * and otherwise the file name, scale type and optional zoom reset are applied before the adapter
 * sizes and shows the bitmap.
 */
package com.alvario.easyview.recyclerview;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.alvario.easyview.ezview.TEzViewImage;

import app.config.AppUtils;

class GlideImageTarget extends CustomTarget<Bitmap> {

    final ImagePageAdapter adapter;
    final ImagePageAdapter.PageViewHolder holder;
    /**
     * The position seen when the request was made; it is only handed to isItemValid and retryItem.
     */
    final int position;
    final TEzViewImage image;
    final String fileName;
    /**
     * True resets the zoom to 1.0 before the bitmap is shown.
     */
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

    /**
     * Nothing is released when Glide clears the target; the image view keeps whatever it was last
     * given.
     */
    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {}

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        ImagePageAdapter.retryItem(adapter, holder, position);
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        onBitmapReady(resource, transition);
    }

    /**
     * Any exception while drawing is swallowed, so a failure here leaves the cell as it was.
     */
    public void onBitmapReady(Bitmap bitmap, Transition<? super Bitmap> t) {
        try {
            if (!adapter.isItemValid(holder, position, image))
                return;

            // A negative adapter position hides the whole cell instead of drawing the bitmap.
            if (holder.getAdapterPosition() < 0) {
                ImagePageAdapter.hideItemViewFor(adapter, holder);
                return;
            }

            // The overlay is hidden first, then the cell container goes through markItemLoading,
            // before the image itself is shown.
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
