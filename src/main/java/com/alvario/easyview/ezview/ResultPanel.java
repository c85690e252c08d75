/*
 * Lists search matches in a RecyclerView, binds each to a row with a highlighted snippet and a
 * progress label, and moves the reader to a match when a row's snippet is tapped. Matches enter
 * through addResult, which skips duplicates and either refreshes and scrolls at once or waits for
 * a later notifyDataChanged. The public ignoreCase flag selects one of two modes for both the
 * adapter and its holders. When set, rows show their stored note and snippet, and a tap may open
 * another chapter found through the viewer's spine. When clear, snippet and progress are computed
 * from the viewer's current text buffer, and a tap only highlights and scrolls. The adapter stays
 * null until setUpRecycler or show runs, and binding and taps read the viewer given to setViewer.
 */
package com.alvario.easyview.ezview;

import app.text.KeyedList;
import app.text.TextBuffer;
import textutil.TextUtils2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppUtils;
import app.doc.ReaderSession;
import app.html.BookContext;
import app.html.BookFormat;
import app.html.CharUtil;
import app.html.CssParser;
import app.html.HtmlParser;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;
import com.alvario.ezlib.text.EzSimpleTextView;

import app.viewer.FileBrowser;

import tts.text.HighlightType;

import java.util.ArrayList;
import java.util.List;

public class ResultPanel
{
    /**
     * One search match; the adapter keeps these in insertion order and binds them by list
     * position.
     */
    public static class ResultItem
    {
        public String note = "";

        public String keyword = "";
        public int rawIndex = 0;//raw text index
        public int position = 0;//search position
        public String snippet = "";
        public int progress = 0;

        /**
         * The arguments are not stored under their own names: position also takes rawIndex,
         * snippet takes href, and progress takes the position argument. bindResult reads position
         * as the match index and progress as the progress value.
         */
        public ResultItem(String note, String keyword, int rawIndex, String href, int position)
        {
            this.note = note;
            this.keyword = keyword;
            this.rawIndex = rawIndex;
            this.position = rawIndex;
            this.snippet = href;
            this.progress = position;
        }
    }

    /**
     * Owns the result list and is the only place rows are created and bound; its holders reach
     * back into the outer panel for the viewer, keyword, colors and mode flag.
     */
    public class ResultAdapter extends RecyclerView.Adapter
    {
        private final List results = new ArrayList();
        private int itemLayoutId;

        /**
         * A match already present, found by indexOfResult, is not added again but only scrolled
         * to. A new match triggers a refresh only when enableScroll is true, so batch callers pass
         * false and notify once at the end.
         */
        public void addResult(String note, String keyword, int rawIndex, String href, int position, boolean enableScroll)
        {
            int index = indexOfResult(keyword, rawIndex);
            if(index >= 0)
            {
                if(enableScroll)
                    scrollToResult(index);

                return;
            }

            results.add(new ResultItem(note, keyword, rawIndex, href, position));

            if(enableScroll)
                notifyDataSetChanged();
        }

        /**
         * Skips the refresh when nothing was there, so reset on an empty list causes no redraw.
         */
        public void clearResults()
        {
            if(results.isEmpty())
                return;

            results.clear();
            notifyDataSetChanged();
        }

        /**
         * Returns null for any index outside the list instead of throwing, and bindResult stops
         * binding that row when it gets null.
         */
        public ResultItem getResult(int index)
        {
            try
            {
                if(index >= 0 && index < results.size())
                    return (ResultItem) results.get(index);
            }
            catch (Exception e){}

            return null;
        }

        /**
         * With ignoreCase clear, a match is a duplicate if its position alone is equal. With it
         * set, the keyword must also be equal ignoring case. Returns -1 when nothing matches.
         */
        public int indexOfResult(String keyword, int index)
        {
            if(!ignoreCase)
            {
                for (int i = 0; i < results.size(); i++)
                {
                    if (((ResultItem) results.get(i)).position == index)
                        return i;
                }
            }
            else
            {
                for (int i = 0; i < results.size(); i++)
                {
                    try
                    {
                        if (((ResultItem) results.get(i)).position == index && ((ResultItem) results.get(i)).keyword.equalsIgnoreCase(keyword))
                            return i;
                    }
                    catch (Exception e){}
                }
            }

            return -1;
        }

