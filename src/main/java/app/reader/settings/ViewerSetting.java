/*
 * Pairs a view layout with a page direction and converts the pair to and from a "layout,direction"
 * string. Any part that is missing, empty or fails to parse is filled from MyApp.prefs.
 */
package app.reader.settings;

import app.viewer.option.PageDirection;
import app.viewer.option.ViewLayout;
import com.alvario.easyview.MyApp;

public class ViewerSetting {
    private ViewLayout filter;
    private PageDirection align;

    public ViewerSetting(ViewLayout filter, PageDirection align) {
        this.filter = filter;
        this.align = align;
    }

    /**
     * Splits on commas into at most 10 parts and uses only the first two: "A,B,C" uses A and B,
     * "A," leaves the direction empty, and ",B" leaves the layout empty; the two-string
     * constructor then fills each empty part from MyApp.prefs.
     */
    public static ViewerSetting parse(String filterAndAlignValue) {
        if (filterAndAlignValue == null || filterAndAlignValue.isEmpty()) {
            return new ViewerSetting();
        }

        String[] arr = filterAndAlignValue.split(",", 10);

        if (arr == null || arr.length == 0) {
            return new ViewerSetting();
        }

        try{
            String filter_str = arr[0]; // filter part.
            String align_str = arr.length >= 2? arr[1]: ""; // align part.

            return new ViewerSetting(filter_str, align_str);
        }
        catch (Exception e) {
        }

        return new ViewerSetting();
    }

    public ViewLayout getFilter() {
        return filter;
    }

    public PageDirection getAlign() {
        return align;
    }

    /**
     * Writes both constant names joined by a comma, the form that parse splits back into two
     * parts.
     */
    public String toString() {
        return filter.name()+","+align.name();
    }

    public ViewerSetting(String filterName, String alignName) {
        try{
            if(filterName == null || filterName.isEmpty()) {
                filter = MyApp.prefs.getViewLayout();
            }
            else {
                filter = ViewLayout.parse(filterName);
            }

            if(alignName == null || alignName.isEmpty()){
                align = MyApp.prefs.getPageDirection();
            }
            else {
                align = PageDirection.fromName(alignName);
            }
        }
        catch (Exception e) {
            // Any failure in either parse resets both fields to the MyApp.prefs values, discarding
            // a layout that had already parsed.
            filter = MyApp.prefs.getViewLayout();
            align = MyApp.prefs.getPageDirection();
        }
    }

    public ViewerSetting() {
        filter = MyApp.prefs.getViewLayout();
        align = MyApp.prefs.getPageDirection();
    }
}
