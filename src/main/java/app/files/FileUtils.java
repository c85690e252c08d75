/*
 * Static helpers read, write, zip, delete and check files, reaching each path either directly
 * through java.io or through the storage access framework, depending on
 * StorageHelper.isMediaRwPath. The write paths funnel into openOutputStream, which tries a
 * content-resolver stream, then a DocumentFile with granted URI permissions, then a plain
 * FileOutputStream. hasPathAccess is called before many writes because it creates the parent
 * folder when missing. Text reads go through TextDecoder into a TextBuffer, where a returned
 * TextEncoding.ttAuto means failure. Zip helpers write to a temporary name first, then delete the
 * target and rename, because renameFile refuses an existing destination.
 */
package app.files;

import androidx.documentfile.provider.DocumentFile;

import archive.ZipArchive;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.config.ErrorCodeHolder;
import app.config.Protocol;
import app.config.StorageHelper;
import app.image.ThumbnailCache;
import app.text.AttributeMap;
import app.text.DataReader;
import app.text.StringInputStream;
import app.text.TextBuffer;
import app.text2.TextDecoder;
import app.text2.TextEncoding;
import textutil.TextUtils2;

import com.alvario.easyview.MyApp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

public abstract class FileUtils
{
	/**
	 * Freshness uses a sliding window: a hit stamps the file with the current time. Example:
	 * max_age 60000 and a file last touched 90 s ago is stale, so it returns false, and it is also
	 * deleted when it lies under the thumbnail cache folder. A file touched 10 s ago returns true
	 * and its age restarts from zero. A max_age of zero or less skips the age test.
	 */
	public static boolean isFreshCache(Context ctx, String file, boolean need_len, long max_age)
	{
		if(file==null || file.isEmpty()) return false;
		StorageEntry fp = new StorageEntry(ctx, file);
		if(!fp.exists()) return false;
		if(need_len && fp.length()<=0) return false;
		if(max_age<=0) return true;
		if(fp.lastModified()<(System.currentTimeMillis()-max_age))
		{
			// Both sides are lowercased, so the cache-folder test ignores case, and the trailing
			// slash keeps a sibling folder sharing the name prefix from matching.
			if(fp.getPath().toLowerCase().startsWith(AppUtils.withTrailingSlash(ThumbCache.getDirForType(ctx, Protocol.NONE, false)).toLowerCase()))
			{
				fp.setWritable(true);
				fp.delete();
			}
			return false;
		}
		fp.setLastModified(System.currentTimeMillis());
		return true;
	}


