/*
 * Builds the two rows of toolbar buttons, filling each horizontal list with cells that pair a
 * button id with two resource ids. On wide layouts the first row's width is computed from
 * dimensions; on phones it wraps its content. hasBoundViews keeps the rows from being built twice,
 * and release empties the root view.
 */
package app.settings;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.recyclerview.CellInfo;
import com.alvario.easyview.recyclerview.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;

import app.reader.settings.ButtonId;
import app.reader.settings.PageType;

public class ToolbarPanel extends BasePanel
{

    public ToolbarPanel(PageType type, ViewGroup view, HorizontalListView.ItemActionListener listener)
    {
        super(type, view, listener);
    }



    public void buildButtons(AppCompatActivity activity)
    {
        // Returns at once when both panels already have list controllers, so repeated calls do not
        // rebuild the rows.
        if(hasBoundViews(activity)) return;
        try
        {
            // Called before any panel is read below; the row lists are filled only after it.
            setupPanels(activity);
            List<CellInfo> firstList = new ArrayList<>();
            firstList.add(new CellInfo(ButtonId.BUTTON_TTS,
                    2131231501, 2131822386));
            firstList.add(new CellInfo(ButtonId.BUTTON_TITLE_LIST,
                    2131231508, 2131822700));
            firstList.add(new CellInfo(ButtonId.BUTTON_FILE_LIST,
                    2131231509, 2131822707));
            firstList.add(new CellInfo(ButtonId.BUTTON_BOOKMARK_LIST,
                    2131231466, 2131822722));
            firstList.add(new CellInfo(ButtonId.BUTTON_IMAGE_LIST,
                    2131231472, 2131821586));
            // SPACE cells are list entries like any other, so they count toward the size used in
            // the width below.
            firstList.add(new CellInfo(ButtonId.SPACE,
                    2131231531, 2131820897));
            firstList.add(new CellInfo(ButtonId.BUTTON_SCREEN_BRIGHT,
                    2131231482, 2131822248));
            firstList.add(new CellInfo(ButtonId.BUTTON_SCREEN_ROTATE,
                    2131231485, 2131822251));
            firstList.add(new CellInfo(ButtonId.BUTTON_TOUCH_SETTING,
                    2131231510, 2131822440));

            // A failure here leaves the width as it was but does not stop the rows from being
            // filled.
            try
            {
                if(!AppUtils.isPhoneLayout(activity))
                {
                    // Width fits all buttons except two, plus one extra cell width.
                    int w1 = AppUtils.getDimensionPixel(activity, 2131166253);
                    int w2 = AppUtils.getDimensionPixel(activity, 2131166121);
                    // The first row holds nine cells, so the width is 7 * w1 + w2; with w1 = 100
                    // and w2 = 60 pixels that is 760.
                    getFirstPanel().getListController().getRecyclerView().getLayoutParams().width = w1 * (firstList.size() - 2) + w2;
                }
                else
                    getFirstPanel().getListController().getRecyclerView().getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            catch(Exception e) { }

            // The width is set before the items are handed to the panel.
            getFirstPanel().setItems(activity, firstList);
            List<CellInfo> secondList = new ArrayList<>();
            secondList.add(new CellInfo(ButtonId.BUTTON_SPLIT,
                    2131231498, 2131822451));
            secondList.add(new CellInfo(ButtonId.BUTTON_FONT,
                    2131231495, 2131822316));
            secondList.add(new CellInfo(ButtonId.BUTTON_COLOR,
                    2131231490, 2131822315));
            secondList.add(new CellInfo(ButtonId.BUTTON_EFFECT,
                    2131231471, 2131822096));
            secondList.add(new CellInfo(ButtonId.SPACE,
                    2131231531, 2131820897));
            secondList.add(new CellInfo(ButtonId.BUTTON_FURIGANA,
                    2131231496, 2131822228));
            secondList.add(new CellInfo(ButtonId.SPACE,
                    2131231531, 2131820897));
            secondList.add(new CellInfo(ButtonId.SPACE,
                    2131231531, 2131820897));
            // Only this cell is given a weight, 1.1.
            secondList.add(new CellInfo(ButtonId.BUTTON_AUTO_SCROLL,
                    2131231486, 2131821937).withWeight(1.1f));
            secondList.add(new CellInfo(ButtonId.SPACE,
                    2131231531, 2131820897));
            secondList.add(new CellInfo(ButtonId.SPACE,
                    2131231531, 2131820897));
            secondList.add(new CellInfo(ButtonId.BUTTON_SYNC_MENU,
                    2131231462, 2131822639));
            // The second row has twelve cells, five of them SPACE placeholders.
            getSecondPanel().setItems(activity, secondList);
        } catch(Exception e) { }
    }


    public boolean hasBoundViews(AppCompatActivity activity)
    {
        try
        {
            // True only when both panels and both of their list controllers exist. A null at any
            // step, or an exception, gives false.
            if(getFirstPanel() != null && getFirstPanel().getListController() != null)
                if(getSecondPanel() != null && getSecondPanel().getListController() != null)
                return true;
        } catch(Exception e) { }
        return false;
    }

    /** The toolbar's views are dropped. */
    public void release() {
        // A null root view leaves nothing to remove.
        if (getRootView() != null) getRootView().removeAllViews();
    }
}
