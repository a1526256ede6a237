/*
 * Keeps app-wide state in one lazily created instance: the saved connection profiles, the active
 * profile, user preferences and the data fetched for the logged-in admin. Profiles live as a JSON
 * document in a private file, while the active profile id and settings live in the default
 * SharedPreferences, so most accessors need a non-null context. initInstance must run once with a
 * context before getInstance returns anything but null. Changes to the active profile, permissions
 * or stats are announced by broadcast intents so screens can refresh.
 */
package com.gallarex.awhmcs2.models;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.network.NetManager;
import com.gallarex.awhmcs2.utils.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Model {
	
	public static final String TAG = NetManager.class.getSimpleName();	
	private static Model instance = null;
	private static final String profileFilename = "profiles.dat";
	
	/**
	 * Permission names are looked up in the list given to setAllowedPermissions, so they must
	 * match those entries exactly after trimming.
	 */
	public static String PERMISSION_LIST_CLIENTS = "List Clients";
	public static String PERMISSION_SUPPORT_CENTER = "Support Center Overview";
	public static String PERMISSION_ADD_ORDER = "Add New Order";
	public static String PERMISSION_VIEW_ORDERS = "View Orders";
	public static String PERMISSION_MAIN_HOMEPAGE = "Main Homepage";
	public static String PERMISSION_VIEW_INCOME_TOTALS = "View Income Totals";
	public static String PERMISSION_TODO_LIST = "To-Do List";
	public static String PERMISSION_VIEW_ACTIVITY_LOG = "View Activity Log";
	public static String PERMISSION_WHOIS_LOOKUP = "WHOIS Lookups";
	public static String PERMISSION_OPEN_TICKET = "Open New Ticket";
	public static String PERMISSION_CREATE_INVOICE = "Create Invoice";
	public static String PERMISSION_VIEW_PROMOTIONS = "View Promotions";
	public static String PERMISSION_PERFORM_MODULE_CMD_OPS = "Perform Server Operations";
	
	/**
	 * Used only to show error dialogs; the context field below serves preferences, files and
	 * broadcasts.
	 */
	private Context screenContext = null;
	private Context context = null;
	private StatsModel _stats = new StatsModel(); 
	private ArrayList<ProfileItem> _profiles = new ArrayList<ProfileItem>();
	private ProfileItem _currentProfile = null;
	private String _signature = null;
	private String _adminNotes = null;
	private String _adminName = null;
	/**
	 * An empty map grants every permission; see hasPermission.
	 */
	private HashMap<String,Boolean> _allowedPermissions = new HashMap<String, Boolean>();
	private boolean _androidLicense = false;
	private NetManager net = NetManager.getInstance();
	private String  _ticketReply = null;
	/**
	 * Starts true when a PIN is stored, so the app opens locked until setPinLocked clears it.
	 */
	private Boolean _pinLocked = false;
	private Boolean _tabletLayout = false;
	private Long    _ntpTime = 0L;
	private Bundle  _drawerSupportBundle = null;
	private boolean _isTablet = false;
	
	//============================================================================================
    // Class Setup
    //============================================================================================
    private Model(Context ctx) {
    	// With a null context nothing is loaded, leaving the profile list empty and without the
    	// demo profile.
    	context = ctx;
    	if (ctx != null) {
    		_isTablet = context.getResources().getBoolean(R.bool.isTablet);
    		// Profiles must be loaded before the stored logged-in id is matched against them, or
    		// the current profile would stay null.
    		loadProfileFile();
        	loadLoggedInProfile();
        	
        	if (hasPinCode()) {
        		_pinLocked = true;
        	}
    	}
    }
    
    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument, so setContext is the way to change it.
     */
    public synchronized static Model initInstance(Context ctx) {
        if (instance == null) {
            instance = new Model(ctx);
        }
        return instance;
    }
    
    public synchronized static Model getInstance() {
        return instance;
    }

    public void setContext(Context ctx) {
    	context = ctx;
    }
    
    public void setScreenContext(Context ctx) {
    	screenContext = ctx;
    }
    
    public void setDrawerSupportBundle(Bundle value) {
    	_drawerSupportBundle = value;
    }
    
    public Bundle getDrawerSupportBundle() {
    	return _drawerSupportBundle;
    }
    
    private void loadLoggedInProfile() {
    	String profileId = getLoggedInProfileID();
    	if (profileId != null) {
	    	// Matches by id; if no loaded profile has the stored id, the current profile stays
	    	// null.
	    	for(ProfileItem item : _profiles) {
	    		if (item.getID().compareTo(profileId) == 0) {
	    			_currentProfile = item;
	    			break;
	    		}
	    	}
    	}
    }
    
	private String getLoggedInProfileID() {
		String result = null;
		try {
			if (context != null) {
				// Any exception while reading preferences is swallowed and reported as no
				// logged-in profile.
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				result = sharedPref.getString("logged_in_profile_id", null);
			}
		} catch (Exception e) {}
		
		return result;
	}
	
    public void setTicketReply(String value) {
    	_ticketReply = value;
    }
    
    public String getTicketReply() {
    	return _ticketReply;
    }
    
    public void setLoggedInProfile(ProfileItem profile) {
    	setLoggedInProfileId(profile.getID());
    }
    
    public void setLoggedInProfileId(String value) {
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putString("logged_in_profile_id", value);
	    // apply writes in the background; after a null value is stored, getLoggedInProfileID
	    // returns null.
	    editor.apply();
    }
    
    public void loginProfile(ProfileItem profile) {
    	// The profile is made current and saved first, and NetManager.init runs before the admin
    	// details request so that request uses the profile's certificate setting.
    	setCurrentProfile(profile);
    	if (context != null)
    		NetManager.init(context, profile.trustAllCertificates());
    	net.getAdminDetails();
    	
    }
    
    public void getAdminDetails() {
    	if (getCurrentProfile() != null)
    		net.getAdminDetails();
    }
    
    public void logout() {
    	// Clearing the profile also clears the stored id and sends the user-changed broadcast;
    	// signature and notes become empty strings rather than null.
    	setCurrentProfile(null);
    	_stats = new StatsModel(); 
    	_adminNotes = "";
    	_signature = "";
    }
    
    public ArrayList<ProfileItem> getProfiles() {
    	return _profiles;
    }
    
    public boolean hasAndroidLicense() {
		// A profile whose URL contains the sample host is always treated as licensed; otherwise
		// the flag last set by setAndroidLicense is returned.
		return (_currentProfile != null && _currentProfile.getURL().contains("sample.hostpanel.example")) ? true : _androidLicense;
	}
	
	public void setAndroidLicense(String value) {
		boolean val = false;
		
		// Only "1" or "true", ignoring case and surrounding spaces, grant the license; null, empty
		// or any other text clears it.
		if (value != null && value.length() > 0)  {
			String lowerVal = value.toLowerCase().trim();
			if (lowerVal.equals("1") || lowerVal.equals("true")) {
				val = true;
			}
		}
		
		_androidLicense = val;
	}
	
	public void setAndroidLicense(boolean value) {
		_androidLicense = value;
	}

	public ProfileItem getCurrentProfile() {
		return _currentProfile;
	}

    public void setCurrentProfile(ProfileItem value) {
    		
    	// An equal profile already in the list is replaced at the same index, keeping list order;
    	// a new one is appended. Either way the whole list is rewritten to disk before the profile
    	// becomes current.
    	if (value != null && value.isValid()) {
	    	ArrayList<ProfileItem> profiles =  getProfiles();
	    	if (profiles.contains(value)) {
	    		int index = profiles.indexOf(value);
	    		profiles.remove(index);
	    		profiles.add(index, value);
	    	} else {
	    		profiles.add(value);
	    	}
	
	    	
	        saveProfilesToDisk();	    	
	        _currentProfile = value;
	        setLoggedInProfileId(value.getID());
    	} else {
    		_currentProfile = null;
    		setLoggedInProfileId(null);
    		
    	}
        
        // Sent in both branches, so listeners also hear about logout; this needs a non-null
        // context.
        Intent changedList = new Intent("com.gallarex.awhmcs.NOTIFICATION_LOGGEDIN_USER_CHANGED");
        context.sendBroadcast(changedList);
    }
    


    private void loadProfileFile() {
    	try {
			FileInputStream fis = context.openFileInput(Model.profileFilename);
			if (fis != null) {
				// The buffer is sized to the whole file so its content is read in one call.
				byte[] buffer = new byte[(int) fis.getChannel().size()];
				try {
					fis.read(buffer);
				} finally {
					fis.close();
				}
				String result = new String(buffer);
				if (result != null) {
					JSONObject obj = new JSONObject(result);	
					// A document without a profiles key leaves the current list untouched.
					if (obj.has("profiles")) {
						_profiles.clear();
						_profiles.addAll(ProfileItem.factoryCreateList(obj.getJSONArray("profiles")));
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// When nothing could be loaded, a demo profile is added in memory only; it reaches the
		// file once saveProfilesToDisk runs.
		if (_profiles != null && _profiles.size() == 0) {
			ProfileItem demo = new ProfileItem();
			demo.setName("Demo");
			demo.setURL("http://sample.hostpanel.example/");
			demo.setUsername("admin");
			demo.setPassword("PASSWORD_PLACEHOLDER");
			demo.setAccessKey("ACCESS_KEY_PLACEHOLDER");
			_profiles.add(demo);				
		}
	}
    
    public void saveProfilesToDisk() {
    	JSONObject profileObj = new JSONObject();
    	JSONArray profileArray = new JSONArray();
    	
    	for(ProfileItem item : _profiles) {
    		// Each profile serializes itself; the file is then overwritten with indented JSON
    		// under the same profiles key that loadProfileFile reads.
    		profileArray.put(item.asJSONObject());
    	}
    	   
    	try {
    		profileObj.put("profiles", profileArray);
			FileOutputStream fos = context.openFileOutput(profileFilename, Context.MODE_PRIVATE);
        	String json = profileObj.toString(4);
			try {
				fos.write(json.getBytes());
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
 
	public void setSearchAutoComplete(Boolean value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("com.gallarex.search_autocomplete", value);
	    editor.apply();
	}
	
	public boolean getSearchAutoComplete() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean("com.gallarex.search_autocomplete", false);
	}
	
	public void setTicketReplies(int value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("com.gallarex.ticket_replies", value);
	    editor.apply();
	}

	public int getTicketReplies() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt("com.gallarex.ticket_replies", 0);
	}
	
	public int getTicketReplyCount(Context ctx) {
		int rowVal = getTicketReplies();
		TypedArray array_ticket_replies = ctx.getResources().obtainTypedArray(R.array.ticket_replies_description);
		// The stored setting is an index into a string array resource; every non-digit is stripped
		// from that entry and the rest parsed, so an entry like "Last 25 replies" gives 25.
		String numbersOnly = array_ticket_replies.getString(rowVal).replaceAll("\\D+","");
		Integer val = Integer.parseInt(numbersOnly);
		array_ticket_replies.recycle();
		
		return val;
	}
	
	public void setSortReplies(int value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("com.gallarex.ticket_sort", value);
	    editor.apply();
	}

	public int getSortReplies() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt("com.gallarex.ticket_sort", 0);
	}
	
	public void setPinCode(String value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putString("com.gallarex.pin_code", value);
	    editor.apply();
	}
	
	public void setInstallTime(Long value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putLong("com.gallarex.install_time", value);
	    editor.apply();
	}

	public long getInstallTime() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getLong("com.gallarex.install_time", 0);
	}
	
	public Boolean hasPinCode() {
		// getPinCode defaults to an empty string, so no stored PIN and an empty PIN both count as
		// none.
		String value = getPinCode();
		return (value != null && value.length() > 0 ? true : false);
	}
	
	public boolean isPinLocked() {
		return _pinLocked;
	}
	
	public void setPinLocked(Boolean value) {
		_pinLocked = value;
	}
	
	public String getPinCode() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString("com.gallarex.pin_code", "");
	}
	
	public boolean isTabletDevice() {
		return _isTablet;
	}
	
	public boolean isTabletLayout() {
		return _tabletLayout;
	}
	
	public void setTabletLayout(boolean value) {
		_tabletLayout = value;
	}
	
	public void setServerTimeZone(String value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putString("com.gallarex.server_timezone", value);
	    editor.apply();
	}
	
	public String getServerTimezone() {
		TimeZone defaultZone = TimeZone.getDefault();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to the device's default time zone id until a server zone has been saved.
		return sharedPref.getString("com.gallarex.server_timezone", defaultZone.getID());
	}
	
	
	public void setSignature(String value) {
		// The value is decoded from PHP entities before storing, so getSignature returns decoded
		// text.
		_signature = StringUtils.phpEntityDecode(value);
	}
	
	public String getSignature() { 
		return _signature;
	}
	
	public void setAdminNotes(String value) {
		_adminNotes = value;
	}
	
	public String getAdminNotes() { 
		return _adminNotes;
	}

	public void setAdminName(String value) {
		_adminName = value;
	}
	
	public String getAdminName() { 
		return _adminName;
	}

	public void setNTPTime(Long value) {
		_ntpTime = value;
	}
	
	public Long getNTPTime(Long value) { 
		return _ntpTime;
	}
	
	public void setAllowedPermissions(String csvList) {
		// Replaces all previous permissions; each comma-separated entry is trimmed, so "List
		// Clients, View Orders" grants exactly those two names.
		String[] parts = csvList.split(",");
		_allowedPermissions.clear();
		
		int count = parts.length;
		for (int i=0; i < count; i++) {
			String permission = parts[i].trim();
			_allowedPermissions.put(permission, true);
		}
		
		if (context != null) {
	        Intent changedList = new Intent("com.gallarex.awhmcs.NOTIFICATION_PERMISSIONS_CHANGED");
	        context.sendBroadcast(changedList);
		}
        
	}
	
	public boolean hasPermission(String permission) {
		// True when the name is listed, or when no permissions have been set, so an empty list
		// means unrestricted access.
		return  (_allowedPermissions != null && _allowedPermissions.containsKey(permission)) ||
				 _allowedPermissions == null ||
				_allowedPermissions.size() == 0;
	}
	
	public StatsModel getStats() {
		return _stats;
	}
	
	public void setStats(StatsModel value) {
		// Listeners are told to reload; without a context the stats change without any broadcast.
		_stats = value;
		if (context != null) {
	        Intent changedList = new Intent("com.gallarex.awhmcs.NOTIFICATION_STATS_CHANGED");
	        context.sendBroadcast(changedList);
		}
	}
	
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Nothing is shown unless a screen context has been set.
                if (screenContext != null) {
                	String errorMessage = null;

                	// Figure out if we have a 'message' response to display
                	if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null) {		
                		// The response body is parsed as JSON and its message field, if present,
                		// is kept as a fallback text.
                		String value = new String(volleyError.networkResponse.data);
                		if (value.length() > 0) {
                			try {
								JSONObject response = new JSONObject(value);
								if (response.has("message")) {
									errorMessage = response.getString("message");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
                		}
                	}
                	
                	try {
                		AlertDialog dialog;
                		// The themed builder is used on API level 11 and above.
                		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                			dialog = new AlertDialog.Builder(screenContext, R.style.GALLAREXDialog).create();
                		} else {
                			dialog = new AlertDialog.Builder(screenContext).create();
                		}
                		
		                dialog.setTitle(screenContext.getString(R.string.title_error));
		                
		                // Message precedence: Volley's own localized message, then the server's
		                // message field, then a generic text with the HTTP status such as "An
		                // unknown error occurred! (HTTP 500)", then the generic text alone.
		                if (volleyError.getLocalizedMessage() != null && volleyError.getLocalizedMessage().length() > 0) {
		                	dialog.setMessage(volleyError.getLocalizedMessage());
		                } else {
		                	if (errorMessage != null) {
		                		dialog.setMessage(errorMessage);
		                	} else if (volleyError != null && volleyError.networkResponse != null) {
		                		String errMessg = String.format(Locale.US, "An unknown error occurred! (HTTP %d)", volleyError.networkResponse.statusCode);
		                		dialog.setMessage(errMessg);
		                	} else {
		                		dialog.setMessage("An unknown error occurred!");
		                	}
		                }
		                
		                dialog.setIcon(android.R.drawable.ic_dialog_alert);
		                // The OK button only dismisses the dialog.
		                dialog.setButton(AlertDialog.BUTTON_POSITIVE, screenContext.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                });
		                dialog.show();
                	} catch (NullPointerException e) {
                		
                	}
                }
            }
        };
    }
}
