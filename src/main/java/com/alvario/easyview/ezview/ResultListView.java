/*
 * Shows search results in a RecyclerView. Callers add matches with a page, line and text offset,
 * and each match becomes a ResultItem whose short preview is cut from the text around it. The
 * adapter then draws that preview with the search string highlighted. setupView must run once the
 * host activity's layout holds the result list: until it creates the adapter, addItem and
 * clearItems do nothing and item counts are zero. Theme colours are chosen once, in setupView, and
 * a tap on a row is reported to the ResultListener.
 */
package com.alvario.easyview.ezview;

import app.text.TextBuffer;
import app.html.CharUtil;
import app.config.AppUtils;
import com.alvario.easyview.dialog.BaseDialog2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;
import com.alvario.ezlib.text.EzSimpleTextView;

import java.util.ArrayList;
import java.util.List;

public class ResultListView {

    /**
     * Set again on every setOrientation call, so it follows the RecyclerView's current manager.
     */
    protected LinearLayoutManager layoutManager;
    private final int layoutResId = R.layout.ez_item_search;
    /**
     * Reset to false on each item tap; nothing shown here sets it to true.
     */
    public boolean clicked = false;
    private AppCompatActivity activity = null;
    private RecyclerView recyclerView = null;
    private ResultAdapter adapter = null;
    private int orientation = RecyclerView.VERTICAL;
    /**
     * Passed to every bound row as the text to highlight, matched there with case ignored.
     */
    private String accelString = "";
    /**
     * These defaults suit a dark theme; setupView replaces all three for a light theme.
     */
    private int accelColor = Color.YELLOW, textColor = Color.WHITE, indexColor = Color.WHITE;
    private ResultListener listener = null;

    public ResultListView(AppCompatActivity hostActivity) {
        super();
        setActivity(hostActivity);
    }

