/*
 * Adds a hardware-key binding to the text viewer's set and saves it. A second KeyBindings is then
 * loaded and its lookups are checked, along with the key-code order of its list. The test also
 * checks that a default binding cannot be removed while the added one can.
 */
package app.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.actMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.reader.settings.PageType;
import app.viewer.option.ActionCommand;

/** A hardware key mapped to an action is stored, read back by a viewer and does that action. */
@RunWith(RobolectricTestRunner.class)
public class KeyBindingsTest {

    @Before
    public void freshController() {
        // the program's start, then the step a viewer takes before it reads its key bindings
        MyApp.app.prepareOpen(Robolectric.buildActivity(actMain.class).setup().get());
    }

    @Test
    public void aMappedKeyIsKeptAndDoesItsActionBesideTheDefaults() {
        KeyBindings edit = new KeyBindings(PageType.TEXT);
        edit.loadBindings();
        assertTrue(edit.addBinding(false, KeyEvent.KEYCODE_CAMERA, ActionCommand.PAGE_NEXT, "camera"));
        // After loadBindings, volume down is already bound to PAGE_NEXT, as the read-back below
        // shows, so this second addBinding is refused.
        assertFalse("a key already bound keeps its first action",
                edit.addBinding(false, KeyEvent.KEYCODE_VOLUME_DOWN, ActionCommand.FIND, "volume"));
        assertTrue(KeyBindings.saveBindings(PageType.TEXT, edit.getBindings()));

        // A separate instance loads what saveBindings stored, as a viewer does when it opens.
        KeyBindings viewer = new KeyBindings(PageType.TEXT);
        viewer.loadBindings();
        assertEquals(ActionCommand.PAGE_NEXT, viewer.actionForKey(KeyEvent.KEYCODE_CAMERA, null));
        assertEquals(ActionCommand.PAGE_NEXT, viewer.actionForKey(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        // A key with no binding gives NONE, not null.
        assertEquals(ActionCommand.NONE, viewer.actionForKey(KeyEvent.KEYCODE_UNKNOWN, null));

        List list = viewer.getBindings();
        // The comparison is strict, so the list also holds no key code twice.
        for (int i = 1; i < list.size(); i++) {
            assertTrue("bindings are ordered by key code",
                    ((KeyBindings.KeyBinding) list.get(i - 1)).keyCode < ((KeyBindings.KeyBinding) list.get(i)).keyCode);
        }
        int camera = KeyBindings.indexOfKey(list, KeyEvent.KEYCODE_CAMERA);
        int volume = KeyBindings.indexOfKey(list, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Both removals go by list index: volume down, a default, is refused, while the camera
        // binding the test added is removed.
        assertFalse("a default binding cannot be removed", KeyBindings.removeBinding(list, volume));
        assertTrue(KeyBindings.removeBinding(list, camera));
    }
}
