package app.config;

import com.alvario.easyview.MyApp;

import app.files.FileRecord;
import app.files.ItemType;
import app.files.SortOrder;
import app.text.TextBuffer;
import textutil.TextUtils2;

import java.util.List;
import java.util.Locale;

/**
 * Sorts {@link FileRecord} lists using names or timestamps
 * according to the user's sort settings.
 */
public class FileSorter {

    /** User-facing sort selection. */
    private ItemType sortMode;

    /** Field used as the sort key. */
    private SortOrder sortField = SortOrder.NAME;

    /** Whether the default direction is descending. */
    private boolean descending = false;

    /** Reusable buffers for natural key generation. */
    private final TextBuffer bufDigits;
    private final TextBuffer bufWords;
    private final TextBuffer bufTail;
    private final boolean ignoreCase;

    /**
     * Create a sorter based on the provided sorting options.
     *
     * @param sortField the sort field
     */
    public FileSorter(SortOrder sortField, boolean ignoreCase) {
        this.bufDigits = new TextBuffer();
        this.bufWords = new TextBuffer();
        this.bufTail = new TextBuffer();
		// sortMode starts as FILE so that resolveSortMode replaces it with a date, random or
		// folder-name mode and takes the direction from the app settings.
		this.sortMode = ItemType.FILE;
        this.sortField = sortField;
        this.ignoreCase = ignoreCase;
        resolveSortMode();
    }

