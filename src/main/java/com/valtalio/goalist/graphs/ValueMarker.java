package com.valtalio.goalist.graphs;

import android.content.Context;
import android.widget.TextView;

import b.c.a.a.a.i;
import b.c.a.a.a.l;
import b.c.a.a.e.g;
import b.c.a.a.e.j;

import com.valtalio.goalist.R;

/**
 * Custom implementation of the MarkerView.
 */
public class ValueMarker extends g {

	private TextView contentText;

	public ValueMarker(Context context, int layoutResource) {
		super(context, layoutResource);
		contentText = (TextView) findViewById(R.id.tvContent);
	}

	// callbacks everytime the MarkerView is redrawn, can be used to update the
	// content (user-interface)
	@Override
	public void b(l e, int dataSetIndex) {
		// Entries of type i show e(), and every other entry shows b(). Both go through j.f with
		// the same arguments.
		if (e instanceof i)
			contentText.setText("" + j.f(((i) e).e(), 0, true));
		else
			contentText.setText("" + j.f(e.b(), 0, true));
	}
}
