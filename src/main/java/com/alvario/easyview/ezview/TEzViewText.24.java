package com.alvario.easyview.ezview;

import app.viewer.option.ReaderCallback;
import app.viewer.option.SelectionUnit;
import core.PageRepository;
import download.SerialTaskQueue;
import app.html.CharUtil;
import app.html.ComputedStyle;
import app.html.StyleFlag;
import java.util.ArrayList;
import java.util.List;
import layout.LayoutInfo;
import tts.text.TextSplitMode;
import app.text.AttributeMap;
import app.text.TextBuffer;
import textutil.TextUtils2;

public class TEzViewText extends BaseEzView {

    private final LayoutInfo layoutInfo;
    public float textScale;
    public int currentRow;
    public int cursorRow;
    public boolean vertical;
    private float baselinePx;
    private float indentWidth;
    private int columnCount;
    private int rowOffset;
    private boolean autoSize;
    private int charIndex;
    private volatile boolean redrawPending;
    private boolean layoutPending;
    private boolean scrollPending;
    private String currentText;
    private String searchText;
    private boolean selectionActive;
    private int cursorIndex2;
    private String lastLink;
    private boolean searchActive;
    private boolean highlightActive;
    private SerialTaskQueue taskQueue;

    /**
     * Builds the line layout for one source buffer. wordWrapType and breakOnSpaces are read from
     * the outer view when the builder is created, and breakOnSpaces gates all tag handling.
     */
    public class LayoutBuilder {
        private final List lines = new ArrayList<>();
        TextBuffer source = null;
        List layouts = null;
        AttributeMap cache = null;

        private boolean rebuilt = false;
        private int lineCount = 0;
        private SelectionUnit wordWrapType = TEzViewText.this.getWordWrapType();
        private boolean breakOnSpaces = TEzViewText.this.isTagEnabled();

