package com.alvario.easyview.dialog;

import app.files.FileType;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.theme.ThemeStyle;

/**
 * Dialog with the export switches; the choices are reported through an {@link ExportListener}.
 */
public class ExportOptionsDialog extends BaseDialog2 {

    //region SECTION: Type

    /** Callback interface for receiving the dialog result. */
    public static abstract class ExportListener {

        /**
         * Called when the user confirms their selections.
         *
         * @param dialog       the dialog that produced the result
         * @param includeAll   whether the entire document should be exported
         * @param extractImages whether images should be extracted only; always false when includeAll is set
         * @param addMetadata  whether metadata should be embedded
         * @param embedFonts   whether fonts should be embedded
         */
        public abstract void onConfirmed(ExportOptionsDialog dialog,
                                         boolean includeAll,
                                         boolean extractImages,
                                         boolean addMetadata,
                                         boolean embedFonts);

        /** Called when the dialog is cancelled without confirming. */
        public void onDismissed(ExportOptionsDialog dialog) {}
    }

    //endregion Type

    //region SECTION: Fields

    private static final ThemeStyle THEME = ThemeStyle.DARK;

    /**
     * May be null; every callback checks it first.
     */
    private final ExportListener listener;

    // Current toggle states (updated by switch listeners)
    private boolean includeAll = false;
    /**
     * These three are loaded from config in the constructor. includeAll is never loaded or saved,
     * so it starts unchecked in every new dialog.
     */
    private boolean extractImageOnly = false;
    private boolean embedFonts = false;
    private boolean addMetadata = false;

    //endregion Fields

    //region SECTION: Constructor

