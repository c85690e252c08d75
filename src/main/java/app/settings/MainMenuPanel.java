/*
 * Shows a single horizontal menu list with one forward arrow. showMenu builds the view through
 * setupView and fills it once with four actions: page move, multi-select, type filter and list
 * options, each with a spacer cell on either side. isReady stops later calls from building it
 * again. The arrow stays visible only while the list can scroll further, and a tap scrolls one
 * item past the visible position.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.CellInfo;
import com.alvario.easyview.recyclerview.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;

import app.reader.settings.ButtonId;

public class MainMenuPanel
{
    protected final HorizontalListView.ItemActionListener callback;
    private ListPanel listPanel = null;
    private ViewGroup container = null;

    public MainMenuPanel(HorizontalListView.ItemActionListener callback)
    {
        this.callback = callback;
    }

    private void advancePage(View v)
    {
        try
        {
            int position = listPanel.getListController().getVisiblePosition();
            listPanel.getListController().getRecyclerView().smoothScrollToPosition(position + 1);
        }
        catch (Exception e) {}
    }

    /**
     * Reuses the second_list and arrow_2 ids. An exception before listPanel is set leaves isReady
     * false, so the next showMenu tries again.
     */
    protected void setupView(AppCompatActivity activity, ViewGroup container)
    {
        try
        {
            this.container = container;

            listPanel = new ListPanel(this.callback);
            listPanel.init(activity, container, container.findViewById(R.id.second_list));

            ImageView advance = container.findViewById(R.id.arrow_2);
            // Attached after init so that the controller's RecyclerView exists; it toggles the
            // arrow on each scroll.
            listPanel.getListController().getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy)
                {
                    super.onScrolled(rv, dx, dy);
                    AppUtils.toggleInvisible(advance, HorizontalListView.canScrollForward(rv));
                }
            });
            // Without an arrow in the layout the list still scrolls by touch but has no advance
            // button.
            if (advance != null) advance.setOnClickListener(v -> advancePage(v));
        }
        catch (Exception e) {}
    }

    public ListPanel getListPanel()
    {
        return listPanel;
    }

    public void showMenu(AppCompatActivity activity, ViewGroup container)
    {
        // Once built, the existing items stay, and the container passed in is ignored.
        if (isReady(activity) == true) return;

        try
        {
            setupView(activity, container);

            // Nine cells in all: five SPACE cells at both ends and between the four actions, all
            // sharing one drawable and an empty string.
            List menu = new ArrayList();

            ButtonId space = ButtonId.SPACE;
            menu.add(new CellInfo(space, R.drawable.ez_space, R.string.ez_empty));

            menu.add(new CellInfo(ButtonId.MAIN_PAGE_MOVE, R.drawable.ez_page_move, R.string.ez_short_page_move));
            menu.add(new CellInfo(space, R.drawable.ez_space, R.string.ez_empty));
            menu.add(new CellInfo(ButtonId.MAIN_CHECKBOX, R.drawable.ez_multi_select, R.string.ez_hint_multiple_select));
            menu.add(new CellInfo(space, R.drawable.ez_space, R.string.ez_empty));
            menu.add(new CellInfo(ButtonId.MAIN_FILTER, R.drawable.ez_filter, R.string.ez_hint_type_filter));
            menu.add(new CellInfo(space, R.drawable.ez_space, R.string.ez_empty));
            menu.add(new CellInfo(ButtonId.MAIN_LIST_OPTION, R.drawable.ez_sort, R.string.ez_short_sort_filter));
            menu.add(new CellInfo(space, R.drawable.ez_space, R.string.ez_empty));

            getListPanel().setItems(activity, menu);
        }
        catch (Exception e) {}
    }

    public boolean isReady(AppCompatActivity activity)
    {
        // Ready means both the panel and its controller exist; any exception counts as not ready.
        try { return (getListPanel() != null && getListPanel().getListController() != null); } catch (Exception e) {}
        return false;
    }
}
