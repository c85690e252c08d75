/*
 * Lists the app's themes as a vertical icon list and applies the one the user taps. The
 * constructor fills matching lists of titles, taken from a string array, and icons, taken from a
 * fixed drawable list. It marks the current theme by looking up the saved theme name, and the
 * inner adapter binds one row per title and highlights that row. Tapping a row restarts the
 * activity with the chosen theme, stores the theme in the settings and closes the dialog. The More
 * link opens a further theme dialog, and cancelling the dialog is reported to the PickerListener.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppUtils;
import app.theme.CacheSize;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.RefreshMode;
import app.theme.ThemeStyle;
import app.viewer.ThemeUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class IconPickerDialog3 extends BaseDialog2 {

    /**
     * Optional hooks; isSelectable is called after a theme has been applied, and its return value
     * is ignored.
     */
    public static abstract class PickerListener {
        public void onDismissed(IconPickerDialog3 dialog) {
            // Do nothing
        }
        public boolean isSelectable(CacheSize cacheSize) {
            return false;
        }
    }
    private static final ThemeStyle theme = ThemeStyle.DARK;

    private final IconPickerDialog3 self = this;
    private final PickerListener listener;
    private final int spanCount = 1;
    private RecyclerView recyclerView = null;
    private IconAdapter adapter = null;
    /**
     * Row index of the current theme; the row whose position equals it is drawn selected, and a
     * tap overwrites it before the list redraws.
     */
    private int selectedIndex = -1;
    private final List<String> titles = new ArrayList<>();
    /**
     * Titles decide the row count, and icons are matched to rows by position, so a title with no
     * icon at its position gets an empty image.
     */
    private final List<Integer> iconIds = new ArrayList<>();

    public IconPickerDialog3(AppCompatActivity activity, boolean useThemeMode, PickerListener listener) {
        super(activity, R.layout.dialog_icon2, 0, theme, true);
        this.listener = listener;
        titles.addAll(AppUtils.getResArray(activity, R.array.str_folder_themes3));
        // The saved theme name is mapped to a CacheSize, and that CacheSize's index becomes the
        // highlighted row.
        selectedIndex = CacheSize.fromName(MyApp.settings.getThemeName(activity)).getIndex();
        iconIds.add(R.drawable.ic_tab_display);
        iconIds.add(R.drawable.ic_ezlighticon);
        iconIds.add(R.drawable.ic_empty);
        iconIds.add(R.drawable.ic_tab_goal);
        iconIds.add(R.drawable.ic_logolibrary);
        iconIds.add(R.drawable.ic_tab_wallpaper);
        iconIds.add(R.drawable.ic_ezicon_default);
        iconIds.add(R.drawable.ic_ezpatterns);
        iconIds.add(R.drawable.ic_tab_square);
        iconIds.add(R.drawable.ic_icon_moon);
        recyclerView = getRootView().findViewById(R.id.icon_recycler);
        // Without the recycler the constructor stops here, so neither button is wired and
        // createDialog is not reached.
        if (recyclerView == null)
            return;
        adapter = new IconAdapter();
        recyclerView.setAdapter(adapter);
        setupLayoutManager(recyclerView, spanCount);

        // Close
        View close = getRootView().findViewById(R.id.btn_close);
        if (close != null)
            close.setOnClickListener(v -> onCloseClick(v));

        // More...
        View more = getRootView().findViewById(R.id.moreTextView);
        if (more != null)
            more.setOnClickListener(v -> onMoreClicked(v));

        // The cancel listener forwards to the PickerListener's onDismissed through
        // onDialogDismissed.
        setCancelListener(di -> onDialogDismissed(di)).createDialog();
        setContentView();
    }

    private void onDialogDismissed(DialogInterface di) {
        try {
            if (self.listener != null)
                self.listener.onDismissed(self);
        } catch (Exception e) {}
    }

    /**
     * Opens ThemeDialog3 over this dialog; the override only calls the default theme-changed
     * behaviour, so this dialog adds nothing of its own.
     */
    private void onMoreClicked(View view) {
        try {
            (new ThemeDialog3(getActivity(), new ThemeDialog3.ThemeListener() {
                @Override
                public void onThemeChanged(ThemeDialog3 dialog) {
                    super.onThemeChanged(dialog);
                }
            })).display();
        } catch (Exception e) {}
    }

    /**
     * Reuses the recycler's existing layout manager or creates one, then sets orientation 1 from
     * spanCount, which is LinearLayoutManager.VERTICAL; the recycler field is configured, not the
     * viewGroup argument.
     */
    private void setupLayoutManager(ViewGroup viewGroup, int spanCount) {
        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null)
                layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), spanCount, false);
            layoutManager.setOrientation(spanCount);
            recyclerView.setLayoutManager(layoutManager);
        } catch (Exception e) {}
    }

    private void onCloseClick(View view) {
        close();
    }

    public class IconAdapter extends RecyclerView.Adapter {

        public class ItemHolder extends RecyclerView.ViewHolder {

            private final ImageView icon;
            private final TextView title;
            private final ViewGroup container;
            public ItemHolder(View v) {
                super(v);
                icon = v.findViewById(R.id.thumbID);
                title = v.findViewById(R.id.info);
                container = v.findViewById(R.id.filterLayout);
            }

            public ViewGroup getContainer() {
                return container;
            }

            public ImageView getIcon() {
                return icon;
            }

            public TextView getTitle() {
                return title;
            }
        }
        public IconAdapter() {}



        /**
         * Applies the tapped theme. The position becomes a CacheSize and the header label and
         * highlight are updated. The activity then restarts with the theme, the cached settings
         * are cleared and the result code tells the caller the theme changed. Finally the theme
         * name is stored and the settings are saved.
         */
        private void onItemClicked(ItemHolder holder, View view) {
            try {
                CacheSize selected = CacheSize.fromIndex(holder.getAdapterPosition());
                int index = selected.getIndex();
                selectedIndex = index;
                // A separate try, so a failure while highlighting the row does not stop the theme
                // from being applied.
                try {
                    if (holder.getContainer() != null)
                        holder.getContainer().setSelected(true);
                } catch (Exception e) {}
                AppUtils.setChildTextFromArray(getRootView(), R.id.str_icon, R.array.str_folder_themes3, index);
                CacheSize themeStyle = CacheSize.fromIndex(index);
                ThemeUtils.restartWithTheme(getActivity(), PageType.NONE, themeStyle);
                MyApp.settings.clearCache();
                getActivity().setResult(MessageCode.ACTIVITY_THEME_UPDATE.getCode());
                String tag = selected.getName();
                MyApp.settings.setThemeName(tag);
                // A READER refresh mode is replaced by HIGH whenever a theme is picked here, and
                // it is applied to the activity before the settings are saved.
                if (MyApp.settings.getRefreshMode() == RefreshMode.READER) {
                    MyApp.settings.setAppMode(RefreshMode.HIGH);
                    MyApp.settings.applyRefreshMode(getActivity());
                }
                MyApp.settings.save(getActivity());
                IconPickerDialog3.this.adapter.notifyDataSetChanged();
                if (listener != null)
                    listener.isSelectable(themeStyle);
            } catch (Exception e) {} finally {
                close();
            }
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int args1) {
            View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_filter2, viewGroup, false);
            return new ItemHolder(rootView);
        }

        /**
         * Binds by the holder's adapter position rather than index, and skips rows outside titles,
         * e.g. RecyclerView.NO_POSITION (-1) for a holder that is no longer attached.
         */
        public void bindItem(ItemHolder holder, int index) {
            try {
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < titles.size()) {

                    //  Use custom dialog's background
                    getDialog().applyBackgroundTo(getActivity(), holder.getContainer());

                    //  Highlight the selected item
                    try {
                        if (holder.getContainer() != null) {
                            boolean selected = (selectedIndex == position);
                            holder.getContainer().setSelected(selected);
                        }
                    } catch (Exception e) {}

                    // Icon ID
                    int icon = -1;
                    // Positions past the ten icons keep -1 and fall into the cleared-image branch
                    // below.
                    if (position >= 0 && position < iconIds.size())
                        icon = iconIds.get(position);

                    //  View.OnClickListener
                    holder.itemView.setOnClickListener(v -> onItemClicked(holder, v));

                    if (icon > 0) {
                        //  Resource ID
                        holder.getIcon().setImageResource(icon);
                    } else {
                        //  Null Bitmap, supress 'old icon'
                        holder.getIcon().setImageBitmap(null);
                    }

                    //  Item icon: Display based on Total Icons
                    AppUtils.toggleGone(holder.getIcon(), !iconIds.isEmpty());

                    //  Item Description - Position
                    AppUtils.setText(holder.getTitle(), titles.get(position));

                    // In the light theme the title turns black and the row gets a tagged drawable
                    // background, set after the dialog background applied above.
                    if (MyApp.settings.isLightTheme(getActivity())) {
                        int color = Color.BLACK;
                        AppUtils.setTextColorCompat(holder.getTitle(), color);
                        AppUtils.setBackgroundResTagged(holder.getContainer(), R.drawable.drawable_bg_beta);
                    }
                }
            } catch (Exception e) {}
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            bindItem((ItemHolder) viewHolder, index);
        }

        @Override
        public int getItemCount() {
            // The row count follows titles, not iconIds.
            return titles.size();
        }
    }
}
