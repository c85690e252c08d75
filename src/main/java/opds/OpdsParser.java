package opds;

import app.config.AppUtils;
import app.files.FileExtensions;
import app.html.HtmlParser;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.viewer.MimeUtils;
import android.content.Context;


import java.util.ArrayList;
import java.util.List;

import textutil.TextUtils2;

public abstract class OpdsParser {
    public static MimeUtils mimeTypes = null;
    
    public static final List<String> acquisitionExtensions = new ArrayList<String>();
    
    public static boolean parseAuthors(Context context, AttributeMap map, TextBuffer buffer, int pos) {
        boolean result = false;
        try {
            TextBuffer chunk = new TextBuffer();
            TextBuffer temp = new TextBuffer();
            String startTag = "<author";
            String endTag = "</author>";
            int index = 0;
            String prefix = "author.";

            // At most 31 authors are read
            for (;;) {
                if (!extractElement(chunk, buffer, pos, startTag, endTag)) {
                    break;
                }
                String name = extractContent(chunk, temp, "name");
                String uri = extractContent(chunk, temp, "uri");
                index++;
                String nameKey = prefix + "name." + index;
                String uriKey = prefix + "uri." + index;
                map.put(nameKey, name);
                map.put(uriKey, uri);
                if (index > 30) {
                    break;
                }
            }
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }
    
    public static String extractContent(TextBuffer source, TextBuffer scratch, String tag) {
        TextBuffer temp = new TextBuffer();
        try {
            String startTag = "<" + tag;
            String endTag = "</" + tag + ">";
            if (!extractElement(scratch, source, 0, startTag, endTag)) {
                return "";
            }
            temp.assignFrom(scratch);
            temp.replaceBetweenStrings(0, startTag, ">", "", true);
            temp.replaceSequenceString(0, endTag, "", true, false);
            String value = temp.asString().trim();
            if (value.startsWith("<![CDATA[")) {
                value = value.substring(9);
            }
            if (value.endsWith("]]>")) {
                value = value.substring(0, value.length() - 3);
            }
            value = value.trim();
            temp.setString(value);
            temp.removeChar(0, '\r', false);
            temp.replaceAllChars(0, '\n', ' ', false, false);
            temp.replaceAllStrings(0, "  ", " ", false, false);
            temp.replaceAllBetweenStrings(0, "<br", ">", "\n", false);
            temp.replaceAllBetweenStrings(0, "<", ">", "", false);
            TextUtils2.normalizeAll(temp, false);
            temp.replaceAllBetweenStrings(0, "<br", ">", "\n", false);
            temp.replaceAllBetweenStrings(0, "<", ">", "", false);
            temp.replaceAllChars(0, (char)7, '\n', false, false);
        } catch (Exception ex) {
        }
        return TextUtils2.decodeUtf8(temp.asString().trim());
    }
    
    public static boolean parseEntry(String opdsUrl, Context context, AttributeMap map, TextBuffer buffer, int pos, String tagName, String typeName) {
        boolean result = false;
        try {
            TextBuffer entry = new TextBuffer();
            TextBuffer temp = new TextBuffer();
            String startTag = "<" + tagName;
            String endTag = "</" + tagName + ">";
            if (!tagName.isEmpty()) {
                if (!extractElement(entry, buffer, pos, startTag, endTag)) {
                    return false;
                }
            } else {
                entry.assignFrom(buffer);
                buffer.clear();
            }
            String prefix = typeName.isEmpty() ? typeName : typeName + ".";
            if (!prefix.equals("author")) {
                String value = extractContent(entry, temp, "id");
                String idKey = prefix + "id";
                map.put(idKey, value);
                String title = extractContent(entry, temp, "title");
                if (title.isEmpty()) {
                    // Look for the title only before the first nested entry
                    int searchEnd = entry.indexOfStringFrom(0, "<entry", true);
                    if (searchEnd < 0) {
                        searchEnd = entry.size();
                    }
                    TextBuffer search = new TextBuffer();
                    search.setRange(entry.chars, 0, searchEnd);
                    title = extractContent(search, temp, "title");
                    if (title.isEmpty()) {
                        search.replaceBetweenStrings(0, "<title", "</title>", "", true);
                        title = extractContent(search, temp, "title");
                    }
                }
                String titleKey = prefix + "title";
                map.put(titleKey, title);
                String content = extractContent(entry, temp, "content");
                String contentKey = prefix + "content";
                map.put(contentKey, content);
                String updated = extractContent(entry, temp, "updated");
                String updatedKey = prefix + "updated";
                map.put(updatedKey, updated);
                String summary = extractContent(entry, temp, "summary");
                String summaryKey = prefix + "summary";
                map.put(summaryKey, summary);
                String icon = resolveUrl(opdsUrl, extractContent(entry, temp, "icon"));
                String iconKey = prefix + "icon";
                map.put(iconKey, icon);
                String language = extractContent(entry, temp, "dc:language");
                String languageKey = prefix + "language";
                map.put(languageKey, language);
                parseAuthors(context, map, entry, pos);
                initAcquisitionExtensions();
                initMimeTypes(context);
                while (extractElement(temp, entry, pos, "<link ", ">")) {
                    AttributeMap linkAttrs = new AttributeMap();
                    if (!HtmlParser.parseAttributes(temp, linkAttrs, false)) {
                        continue;
                    }
                    String linkPrefix = prefix + "link.";
                    if (prefix.isEmpty()) {
                        linkPrefix = "link.";
                    }
                    String rel = linkAttrs.get("rel");
                    String href = resolveUrl(opdsUrl, unescapeAmp(linkAttrs.get("href")));
                    href = TextUtils2.decodeUtf8(href);
                    switch (rel) {
                        case "search":
                            map.put(linkPrefix + rel + ".type", LinkType.MENU_SEARCH.name());
                            map.put(linkPrefix + rel + ".url", href);
                            map.put(linkPrefix + rel + ".title", linkAttrs.get("title"));
                            break;
                        case "start":
                            map.put(linkPrefix + rel + ".type", LinkType.MENU_START.name());
                            map.put(linkPrefix + rel + ".url", href);
                            map.put(linkPrefix + rel + ".title", linkAttrs.get("title"));
                            break;
                        case "self":
                            map.put(linkPrefix + rel + ".type", LinkType.MENU_SELF.name());
                            map.put(linkPrefix + rel + ".url", href);
                            map.put(linkPrefix + rel + ".title", linkAttrs.get("title"));
                            break;
                   
                        default:
                            LinkType linkType = LinkType.LINK;
                            String relValue = linkAttrs.get("rel");
                            String fileName = AppUtils.getFileName(AppUtils.trimTrailingSlash(relValue));
                            if (fileName.isEmpty()) {
                                fileName = relValue;
                            }
                            String mimeType = linkAttrs.get("type");
                            int semicolonPos = mimeType.indexOf(';');
                            if (semicolonPos > 0) {
                                mimeType = mimeType.substring(0, semicolonPos);
                            }
                            String fileExt = !mimeType.toLowerCase().contains("application/octet-stream") ? mimeTypes.getExtensionForMime(context, mimeType) : "";
                            if (fileExt.isEmpty()) {
                                fileExt = AppUtils.getExtension(AppUtils.getFileName(href));
                            }
                            if (fileExt.contains("/")) {
                                fileExt = "";
                            }
                            fileExt = fileExt.toLowerCase();
                            if (!relValue.contains("alternate") && !relValue.contains("related")) {
                                if (relValue.equals("up")) {
                                    linkType = LinkType.LINK_UP;
                                } else if (relValue.equals("first")) {
                                    linkType = LinkType.LINK_FIRST;
                                } else if (relValue.equals("last")) {
                                    linkType = LinkType.LINK_LAST;
                                } else if (relValue.equals("previous")) {
                                    linkType = LinkType.LINK_PREV;
                                } else if (relValue.equals("next")) {
                                    linkType = LinkType.LINK_NEXT;
                                } else if (relValue.contains("/acquisition")) {
                                    // Only the first download link with a known extension is kept
                                    String checkExt = fileExt.startsWith(".") ? fileExt.substring(1) : fileExt;
                                    if (!checkExt.isEmpty()) {
                                        boolean isAcquisition = false;
                                        for (String acqExt : acquisitionExtensions) {
                                            if (checkExt.equalsIgnoreCase(acqExt)) {
                                                isAcquisition = true;
                                                break;
                                            }
                                        }
                                        if (isAcquisition && map.get("link.url_file").isEmpty()) {
                                            map.put("link.url_file", href);
                                            map.put("link.url_file_ext", fileExt);
                                        }
                                    }
                                    continue;
                                } else if (relValue.contains("image") || mimeType.contains("image/") || fileName.equals("cover") || fileName.equals("thumbnail")) {
                                    linkType = LinkType.IMAGE;
                                    if (relValue.contains("thumbnail")) {
                                        linkType = LinkType.IMAGE_THUMB;
                                    }
                                    if (href.contains("{")) {
                                        href = "";
                                    }
                                }
                                if (!href.isEmpty()) {
                                    if (linkType == LinkType.IMAGE) {
                                        map.put("link.url_image", href);
                                        map.put("link.url_image_ext", fileExt);
                                    } else if (linkType == LinkType.IMAGE_THUMB) {
                                        map.put("link.url_image_thumb", href);
                                        map.put("link.url_image_thumb_ext", fileExt);
                                    } else if (linkType == LinkType.LINK_UP) {
                                        map.put("link.url_up", href);
                                    } else if (linkType == LinkType.LINK_FIRST) {
                                        map.put("link.url_first", href);
                                    } else if (linkType == LinkType.LINK_LAST) {
                                        map.put("link.url_last", href);
                                    } else if (linkType == LinkType.LINK_PREV) {
                                        map.put("link.url_prev", href);
                                    } else if (linkType == LinkType.LINK_NEXT) {
                                        map.put("link.url_next", href);
                                    } else {
                                        map.put("link.type", linkType.name());
                                        map.put("link.url", href);
                                    }
                                }
                            }
                    }
                }
                if (extractElement(temp, entry, pos, "<OpenSearchDescription ", "</OpenSearchDescription>")) {
                    while (extractElement(entry, temp, pos, "<Url ", ">")) {
                        AttributeMap linkAttrs = new AttributeMap();
                        if (!HtmlParser.parseAttributes(entry, linkAttrs, false)) {
                            continue;
                        }
                        String linkPrefix = prefix + "link.";
                        if (prefix.isEmpty()) {
                            linkPrefix = "link.";
                        }
                        String template = linkAttrs.get("template");
                        if (!template.isEmpty()) {
                            String templateUrl = resolveUrl(opdsUrl, template);
                            String templateKey = linkPrefix + "url_search";
                            map.put(templateKey, templateUrl);
                            map.put("title", "Search");
                            break;
                        }
                    }
                }
            } else {
                String name = extractContent(entry, temp, "name");
                String namePrefix = prefix + "name";
                map.put(namePrefix, name);
                String uri = resolveUrl(opdsUrl, extractContent(entry, temp, "uri"));
                String uriPrefix = prefix + "uri";
                map.put(uriPrefix, uri);
            }
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }
    
    public static FeedEntry parseSingleEntry(String opdsUrl, Context context, TextBuffer buffer, String tagName, int pos) {
        AttributeMap map = new AttributeMap();
        if (parseEntry(opdsUrl, context, map, buffer, pos, tagName, "")) {
            map.put("type", EntryType.ENTRY.name());
            return buildEntry(context, map);
        }
        return null;
    }
    
    // Recognises an OpenSearch description or an Atom feed
    public static boolean isFeed(Context context, TextBuffer buffer) {
        boolean result = false;
        int pos = buffer.indexOfStringFrom(0, "<OpenSearchDescription", true);
        if (pos >= 0) {
            result = true;
        } else {
            pos = buffer.indexOfString(0, 100, "<entry", true);
            if (pos >= 0) {
                result = true;
            } else {
                pos = buffer.indexOfStringFrom(0, "<feed", true);
                if (pos < 0) {
                    return false;
                }
                pos = buffer.indexOfStringFrom(0, "<title", true);
                if (pos >= 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static String serializeEntry(Context context, FeedEntry entry) {
        try {
            AttributeMap map = new AttributeMap();
            map.put("type", entry.type.name());
            map.put("id", entry.id);
            map.put("title", entry.title);
            map.put("content", entry.content.replace("\n", "\u0007"));
            map.put("updated", entry.updated);
            map.put("language", entry.language);
            map.put("summary", entry.summary);
            map.put("icon", entry.icon);
            
            if (entry.authors != null) {
                for (int i = 0; i < entry.authors.size(); i++) {
                    FeedAuthor author = (FeedAuthor) entry.authors.get(i);
                    if (author.name.isEmpty()) {
                        break;
                    }
                    int num = i + 1;
                    String nameKey = "author.name." + num;
                    String uriKey = "author.uri." + num;
                    map.put(nameKey, author.name);
                    map.put(uriKey, author.uri);
                }
            }
            
            if (entry.menuLinks != null) {
                for (FeedLink link : (List<FeedLink>) entry.menuLinks) {
                    if (link.type == LinkType.MENU_SELF) {
                        map.put("link.self.type", link.type.name());
                        map.put("link.self.url", link.url);
                        map.put("link.self.title", link.title);
                    } else if (link.type == LinkType.MENU_SEARCH) {
                        map.put("link.search.type", link.type.name());
                        map.put("link.search.url", link.url);
                        map.put("link.search.title", link.title);
                    } else if (link.type == LinkType.MENU_START) {
                        map.put("link.start.type", link.type.name());
                        map.put("link.start.url", link.url);
                        map.put("link.start.title", link.title);
                    }
                }
            }
            
            map.put("link.type", entry.linkType.name());
            map.put("link.url", entry.linkUrl);
            map.put("link.url_file", entry.fileUrl);
            map.put("link.url_file_ext", entry.fileExt);
            map.put("link.url_up", entry.upUrl);
            map.put("link.url_first", entry.firstUrl);
            map.put("link.url_last", entry.lastUrl);
            map.put("link.url_prev", entry.prevUrl);
            map.put("link.url_next", entry.nextUrl);
            map.put("link.url_image", entry.imageUrl);
            map.put("link.url_image_thumb", entry.thumbUrl);
            map.put("link.url_search", entry.searchUrl);
            return map.toString();
        } catch (Exception ex) {
            return "";
        }
    }
    
    public static FeedEntry buildEntry(Context context, AttributeMap map) {
        try {
            if (map.get("title").isEmpty()) {
                return null;
            }
            FeedEntry entry = new FeedEntry();
            entry.type = EntryType.fromString(map.get("type"));
            entry.id = map.get("id");
            entry.title = stripHtml(map.get("title"));
            entry.content = stripHtml(map.get("content"));
            entry.updated = map.get("updated");
            entry.language = map.get("language");
            entry.summary = stripHtml(map.get("summary"));
            entry.icon = map.get("icon");
            entry.searchUrl = map.get("link.url_search");
            
            StringBuilder authors = new StringBuilder();
            for (int i = 1; i <= map.size(); i++) {
                int num = i + 0;
                String name = map.get("author.name." + num);
                if (name.isEmpty()) {
                    break;
                }
                String uri = map.get("author.uri." + num);
                if (entry.authors == null) {
                    entry.authors = new ArrayList<FeedAuthor>();
                    authors.append(name);
                    entry.authorUri = uri;
                } else {
                    if (authors.length() > 0) {
                        authors.append(',');
                    }
                    authors.append(name);
                }
                entry.authors.add(new FeedAuthor(name, uri));
            }
            entry.authorNames = authors.toString();
            
            if (LinkType.fromString(map.get("link.self.type")) != LinkType.NONE) {
                if (entry.menuLinks == null) {
                    entry.menuLinks = new ArrayList<FeedLink>();
                }
                FeedLink selfLink = new FeedLink();
                selfLink.type = LinkType.fromString(map.get("link.self.type"));
                selfLink.url = map.get("link.self.url");
                selfLink.title = map.get("link.self.title");
                entry.menuLinks.add(selfLink);
            }
            
            if (LinkType.fromString(map.get("link.search.type")) != LinkType.NONE) {
                if (entry.menuLinks == null) {
                    entry.menuLinks = new ArrayList<FeedLink>();
                }
                FeedLink searchLink = new FeedLink();
                searchLink.type = LinkType.fromString(map.get("link.search.type"));
                searchLink.url = map.get("link.search.url");
                searchLink.title = map.get("link.search.title");
                entry.menuLinks.add(searchLink);
            }
            
            if (LinkType.fromString(map.get("link.start.type")) != LinkType.NONE) {
                if (entry.menuLinks == null) {
                    entry.menuLinks = new ArrayList<FeedLink>();
                }
                FeedLink startLink = new FeedLink();
                startLink.type = LinkType.fromString(map.get("link.start.type"));
                startLink.url = map.get("link.start.url");
                startLink.title = map.get("link.start.title");
                entry.menuLinks.add(startLink);
            }
            
            entry.linkType = LinkType.fromString(map.get("link.type"));
            entry.linkUrl = map.get("link.url");
            entry.fileUrl = map.get("link.url_file");
            entry.fileExt = map.get("link.url_file_ext");
            entry.upUrl = map.get("link.url_up");
            entry.firstUrl = map.get("link.url_first");
            entry.lastUrl = map.get("link.url_last");
            entry.prevUrl = map.get("link.url_prev");
            entry.nextUrl = map.get("link.url_next");
            entry.imageUrl = map.get("link.url_image");
            entry.thumbUrl = map.get("link.url_image_thumb");
            entry.subtitle = entry.authorNames;
            entry.extra = entry.fileExt;
            entry.startPath = map.get("link.start.url");
            entry.selfUrl = map.get("link.self.url");
            return entry;
        } catch (Exception ex) {
            return null;
        }
    }
    
    public static FeedEntry parseEntryString(Context context, String entryStr) {
        try {
            AttributeMap map = new AttributeMap();
            map.parse(entryStr.toCharArray());
            return buildEntry(context, map);
        } catch (Exception ex) {
            return null;
        }
    }
    
    public static String getBaseUrl(String url) {
        String trimmed = AppUtils.trimTrailingSlash(url);
        url = AppUtils.trimTrailingSlash(trimmed);
        String fileName = AppUtils.getFileName(url);
        if (fileName.isEmpty()) {
            return trimmed;
        } else if (fileName.contains(".")) {
            String parent = AppUtils.getParentPath(url);
            return AppUtils.trimTrailingSlash(parent);
        } else {
            return url;
        }
    }
    
    public static String stripHtml(String text) {
        TextBuffer buffer = new TextBuffer(text);
        int originalSize = buffer.size();
        TextUtils2.normalizeAll(buffer, false);
        if (originalSize != buffer.size()) {
            buffer.replaceAllBetweenStrings(0, "<br", ">", "\n", false);
            buffer.replaceAllBetweenStrings(0, "<", ">", "", false);
        }
        buffer.removeChar(0, '\r', false);
        buffer.replaceAllChars(0, (char)7, '\n', false, false);
        String result = buffer.asString();
        return result.trim();
    }
    
    public static String extractHost(String url) {
        url = AppUtils.trimTrailingSlash(url);
        int doubleSlashPos = url.indexOf("//");
        if (doubleSlashPos < 0) {
            return "";
        }
        int searchStart = doubleSlashPos + 2;
        int slashPos = url.indexOf("/", searchStart);
        if (slashPos < 0) {
            return url;
        }
        return TextUtils2.substringSafe(url, 0, slashPos);
    }
    
    // Moves the first element from startTag to endTag out of remainder into extracted
    public static boolean extractElement(TextBuffer extracted, TextBuffer remainder, int pos, String startTag, String endTag) {
        extracted.clear();
        int startPos = remainder.indexOfStringFrom(pos, startTag, false);
        if (startPos < 0) {
            return false;
        }
        int endPos = remainder.indexOfStringFrom(startPos + startTag.length(), endTag, false);
        if (endPos < 0) {
            return false;
        }
        int elementEnd = endPos + endTag.length();
        extracted.setRange(remainder.chars, startPos, elementEnd - startPos);
        TextBuffer copy = new TextBuffer();
        copy.assignFrom(remainder);
        remainder.clear();
        if (startPos > 0) {
            remainder.appendRange(copy.chars, 0, startPos);
        }
        if (elementEnd < copy.size()) {
            remainder.appendRange(copy.chars, elementEnd, copy.size() - elementEnd);
        }
        return true;
    }
    
    public static void initAcquisitionExtensions() {
        if (acquisitionExtensions.isEmpty()) {
            String allExts = FileExtensions.getAllExtensions(false) + ";" + FileExtensions.getEbookAndChmExtensions() + ";" + FileExtensions.getArchiveExtensions() + ";" + FileExtensions.getPdfOnly() + ";" + FileExtensions.getTiffExtensions();
            List<String> exts = AppUtils.splitToList(allExts.toLowerCase(), ';');
            for (int i = exts.size() - 1; i >= 0; i--) {
                try {
                    String ext = exts.get(i).trim();
                    if (ext.startsWith(".")) {
                        ext = ext.substring(1).trim();
                    }
                    if (ext.isEmpty()) {
                        exts.remove(i);
                    } else {
                        exts.set(i, ext);
                    }
                } catch (Exception ex) {
                }
            }
            acquisitionExtensions.clear();
            acquisitionExtensions.addAll(exts);
            if (acquisitionExtensions.isEmpty()) {
                acquisitionExtensions.add("txt");
                acquisitionExtensions.add("epub");
                acquisitionExtensions.add("fb2");
                acquisitionExtensions.add("mobi");
                acquisitionExtensions.add("azw");
                acquisitionExtensions.add("azw3");
                acquisitionExtensions.add("azw4");
                acquisitionExtensions.add("pdf");
                acquisitionExtensions.add("zip");
                acquisitionExtensions.add("rar");
                acquisitionExtensions.add("7z");
                acquisitionExtensions.add("arj");
                acquisitionExtensions.add("lzh");
                acquisitionExtensions.add("cbz");
                acquisitionExtensions.add("cbr");
                acquisitionExtensions.add("tif");
                acquisitionExtensions.add("tiff");
            }
        }
    }
    
    public static void initMimeTypes(Context context) {
        if (mimeTypes == null) {
            mimeTypes = new MimeUtils();
            mimeTypes.loadTables(context);
        }
    }
    
    public static List<FeedEntry> parseFeed(Context context, TextBuffer buffer, String url) {
        if (!isFeed(context, buffer)) {
            return null;
        }
        TextBuffer first = new TextBuffer();
        int firstEntryPos = buffer.indexOfStringFrom(0, "<entry", true);
        if (firstEntryPos < 0) {
            firstEntryPos = buffer.size();
        }
        first.setCharsLength(buffer.chars, firstEntryPos);
        List<FeedEntry> entries = new ArrayList<FeedEntry>();
        FeedEntry rootEntry = parseSingleEntry(url, context, first, "", 0);
        if (rootEntry != null) {
            rootEntry.type = EntryType.ROOT;
            entries.add(rootEntry);
        }
        if (buffer.size() - firstEntryPos <= 0) {
            return entries;
        }
        try {
            first.setRange(buffer.chars, firstEntryPos, buffer.size() - firstEntryPos);
            while (first.size() - 1 > 0) {
                int sizeBefore = first.size();
                FeedEntry entry = parseNextEntry(url, context, first, 0);
                if (entry == null) {
                    if (first.size() == sizeBefore) {
                        return entries;
                    }
                    continue;
                }
                entry.type = EntryType.ENTRY;
                entries.add(entry);
            }
        } catch (Exception ex) {
        }
        return entries;
    }
    
    public static FeedEntry parseNextEntry(String opdsUrl, Context context, TextBuffer buffer, int pos) {
        return parseSingleEntry(opdsUrl, context, buffer, "entry", pos);
    }
    
    // Resolves a link relative to the feed address
    public static String resolveUrl(String baseUrl, String relativeUrl) {
        if (baseUrl == null || baseUrl.isEmpty() || relativeUrl == null || relativeUrl.isEmpty()) {
            return relativeUrl;
        }
        if (relativeUrl.contains("://")) {
            return relativeUrl;
        }
        String realBaseUrl = AppUtils.trimTrailingSlash(getBaseUrl(baseUrl));
        String hostUrl = AppUtils.trimTrailingSlash(extractHost(realBaseUrl));
        String url = relativeUrl;
        if (url.startsWith("./")) {
            url = TextUtils2.substringFrom(url, 2);
        }
        if (url.startsWith("/")) {
            return AppUtils.joinPath(hostUrl, url);
        }
        if (!url.startsWith("..")) {
            return AppUtils.joinPath(realBaseUrl, url);
        }
        String currentBase = realBaseUrl;
        while (url.startsWith("../")) {
            url = TextUtils2.substringFrom(url, 3);
            currentBase = AppUtils.getParentDirectory(currentBase);
        }
        String resolvedBase = AppUtils.trimTrailingSlash(currentBase);
        if (!resolvedBase.isEmpty()) {
            url = AppUtils.joinPath(resolvedBase, url);
        }
        return url;
    }
    
    public static String unescapeAmp(String str) {
        return str.replace("&amp;", "&");
    }
}
