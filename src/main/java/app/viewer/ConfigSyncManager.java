/*
 * Backs up and restores one configuration file against a remote folder, using the cache service
 * returned by FileBrowser.getCache(). init creates a static singleton and a main-looper Handler,
 * but only once isReady() passes. download and upload check readiness and network, set the
 * transfer mode, refresh the service root, and pass that handler to transferFile. Progress arrives
 * as Message codes: dispatchMessage copies each one and handleMessage turns it into status text,
 * cleanup and TransferCallback calls chosen by the current mode. The static onActivityResult and
 * onResume forward lifecycle events to the same service.
 */
package app.viewer;

import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.config.StorageHelper;
import app.config.ToastHelper;
import app.files.FileRecord;
import app.files.FileUtils;
import app.files.StorageEntry;
import app.ftp.CacheManager;
import app.ftp.RemoteFileCache;
import app.reader.settings.ExitAction;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.SaveMode;
import app.reader.settings.TimerInterval;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public final class ConfigSyncManager {

    /**
     * Mutable settings record exposed through the public options field. Its defaults are AUTO save
     * mode, no timer interval or exit action, auto retry on and progress hidden.
     */
    public static class SyncOptions {
        public boolean active=false;
        public String remotePath="";
        public String localPath="";
        public long startTime=0;
        public boolean finished=false;
        public long bytesDone=0;
        public long bytesTotal=0;
        public SaveMode networkPolicy=SaveMode.AUTO;
        public TimerInterval roamingPolicy=TimerInterval.NONE;
        public ExitAction wifiPolicy=ExitAction.NONE;
        public boolean autoRetry=true;
        public boolean showProgress=false;
        }

    public final SyncOptions options=new SyncOptions();

    /**
     * Created only by init, and only after isReady() succeeds, so every static entry point checks
     * it for null first.
     */
    private static ConfigSyncManager instance=null;
    private final boolean enabled=false;
    private final AppCompatActivity activity=null;
    public final long timeoutMillis=5000;
    public boolean cancellable=false;
    public enum TransferMode { NONE,DOWNLOAD,UPLOAD }
    /**
     * Overwritten by getService on every call, so it always holds the most recent
     * FileBrowser.getCache() result.
     */
    private app.ftp.CacheManager syncService=null;
    private Handler handler=null;
    private AppCompatActivity handlerActivity=null;
    /**
     * Set by download or upload before the transfer starts. handleMessage reads it to choose texts
     * and callbacks; while it is NONE, completion and error codes fire no callback.
     */
    private TransferMode mode=TransferMode.NONE;
    private Thread worker=null;
    private TransferCallback callback=null;

    public ConfigSyncManager() {}

    public static ConfigSyncManager getInstance() { return instance; }

    public static String getAccount() {
        return com.alvario.easyview.MyApp.controller.getConfigBackupHost();
        }

    /**
     * When not yet ready, this only calls syncNow, which itself returns at once if no instance
     * exists; the singleton therefore appears only on a later call made after the account
     * resolves.
     */
    public static void init(AppCompatActivity activity) {
        try {
            if (!isReady()) {
                syncNow(activity);
                return;
                }
            if (instance==null) {
                instance=new ConfigSyncManager();
                }
            // Runs on every init; createHandler keeps the first handler but points it at the
            // activity passed in last.
            instance.createHandler(activity);
            } catch (Exception ex) { }
        }

    private void createHandler(AppCompatActivity activity) {
        handlerActivity=activity;
        if (handler!=null) return;
        // The lambda reads handlerActivity when each message arrives, not when the handler is
        // created, so the activity used is whichever one was passed most recently.
        this.handler=new Handler(Looper.getMainLooper(),(Message msg)->{
            return this.dispatchMessage(handlerActivity,msg);
            });
        }

    /**
     * Points the service's root path at the folder resolved from the backup host. Any failure,
     * including a missing instance or service, is silently ignored.
     */
    public static void syncNow(Context context) {
        try {
            if (getInstance()==null) return;
            app.ftp.CacheManager service=getInstance().getService(context);
            if (service==null) return;
            service.setRootPath(context,service.resolveRoot(context,getAccount()));
            } catch (Exception _ignore) { }
        }

    /**
     * Ready means three things: isAvailable() passes, the backup host is non-empty after
     * trimTrailingSlash, and the controller has an entry for it. Any exception counts as not
     * ready.
     */
    public static boolean isReady() {
        try {
            if (!isAvailable()) return(false);
            String account=AppUtils.trimTrailingSlash(getAccount());
            if (account.isEmpty()) return(false);
            return(com.alvario.easyview.MyApp.controller.findEntry(account)!=null);
            }
        catch(Exception ignored) { }
        return(false);
        }

    /**
     * Returns exactly what controller.isBusy() reports.
     */
    public static boolean isAvailable() {
        return com.alvario.easyview.MyApp.controller.isBusy();
        }

    /**
     * handleMessage works on a copy made with copyFrom, so its fields stay intact even after the
     * looper recycles the original once the callback returns.
     */
    private boolean dispatchMessage(AppCompatActivity context,Message msg) {
        try {
            Message copy=new Message();
            copy.copyFrom(msg);
            return handleMessage(context,copy);
            }
        catch(Exception ignored) { }
        return(false);
        }

    /**
     * For a Handler callback, returning true marks the message as consumed. Plain file-list,
     * download, upload and copy progress codes return false and trigger nothing here.
     */
    private boolean handleMessage(AppCompatActivity context,Message msg) {
        try {
            MessageCode code=MessageCode.fromCode(msg.what);
            switch(code) {
                case MSG_CONFIG_COPY_START:
                    if (mode==TransferMode.DOWNLOAD) {
                        showMessage(context.getApplicationContext(),R.string.message_config_backup_loading,true);
                    } else if (mode==TransferMode.UPLOAD) {
                        showMessage(context.getApplicationContext(),R.string.message_config_backup_uploading,true);
                    }
                    return (false);
                case MSG_CONFIG_COPY:
                    break;
                // In both modes, success first has the service apply the config. Download then
                // reports onComplete with the temp file path. Upload shows the success text and
                // reports onSuccess.
                case MSG_CONFIG_COPY_OK: {
                    cleanup(context);
                    String tempFile="";
                    if (msg.getData()!=null) tempFile=msg.getData().getString("file");
                    try {
                        app.ftp.CacheManager svc=getService(context);
                        if(svc!=null) svc.applyConfig(context);
                        }
                    catch (Exception ignored) {}
                    if (mode==TransferMode.DOWNLOAD) {
                        cleanup(context);
                        if (callback!=null) callback.onComplete(callback.path);
                        }
                    else if (mode==TransferMode.UPLOAD) {
                        cleanup(context);
                        showMessage(context.getApplicationContext(),R.string.message_config_backup_success,false);
                        if (callback!=null) callback.onSuccess(callback.path);
                        }
                    return(true);
                    }
                // Both transfer modes report onFailure with the callback path; in NONE mode only
                // cleanup runs.
                case MSG_CONFIG_COPY_ERROR:
                    cleanup(context.getApplicationContext());
                    if (mode==TransferMode.DOWNLOAD) {
                        if (callback!=null) callback.onFailure(callback.path);
                        }
                    else if (mode==TransferMode.UPLOAD) {
                        if (callback!=null) callback.onFailure(callback.path);
                        }
                    return(true);
                case MSG_DEVICE_LOGIN_REQ: {
                    app.ftp.CacheManager svc=FileBrowser.getCache();
                    AppCompatActivity ctx=(this.activity!=null) ? this.activity : context;
                    svc.showDeviceLogin(ctx);
                    return(true);
                    }
                case MSG_CONNECT_ERROR:
                    handleError(context);
                    return(true);
                case MSG_CONNECT_OK:
                    return(true);
                case MSG_FILE_LIST_OK:
                    return(false);
                case MSG_FILE_LIST_ERROR:
                    return(false);
                case MSG_FILE_DOWN_START:
                    return(false);
                case MSG_FILE_DOWN:
                    return(false);
                case MSG_FILE_DOWN_OK:
                    return(false);
                // A download permission error reports failure whatever the mode is, unlike the
                // copy error above.
                case MSG_FILE_DOWN_PERM_ERROR:
                    cleanup(context.getApplicationContext());
                    if (callback!=null) callback.onFailure(callback.path);
                    return(true);
                case MSG_FILE_DOWN_ERROR:
                    return(false);
                case MSG_FILE_UPLOAD_START:
                    return(false);
                case MSG_FILE_UPLOAD:
                    return(false);
                case MSG_FILE_UPLOAD_OK:
                    return(false);
                case MSG_FILE_UPLOAD_ERROR:
                    return(false);
                case MSG_FILE_COPY_START:
                    return(false);
                case MSG_FILE_COPY:
                    return(false);
                case MSG_FILE_COPY_OK:
                    return(false);
                case MSG_FILE_COPY_ERROR:
                    return(false);
                case MSG_ERROR:
                    handleError(context);
                    return(true);
                case MSG_HIDE:
                    cleanup(context.getApplicationContext());
                    return(false);
                // Sent by download and upload just before transferFile, so the loading or
                // uploading text appears first; the generic backup text covers NONE mode.
                case MSG_WAIT_WORK:
                    if (mode==TransferMode.DOWNLOAD) {
                        showMessage(context.getApplicationContext(),R.string.message_config_backup_loading,true);
                        }
                    else if (mode==TransferMode.UPLOAD) {
                        showMessage(context.getApplicationContext(),R.string.message_config_backup_uploading,true); }
                    else {
                        showMessage(context.getApplicationContext(),R.string.message_config_backup,true);
                        }
                    return(false);
                case MSG_WAIT_CONNECT:
                    showMessage(context.getApplicationContext(),R.string.message_config_backup_connect,false);
                    return(true);
                // Codes with no case go to controller.showMessageNow, but only while a worker
                // thread is set.
                default:
                    if (worker!=null) { com.alvario.easyview.MyApp.controller.showMessageNow(context,code); }
                    return(false);
                }
            }
        catch(Exception ignored) {
            }
        return false;
        }

    /**
     * Checks instance, service and readiness in that order, returning false at the first one
     * missing; a false result, including one caused by an exception, means the event was not
     * consumed.
     */
    public static boolean onActivityResult(AppCompatActivity context,int requestCode,int resultCode,android.content.Intent data) {
        if (getInstance()==null) return(false);
        app.ftp.CacheManager service=getInstance().getService(context);
        if (service==null) { return(false); }
        if (!isReady()) return(false);
        try {
            return service.handleActivityResult(context,requestCode,resultCode,data);
            }
        catch (Exception ignored) {
            return(false);
            }
        }

    public static boolean onResume(AppCompatActivity context) {
        if (getInstance()==null) return(false);
        app.ftp.CacheManager service=getInstance().getService(context);
        if (service==null) return(false);
        if (!isReady()) return(false);
        try {
            return service.handleResume(context);
            }
        catch (Exception ignored) { }
        return(false);
        }

    /**
     * Shared by MSG_CONNECT_ERROR and MSG_ERROR. A download reports failure, while an upload fires
     * no callback and only finishes the activity when cancellable is set.
     */
    private void handleError(AppCompatActivity context) {
        cleanup(context.getApplicationContext());
        if (mode==TransferMode.DOWNLOAD) {
            if (callback!=null) callback.onFailure(callback.path);
            } else if (mode==TransferMode.UPLOAD) {
            if (cancellable) {
                com.alvario.easyview.MyApp.controller.finishActivity((this.activity!=null) ? this.activity : context);
                }
            }
        }

    /**
     * The constructor calls onStart, so an override runs before the subclass's own field
     * initializers; it must not rely on them.
     */
    public abstract static class TransferCallback {
        public TransferMode mode=TransferMode.NONE;
        public String path="";
        public String error="";
        public String name="";
        public TransferCallback() { onStart(); }
        public void onSuccess(String path) { }
        public void onFailure(String path) {}
        public void onStart() {}
        public void onComplete(String path) {}
        }

    /**
     * Each failing check calls onFailure with an empty path rather than the callback's path. Wifi
     * is required if either the wifi-list or the wifi-download setting is on.
     */
    public boolean checkNetwork(Context context,TransferCallback callback) {
        if (!AppUtils.isNetworkConnected(context)) {
            if (callback!=null) callback.onFailure("");
            return(false);
            }
        if (com.alvario.easyview.MyApp.controller.isWifiList()) { if (!AppUtils.isWifiConnected(context)) { if (callback!=null) callback.onFailure(""); return(false); } }
        if (com.alvario.easyview.MyApp.controller.isWifiDownload()) { if (!AppUtils.isWifiConnected(context)) { if (callback!=null) callback.onFailure(""); return(false); } }
        return(true);
        }

    /**
     * The readiness and network checks return without the finally block, so only checkNetwork
     * reports those failures. Exceptions in that first block are swallowed and execution
     * continues.
     */
    public void download(AppCompatActivity context,final Handler callerHandler,TransferCallback callback) {
        this.callback=callback;
        if (this.callback==null) return;
        if (context==null) return;
        try {
            if (!isReady()) return;
            if (!checkNetwork(context,callback)) return;
            }
        catch(Exception ignored) { }
        // failure is reported unless the transfer itself was reached
        boolean failed=true;
        try {
            this.callback.mode=TransferMode.DOWNLOAD;
            this.callback.path="";
            this.callback.name="";
            String configPath=getConfigPath(context);
            String tempFile=createTempConfigName(context);
            String tempFolder=AppUtils.getParentPath(tempFile);
            this.callback.path=tempFile;
            this.callback.name=tempFile;
            // syncNow refreshes the service root before init, so the handler exists before
            // MSG_WAIT_WORK is sent.
            syncNow(context);
            this.mode=TransferMode.DOWNLOAD;
            RemoteFileCache.setAborted(false);
            RemoteFileCache.requestStop();
            init(context);
            app.ftp.CacheManager service=getService(context);
            if (service==null) return;
            try {
                if (service.getSession()!=null) {
                    String configFolder=AppUtils.getParentPath(configPath);
                    // Ensures the remote folder above the config file exists; failures here do not
                    // stop the download.
                    service.getSession().ensureFolder(context,configFolder);
                    }
                }
            catch(Exception ignored) { }
            // Set before transferFile, so exceptions raised during the transfer are swallowed
            // without calling onFailure; the outcome then depends on the handler messages.
            failed=false;
            try {
                sendMessage(MessageCode.MSG_WAIT_WORK.getCode());
                // Removes any earlier copy so the transfer writes into the temp folder afresh.
                FileUtils.deleteFile(context,tempFile);
                service.transferFile(context,handler,new app.ftp.CacheManager.CancelSignal() { },tempFolder,configPath);
                }
            catch(Exception ignored) { }
            }
        catch(Exception ignored) { }
        finally {
            if (failed && this.callback!=null) this.callback.onFailure(this.callback.path);
            }
        }

    /**
     * A failed copy returns without calling any callback. A copy that throws leaves sourceFile
     * unchanged, and the original file is uploaded.
     */
    public void upload(AppCompatActivity context,final Handler callerHandler, String sourceFile,TransferCallback callback) {
        this.callback=callback;
        if (this.callback==null) return;
        if (context==null) return;
        try {
            if (!isReady()) return;
            if (!hasContent(context,sourceFile)) return;
            if (!checkNetwork(context,callback)) return;
            }
        catch(Exception ignored) { }
        try {
            String tempFile=createTempConfigName(context);
            FileUtils.deleteFile(context,tempFile);
            boolean copied=FileUtils.copyFile(context,tempFile,sourceFile);
            // On success, the upload reads from the cache copy, not from the caller's path.
            if (copied) sourceFile=tempFile;
            else return;
            }
            catch(Exception ignored) { }
        try {
            this.callback.error="";
            String configPath=getConfigPath(context);
            String configFolder=AppUtils.getParentPath(configPath);
            syncNow(context);
            this.mode=TransferMode.UPLOAD;
            RemoteFileCache.setAborted(false);
            RemoteFileCache.requestStop();
            init(context);
            app.ftp.CacheManager service=getService(context);
            // Unlike download, a missing service here reports onFailure directly.
            if (service==null) { this.callback.onFailure(this.callback.path); return; }
            sendMessage(MessageCode.MSG_WAIT_WORK.getCode());
            service.transferFile(context,handler,new app.ftp.CacheManager.CancelSignal() { },configFolder,sourceFile);
            }
        catch(Exception ignored) { if (this.callback!=null) this.callback.onFailure(this.callback.path); }
        }

    public String getPrefix(Context context) { return(""); }

    /**
     * With the empty prefix from getPrefix, the file sits directly in the account folder. For
     * example, an account of /backup/ is trimmed, then joined with ezview.ezvcfg. An empty account
     * gives "".
     */
    public String getConfigPath(Context context) {
        try {
            String account=AppUtils.trimTrailingSlash(getAccount());
            if (account.isEmpty()) return("");
            String prefix=getPrefix(context);
            String folder=prefix.isEmpty() ? account : AppUtils.joinPath(account,prefix);
            return(AppUtils.joinPath(folder,"ezview.ezvcfg"));
            }
        catch(Exception ignored) { }
        return("");
        }

    /**
     * The timestamped name only shapes the cache path; just its parent folder is kept. The result
     * is therefore the fixed name ezview.ezvcfg inside that folder, and it is the same for every
     * call. Any exception returns "".
     */
    public String createTempConfigName(Context context) {
        try {
            String fileName="ezview.ezvcfg";
            String cacheFolder=ThumbCache.buildCachePath(context,ThumbCache.getThumbFilePath(context,System.currentTimeMillis()+".ezview.ezvcfg"), true);
            try {
                cacheFolder=AppUtils.getParentPath(cacheFolder);
                return(AppUtils.joinPath(cacheFolder,fileName));
                }
            catch(Exception ignored) { }
            }
        catch(Exception ignored) { }
        return("");
        }

    /**
     * Tests the storage root named by the path's first segment, not the file itself. That root
     * must be non-empty and exist; a null, empty or unparseable path gives false.
     */
    public boolean hasContent(AppCompatActivity context,String path) {
        boolean exists=false;
        try {
            if (path==null||path.isEmpty()) return(exists);
            String resolved=StorageHelper.resolvePath(context,path);
            FileRecord info=FileRecord.parse(resolved);
            if (info==null) return(false);
            String root=info.getFirstSegment();
            StorageEntry rootFolder=new StorageEntry(context,root);
            exists=(rootFolder.length()>0)&&rootFolder.exists();
            }
        catch(Exception ignored) {}
        return(exists);
        }

    /**
     * Returns null until init has created the instance. Otherwise it re-fetches
     * FileBrowser.getCache() on every call.
     */
    public app.ftp.CacheManager getService(Context context) {
        if (instance==null) return(null);
        instance.syncService=FileBrowser.getCache();
        return instance.syncService;
        }

    /**
     * Delivers the code to the handler built by createHandler.
     */
    public void sendMessage(int code) {
        AppUtils.sendFileMessageNow(handler,code);
        }

    public void showMessage(Context context,int messageResId,boolean visible) {
        MessageDispatcher.showResourceMessage
                (context,LogFilter.SYSTEM,messageResId,visible);
        }

    /**
     * Dismisses the current toast only; the context argument is not used.
     */
    public void cleanup(Context context) {
        ToastHelper.dismiss();
        }

    }
