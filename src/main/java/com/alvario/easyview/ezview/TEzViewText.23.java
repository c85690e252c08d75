package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Point;
import com.alvario.easyview.imageview.ImageViewBase;
import app.viewer.FileBrowser;
import app.files.FileType;
import app.files.FileUtils;
import app.html.CharUtil;
import app.html.ComputedStyle;
import html.FontStyle;
import app.html.HtmlParser;
import app.html.StyleFlag;
import app.html.TextAlign;
import app.image.BitmapUtils;
import layout.CharClass;
import tts.text.LineInfo;
import layout.SelectionState;
import layout.TextLayout;
import tts.text.TextSplitMode;
import app.viewer.option.GestureEvent;
import app.viewer.option.SelectionUnit;
import app.text.AttributeMap;
import app.text.TextBuffer;
import textutil.TextUtils2;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends BaseEzView
{
    private final TextState    textState;
    private final TextLayout   textLayout;

    public float textScale;

    public    boolean              autoScrolling2;

    private   int                  bookmarkOffset;
    private       int      columnCount2;

    private   float        wordSpacing;
    private   float        charSpacing2;

    private volatile boolean redrawPending;

    private   String       fontColorHex;


    /***********************************************************************************/
    //  NESTED CLASS
    /***********************************************************************************/
    
    /**
     * A buffered <code>Bitmap</code> sized to the text area.
     */
    private class PageBitmap extends SelectionState
    {
        int tileWidth  = 1;
        int tileHeight = 1;
        
        @Override
        public Bitmap getBitmap()
        {
        	// An existing bitmap is returned as is. Size is computed only when a bitmap is
        	// created, so a resize has no effect while one is held.
        	if (this.bitmap != null)
        	{
        		return this.bitmap;
        	}
        	this.updateSize();
        	return super.createBitmap(tileWidth, tileHeight);
        }
        
        public void updateSize()
        {
            // Truncates clientWidth. The check below adds 1 when a fraction was dropped, so 719.5
            // gives 720 and the bitmap covers the whole width.
            this.tileWidth  = (int)clientWidth;
            this.tileHeight = 1;
            // fullSize takes the whole text height, otherwise half of it, rounded down.
            if (this.fullSize)
            {
                this.tileHeight = getTextHeight();
            }
            else
            { 
            	this.tileHeight = (getTextHeight() / 2);
            }

            if (clientWidth > this.tileWidth)
            {
                this.tileWidth += 1;
            }

            // vertical text swaps the roles of width and height
            if (verticalText)
            {
                if (this.fullSize)
                {
                    this.tileWidth = getTextWidth();
                }
                else
                {
                    this.tileWidth = (getTextWidth() / 2);
                }
                // clientHeight is rounded up the same way clientWidth is above.
                this.tileHeight = (int)clientHeight;
                if (clientHeight > this.tileHeight)
                {
                    this.tileHeight += 1;
                }
            }
        }
    }

    /***********************************************************************************/
    //  NESTED CLASS
    /***********************************************************************************/
    
    /**
     * Scrolls the text one line per step while the fling runs.
     */
    public class PageTurnTask implements Runnable
    {
        final ImageViewBase.Scroller scroller = new ImageViewBase.Scroller(TEzViewText.this.getContext());
        int     currentPos = 0;
        int     finalPos   = 0;
        int     startPos   = 0;
        boolean running    = false;
        int direction = 1; // 1 or -1
        int step      = 2; // how much to forward
        
        PageTurnTask(int velocityX)
        {
            this.startFling(velocityX);
        }

        public boolean stopFling()
        {
        	try
        	{
                // When already finished, only the auto-scroll flag is cleared and nothing is
                // scrolled.
                if (this.scroller == null || this.scroller.isFinished())
                {
                    TEzViewText.this.autoScrolling2 = false;
                    return false;
                }
                TEzViewText.this.lastControl = TEzViewText.this.activeControl 
                                     = GestureEvent.NONE;
                this.scroller.forceFinished(true);
                
                // The scroller is already forced finished here, so isDone reports true from now on
                // even if the view still holds this task.
                if (TEzViewText.getPageTurnTask(TEzViewText.this) == null)
                {
                    TEzViewText.this.autoScrolling2 = false;
                    return false;
                }

                if (currentPos < finalPos)
                {
                    // The remaining distance is applied in a single scroll call, signed by
                    // direction.
                    int dy = this.direction * Math.abs(finalPos - currentPos);
                    if (dy != 0)
                    {
                         TEzViewText.this.scrollByLines(dy);
                    }
                }
                return true;
        	}
        	catch (Exception e) {}
        	return false;
        }
        
        public void startFling(int velocityX)
        {
        	try
        	{    
	            this.step = 2;
	            // A positive velocity counts from 0 up to velocityX, a negative one from velocityX
	            // up to 0. Either way currentPos rises toward finalPos and direction carries the
	            // sign. For example, -6 gives startPos -6, finalPos 0 and direction -1.
	            if (velocityX >= 0)
	            {
	            	this.direction = 1;
	                this.startPos  = 0;
	                this.finalPos  = velocityX;
	                this.currentPos = 0;
	            }
	            else
	            {
	            	this.direction  = -1;
	                this.startPos   = velocityX;
	                this.finalPos   = 0;
	                this.currentPos = this.startPos;
	            }
	            // Only the scroller's finished state is read back, by isDone and stopFling; run
	            // advances currentPos on its own.
	            this.scroller.fling(0, 0, 1, 1, this.startPos, this.finalPos, this.startPos, this.finalPos);
        	}
        	catch (Exception e) {}
        }
        
        public boolean isDone()
        {
            return (this.scroller == null || this.scroller.isFinished() || TEzViewText.getPageTurnTask(TEzViewText.this) == null);
        }

        @Override
        public void run()
        {
            // Guards against a re-entrant run. The flag is cleared in finally, so an exception
            // still leaves the task runnable.
            if (this.running) // task already running
            {
                return;
            }

            try
            {
            	this.running = true;
            	if (TEzViewText.getPageTurnTask(TEzViewText.this) == null || this.isDone())
            	{
            		this.stopFling();
            		return;
            	}
                int dy = this.step;
                // Advances by step while that stays within finalPos, otherwise by 1, so the last
                // tick lands exactly on finalPos before passing it. With finalPos 5, the positions
                // 2, 4 and 5 each scroll one line, then 6 ends the fling: 3 lines in all.
                this.currentPos += (this.currentPos + dy <= this.finalPos ? dy : 1);
            	if (this.currentPos <= this.finalPos)
            	{
            		// Scrolls one line whatever the step. The position only measures how long the
            		// fling lasts.
            		TEzViewText.this.scrollByLines(this.direction); // 1 or -1
            		// Reposts itself. The chain ends only through stopFling, once the position
            		// passes finalPos, the scroller finishes or the view no longer holds a page
            		// turn task.
            		TEzViewText.this.postTask(this);
            	}
            	else
            	{
            		this.stopFling();
            	}
            }
            catch (Exception e)
            {
            }
            finally
            {
           		this.running = false;
            }
        }
    }

    /**
     * LayoutBuilder collects the formatting tokens of the text and decides
     * where lines may be broken. It stores no text itself, only positions
     * into the source buffer.
     */
    public class LayoutBuilder
    {
        private final List             lines            = new ArrayList();
        TextBuffer    source           = null;
        List          layouts      = null;
        AttributeMap  cache            = null;
        private       boolean          rebuilt          = false;
        private       boolean          pending          = false;
        private       int              lineCount        = 0;
        /**
         * Wrap type and tag flag are read once, when the builder is created. Later changes to the
         * view settings do not reach it.
         */
        private       SelectionUnit    wordWrapType     = TEzViewText.this.getWordWrapType();
        private       boolean          breakOnSpaces    = TEzViewText.this.isTagEnabled();

        public LayoutBuilder(TextBuffer text, List layouts, AttributeMap linesInfo)
        {
            setSources(text, layouts, linesInfo);
        }

        private void addToken(TextSplitMode token)
        {
        	try
        	{
                // A token at a position already held merges into that entry, so several tags at
                // one offset form a single entry.
                if (!lines.isEmpty())
                {
                    int newIndex = TEzViewText.findIndexInList(TEzViewText.this, lines, token.position);
                    if (newIndex >= 0 && newIndex < lines.size())
                    {
                        ((TextSplitMode)lines.get(newIndex)).merge(token);
                        return;
                    }
                }

                // Otherwise a new entry built from the token goes in at the index searchEntryIndex
                // gives, or at the end when that is negative. Any exception drops the token
                // silently.
                int index = TEzViewText.searchEntryIndex(TEzViewText.this, lines, token.position);
                if (index < 0)
                {
                    lines.add(new TextSplitMode(token));
                    return;
                }
                else
                {
                	lines.add(index, new TextSplitMode(token));
                	return;
                }
        	}
        	catch (Exception e) {}
        }

        private int processToken(TextBuffer source, List layouts, AttributeMap
        		linesInfo, CharUtil tag, int pos, TextSplitMode token, ComputedStyle style,
        		TextBuffer atts, int line)
        {
            // Returns how many source characters the token takes: 1 for plain text and 40 for any
            // tag marker, even when handling the tag throws.
            int len = 0;
            if (tag == CharUtil.NONE)
            {
                len += 1;
                return len;
            }
            token.tag = tag;
            
            try
            {
	            switch (tag)
	            {
	                case IMG: // embedded image found
	                	String tag_uri   = CharUtil.readAttribute(atts, source, pos);
	                	String long_uri  = FileBrowser.getProgressDialog().resolveUri(tag_uri);
	                	String abs_path  = FileBrowser.getProgressDialog().getCachePath(getContext(), long_uri);
	                	FileBrowser.getProgressDialog().refresh();
	
	                	// Index of the last laid-out line, or 0 when none exist yet.
	                	int lastLine = layouts.size() - 1;
	                	if (lastLine < 0)
	                	{
	                		lastLine = 0;
	                	}
	                
	                	int imgLines = getImageLine(); // predefined size returned
	                	// Lines are reserved only when images are not handled as EPUB images;
	                	// otherwise only the image entry is recorded.
	                	if (!isEpubWithImages())
	                	{    
	                		// EPUB and CHM images are extracted to the cache path when no valid
	                		// cached file exists, so their size can be read. A failed extraction
	                		// is ignored and the predefined height stays.
	                		if ((getFileType() == FileType.EPUB
	                				|| getFileType() == FileType.CHM)
	                			&&
	                		    !FileUtils.isValidFileAge(getContext(), abs_path, 0L))
	                		{
	                			try
	                			{
	                				FileBrowser.getProgressDialog().extractToCache(getContext(), long_uri, abs_path);
	                			} 
	                			catch (Exception e) {}
	                		}
	                		
	                		/* get its real size */
	                		Point size = BitmapUtils.getImageSizeTimed(getContext(), abs_path, 0L);
	                		if (size != null && size.x > 0 && size.y > 0)
	                		{
	                			imgLines = calcImageLines(size, lastLine);
	                			// One extra line is added when the image does not start the text.
	                			if (imgLines > 0 && line > 0)
	                			{
	                				imgLines ++;
	                			}
	                		}
	                	                	
	                		if (isPageMode())
	                		{
	                			// An image never reserves more than one page.
	                			if (imgLines > getPageLine())
	                			{
	                				imgLines = getPageLine();
	                			}
	                			// if image shifted into next page, skip the # of lines
	                			
	                			int start_pos = (int)(lastLine / getPageLine()) * getPageLine();
	                			// A page line count of 0 throws in the division above. The catch
	                			// below still counts the tag as 40 characters.
	                			int end_pos    = start_pos + getPageLine() - 1;
	                			int firstLine = lastLine - start_pos;
	                			
	                			if (firstLine + imgLines > getPageLine()) // image spans to next page, skip
	                			{
	                				for (int i = firstLine; i < getPageLine(); i ++) // add 1 line
	                					layouts.add(new LineInfo(pos, true));
	                			}
	                			else if (lastLine + imgLines - 1 > end_pos 
	                					 && imgLines < getPageLine()
	                					)
	                			{
	                				for (int i = lastLine; i <= end_pos; i ++) // add 1 line
	                					layouts.add(new LineInfo(pos, true));
	                			}
	                		}
	                	}
	               	
	                	// Recomputed because the padding above may have added lines, so the image
	                	// entry points at its new first line.
	                	lastLine = layouts.size() - 1;
	                	if (lastLine < 0)
	                	{
	                		lastLine = 0;
	                	}
	                
	                	// This branch returns before the common 40 is added below.
	                	len = 40;
	                	
	                	addImageEntry(tag_uri, lastLine, null, 
	                               long_uri, abs_path, token.fontSize);
	                	
	                	if (!isEpubWithImages())
	                	{
	                		// Reserves imgLines + 1 blank lines, each pointing past the marker;
	                		// imgLines 3 gives 4 lines.
	                		for (int i = 0; i <= imgLines; i++)  // add blank lines to store images
	                		{
	                			layouts.add(new LineInfo(pos + len, true));
	                		}
	                	}
	                	return len;
	                case SECTION:
	                	linesInfo.addAnchor(CharUtil.readAttribute(atts, source, pos), pos);
	                	break;
	                case EZVIEW_TOC:
	                	// Generated anchors are numbered by the order of TOC markers in this
	                	// builder, starting at 0.
	                	linesInfo.addAnchor("{$ezview$}_" + lineCount, pos);
	                	lineCount ++;
	                	break;
	                case RESET:
	                	token.reset();
	                	// Position and tag are set after reset so the entry still sits at this
	                	// marker.
	                	token.position  = pos;
	                	token.tag = tag;
	                	addToken(token);
	                	break;
	                case FONT_BEG:
	                	token.position  = pos;
	                	token.tag  = tag;
	                	
	                	CharUtil.parseAttributes(atts, source, pos);
	                	HtmlParser.decodeStyleFrom(style, atts);
	                	applyStyle(token, style);
	                	addToken(token);
	                	
	                    break;
	                case FONT_END:
	                	token.position  = pos;
	                
	                	CharUtil.parseAttributes(atts, source, pos);
	                	HtmlParser.decodeStyleFrom(style, atts);
	                	applyStyle(token, style);
	                
	                	token.position  = pos;
	                	addToken(token);
	                    break;
	                case ASIDE_BEG:
	                	token.position  = pos;
	                	token.aside = true;
	                	addToken(token);
	                    break;
	                case ASIDE_END:
	                	token.position  = pos;
	                	token.aside = false;
	                	addToken(token);
	                
	                	token.position  = pos;
	                    break;
	                case CMT_BEG:
	                	String mark_id   = CharUtil.readAttribute(atts, source, pos);
	                	String mark_text = getPageSource().getNotes().getNoteText(mark_id);
	                	// Only a note with text opens a comment entry and asks for a redraw.
	                	if (!mark_text.isEmpty())
	                	{
		                	TEzViewText.setRedrawPending(TEzViewText.this, true);
		                	
		                	token.position  = pos;
		                	token.comment = true;
		                	token.commentId = mark_id;
		                	token.commentText = mark_text;
		                	addToken(token);
	                	}
	                    break;
	                case CMT_END:
	                	token.position  = pos;
	                	token.comment = false;
	                	// Clears id and text so later entries carry no note.
	                	token.commentId = "";
	                	token.commentText = "";
	                	addToken(token);
	                    break;
	                default:
	                    break;
	            }
            } 
            catch (Exception e) {} // per call
            len += 40;
            return len;
        }
        
        private void clearTokens()
        {
        	lines.clear();
        }
        
        private int breakChar(TextBuffer textBuf, List layouts, int
        		startPos, int minPos, boolean backward, int depth, int endPos)
        {
            try
            {
                int prevLineIndex = 0;
                this.rebuilt = false;
                // rebuilt reflects only the latest call. It becomes true only when a break falls
                // between two wide characters and the character after is wide too.
                if (startPos < 0)
                {
                    startPos = 0;
                }
                if (textBuf != null && layouts != null)
                {
                    // Positions before minPos or at the last character are returned unchanged,
                    // with no break searched.
                    if (startPos < minPos)
                    {
                        return startPos;
                    }
                    if (startPos < 0)
                    {
                        return startPos;
                    }
                    if (startPos >= textBuf.size() - 1)
                    {
                        return startPos;
                    }

                    boolean tagged = this.breakOnSpaces;
                    if (tagged)
                    {
                        // skip over embedded tag markers (40 chars each)
                        if (CharUtil.isTagEnd(textBuf.chars, startPos))
                        {
                            // At a tag end, steps back one 40-character marker.
                            startPos -= 40;
                        }
                        else if (CharUtil.isInTag(textBuf.chars, startPos, textBuf.size()))
                        {
                            // Inside a tag, steps forward a marker at a time until outside it or
                            // at the end of the buffer.
                            do
                            {
                                startPos += 40;
                            }
                            while (startPos < textBuf.size()
                                   && CharUtil.isInTag(textBuf.chars, startPos, textBuf.size()));
                        }
                    }

                    SelectionUnit wrapType = this.wordWrapType;
                    if (wrapType == SelectionUnit.CHAR)
                    {
                        if (TEzViewText.isReady(TEzViewText.this) && isWordChar(textBuf.chars[startPos]))
                        {
                            char cp = textBuf.chars[startPos];
                            // Only ASCII word characters that are not split characters search
                            // backward. Others break in place: shifted by one around tags, or
                            // stepped back one when backward.
                            if (cp < '\u0080' && !isSplitChar(cp))
                            {
                                if (!layouts.isEmpty())
                                {
                                    LineInfo prevLine = (LineInfo)layouts.get(layouts.size() - 1);
                                    prevLineIndex = prevLine.start;
                                }

                                int i = startPos - 1;
                                // The backward scan never passes the start of the last laid-out
                                // line.
                                while (i >= 0 && i > prevLineIndex)
                                {
                                    if (tagged && CharUtil.isTagEnd(textBuf.chars, i))
                                    {
                                        // Jumps over a whole tag marker rather than breaking
                                        // inside it.
                                        startPos = i - 40;
                                        i = startPos;
                                        continue;
                                    }
                                    if (!TEzViewText.isReady(TEzViewText.this) || !TextUtils2.isWideChar(textBuf.chars[i]))
                                    {
                                        return i;
                                    }
                                    if (i > 0 && i < textBuf.size() - 1)
                                    {
                                        int prev = i - 1;
                                        if (TextUtils2.isWideChar(textBuf.chars[prev]))
                                        {
                                            this.rebuilt = TextUtils2.isWideChar(textBuf.chars[i + 1]);
                                            return prev;
                                        }
                                    }
                                    i = previousChar(textBuf, endPos, i, true);
                                }
                                return startPos;
                            }

                            if (tagged)
                            {
                                if (CharUtil.isInTag(textBuf.chars, startPos, textBuf.size()))
                                {
                                    startPos -= 1;
                                }
                                else if (CharUtil.isTagEnd(textBuf.chars, startPos))
                                {
                                    startPos += 1;
                                }
                                else if (backward)
                                {
                                    startPos = previousChar(textBuf, endPos, startPos, true);
                                }
                            }
                            else if (backward)
                            {
                                startPos = previousChar(textBuf, endPos, startPos, true);
                            }
                            return startPos;
                        }
                    }
                    else if (wrapType == SelectionUnit.ENG_WORD
                             ? isWordChar(textBuf.chars[startPos])
                             : wrapType == SelectionUnit.ALL_WORD)
                    {
                        // This branch is reached for ENG_WORD only when startPos holds a word
                        // character, and always for ALL_WORD.
                        int prevLine = !layouts.isEmpty()
                                       ? ((LineInfo)layouts.get(layouts.size() - 1)).start
                                       : 0;

                        CharClass type = classifyChar(textBuf.chars[startPos], false);
                        int i = startPos - 1;
                        // Looks back at most 11 characters, and not past the start of the last
                        // line. It breaks where the character class changes or a quote character
                        // is kept; if neither is found, startPos is returned.
                        while (i >= 0 && i >= startPos - 11 && i > prevLine)
                        {
                            if (tagged && CharUtil.isInTag(textBuf.chars, i, textBuf.size()))
                            {
                                i -= 40;
                                startPos = i;
                                continue;
                            }
                            if (classifyChar(textBuf.chars[i], false) != type)
                            {
                                CharClass split = CharClass.SPLIT;
                                return i;
                            }
                            if (TextUtils2.keepQuote(textBuf.chars[i]) != '\0')
                            {
                                return i;
                            }
                            i = previousChar(textBuf, endPos, i, true);
                        }
                    }
                }
            }
            catch (Exception e) {}
            // On any exception, the position as adjusted so far is returned.
            return startPos;
        }

        private void applyStyle(TextSplitMode token, ComputedStyle style)
        {
        	// Only fields the style sets override the token; NONE keeps the value carried from
        	// earlier tags.
        	if (style.bold != StyleFlag.NONE)
            {
                token.bold = (style.bold == StyleFlag.TRUE);
            }
            if (style.fontSize != StyleFlag.NONE)
            {
            	// TRUE maps to BIG_SIZE; any other value is used as the size itself.
            	token.fontSize = ((style.fontSize == StyleFlag.TRUE) ? StyleFlag.BIG_SIZE : style.fontSize);
            }
            if (style.italic != StyleFlag.NONE)
            {
            	token.italic = (style.italic == StyleFlag.TRUE);
            }
            if (style.decoration != StyleFlag.NONE)
            {
            	token.decoration = style.decoration;
            }
            if (style.strikeThrough != StyleFlag.NONE)
            {
            	token.strikeThrough = (style.strikeThrough == StyleFlag.TRUE);
            }
            if (style.aside != StyleFlag.NONE)
            {
            	token.aside = (style.aside == StyleFlag.TRUE);
            }
            if (style.fontStyle != FontStyle.NONE)
            {
            	token.fontStyle = style.fontStyle;
            }
            
            // fontFace and spacing are always replaced, even when the style leaves them unset.
            token.fontFace = style.fontFace;

            if (style.comment != StyleFlag.NONE)
            {
            	token.comment = (style.comment == StyleFlag.TRUE);
            }

            // Negative margins leave the token's margins unchanged.
            if (style.marginLeft >= 0)
            {
            	token.marginLeft = style.marginLeft;
            }
            if (style.marginRight >= 0)
            {
            	token.marginRight = style.marginRight;
            }
            // A color of -9 leaves the token's color unchanged.
            if (style.color != -9)
            {
            	token.color = style.color;
            }
            
            if (style.align != TextAlign.NONE)
            {
            	token.align = style.align;
            }
            
            token.spacing = style.spacing;
            // An indentLevel of 2 leaves the token's indent unchanged.
            if (style.indentLevel != 2)
            {
            	token.indentLevel = style.indentLevel;
            }
        }

        private int previousChar(TextBuffer textBuf, int endPos, int startPos, boolean backward)
        {
            // Steps back exactly one character; the other parameters are not used.
            return startPos - 1;
        }
    }
}
