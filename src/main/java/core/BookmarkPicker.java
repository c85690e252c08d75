package core;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.BaseListDialog;
import com.alvario.easyview.dialog.BookmarkTab;

/** Lets the user pick one of the open file's bookmarks from the bookmark list. */
public class BookmarkPicker {

    /** Hears the bookmark picked; true closes the list. */
    public abstract static class Callback {
        public boolean onSelected(String path) {
            return true;
        }
    }

    public void show(AppCompatActivity activity, Callback callback) {
        new BookmarkTab(activity, MyApp.controller.currentFilePath, new BaseListDialog.SelectionListener() {
            @Override
            public boolean onItemSelected(String path) {
                return callback.onSelected(path);
            }
        }).show();
    }
}
