/*
 * Holds the names of database tables and columns, the database file name and an integer schema
 * version, all as constants that other code refers to instead of writing SQL identifiers inline.
 * Columns used across several tables sit at top level beside the TABLE_ names, while each nested
 * class groups the columns of one table. Some nested classes carry their table's TABLE_NAME and
 * others depend on a top-level TABLE_ constant. Every field is a static final int or String set
 * from a literal, so the Java compiler copies these values into each class that uses them, and a
 * change here reaches only callers recompiled with it. No state is held and no call order applies.
 */
package com.sytatec.android.sierrasecureenforce.sql;

/**
 * Has no methods; the nested classes are static, so their members are reached as
 * SQLConstants.TicketBook.FIELD_PREFIX and so on without any instance.
 */
public class SQLConstants {
    /**
     * Nothing in this class derives this number from the table or column names below, so adding or
     * renaming a constant leaves it unchanged unless it is edited by hand.
     */
    public static final int DATA_BASE_VERSION = 61;

    /**
     * Intercom, SecureParkLPR, IssuedViolationDialogChoices and InvoiceConfigurations have no
     * TABLE_NAME of their own, so TABLE_INTERCOM, TABLE_SECURE_PARK_LPR,
     * TABLE_ISSUED_VIOLATION_DIALOG_CHOICES and TABLE_INVOICE_CONFIGURATIONS here are the only
     * table-name constants for those tables.
     */
    public static final String TABLE_VIOLATION_TYPES = "violationTypes";
    public static final String TABLE_LOTS = "Lots";
    public static final String TABLE_GROUPS = "Groups";
    public static final String TABLE_USER = "userInfo";
    public static final String TABLE_AUDIT_LOG = "auditLog";
    public static final String TABLE_COLORS = "colors";
    public static final String TABLE_MAKES = "makes";

    public static final String TABLE_ISSUED_VIOLATIONS = "issuedViolations";
    public static final String TABLE_ISSUED_VIOLATION_IMAGES = "issuedViolationImages";
    public static final String TABLE_ISSUED_VIOLATION_DIALOG_CHOICES = "issuedViolationDialogChoices";

    public static final String TABLE_PROVINCES = "provinces";
    public static final String TABLE_INVOICE_CONFIGURATIONS = "invoiceConfigurations";
    public static final String TABLE_INTERCOM = "intercom";
    public static final String TABLE_SECURE_PARK_LPR = "secureParkLPR";

    /**
     * Names the file, including its .db suffix, and matches none of the table names.
     */
    public static final String DATA_BASE_NAME = "phire_database1.db";

    /**
     * InvoiceConfigurations.FIELD_ID and PowerEnfocementRequests.FIELD_ID hold this same "id"
     * string, so all three produce the same column identifier.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_TYPE = "type";

    /**
     * FIELD_DESCRIPTION and FIELD_VIOLATION_TYPE_DESCRIPTION hold the identical string
     * "description", so either one yields the same SQL; only the constant names differ.
     */
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_VIOLATION_TYPE_DESCRIPTION = "description";
    public static final String FIELD_VIOLATION_TYPE_CODE = "code";

    public static final String FIELD_LOT = "lot";
    public static final String FIELD_LOCATIONNUMBER = "locationnumber";
    /**
     * The value, not the constant name, is the column identifier, so a query written by hand must
     * use "patrolleId" exactly as it appears here.
     */
    public static final String FIELD_PATROLLERID = "patrolleId";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_ADDRESS = "address";
    /**
     * Six separate columns: the increments and the costs each come in an unsuffixed, a 2 and a 3
     * form, and the suffixes line up one to one between the two groups.
     */
    public static final String FIELD_OVERDUE_INCREMENT = "overdueIncrement";
    public static final String FIELD_OVERDUE_INCREMENT2 = "overdueIncrement2";
    public static final String FIELD_OVERDUE_INCREMENT3 = "overdueIncrement3";
    public static final String FIELD_COST = "cost";
    public static final String FIELD_COST_OVERDUE = "costOverdue";
    public static final String FIELD_COST_OVERDUE2 = "costOverdue2";
    public static final String FIELD_COST_OVERDUE3 = "costOverdue3";

