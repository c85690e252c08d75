/*
 * Fills an info panel for the book described by a content string. File name and folder come from
 * the parsed FileRecord, author, title, creator and created date come from a BookInfoReader, and a
 * thumbnail is loaded through Glide. A temporary ReaderSession reopens the book to find the
 * metadata path and the image to show. When there is no display path, the first image entry of the
 * container is extracted and shown. Cancelling calls the DismissCallback; the dialog is built with
 * dismiss on focus loss and remove on dismiss both off.
 */
package com.alvario.easyview.dialog;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.doc.Book;
import app.doc.ReaderSession;
import app.config.AppUtils;
import app.config.StorageHelper;
import app.config.ToastHelper;
import meta.BookInfo;
import meta.BookInfoReader;
import app.theme.ThemeStyle;
import ui.filelist.ListBinder;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import java.util.List;

/**
 * Provide more details of the given book file
 */
public class FileInfoDialog extends BaseDialog2 {
	private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;
	private final DismissCallback callback;

	public FileInfoDialog(final AppCompatActivity activity, String content, DismissCallback callback)  {
		super(activity, R.layout.dialog_file_info, R.id.adView, THEME, true, false, false);
		
		this.callback = callback;
		
		try {
			ToastHelper.dismiss();
			
			FileRecord rec = FileRecord.parse(content);
			// An unparseable string yields an empty record so the rest of the panel still fills.
			if (rec == null) rec = new FileRecord();

			// file name and path

			View txtName = getRootView().findViewById(R.id.txt_file_name);
			View txtPath = getRootView().findViewById(R.id.txt_path);
	
			// Segments are joined with a tree branch glyph and made relative to the storage root,
			// and the name row shows the file-name part of that.
			String path = rec.joinSegmentsBy("\n  └ ", false, true);
			path = StorageHelper.getRelativeFromRoot(activity, path);
			AppUtils.setText(txtName, ListBinder.displayName(AppUtils.getFileName(path)));

			String name = AppUtils.getParentPath(rec.getFirstSegment());		
			AppUtils.setText(txtPath, StorageHelper.toDisplayPath(activity, name));	

			// set meta info list
			
			View layout = getRootView().findViewById(R.id.layout_author);
			View layout2 = getRootView().findViewById(R.id.layout_title);
			View layout3 = getRootView().findViewById(R.id.layout_creator);
			View layout4 = getRootView().findViewById(R.id.layout_created);
			// All four rows start hidden and only non-empty fields are shown again; with none, the
			// whole meta section is hidden below.
			AppUtils.hideView(layout);		
			AppUtils.hideView(layout2);		
			AppUtils.hideView(layout3);		
			AppUtils.hideView(layout4);		

			ReaderSession tmp = new ReaderSession(false);
			tmp.reopenBook(activity, content, -1);
			
			String bookName = tmp.getCurrentName(activity);
			Book book = tmp.getContainerNode();
			// For an entry inside a container book, metadata is read from the container's file
			// path rather than the current name.
			if (book != null) bookName = tmp.getNodeFilePath(activity, book);
			
			boolean haveData = false;
			BookInfo bi = new BookInfoReader().read(activity, bookName);
			if (bi != null) {
				if (!bi.author.isEmpty()) { 
					AppUtils.showView(layout);
					AppUtils.setText(getRootView().findViewById(R.id.txt_author), bi.author);
					haveData = true;
				}

				if (!bi.title.isEmpty()) {
					AppUtils.showView(layout2);
					AppUtils.setText(getRootView().findViewById(R.id.txt_title), bi.title);
					haveData = true;
				}
				
				if (!bi.creator.isEmpty()) {
					AppUtils.showView(layout3);
					AppUtils.setText(getRootView().findViewById(R.id.txt_creator), bi.creator);
					haveData = true;
				}
				
				if (!bi.created.isEmpty()) {
					AppUtils.showView(layout4);
					AppUtils.setText(getRootView().findViewById(R.id.txt_created), bi.created);
					haveData = true;
				}
			}
			
			if (!haveData) AppUtils.hideView(getRootView().findViewById(R.id.layout_meta));
						
			// show cover image, falling back to the first image entry of the book
						
			ImageView thumbnail = getRootView().findViewById(R.id.image_thumbnail);
			if (thumbnail != null) {
				String target = tmp.resolveDisplayPath(activity);
				// Fallback scan: the first entry of type IMAGE, in archive order, is extracted; a
				// missing entry or failed extraction turns target into an empty string.
				if (target.isEmpty() && book != null) {
					try {
						List<String> entries = (List<String>) book.getArchive().getEntries();
						for (String p : entries) {
							FileType ft = FileType.fromPath(p);
							if (ft == FileType.IMAGE) {
								target = p;
								break;
							}
						}
						
						if (!target.isEmpty()) {
							Book track = book.findEntry(target);
							if (track != null) {
								String extracted = Book.getExtractPath(activity, track);
								if (!(book.getArchive().extractEntry(activity, extracted, target))) {
									extracted = "";
								}
								target = extracted;
							} else {
								target = "";
							}	
						}
					} catch (Exception e) {
					}
				} 	
				
				try {
					// Nothing is loaded, not even the placeholder, when target is not a valid
					// file.
					if (FileUtils.isValidFile(activity, target)) {
						com.bumptech.glide.Glide.with(thumbnail)
							.asBitmap()
							.load(target)
							.placeholder(R.drawable.loading)
							.into(new ImageTarget(thumbnail));
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
			
		// Runs outside the big try, so a failure while filling the panel still leaves a focusable,
		// built dialog with whatever was set so far.
		getRootView().setFocusable(true);

		// finished
					
		setCancelListener(this::onDismissed).createDialog();	
		setContentView();	
		
		// close events

		final View close = ((ImageButton) getRootView().findViewById(R.id.btn_info_close));
		if (close != null) {
			close.setOnClickListener(this::onCloseClick);
		}
	}	

	/**
	 * The request is asBitmap, which is why the resource is cast to Bitmap; the loading drawable
	 * shows on start, and clearing leaves the view as it is.
	 */
	private class ImageTarget extends CustomTarget {
		private ImageView iv;

		public ImageTarget(ImageView iv) {
			super();
			this.iv = iv;
		}

		@Override
		public void onResourceReady(Object resource, Transition transition) {
			setThumb((Bitmap) resource, transition);
		}


		private void setThumb(Bitmap resource, Transition transition) {
			AppUtils.setImageBitmap(iv, resource, "");
		}

		@Override
		public void onLoadStarted(Drawable placeholder) {
			iv.setImageDrawable(placeholder);
		}

		@Override
		public void onLoadCleared(Drawable errorDrawable) {
		}
	} 
	
	private void onDismissed(DialogInterface arg0) {
		try {
			callback.onDismiss();
		} catch (Exception e) {
		}
	}
	
	private void onCloseClick(View v) {
		close();
	}
	
	public static class DismissCallback {
		public void onDismiss() {		
		}
	}
	
}
