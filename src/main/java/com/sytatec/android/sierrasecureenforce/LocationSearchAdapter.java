/*
 * Backs a list of location strings that typed text can narrow, showing each entry in a
 * location_list_item row. The caller's list stays the source, and a separate filtered list feeds
 * getCount, getItem and getView. The filter builds a fresh match list from the source off the UI
 * thread, and publishResults swaps it in. setData resets the filtered list to the full list.
 */
package com.sytatec.android.sierrasecureenforce;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

public class LocationSearchAdapter extends ArrayAdapter<String> implements Filterable{

		private LocationSearchFilter mFilter;
		private LayoutInflater mInflater;
		private ArrayList<String> mOriginalList, mFilteredList;
		
		public LocationSearchAdapter(Context context, ArrayList<String> data) {
			// Resource id 0 is passed because getView inflates its own row layout, and the
			// overridden getters read mFilteredList, not the superclass's list.
			super(context, 0, data);
			mFilter = new LocationSearchFilter();
			mInflater = LayoutInflater.from(context);
			setData(data);
		}
		
		/**
		 * A null list becomes empty so later reads of both lists never see null; the filtered list
		 * is a separate copy, so publishing filter results never changes the caller's list.
		 */
		public void setData(ArrayList<String> list) {
			mOriginalList = list;
			if (mOriginalList == null)
				mOriginalList = new ArrayList<String>();
			mFilteredList = new ArrayList<String>();
			for (String s : mOriginalList)
				mFilteredList.add(s);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mFilteredList.size();
		}
		
		@Override
		public String getItem(int n) {
			return mFilteredList.get(n);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.location_list_item, parent, false);
			String value = mFilteredList.get(position);
			((TextView)(convertView.findViewById(R.id.tvLocation))).setText(value);
			return convertView;
		}
		
		@Override
		public Filter getFilter() {
			return mFilter;
		}
		
		private class LocationSearchFilter extends Filter {
			
			@Override
			protected FilterResults performFiltering(CharSequence text) {
				ArrayList<String> tempList = new ArrayList<String>();
				// Null or empty text restores every entry; otherwise matching is a
				// case-insensitive substring test, so "bay" keeps "North Bay Lot" and drops "Main
				// St".
				if (text != null && !TextUtils.isEmpty(text)) {
					String lowerText = text.toString().toLowerCase();
					for (String s : mOriginalList) {
						if (s.toLowerCase().contains(lowerText))
							tempList.add(s);
					}
				} else {
					for (String s : mOriginalList)
					tempList.add(s);
				}
				FilterResults results = new FilterResults();
				results.values = tempList;
				results.count = tempList.size();
				return results;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence text, FilterResults result) {
				mFilteredList = (ArrayList<String>) result.values;
				notifyDataSetChanged();
			}
		}
	}