    /**
     * Each of these four strings names a column that stores a format. None of them is a date
     * pattern itself.
     */
    public static final String FIELD_DATETIME_PARSE_FORMAT = "datetime_parse_format";
    public static final String FIELD_DATETIME_FORMAT = "datetime_format";
    public static final String FIELD_LONG_DATETIME_FORMAT = "long_datetime_format";
    public static final String FIELD_INVOICE_DATETIME_FORMAT = "invoice_datetime_format";
    public static final String FIELD_EVENT = "event";

    public static final String FIELD_ACTION = "action";
    public static final String FIELD_USERID = "userId";
    /**
     * Queries built through FIELD_GROUP use "gruppa" as the column, not the word in the constant's
     * name.
     */
    public static final String FIELD_GROUP = "gruppa";

    public static final String FIELD_LPR_ENABLED = "lpr_enabled";
    /**
     * Lot columns carry a lot_ prefix in their values, so FIELD_LOT ("lot") and FIELD_LOT_ID
     * ("lot_id") name two different columns.
     */
    public static final String FIELD_LOT_PROVINCESTATEID = "lot_province_state_id";
    public static final String FIELD_LOT_NAME = "lot_name";
    public static final String FIELD_LOT_INVOICE_CONFIGURATION_ID = "lot_invoice_configuration_id";

    /**
     * These use the short values lot_lat and lot_lon. They are distinct from the unprefixed
     * latitude and longitude columns and from location_latitude and location_longitude, so three
     * coordinate pairs exist under separate names.
     */
    public static final String FIELD_LOT_LATITUDE = "lot_lat";
    public static final String FIELD_LOT_LONGITUDE = "lot_lon";
    public static final String FIELD_LOT_TIMEZONE = "lot_timezone";

    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";

    public static final String FIELD_LOT_ID = "lot_id";
    public static final String FIELD_LOT_LICENSE_NUMBER = "lot_license_number";
    public static final String FIELD_LOT_TAX_NUMBER = "lot_tax_number";
    public static final String FIELD_LOT_ADDRESS = "lot_address";
    public static final String FIELD_LOT_CITY = "lot_city";
    public static final String FIELD_LOT_PLATE_CONFIRM_ENABLED = "lot_plate_confirm_enabled";
    public static final String FIELD_LOT_FINAL_CHECK_ENABLED = "lot_final_check_enabled";
    /**
     * These lot_-prefixed tirechalk columns share no string with the columns in the TireChalk
     * nested class, so the two groups cannot be swapped.
     */
    public static final String FIELD_LOT_TIRECHALK_ENABLED = "lot_tirechalk_enabled";
    public static final String FIELD_LOT_TIRECHALKING_DURATION = "lot_tirechalking_duration";
    public static final String FIELD_LOT_TIRECHALKING_GRACE_PERIOD = "lot_tirechalking_grace_period";
    public static final String FIELD_LOT_TIRECHALKING_RESET = "lot_tirechalking_reset";
    public static final String FIELD_LOT_TIRECHALKING_RESET_OPTION = "lot_tirechalking_reset_option";
    public static final String FIELD_LOT_TIRECHALKING_RESET_TIME = "lot_tirechalking_reset_time";

    public static final String FIELD_LAST_LOGIN_ON_DEVICE = "last_login_on_device";

    public static final String FIELD_NOTE = "note";

    /**
     * Several attributes come as a text column plus an _id column (plateprovince, color, month,
     * year), and make has its _id partner in FIELD_MAKE_ID further down; each pair is two
     * independent columns.
     */
    public static final String FIELD_PLATE = "plate";
    public static final String FIELD_PLATEPROVINCE = "plateprovince";
    public static final String FIELD_PLATEPROVINCE_ID = "plateprovince_id";
    public static final String FIELD_COMMENT = "comment";
    public static final String FIELD_COLOR = "color";
    public static final String FIELD_COLOR_ID = "color_id";
    public static final String FIELD_MAKE = "make";
    public static final String FIELD_MONTH_ID = "month_id";
    public static final String FIELD_MONTH_NAME = "month_name";
    public static final String FIELD_YEAR_ID = "year_id";
    public static final String FIELD_YEAR_NAME = "year_name";
    public static final String FIELD_INVOICE = "invoice";
    public static final String FIELD_PAID = "ispaid";

