package app.settings;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;

import app.config.AppUtils;
import app.config.ContextUtils;
import app.config.ToastHelper;

/// <summary>
/// Displays and refreshes current display settings via UI controls and status messages.
/// </summary>
public abstract class DisplayStatus {

  /// <summary>
  /// Syncs the two switches and the seek bar with the current settings and shows a status message.
  /// </summary>
  public static void refreshControls(AppCompatActivity activity, SwitchCompat toggleAuto, 
      AppCompatSeekBar seekBar, SwitchCompat toggleKeepOn) {
    try {
      boolean isAuto = MyApp.settings.isBrightnessAuto();
      boolean keepOn = MyApp.settings.getKeepScreen() != 0;
      int brightness = MyApp.settings.getScreenBright(activity);

      // Null controls are skipped, so callers pass only the ones they have.
      if (toggleAuto != null) toggleAuto.setChecked(isAuto);
      if (toggleKeepOn != null) toggleKeepOn.setChecked(keepOn);
      if (seekBar != null) {
        // The bar's max is 100 so its progress reads as the percentage shown in the manual
        // message; setting it first keeps a value above an older max from being clamped.
        seekBar.setMax(100);
        seekBar.setProgress(brightness);
      }

      if (isAuto) {
        String autoMsg = AppUtils.getStringRes(activity, 2131820707) + ": " + 
            AppUtils.getStringRes(activity, 2131822643);
        showMessage(activity, autoMsg);
      } else if (brightness >= 0) {
        String manualMsg = AppUtils.getStringRes(activity, 2131820707) + ": " + brightness + "%";
        showMessage(activity, manualMsg);
      }

      // showMessage is skipped when auto is off and brightness is negative, so the activity is
      // registered here too; an existing primary activity is never replaced.
      if (ContextUtils.getPrimaryActivity() == null) {
        ContextUtils.setPrimaryActivity(activity);
      }

    } catch (Exception ignored) {
    }
  }

  /// <summary>
  /// Shows the current intensity percentage in a message.
  /// </summary>
  public static void showIntensity(AppCompatActivity activity) {
    try {
      int ratio = MyApp.settings.getCharSpace();
      String message = AppUtils.getStringRes(activity, 2131821969) + ": " + ratio + "%";
      showMessage(activity, message);
    } catch (Exception ignored) {
    }
  }

  /// <summary>
  /// Shows the current ratio in a message.
  /// </summary>
  public static void showRatio(AppCompatActivity activity) {
    try {
      float value = MyApp.settings.getFontSize();
      // The ratio is a float printed as is, with no percent sign; 1.5 gives ": 1.5".
      String message = AppUtils.getStringRes(activity, 2131822062) + ": " + value;
      showMessage(activity, message);
    } catch (Exception ignored) {
    }
  }

  /// <summary>
  /// Shows the current level percentage in a message.
  /// </summary>
  public static void showLevel(AppCompatActivity activity) {
    try {
      int level = MyApp.settings.getLineSpacing();
      String message = AppUtils.getStringRes(activity, 2131822159) + ": " + level + "%";
      showMessage(activity, message);
    } catch (Exception ignored) {
    }
  }

  private static void showMessage(AppCompatActivity activity, String message) {
    Context context = ContextUtils.getAppContextViaActivity(activity);
    ToastHelper.show(context, message, false);
    if (ContextUtils.getPrimaryActivity() == null) {
      ContextUtils.setPrimaryActivity(activity);
    }
  }
}
