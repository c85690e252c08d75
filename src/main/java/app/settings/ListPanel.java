/*
 * Wraps one RecyclerView in a HorizontalListView controller whose adapter uses a cell layout and
 * the shared item callback. init or initWithLayout binds the view once and starts the list empty.
 * setItems then replaces all cells, setItemValue rewrites the width of the one cell matching a
 * ButtonId, and refreshAdapter rebinds all of them. The static applyState sets an icon's
 * visibility and tint from an ItemState.
 */
package app.settings;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.CellInfo;
import com.alvario.easyview.recyclerview.HorizontalListView;

import java.util.List;

import app.config.AppUtils;

import app.reader.settings.ButtonId;

public class ListPanel
{
    public enum ItemState
    {
        HIDE,
        DISABLED,
        ENABLED,
        SELECTED
    }

    protected final HorizontalListView.ItemActionListener callback;
    protected RecyclerView recyclerView = null;
    private HorizontalListView listController = null;
    /**
     * Default cell layout used by init; initWithLayout lets a caller pass a different one.
     */
    private final int layoutRes = R.layout.cell_common_menu_drawable;
    private ViewGroup container = null;

    public ListPanel(HorizontalListView.ItemActionListener callback)
    {
        this.callback = callback;
    }

    /**
     * HIDE and DISABLED both hide the icon with toggleGone false. ENABLED shows it with a tint
     * chosen by whether MyApp.settings reports a light reader, and SELECTED shows it tinted cyan.
     * A null icon returns at once.
     */
    public static void applyState(ImageView icon, ItemState state, boolean isLightBg)
    {
        if (icon == null) return;

        try
        {
            switch (state)
            {
                case HIDE:
                case DISABLED:
                    AppUtils.toggleGone(icon, false);
                    break;

                case ENABLED:
                    AppUtils.toggleGone(icon, true);
                    AppUtils.applyIconTint(icon, MyApp.settings.isLightReader(icon.getContext()));
                    break;

                case SELECTED:
                    AppUtils.toggleGone(icon, true);
                    AppUtils.setImageTint(icon, Color.CYAN);
                    break;
            }
        }
        catch (Exception e) {}
    }

    /**
     * Clears before setting, so the new items replace the old ones instead of being added to them.
     * Returns early if init has not built a controller.
     */
    protected void updateItems(AppCompatActivity activity, List items)
    {
        try
        {
            if (getListController() == null) return;

            getListController().clearItems();
            getListController().setItems(items);
        }
        catch (Exception e) {}
    }

    public HorizontalListView getListController()
    {
        return listController;
    }

    public void init(AppCompatActivity activity, ViewGroup container, RecyclerView recyclerView)
    {
        initWithLayout(activity, container, recyclerView, layoutRes);
    }

    public void initWithLayout(AppCompatActivity activity, ViewGroup container, RecyclerView recyclerView, int cellRes)
    {
        try
        {
            this.container = container;
            this.recyclerView = recyclerView;
            initList(activity, recyclerView, cellRes, true);
        }
        catch (Exception e) {}
    }

    /**
     * Returns early once a controller exists and a RecyclerView is stored, so repeated init calls
     * keep the first adapter and its items.
     */
    public void initList(AppCompatActivity activity, RecyclerView recyclerView, int cellResid, boolean isNoLineView)
    {
        try
        {
            if (listController != null && this.recyclerView != null) return;

            this.recyclerView = recyclerView;

            HorizontalListView.ItemAdapter adapter = new HorizontalListView.ItemAdapter(cellResid, callback);
            listController = new HorizontalListView(activity, this.recyclerView, adapter);
            // init always passes true, so a new list starts with no items until setItems is
            // called.
            if (isNoLineView == true) listController.clearItems();
        }
        catch (Exception e) {}
    }

    public void setItemValue(ButtonId type, int value)
    {
        try
        {
            // indexOfType gives a negative value when no cell has this type, for example a button
            // that is only in the other list. In that case the method leaves the list unchanged.
            int pos = getListController().getAdapter().indexOfType(type);
            if (pos < 0) return;

            ((CellInfo) getListController().getAdapter().items.get(pos)).setWidth(value);
            // Rebinds only the changed row, not the whole list.
            getListController().getAdapter().notifyItemChanged(pos);
        }
        catch (Exception e) {}
    }

    public void setItems(AppCompatActivity activity, List items)
    {
        try
        {
            updateItems(activity, items);
        }
        catch (Exception e) {}
    }

    public void refreshAdapter()
    {
        try
        {
            // Skipped when no adapter is attached; otherwise every cell is rebound.
            if (getListController().getRecyclerView().getAdapter() != null) getListController().getRecyclerView().getAdapter().notifyDataSetChanged();
        }
        catch (Exception e) {}
    }
}
