package app.viewer;

import static org.junit.Assert.assertEquals;

import com.alvario.easyview.actMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** The reading time left that the text viewer shows, for a book that takes more than a day. */
@RunWith(RobolectricTestRunner.class)
public class ViewerUtilsTest {

    @Test
    public void aTimeOfMoreThanADayShowsDaysAndHours() {
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        // 2 days, 3 hours, 4 minutes and 5 seconds
        long millis = ((2L * 24 + 3) * 3600 + 4 * 60 + 5) * 1000L;
        assertEquals("2d 3h 4m 5s", ViewerUtils.formatDuration(main, millis, TimeUnit.MILLISECONDS));
    }
}