    /**
     * Creates and immediately shows the export-options dialog.
     *
     * @param activity the host activity
     * @param exportPdf     true if the intended export format is PDF;
     *                     controls the "Include entire document" switch
     * @param listener       callback for the user's decision; may be {@code null}
     */
    public ExportOptionsDialog(final AppCompatActivity activity,
                               final boolean exportPdf,
                               final ExportListener listener) {
        super(activity,
                R.layout.vw_exportoptions,
                0,
                THEME,
                true);

        // Switch defaults come from the saved config. Each toggle writes its value back right
        // away, so a change stays saved even if the dialog is then cancelled.
        extractImageOnly = MyApp.config.isExtractImageOnly();
        embedFonts = MyApp.config.isEmbedFonts();
        addMetadata = MyApp.config.isAddMetadata();

        this.listener = listener;

        // ── Locate switches in the default panel ─────────────────────
        final SwitchCompat swIncludeAll     = getRootView().findViewById(R.id.dialog_switch_all_pages);
        final SwitchCompat swExtractImage   = getRootView().findViewById(R.id.dialog_switch_image_color);
        final SwitchCompat swAddMetadata    = getRootView().findViewById(R.id.dialog_switch_add_metadata);
        final SwitchCompat swEmbedFonts     = getRootView().findViewById(R.id.dialog_switch_embed_fonts);

        // ── Localize ──────────────────────────────────────────────────
        TextView titleView = getRootView().findViewById(R.id.dialog_title);
        // The title text from the layout is localized in place.
        titleView.setText(MyApp.config.localizeText(activity, titleView.getText().toString()));

        // ── Apply defaults ────────────────────────────────────────────
        swExtractImage.setChecked(extractImageOnly);
        swAddMetadata.setChecked(addMetadata);
        swEmbedFonts.setChecked(embedFonts);

        // "Include entire document" only makes sense for PDF export
        AppUtils.toggleGone(swIncludeAll, exportPdf);

        // the sub-options start out available
        setSubOptionsHidden(false);

        // ── "Include entire document" ─────────────────────────────────
        swIncludeAll.setOnClickListener(v -> onIncludeAllToggled(swIncludeAll, v));

        // ── "Extract images ONLY and keep them in color" ──────────────
        swExtractImage.setOnClickListener(v -> onColorModeToggled(swExtractImage, activity, v));

        // ── "Add metadata" ────────────────────────────────────────────
        swAddMetadata.setOnClickListener(v -> onMetadataToggled(swAddMetadata, activity, v));

        // ── "Embed fonts" ─────────────────────────────────────────────
        swEmbedFonts.setOnClickListener(v -> onEmbedFontsToggled(swEmbedFonts, activity, v));

        // ── Dialog buttons ────────────────────────────────────────────
        setTitleRes(R.string.title_export_options)
                .setPositiveButton(R.string.action_export, (dialog, which) -> onPositiveClicked(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegativeClicked(dialog, which))
                .setOnCancelListener(dialog -> onCancelled(dialog))
                .createDialog();
        // The dialog is shown from the constructor, so callers need not call show.
        setContentView();
    }

    /**
     * Convenience constructor that determines whether the export is
     * PDF directly from the {@link FileType}.
     *
     * @param activity the host activity
     * @param fileType      the export file type
     * @param listener      callback for the user's decision
     */
    public ExportOptionsDialog(final AppCompatActivity activity,
                               final FileType fileType,
                               final ExportListener listener) {

        // Any type other than FileType.PDF hides the "include entire document" switch.
        this(activity, fileType == FileType.PDF, listener);

    }
    //endregion Constructor

    //region SECTION: Event handlers

    /**
     * Shows or hides the "extract images only" and "add metadata" switches
     * based on whether "include entire document" is toggled.
     *
     * When {@code includeAll} is true the sub-options are hidden;
     * otherwise user is allowed to select the sub options.
     */
    private void onIncludeAllToggled(final SwitchCompat swIncludeAll, View v) {
        // This flag lives only in memory: it is reported on confirm but never persisted.
        includeAll = swIncludeAll.isChecked();
        // When checked, the image and metadata switches are hidden. Their values are kept and
        // still reported, except extractImages, which is then forced to false.
        setSubOptionsHidden(includeAll);
    }


    /**
     * Handles the "extract images ONLY and keep them in color" switch toggle.
     */
    private void onColorModeToggled(final SwitchCompat swExtractImage, final AppCompatActivity activity, View v) {
        // Each toggle saves the whole config at once, not just on confirm.
        extractImageOnly = swExtractImage.isChecked();
        MyApp.config.setExtractImageOnly(extractImageOnly);
        MyApp.config.save(activity);
    }

    /**
     * Handles the "add metadata" switch toggle.
     */
    private void onMetadataToggled(final SwitchCompat swAddMetadata, final AppCompatActivity activity, View v) {
        addMetadata = swAddMetadata.isChecked();
        MyApp.config.setAddMetadata(addMetadata);
        MyApp.config.save(activity);
    }

    /**
     * Handles the "embed fonts" switch toggle.
     */
    private void onEmbedFontsToggled(final SwitchCompat swEmbedFonts, final AppCompatActivity activity, View v) {
        embedFonts = swEmbedFonts.isChecked();
        MyApp.config.setEmbedFonts(embedFonts);
        MyApp.config.save(activity);
    }

    /**
     * Fires the confirm callback with the current toggle states.
     */
    private void onPositiveClicked(DialogInterface dialog, int which) {
        try{
            if (listener != null) {
                // extractImages is reported as false whenever includeAll is set, even if its
                // hidden switch is still on.
                listener.onConfirmed(this, this.includeAll, this.includeAll ? false : this.extractImageOnly, this.addMetadata, this.embedFonts);
            }
        }
        catch (Exception ignored){}
    }

    /**
     * Fires the dismiss callback.
     */
    private void onNegativeClicked(DialogInterface dialog, int which) {
        try{
            // The cancel button reports the same onDismissed as cancelling the dialog, so a
            // listener cannot tell the two apart.
            if (listener != null) listener.onDismissed(this);
        }
        catch (Exception ignored) {}
    }

    /**
     * Fires the dismiss callback when the dialog is cancelled.
     */
    private void onCancelled(android.content.DialogInterface dialog) {
        try{
            if (listener != null) listener.onDismissed(this);
        }
        catch (Exception ignore) {}
    }

    /**
     * Shows or hides the sub-option switches.
     *
     * @param hide if the sub-options should be hidden
     */
    private void setSubOptionsHidden(final boolean hide) {
        // The switches are looked up again by id. This method is also called from the constructor
        // before the click listeners exist.
        try{
            final SwitchCompat swExtractImage = getRootView().findViewById(R.id.dialog_switch_image_color);
            final SwitchCompat swAddMetadata = getRootView().findViewById(R.id.dialog_switch_add_metadata);
            // The second argument means "visible", as in the include-all call in the constructor,
            // so hide is negated.
            AppUtils.toggleGone(swExtractImage, !hide);
            AppUtils.toggleGone(swAddMetadata, !hide);
        }
        catch (Exception ignore){}
    }

    //endregion Event handlers
}
