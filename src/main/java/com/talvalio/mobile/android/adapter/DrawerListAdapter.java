package com.talvalio.mobile.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

/**
 * 選單 Fragment 列表過濾器，提供列表項目角色與內容。
 * 
 */
public class DrawerListAdapter extends BaseAdapter {

    // View 快取物件。
    private HashMap<Integer, View> viewHashMap;

    private Context context;
    private IFDrawerItem[] items;

    /**
     * 建構子
     * 
     * @param context
     *            MapsActivity 的 context
     * @param items
     *            依據類型分割好的選單項目集合
     */
    public DrawerListAdapter(Context context, IFDrawerItem[] items) {
	this.context = context;
	this.items = items;
	// Row cache keyed by gateway group ID. Only getItemGroupView fills it, so the account row is
	// never cached, and the update methods can only reach rows already rendered.
	viewHashMap = new HashMap<Integer, View>();
    }

    /**
     * 更新 Gateway 名字。
     * 
     * @param groupID
     *            Gateway 群組 ID
     * @param groupName
     *            Gateway 名字
     */
    public void updateGroupName(final int groupID, final String groupName) {
	// If no row for this group has been rendered yet, the call does nothing. The text set here
	// lasts only until getView rebuilds the row, which reads the name from the gateway again.
	View view = viewHashMap.get(groupID);
	if (view != null) {
	    TextView textGroupItemName = (TextView) view.findViewById(R.id.textview_group_name);
	    textGroupItemName.setText(groupName);
	}
    }

    /**
     * 更新 Gateway 狀態。
     * 
     * @param groupID
     *            Gateway 群組 ID
     * @param connectionStatus
     *            Gateway 連接狀態
     */
    public void updateGroupState(int groupID, boolean connectionStatus) {
	View view = viewHashMap.get(groupID);
	if (view != null) {
	    ImageView imageviewAlarmIcon = (ImageView) view.findViewById(R.id.imageview_alarm_icon);

	    // As in getItemGroupView, the signal icon marks a disconnected gateway.
	    if (!connectionStatus) {
		imageviewAlarmIcon.setImageResource(R.drawable.signal_00);
		imageviewAlarmIcon.setVisibility(View.VISIBLE);
	    } else {
		// INVISIBLE keeps the icon's space in the layout, so the row does not shift when the state
		// changes.
		imageviewAlarmIcon.setVisibility(View.INVISIBLE);
	    }
	}

    }

    @Override
    public int getCount() {
	return items.length;
    }

    @Override
    public IFDrawerItem getItem(int pos) {
	return items[pos];
    }

    @Override
    public long getItemId(int pos) {
	return pos;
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
     * 回傳選單使用者資訊 View。
     * 
     * @param convertView
     *            列表項目的 View 物件
     * @param parent
     *            列表項目 ViewGroup 物件
     * @param item
     *            選單項目類別 帳號資訊
     * @return View 回傳選單使用者資訊 View。
     */
    private View getItemAccountView(View convertView, ViewGroup parent, IFDrawerItem item) {
	LayoutInflater myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	// A new view is inflated on every call, and convertView is not reused.
	View view = myInflater.inflate(R.layout.menu_user_info, null);
	TextView textview_user_name = (TextView) view.findViewById(R.id.textview_user_name);
	ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton);

	textview_user_name.setText(Constants.getInstance().getUserInformation().getAccount());
	imageButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Tapping the button starts MapsActivity through the adapter's context.
		Intent activity = new Intent(context, MapsActivity.class);
		context.startActivity(activity);
	    }
	});
	return view;
    }

    /**
     * 回傳選單 Gateway 列表 View。
     * 
     * @param convertView
     *            列表項目的 View 物件
     * @param parent
     *            列表項目 ViewGroup 物件
     * @param item
     *            選單項目類別 Gateway 資訊
     * @return View 回傳選單 Gateway 列表 View。
     */
    private View getItemGroupView(int position, View convertView, ViewGroup parent, IFDrawerItem item) {
	LayoutInflater myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View view = myInflater.inflate(R.layout.drawer_group_list, null);

	UserInformation userInformation = (UserInformation) Constants.getInstance().getUserInformation();

	// Index 0 of items is the account row, so gateways sit one place lower in the group list. For
	// example, position 3 reads group list index 2. Items beyond the group list length throw
	// IndexOutOfBoundsException.
	TalvaLioGateway gateway = userInformation.getGroupList().get(position - 1);
	TextView textGroupItemName = (TextView) view.findViewById(R.id.textview_group_name);

	ImageView imageviewAlarmIcon = (ImageView) view.findViewById(R.id.imageview_alarm_icon);

	// Any value above 0 shows the signal icon. For 0 or below, the icon keeps its layout default.
	if (gateway.isDisconnected() > 0) {
	    imageviewAlarmIcon.setImageResource(R.drawable.signal_00);
	    imageviewAlarmIcon.setVisibility(View.VISIBLE);
	}
	// The stored name is URL-encoded. It is decoded as UTF-8 and then parsed as HTML, so markup in
	// the name is rendered.
	textGroupItemName.setText(Html.fromHtml(gateway.getDecodedName("utf-8")));
	view.setId(gateway.getGroupId());

	// A later render of the same group replaces this entry, so updates always reach the newest
	// row.
	viewHashMap.put(gateway.getGroupId(), view);
	return view;
    }
}
