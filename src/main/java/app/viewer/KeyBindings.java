/*
 * Holds, for one PageType host, a list of KeyBinding entries that map a key code to an
 * ActionCommand and a display label. loadBindingsFrom clears the list, reads the host's saved
 * entries, then adds the built-in defaults and sorts by key code. Each add rejects a key code
 * already present, so a saved entry wins over a default for the same key. actionForKey resolves a
 * key press against this list, and saveBindings writes a list back as key code mapped to a
 * tab-separated action, label and lock flag. The static helpers work on whatever list they are
 * given, not only this instance's own.
 */
package app.viewer;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

import app.config.ContextUtils;
import app.reader.settings.PageType;
import app.text.AttributeMap;
import app.viewer.option.ActionCommand;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseDialog2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeyBindings
{
	public final List bindings = new ArrayList<>();
	/**
	 * Chooses which settings file loadBindings reads, through getKeyCodePath.
	 */
	private final PageType host;
	public static boolean addBindingToList(List list, int keyCode, ActionCommand action, String label)
	{
		return addBindingChecked(list, false, keyCode, action, label);
	}
	
	/**
	 * Returns false for a null list, a key code of zero or below, or a key code already in the
	 * list; otherwise it appends a new entry and returns true.
	 */
	public static boolean addBindingChecked(List list, boolean locked, int keyCode, ActionCommand action, String label)
	{
		if (list == null) return false;
		if (keyCode <= 0) return false;
		if (indexOfKey(list, keyCode) >= 0) return false;
		try
		{
			KeyBinding b = new KeyBinding(locked, keyCode, action, label);
			list.add(b);
		}
		catch (Exception e)
		{}
		return true;
	}
	
	/**
	 * A locked entry keeps its label through update and cannot be deleted by removeBinding.
	 */
	public static class KeyBinding
	{
		public boolean locked;
		public int keyCode;
		public ActionCommand action;
		public String label;
		
		public KeyBinding(boolean locked, int keyCode, ActionCommand action, String label)
		{
			this.locked = locked;
			this.keyCode = keyCode;
			this.action = action;
			this.label = label;
		}
		
		/**
		 * The action is always replaced but the label only when unlocked; for example, a locked
		 * entry labelled Find that is updated to PAGE_NEXT with label Next now fires PAGE_NEXT and
		 * still shows Find.
		 */
		public void update(ActionCommand action, String label)
		{
			this.action = action;
			if (!locked) this.label = label;
		}
	}
	
	/**
	 * Registers the built-in bindings, all locked, with labels taken from string resources. It
	 * runs after the saved entries are loaded, so any key code that is already present is skipped
	 * and the saved mapping stays.
	 */
	private void registerDefaults()
	{
		try
		{
			addDefaultBinding(true, 84, ActionCommand.FIND, R.string.event_hint_find);
			addDefaultBinding(true, 21, ActionCommand.SCROLL_UP, R.string.event_hint_scroll_up);
			addDefaultBinding(true, 19, ActionCommand.SCROLL_UP, R.string.event_hint_scroll_up_ai);
			addDefaultBinding(true, 22, ActionCommand.SCROLL_DOWN, R.string.event_hint_scroll_down);
			addDefaultBinding(true, 20, ActionCommand.SCROLL_DOWN, R.string.event_hint_scroll_down_ai);
			addDefaultBinding(true, 92, ActionCommand.PAGE_PREV, R.string.event_hint_page_prev);
			addDefaultBinding(true, 93, ActionCommand.PAGE_NEXT, R.string.event_hint_page_next);
			addDefaultBinding(true, 24, ActionCommand.PAGE_PREV, R.string.event_hint_page_prev_vol);
			addDefaultBinding(true, 25, ActionCommand.PAGE_NEXT, R.string.event_hint_page_next_vol);
			addDefaultBinding(true, 122, ActionCommand.BRIGHT_UP, R.string.event_hint_bright_up);
			addDefaultBinding(true, 123, ActionCommand.BRIGHT_DOWN, R.string.event_hint_bright_down);
			addDefaultBinding(true, 95, ActionCommand.BRIGHT_DOWN, R.string.event_hint_bright_down_ai);
			addDefaultBinding(true, 96, ActionCommand.BRIGHT_UP, R.string.event_hint_bright_up_other);
			addDefaultBinding(true, 97, ActionCommand.PAGE_NEXT, R.string.event_hint_page_next_b);
			addDefaultBinding(true, 98, ActionCommand.PAGE_PREV, R.string.event_hint_page_prev_a);
			addDefaultBinding(true, 100, ActionCommand.PAGE_NEXT, R.string.event_hint_page_next_xy);
			addDefaultBinding(true, 101, ActionCommand.PAGE_PREV, R.string.event_hint_page_prev_xy);
			addDefaultBinding(true, 220, ActionCommand.BRIGHT_DOWN, R.string.event_hint_bright_down_lum);
			addDefaultBinding(true, 221, ActionCommand.BRIGHT_UP, R.string.event_hint_bright_up_lum);
			// This binding is only added at or above the UPSIDE_DOWN_CAKE API level.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) addDefaultBinding(true, 307, ActionCommand.BRIGHT_SYSTEM, R.string.event_hint_bright_system);
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Returns the first entry whose key code matches, found through indexOfKey, or null when there
	 * is none or the list is null.
	 */
	public static KeyBinding findBinding(List list, int keyCode)
	{
		if (list == null) return null;
		try
		{
			int i = indexOfKey(list, keyCode);
			if (i >= 0) return (KeyBinding) list.get(i);
		}
		catch (Exception e)
		{}
		return null;
	}
	
	/**
	 * Reads the resource string in the current app context and strips surrounding whitespace.
	 */
	private static String resolveLabel(int resId)
	{
		Context ctx = app.config.ContextUtils.getCurrentAppContext();
		String fallback = app.config.AppUtils.getStringRes(ctx, resId);
		return fallback.trim();
	}
	
	/**
	 * Returns false for a null list, a negative index or a locked entry; an index past the end
	 * throws inside the try and also yields false.
	 */
	public static boolean removeBinding(List list, int index)
	{
		if (list == null) return false;
		if (index < 0) return false;
		try
		{
			KeyBinding bind = (KeyBinding) list.get(index);
			if (bind.locked) return false;
			list.remove(index);
			return true;
		}
		catch (Exception e)
		{}
		return false;
	}
	
	/**
	 * Builds a fresh AttributeMap from every entry in list order, keyed by the key code as text,
	 * and returns the result of saving it to the host's path.
	 */
	public static boolean saveBindings(PageType host, List bindings)
	{
		String fn = MyApp.settings.getKeyCodePath(host);
		
		AttributeMap am = new AttributeMap();
		for (int i = 0; i < bindings.size(); ++i)
		writeBinding(am, (KeyBinding) bindings.get(i));
		
		return am.save(ContextUtils.getCurrentAppContext(), fn);
	}
	
	public boolean addDefaultBinding(boolean locked, int keyCode, ActionCommand action, int labelResId)
	{
		return addBindingChecked(bindings, locked, keyCode, action, resolveLabel(labelResId));
	}
	
	public boolean addBinding(boolean locked, int keyCode, ActionCommand action, String label)
	{
		return addBindingChecked(bindings, locked, keyCode, action, label);
	}
	
	/**
	 * Overwrites the key code directly, then the action and label through update, so a locked
	 * entry keeps its label.
	 */
	public static boolean updateBinding(List list, int index, int keyCode, ActionCommand action, String label)
	{
		if (list == null) return false;
		if (keyCode <= 0) return false;
		if (index < 0) return false;
		
		try
		{
			KeyBinding b = (KeyBinding) list.get(index);
			b.keyCode = keyCode;
			b.update(action, label);
			list.set(index, b);
			return true;
		}
		catch (Exception e)
		{}
		return false;
	}
	
	/**
	 * Scans the list in order and returns the first index with that key code, or -1; each element
	 * is cast to KeyBinding.
	 */
	public static int indexOfKey(List list, int keyCode)
	{
		if (list == null) return -1;
		for (int i = 0; i < list.size(); ++i)
		{
			if (((KeyBinding) list.get(i)).keyCode == keyCode) return i;
		}
		return -1;
	}
	private static void writeBinding(AttributeMap am, KeyBinding bind)
	{
		writeEntry(am, bind.locked, bind.keyCode, bind.action, bind.label);
	}
	// stored as key code -> "action \t label \t locked flag"
	private static void writeEntry(AttributeMap am, boolean locked, int keyCode, ActionCommand action, String label)
	{
		// The flag is written as 1 or 0 and read back by loadBindingsFrom. For example, a locked
		// FIND entry on key 84 with label " Find " is stored as key "84" with value
		// "FIND\tFind\t1".
		String lockFlag = locked ? "1" : "0";
		if (am != null) am.put(keyCode + "", action.name() + "\t" + label.trim() + "\t" + lockFlag);
	}
	/**
	 * Negative when a has the lower key code, so sorting is ascending; comparing key 19 with key
	 * 84 gives -65.
	 */
	private static int compareByKey(KeyBinding a, KeyBinding b)
	{
		return a.keyCode - b.keyCode;
	}
	public static void sortList(List list)
	{
		if (list == null) return;
		try
		{
			java.util.Comparator<KeyBinding> comp = (java.util.Comparator<KeyBinding>) (a, b) ->
			{
				return compareByKey(a, b);
			};
			// List.sort needs API level N; older versions fall back to Collections.sort.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) list.sort(comp);
			else Collections.sort(list, comp);
		}
		catch (Exception e)
		{}
	}
	public ActionCommand actionForKey(int keyCode, KeyEvent keyEvent)
	{
		// Returns NONE without a lookup while a dialog is open.
		if (BaseDialog2.hasOpenDialogs() || keyCode == KeyEvent.KEYCODE_UNKNOWN) return ActionCommand.NONE;
		KeyBinding bind = bindingForKey(keyCode);
		if (bind != null) return bind.action;
		return ActionCommand.NONE;
	}
	public KeyBinding bindingForKey(int keyCode)
	{
		return findBinding(bindings, keyCode);
	}
	public List getBindings()
	{
		return bindings;
	}
	
	public boolean loadBindings()
	{
		return loadBindingsFrom(host);
	}
	
	public boolean loadBindingsFrom(PageType from)
	{
		String fn = MyApp.settings.getKeyCodePath(from);
		
		// Clearing first makes a reload replace the list instead of adding to it.
		bindings.clear();
		
		AttributeMap am = new AttributeMap();
		am.load(ContextUtils.getCurrentAppContext(), fn);
		
		for (int i = 0; i < am.size(); ++i)
		{
			String keyCodeStr = am.keyAt(i).trim();
			String valuePart = am.valueAt(i).trim();
			// The limit of 3 keeps at most three fields. Because the whole value was trimmed, a
			// trailing tab is gone: "FIND\tFind\t" becomes two fields, so the entry is locked with
			// label Find, while "FIND\tFind\t0" gives an unlocked entry.
			String[] fields = valuePart.split("\t", 3);
			if (fields.length < 1) continue;
			String actionName = fields[0].trim();
			String label = fields.length >= 2 ? fields[1].trim() : "";
			// entries without a flag count as locked
			boolean locked = fields.length >= 3 ? fields[2].trim().equals("1") : true;
			if (actionName.isEmpty()) continue;
			try
			{
				// A key that is not a number throws and the entry is skipped; addBinding also
				// drops key codes of zero or below and duplicates.
				int keyCode = Integer.parseInt(keyCodeStr);
				addBinding(locked, keyCode, ActionCommand.fromName(actionName), label);
			}
			catch (Exception e)
			{}
		}
		
		// Defaults are added after the saved entries so that a saved mapping takes precedence for
		// the same key code.
		registerDefaults();
		
		// Sorting puts the list in ascending key-code order whatever order the file had.
		sortBindings();
		
		return true;
	}
	public void sortBindings()
	{
		sortList(bindings);
	}
	/**
	 * Only records the host; the list stays empty until loadBindings runs.
	 */
	public KeyBindings(PageType host0)
	{
		host = host0;
	}
}
