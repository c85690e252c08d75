/*
 * Takes the options dialog's confirmation and pushes it into the save flow. The target path
 * becomes the save dialog's folder path. The five flags go into CheckBoxOptionsDialog's static
 * fields and into the MyApp.config filter setters. Finally the save listener's onConfirm is
 * called.
 */
package com.alvario.easyview.dialog;

import com.alvario.easyview.MyApp;

class SaveSubmitHandler extends CheckBoxOptionsDialog.OptionsListener {
    final  SaveFileDialog dialog;

    SaveSubmitHandler(SaveFileDialog dialog) {

        this.dialog = dialog;
    }

    @Override
    public boolean onConfirmed(CheckBoxOptionsDialog sourceDialog, String targetPath, boolean includeFirst, boolean includeSecond, boolean includeThird, boolean includeFourth, boolean includeFifth) {


        dialog.setFolderPath(targetPath);
        // These static fields are shared by every CheckBoxOptionsDialog, so later instances see
        // the same values.
        CheckBoxOptionsDialog.includeFirst = includeFirst;
        CheckBoxOptionsDialog.includeSecond = includeSecond;
        CheckBoxOptionsDialog.includeThird = includeThird;
        CheckBoxOptionsDialog.includeFourth = includeFourth;
        CheckBoxOptionsDialog.includeFifth = includeFifth;

        MyApp.config.setFilterTextExt(includeFirst);
        MyApp.config.setFilterImageExt(includeSecond);
        MyApp.config.setFilterZipExt(includeThird);
        MyApp.config.setEpubFilter(includeFourth);
        MyApp.config.setFilterPdfExt(includeFifth);

        try {

            dialog.getListener().onConfirm(dialog);
        } catch (Exception ignored) {
        }
        // True is returned even if onConfirm throws.
        return true;


    }




}
