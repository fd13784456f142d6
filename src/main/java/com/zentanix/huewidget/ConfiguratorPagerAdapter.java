package com.zentanix.huewidget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenvaren.huewidget.R;

/**
 * Adapter that divides up the configurator UI into separate tabs.
 * 
 */
public class ConfiguratorPagerAdapter extends FragmentPagerAdapter {

	// So resources and drawable can be fetched easily
	private final Context mContext;
	/**
	 * Must match the cases handled in getItem and getPageTitle.
	 */
	private static final int PAGE_COUNT = 2;

	/**
	 * Creates an Adapter for the configurator UI.
	 * 
	 * @param fm
	 *            Typically the Activity's {@link FragmentManager}.
	 * @param context
	 *            Used to retrieve resources and Drawables.
	 */
	public ConfiguratorPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	// Position determines the tab shown, i.e. 0 first tab, 1 second
	@Override
	public Fragment getItem(int position) {

		if (position == 0) {
			// A new fragment is returned each time. FragmentPagerAdapter calls this only when it
			// has no existing fragment for the position.
			return new LampSelectionFragment();
		} else if (position == 1) {
			return new ColorSelectionFragment();
		} else {
			// Positions beyond PAGE_COUNT are rejected rather than returning a null fragment.
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position == 0) {
			return mContext.getResources().getString(R.string.title_lamp_selection);
		} else if (position == 1) {
			return mContext.getResources().getString(R.string.title_color_selection);
		}
		// Unknown positions get an empty title instead of throwing, unlike getItem.
		return "";
	}
}
