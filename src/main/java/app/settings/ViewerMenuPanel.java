/*
 * Fills the two lists of a BasePanel with the viewer's buttons, once. setupMenus runs setupPanels
 * and then gives the first list seven cells: TTS, file list and bookmarks, a spacer, then
 * brightness, rotation and touch settings. The second list gets twelve cells of image tools, auto
 * scroll and sync, with spacers between them. isMenuReady makes repeated calls return early.
 */
package app.settings;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.CellInfo;
import com.alvario.easyview.recyclerview.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

import app.reader.settings.ButtonId;
import app.reader.settings.PageType;

public class ViewerMenuPanel extends BasePanel
{
    public ViewerMenuPanel(PageType host, ViewGroup rootView, HorizontalListView.ItemActionListener callback)
    {
        super(host, rootView, callback);
    }

    public void setupMenus(AppCompatActivity activity)
    {
        // Setup is skipped only when both panels and both controllers exist. If only one was
        // built, the whole setup runs again.
        if (isMenuReady(activity) == true) return;

        try
        {
            // Must come before the setItems calls, because it creates the two panels they use.
            setupPanels(activity);

            List menu1 = new ArrayList();

            ButtonId space = ButtonId.SPACE;

            menu1.add(new CellInfo(ButtonId.BUTTON_TTS, R.drawable.ez_volume, R.string.ez_tts));
            menu1.add(new CellInfo(ButtonId.BUTTON_FILE_LIST, R.drawable.ez_file_open, R.string.ez_file_list));
            menu1.add(new CellInfo(ButtonId.BUTTON_BOOKMARK_LIST, R.drawable.ez_bookmark, R.string.ez_bookmark));
            menu1.add(new CellInfo(space, R.drawable.ez_space, R.string.ez_empty));
            menu1.add(new CellInfo(ButtonId.BUTTON_SCREEN_BRIGHT, R.drawable.ez_screen_bright, R.string.ez_brightness));
            menu1.add(new CellInfo(ButtonId.BUTTON_SCREEN_ROTATE, R.drawable.ez_screen_rotate, R.string.ez_screen_rotation));
            menu1.add(new CellInfo(ButtonId.BUTTON_TOUCH_SETTING, R.drawable.ez_touch_setting, R.string.ez_touch_menu));

            // setItems clears first, so a rerun replaces the items rather than adding to them.
            getFirstPanel().setItems(activity, menu1);

            List menu2 = new ArrayList();

            // Six image tool buttons come first, then two spacers before auto scroll and two more
            // before sync.
            menu2.add(new CellInfo(ButtonId.BUTTON_SPLIT, R.drawable.ez_split_image_on, R.string.ez_image_split));
            menu2.add(new CellInfo(ButtonId.BUTTON_ROTATE, R.drawable.ez_screen_rotate_d, R.string.ez_rotate_menu));
            menu2.add(new CellInfo(ButtonId.BUTTON_CROP, R.drawable.ez_crop, R.string.ez_image_crop));
            menu2.add(new CellInfo(ButtonId.BUTTON_MARGIN, R.drawable.ez_margin, R.string.ez_margin));
            menu2.add(new CellInfo(ButtonId.BUTTON_EFFECT, R.drawable.ez_image_effect, R.string.ez_effect));
            menu2.add(new CellInfo(ButtonId.BUTTON_ANI_GIF, R.drawable.ez_ani_gif, R.string.ez_ani_gif));
            menu2.add(new CellInfo(space, R.drawable.ez_space, R.string.ez_empty));

            menu2.add(new CellInfo(space, R.drawable.ez_space, R.string.ez_empty));

            // This is the only cell given a weight, 1.1 through withWeight; the others keep the
            // CellInfo default.
            menu2.add(new CellInfo(ButtonId.BUTTON_AUTO_SCROLL, R.drawable.ez_scroll, R.string.ez_auto_scroll).withWeight(1.1f));
            menu2.add(new CellInfo(space, R.drawable.ez_space, R.string.ez_empty));

            menu2.add(new CellInfo(space, R.drawable.ez_space, R.string.ez_empty));

            menu2.add(new CellInfo(ButtonId.BUTTON_SYNC_MENU, R.drawable.ez_sync, R.string.ez_sync_menu));

            // A null first panel throws at the earlier setItems call, and the catch then skips
            // this second list.
            getSecondPanel().setItems(activity, menu2);
        }
        catch (Exception e) {}
    }

    public boolean isMenuReady(AppCompatActivity activity)
    {
        try { return (getFirstPanel() != null && getFirstPanel().getListController() != null && getSecondPanel() != null && getSecondPanel().getListController() != null); } catch (Exception e) {}
        return false;
    }
}
