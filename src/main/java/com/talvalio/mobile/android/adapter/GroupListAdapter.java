/*
 * Feeds the drawer list from an array of items. Items of type 0 become an account row that shows
 * the user's account and has a button that opens MapsActivity. Other items become gateway rows
 * built from the group list in the shared user information. Each gateway row is remembered by its
 * group ID, so updateGroupName and updateGroupState can change a row already on screen without
 * rebuilding the list.
 */
package com.talvalio.mobile.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvalio.mobile.android.MapsActivity;
import com.talvalio.mobile.android.R;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.IFDrawerItem;
import com.talvalio.mobile.android.data.UserInformation;

import java.util.HashMap;

public class GroupListAdapter extends ArrayAdapter<IFDrawerItem> {

    /**
     * Maps a group ID to the last row view built for it. Only getItemGroupView fills it, so an
     * update for a row not yet built finds nothing.
     */
    private HashMap<Integer, View> viewHashMap;

    private Context context;
    private IFDrawerItem[] items;

    /**
     * 建構子
     * 
     * @param context
     *            MapsActivity 的 context
     * @param items
     *            群組裝置與感測器列表
     * @param viewResourceId
     *            View 元件 ID
     */
    public GroupListAdapter(Context context, int viewResourceId, IFDrawerItem[] items) {
	// The same array is also kept in items, which getView, getItemViewType and isEnabled index by
	// position.
	super(context, viewResourceId, items);
	this.context = context;
	this.items = items;
	viewHashMap = new HashMap<Integer, View>();
    }

    /**
     * Sets the text exactly as given, with no URL decoding or HTML parsing, and does nothing when
     * no row exists for groupID.
     */
    public void updateGroupName(int groupID, String groupName) {
	View view = viewHashMap.get(groupID);
	if (view != null) {
	    TextView textGroupItemName = (TextView) view.findViewById(R.id.textview_group_name);
	    textGroupItemName.setText(groupName);
	}
    }

    /**
     * Returns true when a row for groupID exists and its icon was changed, and false when no such
     * row has been built.
     */
    public boolean updateGroupState(int groupID, boolean connectionStatus) {

	View view = viewHashMap.get(groupID);
	if (view != null) {
	    ImageView imageviewAlarmIcon = (ImageView) view.findViewById(R.id.imageview_alarm_icon);

	    // As in getItemGroupView, the signal icon marks a disconnected gateway.
	    if (!connectionStatus) {
		imageviewAlarmIcon.setImageResource(R.drawable.signal_00);
		imageviewAlarmIcon.setVisibility(View.VISIBLE);
	    } else {
		imageviewAlarmIcon.setVisibility(View.INVISIBLE);
	    }
	    return true;
	}
	return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	IFDrawerItem item = items[position];
	// 類型 0 為帳號資訊，其餘為 Gateway 項目
	if (item.getType() == 0) {
	    return getItemAccountView(convertView, parent, item);
	} else {
	    return getItemGroupView(position, convertView, parent, item);
	}
    }

    /**
     * Each call inflates a new view; convertView and parent are not used.
     */
    private View getItemAccountView(View convertView, ViewGroup parent, IFDrawerItem item) {
	LayoutInflater myInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View view = myInflater.inflate(R.layout.menu_user_info, null);
	TextView textview_user_name = (TextView) view.findViewById(R.id.textview_user_name);
	ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton);

	textview_user_name.setText(Constants.getInstance().getUserInformation().getAccount());
	imageButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Uses the context given to the constructor rather than getContext().
		Intent activity = new Intent(context, MapsActivity.class);
		context.startActivity(activity);
	    }
	});
	return view;
    }

    private View getItemGroupView(int position, View convertView, ViewGroup parent, IFDrawerItem item) {
	LayoutInflater myInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View view = myInflater.inflate(R.layout.drawer_group_list, null);

	UserInformation userInformation = (UserInformation) Constants.getInstance().getUserInformation();

	// Row positions are one ahead of the group list, as if one account row comes first: position 3
	// reads getGroupList().get(2), and a gateway item at position 0 would ask for index -1.
	TalvaLioGateway gateway = userInformation.getGroupList().get(position - 1);
	TextView textGroupItemName = (TextView) view.findViewById(R.id.textview_group_name);

	ImageView imageviewAlarmIcon = (ImageView) view.findViewById(R.id.imageview_alarm_icon);

	// Any value above 0 counts as disconnected; otherwise the icon keeps whatever state the layout
	// gives it.
	if (gateway.isDisconnected() > 0) {
	    imageviewAlarmIcon.setImageResource(R.drawable.signal_00);
	    imageviewAlarmIcon.setVisibility(View.VISIBLE);
	}
	// The stored name is URL-decoded as UTF-8 and then parsed as HTML, so entities and simple tags
	// in it are rendered.
	textGroupItemName.setText(Html.fromHtml(gateway.getDecodedName("utf-8")));
	view.setId(gateway.getGroupId());

	// Building a row again replaces the map entry, so later updates go to the newest view for that
	// group.
	viewHashMap.put(gateway.getGroupId(), view);
	return view;
    }

    @Override
    public int getItemViewType(int position) {
	// Android requires this to lie between 0 and getViewTypeCount() - 1, so item types must be 0
	// or 1.
	return items[position].getType();
    }

    @Override
    public int getViewTypeCount() {
	return 2;
    }

    @Override
    public boolean isEnabled(int position) {
	// A disabled item cannot be selected or clicked in the list.
	return items[position].isEnabled();
    }
}
