/*
 * Renders stored events as list rows, reusing recycled row views and setting each row's label and
 * status icons from its event.
 */
package com.alsaro.alertcastresponse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class EventAdapter extends ArrayAdapter<SMSEvent> {
	private List<SMSEvent> items;
	private int resourceid;
	
	public EventAdapter(AlertcastResponseActivity context, int textViewResourceId, List<SMSEvent> items) {
		super(context, textViewResourceId, items);
		this.resourceid = textViewResourceId;
		this.items = items;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Inflated without a parent, so the root layout parameters from the layout file are
	        // not applied.
	        view = vi.inflate(resourceid, null);
		}
		
		SMSEvent event = items.get(position);
		// A null item leaves a recycled view showing the content of its previous row.
		if (event != null) {
			TextView eventlabel = (TextView)view.findViewById(R.id.event_label);
			ImageView needrespicon = (ImageView)view.findViewById(R.id.need_response);
			ImageView respsenticon = (ImageView)view.findViewById(R.id.response_sent);
			ImageView eventclosedicon = (ImageView)view.findViewById(R.id.event_closed);
			eventlabel.setText(event.toString());
			// Of the three icons only need-response is ever shown, and only for a non-test, open
			// event with response 0; every other case hides all three.
			if (event.isTest) {
				needrespicon.setVisibility(View.GONE);
				respsenticon.setVisibility(View.GONE);
				eventclosedicon.setVisibility(View.GONE);
			} else {
				if (event.isClosed) {
					// No icons
					needrespicon.setVisibility(View.GONE);
					respsenticon.setVisibility(View.GONE);
					eventclosedicon.setVisibility(View.GONE);
				} else {
					// A response of 0 means none is recorded, which fits DownloadEvent ignoring 0
					// in replies.
					if (event.response==0) {
						needrespicon.setVisibility(View.VISIBLE);
						respsenticon.setVisibility(View.GONE);
						eventclosedicon.setVisibility(View.GONE);
					} else {
						needrespicon.setVisibility(View.GONE);
						respsenticon.setVisibility(View.GONE);
						eventclosedicon.setVisibility(View.GONE);
					}
				}
			}
		}
		
		return(view);
	}
}
