/*
 * Application entry point that readies shared services before any screen runs. onCreate first
 * initializes SharedPreferenceUtil, because the database callbacks below read and write the stored
 * schema version there. It then opens the local database with a stepwise schema upgrade and builds
 * the API url from the saved server name. It then starts background work, registers the Parse
 * installation and a named secondary Firebase app, and fills static fields used elsewhere. Several
 * static fields set here (threadPool, baseFilePath, HttpPostRequest.url) hold null until onCreate
 * has run.
 */
package com.bridenor.android;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvinia.beacon.Beacon;
import com.bridenor.android.activities.CustomerAddEditActivity;
import com.bridenor.android.activities.OnTrackLoginActivity;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.User;
import com.bridenor.android.http.HttpPostRequest;
import com.bridenor.android.push.ParsePushIntentReceiver;
import com.bridenor.android.storage.DatabaseConfig;
import com.bridenor.android.storage.DatabaseUtil;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.sync.DownloadShareText;
import com.bridenor.android.sync.SyncTransactionService;
import com.bridenor.android.threadpool.ThreadPool;
import com.bridenor.android.util.AppExecutors;
import com.parse.Parse;
import com.parse.ParseInstallation;

/**
 * Extends MultiDexApplication, so the app's classes may span more than one dex file.
 */
public class OntrackApplication extends MultiDexApplication {
    public final static String TAG = "BrideNor";
    public final static boolean DEBUG = false;
    /**
     * One sender value shared by two places: the Parse installation field "GCMSenderId" and the
     * GCM sender id of the secondary Firebase app.
     */
    public final static String GCM_SENDER_ID_OR_PROJECT_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Shared static pool created in onCreate; DownloadShareText is queued on it there.
     */
    public static ThreadPool threadPool;
    public final static String KEY_KEEP_LOGIN = "keep_login_me";
    private final static String KEY_UDID="key_udid";
    /**
     * Assigned in onCreate from the external storage root plus "/StreetInvoice".
     */
    public static String baseFilePath;

    /**
     * Target schema version. It is passed to DatabaseUtil.init and written to the "old_db_ver"
     * preference once creation or an upgrade finishes.
     */
    public static final int LOCAL_DB_VERSION = 21;