    /**
     * The issued and completed-issuing times appear here as _epoch columns and again as
     * FIELD_ISSUED, FIELD_COMPLETEDISSUING and FIELD_ISSUEDLONG below; all five are separate
     * column names.
     */
    public static final String FIELD_VIOLATION_ADDRESS = "violation_address";
    public static final String FIELD_VIOLATION_BYLAW = "violation_bylaw";
    public static final String FIELD_VIOLATION_ISSUED_EPOCH = "violation_issued_epoch";
    public static final String FIELD_VIOLATION_COMPLETED_ISSUING_EPOCH = "violation_completed_issuing_epoch";
    public static final String FIELD_VIOLATION_SIGNATURE_FILE_NAME = "violation_signature";
    public static final String FIELD_VIOLATION_ZPL = "violation_zpl";

    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_EMAIL = "email";

    public static final String FIELD_POSITION = "position";
    public static final String FIELD_FIRST_NAME = "firstName";
    public static final String FIELD_LAST_NAME = "lastName";
    public static final String FIELD_BADGE_NO = "BadgeNo";

    public static final String FIELD_RESPONSEDATE = "responseDate";
    public static final String FIELD_RESPONSEDATA = "responseData";
    public static final String FIELD_REQUESTDATE = "requestDate";
    public static final String FIELD_REQUESTDATA = "requestData";
    public static final String FIELD_METADATA = "metaData";
    public static final String FIELD_LOCATION_LATITUDE = "location_latitude";
    public static final String FIELD_LOCATION_LONGITUDE = "location_longitude";
    public static final String FIELD_LOCATION_DETAILS = "location_details";
    public static final String FIELD_IMAGE = "image";
    public static final String FIELD_DEVICE_ID = "device_id";

    public static final String FIELD_CURRENCY_SYMBOL = "currencySymbol";
    public static final String FIELD_CURRENCY_CODE = "currencyCode";

    public static final String FIELD_SUBMITTED = "submitted";
    public static final String FIELD_CREATED = "created";
    public static final String FIELD_ISSUED = "issued";
    public static final String FIELD_COMPLETEDISSUING = "completedIssuing";
    public static final String FIELD_LastLogin = "lastLogin";
    public static final String FIELD_LastActive = "lastActive";
    public static final String FIELD_ISSUEDLONG = "issuedLong";
    public static final String FIELD_GUID = "guid";

    /**
     * FIELD_VENDOR_ID here is "vendor_id" while TicketBook.FIELD_VENDOR_ID is "vendorID", and
     * FIELD_DEVICE_ID likewise differs from TicketBook's "deviceID" and PlateActivity's
     * "deviceId"; each table needs the constant from its own class.
     */
    public static final String FIELD_TYPE_ID = "type_id";
    public static final String FIELD_GROUP_ID = "group_id";
    public static final String FIELD_MAKE_ID = "make_id";
    public static final String FIELD_VENDOR_ID = "vendor_id";
    public static final String FIELD_VENDOR_NAME = "vendor_name";
    public static final String FIELD_ENABLE_TICKET_BOOK = "enable_ticket_book";
    public static final String FIELD_TALVAREN_KEY = "talvaren_key";


    /**
     * Columns of the signature table together with its own TABLE_NAME. Unlike most values in this
     * file, these begin with a capital letter, and FIELD_SIGNATURE's value is "SignatureImage".
     */
    public static class Signature {
        public static final String TABLE_NAME = "signature";
        public static final String FIELD_SIGNATURE_ID = "signatureID";
        public static final String FIELD_SIGNATURE = "SignatureImage";
        public static final String FIELD_PATROLLER_ID = "PatrollerID";
        public static final String FIELD_DB_FILE_NAME = "DBFileName";
        public static final String FIELD_USER_ID = "UserID";
        public static final String FIELD_REF_ID = "RefId";
    }

    /**
     * Has a TABLE_NAME and two columns. FIELD_PATROLLER_ID is "patrollerID" here but "PatrollerID"
     * in Signature, so each class's constant belongs with its own table.
     */
    public static class ZPLFile {
        public static final String TABLE_NAME = "zplFile";
        public static final String FIELD_ZPL_TEXT = "zplText";
        public static final String FIELD_PATROLLER_ID = "patrollerID";
    }

