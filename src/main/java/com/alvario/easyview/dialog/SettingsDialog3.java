/*
 * Builds a settings dialog in which each control shows one value held in the shared MyApp.app
 * object and, on a tap, writes the new value back and persists it with saveSettings. The
 * constructor runs setupViews to fill and wire every view, then builds the dialog, registers a
 * dismiss hook and sets the content view. List-style settings open a chooser through
 * AppUtils.showListDialog, map the chosen position to an enum, save, and re-read the stored value
 * to redraw the label; switches write their checked state directly. One switch also moves the file
 * tab's active path and view mode, and can lead to a prompt that reloads that tab when album data
 * is missing or newer than the dialog. The dialog keeps no copies of setting values; its own
 * fields are only its creation time, the callback and a header flag.
 */
package com.alvario.easyview.dialog;

import app.browser.FileBrowserBase;
import app.theme.CacheSize;
import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileUtils;
import app.reader.settings.CapitalMode;
import app.reader.settings.DetailLevel;
import app.reader.settings.ListMode;
import app.reader.settings.MarkerStyle;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.RefreshMode;
import app.reader.settings.SelectMode;
import app.reader.settings.StartupView;
import app.reader.settings.TargetScope;
import app.reader.settings.ViewMode;
import app.theme.ThemeStyle;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.SplitMode;

/**
 * Uses layout settings_view3 with dialogRoot as its root, the fixed DEFAULT_THEME, and a final
 * true flag that is passed straight to BaseDialog2.
 */
public class SettingsDialog3 extends BaseDialog2 {
    /**
     * Every instance is built with this one theme; no constructor accepts another.
     */
    private static final ThemeStyle DEFAULT_THEME = ThemeStyle.DARK_FULL;

    /**
     * Taken once, when the instance is created, and never updated. showResetWarning compares album
     * file modification times against it, so only changes made after the dialog opened count: a
     * folder modified 5000 ms after startTime marks the album data as changed.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * May be null; onDismissed checks it before calling canApply.
     */
    private final SettingsCallback callback;
    /**
     * When true, setupViews hides titleView2; when false that view keeps whatever visibility the
     * layout gives it.
     */
    private final boolean showHeader;

    /**
     * The base canApply returns false, and this dialog calls it only on dismiss and ignores the
     * returned value, so subclasses override it for its side effects.
     */
    public abstract static class SettingsCallback {
        public boolean canApply(SettingsDialog3 dialog) {
            return false;
        }
    }

    /**
     * Delegates with showHeader set to false, so titleView2 is left as the layout defines it.
     */
    public SettingsDialog3(AppCompatActivity context, SettingsCallback callback) {
        this(context, false, callback);
    }

