package app.settings;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.text2.TextEncoding;

/**
 * The text-processing settings tabs (page options, line splitting, trimming, replacements,
 * encoding): the panel reports each change to its listener, which re-lays the open text out.
 */
public class SettingsPager extends SettingsPanelBase {

    /** What the text reader does when one of the pager's settings changed. */
    public abstract static class Listener extends SettingsPanelBase.Callback {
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

    public SettingsPager(AppCompatActivity activity, boolean readerMode, ViewGroup rootView, Listener listener) {
        super(activity, readerMode, rootView, listener);
    }

    /** Shows the stored settings in the pager's controls. */
    public void load(AppCompatActivity activity) {
        refresh(activity);
    }
}