	public static boolean zipListToFile(Context ctx, String file, List<String> list)
	{
		// The list is zipped under a side name, and the real file is replaced only after the
		// archive is written and found valid. A failure at any step leaves the old file untouched
		// and removes the side file.
		String tmp_file=file+"._$zip$_";
		boolean zip_ok=false;
		boolean done=false;
		try
		{
			String text=AppUtils.joinLines(list);
			try(ZipFile zip=new ZipFile(tmp_file)){
				try(InputStream is=new StringInputStream(text))
				{
					ZipParameters parameters=new ZipParameters();
					// The whole list goes into one entry under this fixed name, so the archive
					// holds exactly one entry.
					parameters.setFileNameInZip("easyview.file.data");
					zip.addStream(is, parameters);
					zip_ok=true;
				}
			}
			catch(Exception ignored)
			{
				deleteFile(ctx, tmp_file);
				zip_ok=false;
			}
			finally {
				if(!zip_ok) deleteFile(ctx, tmp_file);
			}
			// isFileValid requires the side file to exist as a regular file, so a zip4j call that
			// created nothing does not replace the target.
			if(zip_ok && isFileValid(ctx, tmp_file))
			{
				// The target is deleted first because renameFile fails with code -14 when the
				// destination already exists.
				deleteFile(ctx, file);
				renameFile(ctx, tmp_file, file);
				done=true;
			}
		}
		catch(Exception ignored)
		{
		}
		finally
		{
			if(!done) deleteFile(ctx, tmp_file);
		}

		return done;
	}



// my file utils
	public static boolean renameFile(Context ctx, String fileFrom, String fileTo)
	{
		try
		{
			// This code is set before anything else, so an exception or a false renameTo leaves it
			// in ErrorCodeHolder. Only the success branch resets it to 0.
			ErrorCodeHolder.setError(-1006);
			StorageEntry fpFrom=new StorageEntry(ctx, fileFrom);
			StorageEntry fpTo=new StorageEntry(ctx, fileTo);
			if(!fpFrom.exists())
			{
				ErrorCodeHolder.setError(-3); // not-exists
				return false;
			}
			if(fpTo.exists())
			{
				ErrorCodeHolder.setError(-14); // path-exists
				return false;
			}
			if(fpFrom.renameTo(fpTo))
			{
				ErrorCodeHolder.setError(0); // success
				return true;
			}
		}
		catch(Exception ignored){}
		return false;
	}


// file utils
	public static boolean touchFile(Context ctx, String f)
	{
		// touchFileAtSafe adds only a second null check and catch around touchFileAt.
		return touchFileAtSafe(ctx, f, System.currentTimeMillis());
	}
	public static boolean touchFileAt(Context ctx, String f, long ft)
	{
		if(f==null || f.isEmpty()) return false;
		try
		{
			StorageEntry fp=new StorageEntry(ctx, f);
			if(!fp.exists()) return false;
			// A time of zero or less means now. Example: touchFileAt(ctx, f, 0) stamps the current
			// clock.
			return fp.setLastModified(ft>0 ? ft : System.currentTimeMillis());
		}
		catch(Exception ignored){ }
		return false;
	}
	public static boolean touchFileAtSafe(Context ctx, String f, long ft)
	{
		if(f==null || f.isEmpty()) return false;
		try
		{
			return touchFileAt(ctx, f, ft);
		}
		catch(Exception ignored){ }
		return false;
	}
	public static long getFileSize(Context ctx, String f)
	{
		try
		{
			// Any exception yields -1, so callers can tell a failed lookup from an empty file,
			// which gives 0.
			return new StorageEntry(ctx, f).length();
		}
		catch(Exception ignored){ }
		return -1;
	}



// document utils
	public static DocumentFile findDocumentFile(Context ctx, File file, boolean is_dir, boolean perms_check)
	{
		return findDocumentFileFull(ctx, file, is_dir, false, perms_check);
	}
	public static DocumentFile getTreeDocumentFile(Context ctx, String uri)
	{
		return getDocumentFile(ctx, uri, true);
	}
	public static DocumentFile getDocumentFile(Context ctx, String uri, boolean is_tree)
	{
		try
		{
			Uri res=getUri(ctx, uri, is_tree);
			// A tree URI gives a DocumentFile that can list and create children, while a single
			// URI gives one that addresses only that document.
			return is_tree ? DocumentFile.fromTreeUri(ctx, res) : DocumentFile.fromSingleUri(ctx, res);
		}
		catch(Exception ignored){ }
		return null;
	}
	public static DocumentFile getDocumentFileOrFile(Context ctx, String file, boolean is_tree, boolean perms_check)
	{
		try
		{
			// The SAF URI is tried first, with perms_check forcing that route. When no URI comes
			// back, the plain File is wrapped, and the directory flag comes from the live file
			// system.
			Uri u=getDocumentUri(ctx, file, is_tree, perms_check);
			if(u==null)
			{
				File f=new File(file);
				return findDocumentFileFull(ctx, f, f.isDirectory(), false, false);
			}
			return is_tree ? DocumentFile.fromTreeUri(ctx, u) : DocumentFile.fromSingleUri(ctx, u);
		}
		catch(Exception ignored){ }
		return null;
	}


// file util
	public static ParcelFileDescriptor openFileDescriptor(Context ctx, String fname, String mode)
	{
		try
		{
			if(StorageHelper.isMediaRwPath(fname))
			{
				// Media-rw paths skip the mode parsing below and pass the mode string straight to
				// the content resolver.
				Uri u=getUri(ctx, fname, true);
				return ctx.getContentResolver().openFileDescriptor(u, mode);
			}
			// Mode letters map to flags. Any 'w' or 'a' gives write access, read-write when 'r' is
			// also given, and any 'a' adds append. Anything else opens read-only.
			int m;
			if(mode.contains("w") || mode.contains("a")) m=mode.contains("r") ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_WRITE_ONLY;
			else m=ParcelFileDescriptor.MODE_READ_ONLY;
			// Example: "wa" gives MODE_WRITE_ONLY | MODE_APPEND, "rw" gives MODE_READ_WRITE, and
			// "r" gives MODE_READ_ONLY. A null mode throws here and the method returns null.
			if(mode.contains("a")) m|=ParcelFileDescriptor.MODE_APPEND;
			return ParcelFileDescriptor.open(new File(fname), m);
		}
		catch(Exception ignored) { }
		return null;
	}
	public static ParcelFileDescriptor openReadFileDescriptor(Context ctx, String fname)
	{
		return openFileDescriptor(ctx, fname, "r");
	}
	public static FileInputStream openInputStream(Context ctx, String fname)
	{
		try
		{
			if(StorageHelper.isMediaRwPath(fname))
			{
				Uri u=getShareUri(ctx, fname, true);
				// The cast holds only when the provider hands back a FileInputStream. A
				// ClassCastException falls through to the direct open below, as do all other
				// failures.
				return (FileInputStream)ctx.getContentResolver().openInputStream(u);
			}
		}
		catch(Exception ignored) { }
		try
		{
			return new FileInputStream(fname);
		}
		catch(Exception x) { return null; }
	}
	public static InputStream openDocumentInputStream(Context ctx, DocumentFile doc)
	{
		try
		{
			if(ctx.getContentResolver()==null) return null;
			return ctx.getContentResolver().openInputStream(doc.getUri());
		}
		catch(Exception ignored){ }
		return null;
	}
	public static OutputStream openOutputStream(Context ctx, String path)
	{
		try
		{
			// The result is ignored. The call is made so that the parent folder is created before
			// any open attempt.
			hasPathAccess(ctx, path);
			try
			{
				// First attempt: a content-resolver stream on the share URI for media-rw paths. A
				// null stream or an exception moves on to the file-based attempts.
				if(StorageHelper.isMediaRwPath(path))
				{
					Uri u=getShareUri(ctx, path, true);
					OutputStream os=ctx.getContentResolver().openOutputStream(u, "rw");
					if(os!=null) return os;
				}
			}
			catch(Exception ignored) { }
			File file=new File(path);
			try
			{
				DocumentFile doc=findDocumentFile(ctx, file, false, true);
				if(doc==null) doc=DocumentFile.fromFile(file);
				if(doc!=null)
				{
					Uri tree_uri=doc.getUri();
					// When the file is not writable through java.io, a read and write grant is
					// taken on the document URI, and persisted where possible, before the direct
					// open is retried.
					if(tree_uri!=null && !file.canWrite())
					{
						ctx.grantUriPermission(ctx.getPackageName(), tree_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						try
						{
							if(ctx.getContentResolver()!=null)
							{
								ctx.getContentResolver().takePersistableUriPermission(tree_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							}
						}
						catch(Exception ignored) { }
					}
					if(!hasPathAccess(ctx, path)) return null;
					return new FileOutputStream(path);
				}
			}
			catch(Exception ignored){ }
			// The later blocks are fallbacks reached when the DocumentFile attempt above threw.
			// Each re-runs hasPathAccess so that the parent folder exists before the direct open.
			hasPathAccess(ctx, path);
			DocumentFile doc=null;
			try
			{
				doc=findDocumentFile(ctx, file, false, true);
				if(doc==null)
				{
					try
					{
						hasPathAccess(ctx, path);
						return new FileOutputStream(path);
					}
					catch(Exception ignored) { }
				}
			}
			catch(Exception ignored){ }
			if(doc==null) doc=DocumentFile.fromFile(file);
			if(doc==null)
			{
				// With no document at all, only paths inside the app's thumbnail cache folder are
				// still opened directly.
				if(path.toLowerCase().startsWith(ThumbCache.getDirFor(ctx, Protocol.NONE).toLowerCase()))
				{
					hasPathAccess(ctx, path);
					return new FileOutputStream(path);
				}
				return null;
			}
			if(file.getParentFile()!=null && !file.getParentFile().exists())
			{
				if(!hasPathAccess(ctx, path)) return null;
			}
			hasPathAccess(ctx, path);
			return new FileOutputStream(file);
		}
		catch(Exception ignored) { }
		return null;
	}
	/**
	 * Maps the volume holding a path to the prefix that findTreeUri passes to
	 * AppUtils.findMatchingPath. An unknown volume gives the app files folder plus "perm.ext_sd",
	 * "primary" (case-insensitive) gives an empty prefix, and any other key is appended after a
	 * dot.
	 */
	private static String getExtSdPrefix(Context ctx, String volval)
	{
		String pref;
		String volume_key=StorageHelper.getVolumeKeyOf(ctx, AppUtils.trimTrailingSlash(volval));
		if(volume_key==null || volume_key.isEmpty()) pref=StorageHelper.getAppFilesDir(ctx)+"perm.ext_sd";
		else if(volume_key.equalsIgnoreCase("primary")) pref="";
		else pref=StorageHelper.getAppFilesDir(ctx)+"perm.ext_sd."+volume_key;
		return pref;
	}
	public static Uri getChildDocumentsUri(Context ctx, String fname, boolean dir)
	{
		try
		{
			fname=StorageHelper.resolvePath(ctx, fname);
			// Only media-rw paths get a children URI, and every other path returns null.
			if(!StorageHelper.isMediaRwPath(fname)) return null;
			FileRecord fp=FileRecord.parse(fname);
			if(fp==null) return null;
			String fs_path=StorageHelper.getPathOrUri(ctx, fp.getPath(), dir);
			Uri u=Uri.parse(fs_path);
			// The permission is taken before the URI is rebuilt, so the resolver accepts queries
			// on the children URI.
			grantUriPermissionPersist(ctx, u);
			Uri cu=parseUri(ctx, fs_path);
			return DocumentsContract.buildChildDocumentsUriUsingTree(cu, DocumentsContract.getTreeDocumentId(u));
		}
		catch(Exception ignored){ }
		return null;
	}
	public static Uri parseUri(Context ctx, String uri)
	{
		try
		{
			// A stored tree URI matching the string wins, and the string itself is parsed when
			// none matches.
			String uri2=findTreeUri(ctx, uri);
			if(uri2==null || uri2.isEmpty()) uri2=uri;
			return Uri.parse(uri2);
		}
		catch(Exception ignored){ }
		return null;
	}

	public static boolean isAppFile(Context ctx, StorageEntry fp)
	{
		if(fp==null) return false;
		try
		{
			String tn=fp.getPath();
			// A directory gets a trailing slash before the prefix test, so the cache root folder
			// itself matches a root string that ends in a slash. The test is case-sensitive.
			if(fp.isDirectory()) tn=AppUtils.withTrailingSlash(tn);
			return tn.startsWith(ThumbCache.getCacheRoot(ctx));
		}
		catch(Exception ignored) { }
		return false;
	}
	public static boolean isAppPath(Context ctx, String fname)
	{
		try
		{
			String p=StorageHelper.resolvePath(ctx, fname);
			StorageEntry fe=new StorageEntry(ctx, p);
			return FileUtils.isAppFile(ctx, fe);
		}
		catch(Exception ignored){ }
		return false;
	}

	public static boolean isZipEntryExists(Context ctx, String fname)
	{
		try
		{
			fname=StorageHelper.resolvePath(ctx, fname);
			if(!StorageHelper.isValidVolume(fname)) return false;
			FileRecord fp=FileRecord.parse(fname);
			if(fp==null) return false;
			String ftn=fp.getPath();
			// Paths under ThumbCache.basePath count as present without touching storage.
			if(ftn.startsWith(ThumbCache.basePath)) return true;
			StorageEntry fp2=new StorageEntry(ctx, ftn);
			return fp2.exists();
		}
		catch(Exception ignored) { }
		return false;
	}

	public static boolean isZipFile(Context ctx, String file)
	{
		try
		{
			try(InputStream is=openInputStream(ctx, file);)
			{
				if(is==null) return false;
				// These four bytes are the ZIP local file header signature. A first read returning
				// fewer than four bytes counts as not a zip.
				byte[] hdr={'P','K',3,4}, buf=new byte[4];
				int c=is.read(buf, 0, 4);
				if(c<4) return false;
				for(int i=0; i<4; i += 1){ if(buf[i]!=hdr[i]) return false; }
				return true;
			}
		}
		catch(Exception ignored){ }
		return false;
	}

	public static byte[] readAllBytes(Context ctx, InputStream in)
	{
		// A limit of -1 is passed to DataReader.read for a full read, and any failure gives null.
		return FileUtils.readBytes(ctx, in, -1);
	}
	public static byte[] readBytes(Context ctx, InputStream in, int limit)
	{
		try
		{
			return DataReader.read(in, limit);
		}
		catch(Exception ignored) { }
		return null;
	}

	public static List<String> readLines(Context ctx, String fn)
	{
		return FileUtils.readLinesAuto(ctx, fn, true);
	}
	public static List<String> readLinesWithEncoding(Context ctx, String fn, TextEncoding encoding)
	{
		return readLinesTrimmed(ctx, fn, encoding, true);
	}
	public static Uri getUri(Context ctx, String uri, boolean is_tree)
	{
		return getDocumentUri(ctx, uri, is_tree, false);
	}
	public static List<String> readLinesTrimmed(Context ctx, String fn, TextEncoding encoding, boolean remove_empty)
	{
		try
		{
			// readTextWithCharset yields "" when reading or decoding fails, so a missing file and
			// an empty file both reach the split with empty text.
			String str=readTextWithCharset(ctx, fn, encoding);
			List<String> res=AppUtils.splitToList(str, (int)'\n');
			if(res==null) return null;
			// The walk runs backwards so that removing an element never shifts one not yet
			// visited.
			for(int i=res.size()-1; i>=0; i -= 1)
			{
				String li=res.get(i).replace((char)0xe, '=');
				// The trim also strips a '\r' left by CRLF line ends. Example: " b\r" becomes "b",
				// and with remove_empty a line holding only spaces is dropped.
				li=li.trim();
				if(remove_empty && li.isEmpty()) res.remove(i);
				else res.set(i, li);
			}
			return res;
		}
		catch(Exception ignored) { }
		return null;
	}
	public static Uri getDocumentUri(Context ctx, String file, boolean is_tree, boolean perms_check)
	{
		try
		{
			file=StorageHelper.resolvePath(ctx, file);
			// perms_check forces the document-URI route even for paths that are not media-rw.
			// Otherwise a plain path is simply parsed as a URI.
			if(perms_check || StorageHelper.isMediaRwPath(file))
			{
				FileRecord fp=FileRecord.parse(file);
				if(fp==null) return null;
				String zTree=StorageHelper.getPathOrUri(ctx, fp.getPath(), is_tree);
				Uri u=Uri.parse(zTree);
				grantUriPermissionPersist(ctx, u);
				Uri cu=parseUri(ctx, zTree);
				// When no stored tree matches, the path's own tree URI serves as the base.
				if(cu==null) cu=u;
				// A tree request builds from the document id of the URI, and a non-tree request
				// from its tree id.
				if(is_tree) return DocumentsContract.buildDocumentUriUsingTree(cu, DocumentsContract.getDocumentId(u));
				return DocumentsContract.buildDocumentUriUsingTree(cu, DocumentsContract.getTreeDocumentId(u));
			}
			return Uri.parse(file);
		}
		catch(Exception ignored){ }
		return null;
	}


// text utils
	public static List<String> readLinesAuto(Context ctx, String fn, boolean remove_empty)
	{
		return readLinesTrimmed(ctx, fn, TextEncoding.ttAuto, remove_empty);
	}
	public static boolean writeStream(Context ctx, String fn, InputStream is, boolean exists_ok)
	{
		try
		{
			// Media-rw paths are written through the document route, and all other paths through
			// java.io.
			if(StorageHelper.isMediaRwPath(fn))
			{
				return writeDocumentStream(ctx, fn, is, exists_ok);
			}
			return writeFileStream(ctx, fn, is, exists_ok);
		}
		catch(Exception x) { }
		return false;
	}
	public static boolean readTextInto(Context ctx, TextBuffer out, String path)
	{
		return readTextIntoWithEncoding(ctx, out, path, TextEncoding.ttAuto);
	}


	private static boolean writeFileStream(Context ctx, String fp, InputStream in, boolean exists_ok)
	{
		// A null stream fails at once, so copyFileContent with a missing source returns false.
		if(in==null) return false;
		try
		{
			File f=new File(fp);
			boolean exists=false;
			try
			{
				exists=f.exists();
				hasPathAccess(ctx, fp);
				if(!exists && f.getParentFile()!=null) f.getParentFile().mkdirs();
			}
			catch(Exception ignored){ }
			// An existing non-empty target is left as is and reported as written when the stream
			// reports no available bytes or exactly the target's length. Example: a 500-byte file
			// and available() of 500 skip the copy.
			if(exists && f.length()>0)
			{
				long in_len=in.available();
				if(in_len<=0 || in_len==f.length()) return true;
			}
			long write_bytes=0;
			// exists_ok deletes the old file so the new content replaces it. Without it,
			// FileOutputStream truncates the file anyway.
			if(exists_ok && exists)
			{
				try
				{
					f.setWritable(true);
					f.delete();
				}
				catch(Exception ignored){ }
			}
			try(OutputStream os=new FileOutputStream(f);)
			{
				// The copy buffer is 160 KiB. Reads returning 0 bytes are skipped, and the loop
				// ends only at -1.
				byte[] buff=new byte[163840];
				int l;
				long src_len=in.available();
				while((l=in.read(buff))>=0)
				{
					if(l!=0)
					{
						os.write(buff, 0, l);
						write_bytes += l;
					}
				}
				// Success is returned once the whole stream is written. Any exception removes the
				// partial file.
				os.flush();
				return true;
			}
			catch(Exception ignored)
			{
				deleteFile(ctx, fp);
			}
		}
		catch(Exception x) { }
		return false;
	}
	public static boolean readTextIntoWithEncoding(Context ctx, TextBuffer out, String path, TextEncoding encoding)
	{
		return readTextIntoLimited(ctx, out, path, encoding, -1);
	}
	public static boolean readTextIntoLimited(Context ctx, TextBuffer out, String path, TextEncoding encoding, int limit)
	{
		boolean ok=false;
		try
		{
			// The buffer is cleared first, so a failed read leaves it empty rather than holding
			// old text.
			out.clear();
			// The block size is raised to at least 2 MiB, and a larger size already set is kept.
			if(out.getBlockSize()<2097152) out.setBlockSize(2097152);
			// The detector fills out and returns the encoding it used, and ttAuto as a result
			// means nothing was decoded.
			if(TextDecoder.detectFileEncodingLimited(ctx, out, path, encoding, limit)!=TextEncoding.ttAuto) ok=true;
		}
		catch(Exception ignored){ }
		return ok;
	}

	/**
	 * Follows the same rules as writeFileStream but goes through the document entry and
	 * openOutputStream. A null stream deletes the target and fails.
	 */
	private static boolean writeDocumentStream(Context ctx, String fp, InputStream in, boolean exists_ok)
	{
		if(in==null) return false;
		try
		{
			DocumentFile f=getTreeDocumentFile(ctx, fp);
			boolean exists=false;
			try
			{
				// Existence is read before any deletion, so exists_ok decides below whether the
				// old document is removed.
				exists=f.exists();
				if(!exists && f.getParentFile()!=null && f.getParentFile().getName()!=null)
				{
					f.getParentFile().createDirectory(f.getParentFile().getName());
				}
			}
			catch(Exception ignored){ }
			if(exists && f.length()>0)
			{
				long in_len=in.available();
				if(in_len<=0 || in_len==f.length()) return true;
			}
			long write_bytes=0;
			if(exists_ok && exists)
			{
				try
				{
					f.delete();
				}
				catch(Exception ignored)
				{
				}
			}
			// The stream comes from openOutputStream, so the same permission and fallback chain
			// applies as for other writes. A null stream makes try-with-resources skip the close.
			try(OutputStream os=openOutputStream(ctx, fp))
			{
				byte[] buff=new byte[163840];
				int l;
				if(os==null)
				{
					deleteFile(ctx, fp);
					return false;
				}
				long src_len=in.available();
				while((l=in.read(buff))>=0)
				{
					if(l!=0)
					{
						os.write(buff, 0, l);
						write_bytes += l;
					}
				}
				os.flush();
				return true;
			}
			catch(Exception ignored)
			{
				deleteFile(ctx, fp);
			}
		}
		catch(Exception x) { }
		return false;
	}
	public static DocumentFile findDocumentFileFull(Context ctx, File file, boolean is_tree, boolean prefer_media_store, boolean perms_check)
	{
		return resolveDocumentFile(ctx, file, is_tree, prefer_media_store, perms_check, false);
	}
	public static char[] decodeStreamChars(Context ctx, String p, InputStream in, int expected_max_bytes)
	{
		return TextDecoder.decodeStream(ctx, p, in, "", expected_max_bytes);
	}
	public static DocumentFile resolveDocumentFile(Context ctx, File file, boolean is_tree, boolean prefer_media_store, boolean perms_check, boolean allow_file_URI)
	{
		try
		{
			Uri uriPrefix=null;
			Uri uriDocument=null;
			// Paths on the volume tagged "#SD" use their raw absolute path as both the tree base
			// and the document URI. Other paths look up a stored tree URI, falling back to that
			// volume's root without its trailing slash.
			if(file.getAbsolutePath().startsWith(StorageHelper.getVolumeRootPath(ctx, "#SD")))
			{
				uriPrefix = Uri.parse(file.getAbsolutePath());
				uriDocument = uriPrefix;
			}
			else
			{
				String zTree=findTreeUri(ctx, file.getAbsolutePath());
				if(zTree==null || zTree.isEmpty())
				{
					zTree=StorageHelper.getVolumeRootPath(ctx, "#SD");
					zTree=AppUtils.trimTrailingSlash(zTree);
				}
				if(zTree==null || zTree.isEmpty()) return null;
				uriPrefix=Uri.parse(zTree);
				String zPath=StorageHelper.buildDocumentUri(ctx, file.getAbsolutePath(), file.isFile(), false, prefer_media_store);
				uriDocument = (zPath != null &&  !zPath.isEmpty()) ? Uri.parse(zPath) : null;
				if(uriDocument==null) uriDocument = Uri.fromFile(file);
			}
			DocumentFile doc=null;
			// The resolution tries a child-documents URI under the tree, then the document URI as
			// a tree, then as a single document, and the first non-null result wins.
			if(is_tree) try
			{
				Uri tree=DocumentsContract.buildChildDocumentsUriUsingTree(uriPrefix, DocumentsContract.getDocumentId(uriDocument));
				doc = (tree!=null) ? DocumentFile.fromTreeUri(ctx, tree) : null;
			}
			catch(Exception ignored){ }
			if(doc==null)
			{
				if(uriDocument == null) uriDocument = Uri.fromFile(file);
				if(uriDocument == null) return null;
			}
			if(doc==null && is_tree) try
			{
				doc=DocumentFile.fromTreeUri(ctx, uriDocument);
			}
			catch(Exception ignored){ }
			if(doc==null) try
			{
				DocumentFile doc1=DocumentFile.fromSingleUri(ctx, uriDocument);
				if(doc1!=null) doc=doc1;
			}
			catch(Exception ignored){ }
			if(doc==null) return null;
			// With perms_check the parent folder must exist or be creatable, since hasPathAccess
			// creates it, or the resolved document is dropped.
			if(perms_check && !hasPathAccess(ctx, file.getAbsolutePath())) return null;
			return doc;
		}
		catch(Exception ignored){ }
		return null;
	}

// text utils
	public static String readText(Context ctx, String fn)
	{
		return readTextWithCharset(ctx, fn, TextEncoding.ttAuto);
	}
	public static Uri getShareUri(Context ctx, String file, boolean is_dir)
	{
		try
		{
			file=StorageHelper.resolvePath(ctx, file);
			// FileProvider throws for files outside its configured roots. That lands in the catch
			// below and returns null.
			Uri su=FileProvider.getUriForFile(ctx, AppUtils.getFileProviderAuthority(), new File(file));
			if(su!=null) return su;
			if(StorageHelper.isMediaRwPath(file))
			{
				FileRecord fp=FileRecord.parse(file);
				if(fp==null) return null;
				String zTree=StorageHelper.getPathOrUri(ctx, fp.getPath(), is_dir);
				Uri u=Uri.parse(zTree);
				grantUriPermissionPersist(ctx, u);
				Uri cu=parseUri(ctx, zTree);
				// Note the reversal against getDocumentUri: here a directory uses the document id
				// and a file uses the tree id with a children URI.
				return is_dir ? DocumentsContract.buildDocumentUriUsingTree(cu, DocumentsContract.getDocumentId(u)) : DocumentsContract.buildChildDocumentsUriUsingTree(cu, DocumentsContract.getTreeDocumentId(u));
			}
		}
		catch(Exception ignored) { }
		return null;
	}
	public static String readTextWithCharset(Context ctx, String fn, TextEncoding charset)
	{
		try
		{
			// The buffer starts at 64 KiB with 2 MiB blocks. Both failure and an undetected
			// encoding return "", so callers cannot tell them from an empty file.
			TextBuffer content=new TextBuffer(65536);
			content.setBlockSize(2097152);
			TextEncoding ok=TextDecoder.detectFileEncoding(ctx, content, fn, charset);
			return ok==TextEncoding.ttAuto ? "" : content.toString();
		}
		catch(Exception ignored)
		{
		}
		return "";
	}
	public static boolean grantUriPermissionPersist(Context ctx, Uri u)
	{
		try
		{
			if(u==null) return false;
			ContentResolver rs=ctx.getContentResolver();
			if(rs==null) return false;
			try
			{
				// The self-grant may fail and is ignored. The persistable take that follows throws
				// when no persistable grant is held, and then false is returned.
				ctx.grantUriPermission(ctx.getPackageName(), u, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			catch(Exception ignored){ }
			rs.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			return true;
		}
		catch(Exception ignored) { }
		return false;
	}
	public static String readUtf8Text(Context ctx, String fn){
		return readTextWithCharset(ctx, fn, TextEncoding.ttUTF8);
	}
	public static void requestPermission(Activity act, String permission_id)
	{
		try
		{
			// Below API 23 permissions are granted at install time and there is nothing to request
			// at runtime.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) return;
			if(act.checkCallingOrSelfPermission(permission_id)==PackageManager.PERMISSION_DENIED)
			{
				String[] perms={ permission_id };
				// Request code 0 is passed, so any result callback cannot tell these requests
				// apart.
				act.requestPermissions(perms, 0);
			}
		}
		catch(Exception ignored) { }
	}
	/**
	 * Keys and values are unescaped on load, mirroring the escaping in saveProperties. An
	 * exception midway returns the entries copied so far.
	 */
	public static AttributeMap loadPropertiesFile(Context ctx, String fn, boolean ignore_zeros)
	{
		AttributeMap rp=new AttributeMap();
		try
		{
			AttributeMap props=new AttributeMap();
			props.load(ctx, fn);
			for(int pi=0; pi<props.size(); pi += 1)
			{
				rp.put(TextUtils2.unescape(props.keyAt(pi)),
						 TextUtils2.unescape(props.valueAt(pi)));
			}
			// The removal walks backwards so removeAt does not skip entries. Example: {a=0, b=1}
			// with ignore_zeros leaves {b=1}, and only the exact text "0" is removed.
			if(ignore_zeros) for(int i=rp.size()-1; i>=0; i -= 1)
			{
				String val=rp.valueAt(i);
				if(val.equals("0")) rp.removeAt(i);
			}
		}
		catch(Exception ignored)
		{
		}
		return rp;
	}
	/**
	 * Besides checking, this creates the folder and any missing parents, so it returns true for a
	 * path that did not exist before but could be made.
	 */
	public static boolean isPathAccessible(Context ctx, String path)
	{
		try
		{
			path=AppUtils.trimTrailingSlash(path);
			StorageEntry fp=new StorageEntry(ctx, path);
			if(fp.exists()) return true;
			return fp.mkdirs();
		}
		catch(Exception ignored){return false;}
	}
	public static AttributeMap loadProperties(Context ctx, String file)
	{
		return loadPropertiesEntries(ctx, file, false);
	}

	/**
	 * Each part is appended in turn and each step created if missing. Example: file "/x" with
	 * more_parts "a/b" checks "/x/a" and then "/x/a/b", stopping at the first that cannot be made.
	 */
	public static boolean isPathPartsAccessible(Context ctx, String file, String more_parts)
	{
		if(more_parts==null||more_parts.isEmpty())return true;
		List<String>parts=AppUtils.splitToList(more_parts, (int)'/');
		for(int i=0; i<parts.size(); i += 1){
			file=AppUtils.joinPath(file, parts.get(i));
			if(!isPathAccessible(ctx, file))return false;
		}
		return true;
	}

	public static AttributeMap loadPropertiesEntries(Context ctx, String filePath, boolean ignore_zeros)
	{
		AttributeMap rp=new AttributeMap();
		String file="";
		try
		{
			AttributeMap props=new AttributeMap();
			// The name is resolved to the settings folder, the same resolution that saveProperties
			// uses when writing.
			file=MyApp.settings.getSettingsPath(ctx, filePath);
			props.loadFile(ctx, file);
			
			for(int pi=0; pi<props.size(); pi += 1)
			{
				rp.put(TextUtils2.unescape(props.keyAt(pi)),
						 TextUtils2.unescape(props.valueAt(pi)));
			}
			if(ignore_zeros) for(int i=rp.size()-1; i>=0; i -= 1)
			{
				String val=rp.valueAt(i);
				if(val.equals("0")) rp.removeAt(i);
			}
		}
		catch(Exception ignored)
		{
		}
		return rp;
	}
	public static boolean hasPathAccess(Context ctx, String path)
	{
		try
		{
			// The parent is what gets checked and created, so the file itself need not exist.
			path=AppUtils.getParentPath(path);
			return isPathAccessible(ctx, path);
		}
		catch(Exception ignored){}
		return false;
	}


	public static String findTreeUri(Context ctx, String file)
	{
		String pref=getExtSdPrefix(ctx, file);
		return AppUtils.findMatchingPath(ctx, pref, file);
	}


	public static boolean writeTextFile(Context ctx, String file, String text)
	{
		// Text is passed through TextUtils2.encodeText before writing, and readFileAsText applies
		// decodeText after a UTF-8 read.
		return writeTextToPath(ctx, file, TextUtils2.encodeText(text));
	}


	public static boolean writeLinesFile(String file, List<String> lines)
	{
		if(lines==null) return false;
		// The file is truncated as soon as the writer opens, so a null element that throws midway
		// leaves only the lines written so far. Each kept line is trimmed, blank lines are
		// dropped, and every line ends in '\n'.
		try(Writer f=new FileWriter(file, false);)
		{
			for(String line : lines)
			{
				if((line=line.trim()).isEmpty()) continue;
				f.write(line+"\n");
			}
			f.flush();
			return true;
		}
		catch(Exception e)
		{
		}
		return false;
	}

	public static String readFileAsText(Context ctx, String fn)
	{
		return TextUtils2.decodeText(readTextWithCharset(ctx, fn, TextEncoding.ttUTF8));
	}
	public static boolean writeBytesToStream(Context ctx, OutputStream os, byte[] buff)
	{
		if(buff == null) return false;
		if(os == null) return false;
		try
		{
			os.write(buff);
			os.flush();
			return true;
		}
		catch(OutOfMemoryError|Exception ignored)
		{
		}
		return false;
	}
	public static boolean copyFile(Context ctx, String dst, String src)
	{
		// Arguments run destination first, then source, and exists_ok is true, so an existing
		// target is replaced.
		return copyFileContent(ctx, dst, src, true);
	}
	public static boolean writeBytesFile(Context ctx, String file, byte[] bin)
	{
		if(bin==null) return false;
		if(file==null||file.isEmpty()) return false;
		// openOutputStream may return null. writeBytesToStream then returns false, and
		// try-with-resources skips closing a null resource.
		try(OutputStream os=openOutputStream(ctx, file))
		{
			return writeBytesToStream(ctx, os, bin);
		}
		catch(OutOfMemoryError|Exception x) { }
		return false;
	}
	public static boolean copyFileContent(Context ctx, String dst, String src, boolean exists_ok)
	{
		try(InputStream is=openInputStream(ctx, src);)
		{
			return writeStream(ctx, dst, is, exists_ok);
		}
		catch(Exception x) { }
		return false;
	}
	public static boolean writeCharsToStream(Context ctx, OutputStream os, char[] text, int len)
	{
		if(text == null)
		{
			return false;
		}
		if(os==null)return false;
		try
		{
			// Each char becomes two bytes, low byte first. Example: 'A' (0x41) gives 41 00, and
			// 0x263A gives 3A 26.
			byte[] byt=new byte[2];
			// With len above zero only the first len chars are written, preceded by
			// TextDecoder.utf16LeBom unless the first char's bytes already equal it. With len zero
			// or less the whole array is written with no such prefix.
			if(len>0)
			{
				for(int ic=0; ic<len; ic += 1)
				{
					char co=text[ic];
					byt[0]=(byte)(co%256);
					byt[1]=(byte)(co/256);
					if(ic==0)
					{
						byte[] ptr=TextDecoder.utf16LeBom;
						if(TextUtils2.compareBytes(byt, ptr, ptr.length)!=0)
						{
							os.write(ptr, 0, ptr.length);
						}
					}
					os.write(byt);
				}
			}
			else for(char co : text)
			{
				byt[0]=(byte)(co%256);
				byt[1]=(byte)(co/256);
				os.write(byt);
			}
			os.flush();
			return true;
		}
		catch(OutOfMemoryError|Exception ignored)
		{
		}
		return false;
	}
	public static long getLastModified(Context ctx, String fn)
	{
		// 0 marks an empty name, a missing file or a failed lookup alike.
		if(fn==null||fn.isEmpty()) return 0;
		try
		{
			StorageEntry fe=new StorageEntry(ctx, fn);
			if(!fe.exists()) return 0;
			return fe.lastModified();
		}
		catch(Exception ignored){ }
		return 0;
	}
	public static boolean writeCharsFile(Context ctx, String file, char[] text, int len)
	{
		if(text==null)return false;
		if(file==null||file.isEmpty()) return false;
		// Ensures the parent folder exists before the stream is opened.
		hasPathAccess(ctx, file);

		try(OutputStream os=new BufferedOutputStream(openOutputStream(ctx, file));)
		{
			return writeCharsToStream(ctx, os, text, len);
		}
		catch(OutOfMemoryError|Exception ignored)
		{
		}
		return false;
	}
	public static boolean deleteFile(Context ctx, String file)
	{
		try
		{
			return deleteFileChecked(ctx, file, false);
		}
		catch(Exception ignored){ }
		return false;
	}
	public static boolean writeStringToStream(Context ctx, OutputStream os, String text)
	{
		if(os == null) return false;
		try
		{
			// String.getBytes uses the platform default charset, which is UTF-8 on Android.
			os.write(text.getBytes());
			os.flush();
			return true;
		}
		catch(OutOfMemoryError|Exception ignored)
		{
		}
		return false;
	}
	public static boolean deleteFileChecked(Context ctx, String file, boolean validate_deletion)
	{
		try
		{
			StorageEntry fp=new StorageEntry(ctx, file);
			// With validate_deletion the answer is whether the file is gone afterwards, not what
			// delete reported. A file that was already absent then counts as deleted.
			if(validate_deletion)
			{
				fp.delete();
				return !fp.exists();
			}
			return fp.delete();
		}
		catch(Exception ignored){ }
		return false;
	}
	public static boolean writeTextToPath(Context ctx, String file, String text)
	{
		if(file==null||file.isEmpty()) return false;
		hasPathAccess(ctx, file);
		try(OutputStream os=openOutputStream(ctx, file);)
		{
			return writeStringToStream(ctx, os, text);
		}
		catch(OutOfMemoryError|Exception x) { }
		return false;
	}
	public static boolean deleteEntry(Context ctx, StorageEntry entry)
	{
		if(entry==null) return false;
		try
		{
			String f=entry.getPath();
			// Only the thumbnail and cache files derived for the entry are deleted here, and
			// app-owned paths are skipped. The call returns true once those deletions are
			// attempted.
			if(!isAppPath(ctx, f))
			{
				boolean is_dir=entry.isDirectory();
				ThumbnailCache cache=ThumbnailCache.create(ctx).setPath(f).setDirectory(is_dir);
				String t_file=cache.getThumbPath();
				FileUtils.deleteFile(ctx, cache.getCachePath());
				FileUtils.deleteFile(ctx, t_file);
			}
			return true;
		}
		catch(Exception ignored)
		{
		}
		return false;
	}
	public static boolean writeTextFileOverwrite(Context ctx, String file, String text)
	{
		if(file==null||file.isEmpty()) return false;
		hasPathAccess(ctx, file);
		// This bypasses openOutputStream and writes through java.io with the default charset,
		// truncating any existing content.
		try(Writer f=new FileWriter(file);){
			f.write(text);
			f.flush();
		}
		catch(OutOfMemoryError|Exception x) { return false; }
		return true;
	}
	public static boolean deleteDocument(Context ctx, String fname)
	{
		if(fname==null||fname.isEmpty()) return false;
		try
		{
			// The parsed record's path is resolved before the StorageEntry is built, and null or
			// parse failure returns false.
			FileRecord fp=FileRecord.parse(fname);
			if(fp==null) return false;
			String fname2=StorageHelper.resolvePath(ctx, fp.getPath());
			return deleteEntry(ctx, new StorageEntry(ctx, fname2));
		}
		catch(Exception ignored)
		{
		}
		return false;
	}
	public static void saveProperties(Context ctx, String fn, AttributeMap prefs)
	{
		if(prefs==null) return;
		try
		{
			fn=MyApp.settings.getSettingsPath(ctx, fn);
			AttributeMap props=new AttributeMap();
			// Keys and values are escaped before saving, and loadPropertiesFile and
			// loadPropertiesEntries unescape them on read.
			for(int pi=0; pi<prefs.size(); pi += 1)
			{
				String key=prefs.keyAt(pi);
				String val=prefs.valueAt(pi);
				props.put(TextUtils2.escape(key),
								TextUtils2.escape(val));
			}
			props.save(ctx, fn);
		}
		catch(Exception ignored)
		{
		}
	}
	public static boolean deleteEntryIfExists(Context ctx, StorageEntry entry)
	{
		if(entry==null) return false;
		try
		{
			// The directory flag is read before deletion, because once the entry is gone
			// isDirectory can no longer report it and the wrong thumbnail key would be built.
			boolean is_dir=entry.isDirectory();
			boolean deleted=entry.deleteAll(ctx);
			String f=entry.getPath();
			if(!isAppPath(ctx, f))
			{
				ThumbnailCache cache=ThumbnailCache.create(ctx).setPath(f).setDirectory(is_dir);
				String t_file=cache.getThumbPath();
				FileUtils.deleteFile(ctx, cache.getCachePath());
				FileUtils.deleteFile(ctx, t_file);
			}
			// Success is either a true report from deleteAll or an entry that no longer exists.
			if(deleted)return true;
			return !entry.exists();
		}
		catch(Exception ignored)
		{
		}
		return false;
	}
	/**
	 * Replaces a zip archive with the content of its first entry. The entry is extracted to a side
	 * file in the thumbnail cache, the archive is deleted, and the side file is renamed over it.
	 * When the rename fails, for example across volumes, the side file is copied and then removed.
	 */
	public static boolean unzipFirstEntry(Context ctx, String file)
	{
		try
		{
			if(!FileUtils.isZipFile(ctx, file)) return false;
			ZipArchive z=new ZipArchive(null, false);
			z.setRawPaths(true);
			z.openFromStream(null, file);
			List<String> lst=z.getPaths();
			if(lst==null||lst.isEmpty()) return false;
			String entry=lst.get(0);
			if(entry.isEmpty()) return false;
			String tmp_file=ThumbCache.getThumbFilePath(ctx, file+"/"+entry+"._$$$_file_$$_");
			if(!z.extractEntry(ctx, tmp_file, entry)) return false;
			deleteFile(ctx, file);
			if(!renameFile(ctx, tmp_file, file))
			{
				if(!copyFile(ctx, file, tmp_file)) return false;
				deleteFile(ctx, tmp_file);
			}
			return true;
		}
		catch(Exception ignored){ }
		return false;
	}
	public static boolean isFileValid(Context ctx, String file)
	{
		return isValidFileAge(ctx, file, 0);
	}
	public static boolean readZipFirstEntryInto(Context ctx, TextBuffer out, String file)
	{
		try
		{
			// The buffer is cleared before any check, so every failure leaves it empty.
			out.clear();
			if(!FileUtils.isZipFile(ctx, file)) return false;
			ZipArchive z=new ZipArchive(null, false);
			z.setRawPaths(true);
			z.openFromStream(null, file);
			List<String> lst=z.getPaths();
			if(lst==null||lst.isEmpty()) return false;
			file=lst.get(0);
			if(file.isEmpty()) return false;
			// Only the first listed entry is read, and an empty entry counts as failure.
			byte[] res=z.readBytes(file);
			if(res==null||res.length==0) return false;
			out.setBytes(res);
			return true;
		}
		catch(Exception ignored)
		{
		}
		return false;
	}
	/**
	 * foundAt is a maximum age in milliseconds, and zero or less disables the age test. Example: a
	 * file modified 30 s ago with foundAt 60000 is valid, while one modified 90 s ago is not. A
	 * directory or a missing path gives false, and a file whose mtime reads 0 passes.
	 */
	public static boolean isValidFileAge(Context mContext, String fnameWithModel, long foundAt)
	{
		try
		{
			FileRecord fp=FileRecord.parse(fnameWithModel);
			if(fp == null)
			{
				return false;
			}
			fnameWithModel=StorageHelper.resolvePath(mContext, fp.getPath());
			// When resolving yields nothing, the path from the parsed record is used unchanged.
			if(fnameWithModel==null||fnameWithModel.isEmpty()) fnameWithModel=fp.getPath();
			StorageEntry fp2=new StorageEntry(mContext, fnameWithModel);
			if(fp2.exists())
			{
				if(fp2.isFile())
				{
					if(foundAt>0)
					{
						long ft=fp2.lastModified();
						if(ft>0)
						{
							return ft>=(System.currentTimeMillis()-foundAt);
						}
					}
					return true;
				}
			}
		}
		catch(Exception ignored){}
		return false;
	}

	public static boolean zipFileInPlace(Context ctx, String file)
	{
		String tmp_file=file+"._$$$_zip_$$_";
		try
		{
			// zipSingleFile declines files that are already zips, so this never wraps an archive
			// in another archive.
			if(zipSingleFile(ctx, file, tmp_file))
			{
				// The original is deleted before the rename because renameFile refuses an existing
				// destination.
				deleteFile(ctx, file);
				renameFile(ctx, tmp_file, file);
				return true;
			}
		}
		catch(Exception ignored)
		{
		}
		return false;
	}
	public static boolean isFreshFile(Context mContext, String zipFile, long foundAt)
	{
		return isFreshCache(mContext, zipFile, true, foundAt);
	}
	public static boolean zipSingleFile(Context ctx, String file, String tmp_file)
	{
		boolean zip_ok=false;
		try
		{
			if(FileUtils.isZipFile(ctx, file))
			{
				return false;
			}
			// A leftover side file is cleared first, because zip4j adds entries to an existing
			// archive instead of starting a new one.
			deleteFile(ctx, tmp_file);
			try(ZipFile zip=new ZipFile(tmp_file);)
			{
				zip.addFile(file);
				zip_ok=true;
			}
			finally
			{
				if(!zip_ok) deleteFile(ctx, tmp_file);
			}
			return true;
		}
		catch(Exception ignored)
		{
		}
		return false;
	}


	public static boolean isValidFile(Context ctx, String file)
	{
		return isFileValid(ctx, file);
	}
	public static boolean exists(Context ctx, String file)
	{
		return isFileValid(ctx, file);
	}
	public static boolean exists(Context ctx, String file, long foundAt)
	{
		return isValidFileAge(ctx, file, foundAt);
	}
	public static Uri getTreeUri(Context ctx, String file)
	{
		String tree=findTreeUri(ctx, file);
		return (tree==null || tree.isEmpty()) ? null : Uri.parse(tree);
	}
	public static boolean grantUriAccess(Context ctx, Uri u)
	{
		return grantUriPermissionPersist(ctx, u);
	}

	/** Makes the folder a file is about to be written to (a download's target). */
	public static boolean prepareTargetFile(Context ctx, String file)
	{
		try {
			java.io.File parent = new java.io.File(file).getParentFile();
			// A name with no parent folder counts as ready, and so does an existing folder.
			// Otherwise the result is whether mkdirs created it.
			return parent == null || parent.isDirectory() || parent.mkdirs();
		} catch (Exception e) {
			return false;
		}
	}

	/** The media store reads the file again (a new or changed file shows up in other apps). */
	public static void refreshFile(Context ctx, String path) {
		if (ctx == null || path == null || path.isEmpty()) return;
		// No MIME types and no completion callback are passed, so the scanner infers the type
		// itself and the call returns without waiting for it.
		android.media.MediaScannerConnection.scanFile(ctx, new String[]{path}, null, null);
	}

	/** Deletes the file; with validate, true only when it is gone afterwards. */
	public static boolean delete(Context ctx, String file, boolean validate)
	{
		return deleteFileChecked(ctx, file, validate);
	}

	/** Moves the thumbnail cached for a file to its new name, so a renamed file keeps it. */
	public static boolean renameCache(Context ctx, String fileFrom, String fileTo)
	{
		try
		{
			File from = new File(ThumbCache.getCachedPath(ctx, fileFrom));
			File to = new File(ThumbCache.getCachedPath(ctx, fileTo));
			// The cache file is moved only when it exists as a file and the new name is free, so
			// an existing thumbnail at the target is never overwritten.
			return from.isFile() && !to.exists() && from.renameTo(to);
		}
		catch (Exception ignored) { }
		return false;
	}

	/** A hidden file: its name starts with a dot. */
	public static boolean isHidden(android.content.Context context, String path) {
		if (path == null || path.isEmpty()) return false;
		// Example: "/a/.b" gives the name ".b". A path with no slash makes lastIndexOf return -1,
		// so the whole path is taken as the name.
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.startsWith(".");
	}

	/**
	 * Holds the single typeface shared by all callers. applyFont replaces it and getBookTypeface
	 * reads it.
	 */
	private static android.graphics.Typeface bookTypeface = null;

	/** Makes the font file at path the open book's typeface; an empty or unreadable path clears it. */
	public static void applyFont(Context ctx, String path) {
		// The old typeface is dropped first, so a missing file or a createFromFile failure leaves
		// no stale font behind.
		bookTypeface = null;
		try {
			if (path != null && !path.isEmpty() && new java.io.File(path).isFile())
				bookTypeface = android.graphics.Typeface.createFromFile(path);
		} catch (Exception ignored) {
		}
	}

	/** The open book's own typeface, null when it brings none. */
	public static android.graphics.Typeface getBookTypeface() {
		return bookTypeface;
	}

	public static String normalizePath(Context context, String path) {
		return StorageHelper.normalizePath(context, path);
	}


	public static List<String> readLines(Context ctx, String fn, TextEncoding encoding)
	{
		return readLinesWithEncoding(ctx, fn, encoding);
	}

	public static String readText(Context ctx, String fn, TextEncoding charset)
	{
		return readTextWithCharset(ctx, fn, charset);
	}
}
