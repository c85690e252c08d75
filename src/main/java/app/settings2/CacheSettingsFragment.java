/*
 * Settings screen for caches and network downloads. onReady fills each value label from
 * MyApp.config and wires label and value views to list pickers; each picker saves the chosen enum,
 * calls config.save and redraws the value from config. It also binds three switches and five clear
 * buttons. Folder sizes are measured in jobs posted to sizeTasks and written back through
 * ThreadUtil.runOnUi. Deletions run on deleteTasks and set the shared static CacheSizer.skipPath,
 * which every delete path resets to "" in a finally block. Nearly every method swallows its own
 * exceptions, so a failure leaves the screen as it was without an error.
 */
package app.settings2;

import app.browser.FileBrowserBase;

import app.cachesize.CacheSizer;
import app.cachesize.StorageType;
import app.cachesize.ThumbCache;

import app.config.AppUtils;
import app.config.Protocol;
import app.config.StorageHelper;

import app.files.FileRecord;

import app.reader.settings.ConflictPolicy;
import app.reader.settings.DownScrollStep;
import app.reader.settings.FileAction;
import app.reader.settings.HistoryRetention;
import app.reader.settings.LogFilter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.FileListDialog;

import app.viewer.CacheManager;
import app.viewer.MessageDispatcher;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;

import download.SerialTaskQueue;
import download.ThreadUtil;

import java.io.File;

/**
 * Relies on inherited safeContext, getRootView and getAppCompatActivity. The view comes from
 * layoutId, which the constructor sets.
 */
public class CacheSettingsFragment extends BaseFragment {

    /**
     * Every compute* method posts its measurement here, and onDestroy resets it. The jobs capture
     * this fragment, because they call getAppCompatActivity and getRootView.
     */
    protected final SerialTaskQueue sizeTasks = new SerialTaskQueue();
    /**
     * Used by the three start* methods for folder deletions; also reset in onDestroy.
     */
    protected final SerialTaskQueue deleteTasks = new SerialTaskQueue();

