package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alvario.easyview.MyApp;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the whole app.
 */
public class AppUtils {
    private AppUtils() {
    }

    // ---- settings core ----

    /** Whether the device screen has a display cutout (notch) where the activity's window lies. */
    public static boolean hasNotch(Activity activity) {
        try {
            android.view.WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            return insets != null && insets.getDisplayCutout() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** A choice from a list: the index picked; true closes the list. */
    /** A class, not an interface: its users extend it and call super.onItemSelected. */
    public abstract static class ItemSelectListener {
        public boolean onItemSelected(int index) {
            return true;
        }
    }

    /** An ItemSelectListener kept as a class of its own. */
    public abstract static class ListChoiceListener extends ItemSelectListener {
    }

    /** The application context of the running app, or null before it starts. */
    static Context appContext() {
        try {
            return MyApp.controller != null ? MyApp.controller.context : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the installed app was built debuggable. */
    public static boolean checkDebuggable(Context context) {
        try {
            return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean getDebuggable() {
        return checkDebuggable(appContext());
    }

    public static boolean isDebugVersion() {
        return getDebuggable();
    }

    // paths: '/' separated, an empty string where there is nothing

    /** a and b joined by exactly one '/'. */
    public static String joinPath(String a, String b) {
        if (a == null || a.isEmpty()) return b == null ? "" : b;
        if (b == null || b.isEmpty()) return a;
        boolean as = a.endsWith("/"), bs = b.startsWith("/");
        if (as && bs) return a + b.substring(1);
        if (as || bs) return a + b;
        return a + "/" + b;
    }

    /** The path without its trailing '/'s; "/" stays. */
    public static String trimTrailingSlash(String path) {
        if (path == null) return "";
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    /** The path with one trailing '/'; "" stays "". */
    public static String withTrailingSlash(String path) {
        if (path == null || path.isEmpty()) return "";
        return path.endsWith("/") ? path : path + "/";
    }

    /** The last segment of a path or URL, without a trailing '/'. */
    public static String getFileName(String path) {
        String p = trimTrailingSlash(path);
        if (p.equals("/")) return "";
        int i = p.lastIndexOf('/');
        return i < 0 ? p : p.substring(i + 1);
    }

    /** The path up to its last segment, without a trailing '/'; "/" for a top-level entry. */
    public static String getParentPath(String path) {
        String p = trimTrailingSlash(path);
        int i = p.lastIndexOf('/');
        if (i < 0) return "";
        if (i == 0) return "/";
        return p.substring(0, i);
    }

    public static String getParentDirectory(String path) {
        return getParentPath(path);
    }

    public static String getParentFolder(String path) {
        return getParentPath(path);
    }

    /** The extension of the file name from its last dot, dot included (".png"); "" when none. */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i);
    }

    /** The file name without its extension. */
    public static String getNameWithoutExtension(String path) {
        String name = getFileName(path);
        int i = name.lastIndexOf('.');
        return i <= 0 ? name : name.substring(0, i);
    }

    public static String getBaseName(String path) {
        return getNameWithoutExtension(path);
    }

    /**
     * Whether the name's extension is in a list like ";.jpg;.png;" (or one extension, with or
     * without its dot), ignoring case.
     */
    public static boolean matchesExtension(String name, String extensions) {
        if (name == null || extensions == null || extensions.isEmpty()) return false;
        String ext = getExtension(name).toLowerCase(Locale.ROOT);
        if (ext.length() < 2) return false;
        ext = ext.substring(1);
        String list = extensions.toLowerCase(Locale.ROOT);
        if (!list.contains(";")) return list.equals(ext) || list.equals("." + ext);
        return (";" + list + ";").contains(";." + ext + ";") || (";" + list + ";").contains(";" + ext + ";");
    }

    /** The path with '\\' turned into '/' and doubled '/'s (past a scheme's "//") made single. */
    public static String normalizePath(String path) {
        if (path == null) return "";
        String p = path.replace('\\', '/');
        int start = p.indexOf("://");
        String head = start > 0 ? p.substring(0, start + 3) : "";
        String tail = start > 0 ? p.substring(start + 3) : p;
        while (tail.contains("//")) tail = tail.replace("//", "/");
        return head + tail;
    }

    /** The lower-case hex MD5 of the text; the same text always gives the same 32 characters. */
    public static String hashString(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The key a file's records are kept under (its "ezfs_" key, as FileRecord and SeedStore take it): computeFileHash. */
    public static String computeCacheKey(Context context, String path) {
        return computeFileHash(context, path);
    }

    public static boolean contains(String text, String part) {
        return text != null && part != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    public static int indexOfIgnoreCase(String[] items, String value) {
        if (items == null || value == null) return -1;
        for (int i = 0; i < items.length; i++) if (value.equalsIgnoreCase(items[i])) return i;
        return -1;
    }

    /** Non-empty pieces of text split at sep. */
    public static List<String> splitToList(String text, char sep) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String s : text.split(java.util.regex.Pattern.quote(String.valueOf(sep)))) if (!s.isEmpty()) out.add(s);
        return out;
    }

    public static List<String> splitToList(String text, int sep) {
        return splitToList(text, (char) sep);
    }

    /** Sorts in place ignoring case, ascending or descending. */
    public static void sortStrings(List<String> items, boolean ascending) {
        if (items == null) return;
        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
        if (!ascending) Collections.reverse(items);
    }

    /** "12 B", "1.5 KB", "3.2 MB", "1.1 GB". */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double v = bytes / 1024.0;
        String[] units = {"KB", "MB", "GB", "TB"};
        int u = 0;
        while (v >= 1024 && u < units.length - 1) { v /= 1024; u++; }
        return String.format(Locale.US, "%.1f %s", v, units[u]);
    }

    public static String formatDate(long time, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
        } catch (Exception e) {
            return "";
        }
    }

    /** flags with flag set or cleared. */
    public static int setFlag(int flags, int flag, boolean on) {
        return on ? (flags | flag) : (flags & ~flag);
    }

    // resources

    public static String getStringRes(Context context, int resId) {
        try {
            return context.getString(resId);
        } catch (Exception e) {
            return "";
        }
    }

    public static List<String> getStringList(Context context, int arrayId) {
        List<String> out = new ArrayList<>();
        try {
            Collections.addAll(out, context.getResources().getStringArray(arrayId));
        } catch (Exception e) {
        }
        return out;
    }

    /** The item of a string array at index, or "" when out of range. */
    public static String getStringAt(Context context, int arrayId, int index) {
        List<String> items = getStringList(context, arrayId);
        return index >= 0 && index < items.size() ? items.get(index) : "";
    }

    public static int getColor(Context context, int colorId) {
        try {
            return ContextCompat.getColor(context, colorId);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    /** A colour resource as "#RRGGBB", or "#AARRGGBB" when not opaque. */
    public static String getColorHex(Context context, int colorId) {
        return ColorUtils.toHex(getColor(context, colorId));
    }

    public static int getDimensionPixel(Context context, int dimenId) {
        try {
            return context.getResources().getDimensionPixelSize(dimenId);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The entry name of a view's id, or "" for a view without one. */
    public static String getResourceName(View view) {
        try {
            if (view == null || view.getId() == View.NO_ID) return "";
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    // views

    public static void showView(View view) {
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    public static void hideView(View view) {
        if (view != null) view.setVisibility(View.GONE);
    }

    /** Shown when visible is set, else gone. */
    public static void toggleGone(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shown when visible is set, else invisible (keeping its space). */
    public static void toggleInvisible(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static void setText(View view, String text) {
        if (view instanceof TextView) ((TextView) view).setText(text == null ? "" : text);
    }

    public static void setTextFromResource(View view, int resId) {
        if (view instanceof TextView) setText(view, getStringRes(view.getContext(), resId));
    }

    /** The text of item index of a string array. */
    public static void setTextFromArray(Context context, View view, int arrayId, int index) {
        setText(view, getStringAt(context, arrayId, index));
    }

    /** setTextFromArray on the child of root with the id childId. */
    public static void setChildTextFromArray(View root, int childId, int arrayId, int index) {
        if (root == null) return;
        View v = root.findViewById(childId);
        if (v != null) setTextFromArray(root.getContext(), v, arrayId, index);
    }

    public static void setTextColorCompat(View view, int color) {
        if (view instanceof TextView) ((TextView) view).setTextColor(color);
    }

    public static void setTextColorCompat(View view, String color) {
        setTextColorCompat(view, ColorUtils.parse(color));
    }

    public static void setBackgroundColorValue(View view, int color) {
        if (view != null) view.setBackgroundColor(color);
    }

    public static void setBackgroundResTagged(View view, int drawableId) {
        if (view != null) view.setBackgroundResource(drawableId);
    }

    public static void setTooltipFromResource(View view, int resId) {
        if (view != null) view.setTooltipText(getStringRes(view.getContext(), resId));
    }

    public static void setTooltip(View view, int resId) {
        setTooltipFromResource(view, resId);
    }

    public static void setImageRes(ImageView view, int drawableId) {
        if (view != null) view.setImageResource(drawableId);
    }

    public static void setEnabledState(View view, boolean enabled) {
        if (view != null) view.setEnabled(enabled);
    }

    public static void setViewAlpha(View view, float alpha) {
        if (view != null) view.setAlpha(alpha);
    }

    public static void setCheckedSafe(CompoundButton button, boolean checked) {
        if (button != null && button.isChecked() != checked) button.setChecked(checked);
    }

    /** Icons are drawn dark on a light screen (light set) and in their own colours otherwise. */
    public static void applyIconTint(ImageView view, boolean light) {
        if (view == null) return;
        if (light) view.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        else view.clearColorFilter();
    }

    public static void setImageTint(ImageView view, int color) {
        if (view != null) view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void setDrawableTint(Drawable drawable, int color) {
        if (drawable != null) drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** Every view under root (root excluded), depth first. */
    public static ArrayList<View> getAllChildViews(View root) {
        ArrayList<View> out = new ArrayList<>();
        collectAllViews(out, root);
        out.remove(root);
        return out;
    }

    /** Adds root and every view under it to out. */
    public static void collectAllViews(List<View> out, View root) {
        if (root == null) return;
        out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) collectAllViews(out, g.getChildAt(i));
        }
    }

    public static void hideKeyboardForView(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    public static void hideKeyboard(Activity activity) {
        try {
            View v = activity.getCurrentFocus();
            hideKeyboardForView(v != null ? v : activity.getWindow().getDecorView());
        } catch (Exception e) {
        }
    }

    public static void clearCurrentFocus(Context context) {
        try {
            Activity a = toActivity(context);
            if (a != null && a.getCurrentFocus() != null) a.getCurrentFocus().clearFocus();
        } catch (Exception e) {
        }
    }

    static Activity toActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    // screen

    /** The size of the window's display in pixels. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** A phone-sized screen: its shorter side under 600 dp. */
    public static boolean isPhoneLayout(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isSmallScreen() {
        Context c = appContext();
        return c != null && isPhoneLayout(c);
    }

    /** A landscape screen less than 480 dp high. */
    public static boolean isSmallLandscape(Context context) {
        return isLandscape(context) && context.getResources().getConfiguration().screenHeightDp < 480;
    }

    // network

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Opens the URL held by a string resource in the browser. */
    public static void openConfiguredUrl(Context context, int urlId) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getStringRes(context, urlId)));
            if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
        }
    }

    // messages: the strings go in the bundle as "file", "file_dest"/"data", "action", and all of them as "list"

    /** The message with its strings in a bundle as above. */
    public static Message buildFileMessage(Handler handler, int what, String... datas) {
        Message msg = handler.obtainMessage(what);
        Bundle b = new Bundle();
        ArrayList<String> list = new ArrayList<>();
        if (datas != null) {
            Collections.addAll(list, datas);
            if (datas.length > 0) b.putString("file", datas[0]);
            if (datas.length > 1) { b.putString("file_dest", datas[1]); b.putString("data", datas[1]); }
            if (datas.length > 2) b.putString("action", datas[2]);
        }
        b.putStringArrayList("list", list);
        msg.setData(b);
        return msg;
    }

    public static boolean sendFileMessageNow(Handler handler, int what, String... datas) {
        if (handler == null) return false;
        return handler.sendMessage(buildFileMessage(handler, what, datas));
    }

    public static boolean sendFileMessageDelayed(Handler handler, int what, long delayMs, String... datas) {
        if (handler == null) return false;
        return handler.sendMessageDelayed(buildFileMessage(handler, what, datas), delayMs);
    }

    public static void show(View view) { showView(view); }
    public static void hide(View view) { hideView(view); }
    public static void showTargetView(View view) { showView(view); }
    public static void hideTargetView(View view) { hideView(view); }
    public static void setAlpha(View view, float alpha) { setViewAlpha(view, alpha); }
    public static void setBackgroundColor(View view, int color) { setBackgroundColorValue(view, color); }
    public static void setEnabled(View view, boolean enabled) { setEnabledState(view, enabled); }
    public static void setEnabledSafe(View view, boolean enabled) { setEnabledState(view, enabled); }
    public static void setIconTint(ImageView view, int color) { setImageTint(view, color); }
    public static void applyTint(ImageView view, boolean light) { applyIconTint(view, light); }
    public static void setTextRes(View view, int resId) { setTextFromResource(view, resId); }
    public static void setRadioChecked(CompoundButton button, boolean checked) { setCheckedSafe(button, checked); }

    public static void setSelectedState(View view, boolean selected) {
        if (view != null) view.setSelected(selected);
    }

    public static String getTextValue(TextView view) {
        return view == null || view.getText() == null ? "" : view.getText().toString();
    }

    public static boolean sendMessage(Handler handler, int what, String... datas) {
        return sendFileMessageNow(handler, what, datas);
    }

    // screen and window (the viewer settings)

    public static void setVisibleOrGone(View view, boolean visible) { toggleGone(view, visible); }
    public static void setVisibleOrInvisible(View view, boolean visible) { toggleInvisible(view, visible); }

    public static void applyPadding(View view, int left, int top, int right, int bottom) {
        if (view != null) view.setPadding(left, top, right, bottom);
    }

    /** Widens or narrows the text horizontally; 1 is its own width. */
    public static void setTextScale(TextView view, float scale) {
        if (view != null && view.getTextScaleX() != scale) view.setTextScaleX(scale);
    }

    public static boolean isPortraitMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** The system dimension resource name's height in pixels, or 0. */
    static int systemDimen(Context context, String name) {
        try {
            int id = context.getResources().getIdentifier(name, "dimen", "android");
            return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimen(context, "navigation_bar_height");
    }

    public static boolean isScreenInteractive(Context context) {
        try {
            android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm == null || pm.isInteractive();
        } catch (Exception e) {
            return true;
        }
    }

    /** A screen-bright wake lock for the reader, not yet held. */
    @SuppressWarnings("deprecation")
    public static android.os.PowerManager.WakeLock createWakeLock(Context context) {
        try {
            android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
            android.os.PowerManager.WakeLock lock = pm.newWakeLock(android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "easyview:screen");
            lock.setReferenceCounted(false);
            return lock;
        } catch (Exception e) {
            return null;
        }
    }

    /** Holds the lock for at most timeoutMs. */
    public static void acquireWakeLock(android.os.PowerManager.WakeLock lock, long timeoutMs) {
        try {
            if (lock != null) lock.acquire(timeoutMs);
        } catch (Exception e) {
        }
    }

    public static void releaseWakeLock(android.os.PowerManager.WakeLock lock) {
        try {
            if (lock != null && lock.isHeld()) lock.release();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the screen on (window flag, and the view's own flag when one is given) or lets it
     * sleep; showLocked lets the activity show over the lock screen.
     */
    public static void setKeepScreenOn(Activity activity, View view, boolean keepOn, boolean showLocked) {
        try {
            if (keepOn) activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (view != null) view.setKeepScreenOn(keepOn);
            activity.setShowWhenLocked(showLocked);
        } catch (Exception e) {
        }
    }

    public static void collectViews(List<View> out, View root) { collectAllViews(out, root); }

    public static boolean isInMultiWindow(Activity activity) {
        try {
            return activity.isInMultiWindowMode();
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the window draws into the display cutout on the short edges. */
    public static boolean usesShortEdgesCutout(Activity activity) {
        try {
            return activity.getWindow().getAttributes().layoutInDisplayCutoutMode
                    == android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getBundleString(Bundle bundle, String key) {
        if (bundle == null) return "";
        String v = bundle.getString(key);
        return v == null ? "" : v;
    }

    public static List<String> getBundleStringList(Bundle bundle, String key) {
        ArrayList<String> v = bundle == null ? null : bundle.getStringArrayList(key);
        return v == null ? new ArrayList<>() : v;
    }




    public static String getString(Context context, int resId) {
        return getStringRes(context, resId);
    }

    public static String[] getStringArray(Context context, int arrayId) {
        return getStringList(context, arrayId).toArray(new String[0]);
    }

    public static List<String> getResArray(Context context, int arrayId) {
        return getStringList(context, arrayId);
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    /** The items' texts joined with sep; "" for a null list. */
    public static String joinWith(List items, String sep) {
        StringBuilder sb = new StringBuilder();
        if (items == null) return "";
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(sep);
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /** The path without its last segment. */
    public static String removeLastSegment(String path) {
        return getParentPath(path);
    }

    /** Whether the file name ends in the extension (".gif"), ignoring case. */
    public static boolean hasExtension(String fileName, String extension) {
        return fileName != null && extension != null && getExtension(fileName).equalsIgnoreCase(extension);
    }

    public static void setBackgroundResource(View view, int drawableId) {
        if (view != null) view.setBackgroundResource(drawableId);
    }

    /** Shown when visible is set, else gone. */
    public static void setVisible(View view, boolean visible) {
        toggleGone(view, visible);
    }

    public static void setShown(View view, boolean shown) {
        toggleGone(view, shown);
    }

    public static void setGone(View view) {
        hideView(view);
    }

    public static void setEditText(android.widget.EditText view, String text) {
        if (view != null) view.setText(text == null ? "" : text);
    }

    public static void setImageScaleType(ImageView view, ImageView.ScaleType type) {
        if (view != null && type != null) view.setScaleType(type);
    }

    public static void setTooltipText(View view, String text) {
        if (view != null) androidx.appcompat.widget.TooltipCompat.setTooltipText(view, text);
    }

    /** Plays the animation resource on the view. */
    public static void startViewAnimation(View view, int animId) {
        if (view == null) return;
        try {
            view.startAnimation(android.view.animation.AnimationUtils.loadAnimation(view.getContext(), animId));
        } catch (Exception e) {
        }
    }

    /** A popup menu anchored at the view. */
    public static android.widget.PopupMenu createPopupMenu(View anchor) {
        return new android.widget.PopupMenu(anchor.getContext(), anchor);
    }

    public static void putBundleInt(Bundle bundle, String key, int value) {
        if (bundle != null) bundle.putInt(key, value);
    }

    public static void putBundleString(Bundle bundle, String key, String value) {
        if (bundle != null) bundle.putString(key, value);
    }

    public static boolean getBundleBoolean(Bundle bundle, String key) {
        return bundle != null && bundle.getBoolean(key, false);
    }

    public static Point getDisplaySize(Context context) {
        return getScreenSize(context);
    }

    /** Fills size with the display's width and height in pixels. */
    public static void readDisplaySize(Context context, Point size) {
        Point p = getScreenSize(context);
        size.set(p.x, p.y);
    }

    public static boolean isPortrait(Context context) {
        return !isLandscape(context);
    }

    /** True for no activity or one that is finishing. */
    public static boolean isActivityFinishing(Activity activity) {
        return activity == null || activity.isFinishing();
    }

    /** The direction of the move (dx, dy) in degrees from the horizontal, 0 to 180. */
    public static double absoluteAngleDegrees(float dx, float dy) {
        return Math.abs(Math.toDegrees(Math.atan2(dy, dx)));
    }

    /** Whether the activity's own layout (the content view's root) fits the system windows. */
    public static boolean contentFitsSystemWindows(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) return false;
        return content.getChildAt(0).getFitsSystemWindows();
    }

    /**
     * The key a book is known by whatever its path: "ezfs_" and the MD5 of its length and first
     * 64 KB, so a moved or renamed copy finds its reading history again. null when unreadable.
     */
    public static String computeFileHash(Context context, String path) {
        if (path == null || path.isEmpty()) return null;
        java.io.File file = new java.io.File(path);
        if (!file.isFile()) return null;
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(String.valueOf(file.length()).getBytes("UTF-8"));
            byte[] buf = new byte[8192];
            int total = 0, n;
            while (total < 65536 && (n = in.read(buf, 0, Math.min(buf.length, 65536 - total))) > 0) {
                md.update(buf, 0, n);
                total += n;
            }
            StringBuilder sb = new StringBuilder("ezfs_");
            for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The activity's window size in pixels. */
    static Point getWindowSize(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() > 0 && decor.getHeight() > 0) return new Point(decor.getWidth(), decor.getHeight());
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /** Whether the activity's window is taller than it is wide. */
    public static boolean isPortraitWindowTall(Activity activity) {
        try {
            Point size = getWindowSize(activity);
            return size.y > size.x;
        } catch (Exception e) {
            return isPortrait(activity);
        }
    }

    /** Whether the activity's window is at least 600 dp wide (a tablet or an unfolded screen). */
    public static boolean isWideWindow(Activity activity) {
        try {
            return getWindowSize(activity).x / activity.getResources().getDisplayMetrics().density >= 600f;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows or hides the system bars: fullscreen hides the navigation bar, hideStatusBar the status
     * bar too; without devicePadding a fullscreen window also draws into the display cutout.
     */
    @SuppressWarnings("deprecation")
    public static void applyWindowMode(Activity activity, boolean fullscreen, boolean hideStatusBar, boolean devicePadding) {
        try {
            android.view.Window window = activity.getWindow();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                android.view.WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = fullscreen && !devicePadding
                        ? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                        : android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                window.setAttributes(lp);
            }
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (fullscreen) {
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            if (hideStatusBar) {
                flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            window.getDecorView().setSystemUiVisibility(flags);
        } catch (Exception e) {
        }
    }

    /** Sets the window's fullscreen flag when forced; whether the window is fullscreen now. */
    public static boolean adjustFullscreenFlag(Activity activity, boolean force) {
        try {
            android.view.Window window = activity.getWindow();
            if (force) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return (window.getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        } catch (Exception e) {
            return force;
        }
    }

    /**
     * Keeps the view's content clear of the system bars where the activity draws behind them: top
     * padding of the status bar, bottom padding of the navigation bar; none where it fits them.
     */
    public static void applySystemBarState(Activity activity, View view) {
        if (activity == null || view == null) return;
        try {
            boolean behind = !contentFitsSystemWindows(activity);
            view.setPadding(view.getPaddingLeft(), behind ? getStatusBarHeight(activity) : 0,
                    view.getPaddingRight(), behind ? getNavigationBarHeight(activity) : 0);
        } catch (Exception e) {
        }
    }

    /**
     * Asks the system to let the app run while the screen is off (read-aloud, auto-scroll), unless
     * it already may: for this app directly, or else through the system's list. Only an app that
     * declares the permission for it may ask.
     */
    public static void requestIgnoreBatteryOptimization(Activity activity, boolean direct) {
        try {
            if (activity.checkSelfPermission("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
            android.os.PowerManager pm = (android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (pm == null || pm.isIgnoringBatteryOptimizations(activity.getPackageName())) return;
            Intent intent = direct
                    ? new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName()))
                    : new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /** A pasted text naming a file or folder that stands (a path or a file:// address): the path, else "". */
    public static String resolveTextPath(Context context, String text) {
        if (text == null) return "";
        String path = text.trim();
        if (path.startsWith("file://")) path = Uri.decode(path.substring(7));
        return !path.isEmpty() && new java.io.File(path).exists() ? path : "";
    }

    /** A tool button that works or not: disabled ones are drawn faint. */
    public static void setButtonState(android.widget.ImageButton button, boolean enabled) {
        if (button == null) return;
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    public static boolean isVisibleFor(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Hands the list to the handler as the message's object. */
    /** Sends the list as the message's object and as the string list "list" of its data, where the handlers read it. */
    public static void sendListMessage(Handler handler, int what, List list) {
        if (handler == null) return;
        Message msg = Message.obtain(handler, what, list);
        if (list != null) {
            Bundle data = new Bundle();
            data.putStringArrayList("list", mapToKeys(list));
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }

    public static int getColorRes(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    /** A colour resource as #AARRGGBB text. */
    public static String getColorString(Context context, int colorResId) {
        return String.format("#%08X", getColorRes(context, colorResId));
    }

    /** True for no activity or one that is finishing or gone. */
    public static boolean isActivityClosed(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static void setBackgroundRes(View view, int drawableResId) {
        if (view != null) view.setBackgroundResource(drawableResId);
    }

    /** A byte count for people: "0 B", "12 KB", "3.4 MB", "1.2 GB". */
    public static String formatSize(long size) {
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return (value < 10 ? String.format(Locale.ROOT, "%.1f", value) : String.format(Locale.ROOT, "%.0f", value)) + " " + units[unit];
    }

    /** A name written with %-escapes (as in addresses) made readable. */
    public static String buildSafeName(String name) {
        return name == null ? "" : Uri.decode(name);
    }

    /** Whether the screen's long side is less than ratio times its short side. */
    public static boolean isShortScreen(Activity activity, float ratio) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int lo = Math.min(dm.widthPixels, dm.heightPixels), hi = Math.max(dm.widthPixels, dm.heightPixels);
        return lo > 0 && hi < lo * ratio;
    }

    public static void setTextColor(View view, int color) {
        if (view instanceof TextView) ((TextView) view).setTextColor(color);
    }

    /** Dark icons for a light background (a black tint), or the icon's own colours. */
    public static void setDarkIcon(ImageView view, boolean dark) {
        if (view == null) return;
        if (dark) view.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        else view.clearColorFilter();
    }

    /** Takes the view out of its parent. */
    public static void removeView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    public static int getBundleInt(Bundle bundle, String key) {
        return bundle == null ? 0 : bundle.getInt(key, 0);
    }

    public static List<String> getStringArrayList(Context context, int arrayResId) {
        List<String> out = new ArrayList<>();
        Collections.addAll(out, context.getResources().getStringArray(arrayResId));
        return out;
    }

    /** The array resource's item at index, "" when out of range. */
    public static String getArrayString(Context context, int arrayResId, int index) {
        String[] items = context.getResources().getStringArray(arrayResId);
        return index >= 0 && index < items.length ? items[index] : "";
    }

    /** The items' texts one per line (as the cache stores a listing). */
    public static String serializeList(List items) {
        return joinWith(items, "\n");
    }

    /** The text, or "" for null. */
    public static String safeString(String text) {
        return text == null ? "" : text;
    }

    /** Colours the status bar; light bars get dark icons. */
    @SuppressWarnings("deprecation")
    public static void applyStatusBarColor(Activity activity, android.view.Window window, int color, boolean isLight) {
        try {
            if (window == null) window = activity.getWindow();
            window.setStatusBarColor(color);
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags = isLight ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        } catch (Exception e) {
        }
    }

    /** Colours the navigation bar; light bars get dark buttons. */
    @SuppressWarnings("deprecation")
    public static void applyNavigationBarColor(Activity activity, android.view.Window window, int color, boolean isLight) {
        try {
            if (window == null) window = activity.getWindow();
            window.setNavigationBarColor(color);
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags = isLight ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decor.setSystemUiVisibility(flags);
        } catch (Exception e) {
        }
    }

    // ---- main screen and file browser ----

    /** The icon of an APK file, or null when it cannot be read. */
    public static android.graphics.drawable.Drawable getApkIcon(android.content.Context context, String apkPath) {
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            android.content.pm.PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
            if (info == null || info.applicationInfo == null) return null;
            info.applicationInfo.sourceDir = apkPath;
            info.applicationInfo.publicSourceDir = apkPath;
            return info.applicationInfo.loadIcon(pm);
        } catch (Exception e) {
            return null;
        }
    }

    /** The icon of an APK file, or of the installed app with this package name; null if none. */
    public static android.graphics.drawable.Drawable getAppIcon(android.content.Context context, String path) {
        if (path == null || path.isEmpty()) return null;
        if (path.toLowerCase(java.util.Locale.ROOT).endsWith(".apk")) return getApkIcon(context, path);
        try {
            return context.getPackageManager().getApplicationIcon(path);
        } catch (Exception e) {
            return null;
        }
    }



    /** Scales the image view evenly about its centre; a null view is ignored. */
    public static void setImageScale(android.widget.ImageView view, float scale) {
        if (view == null) return;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /** Sets the text view's shadow; a null view is ignored. */
    public static void setShadowLayer(TextView view, float radius, float dx, float dy, int color) {
        if (view != null) view.setShadowLayer(radius, dx, dy, color);
    }

    /** Sets the colour of the text view's shadow, keeping its radius and offset. */
    public static void setShadowColor(TextView view, int color) {
        if (view != null) view.setShadowLayer(view.getShadowRadius(), view.getShadowDx(), view.getShadowDy(), color);
    }

    /** Set when the app runs without edge-to-edge drawing; the HEIC/HEIF/AVIF decoders are then left out too. */
    public static boolean edgeToEdgeDisabled = false;

    public static boolean isEdgeToEdgeDisabled() {
        return edgeToEdgeDisabled;
    }

    /** The lines joined, each ended by "\n". */
    public static String joinLines(java.util.List<String> lines) {
        StringBuilder sb = new StringBuilder();
        if (lines != null) for (String line : lines) sb.append(line == null ? "" : line).append('\n');
        return sb.toString();
    }

    /** The authority of the app's file provider (its package name and ".fileprovider"). */
    public static String getFileProviderAuthority() {
        android.content.Context ctx = ContextUtils.getCurrentAppContext();
        return (ctx == null ? "com.alvario.easyview" : ctx.getPackageName()) + ".fileprovider";
    }

    /** A path as the browser keeps it (see normalizePath). */
    public static String toPath(String path) {
        return normalizePath(path);
    }

    /** A list of choices headed by header (a string's title or a drawable's icon), else by the icon. */
    public static void showItemDialog(View anchor, List<String> items, int titleRes, int iconRes, ItemSelectListener listener) {
        if (anchor == null || items == null || listener == null) return;
        try {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(anchor.getContext())
                    .setItems(items.toArray(new String[0]), (dialog, index) -> {
                        listener.onItemSelected(index);
                        dialog.dismiss();
                    });
            android.content.res.Resources res = anchor.getResources();
            if (titleRes != 0) {
                if ("string".equals(res.getResourceTypeName(titleRes))) builder.setTitle(titleRes);
                else builder.setIcon(titleRes);
            }
            if (iconRes != 0 && titleRes == 0) builder.setIcon(iconRes);
            builder.show();
        } catch (Exception ignored) {
        }
    }


    /** The keys of the entries: their record texts (each entry's own text form), "" for none. */
    public static ArrayList<String> mapToKeys(List list) {
        ArrayList<String> keys = new ArrayList<>();
        if (list != null) for (Object o : list) keys.add(o == null ? "" : String.valueOf(o));
        return keys;
    }

    /** A choice listener of the browser's popup lists. */
    public abstract static class ItemCallback extends ItemSelectListener {
    }

    /** A folder path as the browser keeps it: normalized, ending in '/'. */
    public static String toFolderPath(String path) {
        return withTrailingSlash(normalizePath(path));
    }

    /** The items as a popup menu at the anchor; a choice goes to the listener by its index. */
    public static void showListPopup(View anchor, List<String> items, ItemSelectListener listener) {
        if (anchor == null || items == null || listener == null) return;
        try {
            android.widget.PopupMenu popup = new android.widget.PopupMenu(anchor.getContext(), anchor);
            for (int i = 0; i < items.size(); i++) popup.getMenu().add(0, i, i, items.get(i));
            popup.setOnMenuItemClickListener(item -> listener.onItemSelected(item.getItemId()));
            popup.show();
        } catch (Exception ignored) {
        }
    }

    /** The paths of the entries (their record texts). */
    public static ArrayList<String> toPathList(List list) {
        return mapToKeys(list);
    }

    /** A folder's path as the browser keeps it (see toFolderPath). */
    public static String getFolderPath(String path) {
        return toFolderPath(path);
    }

    /** Hands the file to the apps that open its kind (the app's own viewers cannot). */
    public static void openFile(Activity activity, String path) {
        if (activity == null || path == null || path.isEmpty()) return;
        try {
            java.io.File file = new java.io.File(path);
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(activity, getFileProviderAuthority(), file);
            String ext = getExtension(path).toLowerCase(Locale.ROOT);
            String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.startsWith(".") ? ext.substring(1) : ext);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type == null ? "*/*" : type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (Exception ignored) {
        }
    }

    // ---- text reader ----
    /** Angle of a move (dx, dy) from the horizontal, 0 to 90 degrees. */
    public static double getAngle(float dx, float dy) {
        return Math.toDegrees(Math.atan2(Math.abs(dy), Math.abs(dx)));
    }

    /** Sends message what with the bundle as its data. */
    public static boolean sendMessage(Handler handler, int what, Bundle bundle) {
        if (handler == null) return false;
        Message msg = handler.obtainMessage(what);
        msg.setData(bundle);
        return handler.sendMessage(msg);
    }


    // ---- books ----

    /** value in the given TypedValue unit (dip, sp, ...) as pixels of context's display. */
    public static float toPixels(Context context, int unit, float value) {
        return android.util.TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }

    /** value as eight upper-case hex digits (the keys that link, ruby and anchor markers carry). */
    public static String toPaddedHex(int value) {
        return String.format(Locale.ROOT, "%08X", value);
    }

    /**
     * Index of path in list: an exact match first, then (with ignoreCase) one in any case; with
     * returnAll a path that only ends with "/" + path (an entry in a folder) matches too. -1.
     */
    public static int findPathIndex(List<String> list, String path, boolean ignoreCase, boolean returnAll) {
        if (list == null || path == null) return -1;
        int index = list.indexOf(path);
        if (index >= 0) return index;
        for (int i = 0; i < list.size(); i++) {
            String item = list.get(i);
            if (item == null) continue;
            if (ignoreCase && item.equalsIgnoreCase(path)) return i;
            if (returnAll && (ignoreCase ? item.toLowerCase(Locale.ROOT).endsWith("/" + path.toLowerCase(Locale.ROOT)) : item.endsWith("/" + path))) return i;
        }
        return -1;
    }

    /** A name compared without its folder, case and surrounding blanks ("OEBPS/Ch1.xhtml" -> "ch1.xhtml"). */
    public static String normalizeName(String name) {
        if (name == null) return "";
        return getFileName(name.trim().replace('\\', '/')).toLowerCase(Locale.ROOT);
    }


    // ---- image viewer ----

    /** The angle of a move from the horizontal, 0 (sideways) to 90 (straight up or down) degrees. */
    public static double angle(float dx, float dy) {
        return Math.toDegrees(Math.atan2(Math.abs(dy), Math.abs(dx)));
    }

    /** Whether the screen is a wide one (600 dp across or more, as isWideWindow counts it). */
    public static boolean isWideScreen(Context context) {
        android.util.DisplayMetrics m = context.getResources().getDisplayMetrics();
        return m.widthPixels / m.density >= 600f;
    }

    /** Posts a message with a text to the handler (the text as sendFileMessageNow puts it). */
    public static boolean postMessage(Handler handler, int what, String text) {
        return sendFileMessageNow(handler, what, text);
    }

    /** Sends a message with a number and texts to the handler (the texts as sendMessage puts them). */
    public static boolean sendMessage(Handler handler, int what, int arg1, String... datas) {
        if (handler == null) return false;
        Message message = buildFileMessage(handler, what, datas);
        message.arg1 = arg1;
        return handler.sendMessage(message);
    }

    /** The text under key in the bundle, "" when there is none. */
    public static String getString(android.os.Bundle bundle, String key) {
        String value = bundle == null ? null : bundle.getString(key);
        return value == null ? "" : value;
    }

    /** A path as a key: trimmed and lower-case. */
    public static String toKey(String path) {
        return path == null ? "" : path.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /** Gives the view the scale type (a page cell of the webtoon list); null leaves it as it is. */
    public static void applyScaleType(ImageView view, ImageView.ScaleType type) {
        if (view != null && type != null) view.setScaleType(type);
    }

    /** Hides the view: invisible (keeping its room in the layout) when set, else gone. */
    public static void hideView(View view, boolean invisible) {
        if (view != null) view.setVisibility(invisible ? View.INVISIBLE : View.GONE);
    }


    /** Shows the chosen entry of the string array as a short message. */
    public static void showSelection(Context context, View anchor, int arrayId, int index) {
        try {
            List<String> items = getStringList(context, arrayId);
            if (index < 0 || index >= items.size()) return;
            android.widget.Toast.makeText(context, items.get(index), android.widget.Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    /** Opens a file path or address in the app the system picks for it. */
    public static void openExternal(Context context, String path) {
        try {
            Uri uri = path.contains("://") ? Uri.parse(path)
                    : androidx.core.content.FileProvider.getUriForFile(context, getFileProviderAuthority(), new java.io.File(path));
            String ext = android.webkit.MimeTypeMap.getFileExtensionFromUrl(path);
            String type = ext == null ? null : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type != null ? type : "*/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    // ---- archives ----

    /**
     * Index of the first string in the list equal to name (fullMatch) or containing it, or -1.
     */
    public static int findStringIndex(java.util.List list, String name, boolean fullMatch, boolean ignoreCase) {
        if (list == null || name == null) return -1;
        String key = ignoreCase ? name.toLowerCase() : name;
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item == null) continue;
            String value = ignoreCase ? item.toString().toLowerCase() : item.toString();
            if (fullMatch ? value.equals(key) : value.contains(key)) return i;
        }
        return -1;
    }


    // ---- dialogs ----

    /** Starts the app with the given package name; false when it is not installed. */
    public static boolean launchApp(Context context, String packageName) {
        if (context == null || packageName == null || packageName.isEmpty()) return false;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) return false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /** Offers the text to the apps that take shared text. */
    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** Shows the bitmap and tags the view with the path it came from. */
    public static void setImageBitmap(ImageView view, android.graphics.Bitmap bitmap, String path) {
        if (view == null) return;
        view.setImageBitmap(bitmap);
        view.setTag(path);
    }

    /** Gives a full-screen dialog's root the screen's own system-window fitting. */
    public static void applySystemBarState(Activity activity, ViewGroup root) {
        if (activity == null || root == null) return;
        root.setFitsSystemWindows(contentFitsSystemWindows(activity));
        root.requestApplyInsets();
    }

    /** A plain list dialog over anchor's activity; a pick goes to the listener, then it closes. */
    public static void showDialogList(View anchor, List<String> items, ItemSelectListener listener) {
        if (anchor == null || items == null || listener == null) return;
        try {
            new androidx.appcompat.app.AlertDialog.Builder(anchor.getContext())
                    .setItems(items.toArray(new String[0]), (dialog, index) -> {
                        listener.onItemSelected(index);
                        dialog.dismiss();
                    })
                    .show();
        } catch (Exception ignored) {
        }
    }

    public static void showListDialog(View anchor, int arrayId, ItemSelectListener listener) {
        if (anchor == null) return;
        showDialogList(anchor, getStringList(anchor.getContext(), arrayId), listener);
    }

    public static void showStringDialog(View anchor, String[] items, ItemSelectListener listener) {
        if (items == null) return;
        showDialogList(anchor, java.util.Arrays.asList(items), listener);
    }

    public static DisplayMetrics getRealDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /** The height of the system navigation bar, 0 where there is none. */
    public static int getBottomInset(Activity activity) {
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void applyTextShadow(TextView view, float radius, float dx, float dy, int color) {
        if (view != null) view.setShadowLayer(radius, dx, dy, color);
    }

    public static void applyTextShadow(TextView view, int radius, int dx, int dy, int color) {
        applyTextShadow(view, (float) radius, (float) dx, (float) dy, color);
    }

    /** Leaves the field alone when it already holds text, so its cursor does not jump. */
    public static void setTextIfChanged(android.widget.EditText edit, String text, boolean cursorToEnd) {
        if (edit == null || text == null) return;
        if (text.equals(edit.getText().toString())) return;
        edit.setText(text);
        if (cursorToEnd) edit.setSelection(edit.getText().length());
    }

    public static String getLastChar(String text) {
        if (text == null || text.isEmpty()) return "";
        return text.substring(text.length() - 1);
    }

    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public static void sendEmail(Context context, String subject) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /** The store page of packageName in the store app, or on the web where there is none. */
    public static void openPlayStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Exception e) {
            openUrl(activity, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /** The language's own display name, or the default string when it has none. */
    public static String getLanguageLabel(Context context, String lang, int defaultStringId) {
        String label = lang == null || lang.isEmpty() ? "" : new Locale(lang).getDisplayName();
        if (label.isEmpty() || label.equalsIgnoreCase(lang)) label = context.getString(defaultStringId);
        return label;
    }

    public static void showMessage(Activity activity, int stringId) {
        try {
            android.widget.Toast.makeText(activity, stringId, android.widget.Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    public static void setBackgroundColorRes(View view, int colorId) {
        if (view != null) view.setBackgroundColor(ContextCompat.getColor(view.getContext(), colorId));
    }

    public static void setBackgroundColorGroup(ViewGroup group, int color) {
        if (group != null) group.setBackgroundColor(color);
    }

    public static void setLayoutWidth(View view, int width) {
        if (view == null || view.getLayoutParams() == null) return;
        view.getLayoutParams().width = width;
        view.requestLayout();
    }

    public static void setTextAlignCenter(TextView view) {
        if (view == null) return;
        view.setGravity(android.view.Gravity.CENTER);
        view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

    public static void setUniformPadding(View view, int padding) {
        if (view != null) view.setPadding(padding, padding, padding, padding);
    }

    public static void showKeyboard(Context context, TextView view) {
        if (view == null) return;
        try {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {
        }
    }


    // ---- settings screens ----

    /** Shows or hides a settings group and turns its arrow to match: up when open, down when shut. */
    public static void rotateArrow(ViewGroup group, ImageView arrow, boolean expanded) {
        if (group != null) group.setVisibility(expanded ? View.VISIBLE : View.GONE);
        if (arrow != null) arrow.setRotation(expanded ? 180f : 0f);
    }

    /** Opens a shut settings group and shuts an open one. */
    public static void toggleExpandArrow(ViewGroup group, ImageView arrow) {
        if (group == null) return;
        rotateArrow(group, arrow, group.getVisibility() != View.VISIBLE);
    }

    /** Adds every view under parent that is not itself a group. */
    public static void collectLeafViews(ViewGroup parent, List<View> out) {
        if (parent == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) collectLeafViews((ViewGroup) child, out);
            else out.add(child);
        }
    }

    /** Shows items[index] as the view's text. */
    public static void setTextFromList(Context context, View view, List items, int index) {
        if (items == null || index < 0 || index >= items.size()) return;
        setText(view, String.valueOf(items.get(index)));
    }

    /** The path without its "#..." part. */
    public static String stripFragment(String path) {
        if (path == null) return "";
        int p = path.indexOf('#');
        return (p >= 0) ? path.substring(0, p) : path;
    }

    /** now of total in percent with one decimal, e.g. 1 of 3 gives "33.3". */
    public static String formatOneDecimalPercent(int now, int total) {
        if (total <= 0) return "0.0";
        return String.format(java.util.Locale.US, "%.1f", now * 100.0 / total);
    }


    // ---- network ----

    /** The lines of a stored text (a cached listing), one entry each; "\r" ends are dropped. */
    public static java.util.List<String> splitLines(String text) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        for (String line : text.split("\n")) {
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            lines.add(line);
        }
        return lines;
    }

    /** Marks a view (an image being loaded) with the text it shows. */
    public static void setTagText(View view, String text) {
        if (view != null) view.setTag(text);
    }

    public static String getTagText(View view) {
        Object tag = view == null ? null : view.getTag();
        return tag == null ? "" : tag.toString();
    }

    /** Selects a spinner's entry; a position out of its range leaves it unchanged. */
    public static void setSpinnerSelection(androidx.appcompat.widget.AppCompatSpinner spinner, int position) {
        if (spinner == null || spinner.getAdapter() == null) return;
        if (position >= 0 && position < spinner.getAdapter().getCount()) spinner.setSelection(position);
    }


    // ---- read-aloud and devices ----

    /** The length of a move of dx, dy. */
    public static double hypotenuse(float dx, float dy) {
        return Math.hypot(dx, dy);
    }

    /** The last char of the text, '\0' for none. */
    public static char getLastChar2(String text) {
        if (text == null || text.isEmpty()) return '\0';
        return text.charAt(text.length() - 1);
    }

    /** Presses and releases the key in the activity's window, as a key of the device would. */
    public static void sendKeyToRoot(android.app.Activity activity, int keyCode) {
        if (activity == null || activity.getWindow() == null) return;
        android.view.View root = activity.getWindow().getDecorView();
        root.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
    }

    // ---- ads and gate ----

    /**
     * The index of the entry (a FileRecord or a path) named name: compared by file name when
     * byName, else by whole path; -1 when none.
     */
    public static int findEntryIndex(List entries, String name, boolean ignoreCase, boolean byName) {
        if (entries == null || name == null) return -1;
        for (int i = 0; i < entries.size(); i++) {
            Object e = entries.get(i);
            // A file record is matched by its file's path; byName compares the names alone.
            String s = e instanceof app.files.FileRecord ? ((app.files.FileRecord) e).getFirstSegment() : e == null ? "" : e.toString();
            String n = name;
            if (byName) {
                s = s.substring(s.lastIndexOf('/') + 1);
                n = n.substring(n.lastIndexOf('/') + 1);
            }
            if (ignoreCase ? s.equalsIgnoreCase(n) : s.equals(n)) return i;
        }
        return -1;
    }

    /** A web or mail link opens outside the app; true when it was one. */
    public static boolean openLink(Activity activity, String link) {
        if (link == null) return false;
        String l = link.trim().toLowerCase(Locale.ROOT);
        if (l.startsWith("http://") || l.startsWith("https://") || l.startsWith("mailto:")) {
            openUrl(activity, link.trim());
            return true;
        }
        return false;
    }

    /** Puts text on the clipboard; a toast says so when toast is set. False when it fails. */
    public static boolean copyToClipboard(Context context, String text, boolean toast) {
        try {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) return false;
            cm.setPrimaryClip(android.content.ClipData.newPlainText("text", text));
            if (toast) android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The segments of a path joined by '/'. */
    public static String joinPathParts(String[] parts) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) b.append('/');
            b.append(parts[i]);
        }
        return b.toString();
    }

    /** The lines of text, at most maxCount of them, each cut to maxLength characters. */
    public static List<String> splitToListLimited(String text, int maxCount, int maxLength) {
        List<String> out = new java.util.ArrayList<>();
        if (text == null) return out;
        for (String line : text.split("\n", -1)) {
            if (out.size() >= maxCount) break;
            out.add(line.length() > maxLength ? line.substring(0, maxLength) : line);
        }
        return out;
    }

    /**
     * A path with `level` of its middle folders replaced by "..": keep folders stay at the start
     * (or, fromEnd, at the end before the name); the name always stays.
     */
    public static String shortenPathWith(String path, int level, int keep, boolean fromEnd) {
        if (path == null) return "";
        String[] parts = path.split("/", -1);
        int last = parts.length - 1;
        if (last < 1) return path;
        List<String> out = new java.util.ArrayList<>();
        int first = fromEnd ? Math.max(0, last - keep - level) : Math.min(last, keep);
        int end = Math.min(last, first + level);
        for (int i = 0; i < parts.length; i++) {
            if (i >= first && i < end) {
                if (i == first) out.add("..");
                continue;
            }
            out.add(parts[i]);
        }
        return joinPathParts(out.toArray(new String[0]));
    }

    /**
     * The kept folder-tree grant (its tree URI text) that holds path, the deepest when several do;
     * "" when none does. The grant's volume and folder are read from the grant itself, so prefix
     * (the caller's volume marker) only names where the caller looked.
     */
    public static String findMatchingPath(Context context, String prefix, String path) {
        String best = "";
        int bestLength = -1;
        String target = withTrailingSlash(path);
        for (android.content.UriPermission grant : context.getContentResolver().getPersistedUriPermissions()) {
            String docId;
            try {
                docId = android.provider.DocumentsContract.getTreeDocumentId(grant.getUri());
            } catch (Exception e) {
                continue;
            }
            int colon = docId.indexOf(':');
            if (colon < 0) continue;
            String volume = docId.substring(0, colon);
            String folder = docId.substring(colon + 1);
            String[] roots = volume.equalsIgnoreCase("primary")
                    ? new String[]{android.os.Environment.getExternalStorageDirectory().getPath()}
                    : new String[]{"/storage/" + volume, "/mnt/media_rw/" + volume};
            for (String root : roots) {
                String treePath = withTrailingSlash(folder.isEmpty() ? root : root + "/" + folder);
                if (target.startsWith(treePath) && treePath.length() > bestLength) {
                    best = grant.getUri().toString();
                    bestLength = treePath.length();
                }
            }
        }
        return best;
    }

    /** A pick from the menu showListMenu shows; true when it was handled. */
    public interface ListMenuCallback {
        boolean onSelected(int index, android.widget.PopupMenu menu);
    }

    /** A popup menu under anchor with one item per entry of items (their text). */
    public static void showListMenu(View anchor, List items, ListMenuCallback callback) {
        android.widget.PopupMenu menu = new android.widget.PopupMenu(anchor.getContext(), anchor);
        for (int i = 0; i < items.size(); i++) {
            menu.getMenu().add(0, i, i, String.valueOf(items.get(i)));
        }
        menu.setOnMenuItemClickListener(item -> callback != null && callback.onSelected(item.getItemId(), menu));
        menu.show();
    }

    /** Hides the soft keyboard of the activity the context belongs to. */
    public static void hideKeyboard(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (c instanceof Activity) hideKeyboard((Activity) c);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getBundleList(Bundle bundle, String key) {
        return bundle == null ? null : bundle.getStringArrayList(key);
    }

    /** The text view takes the array's entry at index. */
    public static void setTextFromArrayId(Activity activity, int viewId, int arrayId, int index) {
        View v = activity.findViewById(viewId);
        String[] items = activity.getResources().getStringArray(arrayId);
        if (v instanceof android.widget.TextView && index >= 0 && index < items.length) ((android.widget.TextView) v).setText(items[index]);
    }

    /** A choice from a popup menu: the position clicked; true when handled. */
    public abstract static class PopupListener {
        public boolean onItemClick(int position) {
            return false;
        }
    }

    /** A popup menu under the anchor with one item per title. */
    public static void showPopupMenu(View anchor, java.util.List titles, PopupListener listener) {
        android.widget.PopupMenu menu = new android.widget.PopupMenu(anchor.getContext(), anchor);
        for (int i = 0; i < titles.size(); i++) menu.getMenu().add(0, i, i, String.valueOf(titles.get(i)));
        menu.setOnMenuItemClickListener(item -> listener != null && listener.onItemClick(item.getItemId()));
        menu.show();
    }

    /** A toggle button draws the theme's borderless press highlight. */
    public static void applyToggleStyle(View view) {
        if (view == null) return;
        android.util.TypedValue value = new android.util.TypedValue();
        if (view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true))
            view.setBackgroundResource(value.resourceId);
    }

    /** Sets the image file as the home screen wallpaper; false when it cannot be read or set. */
    public static boolean applyWallpaper(Context context, String path) {
        try {
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(path);
            if (bitmap == null) return false;
            android.app.WallpaperManager.getInstance(context).setBitmap(bitmap);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