        /**
         * Runs in two guarded stages, so a failure while theming still lets the text be bound,
         * while a failure during text binding leaves the row partly filled with no error shown.
         */
        public void bindResult(ResultHolder holder, int index)
        {
            try
            {
                boolean isBlackMode = MyApp.settings.isBlackMode(getContextActivity());
                boolean isDarkMode = MyApp.settings.isDarkMode(getContextActivity());

                BaseDialog2.applyBackground(getContextActivity(), (ViewGroup) holder.itemView, isBlackMode, isDarkMode);

                // Only in the light theme does the title get the slide colors; black and dark
                // modes rely on applyBackground alone.
                if(!isBlackMode && !isDarkMode)
                {
                    int back_color = AppUtils.getColor(holder.itemView.getContext(), R.color.slide_bg);
                    AppUtils.setBackgroundColorValue(holder.getTitleView(), back_color);

                    int text_color = AppUtils.getColor(holder.itemView.getContext(), R.color.slide_text);
                    AppUtils.setTextColorCompat(holder.getTitleView(), text_color);
                }
            }
            catch (Exception e){}

            try
            {
                EzSimpleTextView textView = holder.getSnippetView();
                TextView countView = holder.getPageView();
                if(textView == null || countView == null)
                    return;

                ResultItem item = getResult(index);
                if(item == null)
                    return;

                // With ignoreCase clear, the stored progress is replaced by the viewer's buffer
                // size. For example, a match at 500 in a 2000-character buffer is formatted from
                // 500 and 2000.
                int rawIndex = item.position;
                int position = item.progress;
                if(!ignoreCase)
                    position = tEzText.textBuffer.size();

                // The holder keeps the match index and the item's keyword as its href, which
                // onItemClick later matches against the spine.
                holder.setMatchPosition(rawIndex);
                holder.setHref(item.keyword);

                // The note title is shown only in ignoreCase mode and only when the note is
                // non-empty.
                if(ignoreCase)
                {
                    if(item.note != null && !item.note.isEmpty())
                    {
                        AppUtils.setText(holder.getTitleView(), item.note);
                        AppUtils.showView(holder.getTitleView());
                    }
                    else
                        AppUtils.hideView(holder.getTitleView());
                }
                else
                    AppUtils.hideView(holder.getTitleView());

                // In ignoreCase mode the stored text is shown; otherwise a fresh snippet is cut
                // from the live buffer around the match.
                String href = item.snippet;
                if(!ignoreCase)
                    href = extractSnippet(tEzText.textBuffer, rawIndex);

                int snipet_count = 4;

                textView.setMaxLine(snipet_count);
                textView.setIgnoreCase(true);
                textView.setTextColor(getTextColor());
                textView.setAccelColor(getAccelColor());
                textView.setAccelBold(true);
                // The highlight uses the panel-wide keyword, not the item's own keyword, so
                // changing it with setKeyword affects every row on its next bind.
                textView.setAccelString(getKeyword());
                countView.setTextColor(getCountColor());
                AppUtils.setText(countView, MyApp.settings.formatProgress(rawIndex, position, "%"));
                textView.applyMultiLine(true);
                AppUtils.setText(textView, href);
            }
            catch (Exception e){}
        }

        /**
         * The context is not kept; only the row layout id is used, in onCreateViewHolder.
         */
        public ResultAdapter(Context context, int resourceId)
        {
            itemLayoutId = resourceId;
        }

        @Override
        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
            ResultHolder holder = new ResultHolder(view);

            return holder;
        }

        @Override
        public int getItemCount()
        {
            return results.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ResultHolder itemHolder = (ResultHolder) holder;
            bindResult(itemHolder, position);
        }

        public class ResultHolder extends RecyclerView.ViewHolder
        {
            private int position = 0;//검색위치
            private String href = null;

            private final TextView titleView;
            private final EzSimpleTextView snippetView;
            private final TextView pageView;

            public ResultHolder(View view)
            {
                super(view);

                this.titleView = view.findViewById(R.id.item_title);
                this.snippetView = view.findViewById(R.id.item_snippet);
                this.pageView = view.findViewById(R.id.item_page_indicator);

                // Only the snippet view listens for taps, so tapping the title or the page label
                // does nothing.
                snippetView.setOnClickListener(this::onItemClick);
            }

