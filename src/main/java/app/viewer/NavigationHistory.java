/*
 * Keeps back and forward stacks of item strings for link navigation, with index 0 as the newest
 * entry, and sets the state of the back and forward buttons on a bottom toolbar. A
 * NavigationListener reports the current item and performs each move. openLink pushes the current
 * item onto the back stack and empties the forward stack; goBack and goForward pop one stack, push
 * the current item onto the other, refresh the buttons and then call navigateTo. While the
 * page-link-move setting is off, pushes, pops and the can-go checks clear both stacks. A push
 * first empties the target stack unless its newest entry parses to the same path as the new item.
 */
package app.viewer;

import app.config.StorageHelper;
import app.files.FileRecord;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationHistory
{
	public abstract static class NavigationListener
	{
		public abstract String currentItem();
		public abstract void navigateTo(String target);
	}
	/**
	 * Items are strings; add(0, ...) and get(0) make index 0 the most recent entry.
	 */
	private final List forwardHistory = new ArrayList<>();
	private final List backHistory = new ArrayList<>();
	
	/**
	 * While null, currentItemText yields an empty string and no navigateTo calls are made.
	 */
	private NavigationListener listener = null;
	/**
	 * Set from ThemeUtils.isLightReader in applyTheme and used to choose the toolbar background
	 * drawable.
	 */
	private boolean nightMode = false;
	
	/**
	 * Set from isReaderMode in applyTheme and used to choose the tint of enabled buttons.
	 */
	private boolean darkTheme = false;
	
	private void updateForwardButton(Activity context)
	{
		try
		{
			ImageView button = getForwardButton(context);
			boolean canFwd = canGoForward();
			styleButton(button, canFwd);
		}
		catch (Exception e)
		{}
	}
	
	private String currentItemText()
	{
		if (listener != null) return listener.currentItem();
		return "";
	}
	
	/**
	 * Disabled buttons get one fixed tint; enabled ones get one of two tints chosen by darkTheme,
	 * applied to both the image and the icon.
	 */
	private void styleButton(ImageView button, boolean enabled)
	{
		if (button == null) return;
		try
		{
			app.config.AppUtils.setEnabledState(button, enabled);
			
			int activeColor;
			if (darkTheme) activeColor = 0xff000000;
			else activeColor = 0xff00ffff;
			
			app.config.AppUtils.setImageTint(button, enabled ? activeColor : 0xffcccccc);
			app.config.AppUtils.setIconTint(button, enabled ? activeColor : 0xffcccccc);
		}
		catch (Exception e)
		{}
	}
	
	private void validateForward(Activity context, String newItem)
	{
		validateHistory(context, forwardHistory, newItem);
	}
	
	// keeps the history only if its newest entry has the same path as the new item
	private void validateHistory(Activity context, List history, String newItem)
	{
		if (history == null) return;
		if (history.isEmpty()) return;
		try
		{
			if (MyApp.settings.isPageLinkMove() == false)
			{
				history.clear();
				return;
			}
			
			// Only the newest entry is compared. Both items are trimmed and parsed into
			// FileRecord, and any parse failure or exception empties the stack.
			String newPath = StorageHelper.trimPath(context, newItem);
			String oldPath = StorageHelper.trimPath(context, (String) history.get(0));
			FileRecord newFR = FileRecord.parse(newPath);
			FileRecord oldFR = FileRecord.parse(oldPath);
			
			if (newFR == null || oldFR == null)
			{
				history.clear();
				return;
			}
			
			String newEncoded = newFR.getPathEncodedWith(false, true);
			String oldEncoded = oldFR.getPathEncodedWith(false, true);
			// Matching is case-insensitive, so encoded paths that differ only in letter case keep
			// the stack.
			if (newEncoded.equalsIgnoreCase(oldEncoded)) return;
			
			history.clear();
		}
		catch (Exception e)
		{
			history.clear();
		}
	}
	
	private void validateBack(Activity context, String newItem)
	{
		validateHistory(context, backHistory, newItem);
	}
	
	private ViewGroup findToolbar(Activity context)
	{
		try
		{
			return (ViewGroup) context.findViewById(R.id.bottomNavigationBhv);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	private String popBack(Activity context)
	{
		// An empty string means there is nowhere to go, and goBack stops on it.
		if (backHistory == null || backHistory.isEmpty()) return "";
		try
		{
			if (MyApp.settings.isPageLinkMove() == false)
			{
				clearHistory();
				return "";
			}
			
			// The newest back entry is removed and the current item is pushed forward before the
			// listener navigates, so currentItemText still reports the item being left.
			// pushForward may first empty the forward stack if the paths differ.
			String target = (String) backHistory.get(0);
			backHistory.remove(0);
			pushForward(context, currentItemText());
			return target;
		}
		catch (Exception e) { return ""; }
	}
	
	private String popForward(Activity context)
	{
		if (forwardHistory == null || forwardHistory.isEmpty()) return "";
		try
		{
			// Mirror of popBack: the newest forward entry is taken and the current item goes onto
			// the back stack.
			String target = (String) forwardHistory.get(0);
			forwardHistory.remove(0);
			pushBack(context, currentItemText());
			return target;
		}
		catch (Exception e) { return ""; }
	}
	
	private void updateButtons(Activity context)
	{
		updateForwardButton(context);
		updateBackButton(context);
	}
	
	private void updateBackButton(Activity context)
	{
		try
		{
			ImageView button = getBackButton(context);
			boolean canBack = canGoBack();
			styleButton(button, canBack);
		}
		catch (Exception e)
		{}
	}
	
	public void setListener(NavigationListener listener0)
	{
		listener = listener0;
	}
	
	/**
	 * Hides the toolbar when neither stack has entries; otherwise it reads both theme flags, sets
	 * the background, hides the star and search views, refreshes the buttons and shows the
	 * toolbar. Any exception hides it.
	 */
	public void applyTheme(Activity context)
	{
		try
		{
			if (!canNavigate())
			{
				hideToolbar(context);
				return;
			}
			
			darkTheme = MyApp.settings.isReaderMode(context);
			
			nightMode = ThemeUtils.isLightReader(context);
			
			View toolbar = findToolbar(context);
			if (toolbar == null) return;
			
			ViewGroup inner = toolbar.findViewById(R.id.bottomNavigationIn);
			if (inner == null) return;
			
			app.config.AppUtils.setBackgroundResTagged(inner, nightMode ? R.drawable.bottomnavigation_nite : R.drawable.bottomnavigation);
			
			app.config.AppUtils.hideView(toolbar.findViewById(R.id.starImageView));
			app.config.AppUtils.hideView(toolbar.findViewById(R.id.searchImageView));
			
			updateButtons(context);
			
			app.config.AppUtils.showView(toolbar);
		}
		catch (Exception e)
		{
			hideToolbar(context);
		}
	}
	
	/**
	 * With page-link-move off, the item is dropped and both stacks are cleared. Otherwise, with a
	 * forward stack of b.txt and a new item c.txt that has a different path, the stack becomes
	 * just c.txt.
	 */
	public void pushForward(Activity context, String item)
	{
		if (MyApp.settings.isPageLinkMove() == false)
		{
			clearHistory();
			return;
		}
		validateForward(context, item);
		forwardHistory.add(0, item);
	}
	
	public void pushBack(Activity context, String item)
	{
		if (MyApp.settings.isPageLinkMove() == false)
		{
			clearHistory();
			return;
		}
		validateBack(context, item);
		backHistory.add(0, item);
	}
	
	public void clearHistory()
	{
		forwardHistory.clear();
		backHistory.clear();
	}
	
	public ImageView getReloadButton(Activity context)
	{
		try
		{
			ViewGroup toolbar = findToolbar(context);
			if (toolbar == null) return null;
			return (ImageView) toolbar.findViewById(R.id.topbarMoreImageView);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public ImageView getBackButton(Activity context)
	{
		try
		{
			ViewGroup toolbar = findToolbar(context);
			if (toolbar == null) return null;
			return (ImageView) toolbar.findViewById(R.id.topbarBackImageView);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public ImageView getStopButton(Activity context)
	{
		try
		{
			ViewGroup toolbar = findToolbar(context);
			if (toolbar == null) return null;
			return (ImageView) toolbar.findViewById(R.id.topbarSearchImageView);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public ImageView getForwardButton(Activity context)
	{
		try
		{
			ViewGroup toolbar = findToolbar(context);
			if (toolbar == null) return null;
			return (ImageView) toolbar.findViewById(R.id.topbarForwardImageView);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public NavigationListener getListener()
	{
		return listener;
	}
	
	public boolean canNavigate()
	{
		return canGoForward() || canGoBack();
	}
	
	/**
	 * Besides answering, it clears both stacks while page-link-move is off, as canGoForward does.
	 */
	public boolean canGoBack()
	{
		if (MyApp.settings.isPageLinkMove() == false)
		{
			clearHistory();
			return false;
		}
		return !backHistory.isEmpty();
	}
	
	public boolean canGoForward()
	{
		if (MyApp.settings.isPageLinkMove() == false)
		{
			clearHistory();
			return false;
		}
		return !forwardHistory.isEmpty();
	}
	
	public void hideToolbar(Activity context)
	{
		ViewGroup toolbar = findToolbar(context);
		app.config.AppUtils.hideView(toolbar);
	}
	
	/**
	 * canNavigate passes if either stack has entries, so with only forward entries popBack returns
	 * an empty string; the buttons are still refreshed but no navigation happens.
	 */
	public void goBack(Activity context)
	{
		if (!canNavigate())
		{
			hideToolbar(context);
			return;
		}
		try
		{
			String target = popBack(context);
			updateButtons(context);
			if (target == null || target.isEmpty()) return;
			if (listener != null) listener.navigateTo(target);
		}
		catch (Exception e)
		{}
	}
	
	public void goForward(Activity context)
	{
		if (!canNavigate())
		{
			hideToolbar(context);
			return;
		}
		try
		{
			String target = popForward(context);
			updateButtons(context);
			if (target == null || target.isEmpty()) return;
			if (listener != null) listener.navigateTo(target);
		}
		catch (Exception e)
		{}
	}
	
	public void dismissHistory(Activity context)
	{
		clearHistory();
		hideToolbar(context);
	}
	
	public void resetHistory(Activity context)
	{
		clearHistory();
		hideToolbar(context);
	}

	/** Following a link: the current item goes on the back stack, the forward stack is dropped, and the listener moves to the link. */
	public void openLink(Activity context, String link)
	{
		// pushBack may empty older back entries whose path differs from the current item; the
		// forward stack is cleared after the push.
		pushBack(context, currentItemText());
		forwardHistory.clear();
		if (listener != null) listener.navigateTo(link);
	}

}