    /**
     * FIELD_PREFIX holds the same "prefix" value as InvoiceConfigurations.FIELD_PREFIX.
     * FIELD_TICKET_USED maps to the column "used", and FIELD_DATE_USED maps to a separate column,
     * "dateUsed".
     */
    public static class TicketBook {
        public static final String TABLE_NAME = "ticketBook";
        public static final String FIELD_BOOK_ID = "ticketBookID";
        public static final String FIELD_VENDOR_ID = "vendorID";
        public static final String FIELD_USER_ID = "userID";
        public static final String FIELD_DEVICE_ID = "deviceID";
        public static final String FIELD_INVOICE_CONFIGURATION_ID = "invoiceConfigurationID";
        public static final String FIELD_PREFIX = "prefix";
        public static final String FIELD_DATE_USED = "dateUsed";
        public static final String FIELD_DATE_ISSUED = "dateIssued";
        public static final String FIELD_TICKET_USED = "used";
        public static final String FIELD_TICKET_NUMBER = "ticketNumber";
    }


    /**
     * Holds column names only; the table name comes from TABLE_INVOICE_CONFIGURATIONS. Each
     * printed section pairs a _style column with a size column. Every size value is spelled
     * _font_size except FIELD_INVOICE_NUMBER_SIZE, which is "invoice_number_size".
     */
    public static class InvoiceConfigurations {

        public static final String FIELD_ID = "id";
        public static final String FIELD_PREFIX = "prefix";
        public static final String FIELD_TITLE = "title";
        public static final String FIELD_TITLE_STYLE = "title_style";
        public static final String FIELD_TITLE_FONT_SIZE = "title_font_size";
        public static final String FIELD_PHONE_NUMBER = "phone_number";
        public static final String FIELD_HIGHLIGHT = "highlight";
        public static final String FIELD_ADDITIONAL_INFORMATION = "additional_information";
        public static final String FIELD_EMAIL = "email";
        public static final String FIELD_MESSAGE = "message";
        public static final String FIELD_MAIL_SECTION = "mail_section";
        public static final String FIELD_URL = "url";
        public static final String FIELD_DISCLAIMER = "disclaimer";
        public static final String FIELD_EXTRA = "extra";
        public static final String FIELD_TAX_SECTION_STYLE = "tax_section_style";
        public static final String FIELD_TAX_SECTION_FONT_SIZE = "tax_section_font_size";
        public static final String FIELD_INVOICE_NUMBER_STYLE = "invoice_number_style";
        public static final String FIELD_INVOICE_NUMBER_SIZE = "invoice_number_size";
        public static final String FIELD_LICENSE_NUMBER_STYLE = "license_number_style";
        public static final String FIELD_LICENSE_NUMBER_FONT_SIZE = "license_number_font_size";
        public static final String FIELD_MESSAGE_STYLE = "message_style";
        public static final String FIELD_MESSAGE_FONT_SIZE = "message_font_size";
        public static final String FIELD_DISCLAIMER_STYLE = "disclaimer_style";
        public static final String FIELD_DISCLAIMER_FONT_SIZE = "disclaimer_font_size";
    }

    /**
     * Column names for the table named by TABLE_INTERCOM; FIELD_ENABLED shares the value "enabled"
     * with SecureParkLPR.FIELD_ENABLED.
     */
    public static class Intercom {
        public static final String FIELD_USER_DATA = "userdata";
        public static final String FIELD_HMAC = "hmac";
        public static final String FIELD_ENABLED = "enabled";
        public static final String FIELD_SECURE_MODE_ENABLED = "secure_mode_enabled";

    }

    /**
     * Column names for the table named by TABLE_SECURE_PARK_LPR.
     */
    public static class SecureParkLPR {
        public static final String FIELD_SERVER_URL = "server_url";
        public static final String FIELD_TOKEN = "token";
        public static final String FIELD_ENABLED = "enabled";
    }

    /**
     * Column names for the table named by TABLE_ISSUED_VIOLATION_DIALOG_CHOICES. The choice and
     * type values carry a dialog prefix, so FIELD_TYPE here is "dialogType", not the top-level
     * "type".
     */
    public static class IssuedViolationDialogChoices {
        public static final String FIELD_CHOICE = "dialogChoice";
        public static final String FIELD_TYPE = "dialogType";
        public static final String FIELD_DATELONG = "dateLong";
    }

