/*
 * Base for a pager page that shows one text resource in a TextView. PageAdapter numbers each page
 * with setPosition, then bind attaches the inflated view, the adapter and the handler, finds the
 * text view and themes it. loadOnce or loadIntoView then reads the resource named by key through
 * readFile and shows it with a leading newline. The loaded flag stops loadOnce from reading again
 * once a load has succeeded.
 */
package app.browser;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.ThemedDialog;

import app.config.AppUtils;
import app.config.ContextUtils;
import core.ResourceUtils;
import app.viewer.ThemeUtils;
import app.text.TextBuffer;

@SuppressWarnings({"SameParameterValue", "ResultOfMethodCallIgnored", "UnusedReturnValue"})
public class BasePage {
    protected String text = "";
    protected Handler handler = null;
    protected Runnable refreshTask = null;
    protected int position = 0;
    protected PageAdapter adapter = null;
    protected View view = null;
    protected TextView textView = null;
    protected boolean loaded = false;
    // Resource name that loadOnce reads; GroupedListPage also uses it as the prefix of its section
    // file names.
    protected String key;

    public BasePage(Context context, String key) {
        this.key = key;
    }

    public View getView() {
        return view;
    }

    public int getPosition() {
        return position;
    }

    public TextView getTextView() {
        return textView;
    }

    public void bind(@NonNull View view, int position, PageAdapter adapter, Handler handler) {
        try {
            // Binding only goes ahead when the adapter's position matches the one set through
            // setPosition, so a page whose position was never assigned binds only at position 0.
            if (getPosition() != position) {
                return;
            }

            text = "";
            this.view = view;
            this.position = position;
            this.adapter = adapter;
            this.handler = handler;

            textView = getView().findViewById(R.id.txtReadme);
            // Line spacing is 1.2 times the font's normal spacing, with nothing added.
            getTextView().setLineSpacing(0f, 1.2f);
            applyTheme(false);
        } catch (Exception ex) {
        }
    }

    // Every load goes through this hook, which delegates to the localized file reader; its boolean
    // result is what loadIntoView treats as success.
    public boolean readFile(Context context, TextBuffer sb, String name) {
        return ResourceUtils.readLocalizedFile(context, sb, name);
    }

    public boolean loadOnce(Context context) {
        try {
            if (loaded) {
                return true;
            }

            // loaded is set only after a successful load, so a failed read is tried again on the
            // next call.
            if (loadIntoView(context, getTextView(), key)) {
                loaded = true;
                return true;
            }
        } catch (Exception ex) {

        }

        return false;
    }

    public boolean loadIntoView(Context context, TextView textView, String name) {
        try {
            applyTheme(false);
            TextBuffer sb = new TextBuffer();
            if (!readFile(context, sb, name)) {
                return false;
            }

            // A newline is put in front of the file text before it is shown.
            String line = "\n" + sb.asString();
            AppUtils.setText(textView, line);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    // Colors come from ThemeUtils' font color, plus a fully transparent background for the two
    // listed view ids. Everything starts from getView(), so before bind stores a view the call
    // throws and the exception is ignored.
    public void applyTheme(boolean swapColors) {
        try {
            View topGroup = getView();
            Context c = topGroup.getContext();
            int fontColor = Color.parseColor(ThemeUtils.Drawables.fontColor);
            int collapBgColor = Color.parseColor("#00000000");
            View buttonsLayout = topGroup.findViewById(R.id.layButtons);
            ThemeUtils.applyColorsExceptButtons(c, false, fontColor, buttonsLayout);
            ThemeUtils.applyColorsToIds(c, true, collapBgColor, 2131296494, 2131296493);
            ThemeUtils.applyColorsById(c, 2131230926, true, 2131296494, 2131296493);

            if (MyApp.prefs.isDialogTheme(getView().getContext())) {
                // apply theme background when theme dialog is used
                ThemedDialog.applyBackground(
                    ContextUtils.getCurrentActivity(), getView(), true, true
                );
            } else {
                // Outside the dialog theme the text views under the page root are tinted, which
                // needs the root to be a ViewGroup.
                ThemeUtils.tintTextViews(ContextUtils.getCurrentActivity(), (ViewGroup) getView());
            }
        } catch (Exception ignored) {
        }
    }
}
