package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.config.AppUtils;
import app.reader.settings.EpubImageSize;
import app.viewer.SystemBarUtils;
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

    private final LoaderCallback listener;
    /** Each bound row shows its stored value again. */
    private final List<Runnable> shows = new ArrayList<>();

    public DocumentLoader(AppCompatActivity activity, boolean readerMode, ViewGroup rootView, LoaderCallback callback) {
        super(activity, readerMode, rootView, callback);
        this.listener = callback;
        bindViews(activity);
    }

    /** One row per setting: written through MyApp.Prefs, saved, then told to the listener. */
    private void bindViews(AppCompatActivity a) {
        try {
            bindSwitch(R.id.doc_epub_font, MyApp.Prefs::isEpubFontOn, MyApp.Prefs::setEpubFontOn, () -> listener.onEpubFontChanged());
            bindSwitch(R.id.doc_font_color, MyApp.Prefs::isEpubFontColorOn, MyApp.Prefs::setEpubFontColor, () -> listener.onEpubFontColorChanged());
            bindSwitch(R.id.doc_font_style, MyApp.Prefs::isEpubFontStyleOn, MyApp.Prefs::setEpubFontStyle, () -> listener.onEpubFontStyleChanged());
            bindSwitch(R.id.doc_text_align, MyApp.Prefs::isEpubTextAlign, MyApp.Prefs::setEpubTextAlign, () -> listener.onEpubTextAlignChanged());
            final TextView size = rootView.findViewById(R.id.doc_image_size);
            if (size != null) {
                final List<String> names = Arrays.asList(a.getResources().getStringArray(R.array.doc_image_size_names));
                shows.add(() -> AppUtils.setText(size, names.get(MyApp.Prefs.getEpubImageSize().ordinal())));
                ((View) size.getParent()).setOnClickListener(v -> SystemBarUtils.showChoiceDialog(v, names,
                        MyApp.Prefs.getEpubImageSize().ordinal(), new AppUtils.ItemSelectListener() {
                            @Override
                            public boolean onItemSelected(int index) {
                                if (index >= 0 && index < names.size()) {
                                    changed(() -> MyApp.Prefs.setEpubImageSize(EpubImageSize.values()[index]), () -> listener.onEpubImageSizeChanged());
                                }
                                return true;
                            }
                        }));
            }
            bindSwitch(R.id.doc_image_page_cut, MyApp.Prefs::isEpubImageCutOn, MyApp.Prefs::setEpubImageCut, () -> listener.onEpubImagePageCutChanged());
            bindSwitch(R.id.doc_image_show, () -> MyApp.Prefs.getEpubImageShow() == Visibility.SHOW,
                    on -> MyApp.Prefs.setEpubImageShow(on ? Visibility.SHOW : Visibility.HIDE), () -> listener.onImageShowTypeChanged());
            bindSwitch(R.id.doc_stretch, MyApp.Prefs::isViewStretch, MyApp.Prefs::setTextViewStretch, () -> listener.onStretchChanged());
            bindSwitch(R.id.doc_convert_tables, MyApp.Prefs::isEpubTableImageEnabled, MyApp.Prefs::setEpubTableImage, () -> listener.onConvertTablesChanged());
            bindAction(R.id.doc_image_reload, () -> listener.onImageReload());
            bindAction(R.id.doc_page_refresh, () -> listener.onPageRefresh());
        } catch (Exception ex) {
        }
    }

    /** A setting written, saved, then the listener told; the rows show the stored values again. */
    private void changed(Runnable write, Runnable tell) {
        try {
            write.run();
            MyApp.Prefs.save(getActivity());
            if (listener != null) tell.run();
        } catch (Exception ex) {
        }
        refresh(getActivity());
    }

    private void bindSwitch(int id, BooleanSupplier value, Consumer<Boolean> write, Runnable tell) {
        final SwitchCompat chk = rootView.findViewById(id);
        if (chk == null) return;
        shows.add(() -> chk.setChecked(value.getAsBoolean()));
        chk.setOnClickListener(v -> changed(() -> write.accept(chk.isChecked()), tell));
    }

    private void bindAction(int id, Runnable tell) {
        View row = rootView.findViewById(id);
        if (row != null) row.setOnClickListener(v -> {
            try {
                if (listener != null) tell.run();
            } catch (Exception ex) {
            }
        });
    }

    @Override
    public void refresh(AppCompatActivity activity) {
        for (Runnable show : shows) {
            try {
                show.run();
            } catch (Exception ex) {
            }
        }
    }
}
