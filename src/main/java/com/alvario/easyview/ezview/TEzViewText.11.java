package com.alvario.easyview.ezview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.alvario.easyview.MyApp;
import app.viewer.FileBrowser;
import app.files.FileType;
import java.util.List;
import reader.TextChunk;
import tts.text.TextSettings;

public class TEzViewText extends EzViewBase{
	
	public boolean setTypefaceStyle(Typeface font, int style) {
	    try {
	    	if (getTextView()==null) return false;
	    	getTextView().setTypeface(font, style);
	        updateMetrics();
	        return true;
	    }
	    catch (Exception e) {}
	    return false;
	}

	public boolean isSpecialMode() {
        return false;
    }
	
    /**
     * Auto-scroll is stopped first, so every false return leaves it stopped. Only EPUB files can
     * advance.
     */
    public boolean advanceChapterForAutoScroll(Context context) {
    	try {
    		onAutoScroll(app.viewer.option.Command.CMD_AUTO_SCROLL_STOP);
            stopAutoScrollAndNotify(false);
            if (getFileType() == FileType.EPUB) {
	        	if (!MyApp.options.isAutoScrollNextFile()) return false;		        	

	        	if (isAutoScrollBlocked()) {
	        		return false;
	        	} 
	        	else {	        				        		
	        		final app.text.KeyedList mList = getSpineList();
	        		if (mList!=null && !!!mList.isEmpty()) {
	            		final int chapterNo = getChapterNo();
	            		// The chapter number must lie in 1..size-1 of the spine list.
	            		if (chapterNo-1<0 || chapterNo>=mList.size() ) return false;
	        		}
	        		else return false;
	        	} 	        	
	            final app.files.FileRecord src= getNextFileInfo(true);
	            if (src!=null) {	            	
	            	// The next file is opened 300 ms later through a message, and auto-scroll
	            	// restarts with it.
	            	sendMessageDelayed(app.reader.settings.MessageCode.WM_FILE_OPEN_AUTO_SCROLL_START, 300L, src.toString());
	            	return true;
	            }
            }
        } catch (Exception exception) {
        }
        return false;
    }            
	
	public void setItalic(Paint paint, boolean italic) {
		if (paint==null) return;
		try {		
			if (italic) {								
				setTextStyle_Italic(paint);
			}
			else paint.setTextSkewX(0);
		}
		catch (Exception ex) {}
	}
	
    public void setItalic_scaled(Paint paint, float f) {
		if (paint==null) return;
		try {
			// already slanted
			if (paint.getTextSkewX()<0) return;
			paint.setTextSkewX(-0.2f);
			// For f = 1.0 the horizontal scale becomes 0.85.
			setPaintTextScaleX(paint, f * 0.85f);
		}
		catch (Exception ex) {}
	}
	
	@Override
	public boolean isAutoScrolling() {		
		return !!!scrollStopRequested && getAutoScrollType()!=app.viewer.option.ScrollUnit.NONE && pendingCommand>0 
				&& autoScrollState!=app.viewer.option.ScrollUnit.NONE;
	}
	
    public void setFontSize(float fontSize) {
		// Font size is clamped to -2..48 before anything is applied.
		if (fontSize<-2.0f) fontSize=-2.0f;
		try {
			try {
				if (fontSize>48) fontSize=48;
				
				// Rendering is cancelled and auto-scroll paused before the caches and layout are
				// reset, and the new size is stored only after that reset. The finally block
				// resumes auto-scroll even if a step throws.
				cancelRendering();    			
				pauseAutoScroll();
				clearCache();
				refreshAll();
				resetLayout2();
				advanceRowSafely();
				getOption().text.fontSize = fontSize;									
				updateMetrics();
				updateRubyHeight();
				updateFontStyle();
			} finally {
				resumeAutoScroll();
			}
		}
		catch (Exception ex) {}
	}
	
	public boolean openFromPath(String path) {
		final app.files.FileRecord src = app.files.FileRecord.parse(path);
		if (src==null) return false;
		return openPath(src.toString(), src.getMinPage());		
	}

	//--------------------------------------------------------------------------------------------

	private final List bookmarks;

	private float baselinePx;
	
	private final RectF textBounds;
	
	private final TextSettings canvasState;

	private int columnCount;

	private long lastDrawTime;
						
	private float dragY;
	private final Rect bounds;	
	
	private final boolean autoWrap;
	
	public boolean autoScrolling2;

	private boolean autoScroll;
	
	public void updateTextBounds() {		
		textBounds.left = 0.0f;
        textBounds.top = getPaddingTop();
        textBounds.right = clientWidth;
        // Height is net of both paddings, e.g. 800 - 20 - 30 = 750.
        textBounds.bottom = (clientHeight - getPaddingTop()) - getPaddingBottom();
	}	
	
	private static class Bookmark extends TextChunk {
		
		public Bookmark(String pathName, String text, String cacheName) {
			super(pathName, text, cacheName);			
		}
	}
	
	protected Bookmark getOrCreateCacheEntry(String pathName, Bitmap image, String text, String cacheName) {
        try {
        	if (fileType==FileType.EPUB) {
	        	if (FileBrowser.getProgressDialog().lowerCaseNames) {
	        		text = text.toLowerCase();
	        	}
        	}
        }
        catch (Exception ex) {}
        try {            
            synchronized (bookmarks) {
                final int idx = indexOfName(pathName);
                // An existing entry with the same path is returned as is, and the image and names
                // are ignored.
                if (idx>=0) return (Bookmark) bookmarks.get(idx);
            }
            // The display name replaces cacheName only when cacheName matches text ignoring case
            // and the lookup is non-empty.
            if (cacheName.equalsIgnoreCase(text)) {
            	final String s = FileBrowser.getProgressDialog().findDisplayName(getContext(), text);
            	if (!s.isEmpty()) cacheName = s;
            }
                    
            final Bookmark cacheInfo = new Bookmark(pathName, text, cacheName);
            if (image!=null)        cacheInfo.setBitmap(image);
            		
            // keep the list ordered by name
            synchronized (bookmarks) {
            	final int idx = findInsertIndex(bookmarks, pathName);
            	// A negative index appends to the end.
            	if (idx>=0) bookmarks.add(idx, cacheInfo);
            	else        bookmarks.add(cacheInfo);            	
            }
            return cacheInfo; 
        } 
        catch (Exception exception) {
            return null;
        }
    }
	
}
