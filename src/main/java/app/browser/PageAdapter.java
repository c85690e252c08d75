/*
 * Serves BasePage objects as the pages of a ViewPager2, with every page getting the same inflated
 * layout. Binding hands the holder's view, this adapter and the shared handler to the page's bind.
 * That bind only accepts the position the constructor assigned. selectedIndex and pager are only
 * stored for callers.
 */
package app.browser;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class PageAdapter extends RecyclerView.Adapter {
    private final ArrayList pages;
    private final Handler handler;
    private int selectedIndex = 0;
    private ViewPager2 pager = null;

    /**
     * Numbering pages by list index here is what lets BasePage.bind pass its position check. An
     * element that is not a BasePage stops the numbering at that index.
     */
    public PageAdapter(@NonNull AppCompatActivity activity, ArrayList pages, Handler handler) {
        this.pages = pages;
        this.handler = handler;

        try {
            for (int i = 0; i < this.pages.size(); i++) {
                ((BasePage) this.pages.get(i)).setPosition(i);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null for a position outside the list or an element that is not a BasePage.
     */
    public BasePage getPageAt(int position) {
        if (position >= 0 && position < getPages().size()) {
            try {
                return (BasePage) getPages().get(position);
            } catch (Exception ex) {
            }
        }

        return null;
    }

    public ArrayList getPages() {
        return pages;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The holder's bindPage is called first, then the page binds itself to the holder's view.
     */
    public void bindViewHolder(@NonNull PageViewHolder holder, int position) {
        holder.bindPage(position, (BasePage) getPages().get(position));
        try {
            ((BasePage) getPages().get(position)).bind(holder.itemView, position, this, handler);
        } catch (Exception ex) {
        }
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(2131492931, parent, false);

        return new PageViewHolder(view);
    }

    public void setSelectedIndex(int idx) {
        this.selectedIndex = idx;
    }

    public void setPager(ViewPager2 pager) {
        this.pager = pager;
    }

    /**
     * Reports 0 if the page list cannot be read.
     */
    @Override
    public int getItemCount() {
        try {
            return getPages().size();
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PageViewHolder) holder, position);
    }

}
