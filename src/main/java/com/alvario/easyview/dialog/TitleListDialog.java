/*
 * Shows a list of title entries for a text buffer in a RecyclerView, highlights the entry that
 * covers a given position, and reports taps through ItemCallback. Each time the dialog is shown,
 * startLoad queues loadItems on a PausableTaskQueue. loadItems reads a UTF-8 cache file or, when
 * that yields nothing, runs TitleListLoader and writes a non-empty result back. applyItems then
 * fills the adapter on the UI thread. A progress message is posted before loading and closed after
 * applying or on failure. The cache is deleted when it is older than two hours, when its stored
 * title or title key differs, or when the user confirms the edit dialog, which also starts a
 * reload. Dismissing the dialog clears any pending queued tasks.
 */
package com.alvario.easyview.dialog;

import app.files.FileRecord;
import app.files.FileUtils;
import app.files.StorageEntry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.text.TextBuffer;
import app.text2.TextEncoding;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.GestureTouchListener;
import com.alvario.easyview.recyclerview.RecyclerUtils;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import app.viewer.MessageDispatcher;

import download.PausableTaskQueue;
import download.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import app.reader.settings.MessageCode;

import textutil.TextUtils2;

import app.theme.ThemeStyle;

import tts.TitleEntry;
import tts.TitleKeyHelper;
import tts.TitleListLoader;

public class TitleListDialog extends BaseDialog {

    private final ItemCallback itemCallback;
    private final boolean networkEnabled;
    /**
     * The position compared against each entry's threshold when choosing which row to highlight.
     */
    private final int threshold;
    /**
     * The buffer size, used as the denominator when each row's percentage is formatted.
     */
    private int total = 0;
    private EntryAdapter adapter = null;

    private RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager;
    private int columns = 1;

    /**
     * A value of -1 means no row is highlighted. It is written on the worker thread in loadItems
     * and read on the UI thread in applyItems and bindItem.
     */
    private int selectedIndex = -1;
    private final PausableTaskQueue worker;

    /**
     * Written as the first cache line and compared case-insensitively on read, so a different
     * title invalidates the cache.
     */
    private String title = "";

    private static final ThemeStyle THEME = ThemeStyle.DARK;

    /**
     * Two hours in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000.
     */
    private final long cacheExpiryMillis = 2 * 60 * 60 * 1000L;

    public TitleListDialog(AppCompatActivity activity, boolean networkEnabled, String title, TextBuffer textBuffer, int threshold, ItemCallback itemCallback) {
        super(activity, R.layout.view_dialog_title_list, 2131297455, THEME,true);
        this.itemCallback = itemCallback;
        this.networkEnabled = networkEnabled;
        this.threshold = threshold;
        this.worker =  new PausableTaskQueue();
        this.total= textBuffer.size();
        this.selectedIndex=-1;
        this.title=title;
        // When the title parses as a FileRecord, its first segment with the storage root stripped
        // replaces the raw title. A parse failure or exception keeps the raw title.
        try{
            FileRecord fr=FileRecord.parse(title);
            if (fr!=null) {
                this.title = StorageHelper.stripRoot(activity, fr.getFirstSegment());
            }
        }
        catch (Exception ignored){

        }
        // Called last because the view setup and listeners read the fields assigned above.
        initViews(activity,textBuffer);
    }


