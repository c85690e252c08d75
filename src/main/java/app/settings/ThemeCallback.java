/*
 * Relays each theme settings dialog event to the matching method of the reader settings panel's
 * listener, which it reads through the package accessor.
 */
package app.settings;

import com.alvario.easyview.dialog.ThemeSettingsDialog;

class ThemeCallback extends ThemeSettingsDialog.ThemeListener
{
    final ReaderSettingsPanel panel;

    ThemeCallback(ReaderSettingsPanel panel)
    {
        super();
        this.panel = panel;
    }


    @Override
    public void onColorSelected(String color)
    {
        try
        {
            // The listener may be null, and any exception it throws is caught, so the dialog's
            // callback returns normally.
            if(ReaderSettingsPanel.getListener(panel) != null) ReaderSettingsPanel.getListener(panel).onThemeColorSelected(color);
        } catch(Exception e) { }
    }



    @Override
    public void onCancel()
    {
        try
        {
            if(ReaderSettingsPanel.getListener(panel) != null) ReaderSettingsPanel.getListener(panel).onThemeCancel();
        } catch(Exception e) { }
    }



    @Override
    public void onSettingsChanged()
    {
        try
        {
            // Settings changes and refresh requests map one to one onto onThemeSettingsChanged and
            // onThemeRefresh.
            if(ReaderSettingsPanel.getListener(panel) != null) ReaderSettingsPanel.getListener(panel).onThemeSettingsChanged();
        } catch(Exception e) { }
    }



    @Override
    public void onRefresh()
    {
        try
        {
            if(ReaderSettingsPanel.getListener(panel) != null) ReaderSettingsPanel.getListener(panel).onThemeRefresh();
        } catch(Exception e) { }
    }




}
