/*
 * Stores one server connection profile: a display name, a URL, login credentials, an access key
 * and a flag for accepting any certificate. Profiles round-trip through JSON with asJSONObject and
 * the JSON constructor, which use the same keys, and through a Parcel with writeToParcel and the
 * Parcel constructor. Identity rests on the id alone: equals and hashCode compare only it, and a
 * new profile gets a random UUID. getAPIURL turns the stored URL into an endpoint ending in
 * includes/api.php, and isValid relies on that result when deciding whether a profile is complete.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.gallarex.awhmcs2.utils.StringUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileItem implements Parcelable {
    private String _id;
    private String _name;
    private String _URL;
    private String _username;
    private String _password;
    private String _access_key;

    /**
     * Kept as a Boolean object, so it is null on a profile made with the no-argument constructor;
     * trustAllCertificates and writeToParcel treat null as false.
     */
    private Boolean _trust_all_certificates;

    /**
     * Only the id is set; every other field stays null until the setters fill it, so isValid
     * returns false for a fresh profile.
     */
    public ProfileItem() {
        _id = UUID.randomUUID().toString();
    }

    public ProfileItem(JSONObject row) {
        initFromJSONObject(row);
    }

    /**
     * Every key except "trust_all" is required: the first missing one throws, and the catch ends
     * the method with the remaining fields null. A missing "trust_all" is taken as false.
     */
    private void initFromJSONObject(JSONObject row) {
        try {
            _id = row.getString("id");
            _name = row.getString("name");
            _URL = row.getString("url");
            _username = row.getString("username");
            _password = row.getString("password");
            _access_key = row.getString("access_key");
            if (row.has("trust_all")) {
                _trust_all_certificates = row.getBoolean("trust_all");
            } else {
                _trust_all_certificates = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two profiles are equal when their ids are equal, whatever their name, URL or
        // credentials, so an edited profile stays equal to the stored copy with the same id.
        boolean result = false;
        if (obj != null && obj instanceof ProfileItem) {
            ProfileItem other = (ProfileItem) obj;
            result = getID().equals(other.getID());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, with 0 for a null id, so equal profiles hash
        // alike.
        return getID() != null ? getID().hashCode() : 0;
    }

    /**
     * Writes the same keys that initFromJSONObject reads, so the result can be stored and later
     * passed back to the JSON constructor.
     */
    public JSONObject asJSONObject() {
        JSONObject result = new JSONObject();
        try {
            result.put("id", _id);
            result.put("name", _name);
            result.put("url", _URL);
            result.put("username", _username);
            result.put("password", _password);
            result.put("access_key", _access_key);
            result.put("trust_all", _trust_all_certificates);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public ProfileItem(Parcel in) {
        _id = in.readString();
        _name = in.readString();
        _URL = in.readString();
        _username = in.readString();
        _password = in.readString();
        _access_key = in.readString();
        // The flag was written as an int, 1 for true and 0 otherwise, so a null flag comes back as
        // false.
        _trust_all_certificates = (in.readInt() == 1);
    }

    public boolean isAPIUrlValid() {
        return URLUtil.isValidUrl(getAPIURL());
    }

    /**
     * Is this profile complete?
     *
     * @return true or false
     */
    public boolean isValid() {
        // Checks the name, URL, username, password and access key in turn, each step running only
        // while result is still true; all five must be non-null and non-empty, and the URL must
        // also produce a valid API URL.
        boolean result = true;
        if (result) {
            result = (_name != null) && (_name.length() > 0) ? true : false;
        }
        if (result) {
            result = (_URL != null) && (_URL.length() > 0) && URLUtil.isValidUrl(getAPIURL()) ? true : false;
        }
        if (result) {
            result = (_username != null) && (_username.length() > 0) ? true : false;
        }
        if (result) {
            result = (_password != null) && (_password.length() > 0) ? true : false;
        }
        if (result) {
            result = (_access_key != null) && (_access_key.length() > 0) ? true : false;
        }
        return result;
    }

    public String getID() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getURL() {
        return _URL;
    }

    public String getRootDomainURL() {
        String result = _URL;
        if (_URL != null && _URL.length() > 0) {
            String tmpLowerURL = _URL.toLowerCase();
            result = String.format("%s", _URL);

            if (!tmpLowerURL.startsWith("http")) {
                result = String.format("http://%s", result);
            }

            // Always go back to root: http://<some url>/
            if (tmpLowerURL.endsWith("includes/api.php")) {
                result = result.replace("includes/api.php", "");
            }
        }

        return result;
    }

    public String getAPIURL() {
        String result = _URL;
        if (_URL != null && _URL.length() > 0) {
            String tmpLowerURL = _URL.toLowerCase();
            result = String.format("%s", _URL);

            if (!tmpLowerURL.startsWith("http")) {
                result = String.format("http://%s", result);
            }

            // Always go back to root: http://<some url>/
            if (tmpLowerURL.endsWith("includes/api.php")) {
                result = result.replace("includes/api.php", "");
            }

            // Append the server-side include
            if (!result.toLowerCase().endsWith("api.php")) {
                result = StringUtils.appendPath(result, "includes/api.php");
            }
        }

        return result;
    }

    public String getUsername() {
        return _username;
    }

    public String getPassword() {
        return _password;
    }

    public boolean trustAllCertificates() {
        return _trust_all_certificates != null ? _trust_all_certificates.booleanValue() : false;
    }

    public String getMD5Password() {
        return StringUtils.md5(_password);
    }

    /**
     * Needs a non-null password, since replace is called on _password directly before hashing.
     */
    public String getMD5HTMLEntityPassword() {
        // "&" must be replaced first; otherwise the "&" inside entities added by the later steps
        // would be escaped again. Example: "a&<b" becomes "a&amp;&lt;b" before hashing.
        final String htmlEncodedPassword = _password
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&#039;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
        return StringUtils.md5(htmlEncodedPassword);
    }

    public String getAccessKey() {
        return _access_key;
    }

    public void setName(String value) {
        _name = value;
    }

    public void setURL(String value) {
        _URL = value;
    }

    public void setUsername(String value) {
        _username = value;
    }

    public void setPassword(String value) {
        _password = value;
    }

    public void setAccessKey(String value) {
        _access_key = value;
    }

    public void setTrustAllCertificates(boolean value) {
        _trust_all_certificates = value;
    }

    @Override
    public String toString() {
        // Example: name "Main" and URL "host" give "Main - host"; an unset field prints as "null".
        return String.format("%s - %s", _name, _URL);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Static Constructor
    ////////////////////////////////////////////////////////////////////////////////
    public static ArrayList<ProfileItem> factoryCreateList(JSONArray rows) {
        // A non-object element is skipped by the catch; an object missing a required key still
        // yields a profile, with the fields after that key left null.
        ArrayList<ProfileItem> result = new ArrayList<ProfileItem>();
        for (int index = 0; index < rows.length(); index++) {
            try {
                JSONObject item = rows.getJSONObject(index);
                ProfileItem profileItem = new ProfileItem(item);
                result.add(profileItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The field order must match the Parcel constructor, with the certificate flag written
        // last as an int.
        parcel.writeString(_id);
        parcel.writeString(_name);
        parcel.writeString(_URL);
        parcel.writeString(_username);
        parcel.writeString(_password);
        parcel.writeString(_access_key);
        if (_trust_all_certificates != null && _trust_all_certificates.booleanValue()) {
            parcel.writeInt(1);
        } else {
            parcel.writeInt(0);
        }
    }

    /**
     * Android uses this static field to rebuild profiles from a Parcel through the Parcel
     * constructor and to allocate typed arrays.
     */
    public static final Parcelable.Creator<ProfileItem> CREATOR
            = new Parcelable.Creator<ProfileItem>() {
        public ProfileItem createFromParcel(Parcel in) {
            return new ProfileItem(in);
        }

        public ProfileItem[] newArray(int size) {
            return new ProfileItem[size];
        }
    };
}
