/*
 * Inflates, restyles and handles the reader's options menu for an activity. prepareMenu drops
 * sharing on TV devices and gives every plain-text title the regular styled form.
 * onMenuItemSelected handles the search item by opening SearchActivity.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;

import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.StylingManager;

public class MenuHelper {
	public Menu menu;

	void inflateMenu(Activity act, Menu menu, int menuId, int debugMenuResId) {
		if(act != null) {
			act.getMenuInflater().inflate(menuId, menu);
			// The menu is stored only when an activity was given, since inflation needs its
			// inflater.
			this.menu = menu;
		}
	}

	public static void setMenuTitle(MenuItem menuItem, CharSequence title) {
		menuItem.setTitle(StylingManager.styleRegular(title));
		// The condensed title keeps the plain text while the full title carries the styling.
		menuItem.setTitleCondensed(title.toString());
	}

	void prepareMenu(final Activity act, Menu menu) {
		this.menu = menu;
		if (Application.deviceType == Application.DeviceType.TV) {
			menu.removeItem(R.id.action_share);
		}

		final int count = menu.size();
		for (int i = 0; i < count; ++i) {
			MenuItem menuItem = menu.getItem(i);
			CharSequence title = menuItem.getTitle();
			// Titles already held as a SpannableString are skipped, so items styled earlier are
			// not styled again.
			if (!(title instanceof SpannableString)) {
				setMenuTitle(menuItem, title);
			}
		}
	}

	boolean onMenuItemSelected(Activity act, MenuItem item) {
		int itemId = item.getItemId();
		// The line and size items are reported as handled without doing anything here.
		if (itemId == R.id.action_switch_line) {
			return true;
		} else if (itemId == R.id.action_switch_size) {
			return true;
		} else if (itemId == R.id.action_search) {
			act.startActivity(SearchActivity.createIntent(act));
			AnalyticsManager.getInstance().trackSearchButtonClicked();
		}
		// Search also falls through to false after starting its activity, so it is reported as not
		// handled.
		return false;
	}
}
