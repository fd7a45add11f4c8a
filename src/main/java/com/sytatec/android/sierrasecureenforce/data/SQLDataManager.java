/*
 * Keeps the app's local SQLite store behind one shared object. It holds lookup lists, the
 * logged-in patroller with their groups, lots, violation types and invoice settings, issued
 * violations with their image and dialog-choice rows, audit logs, plate activity, tire chalks, a
 * power enforcement cache, ticket book numbers, signatures and ZPL text. Save methods turn domain
 * objects into ContentValues rows, and load methods walk a Cursor back into new objects. Tables
 * are tied by shared keys: guid links a violation to its child rows, lot_id links Lots to
 * violationTypes, and requestID links cache rows to powerEnforcementRequests. Pending uploads are
 * tracked with flags such as submitted, tireChalkSent and receivedDate, which an upload loop reads
 * and later updates.
 */
package com.sytatec.android.sierrasecureenforce.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.sql.SQLConstants;
import com.sytatec.android.sierrasecureenforce.sql.SQLDataManagerHelper;
import com.sytatec.android.sierrasecureenforce.types.AuditLogItem;
import com.sytatec.android.sierrasecureenforce.types.ColorItem;
import com.sytatec.android.sierrasecureenforce.types.ConditionMet;
import com.sytatec.android.sierrasecureenforce.types.DialogChoice;
import com.sytatec.android.sierrasecureenforce.types.GroupItem;
import com.sytatec.android.sierrasecureenforce.types.IntercomItem;
import com.sytatec.android.sierrasecureenforce.types.InvoiceConfigurationItem;
import com.sytatec.android.sierrasecureenforce.types.InvoiceFontSize;
import com.sytatec.android.sierrasecureenforce.types.InvoiceNumberSize;
import com.sytatec.android.sierrasecureenforce.types.InvoiceStyle;
import com.sytatec.android.sierrasecureenforce.types.IssuedViolationItem;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.types.LookUpsItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.MakeItem;
import com.sytatec.android.sierrasecureenforce.types.PlateActivity;
import com.sytatec.android.sierrasecureenforce.types.PlateActivityType;
import com.sytatec.android.sierrasecureenforce.types.PowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.types.ProvinceItem;
import com.sytatec.android.sierrasecureenforce.types.SecureParkLPRItem;
import com.sytatec.android.sierrasecureenforce.types.TicketBook;
import com.sytatec.android.sierrasecureenforce.types.TicketBookTicket;
import com.sytatec.android.sierrasecureenforce.types.TireChalk;
import com.sytatec.android.sierrasecureenforce.types.UserSignature;
import com.sytatec.android.sierrasecureenforce.types.ViolationTypeItem;
import com.sytatec.android.sierrasecureenforce.types.ZPLText;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Every caller shares one helper and one open database handle for the life of the process, and
 * nothing in this class closes that handle.
 */
public class SQLDataManager {
	/**
	 * Set lazily by getInstance, so the database opens on the first call and not at class load.
	 */
	private static SQLDataManager instance;
	/**
	 * The helper is built from ContextHolder's context, so ContextHolder must already have a
	 * context before the first getInstance call. The file name picks which database file on disk
	 * every method reads and writes.
	 */
	private SQLDataManagerHelper sqlHelper = new SQLDataManagerHelper(
			ContextHolder.getInstance().getContext(),
			"phire_database1.db", null, SQLConstants.DATA_BASE_VERSION);
	/**
	 * Field initializers run in declaration order, so sqlHelper already exists when this line
	 * opens the writable database. Swapping the two fields would dereference a null helper.
	 */
	private SQLiteDatabase database = sqlHelper.getWritableDatabase();

	/**
	 * Synchronized so two threads cannot both see a null instance and each build a manager with
	 * its own database handle.
	 */
	public static synchronized SQLDataManager getInstance() {
		if (instance == null) {
			instance = new SQLDataManager();
		}

		return instance;
	}

