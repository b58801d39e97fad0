/*
 * Turns a raw server reply into a status code plus either the whole JSON object (for code 200) or
 * an error message. The message is looked up in the Error_Code table through
 * CommonsDAO.getNameById. If the lookup finds nothing, built-in texts for 401 to 403 are used,
 * then a generic one. Empty input or invalid JSON gives code -1 with no data and no error, and
 * instances come only from from.
 */
package com.bridenor.android.dao;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    public static final int OK_200 = 200;

    private int code;
    private String error;
    private JSONObject data;

    private Response() {
    }

    public static Response from(String data) {
        Response resp = new Response();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject ja = new JSONObject(data);
                // optInt yields 0 when "a" is missing or not numeric, so such a reply becomes code
                // 0 with an error message.
                int code = ja.optInt("a");
                resp.code = code;
                if (code == 200) {
                    resp.data = ja;
                } else {
                    String msg = CommonsDAO.getNameById("Error_Code",
                            "ERR_Description", "ERR_Error_ID", String.valueOf(code));
                    if (msg.equals("")) {
                        if (code == 403) {
                            msg = "Invalid login credentials";
                        } else if (code == 402) {
                            msg = "Device not registered";
                        } else if (code == 401) {
                            msg = "Account expired";
                        } else {
                            msg = "Error #" + code + " Contact Support";
                        }
                    }
                    resp.error = msg;
                }
            } catch (JSONException e) {
                resp.code = -1;
            }
        } else {
            resp.code = -1;
        }
        return resp;
    }

    public JSONObject getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    public int getCode() {
        return code;
    }
}
