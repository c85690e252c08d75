/*
 * Manages a stored list of dictionary items split into two RecyclerViews: a shown list of checked
 * items and a hidden list of unchecked items. Each time the dialog is shown, populateAdapter
 * reloads every item from settings, and each adapter keeps the items whose checked flag matches
 * its mode. A checkbox toggle, a confirmed move, a drag or a swipe changes the adapters, and
 * saveAll then writes the shown list followed by the hidden list back to settings. On dismissal
 * the changed flag goes to ChangeListener.onToggle, and a cancel calls onDismiss.
 */
package com.alvario.easyview.dialog;

import com.bumptech.glide.request.RequestOptions;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppUtils;
import app.files.FileUtils;
import app.reader.settings.MessageCode;
import app.viewer.MessageDispatcher;
import app.viewer.ThemeUtils;

import loader.GlideLoader;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.ItemActionListener;
import com.alvario.easyview.recyclerview.ItemMoveRecyclerView;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import opds.DictionaryItem;
import opds.IconPaths;

import app.theme.ThemeStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemListDialog3 extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK_FULL;
    private final ChangeListener listener;
    private ItemAdapter recentAdapter = null;
    private ItemAdapter hiddenAdapter = null;
    /**
     * setupList passes this value to setOrientation, where 1 equals LinearLayoutManager.VERTICAL.
     */
    private int spanCount = 1;
    /**
     * A value of -1 highlights no row, because bindItem marks a row selected only when its
     * position equals this index.
     */
    private int selectedIndex;
    /**
     * Set by saveAll and by ClearCallback, and read when the dialog is dismissed.
     */
    private boolean changed = false;
    protected LinearLayoutManager layoutManager;

    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms.
     */
    private final long timeoutMillis = 2 * 60 * 60 * 1000;

    /**
     * SHOW marks the adapter holding checked items, and HIDE the adapter holding unchecked ones.
     */
    public enum VisibilityState {
        SHOW, HIDE;
    }
    public ItemListDialog3(AppCompatActivity activity, ChangeListener listener) {
        super(activity, R.layout.layout_manage_recent_dialog, R.id.dialog_rootView, theme, true, false, false);
        this.listener = listener;

        selectedIndex = -1;
        bindViews(activity);
    }

    private void onDoneClicked(View view) { // 완료
        try {
            close();
        } catch (Exception e) {
        }
    }
    /**
     * The edit dialog gets a ClearCallback, so when it dismisses, the shown list is reloaded from
     * settings.
     */
    private void onClearClicked(AppCompatActivity activity, View view) { // 모두 지우기
        try {
            CatalogEditDialog dialog = new CatalogEditDialog(activity, null, new ClearCallback(this, activity));
            dialog.show();
        } catch (Exception e) {
        }
    }
    private void notifyDismissed(DialogInterface dialog) {
        try {
            if (listener != null)
                listener.onDismiss();
        } catch (Exception e) {
        }
    }
    /**
     * Reads the stored items from settings; a null result makes populateAdapter empty the adapter.
     */
    private List<DictionaryItem> loadItems(Context context) {
        return MyApp.settings.copyPages(context);
    }
    /**
     * Shown items are written before hidden ones. getItems also resets each item's checked flag to
     * match the adapter holding it, so the stored flags record which list every item is in.
     * changed is set before saving, so it stays true even if the save throws.
     */
    private void saveAll(Context context) {
        try {
            changed = true;

            List<DictionaryItem> items = new ArrayList<>();
            items.addAll(recentAdapter.getItems());
            items.addAll(hiddenAdapter.getItems());

            MyApp.settings.setFileList(context, items);
        } catch (Exception e) {
        }
    }
    ItemAdapter getRecentAdapter() {
        return recentAdapter;
    }
    void setChanged(boolean changed) {
        this.changed = changed;
    }
    /**
     * The early returns inside try still pass through finally, so the close message is sent after
     * every call that reaches the try.
     */
    void populateAdapter(Context context, ItemAdapter adapter) {
        try {
            if (adapter == null || adapter.getRecyclerView() == null) return;

            boolean isShow = adapter.getMode() == VisibilityState.SHOW;

            // 1. 로딩 타임아웃 설정
            MessageDispatcher.sendDelayedMessage(context, getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY, 500);

            // 2. 데이터 로드
            List<DictionaryItem> allItems = loadItems(context);
            if (allItems == null) {
                adapter.clearItems();
                return;
            }

            // 3. 필터링 (visibility 기준)
            List<DictionaryItem> filteredItems = new ArrayList<>();
            for (DictionaryItem item : allItems) {
                // For example, an item whose isChecked() is false goes only into the HIDE adapter.
                if (item.isChecked() == isShow) {
                    filteredItems.add(item);
                }
            }

            // 4. UI 업데이트 (플래그로 notify 제어)
            adapter.replaceItems(filteredItems, true);
        } catch (Exception e) {
        } finally {
            // 5. 로딩 종료 처리
            MessageDispatcher.sendMessage(context.getApplicationContext(), getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);

        }
    }
    public void bindViews(AppCompatActivity activity) {
        ImageButton closeButton = getRootView().findViewById(R.id.btn_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onDoneClicked);
        }
        View deleteButton = getRootView().findViewById(R.id.btn_remove);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(v -> onClearClicked(activity, v));
        }
        ItemMoveRecyclerView showRV   = getRootView().findViewById(R.id.list_view);
        ItemMoveRecyclerView hideRV = getRootView().findViewById(R.id.hide_view);
        // setupList reassigns this field for each list, so after both calls it holds the hidden
        // list's manager.
        layoutManager = (LinearLayoutManager) showRV.getLayoutManager();

        // 1. 어댑터 생성
        recentAdapter = new ItemAdapter(showRV, VisibilityState.SHOW, R.layout.item_dictionary_icon);
        hiddenAdapter  = new ItemAdapter(hideRV,   VisibilityState.HIDE, R.layout.item_dictionary_icon);

        // 2. 최근 사용 아이템 RV 설정
        showRV.setClipToPadding(false);
        showRV.setAdapter(recentAdapter);
        // Only the shown list gets an action listener, so only the shown list's adapter receives
        // onItemMoved and onItemRemoved.
        showRV.setItemActionListener(recentAdapter, true);
        setupList(showRV, spanCount);

        // 3. 숨겨진 아이템 RV 설정
        hideRV.setClipToPadding(false);
        hideRV.setAdapter(hiddenAdapter);
        setupList(hideRV, spanCount);

        // onDismissed reports the changed flag, which is true after any save or clear.
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onDismissed() {
                getDialog().applyStatusBar(activity);
                listener.onToggle(changed);
            }

            @Override
            public void onShown() {
                getDialog().applyStatusBar(activity);
                try {
                    // The translucent window background is used only when the dialog is
                    // cancelable.
                    if (isCancelable())
                        AppUtils.setBackgroundResTagged(getRootView().findViewById(R.id.window_background), R.color.translucent_review);
                } catch (Exception e) {
                }
                try {
                    // Both lists are rebuilt from settings each time the dialog appears, so
                    // earlier edits show up only after they have been saved.
                    populateAdapter(activity.getApplicationContext(), recentAdapter);
                    populateAdapter(activity.getApplicationContext(), hiddenAdapter);
                } catch (Exception e) {
                }
            }
        });
        this.setCancelListener(this::notifyDismissed).createDialog();
        setContentView();
    }

    /**
     * Remembers the first visible position and scrolls back to it after the manager is set up. A
     * missing manager is replaced by a wrapper with spanCount as its orientation and no reversal.
     */
    public void setupList(RecyclerView recyclerView, int spanCount) {
        if (recyclerView == null) return;
        // Assumes any existing layout manager is a LinearLayoutManager; the cast fails for other
        // types.
        int first_pos = (recyclerView.getLayoutManager() != null) ? ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() : 0;

        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), spanCount, false);
            recyclerView.setLayoutManager(layoutManager);
        }

        this.spanCount = spanCount;
        layoutManager.setOrientation(spanCount);
        recyclerView.scrollToPosition(first_pos);
    }