    /**
     * Must run after SharedPreferenceUtil.init, since it reads the stored "current_apid".
     */
    private static void registerToParse(Context context) {

        Parse.setLogLevel(Parse.LOG_LEVEL_DEBUG);
        // App id, client key and server url all come from string resources, so each build's
        // resources choose the Parse backend.
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(context.getString(R.string.key_parse_application_id))
                .clientKey(context.getString(R.string.key_parse_client_key))
                .server(context.getString(R.string.key_parse_server))
                .build()
        );
        // Tags the installation with the OS string from the login screen and the sender id before
        // the single background save below.
        ParseInstallation.getCurrentInstallation().put("deviceInfo", OnTrackLoginActivity.getOsString());
        ParseInstallation.getCurrentInstallation().put("GCMSenderId", GCM_SENDER_ID_OR_PROJECT_ID);
        ParseInstallation.getCurrentInstallation().saveInBackground();
        //re-register the stored APID when it differs from the current installation id
        String APID=SharedPreferenceUtil.getString("current_apid",null);
        // A missing preference gives null, which TextUtils.isEmpty treats as empty, so nothing is
        // re-registered. An id equal to the current installation id is also skipped. Only a
        // stored, differing id triggers registerAPID on the network executor.
        if(!TextUtils.isEmpty(APID) && !APID.equals(ParseInstallation.getCurrentInstallation().getInstallationId())){
            AppExecutors.getInstance().networkIO().execute(ParsePushIntentReceiver::registerAPID);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //initialize android utils (preference, database..) framework
        SharedPreferenceUtil.init(this);

        // The database is named "Bridenor_And" at LOCAL_DB_VERSION. The schema version that
        // onUpgrade branches on is kept in the "old_db_ver" preference, not taken from a version
        // argument.
        DatabaseUtil.init(this, "Bridenor_And", LOCAL_DB_VERSION, new DatabaseConfig() {
            @Override
            public void onCreate(SQLiteDatabase db) throws Exception {
                // Records a fresh database as already current, so a later onUpgrade reads 21 and
                // runs only the default branch.
                SharedPreferenceUtil.putValue("old_db_ver", LOCAL_DB_VERSION);
                SharedPreferenceUtil.save();
            }

            // Upgrades in two passes, both keyed on the stored version. The first switch applies
            // fixes for one version only. The second falls through from the stored version to the
            // end. Every path ends in default, which stores LOCAL_DB_VERSION.
            @Override
            public void onUpgrade(SQLiteDatabase db) throws Exception {
                //query stored old data version int
                int oldDBVer = SharedPreferenceUtil.getInt("old_db_ver", LOCAL_DB_VERSION / 13 * 2);

                //steps that only apply to a single old version
                switch (oldDBVer) {
                    // Version 2 also receives the columns that versions 5 and 6 get in the cases
                    // below. This pass has no fall-through, so each case lists its full set.
                    case 2:
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN 'SYPR_service_level' INTEGER NOT NULL DEFAULT 0");
                        executeSQL(db, "CREATE INDEX 'IDX_Customer' ON 'Customer' ('CUST_First_Name' ASC, 'CUST_Last_Name' ASC, 'CUST_Company' ASC, 'CUST_Active' ASC)");
                        executeSQL(db, "ALTER TABLE Customer ADD COLUMN CUST_deleted BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE Payment_Header ADD COLUMN PAYH_deleted BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE Invoice_Header ADD COLUMN INVH_deleted BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE Item ADD COLUMN ITEM_deleted BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE Customer ADD COLUMN CUST_Note VARCHAR");
                        executeSQL(db, "ALTER TABLE Sales_Rep ADD COLUMN CSR_Active BOOL NOT NULL DEFAULT 1");
                        break;
                    // Version 5 already has the version-2 changes, so it gets only the note column
                    // and the sales rep active flag.
                    case 5:
                        executeSQL(db, "ALTER TABLE Customer ADD COLUMN CUST_Note VARCHAR");
                        executeSQL(db, "ALTER TABLE Sales_Rep ADD COLUMN CSR_Active BOOL NOT NULL DEFAULT 1");
                        break;
                    case 6:
                        executeSQL(db, "ALTER TABLE Sales_Rep ADD COLUMN CSR_Active BOOL NOT NULL DEFAULT 1");
                        break;
                }

                //each version falls through to the steps of all later versions
                switch (oldDBVer) {
                    // From here, execution starts at the stored version's label and continues
                    // through every later case. For example, stored version 16 runs the 16, 17, 18
                    // and 19/20 steps and then default. A version with no label, such as 3 or 21,
                    // goes straight to default.
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Each statement goes through executeSQL. A failing one, such as adding a
                        // column that already exists, is logged and the rest of the upgrade still
                        // runs.
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Show_Ads BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Enable_Est BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Enable_M_Comp BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Enable_M_Price BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Enable_C_Aging BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Enable_Statment BOOL NOT NULL DEFAULT 0");
                    // The new currency and date format columns are NOT NULL, so they carry
                    // defaults that fill existing rows.
                    case 9:
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Currency VARCHAR NOT NULL DEFAULT '$'");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Date_Format VARCHAR NOT NULL DEFAULT 'MM/dd/yyyy'");
                    case 10:
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN job_cust_f1 VARCHAR");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN job_cust_f2 VARCHAR");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN job_cust_f3 VARCHAR");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN job_cust_f4 VARCHAR");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN job_cust_f5 VARCHAR");
                    // Versions 12 and 13 share one label below. A stored 11 adds the jobs flag and
                    // then continues into those steps.
                    case 11:
                        //JOB DELETED
                        executeSQL(db, "ALTER TABLE Jobs ADD COLUMN JOBS_deleted BOOL NOT NULL DEFAULT 0");
                    case 12:
                    case 13:
                        // Sync_Data holds one last_modified value per object_name. object_name is
                        // UNIQUE, so each object has at most one row; the UPDATEs in later steps
                        // rely on this.
                        executeSQL(db, "CREATE TABLE Sync_Data (object_name VARCHAR(10) UNIQUE,last_modified VARCHAR(25))");
                        executeSQL(db, "CREATE TABLE Notifications (N_ID INTEGER PRIMARY KEY NOT NULL DEFAULT (null) ,N_Key VARCHAR(40) DEFAULT (null) ,N_Value VARCHAR, N_Alert VARCHAR DEFAULT (null) ,Read BOOL,S_TIME DATETIME NOT NULL DEFAULT (CURRENT_TIMESTAMP))");

                        executeSQL(db, "ALTER TABLE Request_Queue ADD COLUMN reported BOOL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE Item ADD COLUMN ITEM_bb_id VARCHAR(30)");
                        executeSQL(db, "ALTER TABLE Item_Price ADD COLUMN ITPR_bb_id VARCHAR(30)");
                        executeSQL(db, "CREATE TABLE Cached_Payment_Header (PAYH_Payment_ID INT PRIMARY KEY  NOT NULL  DEFAULT (0) ,PAYH_Trans_Type CHAR(1),PAYH_Customer_ID INT NOT NULL DEFAULT (0) ,PAYH_Date DATETIME NOT NULL, PAYH_Payment_Method_ID INT NOT NULL  DEFAULT (0), PAYH_Amount NUMERIC(18,2) NOT NULL DEFAULT (0), PAYH_Payment_Ref VARCHAR(50) NOT NULL ,PAYH_Payment_No INTEGER,PAYH_deleted BOOL NOT NULL DEFAULT (0) , PAYH_Note VARCHAR(100), PAYH_Company_ID INTEGER)");
                        executeSQL(db, "CREATE TABLE Cached_Payment_Header (PAYH_Payment_ID INT PRIMARY KEY  NOT NULL  DEFAULT (0) ,PAYH_Trans_Type CHAR(1),PAYH_Customer_ID INT NOT NULL DEFAULT (0) ,PAYH_Date DATETIME NOT NULL, PAYH_Payment_Method_ID INT NOT NULL  DEFAULT (0), PAYH_Amount NUMERIC(18,2) NOT NULL DEFAULT (0), PAYH_Payment_Ref VARCHAR(50) NOT NULL ,PAYH_Payment_No INTEGER,PAYH_deleted BOOL NOT NULL DEFAULT (0) , PAYH_Note VARCHAR(100), PAYH_Company_ID INTEGER)");
                        executeSQL(db, "CREATE TABLE Cached_Invoice_Header (INVH_Invoice_ID INT PRIMARY KEY NOT NULL DEFAULT 0,INVH_Customer_ID INT NOT NULL DEFAULT 0,INVH_Trans_Type CHAR(1) NOT NULL, INVH_Void BOOLEAN NOT NULL DEFAULT 0, INVH_Date DATETIME NOT NULL, INVH_Total NUMERIC(18,3)  NOT NULL DEFAULT 0, INVH_Grand_Total NUMERIC(18,3)  NOT NULL DEFAULT 0, INVH_Invoice_No VARCHAR, INVH_deleted BOOL NOT NULL DEFAULT 0)");
                        executeSQL(db, "ALTER TABLE Request_Queue ADD COLUMN pk_id VARCHAR(20) DEFAULT (null)");
                    case 14:
                        executeSQL(db, "CREATE TABLE IF NOT EXISTS Print_Formats (Print_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , Name VARCHAR(60), Desc VARCHAR(100), Size VARCHAR(60), Object VARCHAR(10), URL TEXT)");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Enable_Print BOOL NOT NULL DEFAULT 0");
                    case 15:
                        executeSQL(db, "ALTER TABLE Item ADD COLUMN 'ITEM_Cost' DOUBLE NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Show_Cost BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Edit_Cost BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Show_Profit BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "CREATE TABLE `Report_Groups` (`REPG_Group_ID` INT PRIMARY KEY NOT NULL DEFAULT 0,`REPG_Object` VARCHAR(20) NOT NULL ,`REPG_Description` CHAR(56)  NOT NULL ,`REPG_Sort` INT  NOT NULL DEFAULT 0)");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Enable_Reports BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Enable_Charts BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Enable_Report_Export BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Enable_Sign BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Enable_Logo BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Over_Invoice_Limit BOOL NOT NULL DEFAULT 0");
                        // Cached_Invoice_Header was created in the 12/13 step, so this ALTER needs
                        // that table to be present.
                        executeSQL(db, "ALTER TABLE Cached_Invoice_Header ADD COLUMN INVH_Job_ID INTEGER NOT NULL DEFAULT 0");

                    case 16:
                        //email stat
                        executeSQL(db, "ALTER TABLE Invoice_Header ADD COLUMN INVH_Email_Stat CHAR(1)");
                        executeSQL(db, "ALTER TABLE Invoice_Header ADD COLUMN INVH_Company_ID INTEGER NOT NULL DEFAULT 0");
                        //Add additional invoice columns
                        executeSQL(db, "ALTER TABLE Invoice_Header ADD COLUMN INVH_Term_ID INTEGER NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE Invoice_Header ADD COLUMN INVH_Paid BOOL NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE Invoice_Header ADD COLUMN INVH_Balance NUMERIC(18,3) NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE Invoice_Header ADD COLUMN INVH_Due_Date DATETIME");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_PO_Label VARCHAR(50)");
                        // The cache is dropped after the ALTERs above. CREATE ... AS SELECT ...
                        // WHERE 0 then copies Invoice_Header's current column list with no rows,
                        // so the cache matches the widened header table.
                        executeSQL(db, "DROP TABLE IF EXISTS Cached_Invoice_Header");
                        executeSQL(db, "CREATE TABLE IF NOT EXISTS Cached_Invoice_Header AS SELECT * FROM `Invoice_Header` WHERE 0");

                        //terms
                        executeSQL(db, "ALTER TABLE Terms ADD COLUMN TERM_Days INT NOT NULL DEFAULT -1");

                        // Moves the INVOICE row's sync timestamp back to an early date, then
                        // queues SyncTransactionService work with arg_sync_what SYNC_INV and
                        // arg_server_latest "1".
                        executeSQL(db, "UPDATE Sync_Data SET last_modified='1980-01-01 00:00:00' WHERE object_name='INVOICE'");
                        Intent syncInvoice=new Intent();
                        syncInvoice.putExtra("arg_sync_what", "SYNC_INV");
                        syncInvoice.putExtra("arg_server_latest", "1");
                        // Uses the application context, so the work is not tied to any activity.
                        SyncTransactionService.enqueueWork(getApplicationContext(),syncInvoice);
                    case 17:
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Stm_Post_Send CHAR(1) NOT NULL DEFAULT 'S'");
                        executeSQL(db, "ALTER TABLE Customer ADD COLUMN CUST_Send_Stm CHAR(1) NOT NULL DEFAULT 'D'");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Home_Msg VARCHAR");
                    case 18:
                        executeSQL(db, "CREATE TABLE Payment_Gateways ('PAYG_ID' INTEGER PRIMARY KEY NOT NULL ,'PAYG_Company_ID' INTEGER NOT NULL DEFAULT (0) ,'PAYG_Name' VARCHAR NOT NULL ,'PAYG_Code' VARCHAR NOT NULL ,'PAYG_Sort' INTEGER NOT NULL DEFAULT (0) ,'PAYG_Key' VARCHAR)");
                        executeSQL(db, "ALTER TABLE System_Pref ADD COLUMN SYPR_Def_Gateway INT NOT NULL DEFAULT 0");
                        executeSQL(db, "ALTER TABLE Payment_Header ADD COLUMN PAYH_Email_Stat CHAR(1)");
                        executeSQL(db, "ALTER TABLE Payment_Header ADD COLUMN PAYH_Company_ID INTEGER NOT NULL DEFAULT (0)");
                        executeSQL(db, "ALTER TABLE Payment_Header ADD COLUMN PAYH_Applied DOUBLE NOT NULL DEFAULT (0)");
                        executeSQL(db, "ALTER TABLE Payment_Header ADD COLUMN PAYH_Total_Refund DOUBLE NOT NULL DEFAULT (0)");
                        executeSQL(db, "ALTER TABLE Payment_Header ADD COLUMN PAYH_Void BOOLEAN NOT NULL DEFAULT (0)");
                        executeSQL(db, "DROP TABLE IF EXISTS Cached_Payment_Header");
                        // Mirrors the invoice step: Payment_Header gains its columns first, and
                        // the empty cache table then copies the resulting column layout.
                        executeSQL(db, "CREATE TABLE IF NOT EXISTS Cached_Payment_Header AS SELECT * FROM `Payment_Header` WHERE 0");

                        // Resets the PAYMENT sync timestamp and queues a SYNC_PAY job, the same
                        // way as the invoice step in case 16.
                        executeSQL(db, "UPDATE Sync_Data SET last_modified='1981-01-01 00:00:00' WHERE object_name='PAYMENT'");
                        Intent syncPayment = new Intent();
                        syncPayment.putExtra("arg_sync_what", "SYNC_PAY");
                        syncPayment.putExtra("arg_server_latest", "1");
                        SyncTransactionService.enqueueWork(getApplicationContext(), syncPayment);
                    case 19:
                    case 20:
                        executeSQL(db, "CREATE TABLE 'Saved_Cards' ('SC_ID' INTEGER PRIMARY KEY  NOT NULL , 'SC_Desc' VARCHAR(30), 'SC_Gateway_ID' INTEGER NOT NULL  DEFAULT 0, 'SC_Customer_ID' INTEGER NOT NULL  DEFAULT 0, 'SC_Sort' INTEGER NOT NULL  DEFAULT 0, 'SC_Default' BOOL NOT NULL DEFAULT 0)");
                    // Reached by every stored version, with or without earlier steps. Writing
                    // LOCAL_DB_VERSION here means the next run starts from the current version.
                    default: {
                        SharedPreferenceUtil.putValue("old_db_ver", LOCAL_DB_VERSION);
                        SharedPreferenceUtil.save();
                    }
                }
            }

