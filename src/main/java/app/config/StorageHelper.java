/*
 * Keeps one static picture of the device's storage and converts paths between its forms. It tracks
 * the internal root, removable SD and USB roots, and the folder that holds connection sites. The
 * forms are real file paths, wrapped volume keys such as "_$(#SD)$_/dir", readable "#SD/dir"
 * aliases, display labels and external-storage document URIs. initialize fills the roots, prefixes
 * and path/key tables in a fixed order, and many public converters first call isReady and run
 * ensureInitialized when it reports false. Removable volumes come from StorageManager through
 * reflection, with the output of the mount command as a fallback; USB volumes come from the USB
 * device list plus ExternalVolumes.getAllMounts. A saved table of volume path to "name,volumeId"
 * lets keys of volumes seen earlier still resolve, and a separate group turns picker and
 * share-intent URIs into file paths by trying several providers in turn.
 */
package app.config;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.cachesize.ThumbCache;
import app.files.FileRecord;
import app.files.FileType;
import app.text.AttributeMap;
import app.text.FileStore;
import app.text.StringList;
import app.text.TextBuffer;
import textutil.TextUtils2;

import com.alvario.easyview.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members, so it is used through its static methods and is not instantiated
 * here.
 */
public abstract class StorageHelper {

	/**
	 * Site profiles keyed by site name; getSiteAt and getSiteByName parse its values with
	 * ConnectionProfile.parse, and registerVolumeTable maps each site folder under ftpRoot to a
	 * wrapped key.
	 */
	protected static final FileStore internalVolumes = new FileStore();
	
	// alias key -> real path, and the reverse
	protected static final FileStore keyToPath = new FileStore();
	/**
	 * For volumes the keys are plain, e.g. "#USB_1A2B-3C4D/"; for sites they are wrapped.
	 * registerAllVolumes fills both maps and the reset branch of isReady clears both.
	 */
	protected static final FileStore pathToKey = new FileStore();
	
	/**
	 * Removable SD roots found by scanVolumes, each with a trailing slash; registerAllVolumes
	 * makes the first one extSdRoot when the current root is not in the list.
	 */
	protected static final StringList extSdPaths = new StringList();
	                        
	/**
	 * USB volume roots with trailing slashes, rebuilt by refreshUsbPaths; usbRoot is normally the
	 * first entry.
	 */
	protected static final StringList usbPaths = new StringList();
	
	/**
	 * Plain USB keys built in registerAllVolumes; the encoded list holds their wrapped forms and
	 * also receives the wrapped keys of SD volumes.
	 */
	protected static final StringList usbKeys = new StringList();
	protected static final StringList encodedUsbKeys = new StringList();
	
	// volume path -> "name,volumeId"
	protected static final FileStore volumeTable = new FileStore();
	
	/**
	 * Primary storage root with a trailing slash, or "" before initialisation and after the reset
	 * in isReady.
	 */
	public static String internalRoot = "";
	 
	/**
	 * First removable SD root, "" when none; the availability checks and alias builders also treat
	 * a root starting with the invalid marker as absent.
	 */
	public static String extSdRoot  = "";
	
	public static String usbRoot    = "";
	
	/**
	 * Folder that holds site data, taken from ThumbCache for the FTP protocol; stripRoot removes
	 * it so site paths become relative names like "mysite/dir".
	 */
	public static String ftpRoot    = "";
	
	/**
	 * ready is raised by initialize; the three *Init flags record that a root was already looked
	 * up, so later lookups return cached values instead of rescanning.
	 */
	public static boolean ready        = false;
	public static boolean internalInit = false;
	public static boolean extSdInit    = false;
	public static boolean usbInit      = false;
	
	/**
	 * Number of attached USB devices whose first interface is mass storage; reused without
	 * recounting once usbInit is set.
	 */
	public static int usbDeviceCount = 0;
	/**
	 * Wrapped prefixes like "_$(#SD)$_/" that toKeyPath puts in place of each root and resolvePath
	 * replaces back.
	 */
	public static String internalPrefix = "";
	public static String extSdPrefix    = "";
	public static String usbPrefix      = "";
	
	/**
	 * Marker forms built by formatVolumeMarker, which resolvePath also accepts as volume prefixes.
	 */
	public static String internalEncPrefix = "";
	public static String extSdEncPrefix    = "";
	/**
	 * Keys carrying the fixed id "FFFF-FFFF", e.g. "_$(#EXT_SD_FFFF-FFFF)$_/", set at the start of
	 * initialize.
	 */
	public static String extSdKey = "";
	public static String usbKey   = "";
	/**
	 * Folder getSecondaryStoragePath falls back to when a relative site path is its own parent;
	 * empty means the internal root is used.
	 */
	public static String defaultSdPath = "";
	
	public static String lastPath = "";
	public static String tempPath = "";
	
	/**
	 * Cached app files folder with a trailing slash; see getAppFilesDirCached.
	 */
	protected static String appFilesDir = "";
	/**
	 * Set by ensureVolumeKeys so the device list file is read once; the reset in isReady clears it
	 * so the next initialisation reads it again.
	 */
	private static boolean keysLoaded = false;

	/**
	 * Time of the last volume scan in milliseconds; scanVolumes uses it to skip repeat scans
	 * within one second.
	 */
	private static long lastScanTime = 0L;

	
	
	/**
	 * Roots starting with "/(invalid_" mark volumes to be treated as missing; a null path throws
	 * here.
	 */
	public static boolean isValidVolume(String path) {
		return !path.startsWith("/("+"invalid_");
	}
	
	public static boolean hasExtSd() {
		return extSdRoot!=null && !extSdRoot.isEmpty();
	}
	
	
	/**
	 * Returns the cached SD list once extSdInit is set. Otherwise it scans, replaces extSdPaths
	 * with the result and hands back a separate ArrayList; on any failure the previous contents
	 * are returned.
	 */
	private static List getExtSdPathsList(Context ctx) {
		if(extSdInit) return extSdPaths.toList();
		if(ctx == null) return extSdPaths.toList();
		try  {
			List paths = scanVolumes(ctx);
			
			extSdPaths.clear();
			extSdPaths.addAll(paths);
			
			return new ArrayList(paths);
		}catch(Exception e) {
			return extSdPaths.toList();
		}
	}
	
	
	public static StringList getExtSdPaths() {
		return extSdPaths;
	}
	
	
	public static StringList getUsbPaths() {
		return usbPaths;
	}
	
	
	/**
	 * initInternalRoot runs first because refreshUsbPaths compares each mount with internalRoot.
	 * usbPaths is emptied before the refresh, so an error part way leaves only what was added so
	 * far.
	 */
	public static List getUsbPathsList(Context ctx) {
		if(usbInit) return usbPaths.toList();
		if(ctx == null) return usbPaths.toList();
		try  {
			initInternalRoot(ctx);
			usbPaths.clear();
			
			refreshUsbPaths(ctx);
			
			return usbPaths.toList();
		}catch(Exception e) {
			return usbPaths.toList();
		}
	}
	
	
	/**
	 * Counts devices by their first interface only. A device without interfaces throws from
	 * getInterface(0) and is skipped by the inner catch; a missing USB service ends in the outer
	 * catch with 0.
	 */
	public static int countUsbDevices(Context context) {
		if(usbInit) return usbDeviceCount;
		if(context==null) return 0;
		try {
			usbDeviceCount = 0;
			final UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
			Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
			
			while (deviceIterator.hasNext()) {
				final UsbDevice usbDevice = deviceIterator.next();
				try {
					UsbInterface us = usbDevice.getInterface(0);
					if (us==null)continue;
					if (us.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
						
						usbDeviceCount++;
					}
				} catch (Exception e) {}
			} 
			
			return usbDeviceCount;
			
		}catch(Exception e) {
			return 0;
		}
	}
	
	
	/**
	 * Looks only at the cached extSdRoot; the context is not used, so this never triggers a scan.
	 */
	public static boolean isExtSdAvailable(Context ctx)
	{
		if(extSdRoot.isEmpty()) return false;
		if(!isValidVolume(extSdRoot)) return false;
		
		return true;
	}
	
	
	/**
	 * Needs at least one mass-storage device from countUsbDevices (the cached count once usbInit
	 * is set) as well as a non-empty, valid usbRoot.
	 */
	public static boolean isUsbAvailable(Context ctx) {
		if(countUsbDevices(ctx) <= 0) return false;
		if(usbRoot.isEmpty()) return false;
		if(!isValidVolume(usbRoot)) return false;
		
		return true;
	}
	
	
	public static FileStore getInternalVolumes() {
		return internalVolumes;
	}
	
	
	public static String getExtSdRoot() {
	    
	   return extSdRoot;
	}
	
	
	/**
	 * Same root choice as initInternalRoot without touching the init flags or prefixes: the
	 * mounted primary external storage, else the system root folder, with a trailing slash.
	 */
	public static String detectInternalRoot() {
	    
	    try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				internalRoot = Environment.getExternalStorageDirectory().getAbsolutePath(); 
			} else {
				internalRoot = Environment.getRootDirectory().getAbsolutePath();
			}
			
