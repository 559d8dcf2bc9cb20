package com.valtalio.goalist.graphs;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.MarkerView;
import com.github.mikephil.charting.utils.Utils;

import com.valtalio.goalist.R;

/**
 * Custom implementation of the MarkerView.
 */
public class ValueMarker extends MarkerView {

	private TextView contentText;

	public ValueMarker(Context context, int layoutResource) {
		super(context, layoutResource);
		contentText = (TextView) findViewById(R.id.tvContent);
	}

	// callbacks everytime the MarkerView is redrawn, can be used to update the
	// content (user-interface)
	@Override
	public void refreshContent(Entry e, int dataSetIndex) {
		// Candle entries show getHigh(), and every other entry shows getVal(). Both go through Utils.formatNumber with
		// the same arguments.
		if (e instanceof CandleEntry)
			contentText.setText("" + Utils.formatNumber(((CandleEntry) e).getHigh(), 0, true));
		else
			contentText.setText("" + Utils.formatNumber(e.getVal(), 0, true));
	}
}
