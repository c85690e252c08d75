/*
 * Shows a list of installed apps by label and hands the tapped one to an AppSelectListener. Each
 * time the dialog is shown, it clears the list and loads installed applications on a new thread.
 * That thread skips some packages, sorts the rest by label and passes the list to the RecyclerView
 * on the UI thread. A progress message is scheduled before loading, and the matching close message
 * is sent when loading ends, even if it fails. A tap closes the dialog only when onChoose returns
 * true, and cancelling calls onSelected instead.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppUtils;
import app.reader.settings.MessageCode;
import app.viewer.MessageDispatcher;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.IconAdapter;
import com.alvario.easyview.recyclerview.IconClickListener;
import com.alvario.easyview.recyclerview.IconItem;
import com.alvario.easyview.recyclerview.VerticalListView;

import download.ThreadUtil;

import app.theme.ThemeStyle;

import textutil.TextUtils2;

import java.util.ArrayList;
import java.util.List;

public class AppListDialog extends BaseDialog2 {
    /**
     * Static, so every instance passes the same style to the superclass constructor.
     */
    private static final ThemeStyle theme = ThemeStyle.DARK_FULL;
    private final AppSelectListener listener;
    /**
     * The loader thread fills this list and onShown clears it; the same list object is passed to
     * the view in applyItems.
     */
    private final List<IconItem> apps = new ArrayList<IconItem>();

    public AppListDialog(AppCompatActivity activity, AppSelectListener listener) {
        super(activity, R.layout.layout_app_list_dialog, R.id.dialog_rootView, theme, true);
        this.listener = listener;

        TextView view = getRootView().findViewById(R.id.label_app_list);
        if (view != null) {
            AppUtils.setTextFromResource(view, R.string.label_app_list);
            if (!MyApp.settings.isLightTheme(activity))
                AppUtils.setTextColorCompat(view, Color.WHITE);
        }
        {
            ImageButton ibtn = getRootView().findViewById(R.id.btn_close);
            if (ibtn != null) {
                ibtn.setOnClickListener(this::onCloseClick);
            }
        }
        // Read once here, so every row bound later uses the mode in effect when the dialog was
        // built.
        boolean darkMode = (MyApp.settings.isDarkMode(activity));
        final RecyclerView listRecyclerView = getRootView().findViewById(R.id.list_recyclerView);
        final IconAdapter listAdapter = new IconAdapter(isCancelable());
        final VerticalListView verticalList = new VerticalListView(getRootView().getContext(), listRecyclerView, listAdapter);
        verticalList.setOrientation(RecyclerView.VERTICAL);
        verticalList.setOnItemClickListener(new IconClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IconItem item) {
                // Any exception from the listener is swallowed, and the tap is then reported as
                // unhandled.
                try {
                    if (listener != null) {
                        // The dialog stays open when onChoose returns false, so the user can pick
                        // again.
                        if (listener.onChoose((AppListDialog) getSelf(), item)) {
                            close();
                            return true;
                        }
                    }
                } catch (Exception ignored) {
                }
                return false;
            }

            @Override
            public boolean onItemLongClick(View view, int position, IconItem item) {
                return false;
            }

            @Override
            public boolean onItemBound(ViewGroup container, int position, IconItem item) {
                // Each row gets the dialog's background treatment, using the darkMode value
                // captured above.
                BaseDialog2.applyBackground(activity, container, isCancelable(), darkMode);
                return false;
            }
        });
        // The list starts empty; rows appear only after onShown has loaded them.
        verticalList.clearItems();

        BaseDialog2.applyBackground(activity, getRootView(), isCancelable(), isLightMode());
        // In dark mode, a black background is applied after applyBackground, so black takes
        // precedence.
        if (MyApp.settings.isDarkMode(activity)) {
            AppUtils.setBackgroundColorValue(getRootView(), Color.BLACK);
            AppUtils.setTextColorCompat(view, Color.WHITE);
        }
        setCallback(new ThemedDialog.LifecycleCallback() {
            // Runs on the UI thread; if setItems throws, the list keeps whatever it showed before.
            private void applyItems(VerticalListView listView) {
                try {
                    listView.setItems(getApps());
                } catch (Exception e) {
                }
            }
            // Runs on the worker thread started in onShown, so it must not touch views directly;
            // the sorted list is posted to the UI thread instead.
            private void loadApps(AppCompatActivity activity, VerticalListView listView) {
                try {
                    List<ApplicationInfo> pkinfos = getInstalledApps(activity);
                    PackageManager pkm = activity.getPackageManager();
                    String myName = activity.getPackageName();

                    // Each item takes the app label as its name and the package name as its path.
                    for (ApplicationInfo info : pkinfos) {
                        String name = info.loadLabel(pkm).toString();
                        String path = info.packageName;
                        // Skips this app's own package and any package name containing one of the
                        // three listed substrings.
                        if (info.packageName.equals(myName) || info.packageName.contains("arar") || info.packageName.contains("maru") || info.packageName.contains("geulga"))
                            continue;

                        getApps().add(new IconItem(name, path));
                    }
                    // Sorting happens before posting, so the view receives the list already
                    // ordered.
                    sort(getApps());
                    Runnable runnable = () -> applyItems(listView);
                    ThreadUtil.runOnUi(activity, runnable);
                } catch (Exception e) {
                } finally {
                    // Sent from finally so that the progress started in onShown is closed even
                    // when loading throws.
                    MessageDispatcher.sendMessage(activity, getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
                }
            }
            @Override
            public void onShown() {
                super.onShown();
                try {
                    // Clearing first stops a second showing from appending a duplicate set of
                    // apps.
                    getApps().clear();

                    // The progress message is scheduled 300 ms ahead; loadApps sends the close
                    // message when it finishes.
                    MessageDispatcher.sendDelayedMessage(activity, getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY, 300);
                    Runnable runnable = () -> loadApps(activity, verticalList);
                    // The package query runs off the UI thread, and each showing starts a new
                    // thread.
                    new Thread(runnable).start();
                } catch (Exception ignored) {
                }
            }
        });
        // A cancel goes to notifyListener; the dialog is created before its content view is set.
        this.setCancelListener(this::notifyListener).createDialog();
        setContentView();
    }

    /**
     * Called on cancel; onSelected gets this dialog, and its exceptions are ignored.
     */
    private void notifyListener(DialogInterface dialog) {
        try {
            if (listener != null)
                listener.onSelected(this);
        } catch (Exception e) {
        }
    }
    /**
     * Sorts the whole list by name, with case-sensitive, non-Hangul and numeric ordering. An empty
     * list stops at the emptiness check in quickSort.
     */
    private void sort(List<IconItem> list) {
        try {
            quickSort(list, 0, list.size() - 1, true,false, true);
        } catch (Exception e) {
        }
    }
    /**
     * An in-place quicksort over positions p..r inclusive. The middle element is the pivot; items
     * that compare lower end up left of the partition and higher ones right.
     */
    private void quickSort(List<IconItem> list, int p, int r, boolean caseSensitive, boolean hangulOrder, boolean numericOrder) { // 가나다 순 정렬
        if (list == null || list.isEmpty()) return;
        if (p < r) {
            try {
                // For p=3 and r=8, the pivot index is 3 + (5/2) = 5.
                IconItem pivot = list.get(p + ((r - p) / 2));
                int i = p;
                int j = r;
                IconItem temp = null;

                // The scans stop at items not strictly on the correct side; those pairs are
                // swapped and both indexes step past them until they cross.
                while (i <= j) {
                    while ((TextUtils2.compareStringsLocale(list.get(i).getName(), pivot.getName(), caseSensitive, hangulOrder, numericOrder)) < 0)
                        i++;
                    while ((TextUtils2.compareStringsLocale(list.get(j).getName(), pivot.getName(), caseSensitive, hangulOrder, numericOrder)) > 0)
                        j--;

                    if (i <= j) {
                        // When i equals j the item is already in place, so only the indexes move.
                        if (i != j) {
                            temp = list.get(i);
                            list.set(i, list.get(j));
                            list.set(j, temp);
                        }
                        i++;
                        j--;
                    }
                }
                // Recurses into p..j and i..r, but only for ranges with at least two items.
                if (p < j) quickSort(list, p, j, caseSensitive, hangulOrder, numericOrder);
                if (r > i) quickSort(list, i, r, caseSensitive, hangulOrder, numericOrder);
            } catch (Exception e) {
            }
        }
    }

    private void onCloseClick(View view) {
        close();
    }

    /**
     * Never returns null: a null result or any exception yields an empty list, which loadApps
     * treats as no apps.
     */
    public List<ApplicationInfo> getInstalledApps(Context context) {
        List<ApplicationInfo> installedPackages = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            installedPackages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            return installedPackages != null ? installedPackages : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
    /**
     * Returns the live list, so additions here change what the dialog shows.
     */
    List<IconItem> getApps() {
        return apps;
    }

    /**
     * onChoose decides whether a tap closes the dialog; onSelected does nothing unless overridden
     * and is called on cancel.
     */
    public static abstract class AppSelectListener {
        public abstract boolean onChoose(AppListDialog dialog, IconItem item);
        public void onSelected(AppListDialog dialog) {}
    }
}
