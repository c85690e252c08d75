package settings;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;
import app.files.FileRecord;
import app.settings.SettingsPanelBase;
import app.viewer.option.AlphaLevel;
import app.viewer.option.BackgroundLayout;
import chooser.DialogHost;
import chooser.FileChooserListener;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.FileBrowserDialog3;

/**
 * The reader's background panel (background image, its layout, alpha and black-and-white mode,
 * skins): each change is reported to the listener, which applies it to the open page.
 * Every change is written to MyApp.settings and saved before the listener hears of it. The panel
 * has no source of skins, so the skin hooks are not called from here.
 */
public class BackgroundPanel extends SettingsPanelBase {

    /** What the reader does when the background was changed in the panel. */
    public abstract static class ChangeListener extends SettingsPanelBase.Callback {
        public abstract void onBackImageModeChanged(BackgroundLayout layout);

        public abstract void onBackImageResSelected(int resourceId);

        public abstract void onBackImageAlphaChanged(AlphaLevel alpha);

        public abstract void onBackImageFileSelected(String path);

        public abstract void onBackImageBWChanged(boolean blackWhite);

        public abstract void onSkinColorChanged(boolean color);

        public abstract void onSkinSelected(String skinId, String skinPath, boolean color);

        public abstract void onBackImageCleared();
    }

    /** May be null; every notification checks it first. */
    private final ChangeListener listener;

    public BackgroundPanel(AppCompatActivity activity, boolean readerMode, ViewGroup rootView, ChangeListener listener) {
        super(activity, readerMode, rootView, listener);
        this.listener = listener;
        bindViews(activity);
    }

    @Override
    public void refresh(AppCompatActivity activity) {
        // The layout and opacity buttons show their entry of the list at the stored index.
        AppUtils.setChildTextFromArray(rootView, R.id.styleButton, R.array.bg_item_list, MyApp.settings.getBackImageMode().index());
        AppUtils.setChildTextFromArray(rootView, R.id.transparencyButton, R.array.alpha_value_list, MyApp.settings.getBackImageAlpha().index());
        CompoundButton bw = rootView == null ? null : rootView.findViewById(R.id.backImageBwCheck);
        if (bw != null) bw.setChecked(MyApp.settings.isImageBackBw());
    }

    private void bindViews(final AppCompatActivity activity) {
        // A panel place without these views (the view options' one) binds nothing.
        try {
            View select = rootView.findViewById(R.id.selectButton);
            if (select != null) select.setOnClickListener(v -> onPictureClick(activity));

            // The label and the button open the same list, anchored on the button.
            View style = rootView.findViewById(R.id.styleButton);
            View.OnClickListener onStyle = v -> onLayoutClick(activity, style);
            if (style != null) style.setOnClickListener(onStyle);
            View styleLabel = rootView.findViewById(R.id.styleLabel);
            if (styleLabel != null) styleLabel.setOnClickListener(onStyle);

            View alpha = rootView.findViewById(R.id.transparencyButton);
            View.OnClickListener onAlpha = v -> onAlphaClick(activity, alpha);
            if (alpha != null) alpha.setOnClickListener(onAlpha);
            View alphaLabel = rootView.findViewById(R.id.transparencyLabel);
            if (alphaLabel != null) alphaLabel.setOnClickListener(onAlpha);

            // A click listener, so refresh's setChecked neither saves nor notifies.
            CompoundButton bw = rootView.findViewById(R.id.backImageBwCheck);
            if (bw != null) bw.setOnClickListener(v -> onBlackWhiteClick(activity, bw.isChecked()));

            View clear = rootView.findViewById(R.id.resetButton);
            if (clear != null) clear.setOnClickListener(v -> onClearClick(activity));
        } catch (Exception ignored) {
        }
    }

    /** The program's image chooser: a tap on a picture makes it the background and closes the chooser. */
    private void onPictureClick(final AppCompatActivity activity) {
        try {
            new FileBrowserDialog3(activity, DialogHost.ffImage, MyApp.settings.getBackImagePath(), true, new FileChooserListener() {
                @Override
                public boolean onFileClick(DialogInterface dialog, String value) {
                    try {
                        // Only the first segment of the record is the picture's path.
                        FileRecord entry = FileRecord.parse(value);
                        if (entry == null) return false;
                        String path = entry.getFirstSegment();
                        MyApp.settings.setBackImagePath(path);
                        MyApp.settings.save(activity);
                        if (listener != null) listener.onBackImageFileSelected(path);
                        if (dialog != null) dialog.dismiss();
                        return true;
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            }).showDialog();
        } catch (Exception ignored) {
        }
    }

    private void onLayoutClick(final AppCompatActivity activity, final View button) {
        AppUtils.showListDialog(button, R.array.bg_item_list, new AppUtils.ItemSelectListener() {
            @Override
            public boolean onItemSelected(int position) {
                try {
                    BackgroundLayout layout = BackgroundLayout.fromIndex(position);
                    MyApp.settings.setBackImageMode(layout);
                    MyApp.settings.save(activity);
                    refresh(activity);
                    if (listener != null) listener.onBackImageModeChanged(layout);
                } catch (Exception ignored) {
                }
                return true;
            }
        });
    }

    private void onAlphaClick(final AppCompatActivity activity, final View button) {
        AppUtils.showListDialog(button, R.array.alpha_value_list, new AppUtils.ItemSelectListener() {
            @Override
            public boolean onItemSelected(int position) {
                try {
                    AlphaLevel alpha = AlphaLevel.fromIndex(position);
                    MyApp.settings.setBackImageAlpha(alpha);
                    MyApp.settings.save(activity);
                    refresh(activity);
                    if (listener != null) listener.onBackImageAlphaChanged(alpha);
                } catch (Exception ignored) {
                }
                return true;
            }
        });
    }

    private void onBlackWhiteClick(AppCompatActivity activity, boolean blackWhite) {
        try {
            MyApp.settings.setBackImageBw(blackWhite);
            MyApp.settings.save(activity);
            if (listener != null) listener.onBackImageBWChanged(blackWhite);
        } catch (Exception ignored) {
        }
    }

    /** Both the picture file and the built-in picture are cleared. */
    private void onClearClick(AppCompatActivity activity) {
        try {
            MyApp.settings.setBackImagePath("");
            MyApp.settings.setBackImageRes(0);
            MyApp.settings.save(activity);
            if (listener != null) listener.onBackImageCleared();
        } catch (Exception ignored) {
        }
    }
}