    /**
     * Opens a FileListDialog over the folder for the given protocol. Only the FTP and CACHE
     * buttons reach this method.
     */
    private void clearFolder(Protocol type) {

        try {

            FileListDialog dialog = new FileListDialog(getAppCompatActivity(), type, new FileListDialog.FileListListener() {
                @Override
                public boolean onClose(FileListDialog dialog) {
                    // Remeasures FTP plus CACHE after the dialog closes, so the download size
                    // label shows what is on disk then. The super call keeps the listener's
                    // default close result.
                    computeCacheSizes();
                    return super.onClose(dialog);
                }
            });
            dialog.show();

        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a themed yes/no dialog whose title is a string resource id. Only OK runs the action;
     * Cancel has a null listener, so it just closes the dialog. If building the dialog throws,
     * nothing is shown and the action never runs.
     */
    private void confirmAndRun(int title, final Runnable action) {

        try {

            final Context context = safeContext();

            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            // The lambda passes dialog and button index through only to match the DialogInterface
            // listener shape; runOnConfirm ignores both.
            builder.setTitle(title)
                    .setPositiveButton(MyApp.config.getString(context, R.string.ok), (dialog, which) -> runOnConfirm(action, dialog, which))
                    .setNegativeButton(MyApp.config.getString(context, R.string.cancel), null);
            ThemeUtils.showDialog(context, builder);

        } catch (Exception ignored) {
        }
    }

    /**
     * Runs the confirmed action inside the dialog's click callback and swallows anything it
     * throws, so the callback always returns normally.
     */
    private static void runOnConfirm(Runnable r, DialogInterface d, int w) {
        try {
            r.run();
        } catch (Exception ignored) {

        }
    }

    /**
     * Runs on deleteTasks. It deletes the FILE thumbnail folder and the Glide photo cache, calls
     * prepareDatabase, reports the bytes freed and queues a remeasure. skipPath is set only for
     * the duration of the delete.
     */
    private void clearCacheFiles(Context context) {

        try {

            // Parses the configured current directory. If parsing gives null, skipPath keeps the
            // "" set by startClearCache.
            FileRecord uri = FileRecord.parse(MyApp.config.getCurrentDir());
            if (uri != null) {
                // The first segment is kept only if StorageHelper treats it as a relative alias;
                // otherwise it is cleared again before any deletion starts.
                CacheSizer.skipPath = uri.getFirstSegment();
                if (!StorageHelper.isRelativeAlias(context, CacheSizer.skipPath)) {
                    CacheSizer.skipPath = "";
                }
            }

            String cacheDir = ThumbCache.getDirFor(context, Protocol.FILE);

            // Only this folder's byte count reaches the message; the result of the Glide deletion
            // below is dropped.
            long bytes = MyApp.config.deleteFolder(context, cacheDir, true);

            // Wrapped separately so a failure in the Glide cache lookup or deletion still lets
            // prepareDatabase, the message and the remeasure run.
            try {
                File ext = Glide.getPhotoCacheDir(context);
                if (ext != null) {
                    String dir = ext.getAbsolutePath();
                    MyApp.config.deleteFolder(context, dir, true);
                }
            } catch (Exception ignored) {

            }

            // Called after the folders are gone, as in the download and thumbnail clear paths.
            CacheManager.prepareDatabase(context);

            // The text is hard-coded English, while the start message uses a string resource.
            String message = AppUtils.formatFileSize(bytes) + " of cache files deleted.";
            MessageDispatcher.showText(getAppCompatActivity().getApplicationContext(), LogFilter.SYSTEM, message);

            // Queues a remeasure of the FILE kind onto sizeTasks, which refreshes the size label
            // with id txt_property_item_eight_label.
            computeFileSizes();

        } catch (Exception ignored) {
        } finally {
            // Runs even when an exception was swallowed above, so skipPath never stays set after
            // this job.
            CacheSizer.skipPath = "";
        }
    }

    /**
     * Shows the clean_up notice at once on the calling thread, then queues the deletion. The
     * context is captured here, before posting, so the job does not call safeContext later.
     */
    private void startClearCache() {

        try {

            final Context context = safeContext();

            MessageDispatcher.showResource(getAppCompatActivity().getApplicationContext(), LogFilter.SYSTEM, R.string.clean_up);
            deleteTasks.post(() -> {
                // Clears any value left by an earlier job before clearCacheFiles decides whether
                // to set it.
                CacheSizer.skipPath = "";
                clearCacheFiles(context);
            });

        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes the FTP and CACHE folders and adds up the bytes freed; for example, 3 MB from FTP
     * plus 2 MB from CACHE gives 5 MB. Both deletions share one try: if the FTP deletion throws,
     * the CACHE folder is left and the message reports 0 bytes. The message and remeasure are
     * still attempted either way.
     */
    private void clearDownloadFiles(Context context) {

        try {

            long bytes = 0;
            try {
                String ftpDir = ThumbCache.getDirFor(context, Protocol.FTP);
                bytes = MyApp.config.deleteFolder(context, ftpDir, true);

                String cacheDir = ThumbCache.getDirFor(context, Protocol.CACHE);
                bytes += MyApp.config.deleteFolder(context, cacheDir, true);
                CacheManager.prepareDatabase(context);
            } catch (Exception ignored) {
            }

            try {
                String message = AppUtils.formatFileSize(bytes) + " of download files deleted.";
                MessageDispatcher.showText(getAppCompatActivity().getApplicationContext(), LogFilter.SYSTEM, message);
                // Queues the FTP plus CACHE remeasure, which rewrites the label with id
                // txt_property_item_six_label.
                computeCacheSizes();
            } catch (Exception ignored) {
            }
        } finally {
            CacheSizer.skipPath = "";
        }
    }

    /**
     * Same pattern as startClearCache, but posts clearDownloadFiles.
     */
    private void startClearDownload() {

        try {

            final Context context = safeContext();

            MessageDispatcher.showResource(getAppCompatActivity().getApplicationContext(), LogFilter.SYSTEM, R.string.clean_up);
            deleteTasks.post(() -> {
                CacheSizer.skipPath = "";
                clearDownloadFiles(context);
            });

        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes only the ICON folder. If that throws, bytes stays 0 and the message still reports 0
     * bytes deleted.
     */
    private void clearThumbnailCache(Context context) {

        try {

            long bytes = 0;
            try {

                String iconDir = ThumbCache.getDirFor(context, Protocol.ICON);
                bytes = MyApp.config.deleteFolder(context, iconDir, true);

            } catch (Exception ignored) {
            }

            try {
                String message = AppUtils.formatFileSize(bytes) + " of Thumbnail cache files deleted.";
                MessageDispatcher.showText(getAppCompatActivity().getApplicationContext(), LogFilter.SYSTEM, message);
                // The icon remeasure is posted to sizeTasks before prepareDatabase runs on this
                // thread.
                computeIconSizes();
                CacheManager.prepareDatabase(context);
            } catch (Exception ignored) {
            }

        } finally {
            CacheSizer.skipPath = "";
        }
    }

    /**
     * Same pattern as startClearCache, but posts clearThumbnailCache.
     */
    private void startClearThumbnail() {

        try {
            final Context context = safeContext();
            MessageDispatcher.showResource(getAppCompatActivity().getApplicationContext(), LogFilter.SYSTEM, R.string.clean_up);
            deleteTasks.post(() -> {
                CacheSizer.skipPath = "";
                clearThumbnailCache(context);
            });

        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on sizeTasks. It measures the FTP and CACHE kinds in turn, then hands the two totals to
     * the UI thread. The locals are effectively final, so the lambda can capture them.
     */
    private void computeDownloadSize(Context context) {

        try {
            long ftp = CacheSizer.measureKind(context, Protocol.FTP, true);
            long cache = CacheSizer.measureKind(context, Protocol.CACHE, true);

            ThreadUtil.runOnUi(getAppCompatActivity(), () -> showDownloadSize(ftp, cache));
        } catch (Exception ignored) {

        }
    }

    private void showDownloadSize(long ftp, long cache) {

        try {
            // Shows one summed figure for both kinds; for example, FTP 1024 plus CACHE 0 shows the
            // single size 1024 bytes, formatted.
            setSizeLabel(getRootView().findViewById(R.id.txt_property_item_six_label), R.string.cache_ftp,
                    ftp + cache);

        } catch (Exception ignored) {

        }
    }

    /**
     * The label shows the sum of both arguments. computeFileSize always passes 0 for romExtract,
     * so in practice it shows the FILE size.
     */
    private void showCacheSize(long cache, long romExtract) {

        try {
            setSizeLabel(getRootView().findViewById(R.id.txt_property_item_eight_label), R.string.cache_remote,
                    cache + romExtract);

        } catch (Exception ignored) {

        }
    }

    /**
     * Measures the FILE kind on sizeTasks and posts the result to the label with id
     * txt_property_item_eight_label.
     */
    private void computeFileSize(Context context) {

        try {
            long file = CacheSizer.measureKind(context, Protocol.FILE, true);

            ThreadUtil.runOnUi(getAppCompatActivity(), () -> showCacheSize(file, 0));
        } catch (Exception ignored) {

        }
    }

    /**
     * Writes the ICON size into the label with id txt_property_item_nine_label.
     */
    private void showIconSize(long icon) {

        try {
            setSizeLabel(getRootView().findViewById(R.id.txt_property_item_nine_label), R.string.cache_icon, icon);

        } catch (Exception ignored) {

        }
    }

    /**
     * Measures the ICON kind on sizeTasks and posts the result to showIconSize on the UI thread.
     */
    private void computeIconSize(Context context) {

        try {
            long icon = CacheSizer.measureKind(context, Protocol.ICON, true);

            ThreadUtil.runOnUi(getAppCompatActivity(), () -> showIconSize(icon));
        } catch (Exception ignored) {

        }
    }

    /**
     * Reached from a click listener, which a SwitchCompat calls after it toggles, so isChecked
     * already holds the new state. Each toggle saves the whole config at once. The same holds for
     * the two handlers below.
     */
    private static void onFlagOneToggled(SwitchCompat flag, Context context, View ignored) {
        MyApp.config.setDownloadOnWifi(flag.isChecked());
        MyApp.config.save(context);
    }

    private static void onFlagTwoToggled(SwitchCompat flag, Context context, View ignored) {
        MyApp.config.setListOnWifi(flag.isChecked());
        MyApp.config.save(context);
    }

    private static void onFlagThreeToggled(SwitchCompat flag, Context context, View ignored) {
        MyApp.config.setNetworkDownProgressBar(flag.isChecked());
        MyApp.config.save(context);
    }

    /**
     * Opens the FTP file list directly, without the confirm dialog that the other clear buttons
     * use.
     */
    private void onClearFtpClicked(View ignored) {
        clearFolder(Protocol.FTP);
    }

    private void onClearCacheClicked(View ignored) {
        clearFolder(Protocol.CACHE);
    }

    /**
     * Asks first; only OK queues the FILE and Glide cache deletion.
     */
    private void onClearCacheButtonClicked(View ignored) {
        confirmAndRun(R.string.clean_cache, this::startClearCache);
    }

    /**
     * Opens a list of R.array.storage_types with the stored code selected. The picked position is
     * passed to StorageType.fromCode, so the array order must match the enum codes. The label is
     * redrawn from the value read back from config, not from the picked position. The result is
     * true on success and false if saving or redrawing threw.
     */
    private void pickCacheDownPath(View item) {

        try {
            final Context context = safeContext();
            SystemBarUtils.showListDialog(item, R.array.storage_types, MyApp.config.getCacheDownPath().getCode(), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int which) {

                    try {
                        MyApp.config.setAppCacheDownPath(StorageType.fromCode(which));
                        MyApp.config.save(context);
                        AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_one, R.array.storage_types,
                                MyApp.config.getCacheDownPath().getCode());
                        return true;
                    } catch (Exception ignored) {
                        return false;
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Same picker pattern for R.array.history_retention. The value is written with setCacheTime
     * and read back with getHistoryRetention, then drawn into the view with id
     * txt_property_item_eight.
     */
    private void pickCacheTime(View item) {

        try {
            final Context context = safeContext();
            SystemBarUtils.showListDialog(item, R.array.history_retention, MyApp.config.getHistoryRetention().getCode(), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int which) {

                    try {
                        MyApp.config.setCacheTime(HistoryRetention.fromCode(which));
                        MyApp.config.save(context);
                        AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_eight, R.array.history_retention,
                                MyApp.config.getHistoryRetention().getCode());
                        return true;
                    } catch (Exception ignored) {
                        return false;
                    }
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * Same picker pattern, writing setCacheDownTime and redrawing the view with id
     * txt_property_item_three.
     */
    private void pickCacheDownTime(View item) {

        try {
            final Context context = safeContext();
            SystemBarUtils.showListDialog(item, R.array.history_retention, MyApp.config.getCacheDownTime().getCode(), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int which) {

                    try {
                        MyApp.config.setCacheDownTime(HistoryRetention.fromCode(which));
                        MyApp.config.save(context);
                        AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_three, R.array.history_retention,
                                MyApp.config.getCacheDownTime().getCode());
                        return true;
                    } catch (Exception ignored) {
                        return false;
                    }
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * Same picker pattern, writing setCacheThumbTime and redrawing the view with id
     * txt_property_item_nine.
     */
    private void pickThumbCacheTime(View item) {

        try {
            final Context context = safeContext();
            SystemBarUtils.showListDialog(item, R.array.history_retention, MyApp.config.getCacheThumbTime().getCode(), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int which) {

                    try {
                        MyApp.config.setCacheThumbTime(HistoryRetention.fromCode(which));
                        MyApp.config.save(context);
                        AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_nine, R.array.history_retention,
                                MyApp.config.getCacheThumbTime().getCode());
                        return true;
                    } catch (Exception ignored) {
                        return false;
                    }
                }
            });
        } catch (Exception ignored) {

        }
    }

    private void onClearDownloadClicked(View ignored) {
        // Asks first; only OK queues the FTP and CACHE folder deletion.
        confirmAndRun(R.string.clean_remote, this::startClearDownload);
    }

    /**
     * Picker for R.array.conflict_policies. The value is stored through setOverwriteMode and read
     * back through getConflictPolicy.
     */
    private void pickConflictPolicy(View item) {

        try {
            final Context context = safeContext();
            SystemBarUtils.showListDialog(item, R.array.conflict_policies, MyApp.config.getConflictPolicy().getCode(), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int which) {

                    try {
                        MyApp.config.setOverwriteMode(ConflictPolicy.fromCode(which));
                        MyApp.config.save(context);
                        AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_twelve,
                                R.array.conflict_policies, MyApp.config.getConflictPolicy().getCode());
                        return true;
                    } catch (Exception ignored) {
                        return false;
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void onClearThumbnailClicked(View ignored) {
        // Asks first; only OK queues the ICON folder deletion.
        confirmAndRun(R.string.clean_icon, this::startClearThumbnail);
    }

    /**
     * Unlike the pickers above, this one maps list positions through getIndex and fromIndex, not
     * codes. The result is stored with setNetworkDownLimit.
     */
    private void pickNetworkDownStep(View item) {

        try {
            final Context context = safeContext();
            SystemBarUtils.showListDialog(item, R.array.down_scroll_steps, MyApp.config.getNetworkDownStep().getIndex(), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int which) {

                    try {
                        MyApp.config.setNetworkDownLimit(DownScrollStep.fromIndex(which));
                        MyApp.config.save(context);
                        AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_eighteen,
                                R.array.down_scroll_steps, MyApp.config.getNetworkDownStep().getIndex());
                        return true;
                    } catch (Exception ignored) {
                        return false;
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Index-based picker for R.array.file_actions. The result is stored with setNetworkDownAll and
     * shown in the view with id txt_property_item_nineteen.
     */
    private void pickNetworkDownAction(View item) {

        try {
            final Context context = safeContext();
            SystemBarUtils.showListDialog(item, R.array.file_actions, MyApp.config.getNetworkDownAction().getIndex(), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int which) {

                    try {
                        MyApp.config.setNetworkDownAll(FileAction.fromIndex(which));
                        MyApp.config.save(context);
                        AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_nineteen,
                                R.array.file_actions, MyApp.config.getNetworkDownAction().getIndex());
                        return true;
                    } catch (Exception ignored) {
                        return false;
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the string resource, followed by the size in parentheses only when bytes is above
     * zero. For example, 0 bytes shows the bare label, and 2048 bytes shows the label followed by
     * the formatted size in parentheses. A null view is ignored, so a layout without that id just
     * skips the size.
     */
    private void setSizeLabel(View item, int resId, long bytes) {

        if (item == null) return;

        try {
            String label = AppUtils.getStringRes(item.getContext(), resId);
            String size = bytes > 0 ? label + " (" + AppUtils.formatFileSize(bytes) + ")" : label;
            AppUtils.setText(item, size);
        } catch (Exception ignored) {

        }
    }

    /**
     * Captures the context on the calling thread, then queues the FTP plus CACHE measurement. The
     * two methods below do the same for the FILE and ICON kinds.
     */
    private void computeCacheSizes() {

        try {
            final Context context = safeContext();
            sizeTasks.post(() -> computeDownloadSize(context));
        } catch (Exception ignored) {
        }
    }

    private void computeFileSizes() {

        try {
            final Context context = safeContext();
            sizeTasks.post(() -> computeFileSize(context));
        } catch (Exception ignored) {
        }
    }

    private void computeIconSizes() {

        try {
            final Context context = safeContext();
            sizeTasks.post(() -> computeIconSize(context));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        return super.onCreateView(inflater, container, savedState);
    }

    /**
     * Runs once the root view exists. For each setting it draws the stored value, then wires both
     * the label view and the value view to the same picker. Some label views that open pickers are
     * also the targets of the size texts. Buttons use ids starting with text_, which are separate
     * views from the txt_ labels.
     */
    @Override
    public void onReady() {

        super.onReady();

        try {

            final Context context = safeContext();

            AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_twelve, R.array.conflict_policies,
                    MyApp.config.getConflictPolicy().getCode());
            // The view with id txt_property_item_eleven_label opens the conflict policy picker,
            // together with the value view with id txt_property_item_twelve.
            TextView entryDeleteFiles = (TextView) getRootView().findViewById(R.id.txt_property_item_eleven_label);
            TextView entryFileActions = (TextView) getRootView().findViewById(R.id.txt_property_item_twelve);
            if (entryDeleteFiles != null) {
                entryDeleteFiles.setOnClickListener((view) -> pickConflictPolicy(view));
            }
            if (entryFileActions != null) {
                entryFileActions.setOnClickListener((view) -> pickConflictPolicy(view));
            }

            SwitchCompat switchKeepFiles = (SwitchCompat) getRootView().findViewById(R.id.check_property_item_nine);
            if (switchKeepFiles != null) {
                switchKeepFiles.setChecked(MyApp.config.isWifiDownload());
                // The switch is captured by the lambda, so the handler reads the checked state of
                // this same switch.
                switchKeepFiles.setOnClickListener((view) -> onFlagOneToggled(switchKeepFiles, context, view));
            }

            SwitchCompat switchLongPress = (SwitchCompat) getRootView().findViewById(R.id.check_property_item_eight);
            if (switchLongPress != null) {
                switchLongPress.setChecked(MyApp.config.isWifiList());
                switchLongPress.setOnClickListener((view) -> onFlagTwoToggled(switchLongPress, context, view));
            }

            AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_nineteen, R.array.file_actions,
                    MyApp.config.getNetworkDownAction().getIndex());
            TextView entryDownloadInfo = (TextView) getRootView().findViewById(R.id.txt_property_item_fourteen_label);
            TextView entryShowDownload = (TextView) getRootView().findViewById(R.id.txt_property_item_nineteen);
            if (entryDownloadInfo != null) {
                entryDownloadInfo.setOnClickListener((view) -> pickNetworkDownAction(view));
            }
            if (entryShowDownload != null) {
                entryShowDownload.setOnClickListener((view) -> pickNetworkDownAction(view));
            }

            AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_eighteen, R.array.down_scroll_steps,
                    MyApp.config.getNetworkDownStep().getIndex());
            TextView entryInfoLeft = (TextView) getRootView().findViewById(R.id.txt_property_item_seventeen_label);
            TextView entryScrollRate = (TextView) getRootView().findViewById(R.id.txt_property_item_eighteen);
            if (entryInfoLeft != null) {
                entryInfoLeft.setOnClickListener((view) -> pickNetworkDownStep(view));
            }
            if (entryScrollRate != null) {
                entryScrollRate.setOnClickListener((view) -> pickNetworkDownStep(view));
            }

            SwitchCompat switchAutoScroll = (SwitchCompat) getRootView().findViewById(R.id.check_property_item_ten);
            if (switchAutoScroll != null) {
                switchAutoScroll.setChecked(MyApp.config.isNetworkProgressBar());
                switchAutoScroll.setOnClickListener((view) -> onFlagThreeToggled(switchAutoScroll, context, view));
            }

            AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_three, R.array.history_retention,
                    MyApp.config.getCacheDownTime().getCode());
            // This view opens the cache download time picker, and it is also where
            // showDownloadSize writes the FTP plus CACHE size. The views with ids ending
            // eight_label and nine_label below do the same double duty.
            TextView entryPlayStats = (TextView) getRootView().findViewById(R.id.txt_property_item_six_label);
            TextView entryResumePlay = (TextView) getRootView().findViewById(R.id.txt_property_item_three);
            if (entryPlayStats != null) {
                entryPlayStats.setOnClickListener((view) -> pickCacheDownTime(view));
            }
            if (entryResumePlay != null) {
                entryResumePlay.setOnClickListener((view) -> pickCacheDownTime(view));
            }

            AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_one, R.array.storage_types,
                    MyApp.config.getCacheDownPath().getCode());
            TextView entryDownloadItem = (TextView) getRootView().findViewById(R.id.txt_property_item_one_label);
            TextView entryCachePolicy = (TextView) getRootView().findViewById(R.id.txt_property_item_one);
            if (entryDownloadItem != null) {
                entryDownloadItem.setOnClickListener((view) -> pickCacheDownPath(view));
            }
            if (entryCachePolicy != null) {
                entryCachePolicy.setOnClickListener((view) -> pickCacheDownPath(view));
            }

            AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_eight, R.array.history_retention,
                    MyApp.config.getHistoryRetention().getCode());
            TextView entryShowExtended = (TextView) getRootView().findViewById(R.id.txt_property_item_eight_label);
            TextView entryEnabledScales = (TextView) getRootView().findViewById(R.id.txt_property_item_eight);
            if (entryShowExtended != null) {
                entryShowExtended.setOnClickListener((view) -> pickCacheTime(view));
            }
            if (entryEnabledScales != null) {
                entryEnabledScales.setOnClickListener((view) -> pickCacheTime(view));
            }

            AppUtils.setChildTextFromArray(getRootView(), R.id.txt_property_item_nine, R.array.history_retention,
                    MyApp.config.getCacheThumbTime().getCode());
            TextView entryDeleteSpeeds = (TextView) getRootView().findViewById(R.id.txt_property_item_nine_label);
            TextView entryCachePeriod = (TextView) getRootView().findViewById(R.id.txt_property_item_nine);
            if (entryDeleteSpeeds != null) {
                entryDeleteSpeeds.setOnClickListener((view) -> pickThumbCacheTime(view));
            }
            if (entryCachePeriod != null) {
                entryCachePeriod.setOnClickListener((view) -> pickThumbCacheTime(view));
            }

            TextView buttonImageClear = (TextView) getRootView().findViewById(R.id.text_property_item_twenty_label);

            if (buttonImageClear != null) {
                buttonImageClear.setOnClickListener(this::onClearThumbnailClicked);
            }
            // Each remeasure is queued right after its button is wired, so the sizes appear later,
            // when the jobs finish.
            computeIconSizes();

            TextView buttonCacheClear = (TextView) getRootView().findViewById(R.id.text_property_item_five_label);
            if (buttonCacheClear != null) {
                buttonCacheClear.setOnClickListener(this::onClearCacheButtonClicked);
            }

            computeFileSizes();

            TextView buttonDownloadClear = (TextView) getRootView().findViewById(R.id.text_property_item_six_label);
            if (buttonDownloadClear != null) {
                buttonDownloadClear.setOnClickListener(this::onClearDownloadClicked);
            }

            computeCacheSizes();

            TextView buttonFtpClear = (TextView) getRootView().findViewById(R.id.text_property_item_seven_label);
            if (buttonFtpClear != null) {
                buttonFtpClear.setOnClickListener(this::onClearFtpClicked);
            }
            TextView buttonCacheClear2 = (TextView) getRootView().findViewById(R.id.text_property_item_eight_label);
            if (buttonCacheClear2 != null) {
                buttonCacheClear2.setOnClickListener(this::onClearCacheClicked);
            }


            // In the light theme the five clear buttons get black text and the btn_bgcolor
            // background. Views not found in the layout are passed as null.
            if (MyApp.config.isLightTheme(context)) {
                AppUtils.setTextColorCompat(buttonImageClear, Color.BLACK);
                AppUtils.setTextColorCompat(buttonCacheClear, Color.BLACK);
                AppUtils.setTextColorCompat(buttonDownloadClear, Color.BLACK);
                AppUtils.setTextColorCompat(buttonFtpClear, Color.BLACK);
                AppUtils.setTextColorCompat(buttonCacheClear2, Color.BLACK);

                AppUtils.setBackgroundResTagged(buttonImageClear, R.drawable.btn_bgcolor);
                AppUtils.setBackgroundResTagged(buttonCacheClear, R.drawable.btn_bgcolor);
                AppUtils.setBackgroundResTagged(buttonDownloadClear, R.drawable.btn_bgcolor);
                AppUtils.setBackgroundResTagged(buttonFtpClear, R.drawable.btn_bgcolor);
                AppUtils.setBackgroundResTagged(buttonCacheClear2, R.drawable.btn_bgcolor);
            }

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {

        // super.onDestroy runs before the two queues are reset.
        super.onDestroy();

        sizeTasks.reset();
        deleteTasks.reset();
    }

    @Override
    public int getTitleRes() {
        return R.string.settings_cache_title;
    }

    /**
     * Public no-arg constructor for the framework to recreate the fragment: the same layout, the
     * host from the activity it is attached to.
     */
    public CacheSettingsFragment() {
        this(null);
    }

    /**
     * layoutId is assigned after super(host) returns, so only code that runs after construction
     * sees this layout.
     */
    public CacheSettingsFragment(FileBrowserBase.HostCallbacks host) {
        super(host);
        layoutId = R.layout.fragment_settings_cache;
    }
}
