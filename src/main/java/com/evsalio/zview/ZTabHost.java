/*
 * Builds tab behaviour from CompoundButtons inside a parent view. Each tab ties a tag string to a
 * button id and a content view id. Checking a button shows its content view, hides the others and
 * reports the tag to the listener. zSetCurrentTabByTag works by checking the button, which goes
 * through the same listener.
 */
package com.evsalio.zview;

import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

public class ZTabHost {
	/**
	 * Registers the shared check listener and sets the content view's starting visibility from the
	 * button's current state. A missing view or a non-CompoundButton only prints the exception,
	 * and the spec is still added.
	 */
	private class ZTabSpec {
		final String tabString;
		final int radioChildId;
		final int viewId;
		public ZTabSpec(String tabStr, int childId, int vid) {
			tabString = tabStr;
			radioChildId = childId;
			viewId = vid;
			try {
				CompoundButton btn = (CompoundButton)mParent.findViewById(radioChildId);
				btn.setOnCheckedChangeListener(mZOnCheckedChangeListener);
				if (btn.isChecked()) {
					mParent.findViewById(viewId).setVisibility(View.VISIBLE);
				} else {
					mParent.findViewById(viewId).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public interface ZOnTabChangeListener {
		void zOnTabChanged(String tabString);
	}
	
	class ZOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Uncheck events are ignored; only the newly checked button drives the update.
			if (isChecked && buttonView != null) {
				int id = buttonView.getId();
				for (ZTabSpec tabSpec : mTabSpecs) {
					View view = null;
					if (mParent != null) {
						view = mParent.findViewById(tabSpec.viewId);
					}
					// Every spec whose button id matches is shown and reported, so a duplicate id
					// gives more than one callback.
					if (tabSpec.radioChildId == id) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (mZOnTabChangeListener != null) {
							mZOnTabChangeListener.zOnTabChanged(tabSpec.tabString);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}
	
	private final ZOnCheckedChangeListener mZOnCheckedChangeListener = new ZOnCheckedChangeListener();
	private List<ZTabSpec> mTabSpecs = new ArrayList<ZTabSpec>(2);
	private ZOnTabChangeListener mZOnTabChangeListener = null;
	private final View mParent;
	
	public ZTabHost(View view) {
		mParent = view;
	}
	
	public void zSetZOnTabChangeListener(ZOnTabChangeListener lis) {
		mZOnTabChangeListener = lis;
	}

	public void zAddTab(String tabStr, int childId, int viewId) {
		// Null tags are dropped silently.
		if (tabStr != null) {
			mTabSpecs.add(new ZTabSpec(tabStr, childId, viewId));
		}
	}

	public String zGetCurrentTabTag() {
		for (ZTabSpec tabSpec : mTabSpecs) {
			try {
				CompoundButton btn = (CompoundButton)mParent.findViewById(tabSpec.radioChildId);
				// Returns the tag of the first checked button in the order tabs were added, or
				// null if none is checked.
				if (btn.isChecked()) {
					return tabSpec.tabString;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void zSetCurrentTabByTag(String tabStr) {
		if (tabStr != null) {
			boolean isHave = false;
			for (ZTabSpec tabSpec : mTabSpecs) {
				if (tabStr.equals(tabSpec.tabString)) {
					isHave = true;
					break;
				}
			}
			// An unknown tag changes nothing. For a known tag, every spec with that tag has its
			// button checked.
			if (isHave) {
				for (ZTabSpec tabSpec : mTabSpecs) {
					if (tabStr.equals(tabSpec.tabString)) {
						try {
							CompoundButton btn = (CompoundButton)mParent.findViewById(tabSpec.radioChildId);
							btn.setChecked(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
