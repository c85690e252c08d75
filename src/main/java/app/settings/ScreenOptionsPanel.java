/*
 * Binds six buttons to rotation and mirror changes held by the shared controller. Each click goes
 * through an instance method that either calls a static helper or toggles a mirror flag, then
 * saves the controller with the activity and notifies the listener. The static helpers take the
 * listener as a parameter, so they can run without a panel. Every rotation change ends in
 * setRotation, the single place that stores, saves and reports a new rotation.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

public class ScreenOptionsPanel extends SettingsPanelBase
{
    /**
     * Only onRotationChanged must be implemented; the two lock callbacks default to doing nothing.
     */
    public abstract static class Listener extends Callback
    {
        public abstract void onRotationChanged();
        public void onLockOneChanged() { }
        public void onLockTwoChanged() { }
    }

    private final Listener listener;

    public ScreenOptionsPanel(AppCompatActivity activity, boolean support, ViewGroup view, Listener listener)
    {
        super(activity, support, view, listener);
        this.listener = listener;
        bindViews(activity);
    }

    private void onResetClick(AppCompatActivity activity, View v)
    {
        resetRotation(activity);
    }



    private void onLeftClick(AppCompatActivity activity, View v)
    {
        rotateLeft(activity);
    }

    private void onRightClick(AppCompatActivity activity, View v)
    {
        rotateRight(activity);
    }

    private void onFlipClick(AppCompatActivity activity, View v)
    {
        flipScreen(activity);
    }

    private void onLockOneClick(AppCompatActivity activity, View v)
    {
        toggleLockOne(activity);
    }

    private void onLockTwoClick(AppCompatActivity activity, View v)
    {
        toggleLockTwo(activity);
    }

    private void bindViews(AppCompatActivity activity)
    {
        try
        {
            // Each button is optional: a missing view is skipped, while an exception stops the
            // buttons after it from being bound.
            View resetButton = rootView.findViewById(2131296675);
            if(resetButton != null) resetButton.setOnClickListener(v -> onResetClick(activity, v));

            View leftButton = rootView.findViewById(2131296674);
            if(leftButton != null) leftButton.setOnClickListener(v -> onLeftClick(activity, v));

            View rightButton = rootView.findViewById(2131296676);
            if(rightButton != null) rightButton.setOnClickListener(v -> onRightClick(activity, v));

            View flipButton = rootView.findViewById(2131296673);
            if(flipButton != null) flipButton.setOnClickListener(v -> onFlipClick(activity, v));

            View lockOneButton = rootView.findViewById(2131296569);
            if(lockOneButton != null) lockOneButton.setOnClickListener(v -> onLockOneClick(activity, v));

            View lockTwoButton = rootView.findViewById(2131296573);
            if(lockTwoButton != null) lockTwoButton.setOnClickListener(v -> onLockTwoClick(activity, v));
        }
        catch(Exception e) { }
    }

    /**
     * Stores the value as given, saves, then notifies. A failure in any step skips the steps after
     * it, and a null listener only skips the notification.
     */
    public static void setRotation(AppCompatActivity activity, int newRotation, Listener listener)
    {
        try
        {
            MyApp.controller.setRotation(newRotation);
            MyApp.controller.save(activity);
            if(listener != null) listener.onRotationChanged();
        }
        catch(Exception e) { }
    }

    public static void toggleUpsideDown(AppCompatActivity activity, Listener listener)
    {
        // From 180 this returns to 0; from any other angle, such as 90, it goes to 180.
        setRotation(activity, MyApp.controller.getRotation() == 180 ? 0 : 180, listener);
    }

    public static void rotateCounterClockwise(AppCompatActivity activity, Listener listener)
    {
        // The result is passed on as is: from 90 it becomes 0, and from 0 it becomes -90.
        setRotation(activity, MyApp.controller.getRotation() - 90, listener);
    }

    public static void clearOrientationLock(AppCompatActivity activity, Listener listener)
    {
        // Both mirror flags are cleared before setRotation, so its single save also stores them.
        // The listener hears only onRotationChanged.
        MyApp.controller.setMirrorHorz(false);
        MyApp.controller.setMirrorVert(false);
        setRotation(activity, 0, listener);
    }

    public static void rotateClockwise(AppCompatActivity activity, Listener listener)
    {
        // From 270 this gives 360, which setRotation stores unchanged.
        setRotation(activity, MyApp.controller.getRotation() + 90, listener);
    }

    /**
     * Has an empty body here, so the refresh calls made after each change do nothing unless a
     * subclass overrides it.
     */
    @Override
    public void refresh(AppCompatActivity activity) { }

    public void toggleLockOne(AppCompatActivity activity)
    {
        try
        {
            // The lock-one button flips the horizontal mirror flag. The new value is saved before
            // the refresh and the listener call.
            MyApp.controller.setMirrorHorz(!MyApp.controller.isMirrorHorzEnabled());
            MyApp.controller.save(activity);
            refresh(activity);
            if(listener != null) listener.onLockOneChanged();
        }
        catch(Exception e) { }
    }

    public void toggleLockTwo(AppCompatActivity activity)
    {
        try
        {
            // The same sequence for the vertical mirror flag, reported through onLockTwoChanged.
            MyApp.controller.setMirrorVert(!MyApp.controller.isMirrorVertEnabled());
            MyApp.controller.save(activity);
            refresh(activity);
            if(listener != null) listener.onLockTwoChanged();
        }
        catch(Exception e) { }
    }

    public void flipScreen(AppCompatActivity activity)
    {
        try
        {
            // Passes the panel's own listener, so the rotation change is reported before refresh
            // runs.
            toggleUpsideDown(activity, listener);
            refresh(activity);
        } catch(Exception e) { }
    }

    public void rotateLeft(AppCompatActivity activity)
    {
        try
        {
            rotateCounterClockwise(activity, listener);
            refresh(activity);
        } catch(Exception e) { }
    }

    public void resetRotation(AppCompatActivity activity)
    {
        try
        {
            clearOrientationLock(activity, listener);
            refresh(activity);
        } catch(Exception e) { }
    }

    public void rotateRight(AppCompatActivity activity)
    {
        try
        {
            rotateClockwise(activity, listener);
            refresh(activity);
        } catch(Exception e) { }
    }
}
