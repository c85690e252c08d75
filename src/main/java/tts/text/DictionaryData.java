package tts.text;

import android.content.Context;
import app.text.AttributeMap;
import java.util.ArrayList;
import java.util.List;

/** An ordered list of replacement rules, at most one per find text. */
public class DictionaryData {
	private final List<Replacement> items = new ArrayList<>();

	public List<Replacement> getItems() {
		return items;
	}

	public int size() {
		return items.size();
	}

	public int count() {
		return items.size();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public Replacement get(int index) {
		return items.get(index);
	}

	public Replacement getItem(int index) {
		return items.get(index);
	}

	public void add(Replacement item) {
		if (item != null) items.add(item);
	}

	/** Sets the rule for source: an existing one takes the new target, else a rule is added. */
	public void put(String source, String target) {
		int i = indexOf(source);
		if (i >= 0) {
			Replacement r = items.get(i);
			r.target = target == null ? "" : target;
			r.replacement = r.target;
		} else {
			items.add(new Replacement(source, target));
		}
	}

	public void remove(String source) {
		int i = indexOf(source);
		if (i >= 0) items.remove(i);
	}

	public void clear() {
		items.clear();
	}

	private int indexOf(String source) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).source.equals(source)) return i;
		}
		return -1;
	}

	public void removeAt(int index) {
		if (index >= 0 && index < items.size()) items.remove(index);
	}

	/** Every rule of other, each as put would set it. */
	public void addAll(DictionaryData other) {
		if (other == null) return;
		for (Replacement r : other.getItems()) put(r.source, r.target);
	}

	/** Every entry of map as a rule (key = find text, value = put text). */
	public void addMap(AttributeMap map) {
		if (map == null) return;
		for (int i = 0; i < map.size(); i++) put(map.keyAt(i), map.valueAt(i));
	}

	/** Replaces the rules by those of the file at path or name (AttributeMap's key=value lines). */
	public boolean load(Context context, String path) {
		clear();
		AttributeMap map = new AttributeMap();
		if (!map.load(context, resolve(context, path))) return false;
		addMap(map);
		return true;
	}

	/** Writes the rules to the file at path, in the form load reads. */
	public boolean execute(Context context, String path) {
		AttributeMap map = new AttributeMap();
		for (Replacement r : items) map.put(r.source, r.target);
		return map.save(context, resolve(context, path));
	}

	/** A bare file name ("easyview.tts_dic_ver2...") names a file in the app's files folder. */
	private static String resolve(Context context, String path) {
		if (path == null || context == null || path.startsWith("/")) return path;
		return new java.io.File(context.getFilesDir(), path).getPath();
	}

	/** The index of the rule finding source and putting target, or -1. */
	public int indexOf(String source, String target) {
		for (int i = 0; i < items.size(); i++) {
			Replacement r = items.get(i);
			if (r.source.equals(source) && r.target.equals(target == null ? "" : target)) return i;
		}
		return -1;
	}

	/** Stores the rule's put text and on/off state in the list's rule for the same find text. */
	public void update(Replacement item) {
		if (item == null) return;
		put(item.source, item.target);
		int i = indexOf(item.source);
		if (i >= 0) items.get(i).enabled = item.enabled;
	}
}
