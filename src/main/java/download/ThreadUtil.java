/*
 * Small thread helpers: detecting the main thread by its name, running a Runnable on the UI thread
 * through a Handler or Activity, and short sleeps. Setting uiCheckEnabled to false makes
 * isMainThread always answer true, while checkMainThread(false) still performs the real check.
 */
package download;

import android.app.Activity;
import android.os.Handler;

public abstract class ThreadUtil {
    
    //optimization to reduce main thread checks
    //one time override at the beginning to enable ui update from non ui threads
    public static boolean uiCheckEnabled = true;
                
    public static boolean isMainThread(){
        return checkMainThread(true);
    }
    
    public static boolean checkMainThread(boolean useOptimization){
        if(useOptimization && !uiCheckEnabled)return true; //optimization - disable ui checks once and for all
        try{
            Thread curThread = Thread.currentThread();
            if(curThread != null){
                // Identifies the main thread by the name main, ignoring case.
                return curThread.getName().equalsIgnoreCase("main");
            }
        }
        catch(Exception ex){}
        return false;
    }
    
    public static void resetMainThreadFlag(){
        uiCheckEnabled = true;
    }
    
    public static void runOnMain(Activity a, Handler h, final Runnable r){
        // Posts only when called off the main thread with a Handler or Activity, preferring the
        // Handler; otherwise the Runnable runs at once on the calling thread.
        if((a != null || h != null) && !checkMainThread(false)){                    
            if(h != null) h.post(r);
            else a.runOnUiThread(r);
        }
        else r.run();
    }
    
    public static void runOnUi(Activity a, final Runnable r){
        runOnMain(a, null, r);
    }      
    
    public static void pause() throws InterruptedException {
         sleepMillis(0);
    }     
    
    public static void sleepMillis(long v) throws InterruptedException {
        // Example: 0 or a negative value becomes 1, so pause always sleeps at least one
        // millisecond.
        if(v < 1) v = 1;
        java.lang.Thread.sleep(v);
    }    

    public static void runOnUiThread(Activity a, final Runnable r) {
        runOnUi(a, r);
    }
}
