/*
 * Renders each Station as a list row showing its name and code plus four arrival and departure
 * times. getView inflates the row layout only when no recycled view is offered. It caches the five
 * TextViews in a StationHolder stored as the row's tag, then fills them from the Station at that
 * position. The array given to the constructor is indexed directly by position, so it has to match
 * the adapter's own item list.
 */
package com.evrolix.utility.indianrail.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrolix.utility.indianrail.R;
import com.evrolix.utility.indianrail.model.Station;

public class RSStationAdapter extends ArrayAdapter<Station> {

	Context context;
	int layoutResourceId;
	Station[] stations = null;

	public RSStationAdapter(Context context, int layoutResourceId,
			Station[] object) {
		super(context, layoutResourceId, object);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.stations = object;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		StationHolder holder = null;

		if (row == null) {
			// The context is cast to Activity to reach its inflater, so the adapter must be built
			// with an Activity and not another kind of Context.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new StationHolder();
			holder.eArrival = (TextView) row
					.findViewById(R.id.rs_row_expected_arrival);
			holder.eDeparture = (TextView) row
					.findViewById(R.id.rs_row_expected_departure);
			holder.aArrival = (TextView) row
					.findViewById(R.id.rs_row_actual_arrival);
			holder.aDeparture = (TextView) row
					.findViewById(R.id.rs_row_actual_departure);
			holder.stationHeader = (TextView) row
					.findViewById(R.id.rslv_station);

			// Keeping the holder in the tag lets a recycled row take the else branch and skip the
			// findViewById lookups.
			row.setTag(holder);
		} else {
			holder = (StationHolder) row.getTag();
		}

		Station station = stations[position];

		// A null time sets empty text rather than leaving the view alone, because a recycled row
		// would otherwise keep showing the previous station's value.
		if (station.getSta() != null)
			holder.eArrival.setText(station.getSta().toGMTString());
		else
			holder.eArrival.setText("");

		if (station.getStd() != null)
			holder.eDeparture.setText(station.getStd().toGMTString());
		else
			holder.eDeparture.setText("");

		if (station.getAta() != null)
			holder.aArrival.setText(station.getAta().toGMTString());
		else
			holder.aArrival.setText("");

		if (station.getAtd() != null)
			holder.aDeparture.setText(station.getAtd().toGMTString());
		else
			holder.aDeparture.setText("");

		// Produces e.g. "New Delhi - NDLS", the same name-hyphen-code shape that
		// StringUtil.parseStationCode splits back into the code.
		holder.stationHeader.setText(station.getName() + " - "
				+ station.getCode());

		return row;
	}

	static class StationHolder {
		TextView eArrival;
		TextView eDeparture;
		TextView aArrival;
		TextView aDeparture;
		TextView stationHeader;
	}
}
