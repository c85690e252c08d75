/*
 * Static helpers that adjust a Window's layout attributes and system UI flags, and size a layout's
 * inset view. The dim and gravity helpers all go through applyDimAndGravity, except
 * setWindowGravity, which changes gravity alone without touching the dim amount or the dim flag.
 * applySystemUiFlags reads the fullscreen setting from MyApp.controller, merges the resulting
 * flags into the decor view's current ones and reports whether fullscreen is in effect. Every
 * helper swallows exceptions.
 */
package com.alvario.easyview.dialog;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.ActivityTracker;
import app.config.AppUtils;
import app.reader.settings.NotchMode;
import app.viewer.ThemeUtils;

/**
 * Window utilities for fullscreen management, system UI flags, and dialog positioning.
 */
public abstract class WindowUtils {


    /**
     * clearDimBehind
	 */
    public static void clearDimBehind(Window window)
    {
        try {
            // Turns dimming behind the window off; the stored dim amount is left as it was.
            window.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
        } catch ( Exception ignored ) {}
    }


    /**
     * resetDim
	 */
    public static void resetDim(Window window)
    {
        // A dim of 0 with gravity -1 changes only the dim amount and leaves gravity alone.
        applyDimAndGravity( window, 0.0f, -1 );
    }


    /**
     * applyDimAndGravity
     * 
     * @param dimAmount Background dim 0.0-1.0, or < 0 to skip
     * @param gravity Gravity position, or < 0 to skip
     */
    public static void applyDimAndGravity(Window window, float dimAmount, int gravity)
    {
        try {
            if ( window == null ) return;
            // Negative values mean skip, so when both are negative nothing changes, not even the
            // dim flag.
            if ( dimAmount < 0.0f && gravity < 0 ) return;
            
            WindowManager.LayoutParams params = window.getAttributes();
            
            //- Set dim amount if >= 0
            if ( dimAmount >= 0.0f ) {
                params.dimAmount = dimAmount;
            }
            
            
           	//- Set gravity if valid
            if ( gravity >= 0 ) {
                params.gravity = gravity;
            }
            
            
            //- Apply changes
            window.setAttributes( params );
            // The dim flag is added on every call that gets this far, including gravity-only
            // calls.
            window.addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
            
        } catch ( Exception ignored ) {}
    }


