/*
 * Turns a list of profile entries into rows of three kinds, chosen per entry: a map row with a
 * location button when the label is null, a divider when the label is "-", and otherwise a
 * label-and-value row whose layout depends on the entry's section. Each call inflates a new view
 * rather than reusing convertView.
 */
package com.stfalcon.zalraria.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalraria.R;
import com.stfalcon.zalraria.MapActivity;
import com.stfalcon.zalraria.entity.ProfileListData;

import java.util.ArrayList;

public class ProfileListAdapter extends ArrayAdapter {

	private final Context context;
	private final ArrayList<ProfileListData> entries;	
	private int lat;
	private int lon;
	public ProfileListAdapter(Context context, ArrayList<ProfileListData> values) {
		// The row_first layout given here is only the base ArrayAdapter's default; getView picks
		// the real layout for each entry.
		super(context, R.layout.profile_list_row_first, values);
		this.context = context;
		this.entries = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ProfileListData data = entries.get(position);
		View rowView = null;
		if (data.getLabel() == null) {
			rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.profile_list_row_on_map, parent, false);
			Button btn_location = (Button) rowView.findViewById(R.id.button_location);
			btn_location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens MapActivity with the entry's coordinates converted to strings and the
					// company flag set.
					Intent intent = new Intent(context, MapActivity.class);
					intent.putExtra("latitude", String.valueOf(data.getLat()));
					intent.putExtra("longitude", String.valueOf(data.getLon()));
					intent.putExtra("company", true);
					context.startActivity(intent);
				}
			});
		} else if (data.getLabel().equals("-")) {
			rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.drawable.listview_devider, parent, false);
			assert rowView != null;
			// Divider rows cannot take focus, so focus navigation skips them.
			rowView.setFocusable(false);
			rowView.setFocusableInTouchMode(false);
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The entry's section selects the first-section or second-section row layout.
			if (data.getSection() == ProfileListData.FIRST_SECTION) {
				rowView = inflater.inflate(R.layout.profile_list_row_first, parent, false);
			} else if (data.getSection() == ProfileListData.SECOND_SECTION) {
				rowView = inflater.inflate(R.layout.profile_list_row_second, parent, false);
			}
			assert rowView != null;
			TextView textLabel = (TextView) rowView.findViewById(R.id.label);
			textLabel.setText(data.getLabel());
			TextView textValue = (TextView) rowView.findViewById(R.id.value);
			// Web addresses, e-mail addresses and phone numbers in the value become clickable
			// links.
			textValue.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			textValue.setLinksClickable(true);
			textValue.setText(data.getValue());
		}
		return rowView;
	}
}
