/*
 * Keeps the signed-in user's identifiers (uid, sid, db version, device id and data version) in
 * memory and mirrors them to SharedPreferenceUtil under fixed keys. getInstance builds one shared
 * object filled by load(). save sets the server values in memory at once and persists them on the
 * disk executor, while saveDataVersion, resetDataVersion and generateDeviceId write on the calling
 * thread. logout clears the stored session keys and drops the shared instance, so the next
 * getInstance reloads from preferences.
 */
package com.bridenor.android.dao;

import android.content.Context;
import android.text.TextUtils;

import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.UDID;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
  private static final String KEY_UID = "key_uid";
  private static final String KEY_SID = "key_sid";
  private static final String KEY_DBVER = "key_dbver";
  private static final String KEY_UDID = "key_udid";
  private static final String KEY_VER = "key_ver";
  private static final String KEY_DATA_VERSION = "key_db_version";

  private String uid = null;
  private String sid = null;
  private String dbVer = null;
  private String did = null;
  private String ver = null;

  private static User sInstance;
  private static final Object LOCK = new Object();

  // Singleton User class
  public static User getInstance() {
    // A new object is built only while sInstance is null; after logout sets it back to null, the
    // next call creates and loads a fresh one.
    if (sInstance == null) {
      synchronized (LOCK) {
        sInstance = new User().load();
      }
    }
    return sInstance;
  }

  public void save(JSONObject json) {
    // getString throws on a missing key, so if "sid" or "db" is absent the fields assigned before
    // it keep their new values and nothing is persisted.
    try {
      uid = json.getString("uid");
      sid = json.getString("sid");
      dbVer = json.getString("db");
      AppExecutors.getInstance().diskIO().execute(() -> {
        SharedPreferenceUtil.putValue(KEY_UID, uid);
        SharedPreferenceUtil.putValue(KEY_SID, sid);
        SharedPreferenceUtil.putValue(KEY_DBVER, dbVer);
        SharedPreferenceUtil.save();
        // Reading back after the write also refreshes did and ver from storage.
        load();
      });
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void saveDataVersion(String version) {
    ver = version;
    SharedPreferenceUtil.putValue(KEY_DATA_VERSION, version);
    SharedPreferenceUtil.save();
  }

  public void resetDataVersion() {
    ver = "0";
    SharedPreferenceUtil.putValue(KEY_DATA_VERSION, "0");
    SharedPreferenceUtil.save();
  }

  public User load() {
    did = SharedPreferenceUtil.getString(KEY_UDID, null);
    uid = SharedPreferenceUtil.getString(KEY_UID, null);
    sid = SharedPreferenceUtil.getString(KEY_SID, null);
    dbVer = SharedPreferenceUtil.getString(KEY_DBVER, null);
    ver = SharedPreferenceUtil.getString(KEY_DATA_VERSION, null);
    return this;
  }

  public String getUid() {
    return uid;
  }

  public String getSid() {
    return sid;
  }

  public String getVer() {
    return ver;
  }

  public String getDbVer() {
    return dbVer;
  }

  public String getDeviceId() {
    return did;
  }

  public void generateDeviceId(Context context) {
    // A device id already restored by load() is kept, so generation happens only once per stored
    // value.
    if (TextUtils.isEmpty(did)) {
      did = (new UDID().getUDID(context));
      SharedPreferenceUtil.putValue(KEY_UDID, did);
      SharedPreferenceUtil.save();
    }
  }

  public void logout() {
    // KEY_UDID is not cleared here, so the device id comes back on the next load even though did
    // is nulled in memory.
    SharedPreferenceUtil.putValue(KEY_UID, null);
    SharedPreferenceUtil.putValue(KEY_SID, null);
    SharedPreferenceUtil.putValue(KEY_DBVER, null);
    SharedPreferenceUtil.putValue(KEY_DATA_VERSION, null);
    SharedPreferenceUtil.putValue("key_password", null);
    uid = null;
    did = null;
    sid = null;
    SharedPreferenceUtil.save();
    sInstance = null;
  }
}
