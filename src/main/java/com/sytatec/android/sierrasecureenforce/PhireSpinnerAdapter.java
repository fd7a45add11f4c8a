/*
 * Spinner adapter that draws item 0 normally only the first time: later requests for position 0
 * get an empty TextView, while every other position uses the normal row.
 */
package com.sytatec.android.sierrasecureenforce;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class PhireSpinnerAdapter extends ArrayAdapter<String>
{
	boolean firsttime = true;
    private Context  m_cContext;
	public PhireSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        this.m_cContext = context;
    } // end constructor

    @Override
    public View getView(int position, View convertView, ViewGroup parent)  {
      if (position == 0)
      {
        // firsttime belongs to the adapter instance and is never reset, so only the first draw of
        // item 0 shows its text.
        if (firsttime) {
        	firsttime = false;
        	return super.getView(position, convertView, parent);
        } else {
        	return new TextView(m_cContext);
        }
      }
      else
      {
    	  return super.getView(position, convertView, parent);
      }
    } // end method getView()
} // end class PhireSpinnerAdapter
