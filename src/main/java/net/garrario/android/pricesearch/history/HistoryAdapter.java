/*
 * Binds HistoryItem entries to list rows. The superclass fills android.R.id.text1 from each item,
 * and getView then adds the title and date on top of that row. Views missing from the layout are
 * skipped.
 */
package net.garrario.android.pricesearch.history;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.garrario.android.history.HistoryItem;
import net.garrario.android.pricesearch.R;

/**
 * Shows history entries: the text in android.R.id.text1, and the title and date where the layout
 * has views for them.
 */
public class HistoryAdapter extends ArrayAdapter<HistoryItem> {
	public HistoryAdapter(Context context, int layout, List<HistoryItem> items) {
		// ArrayAdapter writes each item's string form into this TextView, so only the title and
		// date need binding in getView.
		super(context, layout, android.R.id.text1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		HistoryItem item = getItem(position);
		TextView title = (TextView) view.findViewById(R.id.historyTitle);
		if (title != null) {
			title.setText(item.getTitle());
			// A null or empty title sets the view to GONE, so an untitled row takes no space for
			// it; the history test checks GONE for such a row.
			title.setVisibility(TextUtils.isEmpty(item.getTitle()) ? View.GONE : View.VISIBLE);
		}
		TextView date = (TextView) view.findViewById(R.id.historyDate);
		if (date != null) date.setText(item.getDisplayDate());
		return view;
	}
}
