/*
 * Builds the text settings rows over SettingsPanelBase, binding every control of the pager by its
 * id when the pager is constructed. Flags and choices are read from and written through
 * MyApp.controller. Each tap runs the base's changed step, which writes the value, saves through
 * the controller, tells the listener and shows all rows again. The encoding row is the exception:
 * it goes straight to the listener, which owns the encoding of the open text. Choice rows map a
 * picked index onto an enum's values, onto LANG_CODES or onto MARGIN_SPLITS, so each resource
 * array must match its source in length and order.
 */
package app.settings;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.html.TextAlign;
import app.text2.TextEncoding;
import app.viewer.option.ArrangeMode;
import app.viewer.option.PageDirection;
import app.viewer.option.SpacingMode;
import app.viewer.option.SplitMode;

/**
 * The text-processing settings tabs (page options, line splitting, trimming, replacements,
 * encoding): the panel reports each change to its listener, which re-lays the open text out.
 */
public class SettingsPager extends SettingsPanelBase {

    /** What the text reader does when one of the pager's settings changed. */
    public abstract static class Listener extends SettingsPanelBase.Callback {
        /**
         * Only onDismiss has a default body; the text reader must implement every other hook.
         */
        public void onDismiss() {
        }

        public abstract void onPageOptionChanged();

        public abstract void onIndentChanged();

        public abstract void onHistoryReset();

        public abstract void onPageLastCheckChanged();

        public abstract void onSplitLineChanged();

        public abstract void onMarginSplitChanged();

        public abstract void onSplitModeChanged();

        public abstract void onTextAlignChanged();

        public abstract void onForceLineTypeChanged();

        public abstract void onGalChanged();

        public abstract void onHtmlTagChanged();

        public abstract void onLangDeleteChanged(String title);

        public abstract void onLineTypeChanged();

        public abstract void onSpaceDeleteChanged();

        public abstract void onTextReplaceChanged();

        public abstract void onTrimLeftChanged();

        public abstract void onTrimRightChanged();

        public abstract void onViewDirectChanged();

        public abstract void onEncodingChanged(TextEncoding encoding);

        /** The encoding the open text was read with. */
        public abstract TextEncoding getEncodeType();

        /** The open document's name. */
        public abstract String getDocName();
    }

    /** The language codes the text view keeps, in the order of text_lang_delete_names ("" keeps all). */
    private static final String[] LANG_CODES = {"", "ko", "en", "ja", "zh", "ru"};
    /** The column spaces offered (0..300, BaseViewer's clamp). */
    private static final int[] MARGIN_SPLITS = {0, 10, 20, 30, 50, 100, 150, 200, 300};

    private final Listener listener;

    public SettingsPager(AppCompatActivity activity, boolean readerMode, ViewGroup rootView, Listener listener) {
        super(activity, readerMode, rootView, listener);
        this.listener = listener;
        bindViews(activity);
    }

