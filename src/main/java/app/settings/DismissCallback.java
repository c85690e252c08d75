/*
 * On confirmation from a choice dialog, rebinds the find panel's empty state and then its hint,
 * before the base callback supplies the result.
 */
package app.settings;

import com.alvario.easyview.dialog.ChoiceDialog3;

class DismissCallback extends ChoiceDialog3.ConfirmCallback
{
    final FindPanel panel;

    DismissCallback(FindPanel panel)
    {
        super();
        this.panel = panel;
    }


    @Override
    public boolean onConfirm()
    {
        try
        {
            panel.onBindEmpty();
            FindPanel.callUpdateHint(panel);
        }
        catch(Exception e) { }
        return super.onConfirm();
    }




}
