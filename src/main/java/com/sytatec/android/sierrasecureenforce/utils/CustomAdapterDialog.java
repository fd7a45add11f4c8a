/*
 * A searchable pick-list dialog: an EditText sits above a ListView, each keystroke filters the
 * list adapter, and a tap reports the chosen item's index in the caller's full list. Callers
 * configure it through setCustomAdapter before it is first shown, because onCreate reads the
 * adapter, title and listener fields once when it inflates the layout. The text watcher added in
 * onCreate is removed again in onStop.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sytatec.android.sierrasecureenforce.R;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapterDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "CityList";
	private ListView list;
	Context context;
	private EditText filterText = null;
	ArrayAdapter<String> adapter = null;
	DialogInterface.OnClickListener listener = null;
	String textString = "";
	/**
	 * The unfiltered items, used to translate a tapped row back to its index; while this list is
	 * empty, clicks report the adapter position unchanged.
	 */
	private List<String> listData;
	private TextView tvTitle;
	/**
	 * Passes every text change to the adapter's filter, which narrows the visible rows
	 * asynchronously; the other two callbacks do nothing.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			adapter.getFilter().filter(s);
		}

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

	};

	public CustomAdapterDialog(Context context) {
		super(context);
		this.context = context;
		listData = new ArrayList<>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_alert_adapter_dialog);

		filterText = findViewById(R.id.EditBox);
		tvTitle = findViewById(R.id.tvTitle);
		filterText.addTextChangedListener(filterTextWatcher);

		// Stretches the dialog window to the full screen width.
		getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

		list = findViewById(R.id.List);
		// Falls back to an empty adapter when setCustomAdapter supplied none, so the list still
		// has something to show and filter.
		if (adapter == null) {
			adapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_1, new ArrayList<String>());
		}
		// A null or blank title keeps the layout's own title and hint; for example, the title
		// "City" shows "City" and the hint "Enter City".
		if (textString != null && textString.trim().length() > 0) {
			tvTitle.setText(textString);
			filterText.setHint("Enter " + textString);
		}
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String text = ((CheckedTextView) view).getText().toString();
				// Map the filtered position back to the index in the full list
				if (listData != null && listData.size() > 0) {
					// indexOf returns the first match, so duplicate strings all map to the
					// earliest index, and text that is not in listData gives -1.
					position = listData.indexOf(text);
				}
				Log.d(TAG, "Selected Item is = " + position);
				if (listener != null) {
					listener.onClick(CustomAdapterDialog.this, position);
				}

			}
		});
	}

	/**
	 * Stores the title, full item list, adapter and click listener, and returns this dialog for
	 * chaining; these only reach the view if set before onCreate runs.
	 */
	public CustomAdapterDialog setCustomAdapter(final String title,
			final List<String> listData,
			final ArrayAdapter<String> adapter,
			final DialogInterface.OnClickListener listener) {

		CustomAdapterDialog.this.adapter = adapter;
		CustomAdapterDialog.this.textString = title;
		CustomAdapterDialog.this.listener = listener;
		CustomAdapterDialog.this.listData = listData;

		return CustomAdapterDialog.this;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onStop() {
		// Detaches the watcher added in onCreate, so typing no longer filters the adapter.
		filterText.removeTextChangedListener(filterTextWatcher);
	}
}
