package com.talvalio.mobile.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvalio.mobile.android.data.TalvaLioGateway;

import java.util.List;

/**
 * Group picker of the map screen: row i shows the decoded name of groups.get(i).
 */
public class MapListAdapter extends ArrayAdapter<TalvaLioGateway> {

    /**
     * 建構子
     * 
     * @param context
     *            MapsActivity 的 context
     * @param viewResourceId
     *            列表項目的 layout，其根元件須為 TextView
     * @param groups
     *            使用者的 Gateway 列表
     */
    public MapListAdapter(Context context, int viewResourceId, List<TalvaLioGateway> groups) {
	super(context, viewResourceId, groups);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	// ArrayAdapter inflates the row and writes the item's toString(); the name replaces it.
	TextView textView = (TextView) super.getView(position, convertView, parent);
	textView.setText(getItem(position).getDecodedName("utf-8"));
	return textView;
    }
}
