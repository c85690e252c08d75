/*
 * Opens the folder chosen in a FileTab folder menu. It picks the record at the dialog row's index
 * and opens its first segment without clearing the list. Errors are ignored, and it always returns
 * false.
 */
package app.browser;

import app.files.FileRecord;

import java.util.List;

import app.config.AppUtils;

class ItemClickListener extends AppUtils.ItemSelectListener
{
    final FileTab fileTab;
    final List items;

    ItemClickListener(FileTab fileTabArg, List itemsArg)
    {
        fileTab = fileTabArg;
        items = itemsArg;
    }

    @Override
    public boolean onItemSelected(int itemIndex)
    {
        try
        {
            FileRecord record = (FileRecord) items.get(itemIndex);
            fileTab.openPath(record.getFirstSegment(), false);
        }
        catch (Exception ignored)
        {
        }
        return false;
    }
}
