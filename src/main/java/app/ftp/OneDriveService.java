/*
 * Connects the app to OneDrive through MSAL sign-in and runs file operations against Microsoft
 * Graph. prepare creates one multi-account MSAL application, trying the client configurations one
 * after another. connect then matches the stored cloud account and gets a token silently, or falls
 * back to interactive sign-in. A successful token builds a GraphServiceClient that is kept in
 * authCache, and every file operation takes it from there, so sign-in must finish before uploads,
 * downloads, listings, renames or deletes can reach the drive. Drive items are addressed by their
 * Graph item id, carried in a FileRecord's subtitle, with the alias registry and cached listings
 * as fallbacks. Results are reported through readLock/writeLock values, ErrorCodeHolder codes and
 * notifyState callbacks.
 */
package app.ftp;

import app.build.AppMode;
import app.files.FileRecord;
import app.files.FileUtils;
import app.files.FileExtensions;
import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.ErrorCodeHolder;
import app.config.Protocol;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.SortMode;
import app.text.TsvWriter;
import app.config.StorageHelper;
import ui.filelist.ListBinder;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.models.BaseItem;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.RemoteItem;
import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The MSAL application, the chosen account, the account list and the Graph client are all instance
 * state. The MSAL callbacks below write them as well as the public methods, so every method
 * re-checks them instead of assuming an earlier step succeeded.
 */
public class OneDriveService extends RemoteFileCache {

    public final boolean cacheEnabled = false;
    /**
     * Holds the GraphServiceClient built from the last applied token, or null when none is usable.
     * requireGraphClient reads only this, and every sign-in path clears it before a new client is
     * built.
     */
    private final AtomicReference authCache = new AtomicReference<>();
    /**
     * Mirrors authCache. File operations overwrite it with requireGraphClient's result, and
     * updateGraphClient looks at it to decide whether the current client can be kept.
     */
    private GraphServiceClient graphClient = null;
    /**
     * The MSAL account in use. It is compared by username with the cloud account stored in
     * settings, and reset to null whenever they stop matching.
     */
    private IAccount account = null;
    /**
     * Created once by createAccountApp. After that, initAccountApp and createAccountApp go
     * straight to their ready step instead of creating another one.
     */
    private IMultipleAccountPublicClientApplication accountApp = null;
    /**
     * A raw list of IAccount, filled either by the asynchronous loadAccounts callback or by the
     * synchronous getAccounts call in signInAccount. Each element is cast to IAccount where it is
     * read.
     */
    private List accountList = null;

    /**
     * Both the interactive and the silent token requests ask for these scopes through getScopes.
     * User.Read is what lets updateGraphClient call the /me endpoint.
     */
    public static final String[] SCOPES = {"Files.ReadWrite.All", "User.Read", "openid", "email", "profile"};

    public OneDriveService(CacheManager manager) {
        // Registers this backend with the manager under the ONEDRIVE protocol and the display name
        // given here.
        super(manager, Protocol.ONEDRIVE, "OneDrive");
    }