    /**
     * setGravity
	 */
    public static void setGravity(Window window, int gravity)
    {
        // Also sets the dim to 0, so a window dimmed before loses its dim; e.g. setGravity(w,
        // Gravity.BOTTOM) gives bottom gravity and no dimming.
        applyDimAndGravity( window, 0.0f, gravity );
    }

    
    /**
     * applySystemUiFlags
	 */
    public static boolean applySystemUiFlags(Window window)
    {
            boolean result = false;
            
            if ( window != null ) {
                try {
                    NotchMode fullScreen = MyApp.controller.getFullScreen();
                    boolean fullScreenUsed = fullScreen.isEnabled();
                    
                    // In normal fullscreen mode, fullscreen is not used on the main screen
                    // unless text or an image is being viewed
                    if ( fullScreenUsed && MyApp.controller.isFullScreenNormal() &&
                         ActivityTracker.isMainScreenActive() && !ActivityTracker.isViewingText() && !ActivityTracker.isViewingImage() )
                    	fullScreenUsed = false;
                    
                    // The notched and hidden modes decide the extra layout and immersive flags
                    // below.
                    boolean hasNotch = fullScreen.isNotched();
                    boolean hasHidden = fullScreen.isHidden();
                  
                    if ( fullScreenUsed ) {
                        View decorView = window.getDecorView();
                        int systemUiVisibility = decorView.getSystemUiVisibility();
                        // Starts from the current flags, so any flag not handled here is kept.
                        int flags = systemUiVisibility;
                                       // Inside this branch fullScreenUsed is true, so low profile
                                       // is always set whatever hasNotch is.
                                       flags = AppUtils.setFlag( flags, View.SYSTEM_UI_FLAG_LOW_PROFILE,             hasNotch || fullScreenUsed );  // 0x0001
                                       flags = AppUtils.setFlag( flags, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,       fullScreenUsed && hasHidden ); // 0x0400
                                       flags = AppUtils.setFlag( flags, View.SYSTEM_UI_FLAG_FULLSCREEN,              fullScreenUsed );              // 0x0004
                                       // The notch mode alone switches stable layout, hidden
                                       // navigation and both immersive flags together.
                                       flags = AppUtils.setFlag( flags, View.SYSTEM_UI_FLAG_LAYOUT_STABLE,           hasNotch );                    // 0x0100
                                       flags = AppUtils.setFlag( flags, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,         hasNotch );                    // 0x0002
                                       flags = AppUtils.setFlag( flags, View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION,  hasNotch );                    // 0x0200
                                       flags = AppUtils.setFlag( flags, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,        hasNotch );                    // 0x1000
                                       flags = AppUtils.setFlag( flags, View.SYSTEM_UI_FLAG_IMMERSIVE,               hasNotch );                    // 0x0800
                                       
                        // Light navigation bar depends on night mode
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                            // The light navigation bar flag exists from Android O, hence the
                            // version check; its value follows ThemeUtils.isLightReader.
                            boolean isNightMode = ThemeUtils.isLightReader( window.getContext() );
                                    flags = AppUtils.setFlag( flags, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, isNightMode );
                        }
                        
                        // Writes only when something changed, avoiding a needless system UI
                        // update.
                        if( flags != systemUiVisibility ) {
                            decorView.setSystemUiVisibility( flags );
                        }
                    } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                        
                        // Light navigation bar depends on night mode
                        View decorView = window.getDecorView();
                        // When fullscreen is off, the fullscreen flags are left as found and only
                        // the light navigation bar flag is updated.
                        int  systemUiVisibility = decorView.getSystemUiVisibility();
                        int  flags = AppUtils.setFlag( systemUiVisibility, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, ThemeUtils.isLightReader( window.getContext() ) );
                        if( flags != systemUiVisibility ) {
                            decorView.setSystemUiVisibility( flags );
                        }
                    }
                    
                    // Reports the effective state, which is false on the main screen in normal
                    // fullscreen mode when no text or image is open.
                    result = fullScreenUsed;
                } catch ( Exception ignored ) {}
            }
            
            // Also false when window is null or an exception occurred.
            return result;
    }


    /**
     * setWindowGravity
     * 
     * @param window
     */
    public static void setWindowGravity(Window window, int gravity)
    {
    	
    	if ( window==null ) { return; }
        
        try {
        	// Unlike applyDimAndGravity this never touches dim; a negative gravity still writes
        	// the attributes back unchanged.
        	WindowManager.LayoutParams params = window.getAttributes();
    
	        //- Set gravity if valid
	        if ( gravity >= 0 ) {
	        	params.gravity = gravity;
	        }
	        
	        
	        //- Apply changes
	        window.setAttributes( params );
	        
        } catch ( Exception ignored ) {}
    }
    
    /**
 	 * adjustTopInset
 	 */
    public static void adjustTopInset(Activity activity, View layout)
    {
    	if ( activity==null ) { return; }
    	if ( layout==null ) { return; }
    	
		try {
			
			//- Skip for 'small landscape' devices
			if ( !AppUtils.isSmallLandscape(activity) ) {
				View topInsetView = layout.findViewById(R.id.topInset);
				if ( topInsetView!=null ) {
					// The top inset view takes its height from AppUtils.getBottomInset.
					topInsetView.getLayoutParams().height = AppUtils.getBottomInset( activity );
					// Whether the height exceeds 5 is passed to toggleGone, so heights of 0 to 5
					// fall on one side and 6 or more on the other.
					AppUtils.toggleGone( topInsetView, (topInsetView.getLayoutParams().height > 5) );
				}
			}

		}catch( Exception ignored ) {}
		
    }
    
   
}