			return internalRoot = AppUtils.withTrailingSlash(internalRoot);
			
	    }catch(Exception e) {
			return internalRoot;
		}			
	}
	
	
	
	/**
	 * Saves the device list file only when registerVolumeEntry really added an entry, so
	 * registering a known path again writes nothing.
	 */
	public static void registerVolumeKey(Context ctx, String VolumePath, String volumeName)
	{
		if( registerVolumeEntry(ctx, VolumePath, volumeName) ) {
			saveUsbState(ctx);
		}			
	}
	
	
	/**
	 * Adds "path/" -> "name,volumeId" only when the path has no entry yet and getVolumeIdOfPath
	 * finds an id. For example "/storage/1A2B-3C4D" with name "#USB" is stored under key
	 * "/storage/1A2B-3C4D/" with value "#USB,1A2B-3C4D" when that id is found. The table is loaded
	 * first so a saved entry is not added twice.
	 */
	public static boolean registerVolumeEntry(Context ctx, String volumePath, String volumeName)
	{
		if(volumePath != null && !volumePath.isEmpty()) {
			ensureVolumeKeys(ctx);
			String path = AppUtils.withTrailingSlash(volumePath);
			AttributeMap table = volumeTable;
			if(table.get(path).isEmpty()) {
				String volumeId = getVolumeIdOfPath(ctx, path);
				if(!volumeId.isEmpty()) {
					table.put(path, volumeName + "," + volumeId);
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Rebuilds the alias tables from the current lists. Site folders come first, then each USB and
	 * SD root with a key built from the toVolumeId of its upper-cased path, e.g.
	 * "#USB_1A2B-3C4D/". usbRoot and extSdRoot are moved to the first list entry when they are not
	 * in their list.
	 */
	public static void registerAllVolumes(Context ctx) { 
		ensureFtpRoot(ctx);
		registerVolumeTable(internalVolumes);
		
		if(!usbPaths.isEmpty()) {
			List list = usbPaths.toList();
			if(!list.isEmpty() && !list.contains(usbRoot))
				usbRoot = (String)list.get(0);
			for(String s : (List<String>) list) {
				String key = "#USB_" + toVolumeId(s.toUpperCase()) + "/";
				if(!usbKeys.contains(key)) usbKeys.add(key);
				
				String encKey = wrapVolumeKey(key);
				if(!encodedUsbKeys.contains(encKey)) encodedUsbKeys.add(encKey);
				
				pathToKey.put(s, key);
				keyToPath.put(key, s);
			}
		}
		
		if(!extSdPaths.isEmpty()) {
			List list = extSdPaths.toList();
			if(!list.isEmpty() && !list.contains(extSdRoot))
				extSdRoot = (String)list.get(0);
			for(String s : (List<String>) list) {
				String key = "#EXT_SD_" + toVolumeId(s.toUpperCase()) + "/";
				
				String encKey = wrapVolumeKey(key);
				if(!encodedUsbKeys.contains(encKey)) encodedUsbKeys.add(encKey);
				

				pathToKey.put(s, key);
				keyToPath.put(key, s);	
			}
		}
	}
	
	
	/**
	 * The loop bound comes from table, but names come from getSiteNameAt, which reads
	 * internalVolumes; the only caller passes that same table. A site "mysite" maps
	 * ftpRoot+"mysite/" to "_$(#mysite)$_/".
	 */
	private static void registerVolumeTable(AttributeMap table) {
		if(table == null) return;
		
		for(int i=0;i<table.size();i++) {
			String name = getSiteNameAt(i);
			String path = ftpRoot + name + "/";
			String key = wrapVolumeKey("#" + name + "/");
			pathToKey.put(path, key);
			keyToPath.put(key, path);
		}
	}
	

	/**
	 * When ready is down or the internal root is missing, it wipes every root, prefix, init flag
	 * and both alias maps and reports false, which makes callers run ensureInitialized. Otherwise
	 * it reports true only when every part of the state is filled in.
	 */
	public static boolean isReady() {
		if(!internalInit || internalRoot.isEmpty()) ready = false;
		if(! ready) {
			internalInit = false;
			extSdInit    = false;
			usbInit      = false;
			keysLoaded   = false;
			
			internalRoot = "";
			extSdRoot    = "";
			usbRoot      = "";
			internalPrefix = "";
			extSdPrefix   = "";
			usbPrefix     = "";
			
			keyToPath.clear();
			pathToKey.clear();
			return false;
		}
		
		if(!extSdInit) return false;
		if(!usbInit)   return false;
		if(ftpRoot.isEmpty())       return false;
		if(internalRoot.isEmpty())  return false;
		if(internalPrefix.isEmpty()) return false;
		if(internalEncPrefix.isEmpty()) return false;
		
		return true;
	}
	
	
	public static void resetReadyFlag() {
		ready = false;
	}
	
	
	
	/**
	 * With reset false, a ready state returns at once. ready is raised before the steps so the
	 * next isReady call does not wipe what they build. Roots must be found before updatePrefixes,
	 * which builds the SD and USB prefixes from their volume ids, and registerAllVolumes comes
	 * last because it reads the filled path lists. Errors are swallowed, leaving whatever was set
	 * so far.
	 */
	public static void initialize(Context ctx, boolean reset) {
		try {
			if(reset) resetReadyFlag();
			if( isReady()) return;
			ready = true;
			
			extSdKey = wrapVolumeKeyWithId("#EXT_SD","FFFF-FFFF");
			usbKey = wrapVolumeKeyWithId("#USB", "FFFF-FFFF");
		
			ensureVolumeKeys(ctx);
			
			resetInternal(ctx);
			resetExtSdState(ctx);
			loadUsbState(ctx);
			
			internalInit = true;
			extSdInit    = true;
			usbInit      = true;
			
			updatePrefixes(ctx,true);
			registerAllVolumes(ctx);
			
		}catch(Exception e) {
		}
	}	
	
	
	public static void ensureInitialized(Context ctx) {
		initialize(ctx, false);
	}
	
	
	/**
	 * Clears the flag and root first, since initInternalRoot returns the cached root whenever both
	 * are set.
	 */
	private static void resetInternal(Context ctx) {
		internalInit = false;
		internalRoot = "";
		initInternalRoot(ctx);
	}
	
	
	/**
	 * Clearing extSdInit lets initExtSdRoot scan again instead of returning the old root.
	 */
	private static void resetExtSdState(Context ctx) {
		extSdInit = false;
		extSdRoot = "";
		initExtSdRoot(ctx);
	}
	
	
	private static void loadUsbState(Context ctx) {
		
		getUsbPathsList(ctx);
	}
	
	
	/**
	 * Scans through findFirstExtSd on first use, then registers the root in the device table under
	 * "#EXT_SD". The prefix built here has no id; updatePrefixes adds one later.
	 */
	public static String initExtSdRoot(Context ctx) {
		if(extSdInit) return extSdRoot;
		if(ctx == null) return "";
		try {
			extSdRoot  = findFirstExtSd(ctx);
			extSdInit  = true;
			
			extSdPrefix = wrapVolumeKey("#EXT_SD");
			extSdEncPrefix = formatVolumeMarker("#EXT_SD");
			
			registerVolumeKey(ctx, extSdRoot,"#EXT_SD");
			
			return extSdRoot;
		}catch(Exception e) {
			return "";
		}
	}
	
	
	/**
	 * Keeps an existing usbRoot, else takes the first USB path. usbInit is set even when no root
	 * is found, so later calls return the cached value without rescanning.
	 */
	public static String initUsbRoot(Context ctx) {
		if(usbInit) return usbRoot;
		if(ctx == null) return "";
		try {
			usbRoot = findFirstUsb(ctx);
			usbInit = true;
			
			usbPrefix = wrapVolumeKey("#USB");
			
			registerVolumeKey(ctx, usbRoot, "#USB");
			
			return usbRoot;
		}catch(Exception e) {
			return "";
		}
	}
	
	
	
	/**
	 * Reuses the cached root only when both the flag and the value are set. Otherwise it picks the
	 * mounted primary external storage or, when not mounted, the system root folder. ftpRoot and
	 * the SD prefix and marker are filled in along the way; on an exception the partly updated
	 * root is returned.
	 */
	private static String initInternalRoot(Context ctx)
	{
		if(internalInit && internalRoot != null && !internalRoot.isEmpty()) {
			ensureFtpRoot(ctx);
			return internalRoot;
		}

		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				internalRoot = Environment.getExternalStorageDirectory().getAbsolutePath(); 
			} else {
				internalRoot = Environment.getRootDirectory().getAbsolutePath();
			}
			
			internalRoot = AppUtils.withTrailingSlash(internalRoot);
			internalInit = true;
			
			ensureFtpRoot(ctx);
			
			internalPrefix = wrapVolumeKey("#SD");
			
			internalEncPrefix = formatVolumeMarker("#SD");
			
			return internalRoot;
			
		}catch(Exception e) {
			return internalRoot;
		}	
	}
	
	
	public static String getInternalRootPath(Context ctx) {
		return initInternalRoot(ctx);
	}
	
	
	private static void refreshPrefixes(Context ctx) {
		updatePrefixes(ctx, false);
	}
	
	
	/**
	 * With isReset every prefix is rebuilt; otherwise only empty ones are. SD and USB prefixes
	 * carry their root's volume id, e.g. "_$(#EXT_SD_1A2B-3C4D)$_/". The plain "_$(#EXT_SD)$_/"
	 * form is used while no root is set or no id is found.
	 */
	private static void updatePrefixes(Context ctx, boolean isReset)
	{
		try {
			
			if(isReset || internalPrefix.isEmpty() ) {
				internalPrefix = wrapVolumeKey("#SD");
			}
			
			if(isReset || extSdPrefix.isEmpty() ) {
				
				if(extSdRoot.isEmpty()) {
					extSdPrefix = wrapVolumeKey("#EXT_SD");
				}else {
					extSdPrefix = wrapVolumeKeyWithId("#EXT_SD", getVolumeIdOfPath( ctx,extSdRoot));
				}
			}
			
			if(isReset || usbPrefix.isEmpty() ) {
				if(usbRoot.isEmpty()) {
					usbPrefix = wrapVolumeKey("#USB");
				}else {
					usbPrefix = wrapVolumeKeyWithId("#USB", getVolumeIdOfPath(ctx,usbRoot));
				}
			}
			
			if(isReset || internalEncPrefix.isEmpty() ) {
				internalEncPrefix = formatVolumeMarker("#SD");
			}
			
			if(isReset || extSdEncPrefix.isEmpty() ) {
				extSdEncPrefix = formatVolumeMarker("#EXT_SD");
			}
			
		}catch(Exception e) {}
		
	}
	
	
	
	
	/**
	 * Returns the cached list once extSdInit is set, and within one second of the last scan reuses
	 * extSdPaths when it has entries. The scanned list is filtered from its end, so removals do
	 * not shift entries still to be visited. extSdInit is set afterwards even when filtering
	 * fails.
	 */
	private static List scanVolumes(Context ctx) {
		if(extSdInit) return extSdPaths.toList();
		
		initInternalRoot(ctx);
		
		// avoid rescanning within one second
		if(lastScanTime>0L && (System.currentTimeMillis() - lastScanTime) < 1000L) {
			if(extSdPaths != null && !extSdPaths.isEmpty()) return extSdPaths.toList();
		}
		
		lastScanTime = System.currentTimeMillis();
		
		List list = scanMountedVolumes(ctx);
		
		if(list == null) return extSdPaths.toList();
		
		try {

			// With internalRoot "/storage/emulated/0/" this is "/0/", so any other mount whose
			// last folder is "0" is dropped below as another view of the internal storage.
			String emulated = "/" + AppUtils.getFileName(AppUtils.trimTrailingSlash(internalRoot)) + "/";
			for(int i=list.size()-1; i>=0; --i){
				String path = (String)list.get(i);
				// Parent mount points such as "/storage/" hold volumes rather than being one, so
				// they are removed.
				if(path.equals("/")||path.equals("/storage/")||path.equals("/emulated/")){
					list.remove(i);
				} else {
					String fullPath = AppUtils.withTrailingSlash(path);
					if(fullPath.equals(internalRoot)) {
						list.remove(i);
						continue;
					}
					
					path = "/" + AppUtils.getFileName(AppUtils.trimTrailingSlash(fullPath)) + "/";
					if(path.equals(emulated)) list.remove(i);
				}
			}
			
		}catch(Exception e) {}
		
		extSdInit = true;
		
		return list;
	}
	
	
	/**
	 * Caps the chunks read from the mount output, the matching lines and the path tokens taken
	 * from them.
	 */
	private static final int MAX_MOUNT_LINES = 2048;

	// parses the output of the "mount" command for removable volumes
	private static void readMountOutput(Context ctx, String normalizedRoot, List outputVolumes) {
		// Collects volume roots from the mount command into outputVolumes, with trailing slashes
		// and without duplicates. From Android O on, the wait is bounded to 50 ms, so a slow
		// command may give a partial or empty listing; earlier versions wait for the process to
		// end. A failure to start or read leaves the list as it was.
		StringBuilder procout;
		InputStream input;
		try {
			procout = new StringBuilder();
			Process p = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				p.waitFor(50L, TimeUnit.MILLISECONDS);
			} else
				p.waitFor();
			
			input = p.getInputStream();
			if(input == null) return;
		} catch(Exception e) {
			return;
		}

		// Reads at most MAX_MOUNT_LINES chunks of 1024 bytes, about 2 MiB, and stops at end of
		// stream.
		try(final InputStream is = input) {
			byte[] buffer = new byte[1024];
			
			int loopCount = 0;
			
			do {
				int size = is.read(buffer);
				if(size == -1) break;
				if(size > 0)
					procout.append(new String(buffer,0, size));
			} while (++loopCount < MAX_MOUNT_LINES);
		} catch(Exception e) {}
		
		try {
			String procOut = procout.toString();
			if(procOut.trim().isEmpty()) return;
			
			String[] mountOutput = procOut.split("\\n");
			int lineLimit = 0, tokenLimit = 0;
			for(String line : mountOutput) {
				if(line==null || line.isEmpty()) continue;
				
				String low = line.toLowerCase(Locale.US);
				// Lines about asec containers or emulated storage are never taken as volume roots.
				if(low.contains("asec") || low.contains("/emulated/")) continue;
				
				
				// A line is kept when it matches the media_rw/storage/sdcardfs/rw pattern or
				// mentions one of the three storage folders.
				if(!line.matches("(?i).*media_rw.*(storage).*(sdcardfs).*rw.*")) {
					if(!line.contains("/media_rw/") && !line.contains("/storage/") && !line.contains("/sdcard/")) continue;
				}
				
				if(++lineLimit >= MAX_MOUNT_LINES) return;
				
				
				// Each space-separated token is checked as a candidate. An absolute path needs at
				// least two slashes, so "/storage" (one slash) is rejected and
				// "/storage/1A2B-3C4D" (two) passes.
				String[] pp = line.split(" ");
				
				RequestLoop:
				for(String s: pp) {
					if(s==null || s.isEmpty()) continue;
					String ls = s.toLowerCase(Locale.US);
					if(ls.contains("vold")) continue;
					
					if(s.startsWith("/") && !s.equals("/")&& !s.contains("/emulated") && !s.startsWith("/data")&& !s.startsWith("/dev")
					   && (countChar(s, '/') > 1)) {
						
						if(ls.contains("/mnt/")) {
							if(!s.contains("/media_rw/") && !s.contains("/storage/") && !s.contains("/sdcard/")) continue;
						}
						
						if(++tokenLimit >= MAX_MOUNT_LINES) break;
						
						// Skips the internal root and, when StorageManager already gave a
						// removable root, any token with the same volume id.
						if(!internalRoot.isEmpty() && internalRoot.equalsIgnoreCase(s)) continue;
						if(!normalizedRoot.isEmpty()  && sameVolumeId(normalizedRoot, s)) continue;
						
						// A last segment containing '-' looks like a volume id. If that id was
						// collected before under /mnt/, the earlier entry is removed and this
						// token is added in its place; under any other folder, this token is
						// skipped. So "/mnt/media_rw/1A2B-3C4D" followed by "/storage/1A2B-3C4D"
						// leaves only "/storage/1A2B-3C4D/".
						String fileName = AppUtils.getFileName(s);
						if(fileName.contains("-")) {
							for(int k=outputVolumes.size()-1;k>=0;k--) {
								String s3 = (String)outputVolumes.get(k);
								 s3 = AppUtils.trimTrailingSlash(s3);
								if(!fileName.equalsIgnoreCase(AppUtils.getFileName(s3)))
									continue;
								
								if(s3.contains("/mnt/")) {
									outputVolumes.remove(k);
									break;
								}
								
								continue RequestLoop;
							}					
						}
						
						
						// Roots ending in a self, cnas or emulated folder are left out.
						String mdest = AppUtils.withTrailingSlash(s);
						if(mdest.toLowerCase().endsWith("/self/")
						   || mdest.toLowerCase().endsWith("/cnas/")
						  || mdest.toLowerCase().endsWith("/emulated/")
						  )
							continue;
						
						if(!outputVolumes.contains( mdest) )
							outputVolumes.add( mdest);
					    
					}
				}
				
			}
		} catch(Exception e) {
			 
	    }
	}
	
	
	/**
	 * False when either path lacks an id; ids compare case-insensitively.
	 */
	private static boolean sameVolumeId(String str1, String str2)
	{
		String s = getVolumeIdFrom(str1);
		if(s.isEmpty()) return false;
		
		String s2 = getVolumeIdFrom(str2);
		if(s2.isEmpty()) return false;
		
		return s.equalsIgnoreCase(s2);
	}

	
	/**
	 * The id is the last segment, kept only when it contains '-': "/storage/1A2B-3C4D/" gives
	 * "1A2B-3C4D", while "/storage/sdcard1/" gives "".
	 */
	private static String getVolumeIdFrom(String volumePath) {
		if(volumePath==null || volumePath.isEmpty()) return "";
		
		String id = AppUtils.getFileName(AppUtils.trimTrailingSlash(volumePath));
		if(!id.contains("-")) return "";
		return id;
	}
	
		
	
	
    
	/**
	 * Asks StorageManager for its volumes through reflection, using getDirectory from Android Q on
	 * and getPath before. The first volume whose isRemovable returns true is added to
	 * outputVolumes with a trailing slash and returned. Failed reflection or no removable volume
	 * gives "", and a volume whose calls fail is skipped.
	 */
	private static String findStorageVolumePath(Context ctx, List outputVolumes) {

		StorageManager sm = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
		
		Method getPath;
		Method isRemovable;
		Object result;

		try{
			
			AppUtils.withTrailingSlash(internalRoot);
				
			Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = sm.getClass().getMethod("getVolumeList");
			

			getPath = null;
			try{
				 if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					 getPath = volumeClass.getMethod("getDirectory");
				 else
					 getPath = volumeClass.getMethod("getPath");
			} catch (Exception e){
			}
			if(getPath == null) return "";
			
			isRemovable = volumeClass.getMethod("isRemovable");
			result = getVolumeList.invoke(sm);

			if(result==null) return "";
		} catch (Exception e) {
			return "";
		}
			
		for (int i = 0, length= Array.getLength(result); i < length; i++) {
			try {
			
				Object device = Array.get(result, i);
				
				if(device==null) continue;
				
				
				Object fileObj = getPath.invoke(device);

				if(fileObj==null) continue;
				
				// getDirectory returns a File and getPath a String, so both result types are
				// handled.
				String path = (fileObj instanceof File) ? ((File)fileObj).getPath() : fileObj.toString();


				try {
					boolean bln = (Boolean)isRemovable.invoke(device);
				
					if (bln ) {
						
						path = AppUtils.withTrailingSlash(path);
						if(!outputVolumes.contains(path))
							outputVolumes.add(path);
			
						return path;
						
					}
				}catch(NullPointerException e) {}
			} catch (Exception e) {
			}
		}

		return "";
	}
	
	
	/**
	 * The first scanned SD root, or "" when the scan finds none or fails.
	 */
	private static String findFirstExtSd(Context ctx) {

		if(ctx==null) return "";
		try {
			List paths = getExtSdPathsList(ctx);
			if(paths.isEmpty()) return "";
	
			return (String)paths.get(0);
				
		} catch (Exception e) {
		}
		
		return "";
	}
	
	
	/**
	 * Keeps an existing usbRoot. Otherwise usbRoot is emptied when no mass-storage device is
	 * attached or no USB mount is found, so it ends as either a listed path or "".
	 */
	private static String findFirstUsb(Context ctx) {

		if(ctx==null) return "";
		try {
			if(!usbRoot.isEmpty()) return usbRoot;
			
			if(countUsbDevices(ctx) == 0) {
				usbRoot = "";
				return "";
			}
			
			List paths = getUsbPathsList(ctx);
			if(paths.isEmpty()) {
				usbRoot = "";
				return "";
			}
	
			return usbRoot = (String)paths.get(0);
				
		} catch (Exception e) {
			return "";
		}
	}
	
	
	/**
	 * Rebuilds the USB root list only while usbInit is unset. With no mass-storage device it just
	 * refreshes the alias tables and leaves usbInit down, so a later call can retry. Otherwise
	 * each mount from ExternalVolumes becomes a USB root and is registered in the device table,
	 * unless it is the internal root, its emulated sibling, an SD volume or already listed. Roots,
	 * alias tables and prefixes are then rebuilt.
	 */
	private static void refreshUsbPaths(Context ctx) {
		
		if(usbInit) return;
		if(ctx==null) return;
		
		try {
			usbPaths.clear();
		
			if(countUsbDevices(ctx)<=0) {
				registerAllVolumes(ctx);
				return;
			}
			
			usbInit = true;

			// An SD root is needed first, since mounts matching an SD volume's folder name are
			// kept out of the USB list.
			if ((!extSdInit)||(extSdRoot.isEmpty()) || !isValidVolume(extSdRoot)) {
				extSdInit = false;
				extSdRoot = initExtSdRoot(ctx);
			}
			
			
			List xPaths = ExternalVolumes.getAllMounts();
			
			usbRoot = "";

			final String emulated =  "/" + AppUtils.getFileName(AppUtils.trimTrailingSlash(internalRoot)) + "/";
			
			int i, outSize = xPaths.size();
			final List sd = extSdPaths.toList();
			final List usbList = usbPaths.toList();
			
			for(i=outSize-1; i>=0; --i){
				
				ExternalVolumes.VolumeInfo info = (ExternalVolumes.VolumeInfo)xPaths.get(i);
				String path = AppUtils.withTrailingSlash(info.path);
				
				if (path.equals(internalRoot) || ("/" + AppUtils.getFileName(AppUtils.trimTrailingSlash(path)) + "/").equals(emulated))
					continue;
				
			   
				String volumeName = AppUtils.getFileName(AppUtils.trimTrailingSlash(path));
				if (volumeName.isEmpty())
					continue;

				// findIndexOfVolume matches by last folder name, so "/mnt/media_rw/1A2B-3C4D/" is
				// excluded when "/storage/1A2B-3C4D/" is an SD root.
				if (findIndexOfVolume(sd, volumeName) >= 0 || usbList.contains(path))
					continue;
		   
		
				usbList.add(path);
				usbPaths.add(path);
				
				registerVolumeKey(ctx, path, "#USB");
			   
		   }
			
		   usbPaths.clear();
		   usbPaths.addAll(usbList);
			   
		   if(extSdPaths.isEmpty())
			   extSdRoot = "";
		   else
			try {
				extSdRoot = extSdPaths.get(0);
			}catch(Exception e){}
			
		   registerAllVolumes(ctx);
		   
		   // The device table is saved only when at least one USB root exists.
		   if(!usbPaths.isEmpty()) {
			   usbRoot = usbPaths.get(0);
			   saveUsbState(ctx);
		   }else
			   usbRoot = "";

		   // A root equal to the internal root or "/" is not kept as a USB root.
		   if(usbRoot.equals(internalRoot)) usbRoot = "";
		   if(usbRoot.isEmpty() || usbRoot.equals("/")) usbRoot = "";
		   
		   updatePrefixes(ctx,true);
		   
		   usbInit = true;
		   
		} catch (Exception e) {
		}
	
	}
	
	
			 	
	
	
	/**
	 * Prefers the StorageManager result. findStorageVolumePath adds whatever it returns to the
	 * list, so the mount command is parsed only when no removable volume was found. As a side
	 * effect extSdRoot is set to the first root found, or "".
	 */
	private static List scanMountedVolumes(Context ctx) {
		
		
		List outputVolumes = new ArrayList();
		if(ctx==null) return outputVolumes;
		
		String normalizedRoot = findStorageVolumePath(ctx, outputVolumes);
		
		extSdRoot = normalizedRoot;

		if(normalizedRoot.isEmpty() || outputVolumes.isEmpty())
			try{
				readMountOutput(ctx,normalizedRoot, outputVolumes);
			
				if(!outputVolumes.isEmpty())
					extSdRoot = (String)outputVolumes.get(0);
			} catch(Exception e) {}
				
		return outputVolumes;
	}
	
	
	private static int countChar(String t, final char c) {
		int count = 0;
		for(int i=0,size = t.length();i<size;i++){
	       if(t.charAt(i)==c)
		       count++;
	    }
		
		return count;
	}
	

	/**
	 * Returns the highest index whose path ends in "/<volumeName>/", or -1; a list element that is
	 * not a String ends in the catch with -1.
	 */
	private static int findIndexOfVolume(List list, String volumeName) {
		try {
			for(int j=list.size()-1; j>=0; --j){
			    String s3 = AppUtils.withTrailingSlash((String)list.get(j));
			    if(s3.endsWith("/" + volumeName + "/"))
				    return j;
		    }
		}catch(Exception e) {}
		
		return -1;
		
	}
	

	private static String getPathFromDocumentUri(Context ctx, Uri uri) {
		if(ctx==null) return "";
		if(uri == null) return "";
		
		try {
			String incodedPath = TextUtils2.decodePercent(uri.getPath());
			if(incodedPath==null||incodedPath.isEmpty()) return "";
			
			
			if(incodedPath.startsWith("/document/raw:")) return incodedPath.substring(14);
			
			if(uri.toString().startsWith("content://com."))
				return null;
			
			if(!incodedPath.startsWith("/document/msf:") && 
			   (incodedPath.startsWith("/storage/")|| incodedPath.startsWith("/document/")))
			{
				String routepath = incodedPath.replace(':','/');
				TextBuffer p = new TextBuffer(routepath);
				p.replaceAllStrings(0,"/document/", "/storage/",false,false);
				int i = p.compareStringAt(0, "//storage/",true);
				routepath = (i >= 0) ? p.substring(i + 1,p.getLength()- (i + 1)) : p.asString();
				
				return routepath;
			}
			
				
			ContentResolver resolver = ctx.getContentResolver();
			
			if (resolver == null) return null;
			
			// Looks up the id after ':' in the external files table; a document id without ':'
			// makes pathArr[1] throw, which ends in the catch with null.
			String pathArr[] = TextUtils2.decodePercent(DocumentsContract.getDocumentId(uri)).split(":");

            String column = MediaStore.Files.FileColumns.DATA;
            String[] columns = { column };

            String selection = MediaStore.Files.FileColumns._ID + " = ?";
            String[] selectionArgs = { pathArr[1] };
            Cursor cursor;
            Uri uri2 = MediaStore.Files.getContentUri("external");
            
            if( uri2 == null) return null;
           
			cursor = resolver.query(uri2, columns, selection, selectionArgs, null);
            
            if (cursor != null) {
                try {
                
					int columnIndex = cursor.getColumnIndex(columns[0]);
	                
					if (cursor.moveToFirst()) {
	                    return cursor.getString(columnIndex);
	                }
                } finally {
                    cursor.close();
                }
            }
		}catch(Exception e) {}
		
		return null;
	}
	

	/**
	 * One legacy document authority counts as virtual without a query. From Android N on, a
	 * document URI is checked by reading its flags column; older versions, non-document URIs and
	 * failed queries give false.
	 */
	private static boolean isVirtualDocument(Context ctx, Uri uri)
	{
		
		try {
			if ("com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority())) {
				return true;
			}
			
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				return false;
		
			if(ctx==null) return false;
			
			if(!DocumentsContract.isDocumentUri(ctx, uri)) return false;
		
			ContentResolver resolver = ctx.getContentResolver();
			if(resolver == null) return false;
			
			Cursor cursor = resolver.query(uri, new String[]{"flags"}, null, null, null);
			if (cursor == null) return false;
			
			int flags = 0; 
	         try {
	        	 if (cursor.moveToFirst())
	        		 flags = cursor.getInt(0);
	         } finally {
	        	 cursor.close();
	         }
			
			// virtual document flag
			return (flags & 0x200) != 0;
	   
		} catch(Exception e) {}
		
		
		return false;
	}
	
	
	/**
	 * Copies the stream into a cache file named after the URI's display name. The size comes from
	 * available(), and nothing is written when that is 0 or above 16 MiB (16*1024*1024 = 16777216
	 * bytes); the buffer has that size. The File is returned in every case, so callers get a path
	 * even when nothing was copied.
	 */
	private static File copyToCacheFile(Context ctx, Uri uri)
	{
		File file = getCacheFile(ctx, getDisplayNameOf(ctx, uri));
		
		if(uri == null) return file;
		if(ctx == null) return file;
		
		try (
			 InputStream is = (ctx.getContentResolver() == null) ? null : ctx.getContentResolver().openInputStream(uri);
				) {
			int f = 0, lenext = 0;
			 
			if(is != null) lenext = is.available();
			if( lenext <=0 || lenext > (16*1024*1024))
				return file;

			try (FileOutputStream os = new FileOutputStream(file, false)) {
				byte buffer[] = new byte[lenext];
				int n = 0;
				while((n = is.read(buffer)) > 0){
					os.write(buffer,0,n);
					f+=n;
				}
				
				os.flush();
				
			}catch(OutOfMemoryError sm) {
				return file;
			}catch(Exception e) {
				return file;
			}
			
		}catch(Exception e) {}
		
		return file;
	}
	
	
	/**
	 * Only the last name is kept, so a display name like "a/b.txt" becomes "b.txt" inside the
	 * cache folder.
	 */
	private static File getCacheFile(Context ctx, String name) {
		String dir = ThumbCache.getDirFor(ctx, Protocol.CACHE);
		if(name != null) name = new File(name).getName();
		return new File(dir, name);
	}
	
	
	/**
	 * Prefers the provider's _display_name column for content URIs and falls back to the last
	 * segment of the URI path; null when both fail.
	 */
	private static String getDisplayNameOf(Context ctx, Uri uri) {
		if(ctx == null) return null;
		if(uri == null) return null;
		
		try {
			if(ctx.getContentResolver() == null) return null;
			
			String name = null;
			if(uri.getScheme() != null && uri.getScheme().equals("content")) {
				Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
				if(cursor != null) {
					try {
						if(cursor.moveToFirst()) {
							try {
								int columnIndex = cursor.getColumnIndex("_display_name");
								if(columnIndex >= 0)
									name = cursor.getString(columnIndex);
							} catch(Exception e) {
								name = null;
							}
						}
					} finally {
						cursor.close();
					}
				}
			}
			
			if(name == null) {
				name = uri.getPath();
				if(name != null) {
					int i = name.lastIndexOf('/');
					if(i != -1) name = name.substring(i + 1);
				}
			}
			
			return name;
		} catch(Exception e) {
			return null;
		}
	}
	
	
	/**
	 * The absolute path of the cache copy for a virtual document, "" otherwise.
	 */
	private static String getCopiedPath(Context ctx, Uri uri) {
		try {
			if(isVirtualDocument(ctx, uri))
				return copyToCacheFile(ctx, uri).getAbsolutePath();
		} catch(Exception e) {}
		
		return "";
	}
	
	
	/**
	 * Returns the _data column of the first row, or null when the context, URI or query is
	 * missing, no row exists or the column is absent.
	 */
	public static String queryDataColumn(
		Context ctx,
		Uri    uri, 
		String selection, 
		String[] selectionArgs) 
	{
		if (ctx==null)   return null;
		if (uri==null)   return null;
		
		
		Cursor cursor = null;
		final String column  = MediaStore.Files.FileColumns.DATA;
		final String[] QUERY_PROJECTION = { column };
		
		try {
			
			if (ctx.getContentResolver() == null) return null;
		
			cursor = ctx.getContentResolver().query(uri, QUERY_PROJECTION, selection, selectionArgs,null);
			if (cursor == null) return null;
			
			if ( ! cursor.moveToFirst())
				return null;
			
			if (cursor.getCount() <= 0)
				return null;
		
			int columnIndex = cursor.getColumnIndexOrThrow(column);
			
			
			return cursor.getString(columnIndex);
			
 
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	
	/**
	 * Without a cursor the URI's own path is returned; a cursor without a _data column leaves the
	 * result "".
	 */
	private static String queryDataPath(Context ctx, Uri uri) {
		String path = "";
		if(uri == null) return "";
		if(ctx.getContentResolver() == null) return "";
		
		Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
		if(cursor == null) {
			path = uri.getPath();
		} else {
			cursor.moveToFirst();
			try {
				path = cursor.getString(cursor.getColumnIndex("_data"));
			} catch(Exception e) {}
			cursor.close();
		}
		
		return path;
	}
		
		
		
		
	
	/**
	 * Tries each resolver in turn and returns the first non-empty answer: a cache copy for virtual
	 * documents, the media_rw form, document-path parsing, the _data column, the MediaStore
	 * lookup, then the DocumentsContract cases. After that, content URIs give their _data column
	 * or the URI string itself, and file URIs their path. Anything else, or an exception, gives
	 * "".
	 */
	public static String getPathFromUri(Context ctx ,Uri uri) {
		
		if (uri == null) return "";

		try {
			if(isVirtualDocument(ctx,uri)){
				String virtualPath = getCopiedPath(ctx, uri);
				if(!virtualPath.isEmpty()) return virtualPath;
			}

			
	
			String rwPath = getMediaRwPath(ctx, uri);
			if (rwPath!=null && !rwPath.isEmpty()) return rwPath;
	
			
			String documentPath = getPathFromDocumentUri(ctx, uri);
			if (documentPath!=null && !documentPath.isEmpty()) return documentPath;
	
	
			
			String dataPath = queryDataPath(ctx, uri);
			if (dataPath!=null && !dataPath.isEmpty()) return dataPath;
	
			
			
			String mediaStorePath = getPathFromMediaStore(ctx, uri);
			if (mediaStorePath!=null && !mediaStorePath.isEmpty()) return mediaStorePath;
	
	
			// Reached only when every earlier resolver gave nothing.
			if(DocumentsContract.isDocumentUri(ctx, uri) ) {
	    
			    if (isExternalStorageDocument(uri)) {
					String pathArr[] = TextUtils2.decodePercent(DocumentsContract.getDocumentId(uri)).split(":");
		             
					// Only the primary volume is mapped here; other external-storage ids fall
					// through to the content branch.
					if ("primary".equalsIgnoreCase(pathArr[0])) {
						return Environment.getExternalStorageDirectory() + "/" + pathArr[1];
					}
			    	
				} else if (isDownloadsDocument(uri)) {
			    	
					
					String id = TextUtils2.decodePercent(DocumentsContract.getDocumentId(uri));
					
					// A non-numeric download id throws NumberFormatException, which is ignored so
					// the content branch is tried next.
					try {
						return queryDataColumn(ctx,
							ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)),
							null, null);
					} catch(NumberFormatException e) {}
				} else if (isMediaDocument(uri)) {
					
					String pathArr[] = TextUtils2.decodePercent(DocumentsContract.getDocumentId(uri)).split(":");
			        
			        Uri contentUri = null;
					
			        
			        if ("image".equals(pathArr[0])) {
			        	contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			        }
			        else if ("video".equals(pathArr[0])) {
			        	contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			        }
			        else if ("audio".equals(pathArr[0])) {
			        	contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			        }
			        
			
			        
			        // Media types other than image, video and audio give "".
			        if ( contentUri == null) return "";
			
			        String selection = "_id=?";
		
			        String selectionArgs[] = new String[]{ pathArr[1] };
			
			        return queryDataColumn(ctx, contentUri, selection, selectionArgs);
			        
					
				} 
				
			}
			
			// When no data column is found, the URI string itself is returned, so a content URI
			// never gives "" here.
			if ("content".equalsIgnoreCase(uri.getScheme())) {
				
				try {
					String dataPath2 = queryDataColumn(ctx, uri, null,  null);
		            if ( dataPath2==null || dataPath2.isEmpty() )
		        	    return uri.toString();
		           
		            return dataPath2;
					
		        }catch(Exception ex) {
					

		        	return uri.toString();
		        }
				
			}
	           
			if ("file".equalsIgnoreCase(uri.getScheme())) {
					return uri.getPath();
			}
		
		} catch (Exception ex) {
		}
		return "";
	}
	
	
	public static String getMediaRwPath(Context ctx, Uri uri) {
		return getPathFromUriWithRoot(ctx, "/mnt/media_rw/", uri);
	}
	
	
	public static String getMediaRwPathSafe(Context ctx, Uri uri) {
		try {
			return getPathFromUriWithRoot(ctx, "/mnt/media_rw/", uri);
		} catch(Exception e) {
			return "";
		}
	}
	
	
	/**
	 * Maps document URIs to file paths under volumeRoot, which defaults to "/storage/".
	 * "primary:Music/a" maps under the external storage directory, and "1A2B-3C4D:Music/a" to
	 * volumeRoot joined with "1A2B-3C4D" and "Music/a". Download and media documents go through
	 * queryDataColumn. Unmatched URIs, an id without ':' or any other error give null.
	 */
	public static String getPathFromUriWithRoot(Context ctx, String volumeRoot, Uri uri) {
		try {
			if(volumeRoot == null || volumeRoot.isEmpty()) volumeRoot = "/storage/";
			
			if(isDocumentsAuthority(ctx, uri)) {
				if(isExternalStorageDocument(uri)) {
					String pathArr[] = DocumentsContract.getDocumentId(uri).split(":");
					if("primary".equalsIgnoreCase(pathArr[0]))
						return AppUtils.joinPath(Environment.getExternalStorageDirectory().getAbsolutePath(), pathArr[1]);
					
					return AppUtils.joinPath(volumeRoot, AppUtils.joinPath(pathArr[0], pathArr[1]));
				}
				
				if(isDownloadsDocument(uri)) {
					String id = DocumentsContract.getDocumentId(uri);
					return queryDataColumn(ctx,
						ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)),
						null, null);
				}
				
				if(isMediaDocument(uri)) {
					String pathArr[] = DocumentsContract.getDocumentId(uri).split(":");
					String type = pathArr[0];
					return queryDataColumn(ctx,
						"image".equals(type) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						: "video".equals(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: "audio".equals(type) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null,
						"_id=?", new String[]{ pathArr[1] });
				}
			} else {
				if("content".equalsIgnoreCase(uri.getScheme()))
					return queryDataColumn(ctx, uri, null, null);
				
				if("file".equalsIgnoreCase(uri.getScheme()))
					return uri.getPath();
			}
		} catch(Exception e) {}
		
		return null;
	}
	
	
	/**
	 * When the first attempt gives nothing, a tree URI is rewritten by hand. For
	 * ".../tree/1A2B-3C4D%3ADir/document/1A2B-3C4D%3ADir%2Ff", the text after the tree prefix and
	 * after "/document/" (10 characters) is "1A2B-3C4D%3ADir%2Ff". Decoding %3A and %2F turns it
	 * into "1A2B-3C4D/Dir/f" under "/mnt/media_rw". Other input comes back unchanged.
	 */
	public static String getMediaRwPathOfUri(Context ctx, String uriPath) {
		try {
			String path = getMediaRwPath(ctx, Uri.parse(uriPath));
			if(path != null && !path.isEmpty()) {
				uriPath = path;
			} else {
				String treePrefix = AppUtils.joinPath("content://com.android.externalstorage.documents/", "/tree/");
				if(uriPath.startsWith(treePrefix)) {
					try {
						uriPath = uriPath.substring(treePrefix.length());
						int i = uriPath.indexOf("/document/");
						if(i >= 0) uriPath = uriPath.substring(i + 10);
					} catch(Exception e) {}
					
					uriPath = uriPath.replace("%3A", "/");
					uriPath = uriPath.replace("%2F", "/");
					uriPath = AppUtils.joinPath("/mnt/media_rw", uriPath);
				}
			}
		} catch(Exception e) {}
		
		return uriPath;
	}
	
	
	public static boolean isExternalStorageDocument(Uri uri) {
	    return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	
	
	public static boolean isDownloadsDocument(Uri uri) {
	    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}
	
	
	public static boolean isMediaDocument(Uri uri){
	    return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
	
	
	/**
	 * Matches any authority of the form "com.android.<name>.documents"; a URI without an authority
	 * throws NullPointerException.
	 */
	public static boolean isDocumentsAuthority(Context ctx, Uri uri) {
		return uri.getAuthority().startsWith("com.android.") && uri.getAuthority().endsWith(".documents");
	}

	
	/**
	 * Returns '#' plus a string resource for paths inside the cache folder, "" for any other path.
	 */
	public static String getCacheAlias(Context ctx, String usePath) {
		String path = AppUtils.withTrailingSlash(ThumbCache.getDirFor( ctx, Protocol.CACHE));
		
		if(!AppUtils.withTrailingSlash(usePath).startsWith(path))
			return "";
		
		return "#" + AppUtils.getStringRes(ctx, 2131820806);
	}
	
	
	/**
	 * A URI path already starting "/storage" is returned as is. Only up to Android P is the
	 * external files table queried, by the id after ':' in the document id; later versions get
	 * null.
	 */
	private static String getPathFromMediaStore(Context ctx, Uri uri)
	{
		try{
	    
			
			if(uri == null) return "";
			if(uri.getPath() != null && uri.getPath().startsWith("/storage"))
				return uri.getPath();
			
			
			
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				
				
				ContentResolver resolver = ctx.getContentResolver();
				if (resolver == null) return null;
			
	
				String pathArr[] = DocumentsContract.getDocumentId(uri).split(":");
				String column = MediaStore.Files.FileColumns.DATA;
	            String[] columns = {column};
	            String selection = MediaStore.Files.FileColumns._ID + " = ?";
	            String[] selectionArgs = { pathArr[1] };
	            Cursor cursor;
	            Uri uri2 = MediaStore.Files.getContentUri("external");
	            
	            if( uri2 == null) return null;
	           
				cursor = resolver.query(uri2, columns, selection, selectionArgs, null);
				
				if (cursor != null) {
	                try {
	                	
						int columnIndex = cursor.getColumnIndex(columns[0]);
						
						if ( cursor.moveToFirst() && cursor.getCount() > 0) {
							
							return cursor.getString(columnIndex);
	                	}
	                }finally {
	                	cursor.close();    
	                }
				}
				
			}
			
		}catch(Exception e) {}
		
		return null;
	}

	
	 
	/**
	 * Non-alias paths come back with a trailing slash. "#EXT_SD" and "#USB" give their roots only
	 * when available; an unavailable "#EXT_SD" falls through every later test to "", like an
	 * unknown alias. "#USB" also moves usbRoot to the first listed path when it is not in the
	 * list. The remaining aliases map to the public folders of the primary storage.
	 */
	public static String getVolumeRootPath(Context ctx, String path) { 

		if(ctx==null) return "";
		if(path.isEmpty()) path = "#SD";

		if(!path.startsWith("#")) return AppUtils.withTrailingSlash(path);
		
		if(path.equals("#EXT_SD")) {
			String root = initExtSdRoot(ctx);
			if(!root.isEmpty() && isExtSdAvailable(ctx)) return AppUtils.withTrailingSlash(root);
		}


		if(path.equals("#USB"))
		{
			if( usbRoot==null) usbRoot = "";

			List pathsList = getUsbPathsList(ctx);
			if(!pathsList.isEmpty()) {
				if( ! pathsList.contains(usbRoot))
					usbRoot = (String)pathsList.get(0);
			}else
				usbRoot = "";

			if(!usbRoot.isEmpty() && isUsbAvailable(ctx))
				return AppUtils.withTrailingSlash(usbRoot);
			
			return "";
		}
		
		if(path.equals("#SD")) {
		
			getInternalRootPath(ctx);
			internalRoot = AppUtils.withTrailingSlash(internalRoot);
			return internalRoot;
		}

		
		if(path.equals("#ROOT"))
			return AppUtils.withTrailingSlash(Environment.getRootDirectory().getAbsolutePath());
		
		if(path.equals("#DOWN"))
			return AppUtils.withTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
		
		if(path.equals("#PIC"))
			return AppUtils.withTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
		
		if(path.equals("#DCIM"))
			return AppUtils.withTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
		
		if(path.equals("#RING") || path.equalsIgnoreCase("#BELL"))
			return AppUtils.withTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath());
		
		if(path.equals("#DOC"))
			return AppUtils.withTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
		
			
		return "";
		

	}
	
	
	/**
	 * The public download folder plus a subfolder named by a string resource, with a trailing
	 * slash.
	 */
	public static String getDownloadFolder(Context ctx) {
		return AppUtils.withTrailingSlash(AppUtils.trimTrailingSlash(getVolumeRootPath(ctx, "#DOWN")) + "/" + AppUtils.getStringRes(ctx, 2131820658));
	}
	
	
	/**
	 * Returns the parent folder of a path, or "" when that parent is "/" or a prefix of the folder
	 * holding the internal or SD root. With internal root "/storage/emulated/0/",
	 * "/storage/emulated/0/Music" gives "/storage/emulated/0". "/storage/emulated/0" gives ""
	 * because "/storage/emulated/" starts with its parent. A relative site path that is its own
	 * parent gets defaultSdPath or the internal root.
	 */
	public static String getSecondaryStoragePath(Context ctx, String path)
	{
		final boolean isRelative = isRelativeAlias(ctx,path);
		
		String parent = AppUtils.trimTrailingSlash(AppUtils.getParentDirectory(path));
	     
		if(parent==null || parent.isEmpty() || parent.equals("/")) return "";
	         
		if(parent.equalsIgnoreCase(path)) {

			if(!isRelative) return "";
			
			parent = defaultSdPath;
			if(parent.isEmpty())
				return AppUtils.trimTrailingSlash(getVolumeRootPath(ctx,"#SD"));
		}
			
		if(!isRelative) {
			parent = trimPath(ctx,parent);
			final String sdPath = AppUtils.withTrailingSlash(trimPath(ctx,AppUtils.getParentDirectory(AppUtils.trimTrailingSlash(getVolumeRootPath(ctx,"#SD")))));
			String extSdPath = AppUtils.getParentDirectory(AppUtils.trimTrailingSlash(getVolumeRootPath(ctx,"#EXT_SD")));
			
			if(!extSdPath.isEmpty())
				extSdPath = AppUtils.withTrailingSlash(trimPath(ctx,extSdPath));
				   
			if(!sdPath.isEmpty() && sdPath.startsWith(parent)) 
			   return "";
		   
			if(!extSdPath.isEmpty() && extSdPath.startsWith(parent)) 
			   return "";
		}
		
		return parent;
	}
	
	
	/**
	 * Replaces a leading keyToPath key by its mapped path, e.g. "#USB_1A2B-3C4D/dir/" becomes that
	 * USB root joined with "dir/". A path with no matching key comes back with a trailing slash
	 * added.
	 */
	private static String toAliasFromTable(String path) {
		path = AppUtils.withTrailingSlash(path);
		
		for(int i=0;i<keyToPath.size();i++){
	    	if(path.startsWith(keyToPath.keyAt(i)))
		    	return AppUtils.joinPath(keyToPath.getValue(i),path.substring(keyToPath.keyAt(i).length()));
	    }
		
		return path;
	}
	
	
	/**
	 * True for any path under the internal root, compared case-insensitively, not only for the
	 * root itself.
	 */
	public static boolean isInternalRoot(Context ctx, String path)
	{
		String root = internalRoot;
		if(root == null || root.isEmpty()) return false;
		
		String lower = internalRoot.toLowerCase();
		if(lower.isEmpty()) return false;
		
		return path.toLowerCase().startsWith(lower);
	}
	
	
	public static boolean isInternalPath(Context ctx, String usePath)
	{
		return startsWithVolume(ctx,"#SD" ,usePath,true);
	}
	
	
	/**
	 * True only when the stripped path is exactly the top of its area. That is the FTP folder for
	 * a relative site path, else the SD root for paths under it, else the internal root. Errors
	 * give false.
	 */
	public static boolean isFtpPath(Context ctx, String path)
	{
		try {
		
			path = AppUtils.withTrailingSlash(trimPath(ctx,path));
			if(isRelativeAlias(ctx,path)){
				
				return AppUtils.withTrailingSlash(getFullPath(ctx,path)).equalsIgnoreCase(AppUtils.withTrailingSlash(ThumbCache.getDirFor(ctx,Protocol.FTP)));
				 
			}
	     
			if(isUnderExtSd(ctx,path))
				return path.equalsIgnoreCase(AppUtils.withTrailingSlash(trimPath(ctx,initExtSdRoot(ctx))));
			
			return path.equalsIgnoreCase(AppUtils.withTrailingSlash(trimPath(ctx,getInternalRootPath(ctx))));
		
		}catch(Exception ex) {
			return false;
		}
	}
	
	/**
	 * Filled once from ThumbCache and kept; the reset in isReady does not clear it.
	 */
	private static String ensureFtpRoot(Context ctx) {
		if (ftpRoot==null || ftpRoot.isEmpty()) {
			ftpRoot = AppUtils.withTrailingSlash(ThumbCache.getDirFor(ctx, Protocol.FTP));
	    }
		return ftpRoot;
	}

	public static String getFtpRootPath(Context ctx) {
		return ensureFtpRoot(ctx);
	}
	

	
	/**
	 * For a relative site path like "mysite/dir/a" the site name is dropped, giving "/dir/a". A
	 * relative path without a '/' after a name of two or more characters gives "", while absolute
	 * paths keep their full form.
	 */
	public static String getRelativeFromRoot(Context ctx, String path) {
		if (!isReady()) ensureInitialized(ctx);
		path = trimPath(ctx,path);
		if(!path.startsWith("/")) {
			int i = path.indexOf("/");
			if(i > 1)
				path = path.substring(i);
			else
				path = "";
		}
		
		return AppUtils.trimTrailingSlash(path);
		
	}
	
	
	/**
	 * Returns the part after the volume root, checking the SD root, then USB roots, then device
	 * table entries; "" when none matches.
	 */
	public static String getPathInVolume(Context ctx, String path) {
		String fullPath = AppUtils.withTrailingSlash(path);
		if(isUnderExtSd(ctx, fullPath))
			return TextUtils2.substringFrom(fullPath, extSdRoot.length());
		
		for(String s : (List<String>) usbPaths.toList()) {
			if(fullPath.toLowerCase().startsWith(s))
				return fullPath.substring(s.length());
		}
		
		AttributeMap table = volumeTable.copy();
		for(int i=0;i<table.count();i++) {
			String s = AppUtils.trimTrailingSlash(table.keyAt(i)).toLowerCase();
			if(fullPath.toLowerCase().startsWith(s))
				return fullPath.substring(s.length());
		}
		
		return "";
	}
	
	
	/**
	 * Checks internal, SD, USB and then table roots in that order; a table root is returned
	 * lower-cased.
	 */
	public static String getVolumeRootOf(Context ctx, String path)
	{
		String fullPath = AppUtils.withTrailingSlash(path);
		if(isInternalRoot(ctx, fullPath))
			return AppUtils.withTrailingSlash(internalRoot);
		
		if(isUnderExtSd(ctx, fullPath))
			return AppUtils.withTrailingSlash(extSdRoot);
		
		for(String s : (List<String>) usbPaths.toList()) {
			if(fullPath.toLowerCase().startsWith(s))
				return AppUtils.withTrailingSlash(s);
		}
		
		AttributeMap table = volumeTable.copy();
		for(int i=0;i<table.count();i++) {
			String s = AppUtils.trimTrailingSlash(table.keyAt(i)).toLowerCase();
			if(fullPath.toLowerCase().startsWith(s))
				return AppUtils.withTrailingSlash(s);
		}
		
		return "";
	}
	
	
	/**
	 * Falls back to the current app context from ContextUtils when nothing is cached.
	 */
	public static String getInternalRootOrDefault()
	{
		if(appFilesDir!=null && !appFilesDir.isEmpty())
			return appFilesDir;
			
		return getAppFilesDirCached(ContextUtils.getCurrentAppContext());
	}
	
	
	public static String getAppFilesDirCached(Context ctx) {
		String dir = appFilesDir;
		if(dir == null || dir.isEmpty())
			appFilesDir = getAppFilesDir(ctx);
		
		return appFilesDir;
	}
	
	
	/**
	 * Throws when ctx is null.
	 */
	public static String getAppFilesDir(Context ctx) {
		String absolutePath = ctx.getFilesDir().getAbsolutePath();
		return absolutePath != null && !absolutePath.isEmpty() ? AppUtils.withTrailingSlash(absolutePath) : absolutePath;
	}
	
	
	public static void setAppFilesDir(String path) {
		appFilesDir = AppUtils.withTrailingSlash(path);
	}

	
	/**
	 * Turns any stored form into a real path without trailing slash. Content URIs pass through, ""
	 * means the internal root, keys and aliases are resolved, and other relative names count as
	 * site paths, so "mysite/dir" becomes ftpRoot joined with "mysite/dir". The input's trailing
	 * slash is noted first because stripRoot removes it.
	 */
	public static String toFullPath(Context ctx, String path) {
		
		if (!isReady()) ensureInitialized(ctx);
		
		boolean hasSlash = path.endsWith("/");
		if(path.startsWith("content://")) return path;
		if (path.isEmpty())  return AppUtils.trimTrailingSlash(internalRoot);
		
		ensureFtpRoot(ctx);
		
		path = stripRoot(ctx, path);
		path = normalizeAlias(ctx, path);
		if (hasSlash) path = AppUtils.withTrailingSlash(path);
		
		if (path.startsWith("#")) {
			path = resolveAliasPath(ctx, path);
		}else if(!path.startsWith("/") && !path.startsWith("_$(#USB_")) {
			
			path = AppUtils.joinPath(ftpRoot, path);
		}
		
		// An alias that resolveAliasPath left in place is cut by its length: 3 for "#SD", 7 for
		// "#EXT_SD", and for "#USB" the length of "#USB_" plus the id getVolumeIdOfPath finds for
		// the path.
		if (!path.startsWith(ftpRoot)) {
			
			if(path.startsWith("#SD"))
				path = AppUtils.joinPath(internalRoot, path.substring(3));
			else if(path.startsWith("#EXT_SD"))
				path = AppUtils.joinPath(extSdRoot, path.substring(7));
			else if(path.startsWith("#USB")){
				String s = "#USB_" + getVolumeIdOfPath(ctx,path);
				path = AppUtils.joinPath( usbRoot, path.substring(s.length()));
			}
		}
		
		return AppUtils.trimTrailingSlash(path);
	}
	
	
	public static String getFullPath(Context ctx, String path) {
		return toFullPath(ctx, path);
	}
	
	
	public static String toFullPathFromKey(Context ctx, String path) {
		return toFullPath(ctx, resolvePath(ctx, path));
	}
	
	
	
	public static String getPathOfUri(Context ctx, String uriPath)
	{
		return getPathOrUri(ctx,uriPath,true);
	}
	
	
	public static boolean isExtSdPath(Context ctx, String usePath)
	{
		return isExtSdPathChecked(ctx,usePath,true);
	}
	
	
	public static String getPathOrUri(Context ctx, String usePath, boolean uriIsChild)
	{
		return getUriOfPath(ctx,
							usePath,
							uriIsChild,
							false);
	}
	
	
	/**
	 * False whenever no SD root is available; otherwise the volume roots are compared through
	 * startsWithVolume.
	 */
	public static boolean isExtSdPathChecked(Context ctx, String path, boolean uriIsChild)
	{
		if(!isExtSdAvailable(ctx))
			return false;
			
		return startsWithVolume(ctx,"#EXT_SD" ,path,uriIsChild);
	}
	
	
	
	public static String getUriOfPath(Context ctx, String path, boolean uriIsChild, boolean withDocument)
	{
		return buildDocumentUri(ctx,
							path, 
							uriIsChild,
							withDocument,
							false);
	}
	
	
	/**
	 * After stripRoot, keys and real paths start with '/' and aliases with '#', so anything else
	 * is a site path relative to ftpRoot.
	 */
	public static boolean isRelativeAlias(Context ctx, String useDocUri)
	{
		if(!isReady()) ensureInitialized(ctx);
		
		if(useDocUri.startsWith("content://")) return false;
		
		useDocUri = trimPath(ctx,useDocUri);
		
		return !(useDocUri.startsWith("/") || useDocUri.startsWith("#"));
	}
	

	
	/**
	 * Resolves keys to real paths, then removes ftpRoot so paths inside the site folder become
	 * relative: ftpRoot+"mysite/dir/" gives "mysite/dir". The result has no trailing slash, and an
	 * empty resolved path is returned as "".
	 */
	public static String stripRoot(Context ctx, String path)
	{
		if(!isReady()) ensureInitialized(ctx);
		
		
		
		boolean hasSlash = path.endsWith("/");
		
		path = resolvePath(ctx,path);
		
		if(path.isEmpty()) return path;
		
		ensureFtpRoot(ctx);
		
		if(hasSlash) path = AppUtils.withTrailingSlash(path);
		
		return AppUtils.trimTrailingSlash(path.startsWith(ftpRoot) ? path.substring(ftpRoot.length()) : path);
		
	}
	
	
	public static String trimPath(Context ctx, String path) {
		return stripRoot(ctx, path);
	}
	
	
	/**
	 * False whenever no USB volume is available; otherwise the volume roots are compared through
	 * startsWithVolume.
	 */
	public static boolean isUsbPath(Context ctx, String path)
	{
		if(!isUsbAvailable(ctx)) 
			return false; 
		
		return startsWithVolume(ctx,"#USB",path,true);
	}
	
	
	/**
	 * The site name of a relative path, e.g. "mysite" for "mysite/dir"; absolute paths give "".
	 */
	public static String getVolumeName(Context ctx, String path)
	{
		if(!isReady()) ensureInitialized(ctx);
		
		String name = AppUtils.withTrailingSlash(trimPath(ctx,path));
		
		if ( !name.startsWith("/")) {
			
			int i = name.indexOf("/");
			if(i>1) name = name.substring(0,i);
		}else
			name = "";
		
		return name;
	}
	
	
	public static boolean isFileRefPresent(Context ctx, FileRecord ref)
	{
		return ref != null;
	}

	
	/**
	 * Case-insensitive prefix test against extSdRoot; false while no SD root is known.
	 */
	public static boolean isUnderExtSd(Context ctx, String path) {
		
		final String volumeRoot = extSdRoot;
		
		if(volumeRoot==null || volumeRoot.isEmpty())
			return false;
		
		String lower = extSdRoot.toLowerCase();
		if(lower.isEmpty())
			return false;
        
		return path.toLowerCase().startsWith(lower);
	}
	
	
	public static boolean isPublicPath(Context ctx, String path)
	{
		return isPublicFile(ctx, FileRecord.fromPath(path));
	}
	
	
	
	
	/**
	 * False for files inside the app's own FILE and ICON cache folders and true for any other
	 * path, compared in lower case.
	 */
	public static boolean isPublicFile(Context ctx, FileRecord r)
	{
		if(r == null) return false;
		
		String path = getFullPath(ctx,r.getPath());
		
		String page = AppUtils.withTrailingSlash(path).toLowerCase();
		
		String internalRoot = AppUtils.withTrailingSlash(ThumbCache.getDirForType(ctx, Protocol.FILE, false).toLowerCase());
		
		if(page.startsWith(internalRoot)) return false;
		
		internalRoot = AppUtils.withTrailingSlash(ThumbCache.getDirForType(ctx, Protocol.ICON, false).toLowerCase());
		if(page.startsWith(internalRoot)) return false;
		
		
		return true;
	}
	
	
	/** A token path stands for a volume in stored data: "#SEED" gives "_$(#SEED)$_/". */
	public static String resolveToken(String key) {
		return wrapVolumeKey(key);
	}


	/** The full path of a stored (trimmed) path. */
	public static String normalizePath(Context ctx, String path) {
		return resolvePath(ctx, path);
	}


	// wraps a volume key as "_$(KEY)$_/"
	public static String wrapVolumeKey(String key) {
		// Keys of two characters or fewer give "". A trailing slash on the key is dropped, so
		// "#USB_1A2B/" and "#USB_1A2B" give the same key.
		if(key != null && !key.isEmpty() && key.length() > 2)
			return "_$(" + AppUtils.trimTrailingSlash(key) + ")$_/";
		
		return "";
	}
	
	
	/**
	 * "#EXT_SD" with "1A2B-3C4D" gives "_$(#EXT_SD_1A2B-3C4D)$_/"; a null or empty id gives the
	 * plain form.
	 */
	public static String wrapVolumeKeyWithId(String key, String volumeId) {
		if(key != null && !key.isEmpty() && key.length() > 2) {
			String s = AppUtils.trimTrailingSlash(key);
			if(volumeId != null && !volumeId.isEmpty())
				return "_$(" + s + "_" + volumeId + ")$_/";
			
			return "_$(" + s + ")$_/";
		}
		
		return "";
	}
	
	
	/**
	 * Only the opening part, e.g. "_$(#EXT_SD", so a prefix test matches that key with any id.
	 */
	public static String wrapVolumeKeyPrefix(String key) {
		if(key != null && !key.isEmpty() && key.length() > 2)
			return "_$(" + AppUtils.trimTrailingSlash(key);
		
		return "";
	}
	
	
	/**
	 * Puts the key between the characters with code points 1 and 2 instead of parentheses, giving
	 * a marker distinct from the "_$(" form.
	 */
	private static String formatVolumeMarker(String key) {
		if(key != null && !key.isEmpty() && key.length() > 2)
			return String.format("_$%c%s%c$_/", Integer.valueOf(1), key, Integer.valueOf(2));
		
		return "";
	}
	
	
	/**
	 * Replaces root prefixes with short tags: internal to "#SD/", SD to "#ExtSD/", and the first
	 * USB root that starts the path to "#USB_<id>/". Doubled slashes are collapsed and the
	 * trailing slash removed. A null context or empty path gives "".
	 */
	public static String toShortAlias(Context ctx, String path) {
		if(ctx == null) return "";
		if(path == null || path.isEmpty()) return "";
		
		if(!internalRoot.isEmpty())
			path = path.replace(internalRoot, "#SD/");
		
		if(!extSdRoot.isEmpty() && isValidVolume(extSdRoot) && !extSdRoot.equals("/"))
			path = path.replace(extSdRoot, "#ExtSD/");
		
		if(!usbRoot.isEmpty() && isValidVolume(usbRoot) && !usbRoot.equals("/")) {
			Iterator iterator = usbPaths.toList().iterator();
			while(iterator.hasNext()) {
				String s = (String) iterator.next();
				if(path.startsWith(s)) {
					path = path.replace(s, "#USB_" + toVolumeId(s.toUpperCase()) + "/");
					break;
				}
			}
		}
		
		return AppUtils.trimTrailingSlash(path.replace("//", "/"));
	}
	
	
	/**
	 * Resolves the path first, then matches SD, USB and table roots and returns the last segment
	 * of the matched root. Content URIs use getDocumentVolumeId.
	 */
	public static String getVolumeIdOfFullPath(Context ctx, String path) {
		try {
			if(path.startsWith("content://")) return getDocumentVolumeId(ctx, path);
			
			String fullPath = getFullPath(ctx, path);
			if(fullPath.isEmpty()) return "";
			
			fullPath = AppUtils.withTrailingSlash(fullPath);
			if(!extSdRoot.isEmpty() && fullPath.startsWith(extSdRoot))
				return AppUtils.getFileName(AppUtils.trimTrailingSlash(extSdRoot));
			
			if(!usbRoot.isEmpty()) {
				for(String s : (List<String>) usbPaths.toList()) {
					if(fullPath.startsWith(s))
						return AppUtils.getFileName(AppUtils.trimTrailingSlash(s));
				}
			}
			
			ensureVolumeKeys(ctx);
			AttributeMap table = volumeTable.copy();
			for(int i=0;i<table.count();i++) {
				String key = table.keyAt(i);
				if(fullPath.startsWith(key))
					return AppUtils.getFileName(AppUtils.trimTrailingSlash(key));
			}
		} catch(Exception e) {}
		
		return "";
	}
	
	
	/**
	 * Takes the last segment of the text before the first "%3A" (an encoded ':'), so
	 * ".../tree/1A2B-3C4D%3AMusic" gives "1A2B-3C4D". A URI without "%3A" uses the whole string.
	 */
	public static String getDocumentVolumeId(Context ctx, String uriPath) {
		String volumeId = "";
		try {
			if(uriPath.isEmpty()) return "";
			if(!uriPath.startsWith("content://")) return "";
			
			int i = uriPath.indexOf("%3A");
			volumeId = AppUtils.getFileName(AppUtils.trimTrailingSlash(i > 0 ? uriPath.substring(0, i) : uriPath));
		} catch(Exception e) {}
		
		return volumeId;
	}
	
	
	// converts an alias key path back to a real path
	public static String resolvePath(Context ctx, String path) {
		// Tries the five fixed prefixes first, then per-USB wrapped keys, plain keys from
		// keyToPath, device table ids and finally open-prefix fallbacks. With internalPrefix
		// "_$(#SD)$_/", "_$(#SD)$_/Music" becomes internalRoot joined with "Music". Paths that
		// match nothing, including real paths, come back unchanged apart from normalizeAlias.
		if(!isReady()) ensureInitialized(ctx);
		
		if(path.isEmpty()) return AppUtils.trimTrailingSlash(internalRoot);
		
		String result = normalizeAlias(ctx, path);
		if(result.startsWith(internalPrefix)) {
			result = AppUtils.joinPath(internalRoot, result.substring(internalPrefix.length()));
		} else if(result.startsWith(extSdPrefix)) {
			result = AppUtils.joinPath(extSdRoot, result.substring(extSdPrefix.length()));
		} else if(result.startsWith(usbPrefix)) {
			result = AppUtils.joinPath(usbRoot, result.substring(usbPrefix.length()));
		} else if(result.startsWith(internalEncPrefix)) {
			result = AppUtils.joinPath(internalRoot, result.substring(internalEncPrefix.length()));
		} else if(result.startsWith(extSdEncPrefix)) {
			result = AppUtils.joinPath(extSdRoot, result.substring(extSdEncPrefix.length()));
		} else {
			boolean found = false;
			
			if(!usbPaths.isEmpty()) {
				// The key of each entry in usbPaths is built from that path, the same way
				// registerAllVolumes builds it.
				for(int i=0;i<usbPaths.size();i++) {
					String key = wrapVolumeKey("#USB_" + toVolumeId(usbPaths.get(i).toUpperCase()) + "/");
					if(result.startsWith(key)) {
						result = AppUtils.joinPath(usbPaths.get(i), result.substring(key.length()));
						found = true;
						break;
					}
				}
			}
			
			if(!found) {
				for(int i=0;i<keyToPath.size();i++) {
					if(result.startsWith(keyToPath.keyAt(i))) {
						result = AppUtils.joinPath(keyToPath.getValue(i), result.substring(keyToPath.keyAt(i).length()));
						found = true;
						break;
					}
				}
			}
			
			// The device table holds volumes seen before, so "_$(#USB_<id>)$_/" with a stored id
			// maps to that saved path even when the volume is not listed now. This loop runs even
			// after an earlier match.
			ensureVolumeKeys(ctx);
			try {
				AttributeMap table = volumeTable;
				for(int i=0;i<table.count();i++) {
					String value = table.valueAt(i);
					int comma = value.indexOf(',');
					// Values have the form "name,volumeId"; an entry without a comma gives an
					// empty id.
					String volumeId = comma > 0 ? value.substring(comma + 1) : "";
					String key = wrapVolumeKey("#USB_" + volumeId + "/");
					if(result.startsWith(key)) {
						result = AppUtils.joinPath(table.keyAt(i), result.substring(key.length()));
						found = true;
						break;
					}
				}
			} catch(OutOfMemoryError | Exception e) {}
			
			// The fallback only checks the open prefix "_$(#EXT_SD", so any id matches. It then
			// drops the key up to and including its closing ")$_/".
			if(!found && !extSdRoot.isEmpty() && result.startsWith(wrapVolumeKeyPrefix("#EXT_SD")))
				result = AppUtils.joinPath(extSdRoot, textAfterVolumeKey(result));
			
			// The same open-prefix fallback as above, for USB. It drops the key up to and
			// including its closing ")$_/".
			if(!found && !usbRoot.isEmpty() && result.startsWith(wrapVolumeKeyPrefix("#USB")))
				result = AppUtils.joinPath(usbRoot, textAfterVolumeKey(result));
		}
		
		return result;
	}
	
	
	/**
	 * "_$(#USB_1A2B)$_/dir/x" gives "dir/x"; a path without ")$_" gives "".
	 */
	private static String textAfterVolumeKey(String path) {
		int end = path.indexOf(")$_");
		if(end < 0) return "";
		String rest = path.substring(end + 3);
		return rest.startsWith("/") ? rest.substring(1) : rest;
	}
	
	
	/**
	 * Maps '#' aliases: "#SD" and "#EXT_SD" by cutting 3 and 7 characters, "#USB_" keys through
	 * keyToPath, and anything else through site names, testing both "#name/" forms. Unmatched
	 * aliases come back unchanged apart from the trailing slash.
	 */
	public static String resolveAliasPath(Context ctx, String path) {
		if(!isReady()) ensureInitialized(ctx);
		
		if(path.isEmpty()) return AppUtils.trimTrailingSlash(internalRoot);
		if(!path.startsWith("#")) return path;
		
		if(path.startsWith("#SD")) {
			path = AppUtils.joinPath(internalRoot, path.substring(3));
		} else if(path.startsWith("#EXT_SD")) {
			path = AppUtils.joinPath(extSdRoot, path.substring(7));
		} else if(path.startsWith("#USB_")) {
			path = toAliasFromTable(path);
		} else {
			for(int i=0;i<internalVolumes.size();i++) {
				ConnectionProfile site = getSiteAt(i);
				if(site != null) {
					String dirKey = "#" + site.getName() + "/";
					String nameKey = "#" + AppUtils.joinPath(site.getName(), "/");
					if(path.startsWith(nameKey)) {
						path = AppUtils.joinPath(ftpRoot + site.getName() + "/", path.substring(nameKey.length()));
						break;
					}
					if(path.startsWith(dirKey)) {
						path = AppUtils.joinPath(ftpRoot + site.getName() + "/", path.substring(dirKey.length()));
						break;
					}
				}
			}
		}
		
		return AppUtils.trimTrailingSlash(path);
	}
	
	
	/**
	 * Removes doubled or redundant prefixes so each alias starts with one volume tag. "/_$(#"
	 * loses its slash, "#SD/storage/1A2B/x" becomes "/storage/1A2B/x", "#SD/_$(#SD)$_/x" becomes
	 * "_$(#SD)$_/x" and "#SD/#EXT_SD/x" becomes "#EXT_SD/x". The localized internal alias from a
	 * string resource is handled the same way as "#SD".
	 */
	protected static String normalizeAlias(Context ctx, String path) {
		if(path == null || path.isEmpty()) return "";
		
		if(path.startsWith("/_$(#")) path = path.substring(1);
		if(!path.startsWith("#")) return path;
		
		String sdAlias = "#" + AppUtils.getStringRes(ctx, 2131822616);
		String sdStorage = AppUtils.joinPath(sdAlias, "/storage/");
		
		if(path.startsWith("#SD/storage/")) path = path.substring(3);
		if(path.startsWith(sdStorage)) path = path.substring(sdAlias.length());
		if(path.startsWith("#SD/_$(")) path = path.substring(4);
		if(path.startsWith(sdAlias + "/_$(")) path = path.substring(sdAlias.length() + 1);
		
		if(path.startsWith("#SD/#SD")) {
			path = path.substring(4);
		} else if(path.startsWith("#SD/#EXT_SD")) {
			path = path.substring(4);
		} else if(path.startsWith("#SD/#USB")) {
			path = path.substring(4);
		}
		
		return path;
	}
	
	
	// converts a real path to its alias key form
	public static String toKeyPath(Context ctx, String path) {
		// Reverses resolvePath; keys already starting "_$(" are returned unchanged. The path is
		// made full and site paths go back to relative form. The first matching root is then
		// replaced: internal, SD, usbRoot, other USB roots by their key, device table entries by
		// their saved id, then toAliasFromTable. With internalRoot "/storage/emulated/0/",
		// "/storage/emulated/0/Music" gives "_$(#SD)$_/Music".
		if(!isReady()) ensureInitialized(ctx);
		
		if(path.isEmpty()) return AppUtils.trimTrailingSlash(internalRoot);
		if(path.startsWith("_$(")) return path;
		
		ensureFtpRoot(ctx);
		
		String fullPath = toFullPath(ctx, normalizeAlias(ctx, path));
		String result = AppUtils.withTrailingSlash(fullPath.startsWith(ftpRoot) ? stripRoot(ctx, fullPath) : fullPath);
		
		if(result.startsWith(internalRoot)) {
			result = AppUtils.joinPath(internalPrefix, result.substring(internalRoot.length()));
		} else if(!extSdRoot.isEmpty() && isValidVolume(extSdRoot) && result.startsWith(extSdRoot)) {
			result = AppUtils.joinPath(extSdPrefix, result.substring(extSdRoot.length()));
		} else if(!usbRoot.isEmpty() && isValidVolume(usbRoot) && result.startsWith(usbRoot)) {
			result = AppUtils.joinPath(usbPrefix, result.substring(usbRoot.length()));
		} else {
			boolean found = false;
			
			if(!usbPaths.isEmpty()) {
				List list = usbPaths.toList();
				for(int i=0;i<list.size();i++) {
					String s = (String) list.get(i);
					if(result.startsWith(s)) {
						result = AppUtils.joinPath(wrapVolumeKey("#USB_" + toVolumeId(s.toUpperCase()) + "/"), result.substring(s.length()));
						found = true;
						break;
					}
				}
			}
			
			if(!found) {
				ensureVolumeKeys(ctx);
				AttributeMap table = volumeTable.copy();
				for(int i=0;i<table.count();i++) {
					String key = table.keyAt(i);
					if(result.startsWith(key)) {
						String value = table.valueAt(i);
						int comma = value.indexOf(',');
						result = AppUtils.joinPath(wrapVolumeKey("#USB_" + (comma > 0 ? value.substring(comma + 1) : "") + "/"),
								result.substring(key.length()));
						found = true;
						break;
					}
				}
			}
			
			if(!found) result = toAliasFromTable(result);
		}
		
		return AppUtils.trimTrailingSlash(result);
	}
	
	
	/**
	 * When no prefix matched, the result still starts with '/'; empty prefixes are then rebuilt
	 * and the conversion is tried once more.
	 */
	public static String toKeyPathRefreshed(Context ctx, String path) {
		String result = toKeyPath(ctx, path);
		if(result.startsWith("/")) {
			refreshPrefixes(ctx);
			result = toKeyPath(ctx, path);
		}
		
		return result;
	}
	
	
	/**
	 * Builds readable '#' aliases, the form getDisplayPath turns into labels. Relative site paths
	 * become "#site/..." or a site alias. Real paths map internal to "#SD", SD roots to their
	 * pathToKey key or "#EXT_SD", USB roots to their key and device table entries to "#USB_<id>/".
	 */
	public static String toAliasPath(Context ctx, String path) {
		if(isRelativeAlias(ctx, path)) return path;
		if(path.startsWith("#")) return AppUtils.trimTrailingSlash(path);
		
		String result = AppUtils.withTrailingSlash(path);
		if(!result.startsWith("/")) {
			String name = getVolumeName(ctx, result);
			if(!name.isEmpty()) {
				ConnectionProfile site = getSiteOfPath(ctx, result);
				if(site != null)
					return AppUtils.trimTrailingSlash("#" + site.getName() + result.substring(name.length()));
				
				String alias = getSiteAlias(ctx, name);
				if(!alias.isEmpty()) return alias;
				
				return AppUtils.trimTrailingSlash(result.substring(name.length()));
			}
		}
		
		boolean found = false;
		if(result.startsWith(internalRoot)) {
			result = AppUtils.joinPath("#SD", result.substring(internalRoot.length()));
			found = true;
		}
		
		if(!found && !extSdRoot.isEmpty()) {
			List list = extSdPaths.toList();
			// With no scanned SD list, the current root alone is tried.
			if(list.isEmpty()) list.add(extSdRoot);
			
			for(String s : (List<String>) list) {
				if(result.startsWith(s)) {
					String key = pathToKey.lookup(s);
					if(!key.isEmpty()) {
						result = AppUtils.joinPath(key, result.substring(s.length()));
						found = true;
						break;
					}
				}
			}
		}
		
		if(!found && !extSdRoot.isEmpty() && isValidVolume(extSdRoot) && result.startsWith(extSdRoot)) {
			result = AppUtils.joinPath("#EXT_SD", result.substring(extSdRoot.length()));
			found = true;
		}
		
		if(!found && !usbPaths.isEmpty()) {
			for(String s : (List<String>) usbPaths.toList()) {
				if(result.startsWith(s)) {
					String key = pathToKey.lookup(s);
					if(!key.isEmpty()) {
						result = AppUtils.joinPath(key, result.substring(s.length()));
						found = true;
						break;
					}
				}
			}
		}
		
		if(!found) {
			AttributeMap table = volumeTable.copy();
			for(int i=0;i<table.count();i++) {
				String s = AppUtils.trimTrailingSlash(table.keyAt(i));
				if(result.startsWith(s)) {
					result = AppUtils.joinPath("#USB_" + toVolumeId(s.toUpperCase()) + "/", result.substring(s.length()));
					found = true;
					break;
				}
			}
		}
		
		// unknown volume under /storage/ is treated as external SD
		if(!found && result.startsWith("/storage/") && !result.startsWith("/storage/emulated")) {
			// After "/storage/" (9 characters), "/storage/ABCD-0000/dir/" has its next '/' at
			// index 9 of the rest, so the result is "#EXT_SD" joined with "/dir/". A volume name
			// shorter than two characters is left as is.
			int i = result.substring(9).indexOf('/');
			if(i > 1)
				result = AppUtils.joinPath("#EXT_SD", result.substring(i + 9));
		}
		
		return AppUtils.trimTrailingSlash(normalizeAlias(ctx, result));
	}
	
	
	/**
	 * Strips ftpRoot and resolves keys before building the alias, keeping the input's trailing
	 * slash.
	 */
	public static String toAlias(Context ctx, String path) {
		if(!isReady()) ensureInitialized(ctx);
		
		boolean hasSlash = path.endsWith("/");
		String stripped = stripRoot(ctx, path);
		return toAliasPath(ctx, hasSlash ? AppUtils.withTrailingSlash(stripped) : stripped);
	}
	
	
	/**
	 * Turns any path into the label shown to the user. Cache folders become a resource name, site
	 * paths use the site's display name or name, USB keys are unwrapped, and volume tags get
	 * localized names. Any failure returns the path without its trailing slash.
	 */
	public static String getDisplayPath(Context ctx, String path) {
		try {
			if(!isReady()) ensureInitialized(ctx);
			if(ctx == null) return path;
			
			FileRecord record = FileRecord.fromPath(path);
			if(record == null) return path;
			
			path = record.getPath();
			String cacheAlias = getCacheAlias(ctx, path);
			if(!cacheAlias.isEmpty()) return cacheAlias;
			
			String cacheDir = AppUtils.withTrailingSlash(ThumbCache.getDirFor(ctx, Protocol.CACHE));
			path = AppUtils.withTrailingSlash(toAlias(ctx, path));
			String fileDir = AppUtils.withTrailingSlash(ThumbCache.getDirFor(ctx, Protocol.FILE));
			String ftpDir = AppUtils.withTrailingSlash(ThumbCache.getDirFor(ctx, Protocol.FTP));
			
			if(path.startsWith(cacheDir) || path.equalsIgnoreCase(fileDir) || path.equalsIgnoreCase(ftpDir))
				return "#" + AppUtils.getStringRes(ctx, 2131820806);
			
			boolean isUsbKey = path.startsWith("_$(#USB_");
			if(!isUsbKey && !path.startsWith("/") && !path.startsWith("#")) {
				String name = getVolumeName(ctx, path);
				if(!name.isEmpty()) {
					ConnectionProfile site = getSiteOfPath(ctx, path);
					if(site != null) {
						// a connection saved by the connection form has its name and no display name
						path = "#" + (site.getDisplayName().isEmpty() ? site.getName() : site.getDisplayName()) + path.substring(name.length());
						return AppUtils.trimTrailingSlash(path);
					}
					
					String alias = getSiteAlias(ctx, name);
					if(!alias.isEmpty()) return alias;
					
					path = path.substring(name.length());
					return AppUtils.trimTrailingSlash(path);
				}
			}
			
			// "_$(#USB_1A2B)$_/dir" becomes "#USB_1A2B/dir": the characters from index 3 up to the
			// closing marker, without slashes, plus the rest after ")$_".
			if(isUsbKey) {
				int end = path.indexOf(")$_");
				if(end > 3)
					path = path.substring(3, end).replace("/", "") + path.substring(end + 3);
			}
			
			if(path.startsWith("#USB_")) {
				for(int i=0;i<pathToKey.size();i++) {
					if(path.startsWith(pathToKey.keyAt(i))) {
						path = path.replace(pathToKey.keyAt(i), pathToKey.getValue(i));
						break;
					}
				}
			} else if(path.startsWith("#EXT_SD_")) {
				// The id is taken as the 9 characters at index 8 to 16, the length of an id like
				// "1A2B-3C4D". A shorter path throws and falls back to the plain SD name with the
				// first 7 characters cut.
				try {
					String volumeId = path.substring(8, 17);
					String prefix = path.substring(0, 17);
					path = AppUtils.joinPath("#" + AppUtils.getStringRes(ctx, 2131822615) + "_" + volumeId, path.substring(prefix.length()));
				} catch(Exception e) {
					path = AppUtils.joinPath("#" + AppUtils.getStringRes(ctx, 2131822615), path.substring(7));
				}
			} else if(path.startsWith("#EXT_SD")) {
				path = AppUtils.joinPath("#" + AppUtils.getStringRes(ctx, 2131822614), path.substring(7));
			} else if(path.startsWith("#SD")) {
				path = AppUtils.joinPath("#" + AppUtils.getStringRes(ctx, 2131822616), path.substring(3));
			} else if(path.startsWith("#ExtSD")) {
				path = AppUtils.joinPath("#" + AppUtils.getStringRes(ctx, 2131822614), path.substring(6));
			}
			
			return AppUtils.trimTrailingSlash(path);
		} catch(Exception e) {
			return AppUtils.trimTrailingSlash(path);
		}
	}
	
	
	/**
	 * Compares two paths case-insensitively after stripping; with parentIfFile, a file is compared
	 * by its parent folder. Paths FileRecord cannot parse give false.
	 */
	public static boolean isSamePath(Context ctx, String path1, String path2, boolean parentIfFile) {
		FileRecord first = FileRecord.fromPath(path1);
		FileRecord second = FileRecord.fromPath(path2);
		if(first != null && second != null) {
			String s1 = trimPath(ctx, AppUtils.trimTrailingSlash(first.getPath()));
			String s2 = trimPath(ctx, AppUtils.trimTrailingSlash(second.getPath()));
			if(parentIfFile) {
				if(first.isFile()) s1 = AppUtils.getParentFolder(s1);
				if(second.isFile()) s2 = AppUtils.getParentFolder(s2);
			}
			return s1.equalsIgnoreCase(s2);
		}
		
		return false;
	}
	
	
	/**
	 * Only entries of ZIP or EPUB archives get a cache path; other types, empty arguments or
	 * errors give "".
	 */
	public static String getArchiveCachePath(Context ctx, String path, String entry) {
		if(path != null && !path.isEmpty() && entry != null && !entry.isEmpty()) {
			try {
				FileRecord record = FileRecord.fromPath(path);
				if(record == null) return "";
				
				FileType type = FileType.fromExtension(record.getExtension());
				if(type != FileType.ZIP && type != FileType.EPUB) return "";
				
				return ThumbCache.getCachePath(ctx, ThumbCache.getCacheKey(ctx, AppUtils.joinPath(record.getPath(), entry), 0));
			} catch(Exception e) {
				return "";
			}
		}
		
		return "";
	}
	
	
	public static String getDeviceListPath(Context ctx) {
		try {
			return MyApp.settings.getEasyviewPath(ctx, ".device_list");
		} catch(Exception e) {
			return "";
		}
	}
	
	
	/**
	 * Loads the saved device list once. The flag is set before loading, so a failed load is not
	 * retried until isReady resets it.
	 */
	public static void ensureVolumeKeys(Context ctx) {
		if(keysLoaded) return;
		keysLoaded = true;
		
		String path = getDeviceListPath(ctx);
		volumeTable.load(ctx, path);
	}
	
	
	/**
	 * Writes the whole device table back to the same file ensureVolumeKeys reads.
	 */
	public static void saveUsbState(Context ctx) {
		String path = getDeviceListPath(ctx);
		volumeTable.save(ctx, path);
	}
	
	
	public static String getFileNameOf(String path) {
		FileRecord record = FileRecord.fromPath(path);
		if(record == null) return "";
		
		return AppUtils.getFileName(record.getPath());
	}
	
	
	/**
	 * The first segment of a relative path names the site; absolute paths give null.
	 */
	public static ConnectionProfile getSiteOfPath(Context ctx, String path) {
		try {
			String s = trimPath(ctx, path);
			if(!s.startsWith("/")) {
				int i = s.indexOf("/");
				if(i <= 0) return getSiteByName(s);
				return getSiteByName(s.substring(0, i));
			}
		} catch(Exception e) {}
		
		return null;
	}
	
	
	/**
	 * Index into internalVolumes; an out-of-range index or unparsable value gives null.
	 */
	public static ConnectionProfile getSiteAt(int index) {
		try {
			return ConnectionProfile.parse(internalVolumes.getValue(index));
		} catch(Exception e) {
			return null;
		}
	}
	
	
	public static String getSiteNameAt(int index) {
		try {
			ConnectionProfile site = ConnectionProfile.parse(internalVolumes.getValue(index));
			if(site == null) return "";
			
			return site.getName();
		} catch(Exception e) {
			return "";
		}
	}
	
	
	public static ConnectionProfile getSiteByName(String name) {
		try {
			if(name != null && !name.isEmpty())
				return ConnectionProfile.parse(internalVolumes.get(name));
		} catch(Exception e) {}
		
		return null;
	}
	
	
	/**
	 * Builds "#<resource name>_<site name>" when the app settings know the site; otherwise "".
	 */
	public static String getSiteAlias(Context ctx, String name) {
		try {
			if(name != null && !name.isEmpty() && !name.startsWith("/")) {
				ConnectionProfile site = MyApp.settings.findSite(ctx, name);
				if(site != null)
					return "#" + AppUtils.getStringRes(ctx, 2131821354) + "_" + site.getName();
			}
		} catch(Exception e) {}
		
		return "";
	}
	
	
	public static String getFileExtra(Context ctx) {
		try {
			return getFileExtraOf(((Activity) ctx).getIntent());
		} catch(Exception e) {
			return "";
		}
	}
	
	
	/**
	 * Only actions containing ".MAIN" or ".VIEW" past their first character yield the "file"
	 * extra; a missing or empty action also passes. The extra is blanked after reading, so a
	 * second call on the same intent gives "".
	 */
	public static String getFileExtraOf(Intent intent) {
		if(intent == null) return "";
		
		try {
			String action = intent.getAction();
			if(action != null && !action.isEmpty() && action.indexOf(".MAIN") <= 0 && action.indexOf(".VIEW") <= 0)
				return "";
			
			String file = intent.getStringExtra("file");
			intent.putExtra("file", "");
			if(file != null && !file.isEmpty()) return file;
		} catch(Exception e) {}
		
		return "";
	}
	
	
	public static String getFirstSharedPath(Context ctx, String type) {
		List list = getSharedPathsOf(ctx, type);
		String result = "";
		if(list != null && list.size() > 0) {
			String first = (String) list.get(0);
			if(first != null) result = first;
		}
		
		return result;
	}
	
	
	/**
	 * A data URI gives a single path or null. Otherwise each clip item is resolved by URI, falling
	 * back to its text through AppUtils.resolveTextPath, and items that resolve to nothing are
	 * dropped. An empty result is null, and an item with neither a usable URI nor text makes the
	 * whole call return null.
	 */
	public static List getSharedPaths(Context ctx, Intent intent, String type) {
		if(intent == null) return null;
		
		List list;
		try {
			Uri data = intent.getData();
			if(data != null) {
				String path = getPathFromUri(ctx, data);
				if(!path.isEmpty()) {
					List single = new ArrayList();
					single.add(path);
					return single;
				}
				return null;
			}
			
			ClipData clipData = intent.getClipData();
			if(clipData == null) return null;
			
			int itemCount = clipData.getItemCount();
			if(itemCount <= 0) return null;
			
			list = new ArrayList();
			for(int i=0;i<itemCount;i++) {
				ClipData.Item item = clipData.getItemAt(i);
				String path = getPathFromUri(ctx, item.getUri());
				if(path.isEmpty())
					path = AppUtils.resolveTextPath(ctx, item.getText().toString());
				
				if(!path.isEmpty()) list.add(path);
			}
		} catch(Exception e) {
			return null;
		}
		
		if(list.size() <= 0) return null;
		
		return list;
	}
	
	
	public static List getSharedPathsOf(Context ctx, String type) {
		try {
			return getSharedPaths(ctx, ((Activity) ctx).getIntent(), type);
		} catch(Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Paths under the internal root are not external; content URIs and /mnt/media_rw/ paths are.
	 */
	public static boolean isExternalLocation(String path) {
		if(path != null && !path.isEmpty()) {
			String s = AppUtils.withTrailingSlash(path);
			if(s.startsWith(internalRoot)) return false;
			if(s.startsWith("content://")) return true;
			
			return s.startsWith("/mnt/media_rw/");
		}
		
		return false;
	}
	
	
	/**
	 * The last segment of the path without its trailing slash; callers pass upper-cased paths, so
	 * "/STORAGE/1A2B-3C4D/" gives "1A2B-3C4D".
	 */
	public static String toVolumeId(String path) {
		if(path == null) return "";
		
		String s = AppUtils.trimTrailingSlash(path);
		if(s.isEmpty()) return "";
		
		return AppUtils.getFileName(s);
	}
	
	
	/**
	 * Builds an external-storage document URI from a path. The path is stripped and split into
	 * volume, folder and name, with the internal volume using the "primary" id. For id
	 * "1A2B-3C4D", folder "Music" and name "a.mp3", a tree child gives
	 * ".../tree/1A2B-3C4D%3AMusic/document/1A2B-3C4D%3AMusic%2Fa.mp3", with %3A and %2F as encoded
	 * ':' and '/'. Paths that get no URI lose a leading internal root.
	 */
	public static String buildDocumentUri(final Context           ctx, 
                                               String                  path,
					       final boolean           isChildUri,
					       final boolean           withDocument,
                                               final boolean           isDocUri
	)
    {
        try{
			if( ! isReady()) ensureInitialized(ctx);
			
			if(path.startsWith("content://")) return AppUtils.trimTrailingSlash(path);
			
			final String URI_START = "content://com.android.externalstorage.documents/";
			
			path = trimPath(ctx,path);
			if(path.isEmpty()) return path;
			
			VolumePath volume = VolumePath.parseVolumePath(ctx,path,isChildUri);
			if(volume!=null){
				
				String s1 = Uri.encode(volume.relativePath);
				String s3 = Uri.encode(volume.fileName);
				String uuid = volume.volumeUuid;
				if(uuid.isEmpty() && volume.volumeType.equals("SD")) uuid = "primary";
				if ( isChildUri) {

					if(!uuid.isEmpty()) {
						path = isDocUri ?  
								AppUtils.joinPath(URI_START,
										"/document/") 
										+ uuid + "%3A" + s1
										+ "%2F" + s3
								: AppUtils.joinPath(URI_START,
										"/tree/") 
										+ uuid + "%3A" + s1 
										+ "/document/" + uuid + "%3A" + s1
										+ "%2F" + s3
								;
					}
				}
				else if(!uuid.isEmpty()) {
					path = 
							withDocument ? 
							AppUtils.joinPath(URI_START,
												"/tree/") 
								   + uuid + "%3A" + s1 +
								   "/document/" + uuid + "%3A" + s1
							:
							AppUtils.joinPath(URI_START,
												"/tree/") 
								   + uuid + "%3A" + s1;
				}
					
			}
			
			if(path.startsWith(internalRoot)) path = path.substring(internalRoot.length());
			
	        return AppUtils.trimTrailingSlash(path);
					
		} catch (Exception e) {
			return path;
        }
	}
     
	
	/**
	 * Matches SD, USB and device table roots and returns the last segment of the matching root.
	 * For "/mnt/media_rw/" paths the last segment of the path itself is used, so
	 * "/mnt/media_rw/1A2B-3C4D" gives "1A2B-3C4D".
	 */
	public static String getVolumeIdOfPath(Context ctx, String path)
	{
		try {
			
			if(path.startsWith("content://")) return getDocumentVolumeId(ctx, path);
			if(path.isEmpty()) return "";
			
			
			path = AppUtils.withTrailingSlash(path);
			if( !extSdRoot.isEmpty() && path.startsWith(extSdRoot))	
				return AppUtils.getFileName(AppUtils.trimTrailingSlash(extSdRoot));
			
			for(String s: (List<String>) usbPaths.toList())
				if(path.startsWith(s))
					return AppUtils.getFileName(AppUtils.trimTrailingSlash(s));
			
			ensureVolumeKeys(ctx);
			
			AttributeMap table = volumeTable.copy();
			for(int i=0;i<table.count();i++){
		    	String k = table.keyAt(i);
		    	
		    	if(path.startsWith(k))
				    return AppUtils.getFileName(AppUtils.trimTrailingSlash(k));
			}
			
			if(path.startsWith("/mnt/media_rw/"))
				return AppUtils.getFileName( AppUtils.trimTrailingSlash(path));
			
		}catch(Exception e) {}
		return "";
	}
	
	
	/**
	 * Compares volume roots, not paths: both arguments go through getVolumeRootPath, which returns
	 * a plain path as itself with a trailing slash. When the prefix volume has no root, the answer
	 * is !uriIsChild.
	 */
	private static boolean startsWithVolume(Context ctx, 
	                                        String usePrefix,
	                                        String candidatePath,
	                                        boolean uriIsChild )
	{
		String s1 = AppUtils.withTrailingSlash(getVolumeRootPath(ctx,candidatePath)).toLowerCase();
		if(s1.isEmpty()) return false;  

		String s2 = AppUtils.withTrailingSlash(getVolumeRootPath(ctx,usePrefix)).toLowerCase();
		if(s2.isEmpty()) return !uriIsChild;
		
		
		return s1.startsWith(s2);
		
		
	}
	
	
	/**
	 * Result of parseVolumePath: the volume tag without '#', its id, the folder path inside the
	 * volume, and the file name when parsed as a child.
	 */
	public static class VolumePath {
		public String volumeType   = "";
		public String volumeUuid   = "";
		public String relativePath = "";
		public String fileName     = "";
		
		// splits a key path like "_$(#EXT_SD_XXXX-XXXX)$_/dir" into volume type, uuid and relative path
		public static VolumePath parseVolumePath(Context ctx, String path, boolean isChild) {
			// Works on the key form of the path. The tag between "_$(#" and ")$_" is split at the
			// '_' after its name: "EXT_SD_1A2B-3C4D" splits at 6, giving type "EXT_SD" and id
			// "1A2B-3C4D", and "USB_1A2B" splits at 3. A tag without id, like "SD", gets id
			// "primary". Non-key paths and content URIs give null.
			if(path.isEmpty()) return null;
			if(path.startsWith("content://")) return null;
			
			String keyPath = StorageHelper.toKeyPath(ctx, path);
			if(keyPath.startsWith("_$(#")) {
				VolumePath volume = new VolumePath();
				int end = keyPath.indexOf(")$_");
				if(end < 0) return null;
				
				if((volume.relativePath = TextUtils2.substringFrom(keyPath, end + 3)).startsWith("/"))
					volume.relativePath = volume.relativePath.substring(1);
				
				String relative = volume.relativePath = AppUtils.trimTrailingSlash(volume.relativePath);
				if(isChild) {
					volume.fileName = AppUtils.getFileName(relative);
					volume.relativePath = AppUtils.trimTrailingSlash(AppUtils.getParentFolder(volume.relativePath));
				}
				
				String key = TextUtils2.substringSafe(keyPath, 4, end);
				int separator;
				if(!key.equalsIgnoreCase("EXT_SD") && !key.equalsIgnoreCase("USB"))
					separator = key.indexOf("_", key.startsWith("EXT_SD") ? 6 : 0);
				else
					separator = -1;
				
				String uuid = "FFFF-FFFF";
				if(separator > 0) {
					volume.volumeType = TextUtils2.substringSafe(key, 0, separator);
					if((volume.volumeUuid = TextUtils2.substringFrom(key, separator + 1)).isEmpty())
						volume.volumeUuid = "FFFF-FFFF";
				} else {
					volume.volumeType = key;
					volume.volumeUuid = "primary";
				}
				
				if((key.equalsIgnoreCase("EXT_SD") || key.equalsIgnoreCase("USB")) && separator < 0) {
					// For bare "EXT_SD" or "USB" the id comes from the resolved path.
					// "/mnt/media_rw/" is 14 characters, so "/mnt/media_rw/1A2B-3C4D/dir" gives
					// the first folder "1A2B-3C4D"; without such a folder, getVolumeIdOfPath is
					// asked.
					String fullPath = AppUtils.withTrailingSlash(StorageHelper.toFullPathFromKey(ctx, keyPath));
					String rest = AppUtils.trimTrailingSlash(fullPath.startsWith("/mnt/media_rw/") ? TextUtils2.substringFrom(fullPath, 14) : fullPath);
					int slash = rest.indexOf('/');
					String volumeId;
					if(slash > 0)
						volumeId = TextUtils2.substringSafe(rest, 0, slash);
					else
						volumeId = "";
					
					if(volumeId.isEmpty()) volumeId = StorageHelper.getVolumeIdOfPath(ctx, rest);
					if(!volumeId.isEmpty()) uuid = volumeId;
					
					if(!uuid.isEmpty()) {
						volume.volumeType = key;
						volume.volumeUuid = uuid;
					}
				}
				
				return volume;
			}
			
			return null;
		}
	}
	


	/** A path on a removable volume that only document access (SAF) reaches. */
	public static boolean isMediaRwPath(String path) {
		return isExternalLocation(path);
	}

	public static String getMediaRwPathOf(Context ctx, Uri uri) {
		return getMediaRwPath(ctx, uri);
	}

	public static String getStorageRootFor(Context ctx, String path) {
		return getVolumeRootOf(ctx, path);
	}

	public static String getRelativePath(Context ctx, String path) {
		return getRelativeFromRoot(ctx, path);
	}

	public static String getVolumeKeyOf(Context ctx, String path) {
		return getVolumeIdOfPath(ctx, path);
	}

	public static boolean isRemotePath(Context ctx, String path) {
		return isFtpPath(ctx, path);
	}

	public static String toDisplayPath(Context ctx, String path) {
		return getDisplayPath(ctx, path);
	}

	// The names other screens call the path helpers by.

	/** The file the app keeps its cached data of a local file in (ThumbCache's cache path for it). */
	public static String getDataPath(Context ctx, String path) {
		return ThumbCache.buildCachePath(ctx, resolvePath(ctx, path), false);
	}

	/** A stored (trimmed) path made a full one again. */
	public static String restoreValue(Context ctx, String stored) {
		return resolvePath(ctx, stored);
	}

	public static boolean isRemote(Context ctx, String path) {
		return isRemotePath(ctx, path);
	}

	/** The full local path of a stored (trimmed or aliased) path. */
	public static String toLocalPath(Context ctx, String path) {
		return resolvePath(ctx, path);
	}

	public static String resolveLocalPath(Context ctx, String path) {
		return resolvePath(ctx, path);
	}

	public static String getStoragePath(Context ctx, String path) {
		return resolvePath(ctx, path);
	}

	/** The file system path of a stored path or a document address. */
	public static String toSystemPath(Context ctx, String path) {
		return toFullPath(ctx, path);
	}

	public static boolean isExternalSdPath(Context ctx, String path) {
		return isExtSdPath(ctx, path);
	}

	public static boolean isExternalPath(Context ctx, String path) {
		return isExternalLocation(path);
	}

	public static String toAliasForPath(Context ctx, String path) {
		return toAliasPath(ctx, path);
	}

	/** The /mnt/media_rw path of a document address or path (the path itself when it has none). */
	public static String resolveMediaRwPath(Context ctx, String path) {
		return getMediaRwPathOfUri(ctx, path);
	}

	/** The public download folder, with a trailing slash. */
	public static String getDownloadPath(Context ctx) {
		return getVolumeRootPath(ctx, "#DOWN");
	}

	/** Asks the media store to scan the folder again, so files just written there are listed. */
	public static void refreshFolder(Context ctx, String folder) {
		try {
			// The scan is requested without MIME types or a completion callback, and failures are
			// ignored.
			android.media.MediaScannerConnection.scanFile(ctx, new String[]{folder}, null, null);
		} catch (Exception ignored) {
		}
	}

	/** The local copy kept in the cache for a remote path; a local path is its own copy. */
	public static String getCachePath(Context ctx, String path) {
		// isRemotePath is isFtpPath here, which is true only for the top folder of an area, so
		// most paths take the resolvePath branch.
		return isRemotePath(ctx, path) ? app.cachesize.ThumbCache.getCachedPath(ctx, path) : resolvePath(ctx, path);
	}
}
