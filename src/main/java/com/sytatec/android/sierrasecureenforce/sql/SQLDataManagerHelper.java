/*
 * Defines the schema of the app's local SQLite database and migrates older copies of it, through
 * Android's SQLiteOpenHelper. Each string field holds one CREATE TABLE IF NOT EXISTS statement.
 * When no database exists yet, the framework calls onCreate, which runs every statement. When the
 * stored version is lower than the one passed to the constructor, it calls onUpgrade instead,
 * which runs each version-gated step above the old version in ascending order. Those steps reuse
 * the same create strings and two private helpers that ignore SQLException, so a step whose change
 * is already present falls through quietly.
 */
package com.sytatec.android.sierrasecureenforce.sql;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLiteOpenHelper compares the version stored in the database file with the constructor's version
 * to decide whether onCreate, onUpgrade or neither runs on open.
 */
public class SQLDataManagerHelper extends SQLiteOpenHelper{
	
	/**
	 * Like makes, provinces and Groups, this table declares no key or UNIQUE constraint. Inserting
	 * the same id twice therefore keeps both rows.
	 */
	private String CREATE_COLORS_TABLE = "CREATE TABLE IF NOT EXISTS colors("
			+ " id INTEGER,"
			+ "color VARCHAR"
			+ ");";

	private String CREATE_MAKES_TABLE = "CREATE TABLE IF NOT EXISTS makes("
			+ " id INTEGER,"
			+ "name VARCHAR"
			+ ");";
	private String CREATE_PROVINCE_TABLE = "CREATE TABLE IF NOT EXISTS provinces("
			+ " id INTEGER,"
			+ "name VARCHAR"
			+ ");";

	private String CREATE_GROUPS_TABLE = "CREATE TABLE IF NOT EXISTS Groups("
			+ " id INTEGER,"
			+ "name VARCHAR,"
			+ "latitude FLOAT,"
			+ "longitude FLOAT"
			+ ");";
	
	/**
	 * Under SQLite's affinity rules, FLOAT columns get REAL affinity and VARCHAR columns TEXT
	 * affinity. The overdue columns numbered 2 and 3 reach upgraded databases through steps 6 and
	 * 7.
	 */
	private String CREATE_VIOLATION_TABLE = "CREATE TABLE IF NOT EXISTS violationTypes("
			+ " id INTEGER,"
			+ "lot_id INTEGER,"
			+ "name VARCHAR,"
			+ "cost FLOAT,"
			+ "costOverdue FLOAT,"
			+ "overdueIncrement FLOAT,"
			+ "costOverdue2 FLOAT,"
			+ "overdueIncrement2 FLOAT,"
			+ "costOverdue3 FLOAT,"
			+ "overdueIncrement3 FLOAT,"
			+ "currencySymbol VARCHAR,"
			+ "currencyCode VARCHAR, "
			+ "description VARCHAR, code VARCHAR"
			+ ");";

