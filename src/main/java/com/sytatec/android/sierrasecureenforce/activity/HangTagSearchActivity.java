/*
 * Searches the server for monthly parkers that match a hang tag code and vendor ID passed in the
 * starting intent, and lists them. onCreate sends the search asynchronously through Retrofit
 * behind a progress dialog. The callback parses the JSON into a result item, installs a
 * MonthlyAdapter and adds a header with the pluralised result count. An error status or an
 * unparseable reply leaves the list empty and shows a network error toast, and a transport failure
 * also switches the app to offline mode.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.SearchRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.SearchService;
import com.sytatec.android.sierrasecureenforce.types.SearchMonthlyParkerItem;
import com.sytatec.android.sierrasecureenforce.types.SearchResultItem;
import com.sytatec.android.sierrasecureenforce.types.SearchVehicleItem;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HangTagSearchActivity extends BaseActivity {
	
	/**
	 * Intent extra keys that also serve as the request parameter names.
	 */
	public static String HANG_TAG_KEY = "HangTagCode";
    public static String VENDOR_ID_KEY = "VendorID";

	/**
	 * Read from the intent in onCreate; HangTag also titles the screen and fills the results
	 * header.
	 */
	private String HangTag;
    private String VendorID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
        HangTag = intent.getStringExtra(HANG_TAG_KEY);
        VendorID = intent.getStringExtra(VENDOR_ID_KEY);

		// Set activity settings
		BaseActivitySettings settings = new BaseActivitySettings();
		settings.Title = HangTag;
		settings.Subtitle = getResources().getString(R.string.hang_tag_code);
		settings.BackgroundDrawable = R.drawable.img_bg_banner_searchresults;
		settings.ShowSubtitleFirst = true;
		settings.UseListAdapter = true;
		setLayout(0, settings);
		
		// Get search results
		final SearchRESTHandler handler = new SearchRESTHandler();
        SearchService service = RetrofitClientInstance.getRetrofitInstance().create(SearchService.class);

        HashMap<String, Object> params = new HashMap<>();
        params.put(HANG_TAG_KEY, HangTag);
        params.put(VENDOR_ID_KEY, VendorID);
        // The search is tied to the logged-in user's GUID.
        params.put("UserID", SecureParkApplication.getLoginItem().getGuid());

        showProgressDialog(getResources().getString(R.string.searching));
        service.searchHangtag(params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                ArrayList<SearchMonthlyParkerItem> monthlyParkers = new ArrayList<>();

                int statusCode = response.code();
                // Only status 200 counts as success, and even then a body that does not parse into
                // a result with parkers gives the error toast and an empty list.
                if (statusCode == 200) {
                    JsonObject jsonResponse = response.body();

                    SearchResultItem result = (SearchResultItem) handler.parse((jsonResponse));
                    if (result != null && result.getMonthlyParkers() != null) {
                        monthlyParkers = result.getMonthlyParkers();
                    } else {
                        networkErrorToast();
                    }
                } else {
                    // For any other status, the error body is parsed as JSON and passed to
                    // parseError; the toast is shown whether or not that parsing throws.
                    try {
                        String str = response.errorBody().string();
                        JSONObject errObject = new JSONObject(str);
                        handler.parseError(errObject);

                        networkErrorToast();
                    } catch (Exception e) {
                        networkErrorToast();
                    }
                }

                // Reached for every HTTP response, so the list and header are always set, with
                // zero rows after an error.
                setListAdapter(new MonthlyAdapter(HangTagSearchActivity.this, monthlyParkers));

                // Display search results title (Results for HangTagCode)
                View countView = getLayoutInflater().inflate(R.layout.hang_tag_search_count, null);
                int resultsCount = monthlyParkers.size();
                TextView subtitleView = countView.findViewById(R.id.hang_tag_search_count);
                // resultsCount picks the plural form and, together with HangTag, fills its format
                // arguments.
                subtitleView.setText(String.format(getResources().getQuantityString(R.plurals.results_for, resultsCount, resultsCount, HangTag)));
                addListHeaderView(countView);
                hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On a transport failure no adapter or header is set; the app only goes offline,
                // shows the toast and drops the progress dialog.
                Reachability.enableOfflineModeOnFailure();
                networkErrorToast();
                hideProgressDialog();
            }
        });
	}
	
	/**
	 * Renders one monthly parker per row, with its hang tag, its lot and a nested list of vehicle
	 * rows that is reused when a row view is recycled.
	 */
	private class MonthlyAdapter extends ArrayAdapter<SearchMonthlyParkerItem> {
		public MonthlyAdapter(Context context, ArrayList<SearchMonthlyParkerItem> monthlyParkers) {
			super(context, 0, monthlyParkers);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			final SearchMonthlyParkerItem monthlyParker = getItem(position);
			
			final LayoutInflater layout = getLayoutInflater();
			
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null)
			   convertView = layout.inflate(R.layout.hang_tag_search_row, parent, false);
			
			// Lookup view for data population
			TextView key = convertView.findViewById(R.id.hang_tag_search_row_key);
			TextView location = convertView.findViewById(R.id.hang_tag_search_row_location);

			// Populate the data into the template view using the data object
			key.setText(monthlyParker.getHangtag());
			location.setText(monthlyParker.getLot());
			
			// Handle vehicles
			final ArrayList<SearchVehicleItem> vehicles = monthlyParker.getVehicles();
			View heading = convertView.findViewById(R.id.hang_tag_search_row_vehicles_header);
			LinearLayout vehiclesLayout = convertView.findViewById(R.id.hang_tag_search_row_vehicles);
			
			if (vehicles != null && vehicles.size() != 0) {
				heading.setVisibility(View.VISIBLE);
				vehiclesLayout.setVisibility(View.VISIBLE);
				
				// Vehicle rows are only ever added, never removed. A recycled row with fewer
				// children than vehicles gets enough new rows inflated; extra rows from an
				// earlier, longer list are hidden below. For example, 2 rows and 5 vehicles adds 3
				// rows and sets views to 5, while 4 rows and 1 vehicle shows row 0 and hides rows
				// 1 to 3.
				int views = vehiclesLayout.getChildCount();
				if (views < vehicles.size()) {
					for (int i = 0; i < vehicles.size() - views; i++) {
						vehiclesLayout.addView(layout.inflate(R.layout.hang_tag_search_row_vehicle, null));
					}
					
					// Leaves views equal to vehicles.size().
					views += vehicles.size() - views;
				}
				
				for (int i = 0; i < views; i++) {
					View vehicleView = vehiclesLayout.getChildAt(i);
					if (i < vehicles.size()) {
						SearchVehicleItem vehicle = vehicles.get(i);
						TextView plate = vehicleView.findViewById(R.id.hang_tag_search_row_vehicle_plate);
						TextView color = vehicleView.findViewById(R.id.hang_tag_search_row_vehicle_color);
						TextView make = vehicleView.findViewById(R.id.hang_tag_search_row_vehicle_make);

						plate.setText(vehicle.getPlate());
						color.setText(vehicle.getColor());
						make.setText(vehicle.getMake());
						vehicleView.setVisibility(View.VISIBLE);
					} else {
						vehicleView.setVisibility(View.GONE);
					}
				}
			} else {
				// With no vehicles, the header and the whole container are hidden, and any old
				// rows stay inside it for later reuse.
				heading.setVisibility(View.GONE);
				vehiclesLayout.setVisibility(View.GONE);
			}
		
			return convertView;
		}
	 }
}