    /**
     * Has its own TABLE_NAME. Expiry is stored under two columns, expiryDate and expiryDateEpoch,
     * and FIELD_CREATED repeats the top-level "created" value.
     */
    public static class PowerEnfocementCache {
        public static final String TABLE_NAME = "powerEnforcementCache";
        public static final String FIELD_SOURCE = "source";
        public static final String FIELD_REQUEST_ID = "requestID";
        public static final String FIELD_EXPIRY_DATE = "expiryDate";
        public static final String FIELD_CREATED = "created";
        public static final String FIELD_PLATE_NUMBER = "plateNumber";
        public static final String FIELD_MAKE = "make";
        public static final String FIELD_COLOR = "color";
        public static final String FIELD_STALL_NUMBER = "stallNumber";
        public static final String FIELD_HANGTAG = "hangtag";
        public static final String FIELD_SOURCE_ID = "sourceId";
        public static final String FIELD_REFERENCE = "reference";
        public static final String FIELD_EXPIRY_DATE_EPOCH = "expiryDateEpoch";
    }

    /**
     * FIELD_ID repeats "id", but FIELD_LOT_ID is "lotID" rather than the top-level "lot_id".
     */
    public static class PowerEnfocementRequests {
        public static final String TABLE_NAME = "powerEnforcementRequests";
        public static final String FIELD_ID = "id";
        public static final String FIELD_LOT_ID = "lotID";
        public static final String FIELD_CREATED = "created";
        public static final String FIELD_IS_RESTRICTED = "isRestricted";
    }

    /**
     * Values mix a leading capital (ActivityType, ContextImage, PlateNumberCorrected) with lower
     * camel case. FIELD_GUID, FIELD_LINKED_GUID and FIELD_PLATE_ACTIVITY_RECORD_ID are three
     * separate columns.
     */
    public static class PlateActivity {
        public static final String TABLE_NAME = "plateActivity";
        public static final String FIELD_PLATE_NUMBER = "plateNumber";
        public static final String FIELD_EVENET_DATE = "eventDate";
        public static final String FIELD_USER_ID = "userId";
        public static final String FIELD_DEVICE_ID = "deviceId";
        public static final String FIELD_LOCATION_LATITUDE = "locLat";
        public static final String FIELD_LOCATION_LONGITUDE = "locLong";
        public static final String FIELD_ACTIVITY_TYPE = "ActivityType";
        public static final String FIELD_LOT_ID = "lotId";
        public static final String FIELD_CONTEXT_IMAGE = "ContextImage";
        public static final String FIELD_CROPPED_IMAGE = "croppedImage";
        public static final String FIELD_RECEIVED_DATE = "receivedDate";
        public static final String FIELD_CONDITION_MET = "conditionMet";
        public static final String FIELD_PLATE_NUMBER_CORRECTED = "PlateNumberCorrected";
        public static final String FIELD_PLATE_ACTIVITY_RECORD_ID = "plateActivityRecordId";
        public static final String FIELD_LINKED_GUID = "linkedGUID";
        public static final String FIELD_GUID = "guid";
        public static final String FIELD_LPR_CONFIDENCE_LEVEL = "lprConfidenceLevel";

    }

    /**
     * Shares several constant names with PlateActivity, but the values differ: FIELD_USER_ID is
     * "userID" here and "userId" there, FIELD_LOT_ID is "lotID" and "lotId", and
     * FIELD_CONTEXT_IMAGE is "contextImage" and "ContextImage". Constants must not be swapped
     * between the two classes.
     */
    public static class TireChalk {
        public static final String TABLE_NAME = "tireChalk";
        public static final String FIELD_PLATE_NUMBER = "plateNumber";
        public static final String FIELD_EVENET_DATE = "eventDate";
        public static final String FIELD_USER_ID = "userID";
        public static final String FIELD_DEVICE_ID = "deviceId";
        public static final String FIELD_LOCATION_LATITUDE = "locLat";
        public static final String FIELD_LOCATION_LONGITUDE = "locLong";
        public static final String FIELD_LOT_ID = "lotID";
        public static final String FIELD_CONTEXT_IMAGE = "contextImage";
        public static final String FIELD_CROPPED_IMAGE = "croppedImage";
        public static final String FIELD_GUID = "guid";
        /**
         * Expiry and sent are the only two TireChalk columns whose values do not also appear in
         * PlateActivity.
         */
        public static final String FIELD_TIRECHALK_EXPIRY = "tireChalkExpiry";
        public static final String FIELD_TIRECHALK_SENT = "tireChalkSent";

    }
}
