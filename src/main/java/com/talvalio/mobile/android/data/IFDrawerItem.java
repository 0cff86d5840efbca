/*
 * Declares what a drawer entry exposes: a label, a type, an id, an enabled flag and the boolean
 * from updateActionBarTitle.
 */
package com.talvalio.mobile.android.data;

public interface IFDrawerItem {

	public String getLabel(); 
	public int getType();
	public int getId();
	public boolean isEnabled();
	public boolean updateActionBarTitle();
}