	/**
	 * A type name such as LONG matches none of SQLite's affinity keywords and gets NUMERIC
	 * affinity. BOOLEAN does the same, and SQLite keeps such values as integers.
	 */
	private String CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS userInfo("
			+ " id INTEGER,"
			+ "guid VARCHAR,"
			+ "username VARCHAR,"
			+ "password VARCHAR,"
			+ "email VARCHAR,"
			+ "comment VARCHAR,"
			+ "lastLogin VARCHAR,"
			+ "lastActive VARCHAR,"
			+ "firstName VARCHAR,"
			+ "lastName VARCHAR,"
			+ "vendor_id VARCHAR,"
			+ "vendor_name VARCHAR,"
			+ "datetime_format VARCHAR,"
			+ "datetime_parse_format VARCHAR,"
			+ "long_datetime_format VARCHAR,"
			+ "invoice_datetime_format VARCHAR,"
			+ "lpr_enabled BOOLEAN,"
			+ "talvaren_key VARCHAR,BadgeNo VARCHAR,"
			+ "enable_ticket_book BOOLEAN, last_login_on_device LONG"
			+ ")";

	/**
	 * There is no boolean storage class, so the *_enabled flags hold whatever numeric values are
	 * written. Most columns after lot_name reach older databases one at a time through the upgrade
	 * steps.
	 */
	private String CREATE_LOTS_TABLE = "CREATE TABLE IF NOT EXISTS Lots("
			+ " lot_id INTEGER,"
			+ "group_id INTEGER,"
			+ "lot_lat FLOAT,"
			+ "lot_lon FLOAT,"
			+ "lot_name VARCHAR,"
			+ "lot_city VARCHAR,"
			+ "lot_address VARCHAR,"
			+ "lot_tax_number VARCHAR,"
			+ "lot_invoice_configuration_id INTEGER,"
			+ "lot_license_number VARCHAR,"
			+ "locationnumber VARCHAR,"
			+ "lot_tirechalk_enabled BOOLEAN,"
			+ "lot_plate_confirm_enabled BOOLEAN,"
			+ "lot_final_check_enabled BOOLEAN,"
			+ "lot_tirechalking_duration VARCHAR,"
			+ "lot_tirechalking_reset VARCHAR,"
			+ "lot_tirechalking_grace_period VARCHAR,"
			+ "lot_tirechalking_reset_option INTEGER,"
			+ "lot_tirechalking_reset_time VARCHAR,"
			+ "lot_timezone VARCHAR,"
			+ "lot_province_state_id INTEGER"
			+ ")";
	
	/**
	 * This column list is the shape a fresh install gets. Upgraded databases acquire their columns
	 * through the ALTER steps in onUpgrade instead.
	 */
	private String CREATE_ISSUED_VIOLATIONS_TABLE = "CREATE TABLE IF NOT EXISTS issuedViolations("
			+ " issuedLong LONG ,"
			+ "patrolleId INTEGER,"
			+ "issued VARCHAR,"
			+ "guid VARCHAR,"
			+ "ispaid INTEGER,"
			+ "type VARCHAR,"
			+ "type_id INTEGER,"
			+ "created VARCHAR,"
			+ "invoice VARCHAR,"
			+ "plate VARCHAR,"
			+ "gruppa VARCHAR,"
			+ "group_id INTEGER,"
			+ "make VARCHAR,"
			+ "make_id INTEGER,"
			+ "color VARCHAR,"
			+ "color_id INTEGER,"
			+ "plateprovince VARCHAR,"
			+ "plateprovince_id INTEGER,"
			+ "lot VARCHAR,"
			+ "lot_id INTEGER,"
			+ "comment VARCHAR,"
			+ "image VARCHAR,"
			+ "note VARCHAR,"
			+ "submitted INTEGER,"
			+ "device_id VARCHAR,"
			+ "locationnumber VARCHAR,"
			+ "completedIssuing LONG,"
			+ "month_id INTEGER,"
			+ "month_name VARCHAR,"
			+ "year_id INTEGER,"
			+ "year_name VARCHAR,"
			+ "location_details VARCHAR,"
			+ "location_latitude VARCHAR,"
			+ "location_longitude VARCHAR, violation_signature VARCHAR, violation_zpl VARCHAR, violation_address VARCHAR, violation_bylaw VARCHAR, violation_issued_epoch LONG, violation_completed_issuing_epoch LONG "
			+ ");";

	/**
	 * Links images to a violation only through the guid text and an ordering position. There is no
	 * key, so duplicate guid and position pairs are accepted.
	 */
	private String CREATE_ISSUED_VIOLATION_IMAGES_TABLE = "CREATE TABLE IF NOT EXISTS issuedViolationImages("
			+ " guid VARCHAR,"
			+ "image VARCHAR,"
			+ "position INTEGER"
			+ ");";

	private String CREATE_ISSUED_VIOLATION_DIALOG_CHOICES_TABLE = "CREATE TABLE IF NOT EXISTS issuedViolationDialogChoices("
			+ " guid VARCHAR,"
			+ "dateLong LONG,"
			+ "dialogType INTEGER,"
			+ "dialogChoice VARCHAR"
			+ ");";

	private String CREATE_INVOICE_CONFIGURATIONS_TABLE = "CREATE TABLE IF NOT EXISTS invoiceConfigurations("
			+ " id INTEGER, "
			+ "url VARCHAR, "
			+ "phone_number VARCHAR, "
			+ "email VARCHAR, "
			+ "mail_section VARCHAR, "
			+ "disclaimer VARCHAR, "
			+ "invoice_number_size INTEGER, "
			+ "extra VARCHAR, "
			+ "highlight VARCHAR, "
			+ "title VARCHAR, "
			+ "message VARCHAR, "
			+ "title_font_size INTEGER, "
			+ "title_style INTEGER, "
			+ "disclaimer_font_size INTEGER, "
			+ "disclaimer_style INTEGER, "
			+ "message_font_size INTEGER, "
			+ "message_style INTEGER, " +
			"tax_section_font_size INTEGER, " +
			"license_number_font_size INTEGER, " +
			"additional_information VARCHAR, " +
			"prefix VARCHAR, " +
			"invoice_number_style INTEGER, " +
			"tax_section_style INTEGER, " +
			"license_number_style INTEGER" +
			");";

	/**
	 * Has no key, so several rows can coexist. Any single-row use depends on how callers write it.
	 */
	private String CREATE_INTERCOM_TABLE = "CREATE TABLE IF NOT EXISTS intercom("
			+ " enabled INTEGER, "
			+ "secure_mode_enabled INTEGER, "
			+ "hmac VARCHAR, "
			+ "userdata VARCHAR"
			+ ");";

	private String CREATE_SECURE_PARK_LPR_TABLE = "CREATE TABLE IF NOT EXISTS secureParkLPR("
			+ " enabled INTEGER, "
			+ "server_url VARCHAR, "
			+ "token VARCHAR"
			+ ");";

	/**
	 * INTEGER PRIMARY KEY makes id an alias of the rowid, so an insert without an id receives the
	 * next rowid. SQLite checks the FOREIGN KEY clause only when foreign keys are switched on for
	 * the connection, and nothing in this class switches them on.
	 */
	private String CREATE_POWER_ENFORCEMENT_REQUESTS_TABLE = "CREATE TABLE IF NOT EXISTS powerEnforcementRequests("
			+ " id INTEGER PRIMARY KEY, "
			+ "lotID INTEGER, "
			+ "isRestricted BOOLEAN, "
			+ "created VARCHAR, "
			+ "FOREIGN KEY(lotID) REFERENCES Lots (lot_id)"
			+ ");";

	/**
	 * requestID points at powerEnforcementRequests.id, which is why onCreate and step 22 create
	 * the requests table first.
	 */
	private String CREATE_POWER_ENFORCEMENT_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS powerEnforcementCache("
			+ " plateNumber VARCHAR, "
			+ "expiryDate VARCHAR, "
			+ "make VARCHAR, "
			+ "color VARCHAR, "
			+ "stallNumber VARCHAR, "
			+ "source VARCHAR, "
			+ "hangtag VARCHAR, "
			+ "requestID INTEGER, "
			+ "created VARCHAR, "
			+ "reference VARCHAR, "
			+ "expiryDateEpoch LONG, "
			+ "sourceId INTEGER, "
			+ "FOREIGN KEY(requestID) REFERENCES powerEnforcementRequests (id)"
			+ ");";

	/**
	 * A VARCHAR primary key does not alias the rowid, but it is still unique. A second insert with
	 * the same guid fails unless the caller chooses a conflict strategy.
	 */
	private String CREATE_AUDIT_LOG_TABLE = "CREATE TABLE IF NOT EXISTS auditLog ( "
			+ "guid VARCHAR PRIMARY KEY,"
			+ "userId VARCHAR,"
			+ "event VARCHAR,"
			+ "requestDate LONG,"
			+ "requestData VARCHAR,"
			+ "responseDate LONG,"
			+ "responseData VARCHAR,"
			+ "metaData VARCHAR,"
			+ "submitted INTEGER"
			+ ") ;";

	/**
	 * guid is the unique key here, as in auditLog. The columns from receivedDate onward were added
	 * to older databases by steps 39 to 41.
	 */
	private String CREATE_PLATE_ACTIVITY_TABLE = "CREATE TABLE IF NOT EXISTS plateActivity ( "
			+ "guid VARCHAR PRIMARY KEY,"
			+ "userId VARCHAR,"
			+ "lotId VARCHAR,"
			+ "plateNumber VARCHAR,"
			+ "deviceId VARCHAR,"
			+ "ActivityType INTEGER,"
			+ "lprConfidenceLevel VARCHAR,"
			+ "conditionMet INTEGER,"
			+ "eventDate LONG,"
			+ "ContextImage VARCHAR,"
			+ "croppedImage VARCHAR,"
			+ "locLat VARCHAR,"
			+ "locLong VARCHAR,"
			+ "receivedDate LONG,"
			+ "plateActivityRecordId INTEGER,"
			+ "linkedGUID VARCHAR,"
			+ "PlateNumberCorrected BOOLEAN"
			+ ");";

	private String CREATE_TIRE_CHALK = "CREATE TABLE IF NOT EXISTS tireChalk("
			+ " guid VARCHAR, "
			+ "userID VARCHAR, "
			+ "lotID VARCHAR, "
			+ "deviceId VARCHAR,"
			+ "plateNumber VARCHAR, "
			+ "eventDate LONG,"
			+ "contextImage VARCHAR,"
			+ "croppedImage VARCHAR,"
			+ "locLat VARCHAR,"
			+ "locLong VARCHAR,"
			+ "tireChalkSent BOOLEAN,"
			+ "tireChalkExpiry LONG"
			+ ");";

	private String CREATE_TICKET_BOOK = "CREATE TABLE IF NOT EXISTS ticketBook("
			+ " ticketBookID VARCHAR, "
			+ "invoiceConfigurationID VARCHAR, "
			+ "vendorID VARCHAR, "
			+ "ticketNumber VARCHAR, "
			+ "dateIssued LONG,"
			+ "dateUsed LONG,"
			+ "used BOOLEAN,"
			+ "userID VARCHAR,"
			+ "deviceID VARCHAR,"
			+ "prefix VARCHAR"
			+ ");";

	private String CREATE_SIGNATURE_TABLE = "CREATE TABLE IF NOT EXISTS signature("
			+ " signatureID INTEGER, "
			+ "RefId INTEGER, "
			+ "UserID VARCHAR, "
			+ "PatrollerID VARCHAR, "
			+ "DBFileName VARCHAR, "
			+ "SignatureImage VARCHAR"
			+ "); ";

	private String CREATE_ZPL_TABLE = "CREATE TABLE IF NOT EXISTS zplFile("
			+ " patrollerID VARCHAR,"
			+ "zplText VARCHAR"
			+ ");";

	/**
	 * The version argument is the target for migration. The last gated step checks oldVersion <
	 * 61, so the steps run from one more than the stored version up to the highest gate below the
	 * target.
	 */
	public SQLDataManagerHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * The framework runs this once, when the database has no stored version. Because of IF NOT
	 * EXISTS, a table that already exists is left untouched rather than raising an error.
	 */
	@Override
	public void onCreate(SQLiteDatabase dataBase) {
		
		dataBase.execSQL(CREATE_COLORS_TABLE);
		dataBase.execSQL(CREATE_MAKES_TABLE);
		dataBase.execSQL(CREATE_PROVINCE_TABLE);
		dataBase.execSQL(CREATE_VIOLATION_TABLE);
		dataBase.execSQL(CREATE_USER_TABLE);
		dataBase.execSQL(CREATE_GROUPS_TABLE);
		dataBase.execSQL(CREATE_LOTS_TABLE);
		dataBase.execSQL(CREATE_ISSUED_VIOLATIONS_TABLE);
		dataBase.execSQL(CREATE_ISSUED_VIOLATION_IMAGES_TABLE);
		dataBase.execSQL(CREATE_ISSUED_VIOLATION_DIALOG_CHOICES_TABLE);
		dataBase.execSQL(CREATE_INVOICE_CONFIGURATIONS_TABLE);
		dataBase.execSQL(CREATE_INTERCOM_TABLE);
		dataBase.execSQL(CREATE_SECURE_PARK_LPR_TABLE);
		dataBase.execSQL(CREATE_POWER_ENFORCEMENT_REQUESTS_TABLE);
		dataBase.execSQL(CREATE_POWER_ENFORCEMENT_CACHE_TABLE);
		// From here on, the tables were introduced in steps 24, 34, 36, 38, 45 and 42 of
		// onUpgrade. A new table needs both a line here and its own gated step, or only one of the
		// two install paths gets it.
		dataBase.execSQL(CREATE_AUDIT_LOG_TABLE);
		dataBase.execSQL(CREATE_PLATE_ACTIVITY_TABLE);
		dataBase.execSQL(CREATE_TIRE_CHALK);
		dataBase.execSQL(CREATE_TICKET_BOOK);
		dataBase.execSQL(CREATE_ZPL_TABLE);
		dataBase.execSQL(CREATE_SIGNATURE_TABLE);
	}

	/**
	 * newVersion is only logged. Which steps run depends solely on oldVersion: coming from 20,
	 * every block from "< 21" through "< 61" runs in order.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("DB UPGRADE", "Old DB version: " + oldVersion);
		Log.i("DB UPGRADE", "Current DB version: " + newVersion);

		// A single try covers every step. An unexpected exception stops all the later steps, yet
		// onUpgrade still returns normally, and the framework then records the new version, so
		// those skipped steps are not retried on the next open.
		try {
			// Each block tests oldVersion alone rather than a range, so the blocks accumulate. A
			// database at version 2 runs this block and every one below it.
			if (oldVersion < 3) {
				AddColumnIfNotExists(db, "issuedViolations", "email", "VARCHAR");
				AddColumnIfNotExists(db, "issuedViolations", "image", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 3");
			}

			if (oldVersion < 5) {
				AddColumnIfNotExists(db, "issuedViolations", "device_id", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 5");
			}

			if (oldVersion < 6) {
				AddColumnIfNotExists(db, "violationTypes", "lot_id", "INTEGER");
				AddColumnIfNotExists(db, "violationTypes", "costOverdue2", "FLOAT");
				AddColumnIfNotExists(db, "violationTypes", "overdueIncrement2", "FLOAT");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 6");
			}

			if (oldVersion < 7) {
				AddColumnIfNotExists(db, "violationTypes", "costOverdue3", "FLOAT");
				AddColumnIfNotExists(db, "violationTypes", "overdueIncrement3", "FLOAT");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 7");
			}

			if (oldVersion < 8) {
				AddColumnIfNotExists(db, "Lots", "lot_tax_number", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 8");
			}

			// The invoiceConfigurations table is created before the later delete, because deleting
			// from a missing table would throw and end the whole upgrade.
			if (oldVersion < 9) {
				db.execSQL(CREATE_INVOICE_CONFIGURATIONS_TABLE);

				AddColumnIfNotExists(db, "Lots", "lot_invoice_configuration_id", "INTEGER");

				// A delete with a null where clause removes every row but keeps the table. These
				// five tables are empty after the upgrade until new rows are written.
				db.delete("userInfo", null, null);
				db.delete("Lots", null, null);
				db.delete("Groups", null, null);
				db.delete("violationTypes", null, null);
				db.delete("invoiceConfigurations", null, null);

				Log.i("DB UPGRADE", "Successfully upgraded to Version 9");
			}

			if (oldVersion < 10) {
				AddColumnIfNotExists(db, "invoiceConfigurations", "email", "VARCHAR");

				AddColumnIfNotExists(db, "issuedViolations", "location_details", "VARCHAR");

				AddColumnIfNotExists(db, "Lots", "lot_city", "VARCHAR");

				Log.i("DB UPGRADE", "Successfully upgraded to Version 10");
			}

			if (oldVersion < 11) {
				AddColumnIfNotExists(db, "userInfo", "firstName", "VARCHAR");
				AddColumnIfNotExists(db, "userInfo", "lastName", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 11");
			}

			if (oldVersion < 12) {

				AddColumnIfNotExists(db, "userInfo", "vendor_id", "VARCHAR");
				AddColumnIfNotExists(db, "userInfo", "vendor_name", "VARCHAR");

				Log.i("DB UPGRADE", "Successfully upgraded to Version 12");
			}

			if (oldVersion < 13) {
				AddColumnIfNotExists(db, "violationTypes", "currencySymbol", "VARCHAR");
				AddColumnIfNotExists(db, "violationTypes", "currencyCode", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 13");
			}

			if (oldVersion < 14) {
				AddColumnIfNotExists(db, "userInfo", "datetime_format", "VARCHAR");
				AddColumnIfNotExists(db, "userInfo", "datetime_parse_format", "VARCHAR");
				AddColumnIfNotExists(db, "userInfo", "long_datetime_format", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 14");
			}

			// Tables first added in a step use the same IF NOT EXISTS strings as onCreate. The new
			// table therefore matches a fresh install's layout at the time of the upgrade.
			if (oldVersion < 15) {
				db.execSQL(CREATE_INTERCOM_TABLE);
				Log.i("DB UPGRADE", "Successfully upgraded to Version 15");
			}

			if (oldVersion < 16) {
				AddColumnIfNotExists(db, "invoiceConfigurations", "disclaimer", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 16");
			}

			if (oldVersion < 17) {
				AddColumnIfNotExists(db, "Lots", "lot_license_number", "VARCHAR");
				AddColumnIfNotExists(db, "userInfo", "invoice_datetime_format", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 17");
			}

			if (oldVersion < 18) {
				db.execSQL(CREATE_ISSUED_VIOLATION_IMAGES_TABLE);
				AddColumnIfNotExists(db, "invoiceConfigurations", "invoice_number_size", "INTEGER");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 18");
			}

			if (oldVersion < 19) {
				AddColumnIfNotExists(db, "issuedViolations", "completedIssuing", "LONG");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 19");
			}

			if (oldVersion < 20) {
				db.execSQL(CREATE_SECURE_PARK_LPR_TABLE);
				Log.i("DB UPGRADE", "Successfully upgraded to Version 20");
			}

			if (oldVersion < 21) {
				db.execSQL(CREATE_ISSUED_VIOLATION_DIALOG_CHOICES_TABLE);
				Log.i("DB UPGRADE", "Successfully upgraded to Version 21");
			}

			// The requests table is created before the cache table, in the same order as its
			// foreign key reference.
			if (oldVersion < 22) {
				db.execSQL(CREATE_POWER_ENFORCEMENT_REQUESTS_TABLE);
				db.execSQL(CREATE_POWER_ENFORCEMENT_CACHE_TABLE);
				AddColumnIfNotExists(db, "Lots", "lot_tirechalk_enabled", "BOOLEAN");
				AddColumnIfNotExists(db, "userInfo", "lpr_enabled", "BOOLEAN");
				AddColumnIfNotExists(db, "userInfo", "talvaren_key", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 22");
			}

			if (oldVersion < 23) {
				AddColumnIfNotExists(db, "invoiceConfigurations", "extra", "VARCHAR");
				AddColumnIfNotExists(db, "invoiceConfigurations", "highlight", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 23");
			}

			if (oldVersion < 24) {
				db.execSQL(CREATE_AUDIT_LOG_TABLE);
				Log.i("DB UPGRADE", "Successfully upgraded to Version 24");
			}

			// If step 22 created powerEnforcementRequests from the current string, isRestricted
			// already exists. The ALTER then fails with a duplicate-column error that
			// AddColumnIfNotExists swallows.
			if (oldVersion < 25) {
				AddColumnIfNotExists(db, "powerEnforcementRequests", "isRestricted", "BOOLEAN");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 25");
			}

			if (oldVersion < 26) {
				AddColumnIfNotExists(db, "invoiceConfigurations", "title", "VARCHAR");
				AddColumnIfNotExists(db, "invoiceConfigurations", "message", "VARCHAR");
				AddColumnIfNotExists(db, "invoiceConfigurations", "title_font_size", "INTEGER");
				AddColumnIfNotExists(db, "invoiceConfigurations", "title_style", "INTEGER");
				AddColumnIfNotExists(db, "invoiceConfigurations", "disclaimer_font_size", "INTEGER");
				AddColumnIfNotExists(db, "invoiceConfigurations", "disclaimer_style", "INTEGER");
				AddColumnIfNotExists(db, "invoiceConfigurations", "message_font_size", "INTEGER");
				AddColumnIfNotExists(db, "invoiceConfigurations", "message_style", "INTEGER");
				AddColumnIfNotExists(db, "userInfo", "BadgeNo", "VARCHAR");
				AddColumnIfNotExists(db, "invoiceConfigurations", "prefix", "VARCHAR");
				AddColumnIfNotExists(db, "issuedViolations", "locationnumber", "VARCHAR");
				AddColumnIfNotExists(db, "Lots", "locationnumber", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 26");
			}

			if (oldVersion < 27) {
				AddColumnIfNotExists(db, "invoiceConfigurations", "tax_section_font_size", "INTEGER");
				AddColumnIfNotExists(db, "invoiceConfigurations", "license_number_font_size", "INTEGER");
				AddColumnIfNotExists(db, "invoiceConfigurations", "additional_information", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 27");
			}

			// Step 30 below repeats these three columns. Coming from 27, both blocks run and the
			// second set of ALTERs fails silently. Coming from 28 or 29, only step 30 runs and
			// adds whatever is missing.
			if (oldVersion < 28) {
				AddColumnIfNotExists(db, "invoiceConfigurations", "invoice_number_style", "INTEGER");
				AddColumnIfNotExists(db, "invoiceConfigurations", "tax_section_style", "INTEGER");
				AddColumnIfNotExists(db, "invoiceConfigurations", "license_number_style", "INTEGER");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 28");
			}

			if (oldVersion < 30) {
				AddColumnIfNotExists(db, "invoiceConfigurations", "invoice_number_style", "INTEGER");
				AddColumnIfNotExists(db, "invoiceConfigurations", "tax_section_style", "INTEGER");
				AddColumnIfNotExists(db, "invoiceConfigurations", "license_number_style", "INTEGER");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 30");
			}

			// Dropping and recreating rebuilds auditLog with the current columns and guid key, and
			// every stored audit row is lost. Coming from 30, step 32 drops it a second time.
			if (oldVersion < 31) {
				DropTableIfExists(db, "auditLog");
				db.execSQL(CREATE_AUDIT_LOG_TABLE);
				Log.i("DB UPGRADE", "Successfully upgraded to Version 31");
			}

			if (oldVersion < 32) {
				DropTableIfExists(db, "auditLog");
				db.execSQL(CREATE_AUDIT_LOG_TABLE);
				AddColumnIfNotExists(db, "issuedViolations", "month_id", "INTEGER");
				AddColumnIfNotExists(db, "issuedViolations", "year_id", "INTEGER");
				AddColumnIfNotExists(db, "issuedViolations", "month_name", "VARCHAR");
				AddColumnIfNotExists(db, "issuedViolations", "year_name", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 32");
			}

			// This empties the same five tables as step 9, after the description column has been
			// added to violationTypes.
			if (oldVersion < 33) {
				AddColumnIfNotExists(db, "violationTypes", "description", "VARCHAR");
				db.delete("userInfo", null, null);
				db.delete("Lots", null, null);
				db.delete("Groups", null, null);
				db.delete("violationTypes", null, null);
				db.delete("invoiceConfigurations", null, null);
				Log.i("DB UPGRADE", "Successfully upgraded to Version 33");
			}
			
			if(oldVersion < 34){
				db.execSQL(CREATE_PLATE_ACTIVITY_TABLE);
				Log.i("DB UPGRADE", "Successfully upgraded to Version 34");
			}

			// Running CREATE_PLATE_ACTIVITY_TABLE again after step 34 is a no-op because of IF NOT
			// EXISTS. It only matters for a database where step 34 did not produce the table.
			if(oldVersion < 35){
				db.execSQL(CREATE_PLATE_ACTIVITY_TABLE);
				AddColumnIfNotExists(db, "issuedViolations", "location_latitude", "VARCHAR");
				AddColumnIfNotExists(db, "issuedViolations", "location_longitude", "VARCHAR");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 35");
			}
			
			if(oldVersion < 36){
				db.execSQL(CREATE_TIRE_CHALK);
				Log.i("DB UPGRADE", "Successfully upgraded to Version 36");
			}

			if(oldVersion < 37){
				AddColumnIfNotExists(db, "userInfo", "enable_ticket_book", "BOOLEAN");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 37");
			}

			if(oldVersion < 38){
				db.execSQL(CREATE_TICKET_BOOK);
				Log.i("DB UPGRADE", "Successfully upgraded to Version 38");
			}

			// When step 34 built plateActivity from the current string, receivedDate and
			// plateActivityRecordId already exist, and these ALTERs are absorbed by the helper.
			if (oldVersion < 39) {
				AddColumnIfNotExists(db, "plateActivity", "receivedDate", "LONG");
				AddColumnIfNotExists(db, "plateActivity", "plateActivityRecordId", "INTEGER");
				Log.i("DB UPGRADE", "Successfully upgraded to Version 39");
			}

			if (oldVersion < 40) {
				AddColumnIfNotExists(db, "plateActivity", "linkedGUID", "VARCHAR");
				Log.i("DB UPGRADE","Successfully upgraded to Version 40");
			}

			if (oldVersion < 41) {
				AddColumnIfNotExists(db, "plateActivity", "PlateNumberCorrected", "BOOLEAN");
				Log.i("DB UPGRADE","Successfully upgraded to Version 41");
			}

			if (oldVersion < 42) {
				db.execSQL(CREATE_SIGNATURE_TABLE);
				Log.i("DB UPGRADE","Successfully upgraded to Version 42");
			}

			if (oldVersion < 43) {
				AddColumnIfNotExists(db, "ticketBook", "invoiceConfigurationID", "VARCHAR");
				Log.i("DB UPGRADE","Successfully upgraded to Version 43");
			}

			if (oldVersion < 44) {
				AddColumnIfNotExists(db, "ticketBook", "userID", "VARCHAR");
				Log.i("DB UPGRADE","Successfully upgraded to Version 44");
			}

			if (oldVersion < 45) {
				db.execSQL(CREATE_ZPL_TABLE);
				Log.i("DB UPGRADE","Successfully upgraded to Version 45");
			}

			if (oldVersion < 46) {
				AddColumnIfNotExists(db, "ticketBook", "prefix", "VARCHAR");
				Log.i("DB UPGRADE","Successfully upgraded to Version 46");
			}

			if (oldVersion < 47) {
				AddColumnIfNotExists(db, "Lots", "lot_final_check_enabled", "BOOLEAN");
				Log.i("DB UPGRADE","Successfully upgraded to Version 47");
			}

			if (oldVersion < 48) {
				AddColumnIfNotExists(db, "powerEnforcementCache", "reference", "VARCHAR");
				Log.i("DB UPGRADE","Successfully upgraded to Version 48");
			}

			if (oldVersion < 49) {
				AddColumnIfNotExists(db, "issuedViolations", "violation_signature", "VARCHAR");
				AddColumnIfNotExists(db, "issuedViolations", "violation_zpl", "VARCHAR");
				Log.i("DB UPGRADE","Successfully upgraded to Version 49");
			}

			// Replays the changes of steps 42 to 49. Every statement is either IF NOT EXISTS or a
			// swallowed duplicate ALTER, so coming from 49 this whole block changes nothing, while
			// a database that missed any of those changes gets it here.
			if (oldVersion < 50) {
				db.execSQL(CREATE_SIGNATURE_TABLE);
				AddColumnIfNotExists(db, "ticketBook", "invoiceConfigurationID", "VARCHAR");
				AddColumnIfNotExists(db, "ticketBook", "userID", "VARCHAR");
				db.execSQL(CREATE_ZPL_TABLE);
				AddColumnIfNotExists(db, "ticketBook", "prefix", "VARCHAR");
				AddColumnIfNotExists(db, "powerEnforcementCache", "reference", "VARCHAR");
				AddColumnIfNotExists(db, "issuedViolations", "violation_signature", "VARCHAR");
				AddColumnIfNotExists(db, "issuedViolations", "violation_zpl", "VARCHAR");
				Log.i("DB UPGRADE","Successfully upgraded to Version 50");
			}

			if(oldVersion < 51){
				AddColumnIfNotExists(db, "issuedViolations", "violation_address", "VARCHAR");
				AddColumnIfNotExists(db, "issuedViolations", "violation_bylaw", "VARCHAR");
				Log.i("DB UPGRADE","Successfully upgraded to Version 51");
			}

			if(oldVersion < 52){
				AddColumnIfNotExists(db, "violationTypes", "code", "VARCHAR");
				Log.i("DB UPGRADE","Successfully upgraded to Version 52");
			}

			if(oldVersion < 53){
				AddColumnIfNotExists(db, "tireChalk", "tireChalkSent", "BOOLEAN");
				Log.i("DB UPGRADE","Successfully upgraded to Version 53");
			}
			if(oldVersion < 54){
				AddColumnIfNotExists(db, "Lots", "lot_tirechalking_duration", "VARCHAR");
				AddColumnIfNotExists(db, "Lots", "lot_tirechalking_reset", "VARCHAR");
				AddColumnIfNotExists(db, "Lots", "lot_tirechalking_grace_period", "VARCHAR");
				Log.i("DB UPGRADE","Successfully upgraded to Version 54");
			}

			if(oldVersion < 55){
				AddColumnIfNotExists(db, "Lots", "lot_tirechalking_reset_option", "INTEGER");
				AddColumnIfNotExists(db, "Lots", "lot_tirechalking_reset_time", "VARCHAR");
				Log.i("DB UPGRADE","Successfully upgraded to Version 55");
			}
			if(oldVersion < 56){
				AddColumnIfNotExists(db, "tireChalk", "tireChalkExpiry", "LONG");
				Log.i("DB UPGRADE","Successfully upgraded to Version 56");
			}
			if(oldVersion < 57){
				AddColumnIfNotExists(db, "Lots", "lot_plate_confirm_enabled", "BOOLEAN");
				Log.i("DB UPGRADE","Successfully upgraded to Version 57");
			}

			// The epoch columns are stored as LONG, so they have NUMERIC affinity. Rows that
			// existed before this step hold NULL in them.
			if(oldVersion < 58){
				AddColumnIfNotExists(db, "powerEnforcementCache", "expiryDateEpoch", "LONG");
				AddColumnIfNotExists(db, "issuedViolations", "violation_issued_epoch", "LONG");
				AddColumnIfNotExists(db, "issuedViolations", "violation_completed_issuing_epoch", "LONG");
				AddColumnIfNotExists(db, "Lots", "lot_timezone", "VARCHAR");
				Log.i("DB UPGRADE","Successfully upgraded to Version 58");
			}

			if(oldVersion < 59){
				AddColumnIfNotExists(db, "powerEnforcementCache", "sourceId", "INTEGER");
				Log.i("DB UPGRADE","Successfully upgraded to Version 59");
			}

			if(oldVersion < 60){
				AddColumnIfNotExists(db, "userInfo", "last_login_on_device", "LONG");
				Log.i("DB UPGRADE","Successfully upgraded to Version 60");
			}
			// The final gated step. A later schema change needs a new "< N" block below this one,
			// a matching create string, and a constructor version of at least N.
			if(oldVersion < 61){
				AddColumnIfNotExists(db, "Lots", "lot_province_state_id", "INTEGER");
				Log.i("DB UPGRADE","Successfully upgraded to Version 61");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Existing rows get NULL in the new column. Table, column and type are formatted in unquoted,
	 * so each must be a plain SQL identifier or type name, which holds for the literals in this
	 * class.
	 */
	private void AddColumnIfNotExists(SQLiteDatabase db, String table, String column, String type) {
		try {
			// Example: ALTER TABLE Lots ADD COLUMN lot_timezone VARCHAR; on a table that already
			// has lot_timezone fails with a duplicate column error, which SQLite surfaces as an
			// SQLiteException, a subclass of the caught SQLException.
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s;", table, column, type));
		} catch (SQLException e) {
			//Do NOT cause an exception because the column exists
		}
	}

	/**
	 * Uses plain DROP TABLE without IF EXISTS. A missing table raises an SQLiteException, which
	 * the catch absorbs. Any other SQL failure here is silenced the same way.
	 */
	private void DropTableIfExists(SQLiteDatabase db, String table) {
		try {
			db.execSQL(String.format("DROP TABLE %s;", table));
		} catch (SQLException e) {
			//Do NOT cause an exception because the table doesn't exist
		}
	}

}
