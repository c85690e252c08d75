/*
 * Turns a position picked from a list into the find list mode flag, then stores and saves it,
 * rebinds the find panel and shows the matching label.
 */
package app.settings;

import android.widget.TextView;

import com.alvario.easyview.MyApp;

import java.util.List;

import app.config.AppUtils;

class ListChoiceCallback extends AppUtils.ItemSelectListener
{
    final FindPanel panel;
    final TextView view;
    final List items;

    ListChoiceCallback(FindPanel panel, TextView view, List items)
    {
        super();
        this.panel = panel;
        this.view = view;
        this.items = items;
    }


    @Override
    public boolean onItemSelected(int position)
    {
        // Position 0 gives false and every other position gives true, so a third entry would still
        // be labelled with item 1. The method returns true whatever happens.
        boolean currentFlag = position != 0;
        try
        {
            MyApp.controller.setFindListMode(currentFlag);
            MyApp.controller.save(panel.getActivity());
            panel.onBindEmpty();

            AppUtils.setTextFromList(panel.getActivity(),
                    view, items,(currentFlag ? 1 : 0));
        }
        catch(Exception e) { }
        return true;
    }




}
