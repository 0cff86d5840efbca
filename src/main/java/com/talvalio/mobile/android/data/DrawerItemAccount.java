package com.talvalio.mobile.android.data;

/**
 * The account row at the top of the drawer (type 0).
 */
public class DrawerItemAccount implements IFDrawerItem {
	private String label;

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	/**
	 * The account row is not a group, so choosing it keeps the title.
	 */
	@Override
	public boolean updateActionBarTitle() {
		return false;
	}
}