        // Splits the source text into lines, handling inline tags as they are met.
        private void layoutLines() {
            try {
                float indentOffset = getIndent() ? getFirstLineIndent() : 0f;
                float contentWidth = vertical ? viewMaxHeight : viewMaxWidth;
                // A width of at most 1 is raised to 1 so the fit test never compares against zero
                // or negative space.
                if (contentWidth <= 1f) contentWidth = 1f;
                float currentWidth = indentOffset + 0f;
                int length = source.size();

                TextSplitMode mCacheTagAttr = new TextSplitMode();
                ComputedStyle styleInstance = new ComputedStyle();

                TextBuffer mCacheTagValue = new TextBuffer();
                CharUtil tagType = CharUtil.NONE;
                boolean enableTags = breakOnSpaces;

                // mCacheTagAttr carries the current style across tags and starts from the option
                // wrap mode and the view background colour.
                mCacheTagAttr.wrapMode = getOption().wrapMode;
                mCacheTagAttr.backColor = backColorInt;

                // skip leading line feeds, stopping at the first tag
                int startPos = 0;
                while (true) {
                    // Only the first 2048 chars are searched; if they are all line feeds, or the
                    // text is empty, layout starts at 0.
                    if (startPos >= 2048 || startPos >= source.size()) {
                        startPos = -1;
                        break;
                    }
                    if (enableTags && CharUtil.isTagAt(source.chars, startPos, source.size())) break;
                    if (source.chars[startPos] != '\n') break;
                    startPos++;
                }

                if (startPos < 0) startPos = 0;

                // In this mode only image tags are laid out and text is skipped; the early return
                // still runs the finally block.
                if (isEpubWithImages()) {
                    layouts.clear();
                    if (enableTags) {
                        tagType = CharUtil.NONE;
                        int pos = startPos;
                        // only image tags are looked for here
                        while (pos < length && pos >= 0 && pos < 16384) {
                            if (!(enableTags && CharUtil.isTagAt(source.chars, pos, source.size()))) {
                                pos++;
                                continue;
                            }
                            tagType = CharUtil.tagTypeAt(source.chars, pos);
                            if (tagType == CharUtil.IMG) {
                                try {
                                    TEzViewText.setDrawnAny(TEzViewText.this, true);
                                    getOption().hasImage = true;
                                    String path = CharUtil.readTagValue(mCacheTagValue, source, pos);
                                    String title = PageRepository.getInstance().findTitle(path);
                                    String name = PageRepository.getInstance().findTarget(path);
                                    int last = layouts.size() - 1;
                                    int index = last < 0 ? 0 : last;
                                    // An empty target means the path itself names the entry and
                                    // the findTitle result is kept; otherwise the title is
                                    // reloaded for the target.
                                    if (name.isEmpty()) {
                                        name = path;
                                    } else {
                                        title = PageRepository.getInstance().loadTitle(getContext(), name);
                                    }
                                    openLinkTarget(path, index, null, name, title, StyleFlag.FALSE);
                                } catch (Exception e) {
                                }
                                // The image gets its own line even when the lookup above throws.
                                addLineWithFlag(pos, true);
                            }
                            pos += 40;
                        }
                    }
                    // Guarantees at least one line when no image tag was found.
                    if (layouts.isEmpty()) {
                        addLine(startPos);
                    }
                    return;
                }

                addLine(startPos);

                mCacheTagAttr.position = startPos;
                addToken(mCacheTagAttr);

                // Leading spaces and tabs after a line feed are dropped when either trim-left or
                // indent is on.
                boolean useCustomTrimLeft = getTrimLeft() || getIndent();
                getTrimRight();

                // mAddLineFlag picks the line feed rule below. At 0 every line feed makes a line;
                // at 1 a line feed after words makes one line; above 1 it makes two or more. A
                // line feed on a line with no words only bumps pendingNewlines, which is spent at
                // the next line feed that follows words.
                int mAddLineFlag = TEzViewText.getLineCount(TEzViewText.this);

                int idx = startPos;
                int breakOpportunity = idx;
                float lastCharWidth = 0f;
                int wordCount = 0;
                int pendingNewlines = 0;
                float maxTrainhtimage = 0.0f;
                float maxbackcolor = 0.0f;
                boolean hasImage2 = false;
                float linspacing = 0.0f;
                boolean has_backcolor = false;

                boolean isFirstLine = true;

                mainLoop:
                while (idx < length && length > 0) {

                    char c = source.chars[idx];
                    // A carriage return is dropped so CR LF counts as a single line feed.
                    if (c == '\r') {
                        idx++;
                        continue;
                    }
                    if (c == '\n') {
                        idx++;

                        if (0 == mAddLineFlag) {
                            addLineWithFlag(idx, true);
                            breakOpportunity = idx;
                            pendingNewlines = 0;
                        } else if (wordCount == 0) {
                            pendingNewlines++;
                        } else if (mAddLineFlag <= 1) {
                            addLineWithFlag(idx, true);
                            breakOpportunity = idx;
                        } else {
                            // Above 2 the line count is pendingNewlines + 1 clamped to 1..3, e.g.
                            // two pending blank lines give 3; at exactly 2 the count is always 2.
                            int nlc = pendingNewlines + 1;
                            int lineFeeds = 2;
                            if (nlc < 2) nlc = 1;
                            if (nlc > 3) nlc = 3;
                            if (mAddLineFlag <= 1) nlc = 1;

                            if (mAddLineFlag == 2) {
                                if (nlc > 3) lineFeeds = 3;
                            } else {
                                lineFeeds = nlc;
                            }

                            for (int i = 0; i < lineFeeds; i++) {
                                addLineWithFlag(idx, true);
                                breakOpportunity = idx;
                            }
                            pendingNewlines = 0;
                        }

                        tagType = CharUtil.NONE;
                        int endPos = idx;

                        linspacing = lastCharWidth;
                        hasImage2 = false;
                        has_backcolor = false;
                        // After a line feed, tags and, when trimming, spaces and tabs at the start
                        // of the next line are consumed; a further line feed stops the scan so the
                        // main loop counts it.
                        while (true) {
                            if (idx < length) {
                                if (enableTags && CharUtil.isTagAt(source.chars, idx, source.size())) {
                                    tagType = CharUtil.tagTypeAt(source.chars, idx);
                                    styleInstance.setActive(true);
                                    int consumed = processToken(source, layouts, cache, tagType, idx, mCacheTagAttr, styleInstance, mCacheTagValue, mAddLineFlag);

                                    // The head and tail extras come from the first tag on a line
                                    // that yields a positive value; later tags cannot change them
                                    // until the flags are cleared at the next line.
                                    if (false == hasImage2 && mCacheTagAttr.headStyle >= 0) {
                                        maxTrainhtimage = TEzViewText.getLineHeightOf(TEzViewText.this, mCacheTagAttr);
                                        if (maxTrainhtimage > 0.0f) hasImage2 = true;
                                    }
                                    if (false == has_backcolor && mCacheTagAttr.tailStyle >= 0) {
                                        maxbackcolor = TEzViewText.getLineWidthOf(TEzViewText.this, mCacheTagAttr);
                                        if (maxbackcolor > 0.0f) has_backcolor = true;
                                    }

                                    linspacing = TEzViewText.getLineSpacingOf(TEzViewText.this, mCacheTagAttr);
                                    idx += consumed;
                                    endPos += consumed;

                                    lastCharWidth = linspacing;
                                    continue;
                                }
                                if (useCustomTrimLeft && TextUtils2.isSpaceOrTab(source.chars[idx])) {
                                    idx++;
                                    endPos++;
                                    continue;
                                }
                                if (source.chars[idx] == '\n') {
                                    break;
                                }
                            }
                            idx = endPos;
                            break;
                        }

                        // After a line feed the width restarts at the first-line indent, but after
                        // a wrap it restarts at 0, so the indent only applies to lines that follow
                        // a line feed.
                        currentWidth = indentOffset;
                        wordCount = 0;

                    } else {
                        tagType = CharUtil.NONE;
                        int endPos = idx;

                        boolean atNewline;
                        // Tags before the next word are consumed first; reaching a line feed
                        // returns to the main loop without measuring anything.
                        while (true) {
                            if (idx < length) {
                                if (enableTags && CharUtil.isTagAt(source.chars, idx, source.size())) {
                                    tagType = CharUtil.tagTypeAt(source.chars, idx);
                                    styleInstance.setActive(true);
                                    int consumed = processToken(source, layouts, cache, tagType, idx, mCacheTagAttr, styleInstance, mCacheTagValue, mAddLineFlag);

                                    if (false == hasImage2 && mCacheTagAttr.headStyle >= 0) {
                                        maxTrainhtimage = TEzViewText.getLineHeightOf(TEzViewText.this, mCacheTagAttr);
                                        if (maxTrainhtimage > 0.0f) hasImage2 = true;
                                    }
                                    if (false == has_backcolor && mCacheTagAttr.tailStyle >= 0) {
                                        maxbackcolor = TEzViewText.getLineWidthOf(TEzViewText.this, mCacheTagAttr);
                                        if (maxbackcolor > 0.0f) has_backcolor = true;
                                    }
                                    linspacing = TEzViewText.getLineSpacingOf(TEzViewText.this, mCacheTagAttr);

                                    idx += consumed;
                                    endPos += consumed;

                                    lastCharWidth = linspacing;
                                    continue;
                                }
                                if (source.chars[idx] == '\n') {
                                    atNewline = true;
                                    break;
                                }
                            }
                            idx = endPos;
                            atNewline = false;
                            break;
                        }
                        if (atNewline) continue;

                        int word = measureChars(source.chars, idx, length);
                        float w = charsWidth(source.chars, idx, word, mCacheTagAttr.textStyle, mCacheTagAttr.boldFlag, mCacheTagAttr.italicFlag, mCacheTagAttr.underlineFlag);
                        // Zero-width characters are skipped one at a time and never count as a
                        // word.
                        if (w <= 0.0f) {
                            idx++;
                            continue;
                        }

                        // A word fits only while the sum stays strictly under contentWidth. E.g.
                        // currentWidth 100, linspacing 2, w 30 and no extras against 132 sums to
                        // 132, an exact fit handled below; w 31 overflows.
                        float total = currentWidth + linspacing + w + maxTrainhtimage + maxbackcolor;
                        if (total < contentWidth) {
                            wordCount++;
                            currentWidth += w;
                            idx += word;
                            continue;
                        }

                        boolean overflow;
                        // On overflow the word is not consumed and adds no width; on an exact fit
                        // it is consumed and stays on this line.
                        if (total > contentWidth) {
                            w = 0.0f;
                            overflow = true;
                        } else {
                            wordCount++;
                            idx += word;
                            overflow = false;
                        }
                        currentWidth += w;

                        boolean endsAtNewline;
                        if (!overflow) {
                            // the word fills the line exactly: take the tags that follow it
                            int tagEnd = idx;
                            while (true) {
                                if (idx < length) {
                                    if (enableTags && CharUtil.isTagAt(source.chars, idx, source.size())) {
                                        tagType = CharUtil.tagTypeAt(source.chars, idx);
                                        styleInstance.setActive(true);
                                        int consumed = processToken(source, layouts, cache, tagType, idx, mCacheTagAttr, styleInstance, mCacheTagValue, mAddLineFlag);

                                        if (false == hasImage2 && mCacheTagAttr.headStyle >= 0) {
                                            maxTrainhtimage = TEzViewText.getLineHeightOf(TEzViewText.this, mCacheTagAttr);
                                            if (maxTrainhtimage > 0.0f) {
                                                // Only in this exact-fit path are the extras added
                                                // to currentWidth itself, because the word is
                                                // already counted.
                                                currentWidth += maxTrainhtimage;
                                                hasImage2 = true;
                                            }
                                        }
                                        if (false == has_backcolor && mCacheTagAttr.tailStyle >= 0) {
                                            maxbackcolor = TEzViewText.getLineWidthOf(TEzViewText.this, mCacheTagAttr);
                                            if (maxbackcolor > 0.0f) {
                                                currentWidth += maxbackcolor;
                                                has_backcolor = true;
                                            }
                                        }

                                        linspacing = TEzViewText.getLineSpacingOf(TEzViewText.this, mCacheTagAttr);
                                        idx += consumed;
                                        tagEnd += consumed;

                                        lastCharWidth = linspacing;
                                        continue;
                                    }
                                    if (source.chars[idx] == '\n') {
                                        endsAtNewline = true;
                                        break;
                                    }
                                }
                                idx = tagEnd;
                                endsAtNewline = false;
                                break;
                            }
                        } else {
                            // A non-negative result is a position to jump to; the tags between idx
                            // and it are processed so the style state is current there.
                            int next = TEzViewText.computeLineSpacing(TEzViewText.this, source, idx, word, enableTags);
                            if (next >= 0) {
                                try {
                                    if (enableTags) {
                                        int trn = idx;
                                        while (trn <= next) {
                                            tagType = CharUtil.tagTypeOf(source, trn);
                                            if (tagType == CharUtil.NONE) {
                                                trn++;
                                                continue;
                                            }
                                            styleInstance.setActive(true);
                                            trn += processToken(source, layouts, cache, tagType, trn, mCacheTagAttr, styleInstance, mCacheTagValue, mAddLineFlag);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                idx = next;
                                if (idx >= length || source.chars[idx] == '\n') {
                                    // Reaching the end or a line feed here closes the line and
                                    // leaves the line feed for the main loop.
                                    addEntry(idx, isFirstLine, false, false);
                                    continue;
                                }
                            }
                            endsAtNewline = false;
                        }

                        if (endsAtNewline || idx >= length) continue;
                        char ch = source.chars[idx];
                        if (ch == '\n') continue;

                        boolean keepEntry = false;
                        // A space or tab at the wrap point ends the line right there, unless CHAR
                        // is selected, in which case a break position is searched as for other
                        // characters.
                        if (wordWrapType == SelectionUnit.CHAR || !TextUtils2.isSpaceOrTab(ch)) {
                            int breakPos = findBreakPosition(source, layouts, idx - word, breakOpportunity, overflow, word, startPos);
                            if (breakPos >= 0) {
                                keepEntry = false;
                                boolean readable = true;
                                char breakChar = 0;
                                // A breakPos outside the buffer leaves idx unchanged.
                                try {
                                    breakChar = source.chars[breakPos];
                                } catch (Exception e) {
                                    readable = false;
                                }
                                if (readable) {
                                    int newPos;
                                    // After an ASCII character the break goes just past it; any
                                    // other character starts the next line itself. A break past
                                    // idx on overflow (ASCII case) or before idx (other case) is
                                    // ignored and idx is kept.
                                    if (breakChar < '\u0080') {
                                        breakPos++;
                                        if (overflow && idx < breakPos) {
                                            newPos = idx;
                                            keepEntry = false;
                                        } else {
                                            wordCount += breakPos - idx;
                                            keepEntry = rebuilt;
                                            newPos = breakPos;
                                        }
                                    } else if (breakPos - idx < 0) {
                                        newPos = idx;
                                        keepEntry = false;
                                    } else {
                                        wordCount += breakPos - idx;
                                        keepEntry = rebuilt;
                                        newPos = breakPos;
                                    }

                                    // the line ends before the current position: replay the tags in between
                                    if (enableTags && idx != breakPos && breakPos < idx) {
                                        try {
                                            while (breakPos <= idx) {
                                                tagType = CharUtil.tagTypeOf(source, breakPos);
                                                if (tagType != CharUtil.NONE) {
                                                    styleInstance.setActive(true);
                                                    processToken(source, layouts, cache, tagType, breakPos, mCacheTagAttr, styleInstance, mCacheTagValue, mAddLineFlag);
                                                    breakPos += 40;
                                                } else {
                                                    breakPos++;
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    idx = newPos;
                                }
                                if (idx >= length || source.chars[idx] == '\n') continue;
                            }
                        }

                        addEntry(idx, isFirstLine, false, keepEntry);
                        breakOpportunity = idx;
                        currentWidth = 0.0f;
                        pendingNewlines = 0;
                        hasImage2 = false;
                        linspacing = 0.0f;
                        has_backcolor = false;
                    }

                    isFirstLine = false;
                }

                if (idx < length - 1) {
                    addLineWithFlag(source.size(), true);
                }

            } catch (OutOfMemoryError t) {
                // layout stays as far as it got
            } catch (Exception e4) {
                // layout stays as far as it got
            } finally {
                // Runs after every exit, including the early return and swallowed errors, so the
                // cursor row and the listener see the layout as far as it got; listener errors are
                // swallowed.
                refreshAll();
                getTextInfo();
                TEzViewText.this.cursorRow = getRowToPosition();
                ReaderCallback callback = TEzViewText.this.onListener;
                if (callback != null) {
                    try {
                        callback.onClose();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