    /**
     * Steps back from position, then copies forward from there, skipping marked ranges both ways.
     * Trace: from 100 with no markers, the backward loop stops at 91 and the forward loop copies
     * 91 through 146. From 3, the loop runs past 0 and position falls back to last, the smallest
     * index visited, which is 0. Any exception, such as an index outside text.chars, yields an
     * empty string.
     */
    public static String extractPreview(TextBuffer text, int position) {
        try {
            TextBuffer text2 = new TextBuffer();
            int size = text.size();
            int count = 0;
            int last = position;
            int steps = 0;
            // step back up to 10 characters, jumping 40 at a time over skipped ranges
            while (true) {
                // Going past the start restores the last index visited instead of reading a
                // negative one.
                if (position < 0) {
                    position = last;
                    break;
                }
                // A jump takes no step, so a marked range does not use up the step limit.
                if (CharUtil.isMarkerEnd(text.chars, position)) {
                    position -= 40;
                    continue;
                }
                int previous = position - 1;
                // The tenth step breaks before moving, so with no markers position ends nine
                // characters back.
                if (++steps >= 10) {
                    break;
                }
                last = position;
                position = previous;
            }
            // collect at most 56 characters within 256 positions of the start
            int start = position;
            while (position < size && position < start + 256) {
                // A skipped range adds nothing to the preview but still counts toward the
                // 256-position window.
                if (CharUtil.isMarkerStart(text.chars, position, size)) {
                    position += 40;
                    continue;
                }
                text2.append(text.chars[position]);
                position++;
                if (++count >= 56) {
                    break;
                }
            }
            // trim drops whitespace at both ends, so a preview can be shorter than 56 characters.
            return text2.asString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Does nothing before setupView has made the adapter; ResultAdapter.addItem decides on
     * repeated pages and on refreshing.
     */
    public void addItem(String name, String path, int page, int line, TextBuffer text, int charOffset, boolean scroll) {
        if (adapter == null) return;
        adapter.addItem(name, path, page, line, text, charOffset, scroll);
    }

    public void clearItems() {
        if (adapter == null) return;
        adapter.clearItems();
    }

    public AppCompatActivity getHostActivity() {
        return getActivity();
    }

    public String getAccelString() {
        return accelString;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    /**
     * Looks the list up in the activity given to the constructor, while the theme checks and the
     * adapter use the argument. It returns early with no adapter when the layout lacks
     * result_recyclerview, and a swallowed exception has the same effect. A light theme gives
     * black text, a dark-grey index and the accel colour from resources, and a mono theme replaces
     * that accel colour with a fixed grey.
     */
    public void setupView(AppCompatActivity activity) {
        try {
            recyclerView = getHostActivity().findViewById(R.id.result_recyclerview);
            if (recyclerView == null) return;
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (MyApp.config.isLightTheme(activity)) {
                textColor = Color.BLACK;
                accelColor = AppUtils.getColor(activity, R.color.search_color_accel);
                indexColor = Color.DKGRAY;
                if (MyApp.config.isMonoTheme(activity)) accelColor = Color.parseColor("#A0A0A0");
            }
            adapter = new ResultAdapter(activity, layoutResId);
            recyclerView.setClipToPadding(false);
            recyclerView.setAdapter(adapter);
            // Makes sure a layout manager exists even when the layout file set none.
            setOrientation(orientation);
        } catch (Exception ignored) {
        }
    }

    public void refreshAdapter() {
        try {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    public void invalidateView() {
        // postInvalidate only asks for a redraw; unlike refreshAdapter, it does not rebind rows.
        if (recyclerView != null) recyclerView.postInvalidate();
    }

    public void setAccelString(String searchText) {
        accelString = searchText;
    }

    public void setListener(ResultListener actionListener) {
        this.listener = actionListener;
    }

    /**
     * Reads the first visible item before touching the manager and scrolls back to it at the end,
     * so the reader keeps their place; called with the current orientation, it only does that
     * scroll.
     */
    public void setOrientation(int orientation) {
        if (recyclerView == null) return;

        int firstPos = 0;
        if (recyclerView.getLayoutManager() != null)
            firstPos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            // Built with the stored orientation; the check below then switches it if the argument
            // differs.
            layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), this.orientation, false);
            recyclerView.setLayoutManager(layoutManager);
        }
        if (this.orientation != orientation) {
            this.orientation = orientation;
            layoutManager.setOrientation(orientation);
        }
        recyclerView.scrollToPosition(firstPos);
    }

    /**
     * Indexes below 0, or at or past the item count, are ignored; with no adapter only the lower
     * bound is checked.
     */
    public void scrollToPosition(int itemIndex) {
        if (recyclerView == null) return;
        if (itemIndex < 0) return;
        if (adapter != null) {
            if (itemIndex >= adapter.getItemCount()) return;
        }
        recyclerView.smoothScrollToPosition(itemIndex);
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public int getItemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /**
     * Every callback has an empty default, so a listener overrides only the ones it needs.
     */
    public static abstract class ResultListener {

        public void onSearchDone(String queryString) {
        }

        public void onQueryChanged(String queryString) {
        }

        public void onItemSelected(String filePath, int pageIndex, int charOffset) {
        }
    }

    /**
     * preview is computed once, here, from charPos, while length is the size of the whole text
     * buffer, not of the preview.
     */
    public static class ResultItem {

        public String name;
        public String path;
        public int pageIndex;
        public int lineIndex;
        public int charOffset;
        public int length = 0;
        public String preview = null;

        public ResultItem(String title, String filePath, int page, int line, TextBuffer text, int charPos) {
            name = title;
            path = filePath;
            pageIndex = page;
            lineIndex = line;
            charOffset = charPos;
            preview = extractPreview(text, charPos);
            length = text.size();
        }
    }

    /**
     * Keeps ResultItems in the order they were added and binds each to a ResultHolder, reading the
     * outer view's colours, accel string and listener at bind and click time.
     */
    public class ResultAdapter extends RecyclerView.Adapter {
        private final List items = new ArrayList();
        private int itemLayoutResId;

        public ResultAdapter(Context context, int layoutResId) {
            itemLayoutResId = layoutResId;
        }

        /**
         * Calls run as query change, selection, then search done, each only when a listener is
         * set; the selection carries the item's page and char offset with an empty path.
         */
        private void onItemClick(ResultItem item, View view) {
            if (listener != null) listener.onQueryChanged("");
            clicked = false;
            if (listener != null)
                listener.onItemSelected("", item.pageIndex, item.charOffset);
            if (listener != null) listener.onSearchDone("");
        }

        public void addItem(String name, String path, int page, int line, TextBuffer text, int charPos, boolean scroll) {
            // A page already in the list is not added again; with scroll set, the list scrolls to
            // the existing row instead.
            int itemIndex = indexOfItem(path, page);
            if (itemIndex >= 0) {
                if (scroll) scrollToPosition(itemIndex);
                return;
            }
            items.add(new ResultItem(name, path, page, line, text, charPos));
            // Without scroll nothing is notified, so a caller adding quietly must call
            // refreshAdapter afterwards to show the new rows.
            if (scroll) notifyDataSetChanged();
        }

        public void clearItems() {
            // Skips the notify when the list is already empty.
            if (items.isEmpty()) return;
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Returns null for an index out of range, which bindItem treats as nothing to bind.
         */
        public ResultItem getItem(int index) {
            try {
                if (index >= 0 && index < items.size())
                    return (ResultItem) items.get(index);
            } catch (Exception e) {
            }
            return null;
        }

        public int indexOfItem(String path, int page) {
            for (int i = 0; i < items.size(); i++) {
                // Only pageIndex is compared, so two results on the same page count as the same
                // item.
                if (((ResultItem) items.get(i)).pageIndex == page) return i;
            }
            return -1;
        }

        @Override
        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutResId, parent, false);
            return new ResultHolder(view);
        }

        /**
         * Theming and content sit in separate try blocks, so a failed background still lets the
         * text be bound.
         */
        public void bindItem(ResultHolder holder, int position) {
            try {
                boolean b1 = MyApp.config.isLightTheme(getHostActivity());
                boolean b2 = MyApp.config.isMonoTheme(getHostActivity());
                BaseDialog2.applyBackground(getHostActivity(), (ViewGroup) holder.itemView, b1, b2);
                // Title colours are set only for a theme that is neither light nor mono; the title
                // is hidden further down in every case.
                if (!(b1 || b2)) {
                    AppUtils.setBackgroundColorValue(holder.getTitleView(), AppUtils.getColor(holder.itemView.getContext(), R.color.common_list_item_title_background));
                    AppUtils.setTextColorCompat(holder.getTitleView(), AppUtils.getColor(holder.itemView.getContext(), R.color.common_list_item_title_text));
                }
            } catch (Exception e) {
            }
            try {
                EzSimpleTextView textView = holder.getTextView();
                TextView indexView = holder.getIndexView();
                if (textView != null && indexView != null) {
                    ResultItem item = getItem(position);
                    if (item == null) return;
                    // The click listener goes on the text view only, so taps elsewhere on the row
                    // are not handled here.
                    textView.setOnClickListener(view -> onItemClick(item, view));
                    int page = item.pageIndex, line = item.lineIndex;
                    String path = item.path;
                    holder.setPageIndex(page);
                    holder.setKey(path);
                    AppUtils.hideView(holder.getTitleView());
                    String text = item.preview;
                    textView.setMaxLine(4);
                    textView.setIgnoreCase(true);
                    textView.setTextColor(textColor);
                    textView.setAccelColor(accelColor);
                    textView.setAccelBold(true);
                    textView.setAccelString(getAccelString());
                    indexView.setTextColor(indexColor);
                    // Pages show one-based: page index 4 reads "#5", followed by the percent text
                    // in parentheses.
                    AppUtils.setText(indexView, "#" + (page + 1) + " (" + MyApp.config.formatPercent(page, line, "%") + ")");
                    textView.setAccelEnabled(true);
                    AppUtils.setText(textView, text);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ResultHolder) holder, position);
        }

        /**
         * Holds the row's three views, found once when the row is created; pageIndex and key
         * record which result the row last showed.
         */
        public class ResultHolder extends RecyclerView.ViewHolder {

            private final TextView titleView;
            private final EzSimpleTextView textView;
            private final TextView indexView;
            private int pageIndex = 0;
            private String key = null;

            public ResultHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.item_title);
                textView = view.findViewById(R.id.item_text);
                indexView = view.findViewById(R.id.item_menu);
            }

            public TextView getTitleView() {
                return titleView;
            }

            public EzSimpleTextView getTextView() {
                return textView;
            }

            public TextView getIndexView() {
                return indexView;
            }

            public void setPageIndex(int page) {
                pageIndex = page;
            }

            public void setKey(String path) {
                key = path;
            }
        }
    }

    /** The number of results in the list. */
    public int size() {
        return getItemCount();
    }

    /** Empties the list before a new search. */
    public void reset() {
        clearItems();
    }

    public void refresh() {
        refreshAdapter();
    }

    /** The text the results are searched for. */
    public void setKeyword(String keyword) {
        setAccelString(keyword);
    }

    public int getMatchCount() {
        return getItemCount();
    }
}