            /**
             * The listener gets onReset first. In ignoreCase mode it then gets onSelected twice,
             * first with the opened path and then with an empty string; in the other mode it gets
             * onSelected only once, with the empty string.
             */
            private void onItemClick(View view)
            {
                if(getListener() != null)
                    getListener().onReset("");

                if (ignoreCase)
                {
                    // Records that this tap may have switched files, whereas the other branch
                    // clears the flag.
                    modified = true;

                    String path = BaseEzView.applyFileOption(getHostActivity(), getViewer().getFileName(), getHref(), getMatchPosition());
                    // Passing -1 builds the path of the currently open file, with no chapter, to
                    // compare against.
                    String old_path = BaseEzView.buildPagePath(getViewer().getFileName(), -1);

                    // Spine positions are stored one-based: a match at spine entry 2 gives index
                    // 3, and no match leaves -1.
                    int index = -1;
                    KeyedList spine = getViewer().getSpineList();
                    for (int i = 0; i < spine.size(); i++)
                    {
                        if (spine.get(i).equalsIgnoreCase(getHref()))
                        {
                            index = i + 1;
                            break;
                        }
                    }

                    //chapter 이동
                    String path_name = BaseEzView.buildPagePath(path, index);
                    // The file is reopened only when the target page path differs, so a tap within
                    // the current chapter just scrolls.
                    if (!path_name.equalsIgnoreCase(old_path))
                    {
                        getViewer().openFile(path, getMatchPosition());
                    }

                    int row = getViewer().getRowOfIndex(getMatchPosition());
                    // The highlight spans the panel keyword's length from the match, e.g. match
                    // 120 with keyword "cat" covers 120 to 123. The row is looked up before the
                    // highlight call.
                    getViewer().setHighlightRange(getMatchPosition(), getMatchPosition() + getKeyword().length(), HighlightType.COLOR, false);
                    getViewer().setRow(row);

                    if(getListener() != null)
                        getListener().onSelected(path);
                }
                else
                {
                    modified = false;

                    int row = getViewer().getRowOfIndex(getMatchPosition());
                    getViewer().setHighlightRange(getMatchPosition(), getMatchPosition() + getKeyword().length(), HighlightType.COLOR, false);
                    getViewer().setRow(row);
                }

                if(getListener() != null)
                    getListener().onSelected("");
            }

            public int getMatchPosition()
            {
                return position;
            }

            public TextView getTitleView()
            {
                return titleView;
            }

            public EzSimpleTextView getSnippetView()
            {
                return snippetView;
            }

            public TextView getPageView()
            {
                return pageView;
            }

            public String getHref()
            {
                return href;
            }

            public void setMatchPosition(int position)
            {
                this.position = position;
            }

