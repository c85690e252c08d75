/*
 * Provides static viewer helpers. Build-flavor checks compare settings strings case-insensitively
 * and map the result to string resource ids, with 0 meaning none. The other helpers are a duration
 * formatter built from localized unit strings, an asset loader that falls back across language
 * suffixes, and a reflective multiplier for a ViewPager2's touch slop. isAab reads the app mode
 * from settings, and the two store checks return false whenever it is true. The build checks and
 * the pager helper catch exceptions and answer 0, false or leave the pager unchanged.
 */
package app.viewer;

import android.app.Activity;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.build.AppMode;
import app.config.AppUtils;
import app.text.TextBuffer;
import app.files.AssetLoader;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class ViewerUtils {

    public ViewerUtils() {
    }

    public static void clearActivityState(Activity activity) {
    }

    public static int getBuildStatusRes(Context context) {
        try {
            boolean result = false;
            if (isAab(context)) return R.string.app_build_type_aab;
            if (MyApp.settings.getString(context, R.string.app_build_type_flavor).equalsIgnoreCase(MyApp.settings.getString(context, R.string.app_build_type_release_apk))) result = true;
            // AAB builds get their own resource. Otherwise app_build_type_flavor is returned
            // unless the flavor string equals the release APK string, which gives 0.
            return !result ? R.string.app_build_type_flavor : 0;
        } catch (Exception e) {
        }
        return 0;
    }

    public static int getModeRes(Context context) {
        try {
            // Checks AAB, then one-store, then store; 0 means none matched or a check threw.
            if (isAab(context)) return getAabModeRes(context);
            if (isOneStoreBuild(context)) return getOneStoreModeRes(context);
            if (isStoreBuild(context)) return getStoreModeRes(context);
        } catch (Exception e) {
        }
        return 0;
    }

    public static int getAabModeRes(Context context) {
        try {
            if (isAab(context)) return R.string.app_flavor_mode_aab;
        } catch (Exception e) {
        }
        return 0;
    }

    public static int getStoreModeRes(Context context) {
        try {
            if (isStoreBuild(context)) return R.string.app_flavor_mode_store;
        } catch (Exception e) {
        }
        return 0;
    }

    public static int getOneStoreModeRes(Context context) {
        try {
            isOneStoreBuild(context);
        } catch (Exception e) {
        }
        return 0;
    }

    public static int getNavBarHeight(Context context) {
        if (context == null) return 0;

        int result = 0;
        try {
            // The pixel size of R.dimen.zone_margin is used as the height; a null context or a
            // missing resource gives 0.
            int rid = context.getResources().getDimensionPixelSize(R.dimen.zone_margin);
            if (rid >= 0) result = rid;
        } catch (Exception e) {
        }
        return result;
    }

    public static String formatDuration(Context context, long units, TimeUnit unit) {
        if (units <= 0) return "";
        // Any unit other than SECONDS is divided by 1000 as milliseconds. The parts are then
        // seconds, minutes, hours below 24, and days with no cap.
        if (unit != TimeUnit.SECONDS) units /= 1000L;
        long sec = units % 60L;
        long min = (units / 60L) % 60L;
        long hour = (units / 3600L) % 24L;
        long day = units / 3600L / 24L;

        String str = "";
        // Larger parts are prepended in turn, zero parts are skipped, and trim drops the spare
        // space. For example, 3,725,000 ms gives 3725 s, so hour 1, minute 2 and second 5, each
        // number followed by its localized unit text.
        if (sec > 0) str = (String.format(Locale.getDefault(), "%d", sec) + AppUtils.getStringRes(context, R.string.app_time_sec)).trim();
        if (min > 0) str = (String.format(Locale.getDefault(), "%d", min) + AppUtils.getStringRes(context, R.string.app_time_min) + " " + str).trim();
        if (hour > 0) str = (String.format(Locale.getDefault(), "%d", hour) + AppUtils.getStringRes(context, R.string.app_time_hr) + " " + str).trim();
        if (day > 0) str = (String.format(Locale.getDefault(), "%d", day) + AppUtils.getStringRes(context, R.string.app_time_day) + " " + str).trim();
        return str;
    }

    public static boolean isAab(Context context) {
        try {
            return MyApp.settings.getAppMode(context) == AppMode.AAB;
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isStoreBuild(Context context) {
        try {
            if (isAab(context)) return false;
            return MyApp.settings.getString(context, R.string.app_build_type_flavor).equalsIgnoreCase(MyApp.settings.getString(context, R.string.app_build_type_release_store));
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isOneStoreBuild(Context context) {
        try {
            if (isAab(context)) return false;
            return MyApp.settings.getString(context, R.string.app_build_type_flavor).equalsIgnoreCase(MyApp.settings.getString(context, R.string.app_build_type_release_oneStore));
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isDevMode(Activity activity) {
        return false;
    }

    public static boolean readLocalizedFile(Context context, TextBuffer out, String baseAssetPath) {
        String language = MyApp.settings.getLanguage();
        // Korean uses the unsuffixed asset; any other non-empty language becomes a suffix such as
        // "_fr".
        if (language.equalsIgnoreCase("ko")) language = "";
        if (!language.isEmpty()) language = "_" + language;

        // The fallback order is the language file, then the _en file, then the plain one, so "fr"
        // tries base_fr, base_en and base. For "ko" or an empty language the plain file is tried,
        // then base_en, then the plain file again.
        if (!AssetLoader.loadInto(context, baseAssetPath + language , out)) {
            if (!AssetLoader.loadInto(context, baseAssetPath + "_en" , out)) {
                if (!AssetLoader.loadInto(context, baseAssetPath, out)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void setPagerScrollFactor(ViewPager2 pager, int val) {
        if (val < 0) val = 4;
        try {
            // Reflection reaches ViewPager2's private mRecyclerView and RecyclerView's private
            // mTouchSlop; any failure leaves the pager untouched.
            Field rv = ViewPager2.class.getDeclaredField("mRecyclerView");
            rv.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) rv.get(pager);

            Field touchSlop = RecyclerView.class.getDeclaredField("mTouchSlop");
            touchSlop.setAccessible(true);
            Object obj = touchSlop.get(recyclerView);
            if (obj == null) return;

            int mTouchSlop = (int) obj;
            // Multiplies the current slop, so calls compound: a slop of 8 with factor 2 applied
            // twice becomes 32. resetPagerScroll passes -1, which becomes factor 4 and multiplies
            // again.
            touchSlop.set(recyclerView, mTouchSlop * val);
        } catch (Exception e) {
        }
    }

    public static void resetPagerScroll(ViewPager2 pager) {
        setPagerScrollFactor(pager, -1);
    }



}
