/*
 * Main menu shown after login. It builds the header from the shared login item, wires the
 * enforcement, history and LPR cards, and offers a searchable list of every lot across the user's
 * groups. setSearchAdapters rebuilds that list in onCreate and from the locationListener callback,
 * sorted against LastLocation. Typing in the search field filters the list and opens its panel.
 * Choosing a lot opens PowerEnforcementActivity and syncs that lot's ticket book. Each resume
 * clears the search, requests a location update, syncs ticket books and activities, and logs the
 * user out if more than two hours have passed since the last login.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sytatec.android.sierrasecureenforce.LocationSearchAdapter;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.types.GroupItem;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.SecureParkLPRItem;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;
import com.sytatec.android.sierrasecureenforce.utils.LocationUpdateListener;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainMenuActivity extends LoggedActivity implements View.OnClickListener, TextWatcher

{

	private LinearLayout layoutParkingParent, layoutSearchResults;
	private ImageView ivLocationArrow, btnClear;
	private EditText etSearchLocation;
	private LinearLayout violationHistoryCard;
	private LocationSearchAdapter adapter;
	private ListView locationList;
	private FirebaseAnalytics mFirebaseAnalytics;
	private FirebaseCrashlytics mFirebaseCrashlytics;
	/**
	 * Lots from every group, in the order Utils.sortLots leaves them, index-aligned with the
	 * lotNames list built in setSearchAdapters; set only when the login has at least one group.
	 */
	private ArrayList<LotItem> mLots;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LoginItem mLoginItem = SecureParkApplication.getLoginItem();
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
		// User ids are set only for a login item with a non-zero id, and the guid serves as the id
		// for both analytics and crash reports.
		if(mLoginItem!=null&&mLoginItem.getId()!=0) {
			mFirebaseAnalytics.setUserId(mLoginItem.getGuid());
			mFirebaseCrashlytics.setUserId(mLoginItem.getGuid());
		}

		// Stays null when there is no login item, in which case setLayout receives null settings.
		BaseActivitySettings activityLayoutInfo = null;
		if(mLoginItem!=null) {
			activityLayoutInfo = new BaseActivitySettings();

			String userName = mLoginItem.getUsername();
			String vendorName = mLoginItem.getVendorName();

			activityLayoutInfo.Title = mLoginItem.getFirstName();
			activityLayoutInfo.Subtitle = null;
			activityLayoutInfo.ShowDetails = true;

			if(!Utils.isEmpty(userName))
				activityLayoutInfo.DetailsLead = userName;

			if(!Utils.isEmpty(vendorName))
				activityLayoutInfo.DetailsText = vendorName;

			activityLayoutInfo.ShowBackButton = false;
			activityLayoutInfo.ShowAboutButton = true;
			activityLayoutInfo.ShowSettingsButton = true;

			SecureParkLPRItem lprItem = mLoginItem.getSecureParkLPRItem();
			// The LPR header button follows the LPR item's enabled flag only when that item
			// exists; the LPR card below uses getLPREnabled instead.
			if(lprItem!=null)
				activityLayoutInfo.ShowLPRButton = lprItem.getEnabled();
		}

		setLayout(R.layout.main, activityLayoutInfo);

		findViewById(R.id.layoutParkingParent).setOnClickListener(this);

		findViewById(R.id.violation_history_card).setOnClickListener(this);

		findViewById(R.id.power_enforcement_card).setOnClickListener(this);

		if(mLoginItem!=null&&mLoginItem.getLPREnabled()) {
			findViewById(R.id.lpr_enforcement_card).setOnClickListener(this);
		}else {
			findViewById(R.id.lpr_enforcement_card).setVisibility(View.GONE);
		}

		setSearchAdapters();
		getZPLFile();

		// Each fix rebuilds the list through setSearchAdapters, which creates a new adapter, so
		// the list starts unfiltered even if search text is present.
		locationListener = new LocationUpdateListener() {
			@Override
			public void gotLocation(Location location) {
				// re-sort the lot list by the new location
				setSearchAdapters();
			}
		};
	}

	private void setSearchAdapters() {
		layoutParkingParent = findViewById(R.id.layoutParkingParent);
		etSearchLocation = findViewById(R.id.etSearchLocation);
		violationHistoryCard = findViewById(R.id.violation_history_card);
		locationList = findViewById(R.id.body_list);
		ivLocationArrow = findViewById(R.id.ivLocationArrow);
		btnClear = findViewById(R.id.btnClear);
		layoutSearchResults = findViewById(R.id.layoutSearchResults);
		etSearchLocation.addTextChangedListener(this);
		ivLocationArrow.setOnClickListener(this);
		btnClear.setOnClickListener(this);
		// Gives updateFilter an adapter to call even when there are no groups and the real adapter
		// below is never built.
		adapter = new LocationSearchAdapter(MainMenuActivity.this, new ArrayList<String>());
		LoginItem loginItem = SecureParkApplication.getLoginItem();
		ArrayList<GroupItem> groupItemArrayList = loginItem != null ? loginItem.getGroups() : null;
		if(groupItemArrayList!=null&&groupItemArrayList.size()!=0){
			ArrayList<LotItem> lots = new ArrayList<>();
			for(GroupItem groupItem : groupItemArrayList){
				ArrayList<LotItem> glots = groupItem.getLots();
				for(LotItem lotItem : glots) {
					// Each lot is stamped with its group's id before merging, because the merged
					// list no longer shows which group a lot came from.
					lotItem.setGroupId(groupItem.getId());
				}
				lots.addAll(glots);
			}
			Utils.sortLots(lots, LastLocation);
			mLots = lots;

			ArrayList<String> lotNames = new ArrayList<String>();
			if (mLots != null && mLots.size() > 0) {
				for (LotItem lotItem : mLots) {
					lotNames.add(lotItem.getName());
				}
			} else {
				// Groups exist but hold no lots: the user gets a toast and the list stays empty.
				Toast.makeText(MainMenuActivity.this, R.string.error_lots_not_created_for_group, Toast.LENGTH_SHORT).show();
			}

			locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openEnforcementScreen(adapter.getItem(position));//移动到PowerEnforcement界面
					// The clicked name is mapped back to its lot through lotNames, which matches
					// mLots by index. With two lots of the same name, indexOf returns the first,
					// so that lot's invoice configuration is the one synced.
					syncTicketBook(mLots.get(lotNames.indexOf(adapter.getItem(position))).getInvoiceConfigurationID());
				}
			});

			adapter = new LocationSearchAdapter(MainMenuActivity.this, lotNames);//重新new了一下
			locationList.setAdapter(adapter);
		}else{
			// With no login item or no groups, dialog id 4 is shown instead of a list.
			showDialog(4);
		}
	}

	/**
	 * true hides the navigation content, turns the arrow from 360 to 180 degrees, switches to the
	 * black border and shows the results; false reverses each step.
	 */
	private void showHideLocationListing(boolean show) {
		showHideNavigationContent(!show);
		RotateAnimation rotate;
		if (show) {
			rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);//视图动画
			layoutParkingParent.setBackground(getResources().getDrawable(R.drawable.drawable_outer_black));
			layoutSearchResults.setVisibility(View.VISIBLE);
		} else {
			rotate = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			layoutParkingParent.setBackground(getResources().getDrawable(R.drawable.white_rect_bg));
			layoutSearchResults.setVisibility(View.GONE);
		}
		rotate.setDuration(300);
		// fillAfter keeps the arrow at its end angle after the 300 ms animation instead of
		// snapping back.
		rotate.setFillAfter(true);
		ivLocationArrow.startAnimation(rotate);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.power_enforcement_card://让那个搜寻lot的列表显示出来，就能直接找lot而不用手动输入了
			case R.id.ivLocationArrow:
			{
				// Both the power enforcement card and the arrow toggle the list panel, based on
				// its current visibility.
				showHideLocationListing(layoutSearchResults.getVisibility() != View.VISIBLE);
				break;
			}

			case R.id.violation_history_card:
			{

				Utils.log("Violation history selected",Utils.nowTicks(),"",null,null,null);
				Intent issuedViolationsActivity = new Intent(this, IssuedViolationsActivity.class);
				startActivity(issuedViolationsActivity);
				break;
			}

			case R.id.lpr_enforcement_card:{
				Utils.log("LPR selected",Utils.nowTicks(),"",null,null,null);
				Intent lprActivity  = new Intent(this, LPREnforcementActivity.class);
				startActivity(lprActivity);
				break;
			}

			case R.id.btnClear: {
				if (etSearchLocation != null) {
					// Clearing the text fires onTextChanged, which resets the filter and hides
					// this button.
					etSearchLocation.setText("");
				}
				break;
			}
		}
	}

	private void openEnforcementScreen(String lot) {
		Intent powerEnforcementActivity = new Intent(this, PowerEnforcementActivity.class);
		powerEnforcementActivity.putExtra("lotId",lot);
		startActivity(powerEnforcementActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		cancelTask();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a login LoggedActivity has closed this screen, and the steps below need one.
		if (isFinishing()) return;
		// Emptying the search fires the text watcher, which clears the filter but also opens the
		// panel; showHideLocationListing(false) must come after it to close the panel again.
		etSearchLocation.setText("");
		requestUpdateLocation();
		showHideLocationListing(false);
		syncAllTicketBooks();
		syncActivities();
		if(checkAutoLogout()){

		}
	}

	@Override
	protected void enterKeyPressed(View v) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this exact pair of request and result codes shows the violation-issued dialog; any
		// other result is ignored.
		if ((requestCode == 20001)&&(resultCode==10001)) {
			showSimpleDialog("Violation_Issued", getString(R.string.violation_issued), getString(R.string.ok), null);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateFilter(s.toString());
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any edit, including clearing the text, opens the panel if it is hidden.
		if (layoutSearchResults.getVisibility() != View.VISIBLE) {
			showHideLocationListing(true);
		}
	}

	private void updateFilter(String search) {
		adapter.getFilter().filter(search);
		// The clear button is visible only while the search text is non-empty; the adapter's
		// filter applies its result asynchronously.
		if (!search.equalsIgnoreCase("")) {
			btnClear.setVisibility(View.VISIBLE);
		} else {
			btnClear.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true after logging the user out when more than two hours have passed since the last
	 * login. It uses the stored epoch, and when that is 0 it parses the last login date with the
	 * item's own format. Any exception, such as an unparseable date, is logged and treated as no
	 * logout.
	 */
	private boolean checkAutoLogout(){
		try{
			LoginItem loginItem = SecureParkApplication.getLoginItem();
			if(loginItem!=null) {
				long lastLoginEpoch;
				lastLoginEpoch = loginItem.getLastLoginEpoch();
				if (lastLoginEpoch == 0){
					SimpleDateFormat sdf;
					sdf = new SimpleDateFormat(loginItem.getDateTimeParseFormat());
					Date parsedDate = sdf.parse(loginItem.getLastLoginDate());
					lastLoginEpoch = parsedDate.getTime();
				}
				// This value is in milliseconds.
				long sessionMillis = Calendar.getInstance().getTimeInMillis() - lastLoginEpoch;
				// Int arithmetic gives 7,200,000 ms, well within int range. Example: a login 2h01m
				// ago gives 7,260,000 > period and ends the session, while exactly two hours does
				// not, because the test is strict.
				long period = (1000 * 60 * 60) * 2;
				if (sessionMillis > period) {
					((SecureParkApplication) getApplication()).registerIntercomLogout();
					SecureParkApplication.clearLoginItem();
					// Starts the login screen, whose onCreate clears the login item again; this
					// activity itself is not finished here.
					Intent loginActivity = new Intent(this, LoginActivity.class);
					startActivity(loginActivity);
					return true;
				}
			}
		}catch (Exception e){
			Utils.log("Check Auto Logout Exception",Utils.nowTicks(),"",null,e.getMessage(),e.getMessage());
		}
		return false;
	}
}
