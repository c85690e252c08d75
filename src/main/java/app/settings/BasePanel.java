/*
 * Builds a settings panel around a root view that holds two horizontal button lists. Each list has
 * an arrow image that stays shown only while the list can scroll further, and tapping it moves the
 * list on by one item. Subclasses call setupPanels first and then fill the two ListPanels;
 * updateState and refreshLists then act on both lists. The panel also finds seek bars inside two
 * lazily cached groups, picking the phone or tablet variant. Most work runs inside try blocks that
 * drop exceptions, so a missing view or panel makes a call do nothing or return null.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.easyview.ezview.ZoomPanel;
import com.alvario.easyview.recyclerview.HorizontalListView;

import app.config.AppUtils;

import app.reader.settings.ButtonId;
import app.reader.settings.PageType;

public abstract class BasePanel
{
    private final PageType host;
    private final ViewGroup rootView;
    protected final HorizontalListView.ItemActionListener callback;
    private ListPanel firstPanel = null;
    private ListPanel secondPanel = null;

    public BasePanel(PageType host, ViewGroup rootView, HorizontalListView.ItemActionListener callback)
    {
        this.host = host;
        this.rootView = rootView;
        this.callback = callback;
    }

    /**
     * Scrolls to one past the visible position, so visible 3 goes to 4. If setupPanels has not
     * run, firstPanel is null and the caught exception makes the tap do nothing.
     */
    private void advanceFirstPage(View v)
    {
        try
        {
            int position = firstPanel.getListController().getVisiblePosition();
            firstPanel.getListController().getRecyclerView().smoothScrollToPosition(position + 1);
        }
        catch (Exception e) {}
    }

    /**
     * Same as advanceFirstPage, but for the second list.
     */
    private void advanceSecondPage(View v)
    {
        try
        {
            int position = secondPanel.getListController().getVisiblePosition();
            secondPanel.getListController().getRecyclerView().smoothScrollToPosition(position + 1);
        }
        catch (Exception e) {}
    }

    /**
     * Order matters here: each ListPanel is created, and init binds its RecyclerView, before the
     * scroll listener is attached to that RecyclerView. An exception in the first half leaves
     * secondPanel null, which the null checks in updateState tolerate.
     */
    protected void setupPanels(AppCompatActivity activity)
    {
        try
        {
            firstPanel = new ListPanel(callback);
            firstPanel.init(activity, rootView, rootView.findViewById(R.id.first_list));

            ImageView arrow1 = rootView.findViewById(R.id.arrow_1);
            firstPanel.getListController().getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy)
                {
                    super.onScrolled(rv, dx, dy);
                    // Runs on every scroll and toggles the arrow with canScrollForward, so the
                    // arrow goes away once the list reaches its end.
                    AppUtils.toggleInvisible(arrow1, HorizontalListView.canScrollForward(rv));
                }
            });
            // The layout may leave out the arrow; the list still works then but has no advance
            // button.
            if (arrow1 != null) arrow1.setOnClickListener(v -> advanceFirstPage(v));

            secondPanel = new ListPanel(callback);
            secondPanel.init(activity, rootView, rootView.findViewById(R.id.second_list));

            ImageView arrow2 = rootView.findViewById(R.id.arrow_2);
            secondPanel.getListController().getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy)
                {
                    super.onScrolled(rv, dx, dy);
                    AppUtils.toggleInvisible(arrow2, HorizontalListView.canScrollForward(rv));
                }
            });
            if (arrow2 != null) arrow2.setOnClickListener(v -> advanceSecondPage(v));
        }
        catch (Exception e) {}
    }

    public ViewGroup getRootView()
    {
        return rootView;
    }

    public AppCompatSeekBar getSeekBar()
    {
        return findSeekBar(getBarGroup1());
    }

    /**
     * Both bar variants sit in the same parent. In the phone layout seek_bar_1 is passed true and
     * seek_bar_2 false, and other layouts get the reverse; the bar passed true is the one
     * returned. A null parent or any exception gives null.
     */
    public AppCompatSeekBar findSeekBar(ViewGroup parent)
    {
        if (parent == null) return null;

        try
        {
            AppCompatSeekBar seekBar1 = parent.findViewById(R.id.seek_bar_1);
            AppCompatSeekBar seekBar2 = parent.findViewById(R.id.seek_bar_2);

            boolean isPhone = AppUtils.isPhoneLayout(parent.getContext());

            if (isPhone == true)
            {
                AppUtils.toggleInvisible(seekBar1, true);
                AppUtils.toggleInvisible(seekBar2, false);
                return seekBar1;
            }
            else
            {
                AppUtils.toggleInvisible(seekBar1, false);
                AppUtils.toggleInvisible(seekBar2, true);
                return seekBar2;
            }

        }
        catch (Exception e) {}

        return null;
    }

    public ListPanel getSecondPanel()
    {
        return secondPanel;
    }

    private ViewGroup barGroup1 = null;
    public ViewGroup getBarGroup1()
    {
        try
        {
            // The lookup is cached only once it finds something. A null result leaves the field
            // null, so the next call looks again.
            if (barGroup1 == null)
            {
                barGroup1 = getRootView().findViewById(R.id.seek_bar_group_1);
            }
            return barGroup1;
        }
        catch (Exception e){}
        return null;
    }

    private ViewGroup barGroup2 = null;
    public ViewGroup getBarGroup2()
    {
        try
        {
            if (barGroup2 == null)
            {
                barGroup2 = getRootView().findViewById(R.id.seek_bar_group_2);
            }
            return barGroup2;
        }
        catch (Exception e){}
        return null;
    }

    public ListPanel getFirstPanel()
    {
        return firstPanel;
    }

    /**
     * Sends the same value to both lists. A list with no cell of that type ignores it, because
     * setItemValue returns on a negative index.
     */
    public void updateState(ButtonId type, int state)
    {
        try
        {
            if (getFirstPanel() != null)
            {
                getFirstPanel().setItemValue(type, state);
            }

            if (getSecondPanel() != null)
            {
                getSecondPanel().setItemValue(type, state);
            }
        }
        catch (Exception e) {}
    }

    public void resetSeekBar()
    {
        try
        {
            // Only the first bar group is passed here; group two is not touched.
            ZoomPanel.updateSeekBars(getBarGroup1());
        }
        catch (Exception e) {}
    }

    public void refreshLists()
    {
        try
        {
            // A null first panel throws here, and the catch then skips the second list too.
            getFirstPanel().refreshAdapter();
            getSecondPanel().refreshAdapter();
        }
        catch (Exception e) {}
    }
}
