/*
 * Adapts a JsonArray of scan records to a list, with one TextView per row showing the record's
 * type, data and scan time on three lines. The adapter keeps the array it was given and reads each
 * record's "type", "data" and "time" strings only when a row is drawn.
 */
package org.ralmeza.barcodescanner.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.ralmeza.barcodescanner.R;
import org.ralmeza.json.JsonArray;
import org.ralmeza.json.JsonObject;

/**
 * One row a scan record: its type, its data and the time it was scanned.
 */
public class RecordListAdapter extends BaseAdapter {

	private final Context context;
	private final JsonArray records;

	public RecordListAdapter(final Context context, final JsonArray records) {
		this.context = context;
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.length();
	}

	@Override
	public Object getItem(final int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// A recycled view is reused as a TextView, which holds because this adapter only ever
		// creates TextViews.
		final TextView row = convertView != null ? (TextView) convertView : new TextView(context);
		// getDimension returns pixels as a float and the cast truncates, so 12.75 becomes 12.
		final int padding = (int) context.getResources().getDimension(R.dimen.record_list_padding);
		row.setPadding(padding, padding, padding, padding);

		final JsonObject record = records.get(position);
		// "time" must hold epoch milliseconds as a decimal string, because Long.parseLong throws
		// NumberFormatException on anything else, such as a missing field.
		final String time = DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(record.getString("time"))));
		row.setText(String.format("%s\n%s\n%s", record.getString("type"), record.getString("data"), time));
		return row;
	}
}