    @Override
    public boolean hasAccountPermission(AppCompatActivity mapp) {
        // From API 23 on, GET_ACCOUNTS is a runtime permission and must have been granted. Below
        // that level it counts as granted, and any exception during the check also returns true.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int perm = mapp.checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
                if (perm != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public boolean prepare(AppCompatActivity mapp, Handler mhandler, CacheManager.CancelSignal mtask) {
        try {
            ErrorCodeHolder.reportErrorCode(-1005);
            // Both lock states are reset to 0 here. readLock becomes 1 only when initAccountApp
            // reports PREPARE_OK, or -99 when creating the MSAL application fails.
            waitForReadIdle();
            readLock = 0;
            writeLock = 0;
            if (mapp == null) {
                return false;
            }
            markPaused();
            try {
                // A failure in applyProtocol is ignored, and the active protocol is still switched
                // to OneDrive.
                applyProtocol(mapp, Protocol.ONEDRIVE);
            } catch (Exception e) {
            }
            CacheManager.activeProtocol = Protocol.ONEDRIVE;
            // With a null onReady, an existing MSAL application reports PREPARE_OK at once.
            // Creating one is asynchronous, so true here only means creation has started, and a
            // failure arrives later as CONNECT_ERROR.
            initAccountApp(mapp, null);
            return true;
        } catch (Exception e) {
            readLock = -99;
            setOnline(false);
            notifyState(ConnectResult.CONNECT_ERROR);
            return false;
        }
    }

    @Override
    public boolean isConnected(AppCompatActivity mapp) {
        // Always reports offline and returns false. The connection state reaches callers through
        // notifyState from the authentication callbacks instead.
        setOnline(false);
        return false;
    }

    @Override
    public boolean connect(AppCompatActivity mapp, Handler mhandler, CacheManager.CancelSignal mtask) {
        // The first block only resets state and can fail with CONNECT_ERROR. After that every
        // branch returns true once a sign-in has been started, and the real outcome arrives later
        // as CONNECT_OK or CONNECT_ERROR from the MSAL callbacks.
        try {
            ErrorCodeHolder.reportErrorCode(-1005);
            waitForReadIdle();
            readLock = 0;
            writeLock = 0;
            if (mapp == null) {
                return false;
            }
            markPaused();
        } catch (Exception e) {
            readLock = -99;
            setOnline(false);
            notifyState(ConnectResult.CONNECT_ERROR);
            return false;
        }
        try {
            try {
                applyProtocol(mapp, Protocol.ONEDRIVE);
            } catch (Exception e) {
            }
            CacheManager.activeProtocol = Protocol.ONEDRIVE;
            try {
                String mlogin = getSettings().getCloudAccount();
                if (mlogin != null && !mlogin.isEmpty()) {
                    // This branch is taken when no account is held or the held one matches the
                    // stored login. Example: account is null and the stored login is non-empty;
                    // findAccountByName clears the Graph client and returns null, so
                    // connectAccount(null) lets signInAccount look the name up in the account
                    // list.
                    if (account == null || account.getUsername().equals(mlogin)) {
                        account = findAccountByName(mapp, account);
                        if (account != null) {
                            // Starts a token request for the matched account. acquireTokenSilently
                            // always returns null; its result arrives through the silent callback.
                            acquireTokenSilently(mapp);
                        } else {
                            connectAccount(mapp, account);
                        }
                        return true;
                    }
                    // The held account belongs to another user, so the stored login is searched
                    // for in the last loaded account list. A match gets a silent token; otherwise
                    // account is still null when it is passed to connectAccount.
                    account = null;
                    if (accountList != null) {
                        for (Object obj : accountList) {
                            IAccount ac = (IAccount) obj;
                            if (ac.getUsername().equals(mlogin)) {
                                account = ac;
                                break;
                            }
                        }
                    }
                    if (account != null) {
                        acquireTokenSilently(mapp);
                    } else {
                        connectAccount(mapp, account);
                    }
                    return true;
                } else {
                    // No login is stored. connectAccount(null) reaches signInAccount, which then
                    // goes to interactive sign-in.
                    connectAccount(mapp, null);
                    return true;
                }
            } catch (UnsupportedOperationException e) {
                // An UnsupportedOperationException from the steps above restarts with a fresh
                // connectAccount. Any other exception still returns true, with no state changed.
                connectAccount(mapp, null);
                return true;
            } catch (Exception e) {
                return true;
            }
        } catch (Exception e) {
            readLock = -99;
            setOnline(false);
            notifyState(ConnectResult.CONNECT_ERROR);
            return false;
        }
    }

    @Override
    public boolean deleteFiles(AppCompatActivity mapp, Handler mhandler, CacheManager.CancelSignal mtask, String... paths) {
        // Each path is deleted by deletePaths; the result is true if at least one was
        // removed.
        List<String> flist = null;
        try {
            // Copies the varargs into a mutable list before handing it to deletePaths.
            flist = new ArrayList<>(Arrays.asList(paths));
            return deletePaths(mapp, mhandler, mtask, flist);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean disconnect(Context mapp) {
        setOnline(false);
        return true;
    }

    @Override
    public boolean uploadFile(AppCompatActivity mapp, Handler mhandler, CacheManager.CancelSignal mtask, String mdstfolder, String srcpath, long fsize) {
        if (mdstfolder == null || mdstfolder.isEmpty()) {
            // A missing destination folder means the top folder "/".
            mdstfolder = "/";
        }
        ErrorCodeHolder.reportErrorCode(-1020);
        boolean uploaded = false;
        setAborted(false);
        // Progress state starts at a file size of 1 and -1 bytes sent, and these values are set
        // again before the transfer starts.
        long lastsize = 1L;
        long sentbytes = -1L;
        setFileSize(lastsize);
        setDownloadedBytes(sentbytes);
        // Both the source path and the destination folder must parse as FileRecords; otherwise no
        // request is made.
        if (FileRecord.parse(srcpath) == null) {
            return false;
        }
        FileRecord frec0 = FileRecord.parse(mdstfolder);
        if (frec0 == null) {
            return false;
        }
        // Only the file-name part of spath is used below, as the name of the new drive item.
        String spath = AppUtils.withTrailingSlash(StorageHelper.getRelativeFromRoot(mapp, frec0.getFirstSegment()))
                + AppUtils.getFileName(srcpath);
        File sfile = new File(srcpath);
        if (!sfile.exists()) {
            // A missing local file reports -3 and returns false before any Graph call.
            ErrorCodeHolder.reportErrorCode(-3);
            return false;
        }
        // requireGraphClient throws UnsupportedOperationException when no sign-in has stored a
        // client.
        graphClient = requireGraphClient();
        if (graphClient == null) {
            return false;
        }
        setCurrentUrl(srcpath);
        setAborted(false);
        setFileSize(lastsize);
        setDownloadedBytes(sentbytes);
        try {
            try {
                ErrorCodeHolder.reportErrorCode(-1020);
                setAborted(false);
                setFileSize(lastsize);
                setDownloadedBytes(sentbytes);
                String srcname = AppUtils.getFileName(spath);
                byte[] arrayOfByte;
                // The whole local file is read into memory and sent as the body of a single PUT
                // request. An open or read failure returns false with nothing sent.
                try (FileInputStream inputStream = FileUtils.openInputStream(mapp, srcpath)) {
                    if (inputStream == null) {
                        return false;
                    }
                    arrayOfByte = FileUtils.readAllBytes(mapp, inputStream);
                } catch (IOException e) {
                    return false;
                } catch (Exception e) {
                    return false;
                }
                // The destination folder is addressed by its item id: the record subtitle, then the
                // recorded alias for its path, then "root" for the connection's root or base
                // directory.
                String dstid = frec0.getSubtitle();
                String dsttext = AppUtils.trimTrailingSlash(StorageHelper.trimPath(mapp, frec0.getFirstSegment()));
                if (dstid == null || dstid.isEmpty()) {
                    dstid = getNameForPath(mapp, dsttext);
                }
                // Example: the destination is the base directory, its record has no subtitle and
                // no alias is registered; the condition holds, so the upload goes into the drive's
                // root.
                if ((dstid == null || dstid.isEmpty()) && (StorageHelper.getRelativeFromRoot(mapp, dsttext).isEmpty() || dsttext.equals(getBaseDirectory()))) {
                    dstid = "root";
                }
                if (dstid == null || dstid.isEmpty()) {
                    return false;
                }
                // Builds the request items/{dstid}/children/{name}/content, which addresses the
                // child by its file name. A file with that name in the folder is created, or
                // replaced if it already exists.
                DriveItem mitem = graphClient.me().drive().items(dstid).children().byId(srcname).content().buildRequest().put(arrayOfByte);
                if (mitem != null) {
                    // Any returned item counts as success; no size is compared.
                    uploaded = true;
                    ErrorCodeHolder.reportErrorCode(0);
                }
            } finally {
                // Runs on every exit from the inner try, the early returns included.
                setAborted(false);
            }
        } catch (Exception e) {
            // Any Graph or runtime failure takes the backend offline, and the method returns
            // false.
            disconnect(mapp);
        }
        return uploaded;
    }

    @Override
    public boolean downloadFile(boolean notify, AppCompatActivity mapp, Handler mhandler, CacheManager.CancelSignal mtask, String remoteRecord, String remotePath, long fileSize, String localFile, boolean unusedFlag, boolean unusedOption) {
        ErrorCodeHolder.reportErrorCode(-1010);
        setAborted(false);
        // Each call first marks the cache as not valid and clears the local path, so a failed call
        // leaves no stale values behind.
        cacheValid = false;
        localPath = "";
        // The local target must parse as a FileRecord; its first segment is the path used to find
        // the file in the cached parent listing.
        FileRecord ftem = FileRecord.parse(localFile);
        if (ftem == null) {
            return false;
        }
        // a cached copy whose size differs from the listed size is discarded
        File fv = new File(localFile);
        if (fv.exists() && fv.isFile()) {
            try {
                // Example: the cached copy has 1000 bytes and the listing records an original size
                // of 1200. The copy is deleted, so the check below cannot reuse it.
                long fslen = fv.length();
                String dstpath = StorageHelper.trimPath(mapp, ftem.getFirstSegment());
                List<String> flist = loadFileList(mapp, AppUtils.getParentPath(dstpath));
                if (flist != null) {
                    int pos = indexOfFile(mapp, flist, dstpath);
                    if (pos >= 0) {
                        FileRecord frec1 = FileRecord.parse(flist.get(pos));
                        if (frec1 != null && fslen != frec1.getOriginalSize()) {
                            fv.delete();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        File flink = new File(localFile);
        long sentbytes = 0L;
        // A non-empty local file of exactly fileSize bytes is reused without any network call;
        // only its modification time is updated. With a fileSize of 0 this check never matches,
        // because the length must be above 0.
        if (flink.exists() && flink.isFile() && flink.length() > 0L && flink.length() == fileSize) {
            flink.setLastModified(System.currentTimeMillis());
            return true;
        }
        // Like the other operations, this throws UnsupportedOperationException when no sign-in has
        // stored a client.
        graphClient = requireGraphClient();
        if (graphClient == null) {
            return false;
        }
        ErrorCodeHolder.reportErrorCode(-1010);
        // The trimmed parent folder of the remote path is the key used to find that folder's
        // cached listing.
        String kpath = StorageHelper.trimPath(mapp, AppUtils.getParentPath(remotePath));
        // A remote path with this prefix is never fetched. cacheValid is set, and the result only
        // says whether Uri.parse accepts the string.
        if (remotePath.startsWith("a$a$a")) {
            cacheValid = true;
            try {
                Uri.parse(remotePath);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        // the content is written to a temporary file that replaces the target once complete
        String tempPath = localFile + "._$$_ez_down_$$_";
        boolean $bret = false;
        try {
            FileRecord frec0 = FileRecord.parse(remoteRecord);
            if (frec0 == null) {
                return false;
            }
            // The item id is looked up in this order: the record's subtitle, the alias registered
            // for the record, and then an entry in the parent listing whose first segment equals
            // remotePath ignoring case.
            String dgroup = frec0.getSubtitle();
            if (dgroup == null || dgroup.isEmpty()) {
                dgroup = getNameForPath(mapp, remoteRecord);
            }
            if (dgroup == null || dgroup.isEmpty()) {
                List<String> flist = loadFileList(mapp, kpath);
                if (flist == null) {
                    // With no cached listing, a remote listing is fetched. It also refreshes the
                    // cache and the aliases as a side effect.
                    flist = listRemoteDirectory(mapp, mhandler, mtask, remoteRecord);
                }
                if (flist == null) {
                    return false;
                }
                for (String pathname : flist) {
                    FileRecord frec1 = FileRecord.parse(pathname);
                    if (frec1 == null) {
                        continue;
                    }
                    if (!frec1.getFirstSegment().equalsIgnoreCase(remotePath)) {
                        continue;
                    }
                    dgroup = frec1.getSubtitle();
                    break;
                }
            }
            if (dgroup == null || dgroup.isEmpty()) {
                return false;
            }
            long mobjsize;
            try {
                // The size comes from a separate metadata request. It is used for progress
                // reporting and for the completeness test after the transfer; a failed request
                // returns false before any file is touched.
                mobjsize = graphClient.me().drive().items(dgroup).buildRequest().get().size;
            } catch (Exception e) {
                return false;
            }
            if (notify) {
                setCurrentUrl(remotePath);
                setFileSize(mobjsize);
                setDownloadedBytes(0L);
                AppUtils.sendFileMessageNow(mhandler, MessageCode.MSG_FILE_DOWN_START.getCode());
            }
            // Any existing target and temporary file are removed first, so a partial earlier
            // download cannot be mixed into this one.
            FileUtils.deleteFile(mapp, localFile);
            FileUtils.deleteFile(mapp, tempPath);
            // The try-with-resources closes both streams on every path, the early returns
            // included.
            try (InputStream inputStream = graphClient.me().drive().items(dgroup).content().buildRequest().get();
                 OutputStream outputStream = FileUtils.openOutputStream(mapp, tempPath)) {
                if (inputStream == null) {
                    return false;
                }
                if (outputStream == null) {
                    return false;
                }
                // Reads in 64 KiB chunks.
                byte[] arrayOfByte = new byte[65536];
                long lastProgress = 0L;
                // zerocount is never reset, so more than 10000 zero-length reads in total end the
                // loop. They are counted over the whole transfer, not in a row.
                int zerocount = 0;
                while (true) {
                    // The abort flag and the stop request are checked before every read. Returning
                    // false here makes the finally block delete both the target and the temporary
                    // file.
                    if (isAborted()) {
                        ErrorCodeHolder.reportErrorCode(-1011);
                        return false;
                    }
                    if (isStopRequested(mapp, this)) {
                        ErrorCodeHolder.reportErrorCode(-1011);
                        return false;
                    }
                    int read = inputStream.read(arrayOfByte);
                    if (read < 0) {
                        break;
                    }
                    if (read == 0) {
                        if (++zerocount > 10000) {
                            break;
                        }
                        continue;
                    }
                    outputStream.write(arrayOfByte, 0, read);
                    sentbytes += read;
                    if (notify) {
                        setDownloadedBytes(sentbytes);
                    }
                    // Sends a progress message once at least 32768 new bytes have arrived. With
                    // full 65536-byte reads, every read sends one; with 20000-byte reads, every
                    // second read does.
                    if ((sentbytes - lastProgress) >= 32768L) {
                        if (notify) {
                            AppUtils.sendFileMessageNow(mhandler, MessageCode.MSG_FILE_DOWN.getCode());
                        }
                        lastProgress = sentbytes;
                    }
                }
                outputStream.flush();
                // Success needs a reported size of at least 2 and at least that many bytes
                // received. Example: mobjsize 5000 and 5000 bytes read gives true; a drive item
                // smaller than 2 bytes is never counted as downloaded.
                $bret = mobjsize >= 2L && sentbytes >= mobjsize;
                if ($bret) {
                    // The temporary file replaces the target only after the size test passes.
                    FileUtils.deleteFile(mapp, localFile);
                    FileUtils.renameFile(mapp, tempPath, localFile);
                }
            }
            return $bret;
        } catch (IOException e) {
            $bret = false;
            return false;
        } catch (Exception e) {
            $bret = false;
            return false;
        } finally {
            setAborted(false);
            // On any failure, the target and the temporary file are both deleted. On success, only
            // the renamed target remains.
            if (!$bret) {
                try {
                    FileUtils.deleteFile(mapp, localFile);
                    FileUtils.deleteFile(mapp, tempPath);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public InputStream openInputStream(AppCompatActivity mapp, Handler mhandler, CacheManager.CancelSignal mtask, String srcRecord, String dpath) {
        // Resolves the item id the same way as downloadFile, but hands back the content stream
        // instead of writing a file. The caller owns the returned stream and must close it.
        ErrorCodeHolder.reportErrorCode(-1010);
        setAborted(false);
        cacheValid = false;
        localPath = "";
        // Throws UnsupportedOperationException when no client is stored.
        graphClient = requireGraphClient();
        if (graphClient == null) {
            return null;
        }
        ErrorCodeHolder.reportErrorCode(-1010);
        // The trimmed parent of dpath selects which cached listing is searched when neither the
        // subtitle nor an alias gives an id.
        String kagata = StorageHelper.trimPath(mapp, AppUtils.getParentPath(dpath));
        try {
            FileRecord frec0 = FileRecord.parse(srcRecord);
            if (frec0 == null) {
                return null;
            }
            String dgroup = frec0.getSubtitle();
            if (dgroup == null || dgroup.isEmpty()) {
                dgroup = getNameForPath(mapp, srcRecord);
            }
            if (dgroup == null || dgroup.isEmpty()) {
                List<String> flist = loadFileList(mapp, kagata);
                if (flist == null) {
                    flist = listRemoteDirectory(mapp, mhandler, mtask, srcRecord);
                }
                if (flist == null) {
                    return null;
                }
                for (String pathname : flist) {
                    FileRecord frec1 = FileRecord.parse(pathname);
                    if (frec1 == null) {
                        continue;
                    }
                    if (!frec1.getFirstSegment().equalsIgnoreCase(dpath)) {
                        continue;
                    }
                    dgroup = frec1.getSubtitle();
                    break;
                }
            }
            if (dgroup != null && !dgroup.isEmpty()) {
                // The resolved item id is stored in the inherited baseDir field before the content
                // request.
                baseDir = dgroup;
                InputStream inStream = graphClient.me().drive().items(dgroup).content().buildRequest().get();
                if (inStream == null) {
                    return null;
                }
                return inStream;
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public List<String> listRemoteDirectory(AppCompatActivity mapp, Handler mhandler, CacheManager.CancelSignal mtask, String srcdir) {
        // Lists the folder with the app's default set of file extensions as the filter.
        return listRemoteDirectoryFiltered(mapp, mhandler, mtask, srcdir, FileExtensions.getExtensions());
    }

    @Override
    public List<String> listRemoteDirectoryFiltered(AppCompatActivity mapp, Handler mhandler, CacheManager.CancelSignal mtask, String srcdir, String filter) {
        if (mapp == null) {
            return null;
        }
        graphClient = requireGraphClient();
        if (graphClient == null) {
            return null;
        }
        try {
            // The normalized filter applies only to files, further down; folders are always kept.
            String kagata = normalizeFilter(filter);
            ErrorCodeHolder.reportErrorCode(-1005);
            // writeLock stays 0 while the folder is being listed. It becomes 1 only after the list
            // has been saved, or -99 on any failure.
            waitForReadIdle();
            waitForWriteIdle();
            writeLock = 0;
            // srcdir may be a serialized FileRecord carrying the folder id in its subtitle, or a
            // plain path with no id.
            FileRecord frec0 = FileRecord.parse(srcdir);
            String dgroup;
            String dpath;
            if (frec0 != null) {
                dgroup = frec0.getSubtitle();
                dpath = frec0.getFirstSegment();
            } else {
                dgroup = "";
                dpath = srcdir;
            }
            String text = AppUtils.trimTrailingSlash(StorageHelper.trimPath(mapp, dpath));
            // The base directory always maps to the drive root, whatever the record carries.
            if (text.equals(getBaseDirectory())) {
                dgroup = "root";
            }
            // Fallback order for the folder id: the record's subtitle, then fetchRemoteUrl, then
            // the registered alias, then the folder's entry in its parent's cached listing, and
            // finally "root".
            if (dgroup == null || dgroup.isEmpty()) {
                dgroup = fetchRemoteUrl(mapp, text);
            }
            if (dgroup == null || dgroup.isEmpty()) {
                dgroup = getNameForPath(mapp, text);
            }
            if (dgroup == null || dgroup.isEmpty()) {
                List<String> parentList = loadFileList(mapp, AppUtils.getParentDirectory(StorageHelper.trimPath(mapp, dpath)));
                if (parentList != null) {
                    int pos = indexOfFile(mapp, parentList, dpath);
                    if (pos >= 0) {
                        FileRecord frec1 = FileRecord.parse(parentList.get(pos));
                        if (frec1 != null) {
                            dgroup = frec1.getSubtitle();
                        }
                    }
                }
            }
            // Example: "/base/Music" has no subtitle, no alias and no entry in the parent listing.
            // dgroup becomes "root", and the entries are then keyed under the base directory.
            if (dgroup == null || dgroup.isEmpty()) {
                dgroup = "root";
            }
            AppUtils.sendFileMessageNow(mhandler, MessageCode.MSG_WAIT_WORK.getCode());
            String folderPath = StorageHelper.trimPath(mapp, dpath);
            // When the id is "root", the entries are keyed under the base directory, so the drive
            // root always appears under the same local path.
            folderPath = AppUtils.trimTrailingSlash(dgroup.equals("root") ? getBaseDirectory() : folderPath);
            if (folderPath.contains("/")) {
                AppUtils.getParentPath(folderPath);
                AppUtils.getFileName(folderPath).startsWith("@");
            }
            List<FileRecord> flist = new ArrayList<>();
            List<DriveItem> $fl = new ArrayList<>();

            DriveItemCollectionPage mlist = null;
            try {
                // Asks for the children of the item in the client's default drive. A failure
                // leaves mlist null, and the method falls through to the failure path and returns
                // null.
                mlist = graphClient.drive().items(dgroup).children().buildRequest().get();
            } catch (Exception e) {
            }

            if (mlist != null) {
                // collect every page of the listing
                try {
                    // getNextPage gives null on the last page. A failed page request also ends the
                    // loop, and the items gathered so far are still listed.
                    do {
                        List<DriveItem> mitems = mlist.getCurrentPage();
                        if (mitems == null) {
                            break;
                        }
                        $fl.addAll(mitems);
                        DriveItemCollectionRequestBuilder mnext = mlist.getNextPage();
                        if (mnext == null) {
                            break;
                        }
                        mlist = null;
                        try {
                            mlist = mnext.buildRequest().get();
                        } catch (Exception e) {
                        }
                    } while (mlist != null);
                } catch (Exception e) {
                }
                try {
                    try {
                        // flushConfig runs before the aliases are registered, and saveConfig runs
                        // in the finally block, so it also runs when the loop throws.
                        flushConfig();
                        for (DriveItem mi : $fl) {
                            if (mi == null) {
                                continue;
                            }
                            try {
                                String $itemName = mi.name;
                                boolean isDir = mi.folder != null;
                                // Files whose names do not match the filter are dropped. Folders
                                // are always kept.
                                if (!isDir && kagata != null && !kagata.isEmpty()
                                        && !AppUtils.matchesExtension($itemName, kagata)) {
                                    continue;
                                }
                                long mfsize = 0L;
                                try {
                                    // size is a boxed Long, so a null value throws while unboxing;
                                    // the throw is caught and leaves the size at 0.
                                    mfsize = mi.size;
                                } catch (Exception e) {
                                }
                                // For an entry that points at an item shared from elsewhere, the
                                // size of that shared item replaces the entry's own size, or 0 if
                                // it has none.
                                RemoteItem remoteItem = mi.remoteItem;
                                if (remoteItem != null) {
                                    mfsize = 0L;
                                    try {
                                        mfsize = remoteItem.size;
                                    } catch (Exception e) {
                                    }
                                }
                                // entries that are neither folders nor files are treated as folders
                                if (!isDir && mi.file == null) {
                                    isDir = true;
                                }
                                // Entries with a negative size are left out of the listing.
                                if (mfsize < 0L) {
                                    continue;
                                }
                                // The path is the listed folder plus the item name, for example
                                // "/base/Docs" and "a.pdf".
                                String fpath = AppUtils.joinPath(folderPath, $itemName);
                                FileRecord frec = new FileRecord();
                                frec.setSegment(0, fpath);
                                frec.setFileSize(mfsize);
                                frec.setOriginalSize(mfsize);
                                frec.setDirectory(isDir);
                                // The subtitle holds the item's own id, which later operations use
                                // to address it. The extra field holds the id of the folder it was
                                // listed from.
                                frec.setSubtitle(mi.id);
                                frec.setExtra(dgroup);
                                // Each id-to-path pair is recorded so that later getNameForPath
                                // lookups can resolve the path without a listing.
                                registerAlias(mapp, fpath, mi.id);
                                try {
                                    long kombyte;
                                    OffsetDateTime modified;
                                    // java.time is only available from API 26 on. Below that, or
                                    // without a modification time, 0 is stored. Otherwise epoch
                                    // seconds become milliseconds, for example 1000 s becomes
                                    // 1000000 ms, and the same value is used as the creation time.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                            && (modified = mi.lastModifiedDateTime) != null) {
                                        kombyte = modified.toEpochSecond() * 1000L;
                                    } else {
                                        kombyte = 0L;
                                    }
                                    frec.setLastModified(kombyte);
                                    frec.setCreatedAt(kombyte);
                                } catch (Exception e) {
                                }
                                flist.add(frec);
                            } catch (Exception e) {
                            }
                        }
                        // The listed folder itself is registered with its id, so the next listing
                        // of this path can skip the fallback lookups.
                        registerAlias(mapp, folderPath, dgroup);
                    } catch (Exception e) {
                    }
                } finally {
                    saveConfig();
                }
                try {
                    ListBinder.sortListByMode(flist, SortMode.SORT == SortMode.SORT_NAME);
                } catch (Exception e) {
                }
                // Each record is serialized with one shared TsvWriter. The resulting strings are
                // both the return value and what saveList caches.
                List<String> result = new ArrayList<>();
                TsvWriter $resultData = new TsvWriter();
                for (FileRecord $hit : flist) {
                    result.add($hit.serialize($resultData));
                }
                // After a successful listing the cache key is recomputed, the list is saved and
                // the browser is reset to its first page. The last listed path is then stored
                // together with the folder id, so a later refresh can address the folder directly.
                writeLock = 1;
                updateRootPath(folderPath);
                saveList(mapp, folderPath, result);
                FileBrowser.getCache().setPageIndex(0);
                FileRecord ftem = new FileRecord();
                ftem.setSegment(0, FileBrowser.getCache().getLastPath());
                ftem.setSubtitle(dgroup);
                AppUtils.putBundleString(FileBrowser.getCache().getLastListData(), "file_list_path", ftem.toString());
                ErrorCodeHolder.reportErrorCode(0);
                return result;
            }
        } catch (Exception e) {
        }
        // On failure, only the bare path is stored, without a folder id, and null is returned.
        writeLock = -99;
        AppUtils.putBundleString(FileBrowser.getCache().getLastListData(), "file_list_path", FileBrowser.getCache().getLastPath());
        return null;
    }

    @Override
    public void applyProtocol(AppCompatActivity mapp, Protocol hostSettings) {
        // Adds nothing to the inherited behaviour.
        super.applyProtocol(mapp, hostSettings);
    }

    @Override
    public void setRootPath(AppCompatActivity mapp, String rootPath) {
        // The path is trimmed the same way as listed folders before the cache key is rebuilt.
        rootPath = StorageHelper.trimPath(mapp, rootPath);
        updateRootPath(rootPath);
    }

    /** The cache key of the folder listed last. */
    private String profileName = "";

    /** Microsoft's Graph client runs from Android 8 (API 26) on. */
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** The folder the drive's root is listed under. */
    public String getBaseDirectory() {
        // The default root path without its trailing slash, so it compares equal to the trimmed
        // folder paths used for uploads and listings.
        return AppUtils.trimTrailingSlash(getDefaultRootPath());
    }

    public void updateRootPath(String srcdir) {
        // The key is the profile id followed by the resolved storage path. It is rebuilt after
        // each successful listing and by setRootPath.
        profileName = getSettings().getProfileId() + resolveStoragePath(null, srcdir);
    }

    /**
     * Uses the same lock as updateGraphClient. It never returns null: an empty cache throws
     * UnsupportedOperationException, so callers' null checks are not what stops the work.
     */
    private synchronized GraphServiceClient requireGraphClient() {
        if (authCache.get() == null) {
            throw new UnsupportedOperationException("Unable to generate a new service object");
        }
        return (GraphServiceClient) authCache.get();
    }

    private IAccount findAccountByName(AppCompatActivity mapp, IAccount acc) {
        try {
            String findname = getSettings().getCloudAccount();
            // Returns acc unchanged when its username equals the stored login. Example: acc is
            // null; the method drops the Graph client and returns null.
            if (acc != null && findname != null && !findname.isEmpty()) {
                if (acc.getUsername().equals(findname)) {
                    return acc;
                }
                // The held account belongs to another user, so the client built for it is dropped
                // before the account list is searched.
                graphClient = null;
                authCache.set(null);
                IAccount log2 = null;
                if (!accountList.isEmpty()) {
                    for (Object obj : accountList) {
                        IAccount l = (IAccount) obj;
                        if (!findname.isEmpty() && findname.equals(l.getUsername())) {
                            log2 = l;
                            break;
                        }
                    }
                }
                if (log2 == null) {
                    graphClient = null;
                    authCache.set(null);
                }
                // The first account in the list whose username equals the stored login is
                // returned; the client stays cleared either way.
                return log2;
            }
            // Reached when no account was passed in or no login is stored: the client is cleared
            // and null is returned.
            graphClient = null;
            authCache.set(null);
        } catch (Exception e) {
        }
        return null;
    }

    private void onAccountsLoaded(AppCompatActivity mapp, List iAccounts) {
    }

    private void selectAccountSilently(AppCompatActivity mapp, IAccount actual) {
        // Goes through the full signInAccount path, which falls back to interactive sign-in when
        // no stored account matches.
        signInAccount(mapp, actual);
    }

    private void loadAccounts(final AppCompatActivity mapp) {
        // Loading runs asynchronously. accountList and account are only updated when the callback
        // arrives, so code that runs right after this call can still see the old list.
        if (accountApp == null) {
            return;
        }
        accountApp.getAccounts(new IPublicClientApplication.LoadAccountsCallback() {
            @Override
            public void onTaskCompleted(List<IAccount> iAccounts) {
                accountList = iAccounts;
                onAccountsLoaded(mapp, accountList);
                String findname = getSettings().getCloudAccount();
                if (!accountList.isEmpty()) {
                    // The loop does not stop at a match, so if several accounts match the stored
                    // login, the last one becomes account.
                    for (Object obj : accountList) {
                        IAccount log2 = (IAccount) obj;
                        if (findname != null && !findname.isEmpty() && findname.equals(log2.getUsername())) {
                            account = log2;
                        }
                    }
                }
            }

            @Override
            public void onError(MsalException exception) {
                logAuthError(exception);
            }
        });
    }

    private void reportException(Context mapp, Exception e) {
        // Shows the exception's localized message to the user; a null exception or a null message
        // shows nothing.
        if (e != null) {
            showMessage(mapp, e.getLocalizedMessage());
        }
    }

    private void showMessage(Context mapp, String msg) {
        if (msg == null) {
            return;
        }
        try {
            // Failures while showing the message are ignored.
            MessageDispatcher.showTextWithFlag(mapp, LogFilter.SYSTEM, msg, true);
        } catch (Exception e) {
        }
    }

    private void initAccountApp(final AppCompatActivity mapp, final Runnable onReady) {
        // onReady, when given, takes the place of the PREPARE_OK notification; connectAccount uses
        // it to continue with sign-in.
        if (accountApp != null) {
            if (onReady != null) {
                onReady.run();
            } else {
                readLock = 1;
                notifyState(ConnectResult.PREPARE_OK);
            }
            return;
        }
        try {
            // Starts with the first client configuration; createAccountApp moves on to the next
            // one each time creation fails.
            createAccountApp(mapp, getClientIdResources(mapp), 0, onReady);
        } catch (Exception e) {
        }
    }

    // tries the client configurations in order until one can be created
    private void createAccountApp(final AppCompatActivity mapp, final List<Integer> resIds, final int groupIndex, final Runnable onReady) {
        // This is checked again because an error callback can call this method again after another
        // call has already created the application.
        if (accountApp != null) {
            if (onReady != null) {
                onReady.run();
            } else {
                readLock = 1;
                notifyState(ConnectResult.PREPARE_OK);
            }
            return;
        }
        try {
            // An index outside the list ends the attempts with CONNECT_ERROR.
            if (resIds != null && groupIndex >= 0 && groupIndex < resIds.size()) {
                int resId = resIds.get(groupIndex);
                PublicClientApplication.createMultipleAccountPublicClientApplication(mapp.getApplicationContext(), resId, new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(IMultipleAccountPublicClientApplication application) {
                        accountApp = application;
                        // loadAccounts is asynchronous, so the list may still be empty when the
                        // next lines run.
                        loadAccounts(mapp);
                        String findname = getSettings().getCloudAccount();
                        if (findname != null && !findname.isEmpty()) {
                            // With null as the held account, findAccountByName clears the Graph
                            // client and returns null, so account is reset here whenever a login
                            // is stored.
                            account = findAccountByName(mapp, null);
                        }
                        if (onReady != null) {
                            onReady.run();
                        } else {
                            readLock = 1;
                            notifyState(ConnectResult.PREPARE_OK);
                        }
                    }

                    @Override
                    public void onError(MsalException e) {
                        // Tries the next configuration. Example with three configurations: a
                        // failure at index 2 has no next one, so it reports CONNECT_ERROR.
                        int nextIndex = groupIndex + 1;
                        if (nextIndex >= 0 && nextIndex < resIds.size()) {
                            createAccountApp(mapp, resIds, nextIndex, onReady);
                        } else {
                            logAuthError(e);
                            readLock = -99;
                            setOnline(false);
                            notifyState(ConnectResult.CONNECT_ERROR);
                        }
                    }
                });
            } else {
                readLock = -99;
                setOnline(false);
                notifyState(ConnectResult.CONNECT_ERROR);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the same three configurations in an order that depends on the build mode;
     * createAccountApp tries them front to back.
     */
    private List<Integer> getClientIdResources(AppCompatActivity mapp) {
        List<Integer> out = new ArrayList<>();
        AppMode mode = MyApp.app.getBuildType(mapp);
        if (mode == AppMode.DEBUG) {
            out.add(R.raw.auth_config_single_account_tenant3);
            out.add(R.raw.auth_config_single_account_tenant2);
            out.add(R.raw.auth_config_single_account_tenant);
        } else if (mode == AppMode.APK) {
            out.add(R.raw.auth_config_single_account_tenant2);
            out.add(R.raw.auth_config_single_account_tenant);
            out.add(R.raw.auth_config_single_account_tenant3);
        } else {
            out.add(R.raw.auth_config_single_account_tenant);
            out.add(R.raw.auth_config_single_account_tenant2);
            out.add(R.raw.auth_config_single_account_tenant3);
        }
        return out;
    }

    private void signInAccount(AppCompatActivity mapp, IAccount actual) {
        try {
            // Without an MSAL application, sign-in is impossible, so CONNECT_ERROR is reported at
            // once.
            if (accountApp == null) {
                readLock = -99;
                setOnline(false);
                notifyState(ConnectResult.CONNECT_ERROR);
                return;
            }
            try {
                // Whatever account was held is dropped, and it is replaced only by the one chosen
                // below.
                account = null;
                String findname = getSettings().getCloudAccount();
                if (findname != null && !findname.isEmpty()) {
                    // If the list has not been loaded yet, it is fetched synchronously through the
                    // application.
                    if (accountList == null || accountList.isEmpty()) {
                        accountList = accountApp.getAccounts();
                    }
                    // When no account is passed in, the account list is searched for the stored
                    // login.
                    if (actual == null) {
                        if (accountList == null || accountList.isEmpty()) {
                            accountList = accountApp.getAccounts();
                        }
                        if (accountList != null && !accountList.isEmpty()) {
                            for (Object obj : accountList) {
                                IAccount l = (IAccount) obj;
                                if (l.getUsername().equals(findname)) {
                                    actual = l;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // With no stored login, any passed account is ignored, which forces
                    // interactive sign-in.
                    actual = null;
                }
                this.account = actual;
                if (actual != null) {
                    acquireTokenSilently(mapp);
                } else {
                    // Marks the backend offline and drops the Graph client and the account before
                    // the interactive request starts.
                    isConnected(mapp);
                    this.account = null;
                    graphClient = null;
                    authCache.set(null);
                    signInInteractive(mapp);
                }
            } catch (Exception e) {
                String message = e.getMessage();
                // Only errors whose message contains "administrator" are shown to the user; every
                // other error only reports CONNECT_ERROR.
                if (message != null && message.contains("administrator")) {
                    reportException(mapp, e);
                }
                readLock = -99;
                setOnline(false);
                notifyState(ConnectResult.CONNECT_ERROR);
            }
        } catch (Exception e) {
            readLock = -99;
            setOnline(false);
            notifyState(ConnectResult.CONNECT_ERROR);
        }
    }

    private void connectAccount(final AppCompatActivity mapp, final IAccount actual) {
        try {
            // Without an application, it is created first, and sign-in continues from the onReady
            // callback instead of PREPARE_OK being reported.
            if (accountApp == null) {
                initAccountApp(mapp, new Runnable() {
                    @Override
                    public void run() {
                        selectAccountSilently(mapp, actual);
                    }
                });
            } else {
                signInAccount(mapp, actual);
            }
        } catch (Exception e) {
            readLock = -99;
            setOnline(false);
            notifyState(ConnectResult.CONNECT_ERROR);
        }
    }

    private void logAuthError(Exception e) {
    }

    public static boolean isOreoOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static String[] getScopes(IAccount mlogin) {
        // The account is ignored; every request uses the same scope list.
        return SCOPES;
    }

    private AuthenticationCallback createInteractiveCallback(final AppCompatActivity mapp) {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                // The account that signed in becomes the stored cloud account. The account list is
                // reloaded, and a Graph client is built before CONNECT_OK is sent.
                account = authenticationResult.getAccount();
                saveAccountInfo(mapp);
                loadAccounts(mapp);
                applyAuthResult(mapp, authenticationResult);
                readLock = 1;
                setOnline(true);
                notifyState(ConnectResult.CONNECT_OK);
            }

            @Override
            public void onError(MsalException exception) {
                logAuthError(exception);
                // A failed interactive sign-in takes the backend offline and reports
                // CONNECT_ERROR.
                readLock = -99;
                setOnline(false);
                notifyState(ConnectResult.CONNECT_ERROR);
            }

            // A cancelled sign-in changes no state and sends no notification.
            @Override
            public void onCancel() {
            }
        };
    }

    private SilentAuthenticationCallback createSilentCallback(final AppCompatActivity mapp) {
        return new SilentAuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                // The client is cleared first, so applyAuthResult always builds a new one with the
                // refreshed token.
                graphClient = null;
                authCache.set(null);
                applyAuthResult(mapp, authenticationResult);
                readLock = 1;
                setOnline(true);
                notifyState(ConnectResult.CONNECT_OK);
            }

            @Override
            public void onError(MsalException exception) {
                logAuthError(exception);
                // Only a MsalUiRequiredException that is neither a client nor a service exception
                // clears the client and the account. The next acquireTokenSilently then finds no
                // account and goes to interactive sign-in.
                if (!(exception instanceof MsalClientException) && !(exception instanceof MsalServiceException)
                        && exception instanceof MsalUiRequiredException) {
                    graphClient = null;
                    authCache.set(null);
                    account = null;
                }
                readLock = -99;
                setOnline(false);
                notifyState(ConnectResult.CONNECT_ERROR);
            }
        };
    }

    public void signInInteractive(AppCompatActivity mapp) {
        try {
            // Does nothing without an application. The result arrives through the interactive
            // callback, and exceptions thrown while starting the request are ignored.
            IPublicClientApplication pubAccount = accountApp;
            if (pubAccount == null) {
                return;
            }
            pubAccount.acquireToken(mapp, getScopes(account), createInteractiveCallback(mapp));
        } catch (Exception e) {
        }
    }

    /**
     * Always returns null; the token arrives later through the silent callback.
     */
    public IAuthenticationResult acquireTokenSilently(AppCompatActivity mapp) {
        try {
            if (accountApp == null) {
                return null;
            }
            IAccount actual = account;
            // With no account held, interactive sign-in starts instead of a silent attempt.
            if (actual == null) {
                signInInteractive(mapp);
                return null;
            }
            String username = getSettings().getCloudAccount();
            // With no stored login, connectAccount(null) ends in interactive sign-in.
            if (username == null || username.isEmpty()) {
                connectAccount(mapp, null);
                return null;
            }
            // Example: the held account is "a" but the stored login is "b". The account list is
            // searched for "b", and if it is missing the sign-in starts over through
            // connectAccount(null).
            if (!actual.getUsername().equals(username)) {
                actual = null;
                if (accountList != null && !accountList.isEmpty()) {
                    for (Object obj : accountList) {
                        IAccount l = (IAccount) obj;
                        if (l.getUsername().equals(username)) {
                            actual = l;
                            break;
                        }
                    }
                }
            }
            if (actual == null) {
                account = null;
                connectAccount(mapp, null);
                return null;
            }
            String mcur = "";
            try {
                // The silent request needs the account's authority. A missing one, or a failure
                // reading it, starts the sign-in over.
                mcur = actual.getAuthority();
            } catch (Exception e) {
                actual = null;
            }
            if (actual == null || mcur == null || mcur.isEmpty()) {
                account = null;
                connectAccount(mapp, null);
                return null;
            }
            accountApp.acquireTokenSilentAsync(getScopes(actual), actual, mcur, createSilentCallback(mapp));
        } catch (Exception e) {
            // Any exception while starting the silent request falls back to interactive sign-in.
            signInInteractive(mapp);
        }
        return null;
    }

    private void saveAccountInfo(Context context) {
        try {
            // This literal is only used as the username when no account is held.
            String username = "onebiz";
            IAccount current = account;
            if (current != null) {
                username = current.getUsername();
            }
            ConnectionProfile settings = getSettings();
            // The signed-in account is written to the current settings and also added as a
            // bookmark profile. DEVICE_UPDATE is sent on the inherited handler only when
            // addBookmark returns true.
            settings.setProtocol(Protocol.ONEDRIVE);
            getSettings().setCloudAccount(username);
            ConnectionProfile profile = new ConnectionProfile();
            profile.setProtocol(Protocol.ONEDRIVE);
            profile.setCloudAccount(username);
            if (MyApp.app.addBookmark(context, profile, true)) {
                AppUtils.sendFileMessageNow(handler, ConnectResult.DEVICE_UPDATE.getCode());
            }
        } catch (Exception e) {
        }
    }

    private void applyAuthResult(AppCompatActivity mapp, IAuthenticationResult authenticationResult) {
        try {
            // The client and the account are replaced before the new client is built. Because
            // graphClient is null when updateGraphClient runs from here, it always builds a new
            // client.
            authCache.set(null);
            graphClient = null;
            account = authenticationResult.getAccount();
            saveAccountInfo(mapp);
            updateGraphClient(mapp, authenticationResult);
        } catch (Exception e) {
        }
    }

    // builds a Graph client that authorizes with the token from the result, unless the current one still works
    private synchronized void updateGraphClient(AppCompatActivity mapp, final IAuthenticationResult authenticationResult) {
        try {
            authenticationResult.getAuthorizationHeader();
            IAccount username = authenticationResult.getAccount();
            String findname = getSettings().getCloudAccount();
            // The current client is kept only if it exists, the token's account matches the stored
            // login, and /me returns a non-empty display name.
            if (graphClient != null && !findname.isEmpty() && username.getUsername().equals(findname)) {
                User mme = graphClient.me().buildRequest().get();
                if (mme != null) {
                    if (mme.displayName != null && !mme.displayName.isEmpty()) {
                        return;
                    }
                }
            }
            // Every request gets the access token captured from this result; a new sign-in result
            // replaces the whole client. Below API 24, CompletableFuture is not available and null
            // is returned.
            IAuthenticationProvider authProvider = new IAuthenticationProvider() {
                @Override
                public CompletableFuture<String> getAuthorizationTokenAsync(URL requestUrl) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        return CompletableFuture.completedFuture(authenticationResult.getAccessToken());
                    }
                    return null;
                }
            };
            // The new client goes into both the field and authCache, which is where
            // requireGraphClient reads it.
            graphClient = GraphServiceClient.builder().authenticationProvider(authProvider).buildClient();
            authCache.set(graphClient);
        } catch (Exception e) {
            // A failed check or a failed build takes the backend offline and reports
            // CONNECT_ERROR.
            readLock = -99;
            setOnline(false);
            notifyState(ConnectResult.CONNECT_ERROR);
        }
    }

    @Override
    public boolean rename(AppCompatActivity mapp, Handler mhandler, CacheManager.CancelSignal mtask, String srcpath, String oldName, String newName) {
        try {
            waitForReadIdle();
            waitForWriteIdle();
            ErrorCodeHolder.reportErrorCode(-1000);
            // Inside the try, a missing client makes requireGraphClient throw, and the method
            // returns false.
            graphClient = requireGraphClient();
            if (graphClient == null) {
                return false;
            }
            ErrorCodeHolder.reportErrorCode(-1006);
            FileRecord frec0 = FileRecord.parse(srcpath);
            if (frec0 == null) {
                return false;
            }
            // The item must carry its id in the record's subtitle; without one, nothing is renamed
            // and false is returned.
            String dgroup = frec0.getSubtitle();
            if (dgroup != null && !dgroup.isEmpty()) {
                AppUtils.getFileName(resolveStoragePath(mapp, oldName));
                // Only the file-name part of the resolved new name is sent.
                String dstName = AppUtils.getFileName(resolveStoragePath(mapp, newName));
                writeLock = 0;
                DriveItem mitem = new DriveItem();
                mitem.id = dgroup;
                mitem.name = dstName;
                // Sends a PATCH that changes only the item's name.
                BaseItem mret = graphClient.me().drive().items(mitem.id).buildRequest().patch(mitem);
                if (mret == null) {
                    return false;
                }
                if (mret.name == null) {
                    return false;
                }
                // The comparison ignores case. Example: requesting "Report.TXT" when the server
                // returns "report.txt" still counts as success.
                if (!mret.name.equalsIgnoreCase(mitem.name)) {
                    return false;
                }
                // writeLock goes to 0 before the request and to 1 only on success; any failure
                // leaves it at 0.
                writeLock = 1;
                ErrorCodeHolder.reportErrorCode(0);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean deletePaths(AppCompatActivity mapp, Handler mhandler, CacheManager.CancelSignal mtask, List<String> folderPaths) {
        try {
            setAborted(false);
            // Clears the abort flag and the inherited flags before counting.
            resetFlags();
            ErrorCodeHolder.reportErrorCode(-1030);
            // Here the graphClient field is checked as it was last set; requireGraphClient is not
            // called.
            if (graphClient == null) {
                return false;
            }
            if (folderPaths != null && !folderPaths.isEmpty()) {
                ErrorCodeHolder.reportErrorCode(-1000);
                AppUtils.sendFileMessageNow(mhandler, MessageCode.MSG_FILE_DELETE_START.getCode());
                ErrorCodeHolder.reportErrorCode(-1030);
                for (String name : folderPaths) {
                    // Entries that do not parse as FileRecords are skipped and do not count.
                    if (FileRecord.parse(name) == null) {
                        continue;
                    }
                    try {
                        // Each entry is deleted one by one. Every success is recorded with
                        // addEntry, and an exception for one entry does not stop the others.
                        if (deleteFile(mapp, mhandler, mtask, name)) {
                            addEntry(name);
                        }
                    } catch (Exception e) {
                    }
                }
                // The result depends on the inherited queue count after the loop.
                if (getQueuedCount() > 0) {
                    ErrorCodeHolder.reportErrorCode(0);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean deleteFile(AppCompatActivity mapp, Handler mhandler, CacheManager.CancelSignal mtask, String source) {
        try {
            // Waits for reads and writes to finish before it acts, like rename does.
            waitForReadIdle();
            waitForWriteIdle();
            ErrorCodeHolder.reportErrorCode(-1000);
            graphClient = requireGraphClient();
            if (graphClient == null) {
                return false;
            }
            ErrorCodeHolder.reportErrorCode(-1030);
            FileRecord ftem = FileRecord.parse(source);
            if (ftem == null) {
                return false;
            }
            // Only the id in the record's subtitle is used. A record without one returns false and
            // sends no request.
            String dgroup = ftem.getSubtitle();
            if (dgroup != null && !dgroup.isEmpty()) {
                // writeLock is 0 during the request and 1 after it. A failed DELETE leaves it at 0
                // and returns false.
                writeLock = 0;
                graphClient.me().drive().items(dgroup).buildRequest().delete();
                writeLock = 1;
                ErrorCodeHolder.reportErrorCode(0);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
