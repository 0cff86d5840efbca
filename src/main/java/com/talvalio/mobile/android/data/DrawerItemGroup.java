package com.talvalio.mobile.android.data;

/**
 * A group (gateway) row of the drawer (type 1). The id is the group id.
 */
public class DrawerItemGroup implements IFDrawerItem {
	private int id;
	private String label;
	private boolean enabled;

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Choosing a group shows its name as the title.
	 */
	@Override
	public boolean updateActionBarTitle() {
		return true;
	}
}
