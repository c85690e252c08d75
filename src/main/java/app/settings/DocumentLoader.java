package app.settings;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The document panel (EPUB fonts, colours and alignment, embedded images, tables, page settings):
 * each change is reported to the listener, which reloads or re-lays out the open book. A listener
 * takes only the changes it acts on.
 */
public class DocumentLoader extends SettingsPanelBase {

    /** What a host does when a document setting changed or a load started or ended. */
    public abstract static class LoaderCallback extends SettingsPanelBase.ChangeListener {
        public void onLoadStart() {
        }

        public void onLoadFinished() {
        }

        public void onConvertTablesChanged() {
        }

        public void onEpubFontColorChanged() {
        }

        public void onEpubFontStyleChanged() {
        }

        public void onPageSettingsChanged() {
        }

        public void onEpubImagePageCutChanged() {
        }

        public void onImageReload() {
        }

        public void onImageShowTypeChanged() {
        }

        public void onEpubImageSizeChanged() {
        }

        public void onStretchChanged() {
        }

        public void onPageRefresh() {
        }

        public void onEpubTextAlignChanged() {
        }

        public void onEpubFontChanged() {
        }
    }

    public DocumentLoader(AppCompatActivity activity, boolean readerMode, ViewGroup rootView, LoaderCallback callback) {
        super(activity, readerMode, rootView, callback);
    }
}