/**
 * An inner class, so it can reach the dialog's two adapters, selectedIndex, saveAll and
 * populateAdapter.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> implements ItemActionListener {

    /**
     * Positions in this list are the adapter positions used by every notify call below.
     */
    private final List<DictionaryItem> items = new ArrayList<>();

    private final RecyclerView recyclerView;
    private final VisibilityState mode;
    private final int layoutRes;

    /**
     * A view stays null when the inflated layout lacks its id; bindItem checks only the icon,
     * title and subtitle views.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup container;
        private final ImageView iconView, handleView;
        private final AppCompatCheckedTextView checkBox;
        private final TextView titleView, subtitleView;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_icon_layout);
            iconView = itemView.findViewById(R.id.item_icon);
            checkBox = itemView.findViewById(R.id.item_checkbox);
            handleView = itemView.findViewById(R.id.item_move_handle);
            titleView = itemView.findViewById(R.id.item_title);
            subtitleView = itemView.findViewById(R.id.item_subtitle);
        }

        public ViewGroup getContainer() { return container; }
        public ImageView getIconView() { return iconView; }
        public AppCompatCheckedTextView getCheckBox() { return checkBox; }
        public ImageView getHandleView() { return handleView; }
        public TextView getTitleView() { return titleView; }
        public TextView getSubtitleView() { return subtitleView; }
    }

    public ItemAdapter(RecyclerView recyclerView, VisibilityState mode, int layoutRes) {
        this.recyclerView = recyclerView;
        this.mode = mode;
        this.layoutRes = layoutRes;
    }

    public VisibilityState getMode() {
        return mode;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // layoutRes로 인플레이션
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(ItemViewHolder holder, int position) {
        try {
            if (holder.getIconView() == null || holder.getTitleView() == null || holder.getSubtitleView() == null) return;

            DictionaryItem item = getItem(position);
            if (item == null) return;

            BaseDialog2 dialog = ItemListDialog3.this;
            dialog.applyBackgroundTo(dialog.getActivity(), holder.getContainer());
            holder.getContainer().setSelected(position == selectedIndex);

            Context context = holder.getContainer().getContext();
            // The icon path comes from the item's directory and key. When that file is not valid,
            // the default drawable is set directly.
            String fileName = IconPaths.buildIconPath(context, item.getDirectory(), item.getKey());

            // 아이콘 로드
            if (FileUtils.isValidFile(context, fileName)) {
                int defIconId = R.drawable.round_label_window_24;
                RequestOptions request = GlideLoader.createOptions(false);
                GlideLoader.load(context, fileName, defIconId).apply(request).into(holder.getIconView());
            } else {
                AppUtils.setImageRes(holder.getIconView(), R.drawable.round_label_window_24);
            }

            AppUtils.setText(holder.getTitleView(), item.getTitle());
            AppUtils.setText(holder.getSubtitleView(), item.getSubtitle());
            // The checkbox mirrors the item's stored flag, which is true in the shown list and
            // false in the hidden one.
            holder.getCheckBox().setChecked(item.isChecked());

            // 리스너 설정
            holder.getCheckBox().setOnClickListener(v -> toggleItem(holder.getCheckBox(), item, context, v));
            holder.getHandleView().setOnClickListener(v -> showMoveDialog(context, item, v));
        } catch (Exception e) {}
    }

    /**
     * Flips the checkbox first and then reads the new state. Checked moves the item to the shown
     * list and unchecked moves it to the hidden list. addItem skips keys already present and
     * removeItem skips missing ones, so a repeated toggle cannot duplicate the item.
     */
    private void toggleItem(AppCompatCheckedTextView checkBox, DictionaryItem item, Context context, View v) {
        try {
            checkBox.setChecked(!checkBox.isChecked());
            boolean isChecked = checkBox.isChecked();
            item.setChecked(isChecked);

            if (isChecked) {
                recentAdapter.addItem(item, true);
                hiddenAdapter.removeItem(item, true);
            } else {
                recentAdapter.removeItem(item, true);
                hiddenAdapter.addItem(item, true);
            }
            saveAll(context);
        } catch (Exception e) {}
    }

    /**
     * Asks for confirmation, showing the item title in brackets; Cancel does nothing.
     */
    private void showMoveDialog(Context context, DictionaryItem item, View view) {
        try {
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            builder.setMessage("[" + item.getTitle() + "]" + "\n" + AppUtils.getStringRes(context, R.string.msg_proceed_move))
                    .setPositiveButton(R.string.btn_confirm, (dialog, which) -> onMoveConfirmed(item, context, dialog, which))
                    .setNegativeButton(R.string.btn_cancel, (dialog, which) -> {});
            ThemeUtils.showDialog(context, builder);
        } catch (Exception e) {}
    }

    private void onMoveConfirmed(DictionaryItem item, Context context, DialogInterface dialog, int which) {
        // The item moves from this list to the other one before the save. The reload then
        // rebuilds this list from what was saved.
        removeItem(item, true);
        (this == recentAdapter ? hiddenAdapter : recentAdapter).addItem(item, true);
        saveAll(context);
        // The item left this adapter before saveAll, so the reload finds it saved with the other
        // list's flag and filters it out.
        populateAdapter(getActivity(), this);
    }

    /**
     * Moves the item through adjacent swaps. From 1 to 4 the swaps are (1,2), (2,3) and (3,4), so
     * the item ends at 4 and the old items 2 to 4 each shift up one place. The new order is then
     * saved.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        try {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            saveAll(getActivity());
        } catch (Exception e) {}
    }

    @Override
    public void onItemRemoved(int position) {
        try {
            items.remove(position);
            notifyItemRemoved(position);
            saveAll(getActivity());
        } catch (Exception e) {}
    }

    // --- 상태 관리 로직 ---

    public List<DictionaryItem> getItems() {
        // 호출 시마다 현재 어댑터의 visibility 상태에 따라 체크여부 동기화
        boolean isShow = (getMode() == VisibilityState.SHOW);
        // This rewrites the flags every time, and the live list is returned rather than a copy.
        for (DictionaryItem item : items) {
            item.setChecked(isShow);
        }
        return items;
    }

    /**
     * Returns null for any position outside 0..size-1.
     */
    public DictionaryItem getItem(int position) {
        try {
            if (position >= 0 && position < items.size()) return items.get(position);
        } catch (Exception e) {}
        return null;
    }

    public int indexOfKey(String checkKey) {
        return MyApp.settings.indexOfItemByName(items, checkKey.trim());
    }

    /**
     * Items are matched by trimmed key. A new item is appended, and the insertion is reported at
     * the last index.
     */
    public void addItem(DictionaryItem item, boolean notify) {
        if (item == null || indexOfKey(item.getKey()) >= 0) return;
        items.add(item);
        if (notify) notifyItemInserted(items.size() - 1);
    }

    /**
     * Finds the item by key, not by identity, so an equal-keyed copy from the other adapter is
     * removed as well.
     */
    public void removeItem(DictionaryItem item, boolean notify) {
        if (item == null) return;
        try {
            int idx = indexOfKey(item.getKey());
            if (idx < 0) return;
            items.remove(idx);
            if (notify) notifyItemRemoved(idx);
        } catch (Exception e) {}
    }

    public void replaceItems(List<DictionaryItem> newItems, boolean notify) {
        items.clear();
        items.addAll(newItems);
        if (notify) notifyDataSetChanged();
    }

    /**
     * Notifies only when something was actually removed.
     */
    public void clearItems() {
        if (!items.isEmpty()) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    public RecyclerView getRecyclerView() { return recyclerView; }
    @Override
    public int getItemCount() { return items.size(); }
}

    /**
     * onToggle receives the changed flag on dismissal, and onDismissed ignores its boolean result.
     * onDismiss runs on cancel and does nothing unless overridden.
     */
    public static abstract class ChangeListener {
        public abstract boolean onToggle(boolean changed);

        public void onDismiss() {
        }
    }
}
