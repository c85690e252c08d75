/*
 * Holds one page's root view; bindPage is empty, so pages bind themselves through BasePage.bind.
 */
package app.browser;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class PageViewHolder extends RecyclerView.ViewHolder {
    public PageViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void bindPage(int position, BasePage data) {
    }
}
