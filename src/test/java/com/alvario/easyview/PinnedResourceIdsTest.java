package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Resource ids written as numbers in the code keep their values through res/values/public.xml:
 * each literal resolves to a resource of the type its use needs.
 */
@RunWith(RobolectricTestRunner.class)
public class PinnedResourceIdsTest {

    @Test
    public void numericIdsUsedByTheCodeResolveToTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();

        // AboutDialog2 inflates 2131492961 and hands 2131297455 to BaseDialog as its custom view.
        View root = LayoutInflater.from(context).inflate(2131492961, null);
        assertNotNull(root.findViewById(2131297455));
        assertEquals("layout", res.getResourceTypeName(2131492961));

        // The file browser's confirm dialogs take 2131820715 as their cancel label.
        assertEquals("Cancel", res.getString(2131820715));

        assertEquals("dimen", res.getResourceTypeName(app.dimens.DimenIds.smallPadding));
        assertTrue(res.getDimensionPixelSize(app.dimens.DimenIds.largePadding) > 0);
        assertEquals("id", res.getResourceTypeName(app.resources.ResourceIds.VIEW_ID));
        // ThemeUtils sets 2131886425 as the default theme and reads 2131100767 as its back colour.
        assertEquals("style", res.getResourceTypeName(2131886425));
        assertEquals(0xFFFFFFFF, res.getColor(2131100767, null));
    }
}