    /**
     * The order matters: views are looked up through getRootView and wired first, the dismiss hook
     * is attached to the built dialog, and setContentView comes last.
     */
    public SettingsDialog3(AppCompatActivity context, boolean showHeader, SettingsCallback callback) {
        super(context, R.layout.settings_view3, R.id.dialogRoot, DEFAULT_THEME, true);
        // Cleared on the dialog before any view is set up.
        getDialog().softInputVisible = false;
        this.callback = callback;
        this.showHeader = showHeader;
        // Views are populated and wired before buildDialog and setContentView.
        setupViews(context);
        buildDialog();
        // Runs once the dialog is dismissed, whether through closeButton or any other path that
        // dismisses it.
        getDialog().setLifecycleCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onDismissed() {
                // Refreshes five fields of the shared options object from MyApp.app getters; each
                // field takes exactly the getter on its own line, so the pairing must be kept as
                // written when adding or moving one.
                try {
                    MyApp.app.getOptions().enableSwipe = MyApp.app.isTextThumbEnabled();
                    MyApp.app.getOptions().enableZoom = MyApp.app.isThumbImageEnabled();
                    MyApp.app.getOptions().enableDoubleTap = MyApp.app.isZipThumbEnabled();
                    MyApp.app.getOptions().enableLongPress = MyApp.app.isEpubThumbnailEnabled();
                    MyApp.app.getOptions().enableVolumeKey = MyApp.app.isPdfThumbEnabled();
                    // Called after the options are copied, so the callback sees the refreshed
                    // values.
                    if (callback != null)
                        callback.canApply(SettingsDialog3.this);
                } catch (Exception ignored) {}
                // Outside the try block, so the base dismiss handling still runs when any step
                // above throws and the exception is swallowed.
                super.onDismissed();
            }
        });
        setContentView();
    }

    /**
     * Opens a chooser over selected_toolbar_color_list; the tapped position is turned into a
     * SelectMode by fromIndex, stored, saved, and the label is then redrawn from the stored value
     * rather than from the position.
     */
    private void showColorChoice(final TextView valueView, final AppCompatActivity context, final View view) {
        AppUtils.showListDialog(valueView, R.array.selected_toolbar_color_list, new AppUtils.ItemSelectListener() {
            @Override
            public boolean onItemSelected(int position) {
                try {
                    MyApp.app.setListToolbar(SelectMode.fromIndex(position));
                    MyApp.app.saveSettings(context);
                    // Re-reading through getFileListToolbar makes the label show what the setter
                    // actually kept, even if fromIndex maps the position to a different entry.
                    AppUtils.setTextFromArray(context, valueView, R.array.selected_toolbar_color_list, MyApp.app.getFileListToolbar().getIndex());
                } catch (Exception ignored) {}
                return false;
            }
        });
    }

    /**
     * Same pattern as showColorChoice, but the position goes through SplitMode.fromValue and is
     * shown from file_list_split_list.
     */
    private void showLayoutChoice(final TextView valueView, final AppCompatActivity context, final View view) {
        AppUtils.showListDialog(valueView, R.array.file_list_split_list, new AppUtils.ItemSelectListener() {
            @Override
            public boolean onItemSelected(int position) {
                try {
                    MyApp.app.setFileListSplit(SplitMode.fromValue(position));
                    MyApp.app.saveSettings(context);
                    // The label index comes from getSplitMode().getIndex(), not from the raw
                    // position.
                    AppUtils.setTextFromArray(context, valueView, R.array.file_list_split_list, MyApp.app.getSplitMode().getIndex());
                } catch (Exception ignored) {}
                return false;
            }
        });
    }

    /**
     * Same pattern: the position becomes a MarkerStyle passed to setFolderIconType, and the label
     * is redrawn from file_folder_list.
     */
    private void showZoomChoice(final TextView valueView, final AppCompatActivity context, final View view) {
        AppUtils.showListDialog(valueView, R.array.file_folder_list, new AppUtils.ItemSelectListener() {
            @Override
            public boolean onItemSelected(int position) {
                try {
                    MyApp.app.setFolderIconType(MarkerStyle.fromIndex(position));
                    MyApp.app.saveSettings(context);
                    AppUtils.setTextFromArray(context, valueView, R.array.file_folder_list, MyApp.app.getFolderIconType().getIndex());
                } catch (Exception ignored) {}
                return false;
            }
        });
    }

    /**
     * The position becomes a CapitalMode passed to setCapitalMode; the label is redrawn from
     * file_type_list using getFileNameType's index.
     */
    private void showSortChoice(final TextView valueView, final AppCompatActivity context, final View view) {
        AppUtils.showListDialog(valueView, R.array.file_type_list, new AppUtils.ItemSelectListener() {
            @Override
            public boolean onItemSelected(int position) {
                try {
                    MyApp.app.setCapitalMode(CapitalMode.fromIndex(position));
                    MyApp.app.saveSettings(context);
                    AppUtils.setTextFromArray(context, valueView, R.array.file_type_list, MyApp.app.getFileNameType().getIndex());
                } catch (Exception ignored) {}
                return false;
            }
        });
    }

    /**
     * Static because it touches no instance state. Any exception while building or showing
     * AppearanceDialog is swallowed, so a failure leaves this dialog open and unchanged.
     */
    private static void showLibraryDialog(final AppCompatActivity context, final View view) {
        try {
            // Passes a plain DismissListener with no overrides, so nothing here reacts when the
            // appearance dialog closes.
            new AppearanceDialog(context, new AppearanceDialog.DismissListener()).show();
        } catch (Exception ignored) {}
    }

    /**
     * The listener is an anonymous subclass with an empty body, so OptionsDialog10 runs with its
     * base listener behavior only.
     */
    private void showFolderDialog(final AppCompatActivity context, final View view) {
        try {
            new OptionsDialog10(context, new OptionsDialog10.OptionsListener() {
            }).show();
        } catch (Exception ignored) {}
    }

    /**
     * Opens ExtensionListDialog with an empty SelectListener subclass; this dialog does not
     * observe the selection.
     */
    private void showConfirmDialog(final AppCompatActivity context, final View view) {
        try {
            new ExtensionListDialog(context, new ExtensionListDialog.SelectListener() {
            }).show();
        } catch (Exception ignored) {}
    }

    /**
     * Unlike the other choosers, this one converts the position with StartupView.fromCode and
     * reads the label back with getCode(), so codes and array positions in recent_list must match
     * for the label to be correct.
     */
    private void showThemeChoice(final TextView valueView, final AppCompatActivity context, final View view) {
        AppUtils.showListDialog(valueView, R.array.recent_list, new AppUtils.ItemSelectListener() {
            @Override
            public boolean onItemSelected(int position) {
                try {
                    MyApp.app.setZipOpenMode(StartupView.fromCode(position));
                    MyApp.app.saveSettings(context);
                    // getFileOpenZip is the getter paired with setZipOpenMode here; both use the
                    // code, not an index.
                    AppUtils.setTextFromArray(context, valueView, R.array.recent_list, MyApp.app.getFileOpenZip().getCode());
                } catch (Exception ignored) {}
                return false;
            }
        });
    }

    /**
     * The position becomes a ListMode passed to setOptionQuickPath, and the label is redrawn from
     * list_mode using getQuickPath's index.
     */
    private void showViewModeChoice(final TextView valueView, final AppCompatActivity context, final View view) {
        AppUtils.showListDialog(valueView, R.array.list_mode, new AppUtils.ItemSelectListener() {
            @Override
            public boolean onItemSelected(int position) {
                try {
                    MyApp.app.setOptionQuickPath(ListMode.fromIndex(position));
                    MyApp.app.saveSettings(context);
                    AppUtils.setTextFromArray(context, valueView, R.array.list_mode, MyApp.app.getQuickPath().getIndex());
                } catch (Exception ignored) {}
                return false;
            }
        });
    }

    /**
     * Stores GRID for whichever tab TabRefreshHelper reports as current, saves, and then updates
     * the two toggle icons so the grid one shows as selected.
     */
    private void setGridView(final AppCompatActivity context, final View view) {
        MyApp.app.openMenuTab(TabRefreshHelper.getCurrentTabType(), ListLayoutType.GRID);
        MyApp.app.saveSettings(context);
        this.updateViewModeIcons();
    }

    /**
     * Static; opens the URL held in the help_url string resource and swallows any error, such as
     * having no app to handle it.
     */
    private static void showHelp(final AppCompatActivity context, final View view) {
        try {
            AppUtils.openConfiguredUrl(context, R.string.help_url);
        } catch (Exception ignored) {}
    }

    /**
     * Dismissing through close() also runs the lifecycle hook set in the constructor.
     */
    private void onCloseClick(final View view) {
        try {
            close();
        } catch (Exception ignored) {}
    }

    /**
     * Writes the switch state through setPinchZoom, which is the same setting setupViews loads
     * into pinchZoomSwitch.
     */
    private static void onHiddenFilesToggled(final SwitchCompat toggle, final AppCompatActivity context, final View view) {
        try {
            MyApp.app.setPinchZoom(toggle.isChecked());
            MyApp.app.saveSettings(context);
        } catch (Exception ignored) {}
    }

    /**
     * Saves album mode from the switch and then repoints the file tab. When album mode is on, the
     * tab's mode and active path depend on whether startPath is a relative alias; when off, a
     * start folder is guaranteed and the tab is sent there.
     */
    private void onStartFolderToggled(final SwitchCompat toggle, final AppCompatActivity context, final View view) {
        try {
            MyApp.app.setAlbumMode(toggle.isChecked());
            MyApp.app.saveSettings(context);
            // The file tab may not exist yet; every use below is guarded by a null check.
            final FileBrowserBase tab = TabRefreshHelper.getTab(MenuTab.MENU_TAB_FILE);
            // NONE stays unless album mode is on and startPath is not a relative alias; the
            // disabled branch always passes NONE.
            ViewMode fileDisplayMode = ViewMode.NONE;
            if (MyApp.app.isAlbumMode()) {
                // A non-alias start path switches the tab to LIST and clears activePath to the
                // empty string; an alias start path becomes the active path unchanged.
                if (!StorageHelper.isRelativeAlias(context, MyApp.app.startPath)) {
                    fileDisplayMode = ViewMode.LIST;
                    MyApp.app.activePath = "";
                } else {
                    MyApp.app.activePath = MyApp.app.startPath;
                }
                // Posted before the tab is told about the mode change, with the code from
                // MSG_FILE_PATH_UPDATE and an empty string array as payload.
                MyApp.app.postAt(MessageCode.MSG_FILE_PATH_UPDATE.getCode(), 0, new String[0]);
                if (tab != null) {
                    tab.onViewModeChanged(fileDisplayMode);
                    // Files are loaded only in LIST mode and only when the album list file has a
                    // positive size, so an empty or missing list (size 0 or less) is never loaded.
                    if (fileDisplayMode == ViewMode.LIST) {
                        final long size = FileUtils.getFileSize(context, MyApp.app.getAlbumListVersion());
                        if (size > 0)
                            tab.loadFiles();
                    }
                }
                // Checked again whether or not a tab exists: a size of 0 or less opens the reset
                // warning, for example on the first enable before any album list has been written.
                final long size = FileUtils.getFileSize(context, MyApp.app.getAlbumListVersion());
                if (size <= 0)
                    this.showResetWarning(view);
            } else {
                // With album mode off, an empty startPath is filled from the current path, and if
                // that is also empty from the internal storage root, so the goto message below
                // never carries an empty start path.
                if (MyApp.app.startPath.isEmpty()) {
                    String path = MyApp.app.getCurrentPath(context);
                    if (path.isEmpty())
                        path = StorageHelper.getInternalRootPath(context);
                    MyApp.app.startPath = path;
                }
                // activePath and startPath are equal after this branch, and the tab returns to
                // view mode NONE.
                MyApp.app.activePath = MyApp.app.startPath;
                if (tab != null) {
                    tab.onViewModeChanged(fileDisplayMode);
                }
                // Posts MSG_GOTO_FOLDER with 100 as the second argument and startPath as the
                // payload, in contrast to the 0 used for the path update above.
                MyApp.app.postAt(MessageCode.MSG_GOTO_FOLDER.getCode(), 100, MyApp.app.startPath);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The dots button opens the same reset warning that enabling album mode can open.
     */
    private void onMoreClick(final View view) {
        this.showResetWarning(view);
    }

    /**
     * Writes the switch state through setOpdsButton; largeIconsSwitch is loaded from
     * isOpdsButtonEnabled.
     */
    private static void onLargeIconsToggled(final SwitchCompat toggle, final AppCompatActivity context, final View view) {
        try {
            MyApp.app.setOpdsButton(toggle.isChecked());
            MyApp.app.saveSettings(context);
        } catch (Exception ignored) {}
    }

    /**
     * Writes the switch state through setNetworkButton; thumbnailsSwitch is loaded from
     * isNetworkButtonShown.
     */
    private static void onThumbnailsToggled(final SwitchCompat toggle, final AppCompatActivity context, final View view) {
        try {
            MyApp.app.setNetworkButton(toggle.isChecked());
            MyApp.app.saveSettings(context);
        } catch (Exception ignored) {}
    }

    /**
     * Writes the switch state through setShowFolderInfo; compactViewSwitch is loaded from
     * isFolderInfoShown.
     */
    private static void onCompactToggled(final SwitchCompat toggle, final AppCompatActivity context, final View view) {
        try {
            MyApp.app.setShowFolderInfo(toggle.isChecked());
            MyApp.app.saveSettings(context);
        } catch (Exception ignored) {}
    }

    /**
     * Opens OptionsDialog6 and, when it reports a result, decides whether the album data needs a
     * reload and, if so, asks the user before reloading the file tab.
     */
    private void showResetWarning(final View view) {
        try {
            new OptionsDialog6(getActivity(), new OptionsDialog6.ResultListener() {
                @Override
                public boolean onResult(OptionsDialog6 sender, boolean changed) {
                    try {
                        // Outside album mode the listener returns true at once, so neither the
                        // prompt nor super.onResult is reached.
                        if (!MyApp.app.isAlbumMode())
                            return true;
                        // When the options dialog reports no change, the album files are checked
                        // in turn and the first sign of change stops further checks.
                        if (!changed) {
                            String filePath = MyApp.app.getAlbumListVersion();
                            String folderPath = MyApp.app.getAlbumFolder();
                            String iconPath = MyApp.app.getAlbumFolder();
                            final long size = FileUtils.getFileSize(getActivity(), filePath);
                            // A missing or empty album list file (size 0 or less) counts as
                            // changed.
                            if (size <= 0)
                                changed = true;
                            if (!changed) {
                                // A folder modified later than startTime counts as changed; a time
                                // equal to startTime does not.
                                final long modified = FileUtils.getLastModified(getActivity(), folderPath);
                                if (modified > startTime)
                                    changed = true;
                            }
                            if (!changed) {
                                final long modified = FileUtils.getLastModified(getActivity(), iconPath);
                                if (modified > startTime)
                                    changed = true;
                            }
                        }
                        // Only a detected change shows the yes/no prompt; answering no closes it
                        // without action.
                        if (changed) {
                            final AlertDialog.Builder dialog = ThemeUtils.createDialogBuilder(getActivity());
                            dialog.setMessage(R.string.reset_warning)
                                    .setPositiveButton(AppUtils.getStringRes(getActivity(), R.string.confirm_yes), (dialog1, which) -> reloadFileTab(dialog1, which))
                                    .setNegativeButton(AppUtils.getStringRes(getActivity(), R.string.confirm_no), null);
                            ThemeUtils.showDialog(getActivity(), dialog);
                        }
                    } catch (Exception ignored) {}
                    // The possibly updated changed flag is passed on, so the base handling sees
                    // the result of the checks above.
                    return super.onResult(sender, changed);
                }

                // Static because it uses only global state; it reloads the file tab with the reset
                // flag set to true, and does nothing when no file tab exists.
                private static void reloadFileTab(final DialogInterface dialog, final int which) {
                    try {
                        final FileBrowserBase tab = TabRefreshHelper.getTab(MenuTab.MENU_TAB_FILE);
                        if (tab != null)
                            tab.loadFilesAndReset(true);
                    } catch (Exception ignored) {}
                }
            }).show();
        } catch (Exception ignored) {}
    }

    /**
     * Opens IconPickerDialog3 with true as its flag; each time isSelectable is asked about a
     * CacheSize, the statusView3 label is first refreshed from the stored theme name.
     */
    private void showStorageInfo(final View view) {
        try {
            new IconPickerDialog3(getActivity(), true, new IconPickerDialog3.PickerListener() {
                @Override
                public boolean isSelectable(CacheSize size) {
                    try {
                        // The stored theme name is turned into a CacheSize by name and its index
                        // selects the entry of cache_size to show, the same lookup setupViews does
                        // on open.
                        int index = CacheSize.fromName(MyApp.app.readThemeName(getActivity())).getIndex();
                        AppUtils.setChildTextFromArray(getRootView(), R.id.statusView3, R.array.cache_size, index);
                    } catch (Exception ignored) {}
                    return super.isSelectable(size);
                }
            }).show();
        } catch (Exception ignored) {}
    }

    /**
     * Null-safe, because findViewById returns null when the layout lacks the button.
     */
    private void setIconSelected(final ImageView targetView, final boolean selected) {
        if (targetView == null)
            return;
        try {
            targetView.setSelected(selected);
        } catch (Exception ignored) {}
    }

    /**
     * Reads the layout type stored for the current tab and selects exactly one of the two buttons:
     * any type other than GRID selects the list button, so VERT gives list on and grid off, while
     * GRID gives the reverse.
     */
    private void updateViewModeIcons() {
        try {
            final ListLayoutType layoutType = MyApp.app.getRecyclerViewForTab(TabRefreshHelper.getCurrentTabType());
            final ImageView listModeButton = getRootView().findViewById(R.id.listButton);
            final ImageView gridModeButton = getRootView().findViewById(R.id.gridButton);
            this.setIconSelected(listModeButton, layoutType != ListLayoutType.GRID);
            this.setIconSelected(gridModeButton, layoutType == ListLayoutType.GRID);
        } catch (Exception ignored) {}
    }

    /**
     * Opens SwitchDialog with true as its flag; when an entry is selected, the pathView label is
     * redrawn from page_num_list using getAppMenuUi's code before the base onSelected runs.
     */
    private void showPathPicker(final AppCompatActivity context, final View view) {
        try {
            new SwitchDialog(context, true, new SwitchDialog.SwitchListener() {
                @Override
                public boolean onSelected() {
                    // pathView is looked up again here rather than captured, so the label that
                    // setupViews filled is the one updated.
                    TextView valueView = getRootView().findViewById(R.id.pathView);
                    AppUtils.setTextFromArray(context, valueView, R.array.page_num_list, MyApp.app.getAppMenuUi().getCode());
                    return super.onSelected();
                }
            }).show();
        } catch (Exception ignored) {}
    }

    /**
     * Opens IconPickerDialog with the dialog's tintStatusBar value; after a pick the label passed
     * in from setupViews is redrawn from front_list using getAppMode's code.
     */
    private void showColumnPicker(final AppCompatActivity context, final TextView valueView, final View view) {
        try {
            new IconPickerDialog(context, getDialog().tintStatusBar, new IconPickerDialog.SelectionListener() {
                @Override
                public boolean onIconSelected(RefreshMode refreshMode) {
                    AppUtils.setTextFromArray(context, valueView, R.array.front_list, MyApp.app.getAppMode().getCode());
                    return super.onIconSelected(refreshMode);
                }
            }).show();
        } catch (Exception ignored) {}
    }

    /**
     * The position becomes a DetailLevel stored by setFileCountList, and the label is redrawn from
     * text_size_list using getFileCountListMode's index.
     */
    private void showTextSizeChoice(final TextView valueView, final AppCompatActivity context, final View view) {
        AppUtils.showListDialog(valueView, R.array.text_size_list, new AppUtils.ItemSelectListener() {
            @Override
            public boolean onItemSelected(int position) {
                try {
                    MyApp.app.setFileCountList(DetailLevel.fromIndex(position));
                    MyApp.app.saveSettings(context);
                    AppUtils.setTextFromArray(context, valueView, R.array.text_size_list, MyApp.app.getFileCountListMode().getIndex());
                } catch (Exception ignored) {}
                return false;
            }
        });
    }

    /**
     * Shares text_size_list and DetailLevel with showTextSizeChoice but stores through
     * setFolderGridFileCount and reads back through getFileCountGridMode, so the two settings stay
     * independent.
     */
    private void showIconSizeChoice(final TextView valueView, final AppCompatActivity context, final View view) {
        AppUtils.showListDialog(valueView, R.array.text_size_list, new AppUtils.ItemSelectListener() {
            @Override
            public boolean onItemSelected(int position) {
                try {
                    MyApp.app.setFolderGridFileCount(DetailLevel.fromIndex(position));
                    MyApp.app.saveSettings(context);
                    AppUtils.setTextFromArray(context, valueView, R.array.text_size_list, MyApp.app.getFileCountGridMode().getIndex());
                } catch (Exception ignored) {}
                return false;
            }
        });
    }

    /**
     * This toggle and the seven that follow have no try block, so any exception from the setter or
     * saveSettings is not caught here.
     */
    private static void onPreviewToggled(final SwitchCompat toggle, final AppCompatActivity context, final View view) {
        MyApp.app.setShowUnsupportedFiles(toggle.isChecked());
        MyApp.app.saveSettings(context);
    }

    /**
     * Writes the switch state through setShowEpubInfo; thumbnailsSwitch2 is loaded from
     * isFileListInfoEnabled.
     */
    private static void onThumbnailCacheToggled(final SwitchCompat toggle, final AppCompatActivity context, final View view) {
        MyApp.app.setShowEpubInfo(toggle.isChecked());
        MyApp.app.saveSettings(context);
    }

    /**
     * Writes the switch state through setZipInfo; extensionSwitch is loaded from isZipInfo.
     */
    private static void onExtensionToggled(final SwitchCompat toggle, final AppCompatActivity context, final View view) {
        MyApp.app.setZipInfo(toggle.isChecked());
        MyApp.app.saveSettings(context);
    }

    /**
     * Writes the switch state through setFilePathVisible; sortFoldersTopSw is loaded from
     * isShowFilePath.
     */
    private static void onSortFoldersToggled(final SwitchCompat toggle, final AppCompatActivity context, final View view) {
        MyApp.app.setFilePathVisible(toggle.isChecked());
        MyApp.app.saveSettings(context);
    }

    /**
     * Writes the switch state through setShowFileDate; hiddenSystemFilesSw is loaded from
     * isFileListDateFile.
     */
    private static void onHiddenSystemToggled(final SwitchCompat toggle, final AppCompatActivity context, final View view) {
        MyApp.app.setShowFileDate(toggle.isChecked());
        MyApp.app.saveSettings(context);
    }

    /**
     * Writes the switch state through setReadDateShown; smoothScrollSwitch is loaded from
     * isShowReadDate.
     */
    private static void onSmoothScrollToggled(final SwitchCompat toggle, final AppCompatActivity context, final View view) {
        MyApp.app.setReadDateShown(toggle.isChecked());
        MyApp.app.saveSettings(context);
    }

    /**
     * Writes the switch state through setProgress; animationSwitch is loaded from isShowProgress.
     */
    private static void onAnimationToggled(final SwitchCompat toggle, final AppCompatActivity context, final View view) {
        MyApp.app.setProgress(toggle.isChecked());
        MyApp.app.saveSettings(context);
    }

    /**
     * Writes the switch state through setOpenRecentButton; confirmDeleteSwitch is loaded from
     * isOpenRecentButton.
     */
    private static void onConfirmDeleteToggled(final SwitchCompat toggle, final AppCompatActivity context, final View view) {
        MyApp.app.setOpenRecentButton(toggle.isChecked());
        MyApp.app.saveSettings(context);
    }

    /**
     * Mirror of setGridView: stores VERT for the current tab, saves, and updates the icons so the
     * list button shows as selected.
     */
    private void setListView(final AppCompatActivity context, final View view) {
        MyApp.app.openMenuTab(TabRefreshHelper.getCurrentTabType(), ListLayoutType.VERT);
        MyApp.app.saveSettings(context);
        this.updateViewModeIcons();
    }

    /**
     * The position becomes a TargetScope stored by setTileMode, and the label is redrawn from
     * tile_list1 using getFileTileMode's index.
     */
    private void showAlignChoice(final TextView valueView, final AppCompatActivity context, final View view) {
        AppUtils.showListDialog(valueView, R.array.tile_list1, new AppUtils.ItemSelectListener() {
            @Override
            public boolean onItemSelected(int position) {
                try {
                    MyApp.app.setTileMode(TargetScope.fromIndex(position));
                    MyApp.app.saveSettings(context);
                    AppUtils.setTextFromArray(context, valueView, R.array.tile_list1, MyApp.app.getFileTileMode().getIndex());
                } catch (Exception ignored) {}
                return false;
            }
        });
    }

    private void setupViews(final AppCompatActivity context) {
        try {
            // A true showHeader hides titleView2; nothing here shows it again.
            if (showHeader)
                AppUtils.hideView(getRootView().findViewById(R.id.titleView2));
            // mainLayout6 is made visible every time, whatever showHeader is.
            AppUtils.showView(getRootView().findViewById(R.id.mainLayout6));
            final TextView pathLabel = getRootView().findViewById(R.id.pathTitle);
            final TextView pathValue = getRootView().findViewById(R.id.pathView);
            // Each chooser row follows one pattern: fill the value label from the stored setting,
            // then give the title and value views one shared listener so that tapping either opens
            // the same chooser.
            AppUtils.setTextFromArray(context, pathValue, R.array.page_num_list, MyApp.app.getAppMenuUi().getCode());
            final View.OnClickListener pathListener = v -> showPathPicker(context, v);
            // Each view is checked for null before a listener is attached, since findViewById
            // yields null for an id the layout lacks.
            if (pathLabel != null)
                pathLabel.setOnClickListener(pathListener);
            if (pathValue != null)
                pathValue.setOnClickListener(pathListener);
            final TextView columnLabel = getRootView().findViewById(R.id.columnTitle);
            final TextView columnValue = getRootView().findViewById(R.id.columnView);
            AppUtils.setTextFromArray(context, columnValue, R.array.front_list, MyApp.app.getAppMode().getCode());
            // columnValue is captured so that showColumnPicker can redraw this exact label after a
            // pick.
            final View.OnClickListener columnListener = v -> showColumnPicker(context, columnValue, v);
            if (columnLabel != null)
                columnLabel.setOnClickListener(columnListener);
            if (columnValue != null)
                columnValue.setOnClickListener(columnListener);
            {
                // Kept in its own block so the index variable does not leak into the rest of the
                // method; it shows the stored theme name as an entry of cache_size.
                int index = CacheSize.fromName(MyApp.app.readThemeName(context)).getIndex();
                AppUtils.setChildTextFromArray(getRootView(), R.id.statusView3, R.array.cache_size, index);
            }
            final TextView theme2Label = getRootView().findViewById(R.id.statusTitle3);
            final TextView theme2Value = getRootView().findViewById(R.id.statusView3);
            // Both the title and the value open the same picker, and the picker refreshes the
            // value label itself.
            if (theme2Label != null)
                theme2Label.setOnClickListener(v -> showStorageInfo(v));
            if (theme2Value != null)
                theme2Value.setOnClickListener(v -> showStorageInfo(v));
            final ImageView listModeButton = getRootView().findViewById(R.id.listButton);
            final ImageView gridModeButton = getRootView().findViewById(R.id.gridButton);
            // Sets the selected state of the list and grid buttons from the stored layout before
            // they are tinted and wired.
            updateViewModeIcons();
            // Both buttons get the same tint flag, true when the dialog is cancelable or in light
            // mode; colorIcon below uses isCancelable alone.
            AppUtils.applyIconTint(listModeButton, isCancelable() || isLightMode());
            AppUtils.applyIconTint(gridModeButton, isCancelable() || isLightMode());
            if (listModeButton != null) {
                listModeButton.setOnClickListener(v -> setListView(context, v));
                AppUtils.setTooltipFromResource(listModeButton, R.string.tooltip_list_view);
            }
            if (gridModeButton != null) {
                gridModeButton.setOnClickListener(v -> setGridView(context, v));
                AppUtils.setTooltipFromResource(gridModeButton, R.string.tooltip_icon_view);
            }
            // Each switch is set from its stored value before its listener is attached; the
            // listener is a click listener, so it runs on a user tap, after the switch has
            // flipped, and reads the new isChecked state.
            final SwitchCompat pinchZoomSwitch = getRootView().findViewById(R.id.pinchZoomSwitch);
            if (pinchZoomSwitch != null) {
                pinchZoomSwitch.setChecked(MyApp.app.isPinchZoomEnabled());
                pinchZoomSwitch.setOnClickListener(v -> onHiddenFilesToggled(pinchZoomSwitch, context, v));
            }
            final SwitchCompat startFolderSwitch = getRootView().findViewById(R.id.startFolderSwitch);
            if (startFolderSwitch != null) {
                // Reflects album mode; tapping it runs onStartFolderToggled, which can also move
                // the file tab and open the reset warning.
                startFolderSwitch.setChecked(MyApp.app.isAlbumMode());
                startFolderSwitch.setOnClickListener(v -> onStartFolderToggled(startFolderSwitch, context, v));
            }
            // dotsButton opens the reset warning without changing any setting first.
            final View dotsButton = getRootView().findViewById(R.id.dotsButton);
            if (dotsButton != null) {
                dotsButton.setOnClickListener(v -> onMoreClick(v));
            }
            final SwitchCompat largeIconsSwitch = getRootView().findViewById(R.id.largeIconsSwitch);
            if (largeIconsSwitch != null) {
                largeIconsSwitch.setChecked(MyApp.app.isOpdsButtonEnabled());
                largeIconsSwitch.setOnClickListener(v -> onLargeIconsToggled(largeIconsSwitch, context, v));
            }
            final SwitchCompat thumbnailsSwitch = getRootView().findViewById(R.id.thumbnailsSwitch);
            if (thumbnailsSwitch != null) {
                thumbnailsSwitch.setChecked(MyApp.app.isNetworkButtonShown());
                thumbnailsSwitch.setOnClickListener(v -> onThumbnailsToggled(thumbnailsSwitch, context, v));
            }
            final SwitchCompat compactViewSwitch = getRootView().findViewById(R.id.compactViewSwitch);
            if (compactViewSwitch != null) {
                compactViewSwitch.setChecked(MyApp.app.isFolderInfoShown());
                compactViewSwitch.setOnClickListener(v -> onCompactToggled(compactViewSwitch, context, v));
            }
            final TextView textSizeLabel = getRootView().findViewById(R.id.lineTitle);
            final TextView textSizeValue = getRootView().findViewById(R.id.lineView);
            // The row pairs lineTitle with lineView; the label is filled from the list-count
            // setting read through getFileCountListMode.
            AppUtils.setTextFromArray(context, textSizeValue, R.array.text_size_list, MyApp.app.getFileCountListMode().getIndex());
            final View.OnClickListener textSizeListener = v -> showTextSizeChoice(textSizeValue, context, v);
            if (textSizeLabel != null)
                textSizeLabel.setOnClickListener(textSizeListener);
            if (textSizeValue != null)
                textSizeValue.setOnClickListener(textSizeListener);
            final TextView iconSizeLabel = getRootView().findViewById(R.id.lineTitle2);
            final TextView iconSizeValue = getRootView().findViewById(R.id.lineView2);
            // lineView2 shows the grid-count setting in the same text_size_list, read through
            // getFileCountGridMode.
            AppUtils.setTextFromArray(context, iconSizeValue, R.array.text_size_list, MyApp.app.getFileCountGridMode().getIndex());
            final View.OnClickListener iconSizeListener = v -> showIconSizeChoice(iconSizeValue, context, v);
            if (iconSizeLabel != null)
                iconSizeLabel.setOnClickListener(iconSizeListener);
            if (iconSizeValue != null)
                iconSizeValue.setOnClickListener(iconSizeListener);
            final SwitchCompat previewSwitch = getRootView().findViewById(R.id.previewSwitch);
            if (previewSwitch != null) {
                previewSwitch.setChecked(MyApp.app.isShowUnsupported());
                previewSwitch.setOnClickListener(v -> onPreviewToggled(previewSwitch, context, v));
            }
            final SwitchCompat thumbnailsSwitch2 = getRootView().findViewById(R.id.thumbnailsSwitch2);
            if (thumbnailsSwitch2 != null) {
                thumbnailsSwitch2.setChecked(MyApp.app.isFileListInfoEnabled());
                thumbnailsSwitch2.setOnClickListener(v -> onThumbnailCacheToggled(thumbnailsSwitch2, context, v));
            }
            final SwitchCompat extensionSwitch = getRootView().findViewById(R.id.extensionSwitch);
            if (extensionSwitch != null) {
                extensionSwitch.setChecked(MyApp.app.isZipInfo());
                extensionSwitch.setOnClickListener(v -> onExtensionToggled(extensionSwitch, context, v));
            }
            final SwitchCompat sortFoldersTopSwitch = getRootView().findViewById(R.id.sortFoldersTopSw);
            if (sortFoldersTopSwitch != null) {
                sortFoldersTopSwitch.setChecked(MyApp.app.isShowFilePath());
                sortFoldersTopSwitch.setOnClickListener(v -> onSortFoldersToggled(sortFoldersTopSwitch, context, v));
            }
            final SwitchCompat hiddenSystemFilesSwitch = getRootView().findViewById(R.id.hiddenSystemFilesSw);
            if (hiddenSystemFilesSwitch != null) {
                hiddenSystemFilesSwitch.setChecked(MyApp.app.isFileListDateFile());
                hiddenSystemFilesSwitch.setOnClickListener(v -> onHiddenSystemToggled(hiddenSystemFilesSwitch, context, v));
            }
            final SwitchCompat smoothScrollSwitch = getRootView().findViewById(R.id.smoothScrollSwitch);
            if (smoothScrollSwitch != null) {
                smoothScrollSwitch.setChecked(MyApp.app.isShowReadDate());
                smoothScrollSwitch.setOnClickListener(v -> onSmoothScrollToggled(smoothScrollSwitch, context, v));
            }
            final SwitchCompat animationSwitch = getRootView().findViewById(R.id.animationSwitch);
            if (animationSwitch != null) {
                animationSwitch.setChecked(MyApp.app.isShowProgress());
                animationSwitch.setOnClickListener(v -> onAnimationToggled(animationSwitch, context, v));
            }
            final SwitchCompat confirmDeleteSwitch = getRootView().findViewById(R.id.confirmDeleteSwitch);
            if (confirmDeleteSwitch != null) {
                confirmDeleteSwitch.setChecked(MyApp.app.isOpenRecentButton());
                confirmDeleteSwitch.setOnClickListener(v -> onConfirmDeleteToggled(confirmDeleteSwitch, context, v));
            }
            final TextView alignLabel = getRootView().findViewById(R.id.tileTitle);
            final TextView alignValue = getRootView().findViewById(R.id.tileView);
            // Fills tileView from tile_list1 using the stored tile mode's index; tapping tileTitle
            // or tileView opens showAlignChoice.
            AppUtils.setTextFromArray(context, alignValue, R.array.tile_list1, MyApp.app.getFileTileMode().getIndex());
            final View.OnClickListener alignListener = v -> showAlignChoice(alignValue, context, v);
            if (alignLabel != null)
                alignLabel.setOnClickListener(alignListener);
            if (alignValue != null)
                alignValue.setOnClickListener(alignListener);
            final TextView colorLabel = getRootView().findViewById(R.id.colorTitle);
            final TextView colorValue = getRootView().findViewById(R.id.colorView);
            // Fills colorView from the stored toolbar setting; its row opens showColorChoice.
            AppUtils.setTextFromArray(context, colorValue, R.array.selected_toolbar_color_list, MyApp.app.getFileListToolbar().getIndex());
            final View.OnClickListener colorListener = v -> showColorChoice(colorValue, context, v);
            if (colorLabel != null)
                colorLabel.setOnClickListener(colorListener);
            if (colorValue != null)
                colorValue.setOnClickListener(colorListener);
            final TextView layoutLabel = getRootView().findViewById(R.id.layoutTitle);
            final TextView layoutValue = getRootView().findViewById(R.id.layoutView);
            // Fills layoutView from the stored split mode; its row opens showLayoutChoice.
            AppUtils.setTextFromArray(context, layoutValue, R.array.file_list_split_list, MyApp.app.getSplitMode().getIndex());
            final View.OnClickListener layoutListener = v -> showLayoutChoice(layoutValue, context, v);
            if (layoutLabel != null)
                layoutLabel.setOnClickListener(layoutListener);
            if (layoutValue != null)
                layoutValue.setOnClickListener(layoutListener);
            final TextView zoomLabel = getRootView().findViewById(R.id.zoomTitle);
            final TextView zoomValue = getRootView().findViewById(R.id.zoomView);
            // Fills zoomView from the stored folder icon type; its row opens showZoomChoice.
            AppUtils.setTextFromArray(context, zoomValue, R.array.file_folder_list, MyApp.app.getFolderIconType().getIndex());
            final View.OnClickListener zoomListener = v -> showZoomChoice(zoomValue, context, v);
            if (zoomLabel != null)
                zoomLabel.setOnClickListener(zoomListener);
            if (zoomValue != null)
                zoomValue.setOnClickListener(zoomListener);
            final TextView sortLabel = getRootView().findViewById(R.id.sortTitle);
            final TextView sortValue = getRootView().findViewById(R.id.sortView);
            // Fills sortView from the stored file name type; its row opens showSortChoice.
            AppUtils.setTextFromArray(context, sortValue, R.array.file_type_list, MyApp.app.getFileNameType().getIndex());
            final View.OnClickListener sortListener = v -> showSortChoice(sortValue, context, v);
            if (sortLabel != null)
                sortLabel.setOnClickListener(sortListener);
            if (sortValue != null)
                sortValue.setOnClickListener(sortListener);
            final TextView libraryButton2 = getRootView().findViewById(R.id.libraryButton2);
            final TextView libraryButton = getRootView().findViewById(R.id.libraryButton);
            // Both library buttons share one listener that opens AppearanceDialog.
            final View.OnClickListener libraryListener = v -> showLibraryDialog(context, v);
            if (libraryButton2 != null)
                libraryButton2.setOnClickListener(libraryListener);
            if (libraryButton != null)
                libraryButton.setOnClickListener(libraryListener);
            final View viewMode2 = getRootView().findViewById(R.id.viewmodeButton2);
            final View viewMode = getRootView().findViewById(R.id.viewmodeButton);
            // Both view-mode buttons share one listener that opens OptionsDialog10.
            final View.OnClickListener folderModeListener = v -> showFolderDialog(context, v);
            if (viewMode2 != null)
                viewMode2.setOnClickListener(folderModeListener);
            if (viewMode != null)
                viewMode.setOnClickListener(folderModeListener);
            final View setViewDialog2 = getRootView().findViewById(R.id.contVideoButton2);
            final View setViewDialog = getRootView().findViewById(R.id.contVideoButton);
            // Both contVideo buttons share one listener that opens ExtensionListDialog.
            final View.OnClickListener videoModeListener = v -> showConfirmDialog(context, v);
            if (setViewDialog2 != null)
                setViewDialog2.setOnClickListener(videoModeListener);
            if (setViewDialog != null)
                setViewDialog.setOnClickListener(videoModeListener);
            final TextView zipViewTitle = getRootView().findViewById(R.id.displayAllTitle);
            final TextView zipViewView = getRootView().findViewById(R.id.displayAllView);
            // displayAllView is filled by code rather than index, matching the code-based lookup
            // in showThemeChoice.
            AppUtils.setTextFromArray(context, zipViewView, R.array.recent_list, MyApp.app.getFileOpenZip().getCode());
            final View.OnClickListener zipViewListener = v -> showThemeChoice(zipViewView, context, v);
            if (zipViewTitle != null)
                zipViewTitle.setOnClickListener(zipViewListener);
            if (zipViewView != null)
                zipViewView.setOnClickListener(zipViewListener);
            final TextView quickPathTitle = getRootView().findViewById(R.id.quickPathTitle);
            final TextView quickPathView = getRootView().findViewById(R.id.quickPathView);
            // quickPathView is filled from list_mode using the stored quick path's index; its row
            // opens showViewModeChoice.
            AppUtils.setTextFromArray(context, quickPathView, R.array.list_mode, MyApp.app.getQuickPath().getIndex());
            final View.OnClickListener quickPathListener = v -> showViewModeChoice(quickPathView, context, v);
            if (quickPathTitle != null)
                quickPathTitle.setOnClickListener(quickPathListener);
            if (quickPathView != null)
                quickPathView.setOnClickListener(quickPathListener);
            final ImageView colorIcon = getRootView().findViewById(R.id.fileView3);
            // Tinted with isCancelable only, unlike the list and grid buttons, which also take
            // light mode into account.
            AppUtils.applyIconTint(colorIcon, isCancelable());
            final View helpButton = getRootView().findViewById(R.id.helpButton);
            if (helpButton != null)
                helpButton.setOnClickListener(v -> showHelp(context, v));
            final View closeButton = getRootView().findViewById(R.id.closeButton);
            // Everything above runs inside one try block, so an exception while wiring one control
            // leaves every later control, including this close button, without its listener.
            if (closeButton != null)
                closeButton.setOnClickListener(v -> onCloseClick(v));
        } catch (Exception ignored) {}
    }
}