    /**
     * One row per setting: each change is written through MyApp.controller, saved, and then told
     * to the listener, which lays the open text out again.
     */
    private void bindViews(AppCompatActivity a) {
        try {
            // These three page options share one hook, so the listener cannot tell which of them
            // changed.
            bindSwitch(R.id.text_move_preview, MyApp.controller::isPageMovePreview, MyApp.controller::setPageMovePreview, () -> listener.onPageOptionChanged());
            bindSwitch(R.id.text_prev_line, MyApp.controller::isPagePrevLine, MyApp.controller::setPrevLine, () -> listener.onPageOptionChanged());
            bindSwitch(R.id.text_skip_blank, MyApp.controller::isSkipBlankLine, MyApp.controller::setSkipBlankLine, () -> listener.onPageOptionChanged());
            // The labels are the numbers 0 to 8 in order, so a choice's index equals the indent
            // size itself: picking "3" stores 3, while a stored size outside that range shows an
            // empty label.
            bindChoice(R.id.text_indent, numbers(0, 1, 2, 3, 4, 5, 6, 7, 8), MyApp.controller::getIndentSize,
                    i -> changed(() -> MyApp.controller.setIndentSize(i), () -> listener.onIndentChanged()));
            bindSwitch(R.id.text_trim_left, MyApp.controller::isTrimLeft, MyApp.controller::setTrimLeft, () -> listener.onTrimLeftChanged());
            bindSwitch(R.id.text_trim_right, MyApp.controller::isTrimRight, MyApp.controller::setTrimRight, () -> listener.onTrimRightChanged());
            // The stored TextAlign's ordinal selects the label, so text_align_names must list the
            // constants in enum order; the same holds for the line type, force line, split mode
            // and view direction rows below.
            bindChoice(R.id.text_align, names(a, R.array.text_align_names), () -> MyApp.controller.getTextAlign().ordinal(),
                    i -> changed(() -> MyApp.controller.setTextAlign(TextAlign.values()[i]), () -> listener.onTextAlignChanged()));
            bindChoice(R.id.text_line_type, names(a, R.array.text_line_type_names), () -> MyApp.controller.getArrangeType().ordinal(),
                    i -> changed(() -> MyApp.controller.setArrangeType(ArrangeMode.values()[i]), () -> listener.onLineTypeChanged()));
            bindChoice(R.id.text_force_line, names(a, R.array.text_force_line_names), () -> MyApp.controller.getArrangeForceType().ordinal(),
                    i -> changed(() -> MyApp.controller.setArrangeForceType(SpacingMode.values()[i]), () -> listener.onForceLineTypeChanged()));
            bindSwitch(R.id.text_galmuri, MyApp.controller::isGalmuriArrange, MyApp.controller::setArrangeGalmuri, () -> listener.onGalChanged());
            bindSwitch(R.id.text_html_tag, MyApp.controller::isHtmlTagArranged, MyApp.controller::setHtmlTagArrange, () -> listener.onHtmlTagChanged());
            // The names are kept in a final local so the pick lambda can hand the chosen label to
            // the listener.
            final List<String> languages = names(a, R.array.text_lang_delete_names);
            // A stored code not in LANG_CODES gives -1 from indexOf, which is clamped to 0, so the
            // row shows the first name; for example "ko" shows entry 1 and an unlisted "de" shows
            // entry 0. A pick stores the code, but the listener receives the label at that index.
            bindChoice(R.id.text_lang_delete, languages, () -> Math.max(0, Arrays.asList(LANG_CODES).indexOf(MyApp.controller.getDeleteLang())),
                    i -> changed(() -> MyApp.controller.setDeleteLang(LANG_CODES[i]), () -> listener.onLangDeleteChanged(languages.get(i))));
            bindSwitch(R.id.text_space_delete, MyApp.controller::isArrangeSpaceOn, MyApp.controller::setArrangeSpace, () -> listener.onSpaceDeleteChanged());
            bindSwitch(R.id.text_replace, MyApp.controller::isArrangeReplace, MyApp.controller::setArrangeReplace, () -> listener.onTextReplaceChanged());
            // The encoding is the open text's: the listener decodes the text again and keeps it for the file.
            List<String> encodings = new ArrayList<>();
            // Each encoding is labelled by its charset name except ttAuto, which takes the
            // localized auto string; the list follows TextEncoding.values(), so a label's index is
            // the constant's ordinal.
            for (TextEncoding e : TextEncoding.values()) {
                encodings.add(e == TextEncoding.ttAuto ? a.getString(R.string.text_encoding_auto) : TextEncoding.getCharsetName(e));
            }
            // The current index comes from the listener rather than from stored settings, and a
            // pick bypasses changed, so nothing is written or saved here; the base still shows all
            // rows again after the pick.
            bindChoice(R.id.text_encoding, encodings, () -> listener.getEncodeType().ordinal(),
                    i -> listener.onEncodingChanged(TextEncoding.values()[i]));
            // Reset stores nothing itself; it only reaches the listener when one was given.
            bindAction(R.id.text_history_reset, () -> listener.onHistoryReset());

            bindChoice(R.id.text_split_mode, names(a, R.array.text_split_mode_names), () -> MyApp.controller.getSplitType().ordinal(),
                    i -> changed(() -> MyApp.controller.setSplitType(SplitMode.values()[i]), () -> listener.onSplitModeChanged()));
            bindSwitch(R.id.text_split_line, MyApp.controller::isSplitLine, MyApp.controller::setSplitLine, () -> listener.onSplitLineChanged());
            // A stored margin missing from MARGIN_SPLITS yields -1, which the base shows as an
            // empty label; picking index 4, for example, stores 50.
            bindChoice(R.id.text_margin_split, numbers(MARGIN_SPLITS), () -> indexOf(MARGIN_SPLITS, MyApp.controller.getMarginSplit()),
                    i -> changed(() -> MyApp.controller.setMarginSplit(MARGIN_SPLITS[i]), () -> listener.onMarginSplitChanged()));
            bindChoice(R.id.text_view_direct, names(a, R.array.text_view_direct_names), () -> MyApp.controller.getTextViewRight().ordinal(),
                    i -> changed(() -> MyApp.controller.setTextViewRight(PageDirection.values()[i]), () -> listener.onViewDirectChanged()));
            bindSwitch(R.id.text_page_last_fill, MyApp.controller::isPageLastFill, MyApp.controller::setPageLastFill, () -> listener.onPageLastCheckChanged());
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the resource array's entries in order, as a fixed-size list.
     */
    private static List<String> names(AppCompatActivity a, int arrayId) {
        return Arrays.asList(a.getResources().getStringArray(arrayId));
    }

    /**
     * Turns each value into its decimal label and keeps the order: numbers(0, 10) gives "0" and
     * "10".
     */
    private static List<String> numbers(int... values) {
        List<String> list = new ArrayList<>();
        for (int v : values) list.add(String.valueOf(v));
        return list;
    }

    /**
     * A linear search for an exact match: the first match wins, and no match gives -1.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return -1;
    }

    /** Shows the stored settings in the pager's controls. */
    public void load(AppCompatActivity activity) {
        // Same as refresh: each bound row reads its stored value again, and the activity argument
        // is only passed along.
        refresh(activity);
    }
}