            public void setHref(String href)
            {
                this.href = href;
            }
        }
    }

    protected LinearLayoutManager layoutManager;
    /**
     * Every row is inflated from this one layout.
     */
    private final int itemLayoutId = R.layout.item_epub_find;
    /**
     * Set through setViewer; onItemClick calls it without a null check.
     */
    private TEzViewText tEzText = null;
    private AppCompatActivity activity = null;
    private RecyclerView recyclerView = null;
    private ResultAdapter adapter = null;
    private int orientation = RecyclerView.VERTICAL;
    /**
     * Shared by every row's highlight and by getInputState; reset clears it.
     */
    private String keyword = "";
    private int accelColor = Color.YELLOW;
    private int textColor = Color.WHITE;
    private int countColor = Color.WHITE;
    /**
     * Mode switch read by indexOfResult, bindResult and onItemClick; changing it while rows are
     * shown affects only rows bound afterwards.
     */
    public boolean ignoreCase = false;
    public boolean modified = false;//수정여부

    private int getAccelColor()
    {
        return accelColor;
    }

    private int getCountColor()
    {
        return countColor;
    }

    private int getTextColor()
    {
        return textColor;
    }

    /**
     * Both callbacks default to doing nothing, so a subclass overrides only what it needs.
     */
    public abstract static class ResultListener
    {
        public void onReset(String path) {}
        public void onSelected(String path) {}
    }

    private ResultListener listener = null;

    public ResultListener getListener()
    {
        return listener;
    }

    public void setListener(ResultListener listener)
    {
        this.listener = listener;
    }

    /**
     * This and getHostActivity both return the activity last passed to setActivity.
     */
    public AppCompatActivity getContextActivity()
    {
        return getActivity();
    }

    public AppCompatActivity getHostActivity()
    {
        return getActivity();
    }

    public String getKeyword()
    {
        return keyword;
    }

    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }

    public AppCompatActivity getActivity()
    {
        return activity;
    }

    public TEzViewText getViewer()
    {
        return tEzText;
    }

    public ResultPanel(AppCompatActivity activity)
    {
        setActivity(activity);
    }

    /**
     * The list is looked up in the stored activity, while theme checks use the argument. Any
     * exception leaves the adapter null, which turns addResult and clearResults into no-ops.
     */
    public void setUpRecycler(AppCompatActivity activity)
    {
        try
        {
            recyclerView = getContextActivity().findViewById(R.id.recycler_back_sub);
            if(recyclerView == null)
                return;

            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // Dark colors apply only in black mode; the accent turns gray only when dark mode is
            // also on. Dark mode alone keeps the white defaults.
            if(MyApp.settings.isBlackMode(activity))
            {
                textColor = Color.BLACK;
                accelColor = AppUtils.getColor(activity, R.color.black_accel_color);
                countColor = Color.DKGRAY;

                if(MyApp.settings.isDarkMode(activity))
                    accelColor = Color.parseColor("#A0A0A0");
            }

            adapter = new ResultAdapter(activity, itemLayoutId);
            recyclerView.setClipToPadding(false);
            recyclerView.setAdapter(adapter);

            // Makes sure a layout manager exists; setting the adapter does not create one.
            setOrientation(orientation);
        }
        catch (Exception e){}
    }

    public void notifyDataChanged()
    {
        try
        {
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
        catch (Exception e){}
    }

    public void invalidateView()
    {
        if(recyclerView != null)
            recyclerView.postInvalidate();
    }

    /**
     * Keeps the first visible row across the change and scrolls back to it, or to 0 when no
     * manager existed.
     */
    public void setOrientation(int orientation)
    {
        if(recyclerView == null)
            return;

        //현재 인덱스를 남겨둔다.
        int index = 0;
        if(recyclerView.getLayoutManager() != null)
        {
            index = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        // A new manager is made with the current orientation, so the comparison below still
        // applies the requested one.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if(layoutManager == null)
        {
            layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), this.orientation, false);
            recyclerView.setLayoutManager(layoutManager);
        }

        if (this.orientation != orientation)
        {
            this.orientation = orientation;
            layoutManager.setOrientation(orientation);
        }

        recyclerView.scrollToPosition(index);
    }

    /**
     * Ignores negative indexes and, once the adapter exists, any index at or past the end.
     */
    public void scrollToResult(int index)
    {
        if(recyclerView == null)
            return;

        if(index < 0)
            return;

        if(adapter != null && index >= adapter.getItemCount())
            return;

        recyclerView.smoothScrollToPosition(index);
    }

    public void addResult(String note, String keyword, int rawIndex, String href, int progress, boolean enableScroll)
    {
        if(adapter == null)
            return;

        adapter.addResult(note,keyword,rawIndex,href, progress, enableScroll);
    }

    public void clearResults()
    {
        if(adapter == null)
            return;

        adapter.clearResults();
    }

    public void setActivity(AppCompatActivity activity)
    {
        this.activity = activity;
    }

    public int getResultCount()
    {
        if(adapter == null)
            return 0;

        return adapter.getItemCount();
    }

    public void setViewer(TEzViewText viewer)
    {
        tEzText = viewer;
    }

    /**
     * Converts the buffer's content as EPUB and writes the normalized result back into sb,
     * returning true. On any exception it returns false without that final assignment.
     */
    public boolean appendBookText(Context ctx, TextBuffer sb)
    {
        try
        {
            int res = ReaderSession.getCurrentPage();
            // A page id of zero or less uses the literal caption instead of a string resource.
            String cur_href = res > 0 ? AppUtils.getStringRes(ctx, ReaderSession.getCurrentPage()) : "(Hide image)";

            TextBuffer output = new TextBuffer();
            BookContext bContext = new BookContext();
            CssParser cssParser = new CssParser();
            HtmlParser.ImageTextTracker imageTextTracker = new HtmlParser.ImageTextTracker();

            TextUtils2.convertCore(
                    ctx,
                    new ReaderSession(),
                    imageTextTracker,
                    BookFormat.EPUB,
                    false,
                    false,
                    cssParser,
                    bContext,
                    output,
                    sb,
                    FileBrowser.getProgressDialog().getCurrentFile(),
                    "",
                    cur_href);

            output.normalize();

            sb.assignFrom(output);
            return true;
        }
        catch(Exception e){}

        return false;
    }

    /**
     * Returns up to 56 characters, taken from at most 256 positions and trimmed, or an empty
     * string on any exception.
     */
    public static String extractSnippet(TextBuffer text, int rawIndex)
    {
        try
        {
            TextBuffer sb = new TextBuffer();

            int size = text.size();
            int cntChar = 0;
            // Walk back up to 10 characters to find where the snippet starts
            int index = rawIndex;
            int offset = rawIndex;
            int loops = 0;
            // With no markers and rawIndex 100, the loop stops at index 91. With rawIndex 3, it
            // runs below zero and restarts from offset 0.
            while(true)
            {
                if(index < 0)
                {
                    index = offset;
                    break;
                }

                if(CharUtil.isMarkerEnd(text.chars, index))
                {
                    // A marker end jumps back 40 positions and does not count toward the loop
                    // limit.
                    index -= 40;
                    continue;
                }

                loops++;
                if (loops >= 10)
                    break;

                offset = index;
                index--;
            }

            int i = index;
            // The forward scan stops at the buffer end or 256 positions past the start. Marker
            // starts jump 40 ahead and are not copied.
            while (i < size && i < index + 256)
            {
                if(CharUtil.isMarkerStart(text.chars, i, size))
                {
                    i += 40;
                    continue;
                }

                sb.append(text.chars[i]);
                i++;
                cntChar++;
                // With no markers, a start of 91 copies positions 91 through 146.
                if (cntChar >= 56)
                    break;
            }

            return sb.asString().trim();
        }
        catch (Exception e){}

        return "";
    }

    /** Set while the list holds changes not yet shown. */
    public boolean dirty = false;

    /**
     * Clears the flag before refreshing, so the list is counted as current once it is redrawn.
     */
    public void reload() { dirty = false; notifyDataChanged(); }

    /** The list shows its results again. */
    public void update()
    {
        notifyDataChanged();
    }

    /** The panel is shown in the reader (made on first use). */
    public void show(AppCompatActivity activity)
    {
        // The activity is always replaced, but the list is built only on the first call; later
        // calls just make it visible again.
        setActivity(activity);
        if (recyclerView == null)
            setUpRecycler(activity);
        if (recyclerView != null)
            recyclerView.setVisibility(View.VISIBLE);
    }

    public void close()
    {
        if (recyclerView != null)
            recyclerView.setVisibility(View.GONE);
    }

    /** The results go and the keyword with them. */
    public void reset()
    {
        // clearResults refreshes only when there were results, and the keyword is cleared
        // afterwards.
        clearResults();
        keyword = "";
    }

    /**
     * Returns -1 when there is no layout manager, as well as whatever the manager reports.
     */
    private int firstShown()
    {
        return layoutManager == null ? -1 : layoutManager.findFirstVisibleItemPosition();
    }

    /** A result lies after the first one shown. */
    public boolean hasNext()
    {
        // With the first shown row 3 and 5 results, 4 < 5 gives true. Without a layout manager,
        // firstShown is -1, so this is true whenever any result exists.
        return firstShown() + 1 < getResultCount();
    }

    public boolean hasPrevious()
    {
        // Without a layout manager this is always false.
        return firstShown() > 0;
    }

    /** The layout holding the result list, null before it is made. */
    public ViewGroup getLayout()
    {
        // Assumes the list's parent is a ViewGroup.
        return recyclerView == null ? null : (ViewGroup) recyclerView.getParent();
    }

    /** 0 while no keyword has been entered (the reader then asks for the keyboard), 1 after. */
    public int getInputState()
    {
        // A null keyword counts the same as an empty one.
        return keyword == null || keyword.isEmpty() ? 0 : 1;
    }

}
