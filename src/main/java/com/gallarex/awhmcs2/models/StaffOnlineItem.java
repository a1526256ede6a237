/*
 * Represents one staff session, read from a JSON row with a username, login time, IP address and
 * last visit, all kept as strings. factoryCreateList turns a JSON array into a list of these. The
 * Parcelable methods let instances pass between Android components. The login time is parsed
 * through DateUtils only when getLoginDate is called.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallarex.awhmcs2.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffOnlineItem implements Parcelable {

    private String      _adminusername;
    private String      _logintime;
    private String      _ipaddress;
    private String      _lastvisit;

    public StaffOnlineItem() {
    }

    public StaffOnlineItem(JSONObject jsonObject) {
        initFromJSONObject(jsonObject);
    }

    private void initFromJSONObject(JSONObject jsonObject) {
        // Keys are read in order, and the first missing one throws. That field and every field
        // after it stay null, while the earlier fields keep their values.
        try {
            _adminusername = jsonObject.getString("adminusername");
            _logintime = jsonObject.getString("logintime");
            _ipaddress = jsonObject.getString("ipaddress");
            _lastvisit = jsonObject.getString("lastvisit");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public String getAdminUsername( ) {
        return _adminusername;
    }

    public String getLoginTimeStr() {
        return _logintime;
    }

    public Date getLoginDate() {
        return DateUtils.parseServerLocalDateString(_logintime);
    }

    public String getIPAddress() {
        return _ipaddress;
    }

    public String getLastVisit() {
        return _lastvisit;
    }


    /**
     * Returns the username, which is null if the JSON row lacked that key.
     */
    @Override
    public String toString() {
        return _adminusername;
    }

    /**
     * Reads the four strings in the order writeToParcel writes them. Changing one order without
     * the other shifts every field.
     */
    public StaffOnlineItem(Parcel in) {
        _adminusername = in.readString();
        _logintime = in.readString();
        _ipaddress = in.readString();
        _lastvisit = in.readString();
    }

    public static final Creator<StaffOnlineItem> CREATOR = new Creator<StaffOnlineItem>() {
        @Override
        public StaffOnlineItem createFromParcel(Parcel in) {
            return new StaffOnlineItem(in);
        }

        @Override
        public StaffOnlineItem[] newArray(int size) {
            return new StaffOnlineItem[size];
        }
    };

    /**
     * Entries that are not JSON objects are logged and skipped, so the result can be shorter than
     * the array. An empty array gives an empty list.
     */
    public static ArrayList<StaffOnlineItem> factoryCreateList(JSONArray jsonArray) {
        ArrayList<StaffOnlineItem> typedrows = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = jsonArray.getJSONObject(i);
                typedrows.add(new StaffOnlineItem(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return typedrows;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(_adminusername);
        parcel.writeString(_logintime);
        parcel.writeString(_ipaddress);
        parcel.writeString(_lastvisit);
    }
}
