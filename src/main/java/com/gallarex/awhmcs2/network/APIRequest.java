package com.gallarex.awhmcs2.network;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gallarex.awhmcs2.Constants;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.models.ProfileItem;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main network marshaller
 *
 * @see com.gallarex.awhmcs2.network.NetManager
 */
public class APIRequest extends JsonObjectRequest {
    /**
     * Constructor for API request
     * @param listener a response listener implementation
     * @param errorListener a response error listener implementation
     */
    public APIRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, Model.getInstance().getCurrentProfile().getAPIURL(), listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(Constants.SOCKET_TIMEOUT_MS, Constants.SOCKET_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Returns content type used in request
     * @return content type as string
     */
    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }

    /**
     * Method which subclass APIs can override to specify API-specific query parameters (if required)
     * @param builder parameters builder
     */
    public void customQueryParameters(Uri.Builder builder)
    {
    }

    /**
     * Method which subclass APIs can override to specify non-encoded API-specific parameters (if required)
     * @param params query parameters which will be appended to request body
     * @return String with non-encoded query parameter
     */
    public String customNonEncodedParameters(String params)
    {
        return params;
    }

    /**
     * Returns byte body string with query parameters
     * @return byte body string
     */
    @Override
    public byte[] getBody() {
        final ProfileItem _profile = Model.getInstance().getCurrentProfile();

        // URL-encode API parameters
        Uri BASE_URI = Uri.parse("http://example.com");
        Uri.Builder builder = BASE_URI.buildUpon();
        builder.appendQueryParameter("responsetype", "json");
        builder.appendQueryParameter("username", _profile.getUsername());
        builder.appendQueryParameter("password", _profile.getMD5HTMLEntityPassword());
        builder.appendQueryParameter("accesskey", _profile.getAccessKey());

        // Call overloadable's method to allow subclasses to define API-specific parameters
        customQueryParameters(builder);

        Uri uri =  builder.build();
        String result = uri.getEncodedQuery();

        // Call overloadable method to allow subclasses to define backend API parameters which must not be encoded
        result = customNonEncodedParameters(result);
        return result.getBytes();
    }

    /**
     * Handles error from the server
     * @param volleyError  error message from the server
     * @return error message
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {

        // Log if logging enabled
        if (NetworkLog.DEBUG) {
            NetworkLog.logNetworkError(volleyError);
        }

        return volleyError;
    }

    /**
     * Parses repose from the server
     * @param response HTTP response from server
     * @return response as Response<JSONObject>
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response toReturn = null;

        try {
            // Log response if enabled
            if (NetworkLog.DEBUG) {
                NetworkLog.logNetworkResponse(response);
            }

            // Parse response
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            toReturn = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            toReturn = Response.error(new ParseError(e));

        } catch (JSONException je) {
            toReturn = Response.error(new ParseError(je));
        }

        return toReturn;
    }
}