    /**
     * Compares the cache file's modification time with the current time minus the expiry. Example:
     * a file written three hours ago falls before that cutoff, so it is deleted and false is
     * returned. Any exception returns true and leaves the file in place.
     */
    private boolean isCacheFresh(Context c) {
        try {
            String cacheKey = getCacheKey(c);
            StorageEntry e = new StorageEntry(c, cacheKey);
            long lastModified = e.lastModified();
            if (lastModified < System.currentTimeMillis() - cacheExpiryMillis) {
                clearCache(c);
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
        }
        return true;
    }

    private void clearCache(Context c) {
        try {
            FileUtils.deleteFile(c, getCacheKey(c));
        } catch (Exception e) {
        }
    }

    private String getCacheKey(Context c) {
        return MyApp.instance.getCachePath(c, ".text_title_list.cache");
    }

    /**
     * Hashes the key built from the root directory and the list suffix. When the builder's build
     * call returns false, an empty string is returned instead.
     */
    private String getTitleKey(Context c){
        TitleKeyHelper.KeyBuilder kb = new TitleKeyHelper.KeyBuilder();
        if (kb.build(c, MyApp.instance.getRootDir(), ".text_title_list")) {
            return AppUtils.hashString(kb.toString());
        }
        return "";
    }



    private void onCloseClick(View v) {
        try {
            dismissDialog();
        } catch (Exception ignored) {}
    }

    /**
     * Opens a TextEditDialog2. A confirmed result deletes the cache and queues a new load, so
     * TitleListLoader runs again instead of reading stale lines.
     */
    private void onConfirmClick(final AppCompatActivity context, final TextBuffer textBuffer, View v) {
        try {
            TextEditDialog2 dialog = new TextEditDialog2(context, new TextEditDialog2.OnResultListener() {
                @Override
                public boolean onResult(TextEditDialog2 editorDialog, boolean confirmed) {
                    if (confirmed) {
                        clearCache(context);
                        startLoad(context, textBuffer);
                    }
                    return true;
                }
            });
            dialog.show();
        } catch (Exception ignored) {}
    }


    /**
     * Runs on the UI thread. clear and setItems both notify the adapter, and the view then scrolls
     * to the highlighted row if there is one.
     */
    private void applyItems(List list, final AppCompatActivity context) {
        try {
            adapter.clear();
            adapter.setItems(list, true);
            if (selectedIndex>=0) {
                recyclerView.scrollToPosition(selectedIndex);
            }
        } catch (Exception ignored) {

        }finally {
            // In finally, so the progress indicator is closed even when filling the adapter
            // throws.
            MessageDispatcher.sendMessage(context, dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
        }
    }

    /**
     * Runs on the worker queue, not the UI thread. Every path ends either by handing the list to
     * applyItems or by closing the progress message in the catch.
     */
    private void loadItems(final AppCompatActivity context, final TextBuffer textBuffer) {
        try {
            // Posted with a 500 ms delay.
            MessageDispatcher.sendDelayedMessage(context, dialogType, MessageCode.WM_MSG_PROGRESS_DELAY, 500);
            TitleListLoader loader = new TitleListLoader(MyApp.instance.getRootDir(), networkEnabled);
            // The loader gets a 2000 ms timeout and up to 50 retries.
            loader.setTimeoutMillis(2000);
            loader.setRetryCount(50);
            List<TitleEntry> list=readCache(context);
            // A cache that is missing, invalid or yields no entries is deleted before the loader
            // runs. Only a non-empty result is written back, so an empty load leaves no cache
            // file.
            if(list==null || list.isEmpty()){
                clearCache(context);
                list = loader
                        .load(context, textBuffer);
                if (list != null && !list.isEmpty()) {
                    writeCache(context, list);
                }
            }
            // A null result becomes an empty list, so applyItems still clears the old rows.
            if(list==null) list=new ArrayList();
            this.selectedIndex=-1;
            // Select the last entry whose position is not beyond the current one
            for(int i=0;i<list.size();i++){
                TitleEntry te=(TitleEntry)list.get(i);
                if (threshold<te.threshold){
                    break;
                }
                this.selectedIndex=i;
            }
            // The same list reference is held in a final variable because list is reassigned above
            // and the lambda needs an unchanging one.
            final List listClone = list;
            ThreadUtil.runOnUi(context, () -> applyItems(listClone, context));
        } catch (Exception ignored) {
            MessageDispatcher.sendMessage(context, dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
        }
    }

    private List readCache(Context c) {
        try {
            // Removes the cache file when it has expired
            isCacheFresh(c);
            List cacheLines = FileUtils.readLinesWithEncoding(c, getCacheKey(c), TextEncoding.ttUTF8);
            // Needs more than two lines: the title line, the key line and at least one entry line.
            if (cacheLines != null && cacheLines.size()>2) {
                String cacheTitle=(String)cacheLines.get(0);
                cacheLines.remove(0);

                String cacheTitleKey=(String)cacheLines.get(0);
                cacheLines.remove(0);
                // The key is checked before the title, both case-insensitively. Either mismatch
                // deletes the file and skips parsing.
                if(!cacheTitleKey.equalsIgnoreCase(this.getTitleKey(c))){
                    clearCache(c);
                    cacheLines=null;
                }
                else if(!cacheTitle.equalsIgnoreCase(this.title)){
                    clearCache(c);
                    cacheLines=null;
                }
                if(cacheLines!=null){
                    List<TitleEntry> list = new ArrayList<>();
                    for (String line : (List<String>) cacheLines) {
                        // Each line is split at its first '=' only, so a label may itself contain
                        // '='. Lines with no '=' are skipped, and a position that is not a number
                        // becomes 0. Example: "120=Chapter 2" gives threshold 120 and label
                        // "Chapter 2".
                        int index = line.indexOf('=');
                        if (index < 0) {
                            continue;
                        }
                        String sTmp = TextUtils2.substringSafe(line, 0, index).trim();
                        int t = 0;
                        try {
                            t = Integer.parseInt(sTmp);
                        } catch (Exception ignored) {}

                        String label = TextUtils2.substringFrom(line, index + 1).trim();
                        TitleEntry e = new TitleEntry(t,label);
                        list.add(e);
                    }
                    // Returning null instead of an empty list makes loadItems fall back to the
                    // loader.
                    if (list.isEmpty()) return null;
                    return list;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void writeCache(Context c, List list) {
        try {
            String cacheKey = getCacheKey(c);
            // The old file is deleted before the empty check, so calling this with an empty or
            // null list still removes the cache.
            clearCache(c);

            if (list == null || list.isEmpty()) return;

            // Cache layout: title line, title key line, then one "position=label" line per entry
            List cacheLines = new ArrayList<>();
            cacheLines.add(this.title);
            cacheLines.add(this.getTitleKey(c));

            for (Object entry :list) {
                TitleEntry te=(TitleEntry)entry;
                // Each entry is written as its threshold and label joined by '=', matching the
                // parser in readCache.
                String line= te.threshold+"="+te.label;
                cacheLines.add(line);
            }

            FileUtils.writeLinesFile(cacheKey, cacheLines);
        } catch (Exception ignored) {

        }
    }

    private void startLoad(final AppCompatActivity context, final TextBuffer textBuffer) {
        try {
            // Loads go through the pausable queue, so onDismissed can drop them with clearTasks.
            worker.execute(() -> loadItems(context, textBuffer));
        } catch (Exception ignored) {
        }
    }


    /**
     * Receives the entry's label and threshold. Returning true dismisses the dialog.
     */
    public abstract static class ItemCallback {
        public abstract boolean onItemChosen(String title, int handle);
    }

    public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.ViewHolder> {
        private final List items = new ArrayList<>();
        private final int layoutId;

        public EntryAdapter(int layoutId) {
            this.layoutId = layoutId;
        }

        /**
         * The dialog is also dismissed when the callback throws.
         */
        private void onItemClick(TitleEntry entry, View v) {
            try {
                if(itemCallback.onItemChosen(entry.label,entry.threshold)){
                    dismissDialog();
                }
            } catch (Exception ignored) {
                dismissDialog();
            }
        }



        /**
         * Notifies the adapter only when there was something to remove.
         */
        public void clear() {
            if (!items.isEmpty()) {
                items.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * Returns null for an out-of-range position instead of throwing.
         */
        public TitleEntry getItem(int position) {
            try {
                if (position >= 0 && position < items.size()) {
                    return (TitleEntry) items.get(position);
                }
            } catch (Exception ignored) {
            }
            return null;
        }


        /**
         * Returns without binding when either text view is missing or the position has no entry.
         */
        public void bindItem(ViewHolder holder, int position) {
            try {
                TextView tvTitle=holder.getTitleView();
                TextView tvData=holder.getPercentView();

                if (tvTitle == null) return;
                if (tvData == null) return;

                TitleEntry entry = this.getItem(position);
                if (entry == null) return;

                applyStyleFromConfig(getActivity(), holder.getContainer());

                // Only the row at selectedIndex is marked selected, so it shows as the highlighted
                // entry.
                holder.getContainer().setSelected(position==selectedIndex);

                // Row 0 hides its number, and later rows show their adapter position, so the
                // second row shows 1.
                if(position==0) AppUtils.hideView(holder.getNumberView());
                else{
                    AppUtils.showView(holder.getNumberView());
                    holder.getNumberView().setText(String.valueOf(position));
                }

                int handle = entry.threshold;
                String title = entry.label;


                holder.setIndex(handle);


                AppUtils.setText(tvTitle, title);

                // The percentage is built by MyApp.formatPercent from the entry's threshold and
                // the buffer size.
                String percentStr= MyApp.instance.formatPercent(handle,total,"%");

                AppUtils.setText(tvData, percentStr);

                // The click listener is set again on every bind so that it captures the entry now
                // shown in the reused holder.
                holder.getContainer().setOnClickListener(v -> onItemClick(entry, v));
            } catch (Exception ignored) {
            }
        }

        @Override
        public EntryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
            return new EntryAdapter.ViewHolder(view);
        }

        public void setItems(List items, boolean notify) {
            this.items.clear();
            // The given entries are copied into the adapter's own list, so later changes to the
            // caller's list do not change the rows.
            this.items.addAll(items);
            if (notify) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }


        @Override
        public void onBindViewHolder(EntryAdapter.ViewHolder holder, int position) {
            this.bindItem(holder, position);
        }

        /**
         * Finds its container and text views by numeric ids. setIndex stores the entry threshold
         * in the holder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private int index = 0;
            private final ViewGroup container;
            private final TextView numberView;
            private final TextView titleView;
            private final TextView percentView;

            public ViewHolder(View v) {
                super(v);
                this.container = (ViewGroup) v.findViewById(2131297424);
                this.numberView = (TextView) v.findViewById(2131298425);
                this.titleView = (TextView) v.findViewById(2131298316);
                this.percentView = (TextView) v.findViewById(2131298322);
            }

            public ViewGroup getContainer() {
                return container;
            }

            public TextView getNumberView() {
                return numberView;
            }

            public TextView getTitleView() {
                return titleView;
            }

            public TextView getPercentView() {
                return percentView;
            }

            public void setIndex(final int index) {
                this.index = index;
            }
        }
    }

    /**
     * Does nothing when recyclerView is null. A layout manager is created only when none is set,
     * and the column setting is touched only when the count changes. The value read before any
     * change is passed back to scrollToPosition afterwards.
     */
    public void setColumns(int newColumns) {
        if (null == recyclerView) return;
        // spanCount holds the first visible item position, or 0 when there is no layout manager
        // yet.
        int spanCount = recyclerView.getLayoutManager() != null ? ((LinearLayoutManager) recyclerView.
                getLayoutManager()).findFirstVisibleItemPosition() : 0;
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), newColumns, false);
            recyclerView.setLayoutManager(layoutManager);
        }
        if (columns != newColumns) {
            columns = newColumns;
            layoutManager.setOrientation(newColumns);
        }

        recyclerView.scrollToPosition(spanCount);
    }



    /**
     * Expects contentView to contain the RecyclerView, because the list view is used without a
     * null check. The title, close and OK views are optional.
     */
    public void initViews(final AppCompatActivity context, final TextBuffer textBuffer) {
        TextView tvTitle = contentView.findViewById(R.id.dialog_title);
        if (tvTitle != null) {
            AppUtils.setTextFromResource(tvTitle, R.string.reader_menu_chapters);
        }
        ImageButton btnCancel = contentView.findViewById(R.id.dialog_close);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> onCloseClick(v));
        }
        View btnOkView = contentView.findViewById(R.id.btn_dialog_ok);
        if (btnOkView != null) {
            btnOkView.setOnClickListener(v -> onConfirmClick(context,textBuffer,v));
        }
        recyclerView = contentView.findViewById(R.id.view_textview);
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        adapter = new TitleListDialog.EntryAdapter(R.layout.view_dialog_item_title);
        // A swipe up scrolls to the first item, and a swipe down scrolls to the end. Two-finger
        // swipes move by a page down or back.
        recyclerView.addOnItemTouchListener(new GestureTouchListener(new GestureTouchListener.GestureCallback() {
                    @Override
                    public void onSwipeUp() {
                        RecyclerUtils.scrollToPosition(recyclerView, 0);
                    }
                    @Override
                    public void onSwipeDown() {
                        RecyclerUtils.scrollToPosition(recyclerView, RecyclerUtils.getItemCount(recyclerView));
                    }
                    @Override
                    public void onTwoFingerSwipeDown() {
                        RecyclerUtils.scrollToLastVisible(recyclerView, false);
                    }
                    @Override
                    public void onTwoFingerSwipeUp() {
                        RecyclerUtils.scrollBackOnePage(recyclerView, false);
                    }
                    @Override
                    public void onMultiFingerGesture(int fingerCount, boolean isDown) {
                        super.onMultiFingerGesture(fingerCount, isDown);
                    }
                }
        ));
        recyclerView.setClipToPadding(false);
        recyclerView.setAdapter(adapter);

        // When the layout has no layout manager, this call creates one, so the list can render.
        setColumns(columns);
        // Each show starts a load, which reads from the cache while it is fresh. Dismissal clears
        // queued tasks so pending loads do not run against a closed dialog.
        this.setDialogListener(new BaseDialog.DialogListener() {
            @Override
            public void onDismissed() {
                hideSoftKeyboard();
                worker.clearTasks();
            }
            @Override
            public void onShown() {
                hideSoftKeyboard();
                startLoad(context,textBuffer);
            }
        });
    }


}
