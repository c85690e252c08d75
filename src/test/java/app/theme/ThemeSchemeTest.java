/*
 * Checks how CacheSize handles scheme names. fromName maps each scheme's stored name back to that
 * scheme and falls back to DARK. validate turns the "system" scheme into LIGHT or DARK by the
 * current night qualifier and leaves a chosen scheme as it is.
 */
package app.theme;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How a stored colour-scheme name becomes the scheme the screens are drawn in. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSchemeTest {

    @Test
    public void systemSchemeFollowsTheDeviceNightModeAndChosenSchemesStay() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The qualifier changes between the pairs of checks on the same context, so the "system"
        // result depends on the night mode at the moment validate is called.
        RuntimeEnvironment.setQualifiers("+notnight");
        assertEquals(CacheSize.LIGHT, CacheSize.validate(ctx, CacheSize.fromName("system")));
        assertEquals(CacheSize.OLIVE, CacheSize.validate(ctx, CacheSize.fromName("olive")));
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(CacheSize.DARK, CacheSize.validate(ctx, CacheSize.fromName("system")));
        assertEquals(CacheSize.LIGHT, CacheSize.validate(ctx, CacheSize.fromName("light")));
    }

    @Test
    public void everyStoredNameGivesItsSchemeAndAnUnknownOneGivesDark() {
        // Round trip over every constant: getName and fromName must agree for each scheme.
        for (CacheSize scheme : CacheSize.values()) {
            assertEquals(scheme, CacheSize.fromName(scheme.getName()));
        }
        assertEquals(CacheSize.DARK, CacheSize.fromName("no-such-scheme"));
        assertEquals(CacheSize.DARK, CacheSize.fromName(null));
    }
}