    /**
     * Sort the list of items by the current {@link #sortField}.
     * If {@code forceDesc} is {@code true} the list is sorted in
     * descending order.
     *
     * @param list      list of files to sort in-place
     * @param forceDesc force a descending order
     */
    public void sortItems(List<FileRecord> list, boolean forceDesc) {
        // The extra field holds the cached sort key. It is cleared first so a key built for
        // another field or case setting is not reused, and cleared again afterwards. Any exception
        // ends the sort silently and leaves the list in whatever order it had reached.
        try {
            for (FileRecord item : list) {
                item.clearExtra();
            }
            // ignoreCase is passed as mixerMode, which lowercases the cached key and is forwarded
            // to compareText.
            sortList(list, sortField, ignoreCase, forceDesc);
            // Clear any temporary sort keys
            for (FileRecord item : list) {
                item.clearExtra();
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * @return currently configured high level sort mode
     */
    public ItemType getSortMode() {
        return sortMode;
    }

    /**
     * @return the field used by the internal comparator
     */
    public SortOrder getSortField() {
        return sortField;
    }

    // Returns the leading part of the sort key, which depends on ``fieldOrder``.
    private String sortValue(FileRecord item, SortOrder fieldOrder) {
        // Keys are compared as strings, so each branch returns fixed-width or lexically ordered
        // text.
        if (fieldOrder == SortOrder.DATE) {
            return formatDate(item.getLastModified());
        } else if (fieldOrder == SortOrder.ADD_DATE) {
            return formatDate(item.getCreatedAt());
        } else if (fieldOrder == SortOrder.MODIFY_DATE) {
            return formatDate(item.getModifiedAt());
        } else if (fieldOrder == SortOrder.SIZE) {
            // Padded to 14 digits so that text order matches size order, e.g. 2048 becomes
            // 00000000002048.
            return String.format(Locale.getDefault(), "%014d", item.getFileSize());
        } else if (fieldOrder == SortOrder.EXT) {
            return AppUtils.getExtension(item.joinSegmentsBy("/", false, false)).toLowerCase();
        } else if (fieldOrder == SortOrder.READ_PER) {
            // The ratio is truncated, e.g. 0.456 gives 45, which is padded to 00045. The modified
            // date after the underscore breaks ties between equal percentages.
            int percent = (int) (MyApp.settings.getReadRatio(item) * 100.0F);
            return String.format(Locale.getDefault(), "%05d", percent) + "_" + formatDate(item.getModifiedAt());
        } else if (fieldOrder == SortOrder.NAME_FILE) {
            return nameSortKey(item);
        } else if (fieldOrder == SortOrder.FOLDER_NAME) {
            return folderSortKey(item);
        }
        // Every other field, NAME included, uses the path key in its original case.
        return plainPathKey(item);
    }

    // Comparator used during sorting. Compares the cached keys of both items.
    private long compareItems(FileRecord a, FileRecord b, SortOrder fieldOrder, boolean mixerMode, boolean descOrder) {
        // Each key is computed once per item and then reused for all comparisons during the sort.
        String aCur = cachedSortKey(a, fieldOrder, mixerMode);
        String bCur = cachedSortKey(b, fieldOrder, mixerMode);
        // Negating the result reverses the order, and every comparison in one sort uses the same
        // direction.
        return ((descOrder ? -1 : 1) * TextUtils2.compareText(aCur, bCur, mixerMode));
    }

    // Simple quicksort implementation working on the given list.
    private void quickSort(List<FileRecord> list, int low, int high,
                            SortOrder fieldOrder, boolean mixerMode, boolean descOrder) {
        if (list == null || list.isEmpty()) return;
        // Any exception silently stops sorting this range, which can leave the list only partly
        // sorted.
        try {
            if (low >= high) return;
            int i = low, j = high;
            // Partitions around the middle element. Equal keys may change places, so the sort is
            // not stable.
            FileRecord pivot = list.get(low + (high - low) / 2);
            while (i <= j) {
                while (compareItems(list.get(i), pivot, fieldOrder, mixerMode, descOrder) < 0) i++;
                while (compareItems(list.get(j), pivot, fieldOrder, mixerMode, descOrder) > 0) j--;
                // Elements equal to the pivot are swapped as well, which keeps both scans moving
                // and ends the loop.
                if (i <= j) {
                    if (i != j) {
                        FileRecord tmp = list.get(i);
                        list.set(i, list.get(j));
                        list.set(j, tmp);
                    }
                    i++;
                    j--;
                }
            }
            // After the loop j < i, so [low, j] and [i, high] are sorted separately.
            if (low < j) quickSort(list, low, j, fieldOrder, mixerMode, descOrder);
            if (high > i) quickSort(list, i, high, fieldOrder, mixerMode, descOrder);
        } catch (Exception ignored) {}
    }

    // Convenience wrapper that invokes ``quickSort`` on the entire list.
    private void sortList(List<FileRecord> list,
                           SortOrder fieldOrder, boolean mixerMode, boolean descOrder) {
        try {
            if (list == null || list.isEmpty()) return;
            quickSort(list, 0, list.size() - 1, fieldOrder, mixerMode, descOrder);
        } catch (Exception ignored) {}
    }

    // Determine the final sort mode based on configuration values.
    private void resolveSortMode() {
        // The direction comes from a _DESC suffix on the mode name. FILE is the exception: it
        // reads the direction from settings and is rewritten to a concrete mode.
        descending = sortMode.name().endsWith("_DESC");
		if (sortMode == ItemType.FILE) {
			descending = MyApp.settings.isFileSortReverse();
			// All three date fields map to the DATE modes. Any field that is neither a date nor
			// RANDOM becomes a folder-name mode.
			if (sortField == SortOrder.DATE || sortField == SortOrder.ADD_DATE || sortField == SortOrder.MODIFY_DATE) {
				if (descending){
					sortMode = ItemType.DATE_DESC;
				}else{
					sortMode = ItemType.DATE;
				}
			} else if (sortField == SortOrder.RANDOM) {
				sortMode = ItemType.RANDOM;
			} else {
				if (descending){
					sortMode = ItemType.FOLDER_NAME_DESC;
				}else{
					sortMode = ItemType.FOLDER_NAME;
				}
				
			}
		}
    }

    // Format a timestamp so lexical comparison produces date ordering.
    private static String formatDate(long time) {
        // The pattern is fixed width from year to second, so string order equals chronological
        // order.
        return AppUtils.formatDate(time, "yyyyMMddHHmmss");
    }

    /**
     * Generate a natural sort key from a file name.
     */
    private static String keyFromName(FileRecord info, TextBuffer bd, TextBuffer bw, TextBuffer bt, boolean lower) {   
        // Only the first segment is used, and with lower set it is reduced to its file name.
        String name = AppUtils.trimTrailingSlash(info.getFirstSegment());
		if (lower) name = AppUtils.getFileName(name);
        // The buffers belong to this sorter and are reused for every key, so one sorter must not
        // build keys on two threads at once.
        return NaturalKeys.naturalKeyWithBuffers(name, info.isFile(), bd, bw,
                bt);
    }

    /**
     * Generate a natural sort key from the full path.
     */
    private static String keyFromPath(FileRecord info, TextBuffer bd, TextBuffer bw, TextBuffer bt, boolean lower) {
		
        // lower is passed for both joinSegmentsBy flags, and with lower set only the last path
        // component remains.
        String path = info.joinSegmentsBy("/", lower, lower);
        if (lower) path = AppUtils.getFileName(path);
        return NaturalKeys.naturalKeyWithBuffers(path, info.isFile(), bd, bw,
                bt);
    }

    // File name of the item's first segment, used as the middle part of the cached key.
    private String fileNameOf(FileRecord item) {
        return AppUtils.getFileName(AppUtils.trimTrailingSlash(item.getFirstSegment()));
    }

    /**
     * Returns the cached sort key or computes it and stores the result. The
     * field value, the file name and the item's text are concatenated into
     * one key.
     */
    private String cachedSortKey(FileRecord item, SortOrder fieldOrder, boolean mixerMode) {
        String cached = item.getExtra();
        // An empty extra means no key has been built yet, which is why sortItems clears it. The
        // file name and toString() follow the field value as tie-breakers, separated by '?'.
        if (cached.isEmpty()) {
            String fieldVal = sortValue(item, fieldOrder);
            String origin = item.toString();
            String joined = fieldVal + "?" + fileNameOf(item) + "?" + origin;
            item.setExtra(mixerMode ? joined.toLowerCase() : joined);
        }
        return item.getExtra();
    }

    // Generate sort key for name sorting (folder name only).
    private String nameKey(FileRecord info, boolean lower) {
        return keyFromName(info, bufDigits, bufWords, bufTail, lower);
    }

    // Generate sort key using full path.
    private String pathKey(FileRecord info, boolean lower) {
        return keyFromPath(info, bufDigits, bufWords, bufTail, lower);
    }

    private String folderSortKey(FileRecord item) {
        return nameKey(item, true);
    }

    private String nameSortKey(FileRecord item) {
        return pathKey(item, true);
    }

    private String plainPathKey(FileRecord item) {
        return pathKey(item, false);
    }

    /** Re-sort using previously configured fields. */
    public void resortItems(List<FileRecord> list, boolean forceDesc) {
        sortItems(list, forceDesc);
    }

    public void sortUsingDefault(List<FileRecord> list) {
        // Uses the direction fixed at construction.
        sortItems(list, descending);
    }

    /** Constructor that reads the sort settings from the app configuration. */
    public FileSorter(boolean ignoreCase) {
        this.bufDigits = new TextBuffer();
        this.bufWords = new TextBuffer();
        this.bufTail = new TextBuffer();
		// ignoreCase is stored as true whatever the argument is. The argument only decides whether
		// the NAME modes become FOLDER_NAME modes.
		this.sortMode = MyApp.settings.getFolderSort();
        this.sortField = MyApp.settings.getFileSortType();
		this.ignoreCase = true;
        resolveSortMode();
		if (ignoreCase) {
			if (sortMode == ItemType.NAME) {
				sortMode = ItemType.FOLDER_NAME;
			}else if (sortMode == ItemType.NAME_DESC) {
				sortMode = ItemType.FOLDER_NAME_DESC;
			}
		}
    }

    /** Generic file list constructor - derives settings from sort mode. */
    public FileSorter(ItemType sortMode, SortOrder sortField, boolean ignoreCase) {
        this.bufDigits = new TextBuffer();
        this.bufWords = new TextBuffer();
        this.bufTail = new TextBuffer();
		this.sortMode = sortMode;
        this.sortField = sortField;
		this.ignoreCase = ignoreCase;
        // resolveSortMode runs first, so a FILE mode is already resolved when the switch reads it.
        resolveSortMode();
		boolean forceDesc = descending;
		SortOrder dateField = sortField;
        // Each listed mode fixes the key field and the direction, and the DATE modes always sort
        // by MODIFY_DATE. Unlisted modes keep the given field and the direction set by
        // resolveSortMode.
        switch (this.sortMode) {
			case NAME:
				dateField = SortOrder.NAME;
				forceDesc = false;
				break;
			case NAME_DESC:
				dateField = SortOrder.NAME;
				forceDesc = true;
				break;
			case FOLDER_NAME:
				dateField = SortOrder.FOLDER_NAME;
				forceDesc = false;
				break;
			case FOLDER_NAME_DESC:
				dateField = SortOrder.FOLDER_NAME;
				forceDesc = true;
				break;
            case DATE:
                dateField = SortOrder.MODIFY_DATE;
                forceDesc = false;
                break;
            case DATE_DESC:
                dateField = SortOrder.MODIFY_DATE;
                forceDesc = true;
                break;
            case RANDOM:
                dateField = SortOrder.RANDOM;
                forceDesc = false;
                break;
            default:
                break;
        }
		// RANDOM is never descending.
		this.descending = (dateField == SortOrder.RANDOM)? false : forceDesc;
        this.sortField = dateField;
    }
}
