/*
 * Builds the document panel's rows on top of SettingsPanelBase: the constructor hands the
 * activity, view group and callback to the base, then binds each control by its id. A switch or
 * choice row reads its stored value whenever the panel refreshes. A tap on it goes through the
 * base's changed step, which writes the value, saves, tells the listener if one was given, and
 * shows every row again. Action rows skip the write and the save and only ask the listener to act.
 * A row whose id is not found in the view group is left unbound.
 */
package app.settings;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.Arrays;

import app.reader.settings.EpubImageSize;
import app.viewer.option.Visibility;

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

    /**
     * Kept with its own type so the lambdas below can reach the document hooks; the base holds the
     * same object only as a plain Callback.
     */
    private final LoaderCallback listener;

    public DocumentLoader(AppCompatActivity activity, boolean readerMode, ViewGroup rootView, LoaderCallback callback) {
        super(activity, readerMode, rootView, callback);
        this.listener = callback;
        // Binding runs last, after the base has stored rootView and the callback that the rows and
        // changed rely on.
        bindViews(activity);
    }

    /** One row per setting: written through MyApp.Prefs, saved, then told to the listener. */
    private void bindViews(AppCompatActivity a) {
        try {
            bindSwitch(R.id.doc_epub_font, MyApp.Prefs::isEpubFontOn, MyApp.Prefs::setEpubFontOn, () -> listener.onEpubFontChanged());
            bindSwitch(R.id.doc_font_color, MyApp.Prefs::isEpubFontColorOn, MyApp.Prefs::setEpubFontColor, () -> listener.onEpubFontColorChanged());
            bindSwitch(R.id.doc_font_style, MyApp.Prefs::isEpubFontStyleOn, MyApp.Prefs::setEpubFontStyle, () -> listener.onEpubFontStyleChanged());
            bindSwitch(R.id.doc_text_align, MyApp.Prefs::isEpubTextAlign, MyApp.Prefs::setEpubTextAlign, () -> listener.onEpubTextAlignChanged());
            // The stored size's ordinal is the index into doc_image_size_names, and a pick maps
            // back through EpubImageSize.values(), so the array must list the constants in enum
            // order; for example, picking the third name stores the constant of ordinal 2.
            bindChoice(R.id.doc_image_size, Arrays.asList(a.getResources().getStringArray(R.array.doc_image_size_names)),
                    () -> MyApp.Prefs.getEpubImageSize().ordinal(),
                    i -> changed(() -> MyApp.Prefs.setEpubImageSize(EpubImageSize.values()[i]), () -> listener.onEpubImageSizeChanged()));
            bindSwitch(R.id.doc_image_page_cut, MyApp.Prefs::isEpubImageCutOn, MyApp.Prefs::setEpubImageCut, () -> listener.onEpubImagePageCutChanged());
            // The switch is on only for SHOW, and switching it off stores HIDE, so any other
            // stored visibility shows as off and becomes HIDE after the next tap.
            bindSwitch(R.id.doc_image_show, () -> MyApp.Prefs.getEpubImageShow() == Visibility.SHOW,
                    on -> MyApp.Prefs.setEpubImageShow(on ? Visibility.SHOW : Visibility.HIDE), () -> listener.onImageShowTypeChanged());
            bindSwitch(R.id.doc_stretch, MyApp.Prefs::isViewStretch, MyApp.Prefs::setTextViewStretch, () -> listener.onStretchChanged());
            bindSwitch(R.id.doc_convert_tables, MyApp.Prefs::isEpubTableImageEnabled, MyApp.Prefs::setEpubTableImage, () -> listener.onConvertTablesChanged());
            // Reload and refresh store nothing; they reach the listener only when the panel was
            // given a callback.
            bindAction(R.id.doc_image_reload, () -> listener.onImageReload());
            bindAction(R.id.doc_page_refresh, () -> listener.onPageRefresh());
        } catch (Exception ex) {
        }
    }
}
