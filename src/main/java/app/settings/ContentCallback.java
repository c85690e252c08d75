/*
 * Forwards a toggle from an item list dialog to the reader settings panel's listener, reporting
 * display options as saved only when the toggle turns on.
 */
package app.settings;

import com.alvario.easyview.dialog.ItemListDialog;

class ContentCallback extends ItemListDialog.ContentListener
{
    final ReaderSettingsPanel panel;

    ContentCallback(ReaderSettingsPanel panel)
    {
        super();
        this.panel = panel;
    }


    @Override
    public boolean onToggled(boolean enabled)
    {
        if(enabled)
        {
            if(ReaderSettingsPanel.getListener(panel) != null) ReaderSettingsPanel.getListener(panel).onDisplayOptionsSaved();
        }
        return super.onToggled(enabled);

    }




}