	// --------------------------- LOOKUPS DATA --------------------------------
	public void saveColors(List<ColorItem> colors) {
		// A null list leaves the stored colors untouched, while an empty list clears the table,
		// because the delete still runs with no inserts after it.
		if (colors == null){ return;}
		try {
			database.beginTransaction();
			// Clearing everything first removes ids that are no longer sent. The delete and the
			// inserts commit together.
			database.delete("colors", null, null);

			for (ColorItem c : colors) {
				ContentValues cv = new ContentValues();
				cv.put("id", c.getId());
				cv.put("color", c.getName());
				database.insert("colors", null, cv);
			}

			// Without this mark, endTransaction rolls back, so an exception in the loop restores
			// the previous rows.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Same replace-all pattern as saveColors, applied to the makes table with a name column. A
	 * null list is ignored and an empty list empties the table.
	 */
	public void saveMakes(List<MakeItem> makes) {
		if (makes == null){ return;}
		try {
			database.beginTransaction();
			database.delete("makes", null, null);

			for (MakeItem item : makes) {
				ContentValues cv = new ContentValues();
				cv.put("id", item.getId());
				cv.put("name", item.getName());
				database.insert("makes", null, cv);
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Same replace-all pattern as saveColors, applied to the provinces table.
	 */
	public void saveProvinces(List<ProvinceItem> provinces) {
		if (provinces == null){ return;}
		try {
			database.beginTransaction();
			database.delete("provinces", null,
					null);

			for (ProvinceItem item : provinces) {
				ContentValues cv = new ContentValues();
				cv.put("id",
						item.getId());
				cv.put("name",
						item.getName());
				database.insert("provinces",
						null, cv);
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	// --------------------- Issued Violations -------------------------------
	public void saveIssuedViolations(List<IssuedViolationItem> items) {
		if (items == null) {
			return;
		}

		try {
			// Read before the transaction starts. SecureParkApplication.getLoginItem() must return
			// a user here, or the call throws before anything is deleted.
			int patrollerId = SecureParkApplication.getLoginItem().getId();
			database.beginTransaction();

			// The format expands to: delete from issuedViolationImages where
			// issuedViolationImages.guid in (select issuedViolations.guid from issuedViolations
			// where issuedViolations.submitted = 1).
			String sql = String
					.format("delete from %1$s where %1$s.%2$s in (select %3$s.%2$s from %3$s where %3$s.%4$s = 1)",
							"issuedViolationImages",
							"guid",
							"issuedViolations",
							"submitted");
			// Child rows must go before their parents, because the subquery finds their guids
			// through the parent rows. Deleting the parents first would leave orphaned images
			// behind.
			database.execSQL(sql);

			// Same cleanup for dialog choices. It also has to run while the submitted parent rows
			// still exist.
			sql = String
					.format("delete from %1$s where %1$s.%2$s in (select %3$s.%2$s from %3$s where %3$s.%4$s = 1)",
							"issuedViolationDialogChoices",
							"guid",
							"issuedViolations",
							"submitted");
			database.execSQL(sql);

			String whereClause = "submitted"
					+ " = 1";

			// Only now are the submitted parents removed. Rows with submitted = 0 stay in the
			// table.
			database.delete("issuedViolations",
					whereClause, null);

			for (IssuedViolationItem item : items) {
				// The caller's objects are changed in place, so each inserted row carries
				// submitted = 1 and the next refresh deletes it again.
				item.setSubmitted(1);
				// These inserts run inside the open transaction, so a failure on any item rolls
				// back the deletes as well.
				addIssuedViolation(item, patrollerId);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Tests whether any stored violation has this guid, ignoring case. Returns a boxed Boolean
	 * that is never null.
	 */
	public Boolean violationExists(String guid) {
		Boolean result = false;
		Cursor cursor = null;
		try{

			// lower() on the column and toLowerCase() on the argument make "ABC-12" match a stored
			// "abc-12". A null guid throws at toLowerCase before the query runs.
			cursor = database.query("issuedViolations", null, String.format("lower(%s) = ?", "guid"), new String[]{guid.toLowerCase()}, null, null, null);
			if(cursor != null && cursor.getCount() > 0){
				result = true;
			}
		
		}finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 
		
		return result;
	}

	/**
	 * Convenience overload that stamps the row with the logged-in patroller's id. It needs an
	 * active login.
	 */
	public void addIssuedViolation(IssuedViolationItem item) {
		int patrollerId = SecureParkApplication.getLoginItem().getId();
		addIssuedViolation(item, patrollerId);
	}

	/**
	 * Writes one issuedViolations row, one issuedViolationImages row per extra image and one
	 * issuedViolationDialogChoices row per choice, all keyed by the item's guid. It opens no
	 * transaction of its own: inside saveIssuedViolations it joins that transaction, otherwise
	 * each insert commits on its own.
	 */
	public void addIssuedViolation(IssuedViolationItem item, int patrollerId) {
		if (item == null) {
			return;
		}

		final ContentValues cv = new ContentValues();
		cv.put("issued",
				item.getIssued());
		cv.put("issuedLong",
				item.getIssuedLong());
		cv.put("completedIssuing",
				item.getCompletedIssuing());
		// The column is spelled patrolleId, and issuedViolationQuery filters on the same spelling,
		// so the two must stay in step.
		cv.put("patrolleId",
				patrollerId);
		cv.put("guid",
				item.getGuid());
		// Stored as 1 or 0. loadViolationFromCursor turns it back into a boolean by comparing with
		// 1.
		cv.put("ispaid",
				item.isPaid() ? 1 : 0);
		cv.put("type",
				item.getType());
		cv.put("type_id",
				item.getTypeId());
		cv.put("created",
				item.getCreated());
		cv.put("invoice",
				item.getInvoice());
		cv.put("plate",
				item.getPlate());
		// Read back by loadViolationFromCursor under the same gruppa column name.
		cv.put("gruppa",
				item.getGroup());
		cv.put("group_id",
				item.getGroupId());
		cv.put("make",
				item.getMake());
		cv.put("make_id",
				item.getMakeId());
		cv.put("color",
				item.getColor());
		cv.put("color_id",
				item.getColorId());
		cv.put("plateprovince",
				item.getPlateProvince());
		cv.put("plateprovince_id",
				item.getPlateProvinceId());
		cv.put("lot",
				item.getLot());
		cv.put("lot_id",
				item.getLotId());
		cv.put("comment",
				item.getComment());
		cv.put("note",
				item.getNote());
		cv.put("image",
				item.getImage());
		cv.put("device_id",
				item.getDeviceID());
		cv.put("location_details",
				item.getLocationDetails());
		cv.put("locationnumber",
				item.getLocationNumber());
		cv.put("submitted",
				item.getSubmitted());
		cv.put("month_id",
				item.getMonthId());
		// The plate expiry month and year are stored in the month_name and year_name columns and
		// restored from them into the same properties.
		cv.put("month_name",
				item.getPlateExpiryMonth());
		cv.put("year_id",
				item.getYearId());
		cv.put("year_name",
				item.getPlateExpiryYear());
		cv.put("location_latitude",
				item.getLatitude());
		cv.put("location_longitude",
				item.getLongitude());
		// Only the signature's file name is kept in this row, not the image itself.
		cv.put("violation_signature",
				item.getSignatureDBFileName());
		cv.put("violation_zpl",
				item.getZPL());
		cv.put("violation_address",
				item.getNear());
		cv.put("violation_bylaw",
				item.getByLaw());
		// The epoch fields sit next to the text issued values and are read back even in the short,
		// non-fullData load.
		cv.put("violation_issued_epoch",
				item.getIssuedEpoch());
		cv.put("violation_completed_issuing_epoch",
				item.getCompletedIssuingEpoch());

		database.insert("issuedViolations", null,
				cv);

		// One counter is shared by the image loop and the dialog-choice loop, and each loop resets
		// it to 0.
		int i;
		// add images
		if (item.getAdditionalImages() != null
				&& item.getAdditionalImages().length > 0) {
			for (i = 0; i < item.getAdditionalImages().length; i++) {
				ContentValues cvImage = new ContentValues();
				cvImage.put(
						"guid",
						item.getGuid());
				cvImage.put(
						"image",
						item.getAdditionalImages()[i]);
				// The array index is saved as position, and loadViolationAdditionalImages sorts on
				// it. An array [a, b] is stored as positions 0 and 1 and comes back as [a, b].
				cvImage.put(
						"position",
						i);
				database.insert(
						"issuedViolationImages",
						null, cvImage);
			}
		}
		// end add images

		// add dialog choices
		ArrayList<DialogChoice> dialogChoices = item.getDialogChoices();
		// A null or empty choice list writes no child rows.
		if (dialogChoices != null && dialogChoices.size() > 0) {
			for (i = 0; i < dialogChoices.size(); i++) {
				ContentValues cvDialog = new ContentValues();
				DialogChoice dialogChoice = dialogChoices.get(i);
				cvDialog.put(
						"guid",
						item.getGuid());
				// dateLong is the sort key when the choices are read back, so choices return in
				// time order.
				cvDialog.put(
						"dateLong",
						dialogChoice.date);
				cvDialog.put(
						"dialogType",
						dialogChoice.type);
				cvDialog.put(
						"dialogChoice",
						dialogChoice.choice);
				database.insert(
						"issuedViolationDialogChoices",
						null, cvDialog);
			}
		}
		// end add dialog choices
	}

	// ------------------------ LOOK UP ITEM ----------------------------------------
	public void saveLookUpsItem(LookUpsItem item) {
		// Each of the three saves runs in its own transaction. If saving makes fails, the colors
		// have already been replaced. A null item throws at the first getter.
		saveColors(item.getVehicleColors());
		saveMakes(item.getVehicleMakes());
		saveProvinces(item.getProvinces());
	}

	/**
	 * Only inserts. It depends on clearLoginItem having already emptied Groups, Lots and
	 * violationTypes, which saveLoginItem does first. Groups, their lots and each lot's violation
	 * types are written in nested loops, with no transaction around them.
	 */
	private void saveGroups(List<GroupItem> groups) {
		if (groups == null){ return;}
		for (GroupItem group : groups) {
			ContentValues cv = new ContentValues();
			int groupId = group.getId();
			cv.put("id",
					groupId);
			cv.put("name",
					group.getName()); 
			// Each group needs a non-null center location, and each lot a non-null location and
			// lot list, or this loop throws partway through.
			cv.put("latitude",
					group.getGroupCenterLocation().getLatitude());
			cv.put("longitude",
					group.getGroupCenterLocation().getLongitude());
			// Lots point back to this row through group_id, which loadGroups uses for its left
			// join.
			database.insert("Groups", null, cv);

			for (LotItem lot : group.getLots()) {
				int lotId = lot.getId();
				ContentValues cvLot = new ContentValues();
				cvLot.put("lot_id",
						lotId);
				cvLot.put("group_id",
						groupId);
				cvLot.put("lot_name",
						lot.getName());
				cvLot.put("lot_city",
						lot.getCity());
				cvLot.put(
						"lot_address",
						lot.getAddress());
				cvLot.put("lot_lat",
						lot.getLocation().getLatitude());
				cvLot.put("lot_lon",
						lot.getLocation().getLongitude());
				cvLot.put(
						"lot_tax_number",
						lot.getTaxNumber());
				cvLot.put(
						"lot_invoice_configuration_id",
						lot.getInvoiceConfigurationID());
				cvLot.put(
						"lot_license_number",
						lot.getLicenseNumber());
				cvLot.put("locationnumber",
						lot.getlocationNumber());
				cvLot.put(
						"lot_tirechalk_enabled",
						lot.getTireChalkingEnabled());
				cvLot.put(
						"lot_final_check_enabled",
						lot.getFinalCheckEnabled());
				cvLot.put(
						"lot_plate_confirm_enabled",
						lot.getEnablePlateConfirm());
				// The tire chalking numbers are stored as decimal text, so 30 becomes "30".
				// loadGroups and getLot read them back with getString and pass the text to the lot
				// setters.
				cvLot.put(
						"lot_tirechalking_duration",
						Integer.toString(lot.getLPRTireChalkingDuration()));
				cvLot.put(
						"lot_tirechalking_reset",
						Integer.toString(lot.getLPRTireChalkingReset()));
				cvLot.put(
						"lot_tirechalking_grace_period",
						Integer.toString(lot.getGracePeriod()));
				cvLot.put(
						"lot_tirechalking_reset_time",
						lot.getLPRTireChalkingResetTime());
				cvLot.put(
						"lot_tirechalking_reset_option",
						Integer.toString(lot.getLPRTireChalkingResetOption()));
				cvLot.put("lot_timezone",
						lot.getTimeZone());
				cvLot.put(
						"lot_province_state_id",
						lot.getProvinceStateId());
				cvLot.put("lot_address",
						lot.getAddress());
				
				database.insert("Lots", null, cvLot);

				// Each violation type is tagged with its lot's id, so loadViolationTypesByLotId
				// and loadViolationTypesByLotIdAndType can find it again.
				for (ViolationTypeItem vt : lot.getViolationTypes()) {
					ContentValues cvt = new ContentValues();

					cvt.put("id",
							vt.getId());
					cvt.put(
							"lot_id",
							lotId);
					cvt.put("name",
							vt.getName());
					cvt.put("cost",
							vt.getCost());
					cvt.put(
							"costOverdue",
							vt.getCostOverdue());
					cvt.put(
							"overdueIncrement",
							vt.getOverdueIncrement());
					cvt.put(
							"costOverdue2",
							vt.getCostOverdue2());
					cvt.put(
							"overdueIncrement2",
							vt.getOverdueIncrement2());
					cvt.put(
							"costOverdue3",
							vt.getCostOverdue3());
					cvt.put(
							"overdueIncrement3",
							vt.getOverdueIncrement3());

					cvt.put(
							"currencySymbol",
							vt.getCurrencySymbol());
					cvt.put(
							"currencyCode",
							vt.getCurrencyCode());
					cvt.put(
							"description",
							vt.getDescription());
					cvt.put("code",
							vt.getCodeByLaw());

					database.insert(
							"violationTypes",
							null, cvt);
				}
			}
		}
	}

	/**
	 * Inserts one row per invoice configuration, with no delete first; clearLoginItem empties the
	 * table beforehand. Each enum is stored as its getValue() integer, and
	 * loadInvoiceConfigurations turns it back with fromInt. Any null font size or style throws
	 * here.
	 */
	private void saveInvoiceConfigurations(List<InvoiceConfigurationItem> items) {
		if (items == null){ return;}

		for (InvoiceConfigurationItem item : items) {
			ContentValues cv = new ContentValues();
			cv.put("id",
					item.getId());
			cv.put("url",
					item.getURL());
			cv.put("phone_number",
					item.getPhoneNumber());
			cv.put("email",
					item.getEmail());
			cv.put("mail_section",
					item.getMailSection());
			cv.put("disclaimer",
					item.getDisclaimer());
			cv.put("invoice_number_size",
					item.getInvoiceNumberSize().getValue());
			cv.put("extra",
					item.getExtra());
			cv.put("highlight",
					item.getHighlight());
			cv.put("title",
					item.getTitle());
			cv.put("message",
					item.getMessage());
			cv.put("title_font_size",
					item.getTitleFontSize().getValue());
			cv.put("title_style",
					item.getTitleStyle().getValue());
			cv.put("disclaimer_font_size",
					item.getDisclaimerFontSize().getValue());
			cv.put("disclaimer_style",
					item.getDisclaimerStyle().getValue());
			cv.put("message_font_size",
					item.getMessageFontSize().getValue());
			cv.put("message_style",
					item.getMessageStyle().getValue());
			cv.put("prefix",
					item.getPrefix());
			cv.put("tax_section_font_size",
					item.getTaxSectionFontSize().getValue());
			cv.put("license_number_font_size",
					item.getLicenseNumberFontSize().getValue());
			cv.put("additional_information",
					item.getAdditionalInformation());
			cv.put("invoice_number_style",
					item.getInvoiceNumberStyle().getValue());
			cv.put("tax_section_style",
					item.getTaxSectionStyle().getValue());
			cv.put("license_number_style",
					item.getLicenseNumberStyle().getValue());

			database.insert("invoiceConfigurations",
					null, cv);
		}
	}

	/**
	 * Fills the item's extra image array from issuedViolationImages, sorted by position. The array
	 * length equals the row count, so a violation with no images gets an empty array.
	 */
	private void loadViolationAdditionalImages(IssuedViolationItem item) {
		Cursor cursor = null;
		try {
			cursor = database.query(
					"issuedViolationImages",
					null, "guid=?", new String[] { String.valueOf(item.getGuid()) }, null,
					null,
					"position");
			if (cursor != null) {
				int recordsCount = cursor.getCount();
				String[] images = new String[recordsCount];
				for (int i = 0; i < recordsCount; i++) {
					// Absolute positioning, so the loop does not depend on where the cursor
					// starts.
					cursor.moveToPosition(i);
					images[i] = cursor
							.getString(cursor
									.getColumnIndex("image"));
				}
				item.setAdditionalImages(images);
			} else {
				// Reached only when query returns no cursor at all. The item still gets an empty
				// array, never null.
				item.setAdditionalImages(new String[] {});
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * Rebuilds the item's dialog choices from issuedViolationDialogChoices, oldest dateLong first.
	 * With no rows, the item gets an empty list.
	 */
	private void loadViolationDialogChoices(IssuedViolationItem item) {
		Cursor cursor = null;
		try {
			cursor = database
					.query("issuedViolationDialogChoices",
							null,
							"guid=?",
							new String[] { String.valueOf(item.getGuid()) },
							null,
							null,
							"dateLong");
			if (cursor != null) {
				int recordsCount = cursor.getCount();
				ArrayList<DialogChoice> dialogChoices = new ArrayList<DialogChoice>(
						recordsCount);
				for (int i = 0; i < recordsCount; i++) {
					cursor.moveToPosition(i);
					DialogChoice dialogChoice = new DialogChoice(
							cursor.getLong(cursor
									.getColumnIndex("dateLong")),
							cursor.getInt(cursor
									.getColumnIndex("dialogType")),
							cursor.getString(cursor
									.getColumnIndex("dialogChoice")));
					dialogChoices.add(dialogChoice);
				}
				item.setDialogChoices(dialogChoices);
			} else {
				item.setDialogChoices(new ArrayList<DialogChoice>());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * Copies one issuedViolations row into item. With fullData false, only the columns above the
	 * if are read and the child tables are not queried. With fullData true, each call adds two
	 * more queries, three when the violation has a type and a lot, which adds up when a whole
	 * list is loaded.
	 */
	private void loadViolationFromCursor(Cursor cursor,
			IssuedViolationItem item, boolean fullData) {
		// These columns are read for both short and full loads. They are enough for lists, counts
		// and ordering.
		item.setIssued(cursor.getString(cursor
				.getColumnIndex("issued")));
		item.setIssuedLong(cursor.getLong(cursor
				.getColumnIndex("issuedLong")));
		item.setGuid(cursor.getString(cursor
				.getColumnIndex("guid")));
		item.setPlate(cursor.getString(cursor
				.getColumnIndex("plate")));
		item.setSubmitted(cursor.getInt(cursor
				.getColumnIndex("submitted")));
		item.setIssuedEpoch(cursor.getLong(cursor
				.getColumnIndex("violation_issued_epoch")));
		item.setCompletedIssuingEpoch(cursor.getLong(cursor
				.getColumnIndex("violation_completed_issuing_epoch")));
		item.setLotId(cursor.getInt(cursor
				.getColumnIndex("lot_id")));

		if (fullData) {
			item.setPaid(cursor.getInt(cursor.getColumnIndex("ispaid")) == 1);
			item.setCompletedIssuing(cursor
					.getLong(cursor
							.getColumnIndex("completedIssuing")));
			item.setType(cursor.getString(cursor
					.getColumnIndex("type")));
			item.setTypeId(cursor.getInt(cursor
					.getColumnIndex("type_id")));
			item.setCreated(cursor.getString(cursor
					.getColumnIndex("created")));
			item.setInvoice(cursor.getString(cursor
					.getColumnIndex("invoice")));
			item.setGroup(cursor.getString(cursor
					.getColumnIndex("gruppa")));
			item.setGroupId(cursor.getInt(cursor
					.getColumnIndex("group_id")));
			item.setMake(cursor.getString(cursor
					.getColumnIndex("make")));
			item.setMakeId(cursor.getInt(cursor
					.getColumnIndex("make_id")));
			item.setColor(cursor.getString(cursor
					.getColumnIndex("color")));
			item.setColorId(cursor.getInt(cursor
					.getColumnIndex("color_id")));
			item.setPlateExpiryMonth(cursor
					.getString(cursor
							.getColumnIndex("month_name")));
			item.setPlateExpiryYear(cursor
					.getString(cursor
							.getColumnIndex("year_name")));
			item.setYearId(cursor.getInt(cursor
					.getColumnIndex("year_id")));
			item.setPlateProvince(cursor
					.getString(cursor
							.getColumnIndex("plateprovince")));
			item.setPlateProvinceId(cursor
					.getInt(cursor
							.getColumnIndex("plateprovince_id")));
			item.setLot(cursor.getString(cursor
					.getColumnIndex("lot")));
			item.setLotId(cursor.getInt(cursor
					.getColumnIndex("lot_id")));
			
			// Looks up the reason text by lot and type name. For type "No Permit" on lot 12, the
			// query is violationTypes where lot_id=12 AND name LIKE 'No Permit', and the first
			// match's description is used. A lot id of 0 or below skips the lookup.
			if(!Utils.isEmpty(item.getType())){
				if(item.getLotId() > 0){
					ArrayList<ViolationTypeItem> violationTypes = this.loadViolationTypesByLotIdAndType(item.getLotId(), item.getType());
					if(violationTypes.size() > 0){
						// When nothing matches, the reason description keeps whatever the fresh
						// item already held.
						item.setReasonDescription(violationTypes.get(0).getDescription());
					}
				}
			}
			
			item.setComment(cursor.getString(cursor
					.getColumnIndex("comment")));
			item.setNote(cursor.getString(cursor
					.getColumnIndex("note")));
			item.setDeviceID(cursor.getString(cursor
					.getColumnIndex("device_id")));
			item.setLocationDetails(cursor
					.getString(cursor
							.getColumnIndex("location_details")));
			item.setLocationNumber(cursor
					.getString(cursor
							.getColumnIndex("locationnumber")));
			item.setImage(cursor.getString(cursor
					.getColumnIndex("image")));
			item.setLatitude(cursor
					.getString(cursor
							.getColumnIndex("location_latitude")));
			item.setLongitude(cursor
					.getString(cursor
							.getColumnIndex("location_longitude")));
			item.setSignatureDBFileName(cursor
					.getString(cursor
							.getColumnIndex("violation_signature")));
			item.setZPL(cursor.getString(cursor
					.getColumnIndex("violation_zpl")));
			item.setNear(cursor.getString(cursor
					.getColumnIndex("violation_address")));
			item.setByLaw(cursor
					.getString(cursor
							.getColumnIndex("violation_bylaw")));

			// load images
			loadViolationAdditionalImages(item);
			// end of images

			// load dialog choices
			loadViolationDialogChoices(item);
			// end of load dialog choices
		}
	}

	/**
	 * Loads one violation in full by exact, case-sensitive guid, unlike violationExists. When
	 * nothing matches, it returns a new empty item rather than null, so callers must check its
	 * guid.
	 */
	public IssuedViolationItem getViolationByGuid(String guid) {
		IssuedViolationItem item = new IssuedViolationItem();
		Cursor cursor = null;
		try {			
			cursor = database
					.query("issuedViolations",
							null,
							"guid"
									+ "=?", new String[] { String.valueOf(guid) }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				// Only the first matching row is used, even if several share the guid.
				cursor.moveToPosition(0);
				loadViolationFromCursor(cursor, item, true);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		} 

		return item;
	}

	/**
	 * Builds the shared query for count, list and next-to-submit. For patroller 57 and submitted
	 * false, the filter is "submitted=0 AND patrolleId=57", sorted by issuedLong, newest first.
	 * The caller owns the cursor and must close it.
	 */
	private Cursor issuedViolationQuery(boolean submitted) {
		return database
				.query("issuedViolations",
						null,
						"submitted"
								+ "="
								+ (submitted ? 1 : 0)
								+ " AND "
								+ "patrolleId"
								+ "="
								+ SecureParkApplication.getLoginItem()
										.getId(),
						null, null, null, "issuedLong" + " desc");
	}

	/**
	 * Counts the current patroller's violations with the given submitted state. Any exception,
	 * including a missing login inside the query builder, is logged and the count stays 0.
	 */
	public int getIssuedViolationCount(boolean submitted) {
		int result = 0;
		Cursor cursor = null;
		try {
			cursor = issuedViolationQuery(submitted);
			if (cursor != null) {
				result = cursor.getCount();
			}
		} catch (Exception ex) { 
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		} 

		return result;
	}

	/**
	 * Lists the current patroller's violations, newest first. Pass fullData false for list screens
	 * to avoid the child queries per row. If a row fails, the items built so far are still
	 * returned.
	 */
	public ArrayList<IssuedViolationItem> getIssuedViolations(boolean submitted, boolean fullData) {
		ArrayList<IssuedViolationItem> items = new ArrayList<IssuedViolationItem>();
		Cursor cursor = null;
		
		try {  
			cursor = issuedViolationQuery(submitted);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					IssuedViolationItem item = new IssuedViolationItem();
					loadViolationFromCursor(cursor, item, fullData);
					items.add(item);
				}
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		} 

		return items;
	}

	/**
	 * Because the query sorts newest first, moveToLast gives the oldest unsubmitted violation, so
	 * uploads go out in issue order. When none is pending, a new empty item is returned.
	 */
	public IssuedViolationItem getNextViolationToSubmit() {
		IssuedViolationItem item = new IssuedViolationItem();
		Cursor cursor = null;
		try {
			cursor = issuedViolationQuery(false);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToLast()) {
				loadViolationFromCursor(cursor, item, true);
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}

		return item;
	}

	// ---------------------------------------------------------------
	// LOOK UP
	// ---------------------------------------------------------------
	public List<ColorItem> loadColors() {
		// Returns all stored colors in the order SQLite gives them, or an empty list, never null.
		// The name comes from the color column that saveColors writes.
		List<ColorItem> items = new ArrayList<ColorItem>();
		Cursor cursor = null;

		try{
			cursor = database.query("colors",
					null, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
	
					ColorItem item = new ColorItem();
					item.setId(cursor
							.getInt(cursor
									.getColumnIndex("id")));
					item.setName(cursor
							.getString(cursor
									.getColumnIndex("color")));
					items.add(item);
				}
			}
		}finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 

		return items;
	}

	/**
	 * Same read pattern as loadColors, for the makes table's id and name columns.
	 */
	public List<MakeItem> loadMakes() {
		List<MakeItem> items = new ArrayList<MakeItem>();
		Cursor cursor = null;
		
		try{
			cursor = database.query("makes",
					null, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
	
					MakeItem item = new MakeItem();
					item.setId(cursor
							.getInt(cursor
									.getColumnIndex("id")));
					item.setName(cursor
							.getString(cursor
									.getColumnIndex("name")));
					items.add(item);
				}
			}
		}finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 

		return items;
	}

	/**
	 * Same read pattern as loadColors, for provinces.
	 */
	public List<ProvinceItem> loadProvinces() {
		List<ProvinceItem> items = new ArrayList<ProvinceItem>();
		Cursor cursor = null;
		
		try{
			cursor = database.query("provinces",
					null, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
	
					ProvinceItem item = new ProvinceItem();
					item.setId(cursor
							.getInt(cursor
									.getColumnIndex("id")));
					item.setName(cursor
							.getString(cursor
									.getColumnIndex("name")));
					items.add(item);
				}
			}
		}finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 

		return items;
	}

	// ----------------------------------------------------------------
	// LOTS
	// ----------------------------------------------------------------

	public ArrayList<ViolationTypeItem> loadViolationTypesByLotId(int lotId) {
		// Reads every violation type stored for one lot. The int lot id is put straight into the
		// filter, for example "lot_id=12". Errors are logged and whatever was read so far is
		// returned.
		ArrayList<ViolationTypeItem> violationTypes = new ArrayList<ViolationTypeItem>();
		Cursor cursor = null;
		
		try{
			cursor = database
					.query("violationTypes",
							null,
							"lot_id"
									+ "=" + lotId, null, null, null,
							null);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);

					ViolationTypeItem item = new ViolationTypeItem();
					item.setId(cursor
							.getInt(cursor
									.getColumnIndex("id")));
					item.setLotId(cursor
							.getInt(cursor
									.getColumnIndex("lot_id")));
					item.setName(cursor
							.getString(cursor
									.getColumnIndex("name")));
					item.setCost(cursor
							.getFloat(cursor
									.getColumnIndex("cost")));
					item.setCostOverdue(cursor
							.getFloat(cursor
									.getColumnIndex("costOverdue")));
					item.setOverdueIncrement(cursor
							.getFloat(cursor
									.getColumnIndex("overdueIncrement")));
					item.setCostOverdue2(cursor
							.getFloat(cursor
									.getColumnIndex("costOverdue2")));
					item.setOverdueIncrement2(cursor.getFloat(cursor
							.getColumnIndex("overdueIncrement2")));
					item.setCostOverdue3(cursor
							.getFloat(cursor
									.getColumnIndex("costOverdue3")));
					item.setOverdueIncrement3(cursor
							.getFloat(cursor
									.getColumnIndex("overdueIncrement3")));
					item.setCurrencySymbol(cursor
							.getString(cursor
									.getColumnIndex("currencySymbol")));
					item.setCurrencyCode(cursor
							.getString(cursor
									.getColumnIndex("currencyCode")));
					item.setDescription(cursor
							.getString(cursor
									.getColumnIndex("description")));
					item.setCodeByLaw(cursor
							.getString(cursor
									.getColumnIndex("code")));
					violationTypes.add(item);
				}
			}

		}catch(Exception e){  
			FirebaseCrashlytics.getInstance().log(e.getMessage());
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 

		return violationTypes;
	}

	/**
	 * Like loadViolationTypesByLotId, but the name must also match with SQLite LIKE. That ignores
	 * ASCII case, so "no permit" finds "No Permit", and it treats % and _ in type as wildcards.
	 */
	public ArrayList<ViolationTypeItem> loadViolationTypesByLotIdAndType(int lotId, String type) {
		ArrayList<ViolationTypeItem> violationTypes = new ArrayList<ViolationTypeItem>();
		Cursor cursor = null;

		try{
			cursor = database
					.query("violationTypes",
							null,
							"lot_id"
									+ "=" + lotId + " AND " + "name" + " LIKE ?", new String[] { String.valueOf(type) }, null, null,
									null);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);

					ViolationTypeItem item = new ViolationTypeItem();
					item.setId(cursor
							.getInt(cursor
									.getColumnIndex("id")));
					item.setLotId(cursor
							.getInt(cursor
									.getColumnIndex("lot_id")));
					item.setName(cursor
							.getString(cursor
									.getColumnIndex("name")));
					item.setCost(cursor
							.getFloat(cursor
									.getColumnIndex("cost")));
					item.setCostOverdue(cursor
							.getFloat(cursor
									.getColumnIndex("costOverdue")));
					item.setOverdueIncrement(cursor
							.getFloat(cursor
									.getColumnIndex("overdueIncrement")));
					item.setCostOverdue2(cursor
							.getFloat(cursor
									.getColumnIndex("costOverdue2")));
					item.setOverdueIncrement2(cursor.getFloat(cursor
							.getColumnIndex("overdueIncrement2")));
					item.setCostOverdue3(cursor
							.getFloat(cursor
									.getColumnIndex("costOverdue3")));
					item.setOverdueIncrement3(cursor
							.getFloat(cursor
									.getColumnIndex("overdueIncrement3")));
					item.setCurrencySymbol(cursor
							.getString(cursor
									.getColumnIndex("currencySymbol")));
					item.setCurrencyCode(cursor
							.getString(cursor
									.getColumnIndex("currencyCode")));
					item.setDescription(cursor
							.getString(cursor
									.getColumnIndex("description")));
					item.setCodeByLaw(cursor
							.getString(cursor
									.getColumnIndex("code")));
					violationTypes.add(item);
				}
			}
		
		}catch(Exception e){
			FirebaseCrashlytics.getInstance().log(e.getMessage()); 
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		}

		return violationTypes;
	}

	// ----------------- LookUps ---------------------------

	public LookUpsItem loadLookUps() {
		// Builds a LookUpsItem from the three lookup tables, each read with its own query.
		LookUpsItem item = new LookUpsItem();

		item.setVehicleColors(loadColors());
		item.setMakes(loadMakes());
		item.setProvinces(loadProvinces());

		return item;
	}

	/**
	 * Rebuilds each invoice configuration, turning every stored integer back into its enum with
	 * fromInt. A fresh cursor sits before the first row, so the moveToNext loop visits every row
	 * exactly once.
	 */
	public ArrayList<InvoiceConfigurationItem> loadInvoiceConfigurations() {
		ArrayList<InvoiceConfigurationItem> configurations = new ArrayList<InvoiceConfigurationItem>();
		Cursor cursor = null;
		
		try{
			cursor = database
					.query("invoiceConfigurations",
							null, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					final InvoiceConfigurationItem item = new InvoiceConfigurationItem();
	
					item.setId(cursor
							.getInt(cursor
									.getColumnIndex("id")));
					item.setURL(cursor
							.getString(cursor
									.getColumnIndex("url")));
					item.setEmail(cursor
							.getString(cursor
									.getColumnIndex("email")));
					item.setPhoneNumber(cursor
							.getString(cursor
									.getColumnIndex("phone_number")));
					item.setMailSection(cursor
							.getString(cursor
									.getColumnIndex("mail_section")));
					item.setDisclaimer(cursor
							.getString(cursor
									.getColumnIndex("disclaimer")));
					item.setDisclaimerFontSize(InvoiceFontSize.fromInt(cursor
							.getInt(cursor
									.getColumnIndex("disclaimer_font_size"))));
					item.setDisclaimerStyle(InvoiceStyle
							.fromInt(cursor
									.getInt(cursor
											.getColumnIndex("disclaimer_style"))));
					item.setTitle(cursor
							.getString(cursor
									.getColumnIndex("title")));
					item.setTitleFontSize(InvoiceFontSize.fromInt(cursor
							.getInt(cursor
									.getColumnIndex("title_font_size"))));
					item.setTitleStyle(InvoiceStyle.fromInt(cursor.getInt(cursor
							.getColumnIndex("title_style"))));
					item.setMessage(cursor
							.getString(cursor
									.getColumnIndex("message")));
					item.setMessageFontSize(InvoiceFontSize
							.fromInt(cursor
									.getInt(cursor
											.getColumnIndex("message_font_size"))));
					item.setMessageStyle(InvoiceStyle.fromInt(cursor.getInt(cursor
							.getColumnIndex("message_style"))));
					item.setInvoiceNumberSize(InvoiceNumberSize
							.fromInt(cursor
									.getInt(cursor
											.getColumnIndex("invoice_number_size"))));
					item.setExtra(cursor.getString(cursor
							.getColumnIndex("extra")));
					item.setHighlight(cursor
							.getString(cursor
									.getColumnIndex("highlight")));
					item.setPrefix(cursor
							.getString(cursor
									.getColumnIndex("prefix")));
					item.setTaxSectionFontSize(InvoiceFontSize
							.fromInt(cursor
									.getInt(cursor
											.getColumnIndex("tax_section_font_size"))));
					item.setLicenseNumberFontSize(InvoiceFontSize
							.fromInt(cursor
									.getInt(cursor
											.getColumnIndex("license_number_font_size"))));
					item.setAdditionalInformation(cursor
							.getString(cursor
									.getColumnIndex("additional_information")));
					item.setInvoiceNumberStyle(InvoiceStyle
							.fromInt(cursor
									.getInt(cursor
											.getColumnIndex("invoice_number_style"))));
					item.setTaxSectionStyle(InvoiceStyle
							.fromInt(cursor
									.getInt(cursor
											.getColumnIndex("tax_section_style"))));
					item.setLicenseNumberStyle(InvoiceStyle
							.fromInt(cursor
									.getInt(cursor
											.getColumnIndex("license_number_style"))));
					configurations.add(item);
				}
			}
		}catch(Exception e){
			FirebaseCrashlytics.getInstance().log(e.getMessage());
			e.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		}
		return configurations;
	}

	// --------------------------------------------------------------------------------
	// GROUPS
	// --------------------------------------------------------------------------------

	private ArrayList<GroupItem> loadGroups() {

		// Rebuilds groups and their lots from a left join of Groups to Lots. The join gives one
		// row per lot, or one row for a group that has no lots. Each lot's violation types come
		// from a separate query per lot.
		ArrayList<GroupItem> result = new ArrayList<GroupItem>();

		// A new GroupItem starts only when id differs from the previous row's. Rows (1, lot A),
		// (1, lot B), (2, lot C) become group 1 with A and B, and group 2 with C. Because tracking
		// starts at 0, a group whose id is 0 never starts a GroupItem, and its lots go into the
		// placeholder below, which is never added to the result.
		int lastId = 0;
		GroupItem groupItem = new GroupItem();
		Cursor cursor = null;
		
		try{
			final String query = "select * from Groups left join Lots ON(Groups.id=Lots.group_id)";

			cursor = database.rawQuery(query, null);

			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);

					// Groups and Lots use different column names (id, name, latitude against
					// lot_id, lot_name, lot_lat), so each getColumnIndex in this joined row
					// resolves to one table.
					final int id = cursor
							.getInt(cursor
									.getColumnIndex("id"));
					if (id != lastId) {
						lastId = id;
						groupItem = new GroupItem();
						groupItem
								.setId(id);
						groupItem
								.setName(cursor.getString(cursor
										.getColumnIndex("name")));
						Location location = new Location("");
						location.setLatitude(cursor
								.getDouble(cursor
										.getColumnIndex("latitude")));
						location.setLongitude(cursor
								.getDouble(cursor
										.getColumnIndex("longitude")));
						groupItem.setGroupCenterLocation(location);

						result.add(groupItem);
					}
					// A lot is added for every joined row. For a group with no lots, the left
					// join's lot columns are null, and the LotItem is built from those values.
					LotItem lot = new LotItem();
					lot.setId(cursor
							.getInt(cursor
									.getColumnIndex("lot_id")));
					lot.setName(cursor
							.getString(cursor
									.getColumnIndex("lot_name")));
					lot.setCity(cursor
							.getString(cursor
									.getColumnIndex("lot_city")));
					lot.setAddress(cursor
							.getString(cursor
									.getColumnIndex("lot_address")));
					Location location = new Location("");
					location.setLatitude(cursor
							.getDouble(cursor
									.getColumnIndex("lot_lat")));
					location.setLongitude(cursor
							.getDouble(cursor
									.getColumnIndex("lot_lon")));
					lot.setLocation(location);
					// The lot's group id is taken from the Groups side of the join, not from the
					// Lots.group_id column.
					lot.setGroupId(id);

					lot.setViolationTypes(loadViolationTypesByLotId(lot
							.getId()));
					lot.setTaxNumber(cursor
							.getString(cursor
									.getColumnIndex("lot_tax_number")));
					lot.setInvoiceConfigurationID(cursor
							.getInt(cursor
									.getColumnIndex("lot_invoice_configuration_id")));
					lot.setLicenseNumber(cursor
							.getString(cursor
									.getColumnIndex("lot_license_number")));
					lot.setTireChalkingEnabled(cursor
							.getInt(cursor
									.getColumnIndex("lot_tirechalk_enabled")) == 1);
					lot.setlocationNumber(cursor
							.getString(cursor
									.getColumnIndex("locationnumber")));
					lot.setFinalCheckEnabled(cursor
							.getInt(cursor
									.getColumnIndex("lot_final_check_enabled")) == 1);
					lot.setEnablePlateConfirm(cursor
							.getInt(cursor
									.getColumnIndex("lot_plate_confirm_enabled")) == 1);
					lot.setLPRTireChalkingDuration(cursor
							.getString(cursor
									.getColumnIndex("lot_tirechalking_duration")));
					lot.setLPRTireChalkingReset(cursor
							.getString(cursor
									.getColumnIndex("lot_tirechalking_reset")));
					lot.setGracePeriod(cursor
							.getString(cursor
									.getColumnIndex("lot_tirechalking_grace_period")));
					lot.setLPRTireChalkingResetTime(cursor
							.getString(cursor
									.getColumnIndex("lot_tirechalking_reset_time")));
					lot.setLPRTireChalkingResetOption(cursor
							.getInt(cursor
									.getColumnIndex("lot_tirechalking_reset_option")));
					lot.setTimeZone(cursor
							.getString(cursor
									.getColumnIndex("lot_timezone")));
					lot.setProvinceStateId(cursor
							.getInt(cursor
									.getColumnIndex("lot_province_state_id")));
					groupItem.getLots().add(lot);
				}
			}
		}catch(Exception e){
			FirebaseCrashlytics.getInstance().log(e.getMessage());
			e.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		}
		return result;
	}

	/**
	 * Loads one lot by lot_id together with its violation types. If nothing matches, it returns a
	 * new empty LotItem rather than null. If several rows match, each overwrites the same object
	 * and the last one wins.
	 */
	public synchronized LotItem getLot(int lotId) {
		LotItem lot = new LotItem();
		Cursor cursor = null;
		
		try {
			cursor = database.query("Lots",
					null, "lot_id"
							+ " = ? ", new String[] { String.valueOf(lotId) }, null,
					null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);

					lot.setId(cursor
							.getInt(cursor
									.getColumnIndex("lot_id")));
					lot.setName(cursor
							.getString(cursor
									.getColumnIndex("lot_name")));
					lot.setCity(cursor
							.getString(cursor
									.getColumnIndex("lot_city")));
					lot.setAddress(cursor
							.getString(cursor
									.getColumnIndex("lot_address")));
					lot.setGroupId(cursor
							.getInt(cursor
									.getColumnIndex("group_id")));
					Location location = new Location("");
					location.setLatitude(cursor
							.getDouble(cursor
									.getColumnIndex("lot_lat")));
					location.setLongitude(cursor
							.getDouble(cursor
									.getColumnIndex("lot_lon")));
					lot.setLocation(location);

					lot.setViolationTypes(loadViolationTypesByLotId(lot
							.getId()));
					lot.setTaxNumber(cursor
							.getString(cursor
									.getColumnIndex("lot_tax_number")));
					lot.setInvoiceConfigurationID(cursor
							.getInt(cursor
									.getColumnIndex("lot_invoice_configuration_id")));
					lot.setLicenseNumber(cursor
							.getString(cursor
									.getColumnIndex("lot_license_number")));
					lot.setTireChalkingEnabled(cursor
							.getInt(cursor
									.getColumnIndex("lot_tirechalk_enabled")) == 1);
					lot.setlocationNumber(cursor
							.getString(cursor
									.getColumnIndex("locationnumber")));
					lot.setFinalCheckEnabled(cursor
							.getInt(cursor
									.getColumnIndex("lot_final_check_enabled")) == 1);
					lot.setEnablePlateConfirm(cursor
							.getInt(cursor
									.getColumnIndex("lot_plate_confirm_enabled")) == 1);
					lot.setLPRTireChalkingDuration(cursor
							.getString(cursor
									.getColumnIndex("lot_tirechalking_duration")));
					lot.setLPRTireChalkingReset(cursor
							.getString(cursor
									.getColumnIndex("lot_tirechalking_reset")));
					lot.setGracePeriod(cursor
							.getString(cursor
									.getColumnIndex("lot_tirechalking_grace_period")));
					lot.setLPRTireChalkingResetTime(cursor
							.getString(cursor
									.getColumnIndex("lot_tirechalking_reset_time")));
					lot.setLPRTireChalkingResetOption(cursor
							.getInt(cursor
									.getColumnIndex("lot_tirechalking_reset_option")));
					lot.setTimeZone(cursor
							.getString(cursor
									.getColumnIndex("lot_timezone")));
					lot.setProvinceStateId(cursor
							.getInt(cursor
									.getColumnIndex("lot_province_state_id")));

				}
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		return lot;
	}

	// ----------------- LOGIN ITEM ----------------------------------------
	public LoginItem getLoginItem() {
		// Returns null when the userInfo table is empty, meaning no one is logged in. Otherwise it
		// reads the first row and attaches groups, invoice configurations, intercom and LPR
		// settings from their own tables. Exceptions are not caught here and reach the caller once
		// the cursor is closed.
		LoginItem loginItem = null;
		Cursor cursor = null;
		
		try {
			cursor = database.query("userInfo",
					null, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToPosition(0);

				loginItem = new LoginItem();
				loginItem
						.setId(cursor
								.getInt(cursor
										.getColumnIndex("id")));
				loginItem
						.setGuid(cursor.getString(cursor
								.getColumnIndex("guid")));
				loginItem
						.setUsername(cursor.getString(cursor
								.getColumnIndex("username")));
				loginItem
						.setEmail(cursor.getString(cursor
								.getColumnIndex("email")));
				loginItem
						.setComment(cursor.getString(cursor
								.getColumnIndex("comment")));
				loginItem
						.setLastActivityDate(cursor.getString(cursor
								.getColumnIndex("lastActive")));
				loginItem
						.setLastLoginDate(cursor.getString(cursor
								.getColumnIndex("lastLogin")));
				loginItem
						.setFirstName(cursor.getString(cursor
								.getColumnIndex("firstName")));
				loginItem
						.setLastName(cursor.getString(cursor
								.getColumnIndex("lastName")));
				loginItem
						.setVendorId(cursor.getString(cursor
								.getColumnIndex("vendor_id")));
				loginItem
						.setVendorName(cursor.getString(cursor
								.getColumnIndex("vendor_name")));
				loginItem
						.setBadgeNo(cursor.getString(cursor
								.getColumnIndex("BadgeNo")));
				loginItem
						.setDateTimeFormat(cursor.getString(cursor
								.getColumnIndex("datetime_format")));
				loginItem
						.setDateTimeParseFormat(cursor.getString(cursor
								.getColumnIndex("datetime_parse_format")));
				loginItem
						.setLongDateTimeFormat(cursor.getString(cursor
								.getColumnIndex("long_datetime_format")));
				loginItem
						.setInvoiceDateTimeFormat(cursor.getString(cursor
								.getColumnIndex("invoice_datetime_format")));
				loginItem
						.setLPREnabled(cursor.getInt(cursor
								.getColumnIndex("lpr_enabled")) == 1);
				loginItem
						.setTalvarenKey(cursor.getString(cursor
								.getColumnIndex("talvaren_key")));
				loginItem
						.setEnableTicketBook(cursor
								.getInt(cursor
										.getColumnIndex("enable_ticket_book")) == 1);
				// These helpers open their own cursors, so this cursor stays on row 0 and
				// last_login_on_device can still be read after them.
				loginItem
				.setGroups(loadGroups());
				loginItem
				.setInvoiceConfigurations(loadInvoiceConfigurations());
				loginItem.setIntercomItem(loadIntercomItem());
				loginItem.setSecureParkLPRItem(loadSecureParkLPRItem());
				loginItem.setLastLoginEpoch(cursor
						.getLong(cursor
								.getColumnIndex("last_login_on_device")));			
			}
		}finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		}		

		return loginItem;
	}

	/**
	 * Removes the logged-in user and everything saved with the login, including the power
	 * enforcement cache. Lookups, issued violations, audit logs, plate activity, tire chalks,
	 * tickets, signatures and ZPL text stay. The deletes are separate statements with no
	 * transaction around them.
	 */
	public void clearLoginItem() {
		database.delete("userInfo", null, null);
		database.delete("Lots", null, null);
		database.delete("Groups", null, null);
		database.delete("violationTypes",
				null, null);
		database.delete(
				"invoiceConfigurations", null,
				null);
		database.delete(
				"intercom", null,
				null);
		database.delete(
				"secureParkLPR", null,
				null);
		
		database.delete(
				"powerEnforcementCache", null,
				null);
		database.delete(
				"powerEnforcementRequests", null,
				null);
	}

	/**
	 * Clearing first is required because saveGroups and saveInvoiceConfigurations only insert.
	 * Without it, a second login would add a second copy of every group, lot and violation type. A
	 * null item changes nothing.
	 */
	public void saveLoginItem(LoginItem item) {
		if (item == null){ return;}
		clearLoginItem();

		ContentValues cv = new ContentValues();

		cv.put("id", item.getId());
		cv.put("username",
				item.getUsername());
		cv.put("guid",
				item.getGuid());
		// Nothing from the item goes into the password column. It is filled with an empty string.
		cv.put("password", "");
		cv.put("email",
				item.getEmail());
		cv.put("comment",
				item.getComment());
		cv.put("lastActive",
				item.getLastActivityDate());
		cv.put("lastLogin",
				item.getLastLoginDate());
		cv.put("firstName",
				item.getFirstName());
		cv.put("lastName",
				item.getLastName());
		cv.put("vendor_id",
				item.getVendorId());
		cv.put("vendor_name",
				item.getVendorName());
		cv.put("datetime_format",
				item.getDateTimeFormat());
		cv.put("datetime_parse_format",
				item.getDateTimeParseFormat());
		cv.put("long_datetime_format",
				item.getLongDateTimeFormat());
		cv.put("invoice_datetime_format",
				item.getInvoiceDateTimeFormat());
		// Boolean values are stored as 1 or 0, and getLoginItem restores them by comparing with 1.
		cv.put("lpr_enabled",
				item.getLPREnabled());
		cv.put("talvaren_key",
				item.getTalvarenKey());
		cv.put("enable_ticket_book",
				item.getEnableTicketBook());
		cv.put("last_login_on_device",
				item.getLastLoginEpoch());
		cv.put("BadgeNo",
				item.getBadgeno());
		
		database.insert("userInfo", null, cv);

		// Groups with their lots and types are written next, then invoice configurations. The
		// intercom and LPR saves each run in their own transaction and replace their single row.
		saveGroups(item.getGroups());
		saveInvoiceConfigurations(item.getInvoiceConfigurations());
		saveIntercomItem(item.getIntercomItem());
		saveSecureParkLPRItem(item.getSecureParkLPRItem());
	}

	// ---------------------------- REPORTS HELPERS ------------------------------
	public void setViolationsSubmitted(ArrayList<String> guids) {
		ContentValues cv = new ContentValues();
		cv.put("submitted", 1);

		for (int i = 0; i < guids.size(); i++) {
			final String whereClause = "guid"
					+ "=?";
			database.update("issuedViolations",
					cv, whereClause, new String[] { String.valueOf(guids.get(i)) });
		}
	}

	/**
	 * Keeps the intercom table to a single row by deleting before the insert, both in one
	 * transaction. A null item changes nothing. A failure is logged, and the old row survives the
	 * rollback.
	 */
	private synchronized void saveIntercomItem(IntercomItem item) {
		if (item == null){ return;}

		try {
			database.beginTransaction();
			database.delete("intercom", null,
					null);

			ContentValues cv = new ContentValues();
			// Flags are stored as 1 or 0, and loadIntercomItem restores them by comparing with 1.
			cv.put("enabled", item.getEnabled() ? 1 : 0);
			cv.put("secure_mode_enabled", (item.getSecureModeEnabled() ? 1 : 0));
			cv.put("hmac", item.getHMAC());
			cv.put("userdata", item.getUserData());
			database.insert("intercom", null,
					cv);

			database.setTransactionSuccessful();
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns a new default IntercomItem when the table is empty or the read fails, so callers
	 * never get null.
	 */
	private synchronized IntercomItem loadIntercomItem() {
		Cursor cursor = null;
		final IntercomItem result = new IntercomItem();
		try {
			cursor = database.query("intercom",
					null, null, null, null, null, null);

			if (cursor != null && cursor.getCount() > 0
					&& cursor.moveToPosition(0)) {				
				result.setEnabled(cursor.getInt(cursor
						.getColumnIndex("enabled")) == 1);
				result.setSecureModeEnabled(cursor
						.getInt(cursor
								.getColumnIndex("secure_mode_enabled")) == 1);
				result.setHMAC(cursor.getString(cursor
							.getColumnIndex("hmac")));
				result.setUserData(cursor.getString(cursor
						.getColumnIndex("userdata")));				
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Same single-row replace as saveIntercomItem, for the LPR server settings.
	 */
	private synchronized void saveSecureParkLPRItem(SecureParkLPRItem item) {
		if (item == null){ return;}

		try {
			database.beginTransaction();
			database.delete("secureParkLPR", null,
					null);

			ContentValues cv = new ContentValues();
			cv.put("enabled", item.getEnabled() ? 1 : 0);
			cv.put("server_url", item.getServerURL());
			cv.put("token", item.getToken());
			database.insert("secureParkLPR", null,
					cv);

			database.setTransactionSuccessful();
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Like loadIntercomItem, it returns a default SecureParkLPRItem instead of null when there is
	 * no row.
	 */
	private synchronized SecureParkLPRItem loadSecureParkLPRItem() {
		Cursor cursor = null;
		final SecureParkLPRItem result = new SecureParkLPRItem();
		try {
			cursor = database.query(
					"secureParkLPR", null, null,
					null, null, null, null);

			if (cursor != null && cursor.getCount() > 0
					&& cursor.moveToPosition(0)) {				
				result.setEnabled(cursor.getInt(cursor
						.getColumnIndex("enabled")) == 1);
				result.setServerURL(cursor.getString(cursor
							.getColumnIndex("server_url")));
				result.setToken(cursor.getString(cursor
						.getColumnIndex("token")));				
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}
	
	/**
	 * Adds one cache row for pei under the newest request for its location. If that location has
	 * no request yet, one is created first, marked not restricted. A null pei changes nothing.
	 */
	public synchronized void updatePowerEnforcementItemsWithTireChalk(PowerEnforcementItem pei) {
		
		if (pei == null) {
			return;
		}
		
		// "created DESC" with limit "1" picks the newest request, because the created values are
		// text in the same ISO layout and sort in time order.
		Cursor c = database.query(
				"powerEnforcementRequests", null, "lotID"+"=?",
				new String[] { Integer.toString(pei.getLocation()) }, null, null, "created"+" DESC", "1");
		
		long requestID = 0;
		if (c.getCount() == 0) {
			ContentValues vals = new ContentValues();
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Date currTime = calendar.getTime();
			String nowISO = SecureParkApplication
					.getISODateTimeFormat().format(currTime);
			
			vals.put("lotID", pei.getLocation());
			vals.put("isRestricted", false);
			vals.put("created", nowISO);
			// insert returns the new row's id, which becomes the parent key for the cache row
			// below.
			requestID = database.insert("powerEnforcementRequests", null, vals);
		}
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			// An existing request is reused, so repeated calls add more rows under the same
			// request instead of starting a new one.
			requestID = c.getInt(c.getColumnIndex("id"));
		}
		
		if (requestID != 0) {			
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Date currTime = calendar.getTime();
			String nowISO = SecureParkApplication
					.getISODateTimeFormat().format(currTime);			
			ContentValues vals = new ContentValues();
			vals.put("requestID", requestID);
			vals.put("plateNumber", pei.getPlateNumber());
			vals.put("expiryDate", pei.getExpiryDate());
			vals.put("make", pei.getMake());
			vals.put("color", pei.getColor());
			vals.put("stallNumber", pei.getStallNumber());
			vals.put("source", pei.getSource());
			vals.put("hangtag", pei.getHangtag());
			vals.put("created", nowISO);
			vals.put("reference", pei.getReference());
			vals.put("expiryDateEpoch", pei.getExpiryDateEpoch());
			vals.put("sourceId", pei.getSourceID());			
			database.insert("powerEnforcementCache", null, vals);
		}		
	}
	
	/**
	 * Replaces the whole cache, for every location, with one new request tagged with the first
	 * item's location. Every item is stored under that request whatever its own location. An empty
	 * list returns before anything is deleted, and a null list throws.
	 */
	public synchronized void savePowerEnforcementItems(ArrayList<PowerEnforcementItem> items, Boolean isRestricted) {
		
		if (items.size() <= 0) {
			return;
		}
		
		try {
			// A failure while clearing is only logged, and the new request is still inserted after
			// it.
			database.delete("powerEnforcementCache", null, null);
			database.delete("powerEnforcementRequests", null, null);
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
		}		
		
		ContentValues vals = new ContentValues();
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Date currTime = calendar.getTime();
		String nowISO = SecureParkApplication
				.getISODateTimeFormat().format(currTime);
		
		vals.put("lotID", items.get(0).getLocation());
		// Read back by getIsRestricted, which compares the stored value with 1.
		vals.put("isRestricted", isRestricted);
		vals.put("created", nowISO);
		// All rows in this batch share this id and the same nowISO created time.
		long requestID = database.insert("powerEnforcementRequests", null, vals);
		
		for (PowerEnforcementItem pei : items) {
			ContentValues peivals = new ContentValues();
			peivals.put("requestID", requestID);
			peivals.put("plateNumber", pei.getPlateNumber());
			peivals.put("expiryDate", pei.getExpiryDate());
			peivals.put("make", pei.getMake());
			peivals.put("color", pei.getColor());
			peivals.put("stallNumber", pei.getStallNumber());
			peivals.put("source", pei.getSource());
			peivals.put("hangtag", pei.getHangtag());
			peivals.put("created", nowISO);
			peivals.put("reference", pei.getReference());
			peivals.put("expiryDateEpoch", pei.getExpiryDateEpoch());
			peivals.put("sourceId", pei.getSourceID());
			
			database.insert("powerEnforcementCache", null, peivals);
		}
	}
	
	/**
	 * Reports the restricted flag of the newest request for the location, and false when that
	 * location has no request.
	 */
	public Boolean getIsRestricted(int locationID) {
		Boolean result = false;
		
		Cursor c = database.query(
				"powerEnforcementRequests", null, "lotID"+"=?",
				new String[] { Integer.toString(locationID) }, null, null, "created"+" DESC", "1");
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			result = c.getInt(c.getColumnIndex("isRestricted")) == 1 ? true : false;
		}
		
		c.close();
		return result;
	}
	
	/**
	 * Returns the rows of only the newest request for the location. Older requests are ignored,
	 * and a requestID still at 0 means none was found. The calendar holds the current time once,
	 * so every expiry is compared against the same moment.
	 */
	public ArrayList<PowerEnforcementItem> getCachedPowerEnforcementItems(int locationID, boolean excludeExpired) {
		ArrayList<PowerEnforcementItem> result = new ArrayList<PowerEnforcementItem>();
		Calendar calendar = Calendar.getInstance();
		int requestID = 0;
		Cursor c = database.query(
				"powerEnforcementRequests", null, "lotID"+"=?",
				new String[] { Integer.toString(locationID) }, null, null, "created"+" DESC", "1");
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			requestID = c.getInt(c.getColumnIndex("id"));
		}		
		
		if (requestID != 0) {
			c = database.query("powerEnforcementCache", null, 
					"requestID"+"=?",
					new String[] { Integer.toString(requestID) }, null, null, null);
		
			if (c.moveToFirst()) {
				do {
					PowerEnforcementItem item = new PowerEnforcementItem();
					item.setRequestId(c.getInt(c.getColumnIndex("requestID")));
					item.setPlateNumber(c.getString(c.getColumnIndex("plateNumber")));
					item.setExpiryDate(c.getString(c.getColumnIndex("expiryDate")));
					item.setMake(c.getString(c.getColumnIndex("make")));
					item.setColor(c.getString(c.getColumnIndex("color")));
					item.setStallNumber(c.getString(c.getColumnIndex("stallNumber")));
					item.setSource(c.getString(c.getColumnIndex("source")));
					item.setHangtag(c.getString(c.getColumnIndex("hangtag")));
					item.setCreated(c.getString(c.getColumnIndex("created")));
					item.setReference(c.getString(c.getColumnIndex("reference")));
					item.setExpiryDateEpoch(c.getLong(c.getColumnIndex("expiryDateEpoch")));
					item.setSourceID(c.getInt(c.getColumnIndex("sourceId")));
					
					// With excludeExpired, an item with an empty expiry is kept. Otherwise its
					// expiry text is parsed by Utils.formatStringDate and the item is kept only if
					// that moment is after now: an expiry of tomorrow stays, one of yesterday is
					// dropped.
					if (excludeExpired) {
						Calendar expiry = Calendar.getInstance();
						if (item.getExpiryDate().isEmpty()) {
							result.add(item);
						} else {
							expiry.setTime(Utils.formatStringDate(item.getExpiryDate()));
							if (expiry.after(calendar)) {					
								result.add(item);
							}
						}
					} else {
						result.add(item);
					}
				} while (c.moveToNext());
			}
		}
		
		return result;
	}
	
	/**
	 * Looks in the newest request for the location only, and matches the plate with LIKE, ignoring
	 * ASCII case. The cache rows carry no location, so each returned item gets locationID set
	 * here.
	 */
	public ArrayList<PowerEnforcementItem> getCachedPowerEnforcementItemsByPlateNumber(int locationID, String plateNumber) {
		ArrayList<PowerEnforcementItem> result = new ArrayList<PowerEnforcementItem>();
		int requestID = 0;
		Cursor c = database.query(
				"powerEnforcementRequests", null, "lotID"+"=?",
				new String[] { Integer.toString(locationID) }, null, null, "created"+" DESC", "1");
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			requestID = c.getInt(c.getColumnIndex("id"));
		}		
		
		if (requestID != 0) {
			c = database.query("powerEnforcementCache", null, 
					"requestID"+"=? AND "+ "plateNumber"+" like ?",
					new String[] { Integer.toString(requestID), plateNumber }, null, null, null);
		
			if (c != null && c.moveToFirst()) {
				do {
					PowerEnforcementItem item = new PowerEnforcementItem();
					item.setRequestId(c.getInt(c.getColumnIndex("requestID")));
					item.setPlateNumber(c.getString(c.getColumnIndex("plateNumber")));
					item.setExpiryDate(c.getString(c.getColumnIndex("expiryDate")));
					item.setMake(c.getString(c.getColumnIndex("make")));
					item.setColor(c.getString(c.getColumnIndex("color")));
					item.setStallNumber(c.getString(c.getColumnIndex("stallNumber")));
					item.setSource(c.getString(c.getColumnIndex("source")));
					item.setHangtag(c.getString(c.getColumnIndex("hangtag")));
					item.setCreated(c.getString(c.getColumnIndex("created")));
					item.setReference(c.getString(c.getColumnIndex("reference")));
					item.setExpiryDateEpoch(c.getLong(c.getColumnIndex("expiryDateEpoch")));
					item.setSourceID(c.getInt(c.getColumnIndex("sourceId")));
					item.setLocation(locationID);
					result.add(item);
				} while (c.moveToNext());
			}
		}
		
		return result;
	}
	
	/**
	 * Searches every cached request for an exact, case-sensitive plate match. Location is not set
	 * on these items.
	 */
	public ArrayList<PowerEnforcementItem> getCachedPowerEnforcementItemsByPlateNumberOnly(String plateNumber) {
		ArrayList<PowerEnforcementItem> result = new ArrayList<PowerEnforcementItem>(); 
		
		Cursor c = database.query("powerEnforcementCache", null, 
				"plateNumber"+"=?",
				new String[] { plateNumber }, null, null, null);
	
		if (c != null && c.moveToFirst()) {
			do {
				PowerEnforcementItem item = new PowerEnforcementItem();
				item.setRequestId(c.getInt(c.getColumnIndex("requestID")));
				item.setPlateNumber(c.getString(c.getColumnIndex("plateNumber")));
				item.setExpiryDate(c.getString(c.getColumnIndex("expiryDate")));
				item.setMake(c.getString(c.getColumnIndex("make")));
				item.setColor(c.getString(c.getColumnIndex("color")));
				item.setStallNumber(c.getString(c.getColumnIndex("stallNumber")));
				item.setSource(c.getString(c.getColumnIndex("source")));
				item.setHangtag(c.getString(c.getColumnIndex("hangtag")));
				item.setCreated(c.getString(c.getColumnIndex("created")));
				item.setReference(c.getString(c.getColumnIndex("reference")));
				item.setExpiryDateEpoch(c.getLong(c.getColumnIndex("expiryDateEpoch")));
				item.setSourceID(c.getInt(c.getColumnIndex("sourceId")));				
				result.add(item);
			} while (c.moveToNext());
		}						
		
		return result;
	}
	
	// --------------------------------------------------------------------------------
	// AUDIT LOGS
	// --------------------------------------------------------------------------------
	public void clearAuditLogs() {
		try {
			database.beginTransaction();

			database.delete("auditLog",
					"submitted"
							+ " = 1", null);

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Stamps the log with the logged-in user's guid when there is a login; otherwise it keeps the
	 * item's own userId. A null item is ignored.
	 */
	public void addAuditLog(AuditLogItem item) {
		if (item == null) {
			return;
		}

		if (SecureParkApplication.getLoginItem() != null) {
			item.setUserId(SecureParkApplication.getLoginItem().getGuid());
		}

		final ContentValues cv = new ContentValues();
		cv.put("guid",
				item.getGuid());
		cv.put("userId",
				item.getUserId());
		cv.put("event",
				item.getEvent());
		cv.put("requestDate",
				item.getRequestDate());
		cv.put("requestData",
				item.getRequestData());
		cv.put("responseDate",
				item.getResponseDate());
		cv.put("responseData",
				item.getResponseData());
		cv.put("metaData",
				item.getMetadata());
		cv.put("submitted",
				item.getSubmitted());

		// replace is an insert that first removes any existing row clashing with a table
		// constraint, so storing an existing log again replaces it instead of failing.
		database.replace("auditLog", null, cv);
	}

	// ---------------------------- REPORTS HELPERS ------------------------------
	public void setAuditLogsSubmitted(ArrayList<String> guids) {
		ContentValues cv = new ContentValues();
		cv.put("submitted", 1);

		for (int i = 0; i < guids.size(); i++) {
			final String whereClause = "guid"
					+ "=?";
			database.update("auditLog", cv,
					whereClause, new String[] { String.valueOf(guids.get(i)) });
		}

		clearAuditLogs();
	}

	/**
	 * Sorted by requestDate, newest first. Callers must close the returned cursor.
	 */
	private Cursor auditLogQuery(boolean submitted) {
		return database
				.query("auditLog",
						null,
						"submitted"
								+ "=" + (submitted ? 1 : 0), null, null,
						null, "requestDate" + " desc");
	}
	

	/**
	 * Number of audit logs in the given state, or 0 if the query fails.
	 */
	public int getAuditLogCount(boolean submitted) {
		int result = 0;
		Cursor cursor = null;
		try {			
			cursor = auditLogQuery(submitted);
			if (cursor != null) {
				result = cursor.getCount();
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}

		return result;
	}

	/**
	 * Returns audit logs newest first. On an error, the logs read so far are returned.
	 */
	public ArrayList<AuditLogItem> getAuditLogs(boolean submitted) {
		ArrayList<AuditLogItem> items = new ArrayList<AuditLogItem>();
		Cursor cursor = null;
		try {			
			cursor = auditLogQuery(submitted);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);

					AuditLogItem item = new AuditLogItem();
					loadLogFromCursor(cursor, item);

					items.add(item);
				}
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}

		return items;
	}

	/**
	 * moveToLast on the newest-first cursor picks the oldest pending log, so logs upload in
	 * request order. When none is pending, a new empty item is returned.
	 */
	public AuditLogItem getNextLogToSubmit() {
		AuditLogItem item = new AuditLogItem();
		Cursor cursor = null;
		try {
			cursor = auditLogQuery(false);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToLast()) {
				loadLogFromCursor(cursor, item);
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}

		return item;
	}

	/**
	 * The column names match what addAuditLog writes, so a stored log reads back field for field.
	 */
	private void loadLogFromCursor(Cursor cursor, AuditLogItem item) {
		item.setGuid(cursor.getString(cursor
				.getColumnIndex("guid")));
		item.setUserId(cursor.getString(cursor
				.getColumnIndex("userId")));
		item.setEvent(cursor.getString(cursor
				.getColumnIndex("event")));
		item.setRequestDate(cursor.getLong(cursor
				.getColumnIndex("requestDate")));
		item.setRequestData(cursor.getString(cursor
				.getColumnIndex("requestData")));
		item.setResponseDate(cursor.getLong(cursor
				.getColumnIndex("responseDate")));
		item.setResponseData(cursor.getString(cursor
				.getColumnIndex("responseData")));
		item.setMetadata(cursor.getString(cursor
				.getColumnIndex("metaData")));
		item.setSubmitted(cursor.getInt(cursor
				.getColumnIndex("submitted")));
	}

	/**
	 * Exact guid match. When nothing matches, a new empty AuditLogItem is returned rather than
	 * null.
	 */
	public AuditLogItem getLogByGuid(String guid) {
		AuditLogItem item = new AuditLogItem();
		Cursor cursor = null;
		try {
			cursor = database
					.query("auditLog",
							null,
							"guid"
									+ "=?", new String[] { String.valueOf(guid) }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToPosition(0);
				loadLogFromCursor(cursor, item);
			}
		}  finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		} 

		return item;
	}

	/**
	 * Joins invoiceConfigurations to Lots and returns the prefix of the configuration set for the
	 * lot whose lot_id equals groupid. It returns "" when nothing matches. When the stored prefix
	 * is NULL, getString gives null.
	 */
	public String prefixSelection(int groupid)
	{
		String result = "";
		Cursor cursor = null;
		try {
			final String query = String
					.format("select invoiceConfigurations.prefix from invoiceConfigurations inner join Lots on (invoiceConfigurations.id=Lots.lot_invoice_configuration_id )  where Lots.lot_id = "+groupid);

			cursor = database.rawQuery(query, null);
			
			if (cursor != null && cursor.getCount() > 0) {
				// If several rows match, each overwrites result, so the last row's prefix is
				// returned.
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);				
					result = cursor.getString(cursor
							.getColumnIndex("prefix"));
				}
			}

		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		} 

		return result;
	}
	
	// PlateActivity

	public synchronized void savePlateActivity(PlateActivity item) {
		if (item == null)
			return;
		try {
			database.beginTransaction();

			ContentValues vals = new ContentValues();
			vals.put("guid",
					item.getGuid());
			vals.put("userId",
					item.getUserId());
			vals.put("lotId",
					item.getLotId());
			vals.put("plateNumber",
					item.getPlateNumber());
			vals.put("deviceId",
					item.getDeviceId());
			// Enums are stored as their integer ids, and the loaders turn them back with
			// PlateActivityType.valueOf and ConditionMet.valueOf on those ints.
			vals.put("ActivityType",
					item.getActivityType().getActivityTypeId());
			vals.put("lprConfidenceLevel",
					item.getLPRConfidenceLevel());
			vals.put("conditionMet",
					item.getConditionMet().getCondition());
			// The event time is stored as epoch milliseconds, which loadOldPlateActivities
			// compares against a cutoff.
			vals.put("eventDate",
					item.getEventDate().getTime());
			vals.put("croppedImage",
					item.getCroppedImage());
			vals.put("ContextImage",
					item.getContextImage());
			vals.put("locLat",
					item.getLocLat());
			vals.put("locLong",
					item.getLocLong());
			vals.put("plateActivityRecordId",
					item.getPlateActivityRecordId());
			vals.put("linkedGUID",
					item.getLinkedGUID());
			vals.put("PlateNumberCorrected",
					item.getPlateNumberCorrected());


			database.insert("plateActivity", null,
					vals);
			
			

			database.setTransactionSuccessful();
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns every plate activity with no receivedDate, meaning the server has not yet
	 * acknowledged it. updateWithPlateActivityRecordId sets that column, which takes the row out
	 * of this list.
	 */
	public synchronized ArrayList<PlateActivity> loadPlateActivity() {
		Cursor cursor = null;
		ArrayList<PlateActivity> plateActivityList = new ArrayList<PlateActivity>(); 
		
		try {
			cursor = database.query("plateActivity",
					null, "receivedDate"
							+ " IS NULL ", null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);					
					PlateActivity item = new PlateActivity();
					item.setGuid(cursor.getString(cursor
							.getColumnIndex("guid")));
					item.setUserId(cursor.getString(cursor
							.getColumnIndex("userId")));
					item.setLotId(cursor.getString(cursor
							.getColumnIndex("lotId")));
					item.setPlateNumber(cursor.getString(cursor
							.getColumnIndex("plateNumber")));
					item.setDeviceId(cursor.getString(cursor
							.getColumnIndex("deviceId")));
					item.setActivityType(PlateActivityType.valueOf(cursor.getInt(cursor
							.getColumnIndex("ActivityType"))));
					item.setLPRConfidenceLevel(cursor.getInt(cursor
							.getColumnIndex("lprConfidenceLevel")));
					item.setConditionMet(ConditionMet.valueOf(cursor.getInt(cursor
							.getColumnIndex("conditionMet"))));
					// The stored millisecond value is wrapped back into a Date.
					Date conversionDate = new Date();
					conversionDate.setTime(cursor.getLong(cursor
							.getColumnIndex("eventDate")));
					item.setEventDate(conversionDate);
					item.setCroppedImage(cursor.getString(cursor
							.getColumnIndex("croppedImage")));
					item.setContextImage(cursor.getString(cursor
							.getColumnIndex("ContextImage")));
					item.setLocLat(cursor.getString(cursor
							.getColumnIndex("locLat")));
					item.setLocLong(cursor.getString(cursor
							.getColumnIndex("locLong")));
					item.setLinkedGUID(cursor.getString(cursor
							.getColumnIndex("linkedGUID")));
					item.setPlateActivityRecordId(cursor.getInt(cursor
							.getColumnIndex("plateActivityRecordId")));
					
					item.setPlateNumberCorrected(cursor.getInt(cursor
							.getColumnIndex("PlateNumberCorrected")) == 1);

					plateActivityList.add(item);

				}

			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 

		return plateActivityList;
	}
	
	/**
	 * Returns acknowledged activities whose event is more than a day old. If now is
	 * 1,700,000,000,000 ms, the cutoff is usually 1,699,913,600,000. Across a daylight-saving
	 * change in the calendar's zone, the gap is an hour longer or shorter.
	 */
	public synchronized ArrayList<PlateActivity> loadOldPlateActivities() {
		Cursor cursor = null;
		ArrayList<PlateActivity> plateActivityList = new ArrayList<PlateActivity>(); 
		Calendar cal = SecureParkApplication.getSecureNowCalendar();
		// setTime replaces whatever time getSecureNowCalendar held with the device clock. Only the
		// calendar's other settings, such as its zone, carry over.
		cal.setTime(new Date());
		cal.add(Calendar.DATE, -1);
		Date yesterday = cal.getTime();
		
		try {
			cursor = database.query("plateActivity",
					null, "receivedDate"
							+ " IS NOT NULL AND "+"eventDate" + " < ? ", new String[]{String.valueOf(yesterday.getTime())}, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);					
					PlateActivity item = new PlateActivity();
					item.setGuid(cursor.getString(cursor
							.getColumnIndex("guid")));
					item.setUserId(cursor.getString(cursor
							.getColumnIndex("userId")));
					item.setLotId(cursor.getString(cursor
							.getColumnIndex("lotId")));
					item.setPlateNumber(cursor.getString(cursor
							.getColumnIndex("plateNumber")));
					item.setDeviceId(cursor.getString(cursor
							.getColumnIndex("deviceId")));
					item.setActivityType(PlateActivityType.valueOf(cursor.getInt(cursor
							.getColumnIndex("ActivityType"))));
					item.setLPRConfidenceLevel(cursor.getInt(cursor
							.getColumnIndex("lprConfidenceLevel")));
					item.setConditionMet(ConditionMet.valueOf(cursor.getInt(cursor
							.getColumnIndex("conditionMet"))));
					Date conversionDate = new Date();
					conversionDate.setTime(cursor.getLong(cursor
							.getColumnIndex("eventDate")));
					item.setEventDate(conversionDate);
					item.setCroppedImage(cursor.getString(cursor
							.getColumnIndex("croppedImage")));
					item.setContextImage(cursor.getString(cursor
							.getColumnIndex("ContextImage")));
					item.setLocLat(cursor.getString(cursor
							.getColumnIndex("locLat")));
					item.setLocLong(cursor.getString(cursor
							.getColumnIndex("locLong")));
					item.setLinkedGUID(cursor.getString(cursor
							.getColumnIndex("linkedGUID")));
					item.setPlateActivityRecordId(cursor.getInt(cursor
							.getColumnIndex("plateActivityRecordId")));
					item.setPlateNumberCorrected(cursor.getInt(cursor
							.getColumnIndex("PlateNumberCorrected"))==1);
					plateActivityList.add(item);

				}

			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 

		return plateActivityList;
	}

	
	/**
	 * Finds one activity by guid with LIKE, so case is ignored. When several match, the last row
	 * wins. When none match, a new empty PlateActivity is returned.
	 */
	public synchronized PlateActivity loadPlateActivity(String plateActivityGuid) {
		Cursor cursor = null;
		final PlateActivity item = new PlateActivity();
		try {
			cursor = database.query("plateActivity",
					null, "guid"
							+ " LIKE ?", new String[] { String.valueOf(plateActivityGuid) }, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					 
					item.setGuid(cursor.getString(cursor
							.getColumnIndex("guid")));
					item.setUserId(cursor.getString(cursor
							.getColumnIndex("userId")));
					item.setLotId(cursor.getString(cursor
							.getColumnIndex("lotId")));
					item.setPlateNumber(cursor.getString(cursor
							.getColumnIndex("plateNumber")));
					item.setDeviceId(cursor.getString(cursor
							.getColumnIndex("deviceId")));
					item.setActivityType(PlateActivityType.valueOf(cursor.getInt(cursor
							.getColumnIndex("ActivityType"))));
					item.setLPRConfidenceLevel(cursor.getInt(cursor
							.getColumnIndex("lprConfidenceLevel")));
					item.setConditionMet(ConditionMet.valueOf(cursor.getInt(cursor
							.getColumnIndex("conditionMet"))));
					Date conversionDate = new Date();
					conversionDate.setTime(cursor.getLong(cursor
							.getColumnIndex("eventDate")));
					item.setEventDate(conversionDate);
					item.setCroppedImage(cursor.getString(cursor
							.getColumnIndex("croppedImage")));
					item.setContextImage(cursor.getString(cursor
							.getColumnIndex("ContextImage")));
					item.setLocLat(cursor.getString(cursor
							.getColumnIndex("locLat")));
					item.setLocLong(cursor.getString(cursor
							.getColumnIndex("locLong")));
					item.setLinkedGUID(cursor.getString(cursor
							.getColumnIndex("linkedGUID")));
					item.setPlateActivityRecordId(cursor.getInt(cursor
							.getColumnIndex("plateActivityRecordId")));
					
					item.setPlateNumberCorrected(cursor.getInt(cursor
							.getColumnIndex("PlateNumberCorrected")) == 1);


				}
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 
		return item;
	}
	
	/**
	 * Returns the most recent activity for the plate. LIKE ignores ASCII case, and "eventDate
	 * DESC" with limit "1" keeps only the newest row. With no match, a new empty item is returned.
	 */
	public synchronized PlateActivity loadLatestPlateActivityByPlate(String plateNumber) {
		Cursor cursor = null;
		final PlateActivity item = new PlateActivity();
		try {
			cursor = database.query("plateActivity",
					null, "plateNumber"
							+ " LIKE ?", new String[] { String.valueOf(plateNumber) }, null,
					null, "eventDate"+" DESC", "1");
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					 
					item.setGuid(cursor.getString(cursor
							.getColumnIndex("guid")));
					item.setUserId(cursor.getString(cursor
							.getColumnIndex("userId")));
					item.setLotId(cursor.getString(cursor
							.getColumnIndex("lotId")));
					item.setPlateNumber(cursor.getString(cursor
							.getColumnIndex("plateNumber")));
					item.setDeviceId(cursor.getString(cursor
							.getColumnIndex("deviceId")));
					item.setActivityType(PlateActivityType.valueOf(cursor.getInt(cursor
							.getColumnIndex("ActivityType"))));
					item.setLPRConfidenceLevel(cursor.getInt(cursor
							.getColumnIndex("lprConfidenceLevel")));
					item.setConditionMet(ConditionMet.valueOf(cursor.getInt(cursor
							.getColumnIndex("conditionMet"))));
					Date conversionDate = new Date();
					conversionDate.setTime(cursor.getLong(cursor
							.getColumnIndex("eventDate")));
					item.setEventDate(conversionDate);
					item.setCroppedImage(cursor.getString(cursor
							.getColumnIndex("croppedImage")));
					item.setContextImage(cursor.getString(cursor
							.getColumnIndex("ContextImage")));
					item.setLocLat(cursor.getString(cursor
							.getColumnIndex("locLat")));
					item.setLocLong(cursor.getString(cursor
							.getColumnIndex("locLong")));
					item.setLinkedGUID(cursor.getString(cursor
							.getColumnIndex("linkedGUID")));
					item.setPlateActivityRecordId(cursor.getInt(cursor
							.getColumnIndex("plateActivityRecordId")));
					item.setPlateNumberCorrected(cursor.getInt(cursor
							.getColumnIndex("PlateNumberCorrected")) == 1);


				}
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 
		return item;
	}
	
	/**
	 * Deletes by guid with LIKE, so case is ignored and % or _ in the argument act as wildcards.
	 * Errors are logged and not rethrown.
	 */
	public void deletePlateActivity(String guid) {

		try {

			final String whereClause = "guid"
					+ " LIKE ?";
			database.delete("plateActivity",
					whereClause, new String[] { String.valueOf(guid) });

		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {

		}

	}
	
	/**
	 * Records the server's record id and stamps receivedDate with Utils.nowTicks(), which removes
	 * the row from loadPlateActivity. Both image columns are set to empty strings. Errors are only
	 * printed, not sent to Crashlytics.
	 */
	public void updateWithPlateActivityRecordId(String guid, int recordId) {		

		try {

			ContentValues contentValues = new ContentValues();

			contentValues
					.put("plateActivityRecordId",
							recordId);
			contentValues.put("receivedDate",
							Utils.nowTicks());
			contentValues
					.put("ContextImage",
							"");
			contentValues
			.put("croppedImage",
							"");

			database.update(
					"plateActivity",
					contentValues,
					"guid"
							+ " = ?", new String[] { guid });

		} catch (Exception ex) {

			ex.printStackTrace();
		} finally {

		}

	}
		
	// TireChalk functions
	
	public synchronized void saveTireChalk(TireChalk item) {
		if (item == null){ return;}
		try {
			database.beginTransaction();
			
			ContentValues vals = new ContentValues();
			vals.put("guid", item.getGuid());
			vals.put("userID", item.getUserId());
			vals.put("lotID", item.getLotId());
			vals.put("plateNumber", item.getPlateNumber());
			vals.put("deviceId", item.getDeviceId());
			vals.put("eventDate", item.getEventDate());
			vals.put("croppedImage", item.getCroppedImage());
			vals.put("contextImage", item.getContextImage());
			vals.put("locLat", item.getLocLat());
			vals.put("locLong", item.getLocLong());
			vals.put("tireChalkSent", item.isSent());
			vals.put("tireChalkExpiry", item.getExpiryDate());

			database.insert("tireChalk", null,
					vals);
			
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Returns chalks whose tireChalkSent equals 1 when submitted is true, or 0 when it is false,
	 * in the order SQLite returns them.
	 */
	public synchronized ArrayList<TireChalk> loadTireChalk(boolean submitted) {
		Cursor cursor = null;
		ArrayList<TireChalk> tireChalkList = new ArrayList<TireChalk>(); 
		
		
		try {
			cursor = database.query("tireChalk",
					null, "tireChalkSent"
							+ "=" + (submitted ? 1 : 0) , null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);					
					TireChalk item = new TireChalk();
					item.setGuid(cursor.getString(cursor
							.getColumnIndex("guid")));
					item.setUserId(cursor.getString(cursor
							.getColumnIndex("userID")));
					item.setLotId(cursor.getString(cursor
							.getColumnIndex("lotID")));
					item.setPlateNumber(cursor.getString(cursor
							.getColumnIndex("plateNumber")));
					item.setDeviceId(cursor.getString(cursor
							.getColumnIndex("deviceId")));
					item.setEventDate(cursor.getLong(cursor
							.getColumnIndex("eventDate")));
					item.setCroppedImage(cursor.getString(cursor
							.getColumnIndex("croppedImage")));
					item.setContextImage(cursor.getString(cursor
							.getColumnIndex("contextImage")));
					item.setLocLat(cursor.getString(cursor
							.getColumnIndex("locLat")));
					item.setLocLong(cursor.getString(cursor
							.getColumnIndex("locLong")));
					item.setExpiryDate(cursor.getLong(cursor
							.getColumnIndex("tireChalkExpiry")));
			
					
					tireChalkList.add(item);
					
				}
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 
		
		return tireChalkList;
	}
	
	/**
	 * Returns the lot's chalks whose plate matches with LIKE and whose eventDate is not earlier
	 * than reset, the start of the active window.
	 */
	public synchronized ArrayList<TireChalk> loadActiveTireChalkList(String plateNumber, int locationId, long reset){
		Cursor cursor = null;
		ArrayList<TireChalk> tireChalkList = new ArrayList<TireChalk>(); 
		
		try {
			// The lot id is put straight into the filter, while plate and reset are bound as
			// arguments. With reset at 1,700,000,000,000, only chalks at or after that millisecond
			// are returned.
			cursor = database.query("tireChalk",
					null, "lotID" +"=" 
							+ locationId + " AND " + "plateNumber"
							+ " LIKE ? AND "
													+ "eventDate"
													+ " >= ? ", new String[]{String.valueOf(plateNumber), String.valueOf(reset)}, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);	
					
					TireChalk item = new TireChalk();
					item.setGuid(cursor.getString(cursor
							.getColumnIndex("guid")));
					item.setUserId(cursor.getString(cursor
							.getColumnIndex("userID")));
					item.setLotId(cursor.getString(cursor
							.getColumnIndex("lotID")));
					item.setPlateNumber(cursor.getString(cursor
							.getColumnIndex("plateNumber")));
					item.setDeviceId(cursor.getString(cursor
							.getColumnIndex("deviceId")));
					item.setEventDate(cursor.getLong(cursor
							.getColumnIndex("eventDate")));
					item.setCroppedImage(cursor.getString(cursor
							.getColumnIndex("croppedImage")));
					item.setContextImage(cursor.getString(cursor
							.getColumnIndex("contextImage")));
					item.setLocLat(cursor.getString(cursor
							.getColumnIndex("locLat")));
					item.setLocLong(cursor.getString(cursor
							.getColumnIndex("locLong")));
					item.setExpiryDate(cursor.getLong(cursor
							.getColumnIndex("tireChalkExpiry")));
			
					
					tireChalkList.add(item);
					
				}
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 
		
		
		return tireChalkList;
	}
	
	/**
	 * Returns every chalk for the plate at the lot, whatever its age, newest first. The plate
	 * match uses LIKE and ignores ASCII case.
	 */
	public synchronized ArrayList<TireChalk> loadTireChalkList(String plateNumber, int locationid){
		Cursor cursor = null;
		ArrayList<TireChalk> tireChalkList = new ArrayList<TireChalk>(); 
		
		try {
			cursor = database.query("tireChalk",
					null, "lotID" +"=" 
							+ locationid + " AND " + "plateNumber"
							+ " LIKE ? "
													, new String[] { String.valueOf(plateNumber) }, null,
					null, "eventDate"+" desc");
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);	
					
					TireChalk item = new TireChalk();
					item.setGuid(cursor.getString(cursor
							.getColumnIndex("guid")));
					item.setUserId(cursor.getString(cursor
							.getColumnIndex("userID")));
					item.setLotId(cursor.getString(cursor
							.getColumnIndex("lotID")));
					item.setPlateNumber(cursor.getString(cursor
							.getColumnIndex("plateNumber")));
					item.setDeviceId(cursor.getString(cursor
							.getColumnIndex("deviceId")));
					item.setEventDate(cursor.getLong(cursor
							.getColumnIndex("eventDate")));
					item.setCroppedImage(cursor.getString(cursor
							.getColumnIndex("croppedImage")));
					item.setContextImage(cursor.getString(cursor
							.getColumnIndex("contextImage")));
					item.setLocLat(cursor.getString(cursor
							.getColumnIndex("locLat")));
					item.setLocLong(cursor.getString(cursor
							.getColumnIndex("locLong")));
					item.setExpiryDate(cursor.getLong(cursor
							.getColumnIndex("tireChalkExpiry")));
			
					tireChalkList.add(item);
					
				}
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 
		
		
		return tireChalkList;
	}
	
	/**
	 * Loads one chalk by guid with LIKE. The last matching row wins, and an unmatched guid gives a
	 * new empty TireChalk.
	 */
	public synchronized TireChalk loadTireChalk(String tireChalkGuid) {
		Cursor cursor = null;
		final TireChalk item = new TireChalk();
		try {
			cursor = database.query("tireChalk",
					null, "guid"
							+ " LIKE ?", new String[] { String.valueOf(tireChalkGuid) }, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					
					item.setGuid(cursor.getString(cursor.getColumnIndex("guid")));
					item.setUserId(cursor.getString(cursor.getColumnIndex("userID")));
					item.setLotId(cursor.getString(cursor.getColumnIndex("lotID")));
					item.setPlateNumber(cursor.getString(cursor.getColumnIndex("plateNumber")));
					item.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
					item.setEventDate(cursor.getLong(cursor.getColumnIndex("eventDate")));
					item.setCroppedImage(cursor.getString(cursor.getColumnIndex("croppedImage")));
					item.setContextImage(cursor.getString(cursor.getColumnIndex("contextImage")));
					item.setLocLat(cursor.getString(cursor.getColumnIndex("locLat")));
					item.setLocLong(cursor.getString(cursor.getColumnIndex("locLong")));
					item.setExpiryDate(cursor.getLong(cursor.getColumnIndex("tireChalkExpiry")));
				}
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 
		
		return item;
	}
	
	/**
	 * Considers only chalks for the plate at the lot whose eventDate is later than this moment one
	 * day ago. The query has no ORDER BY, so when several match, which one ends up in item depends
	 * on the order SQLite returns them. No match gives an empty TireChalk.
	 */
	public synchronized TireChalk getTireChalk(String plate, int locationId) {
		Cursor cursor = null;
		final TireChalk item = new TireChalk();
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DATE, -1);
		Date yesterday = c.getTime();

		try {
			cursor = database.query("tireChalk",
					null, "lotID" +"=" + locationId + " AND "+ "plateNumber"
							+ " LIKE ?  AND "
							+ "eventDate"+ " > ? ", new String[]{String.valueOf(plate), String.valueOf(yesterday.getTime())}, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					
					item.setGuid(cursor.getString(cursor.getColumnIndex("guid")));
					item.setUserId(cursor.getString(cursor.getColumnIndex("userID")));
					item.setLotId(cursor.getString(cursor.getColumnIndex("lotID")));
					item.setPlateNumber(cursor.getString(cursor.getColumnIndex("plateNumber")));
					item.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
					item.setEventDate(cursor.getLong(cursor.getColumnIndex("eventDate")));
					item.setCroppedImage(cursor.getString(cursor.getColumnIndex("croppedImage")));
					item.setContextImage(cursor.getString(cursor.getColumnIndex("contextImage")));
					item.setLocLat(cursor.getString(cursor.getColumnIndex("locLat")));
					item.setLocLong(cursor.getString(cursor.getColumnIndex("locLong")));
					item.setExpiryDate(cursor.getLong(cursor.getColumnIndex("tireChalkExpiry")));
				}
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 
		
		return item;
	}
	
	/**
	 * Sorting by eventDate ascending and taking the first row gives the earliest chalk inside the
	 * last-day window for that plate and lot. No match gives a new empty TireChalk.
	 */
	public synchronized TireChalk getLatestTireChalk(String plate, int locationId) {
		Cursor cursor = null;
		final TireChalk item = new TireChalk();
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DATE, -1);
		Date yesterday = c.getTime();

		try {
			cursor = database.query("tireChalk",
					null, "lotID" +"=" + locationId + " AND "+ "plateNumber"
							+ " LIKE ?  AND "
							+ "eventDate"+ " > ? ", new String[]{String.valueOf(plate), String.valueOf(yesterday.getTime())}, null,
					null, "eventDate");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
					
					item.setGuid(cursor.getString(cursor.getColumnIndex("guid")));
					item.setUserId(cursor.getString(cursor.getColumnIndex("userID")));
					item.setLotId(cursor.getString(cursor.getColumnIndex("lotID")));
					item.setPlateNumber(cursor.getString(cursor.getColumnIndex("plateNumber")));
					item.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
					item.setEventDate(cursor.getLong(cursor.getColumnIndex("eventDate")));
					item.setCroppedImage(cursor.getString(cursor.getColumnIndex("croppedImage")));
					item.setContextImage(cursor.getString(cursor.getColumnIndex("contextImage")));
					item.setLocLat(cursor.getString(cursor.getColumnIndex("locLat")));
					item.setLocLong(cursor.getString(cursor.getColumnIndex("locLong")));
					item.setExpiryDate(cursor.getLong(cursor.getColumnIndex("tireChalkExpiry")));
				}
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().log(ex.getMessage());
				ex.printStackTrace();
			} finally{
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
					cursor = null;	
				}
			} 
		
		return item;
	}
	
	/**
	 * Deletes by guid with LIKE, and logs errors without rethrowing.
	 */
	public void deleteTireChalk(String guid) {

		try {

			final String whereClause = "guid"
					+ " LIKE ?";
			database.delete("tireChalk",
					whereClause, new String[] { String.valueOf(guid) });

		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {

		}

	}
	
	/**
	 * Deletes every chalk whose tireChalkExpiry is more than a day in the past, whatever its
	 * eventDate. If now is T ms, rows with expiry below T minus one calendar day go.
	 */
	public void deleteTireChalk24HoursOld() {

		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);

		try {
			final String whereClause = "tireChalkExpiry"
					+ " < '" + c.getTimeInMillis() + "'";
			database.delete("tireChalk",
					whereClause, null);

		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {

		}

	}
	
	/**
	 * Sets tireChalkSent to 1 for the exact guid, so the chalk moves from the unsent list to the
	 * sent list.
	 */
	public void markTireChalkSent(String guid) {
        try  {
           ContentValues cv = new ContentValues();
           cv.put("tireChalkSent", 1);
           database.update("tireChalk", cv, "guid" +
                     " = ?", new String[]{ String.valueOf(guid)});
        }catch (Exception ex){
        	FirebaseCrashlytics.getInstance().log(ex.getMessage());
        	ex.printStackTrace();
		} 

  }
	
	
	/**
	 * Shared filter for getTireChalkCount. Callers must close the cursor.
	 */
	private Cursor savedTyreChalkQuery(boolean submitted) {
		return database.query("tireChalk",
				null, "tireChalkSent" + "=" + (submitted ? 1 : 0), null, null,null, null);
	}
	
	/**
	 * Number of chalks in the given sent state, or 0 if the query fails.
	 */
	public int getTireChalkCount(boolean submitted) {
		int result = 0;
		Cursor cursor = null;
		try {			
			cursor = savedTyreChalkQuery(submitted);
			if (cursor != null) {
				result = cursor.getCount();
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		} 
		
		return result;
	}
	
	// Tickets functions
	public synchronized void saveTickets(TicketBook item) {
		if (item.getEndNumber() <= item.getStartNumber()){return;}
		
		int i;
		for (i=item.getStartNumber(); i<=item.getEndNumber(); i++)
		{
		try {
				// Each number gets its own transaction, so a failure on one number is logged and
				// the loop goes on with the next.
				database.beginTransaction();
				
				ContentValues vals = new ContentValues();
				vals.put("ticketBookID", item.getTickeBookId());
				vals.put("vendorID", item.getVendorId());
				vals.put("ticketNumber", i);
				vals.put("dateIssued", item.getDateIssued().getTime());
				// New tickets start unused with dateUsed 0. markTicketUsed later sets both values.
				vals.put("dateUsed", 0);
				vals.put("used", 0);
				vals.put("deviceID", item.getDeviceId());
				vals.put("invoiceConfigurationID", item.getInvoiceConfigurationId());
				vals.put("userID", item.getUserId());
				vals.put("prefix", item.getPrefix());
				
				database.insert("ticketBook", null,
						vals);
				
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().log(ex.getMessage());
				ex.printStackTrace();
			} finally {
				database.endTransaction();
			}
		}
	}
	
	/**
	 * Returns the lowest unused ticket number for the invoice configuration, or null when none is
	 * left or the query fails. The return inside try still runs finally, so the cursor is closed.
	 */
	public synchronized TicketBookTicket getNextTicket(int invoiceConfigurationID) {
		Cursor cursor = null;
		
		try {
			cursor = database.query("ticketBook",
					null, "used"
							+ "  = 0 AND " + "invoiceConfigurationID" + " = ? ", new String[] { String.valueOf(invoiceConfigurationID) }, null,
					null, "ticketNumber", "1");
			if (cursor != null && cursor.getCount() > 0) {
				TicketBookTicket ticket = new TicketBookTicket();
				
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					
					ticket.setTicketId(cursor.getInt(cursor.getColumnIndex("ticketBookID")));
					ticket.setVendorId(cursor.getInt(cursor.getColumnIndex("vendorID")));
					ticket.setTicketNummber(cursor.getInt(cursor.getColumnIndex("ticketNumber")));
					ticket.setDateIssued(new Date(cursor.getLong(cursor.getColumnIndex("dateIssued"))));
					ticket.setDateUsed(new Date(cursor.getLong(cursor.getColumnIndex("dateUsed"))));
					ticket.setUsed((cursor.getInt(cursor.getColumnIndex("used"))) == 1);
					ticket.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceID")));
					ticket.setInvoiceConfigurationId(cursor.getInt(cursor.getColumnIndex("invoiceConfigurationID")));
					ticket.setPrefix(cursor.getString(cursor.getColumnIndex("prefix")));
					
				}
				return ticket;
			}
		} 
		catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 
		
		return null;
	}
	
	/**
	 * Marks every row with this ticket number and configuration as used, stamped with the current
	 * time. The match ignores ticketBookID. Exceptions are dropped without logging.
	 */
	public void markTicketUsed(TicketBookTicket ticket) {
        try  {
           ContentValues cv = new ContentValues();
           cv.put("dateUsed", new Date().getTime());
           cv.put("used", 1);
        database.update("ticketBook", cv, "ticketNumber" +
                     " = ? AND "+"invoiceConfigurationID"+ " = ? ", new String[]{ String.valueOf(ticket.getTicketNummber()), String.valueOf(ticket.getInvoiceConfigurationId())});
        } catch(Exception e) {
        } finally {
        }
	}
	
	/**
	 * Returns how many unused numbers remain for the configuration, or -1 when the query fails, so
	 * -1 means unknown rather than empty.
	 */
	public int getTicketBookUnusedNumberCount(int invoiceConfigurationID) {
		int result = -1;
		Cursor cursor = null;
		try{

		cursor = database.query("ticketBook",
				null, "used"
						+ "  = 0 AND " + "invoiceConfigurationID" + " = ? ", new String[] { String.valueOf(invoiceConfigurationID) }, null,
				null, "ticketNumber");
		
		result = cursor.getCount();

		} catch(Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 

		return result;

	}
	
	// Users Signature functions
	
	public synchronized void saveSignature(UserSignature item) {
			try {
				database.beginTransaction();
				
				ContentValues vals = new ContentValues();
				vals.put("signatureID", item.getId());
				vals.put("RefId", item.getRefId());
				vals.put("UserID", item.getUserId());
				vals.put("PatrollerID", item.getPatrollerId());
				vals.put("SignatureImage", item.getSignatureImage());
				vals.put("DBFileName", item.getDBFileName());
				
				database.insert("signature", null, vals);
				
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().log(ex.getMessage());
				ex.printStackTrace();
			} finally {
				database.endTransaction();
			}
	}
	
	/**
	 * Returns the last matching signature for the user, or null when there is none or the read
	 * fails. The stored signatureID is not read back; every result is built with id 0.
	 */
	public synchronized UserSignature getSignature(String userId) {
		Cursor cursor = null;
		UserSignature signature = null;
		
		try {
			cursor = database.query("signature",
					null, "UserID"
							+ " = ? ", new String[] { String.valueOf(userId) }, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {			        
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					
					signature = new UserSignature(
						0,
						cursor.getString(cursor.getColumnIndex("RefId")),
						cursor.getString(cursor.getColumnIndex("UserID")),
						cursor.getString(cursor.getColumnIndex("PatrollerID")),
						cursor.getString(cursor.getColumnIndex("SignatureImage")),
						cursor.getString(cursor.getColumnIndex("DBFileName")));
				}
				return signature;
			}
		} 
		catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 
		
		return signature;
	}
	
	/**
	 * Removes every signature stored for the user in one transaction. Unlike most delete methods
	 * here, errors reach the caller.
	 */
	public synchronized void deleteSignature(String userId) {
		try {
            database.beginTransaction();
			database.delete("signature",
					"UserID" + " = ? ", new String[] { String.valueOf(userId) });
            database.setTransactionSuccessful();
		}finally {
            database.endTransaction();
        } 
	}
	
	/**
	 * Replaces a user's signature by deleting any existing one and saving the new one. The three
	 * calls each take the lock separately, so another thread can run between them.
	 */
	public void updateSignature(UserSignature signature) {
		
		UserSignature existing = getSignature(signature.getUserId());
		
		if (existing != null) {
			deleteSignature(signature.getUserId());
		}
		
		saveSignature(signature);
	}
	
	// ZPL custom printing
	
	public synchronized void saveZPL(ZPLText item) {
		if (item == null){ return;}
		try {
			database.beginTransaction();
			
			ContentValues vals = new ContentValues();
			vals.put("patrollerID", item.getPatrollerId());
			vals.put("zplText", item.getZplText());
			
			database.insert("zplFile", null, vals);
			
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Returns the last stored template for the patroller, or null when there is none, so after
	 * repeated saveZPL calls the most recently read row wins.
	 */
	public synchronized ZPLText getZPLFromStorage(String patrollerid) {
		Cursor cursor = null;
		ZPLText item = null;
		
		try {
			cursor = database.query("zplFile",
					null, "patrollerID"
							+ " = ? ", new String[] { String.valueOf(patrollerid) }, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					
					ZPLText item2 = new ZPLText();
					
					item2.setPatrollerId(cursor.getString(cursor.getColumnIndex("patrollerID")));
					item2.setZplText(cursor.getString(cursor.getColumnIndex("zplText")));	
					
					item = item2;
				}
			}
		} 
		catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		} 
		
		return item;
	}
	
	/**
	 * Only updates existing rows for the patroller; if none exists, nothing is stored. Exceptions
	 * are dropped without logging.
	 */
	public void updateZPL(ZPLText text) {
        
		ContentValues cv = new ContentValues();
		cv.put("zplText", text.getZplText());

			try {
				database.update(
						"zplFile",
						cv,
						"patrollerID"
								+ "=?", new String[] { String.valueOf(text.getPatrollerId()) });
			} catch (Exception e) {
			}
			
		
	}
	
	/**
	 * Deletes the patroller's templates with LIKE matching, and logs errors without rethrowing.
	 */
	public void deleteZPL(ZPLText text) {

		try {

			final String whereClause = "patrollerID"
					+ " LIKE ?";
			database.delete("zplFile",
					whereClause, new String[] { String.valueOf(text.getPatrollerId()) });

		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(ex.getMessage());
			ex.printStackTrace();
		} finally {

		}

	}
}