            //executes a single statement, logging instead of throwing on failure
            private void executeSQL(SQLiteDatabase db, String sql) {
                // The message is concatenated with "" so a null message is logged as "null".
                try {
                    db.execSQL(sql);
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage() + "");
                }
            }

        });

        // thread pool creating
        threadPool = ThreadPool.getNewIntance(5);

        // The singleton is used twice below: for the Crashlytics user id and for the device id.
        User user = User.getInstance();
        // An unset server gives "". The next statement then uses this value as the replacement in
        // replaceAll, so the key_express_url resource is read as a regex, and '$' or '\' in the
        // server name would be treated as special characters.
        String key_server = SharedPreferenceUtil.getString("key_server", "");

        // handle api url base on server name
        HttpPostRequest.url = getString(R.string.sync_url).replaceAll(getString(R.string.key_express_url), key_server);

        // set user id to crashlytics if user logged
        if (!TextUtils.isEmpty(user.getUid()))
            FirebaseCrashlytics.getInstance().setUserId(user.getUid());

        // Called only after the preferences and the database have been initialized above.
        CommonsDAO.loadSystemPreference();

        //download share text from dev or production depending on the api url
        String shareTextUrl = ((HttpPostRequest.url != null && HttpPostRequest.url.contains("dev/")) ? getString(R.string.test_share_text_url) : getString(R.string.share_text_url));
        // The url choice depends on HttpPostRequest.url having been set first: a url containing
        // "dev/" selects test_share_text_url. The download runs on the shared pool, not on the
        // main thread.
        threadPool.execute(new DownloadShareText(shareTextUrl));

        //device id ... initialize once before query from anywhere
        if (TextUtils.isEmpty(user.getDeviceId())) user.generateDeviceId(this);

        //base path for app files
        baseFilePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/StreetInvoice";
        //register to parse
        registerToParse(this);

        // Initialize secondary Firebase
        try {
            // FirebaseApp.getInstance throws when no app of that name exists. Reaching the catch
            // therefore means "secondary" is not yet initialized, and it is created exactly once
            // per process.
            FirebaseApp.getInstance("secondary");
        } catch (Exception e) {
            // Builds the options with the same sender id that the Parse installation records.
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                    .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setGcmSenderId(GCM_SENDER_ID_OR_PROJECT_ID)
                    .build();
            FirebaseApp.initializeApp(this, options, "secondary");
        }

        // Copies the resource string into a static field, so the customer screen can read it
        // without a context.
        CustomerAddEditActivity.OTHER_EMAIL = getString(R.string.email_other);
        // Runs last, after the other setup steps.
        initBeacon();
    }
    /**
     * Builds the Beacon once, using the id from resources and with its logging turned off.
     */
    private void initBeacon() {
        // init help scout
        new Beacon.Builder()
                .withBeaconId(getString(R.string.beacon_id))
                .withLogsEnabled(false)
                .build();
    }
}
