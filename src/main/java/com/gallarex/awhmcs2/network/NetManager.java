/*
 * Builds form-encoded admin API calls, queues them on one process-wide Volley request queue, and
 * shows a default error dialog on the current screen. init must run first: it builds the HTTP
 * stack according to the trustAllCertificates flag, replaces any earlier queue and sizes an image
 * cache, and getRequestQueue throws until it has run. Most request methods subclass APIRequest,
 * add an action name and its arguments in customQueryParameters, and add the request to the queue.
 * Replies go to the caller's listeners or, for admin details and stats, to listeners here that
 * write into the Model singleton. The queue and image loader are static; the screen context
 * belongs to the singleton instance.
 */
package com.gallarex.awhmcs2.network;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.InvoiceItem;
import com.gallarex.awhmcs2.models.InvoiceLineItem;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.models.NewOrderItem;
import com.gallarex.awhmcs2.models.ProfileItem;
import com.gallarex.awhmcs2.models.QuoteItem;
import com.gallarex.awhmcs2.models.StatsModel;
import com.gallarex.awhmcs2.ssl.NoSSLv3Compat;
import com.gallarex.awhmcs2.utils.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The singleton instance holds only per-screen state. The queue and image loader are static, so
 * init can rebuild them without creating a new instance.
 */
public class NetManager {
    /**
     * Default tag applied by addToRequestQueue. The action methods below call queue.add directly
     * and never call setTag here, so cancelPendingRequests(TAG) only reaches requests queued
     * through addToRequestQueue.
     */
    public static final String TAG = NetManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and never reset afterwards.
     */
    private static NetManager instance = null;
    /**
     * Stays null until init runs. Every call to init stops the current queue and replaces it.
     */
    private static RequestQueue mRequestQueue;
    /**
     * Rebuilt by every init call with a new BitmapLruCache, so bitmaps cached before a re-init are
     * not kept.
     */
    private static ImageLoader mImageLoader;
    private Context _context = null;
    /**
     * Read when an error arrives, not when the request is made. The default error dialog appears
     * on whatever screen was set last, and no dialog appears while this is null. checkAPI also
     * uses it to rebuild the queue.
     */
    private Context _screenContext = null;
    private Handler handler = new Handler();

    /**
     * Private so that the only instance comes from getInstance.
     */
    private NetManager() {
    }

    /**
     * Callers should set this each time a new screen becomes active. Otherwise error dialogs are
     * built against an older context, and the isFinishing check in the error listener suppresses
     * them once that Activity is finishing.
     */
    public void setScreenContext(Context ctx) {
        _screenContext = ctx;
    }

    /**
     * Synchronized on the class so that two threads calling this at once cannot each create an
     * instance.
     */
    public static synchronized NetManager getInstance() {
        if (instance == null) {
            instance = new NetManager();
        }
        return instance;
    }

    /**
     * Rebuilds the shared queue and image loader for the given certificate mode. The flag selects
     * one of two HurlStack setups. If building the stack throws, stack stays null and Volley's
     * default stack is used instead. Calling this again, as checkAPI does, stops the old queue, so
     * requests still waiting in it are not processed by the new one.
     */
    public static void init(Context context, boolean trustAllCertificates) {
        // Stays null if either branch fails. That null is what selects the default-stack path
        // further down.
        HttpStack stack = null;
        if (!trustAllCertificates) {
            try {
                // HurlStack with no URL rewriter and the NoSSLv3Compat socket factory, which
                // Volley then uses for HTTPS connections.
                stack = new HurlStack(null, new NoSSLv3Compat.NoSSLv3Factory());
                // This sets the default verifier for every HttpsURLConnection in the process, not
                // only for this queue's connections. It takes effect only in this branch.
                HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            } catch (Exception e) {
                // A failure is only logged. The queue is still created, using the default stack.
                Log.e("HTTP", "Error creating HTTP stack");
            }
        } else {
            // If this setup throws, the empty catch leaves stack null with nothing logged, and the
            // default Volley stack is used.
            try {
                TrustManager[] trustAllCerts = new TrustManager[]
                        {
                                new X509TrustManager() {
                                    public X509Certificate[] getAcceptedIssuers() {
                                        return null;
                                    }

                                    public void checkClientTrusted(
                                            X509Certificate[] certs, String authType) {
                                    }

                                    public void checkServerTrusted(
                                            X509Certificate[] certs, String authType) {
                                    }
                                }
                        };
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, new SecureRandom());
                final HostnameVerifier trustAllHosts =
                        new HostnameVerifier() {
                            public boolean verify(String s, SSLSession sslSession) {
                                return true;
                            }
                        };
                // The profile's own connections skip the host check; the process-wide default stays.
                stack = new HurlStack(null, sc.getSocketFactory()) {
                    @Override
                    protected HttpURLConnection createConnection(URL url) throws IOException {
                        HttpURLConnection connection = super.createConnection(url);
                        if (connection instanceof HttpsURLConnection)
                            ((HttpsURLConnection) connection).setHostnameVerifier(trustAllHosts);
                        return connection;
                    }
                };
            } catch (Exception e) {

            }
        }
        // The previous queue's dispatchers are stopped before the field is overwritten. Without
        // this, its threads would keep running next to the new queue's threads after every
        // re-init.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
        // A null stack means both branches above failed. Volley.newRequestQueue(context) then
        // picks its own default stack.
        if (stack != null) {
            mRequestQueue = Volley.newRequestQueue(context, stack);
        } else {
            mRequestQueue = Volley.newRequestQueue(context);
        }

        // getMemoryClass gives the per-app heap limit in megabytes.
        int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // One eighth of the heap limit, in bytes. For example, a memory class of 64 gives 1024 *
        // 1024 * 64 / 8 = 8,388,608, and a memory class of 256 gives 33,554,432.
        int cacheSize = 1024 * 1024 * memClass / 8;
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(cacheSize));
    }

    /**
     * Returns null until init has run once.
     */
    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Every request method below goes through this getter. Calling any of them before init
     * therefore throws IllegalStateException instead of silently dropping the request.
     */
    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a request added with either value is
     * tagged with TAG.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Always tags with TAG, replacing any tag the request already carries.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing before init, because a null queue is skipped.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * The filter matches every request whatever its tag, so everything in the queue is cancelled.
     * This method reads mRequestQueue without a null check, so init must have run first.
     */
    public void cancelAllRequests() {
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Fallback error handler used by refreshWhoIs, addTicketReply, updateTicketDetails,
     * getAdminDetails and refreshStats. The dialog text is chosen in this order: the error's
     * localized message, then a "message" field in a JSON error body, then the HTTP status, then a
     * generic text. For example, a 404 with an empty body and no localized message shows "An
     * unknown error occurred! (HTTP 404)". A body of {"message":"Invalid ID"} with no localized
     * message shows "Invalid ID".
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // With no screen context, the error is dropped without any feedback.
                if (_screenContext != null) {
                    String errorMessage = null;
                    if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                        // The body bytes are decoded with the platform default charset.
                        String value = new String(volleyError.networkResponse.data);
                        // An empty body skips JSON parsing. A body that is not JSON prints a stack
                        // trace and leaves errorMessage null, so the HTTP-status text is used
                        // instead.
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

                    // A dialog cannot be shown on an Activity that is finishing, so the error is
                    // dropped in that case.
                    if (_screenContext instanceof Activity) {
                        Activity activity = (Activity) _screenContext;
                        if (activity.isFinishing())
                            return;
                    }

                    // Any NullPointerException raised while building or showing the dialog is
                    // swallowed, and then no dialog appears.
                    try {
                        AlertDialog dialog = null;
                        // API 11 and later get the themed builder using R.style.GALLAREXDialog;
                        // older versions get the default theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            dialog = new AlertDialog.Builder(_screenContext, R.style.GALLAREXDialog).create();
                        } else {
                            dialog = new AlertDialog.Builder(_screenContext).create();
                        }
                        dialog.setTitle(_screenContext.getString(R.string.title_error));
                        // A non-empty localized message from Volley takes priority over the
                        // server's own "message" text.
                        if (volleyError.getLocalizedMessage() != null && volleyError.getLocalizedMessage().length() > 0) {
                            dialog.setMessage(volleyError.getLocalizedMessage());
                        } else if (errorMessage != null) {
                            dialog.setMessage(errorMessage);
                        } else {
                            // The HTTP status is only available when a network response exists.
                            // Timeouts and connection failures fall through to the text without a
                            // status.
                            if ((volleyError != null) && (volleyError.networkResponse != null)) {
                                String errMessg = String.format(Locale.US, "An unknown error occurred! (HTTP %d)", volleyError.networkResponse.statusCode);
                                dialog.setMessage(errMessg);
                            } else {
                                dialog.setMessage("An unknown error occurred!");
                            }

                        }
                        dialog.setIcon(android.R.drawable.ic_dialog_alert);
                        // The listener is empty, but AlertDialog buttons dismiss the dialog on
                        // click, so OK just closes it.
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, _screenContext.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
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

    /**
     * Looks up one domain with action domainwhois. Errors go to the default dialog rather than to
     * the caller, and the domain value is sent as given, including null.
     */
    public void refreshWhoIs(Response.Listener<JSONObject> successListener, final String domain) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, createErrorListener()) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "domainwhois");
                builder.appendQueryParameter("domain", domain);
            }
        };
        queue.add(request);
    }

    /**
     * Sends only the action. Both success and failure go to the caller's listeners, with no
     * default dialog.
     */
    public void refreshStaffOnline(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getstaffonline");
            }
        };
        queue.add(request);
    }

    /**
     * Fetches the order status list. It takes no filters and leaves error handling to the caller.
     */
    public void refreshOrderStatus(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getorderstatuses");
            }
        };
        queue.add(request);
    }

    /**
     * Fetches the to-do item statuses, which can then serve as status values for refreshToDoList.
     */
    public void refreshToDoItemStatus(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "gettodoitemstatuses");
            }
        };
        queue.add(request);
    }

    /**
     * Pages through to-do items. For example, start 40 and limitNum 20 send
     * limitstart=40&limitnum=20, which asks for the third page of 20. The status is appended
     * unconditionally, unlike the null-checked filters in other methods.
     */
    public void refreshToDoList(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String status, final long start, final long limitNum) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "gettodoitems");
                builder.appendQueryParameter("status", status);
                // Locale.US keeps the digits ASCII. Some device locales would otherwise format %d
                // with non-Latin digits that the server would not parse as numbers.
                builder.appendQueryParameter("limitstart", String.format(Locale.US, "%d", start));
                builder.appendQueryParameter("limitnum", String.format(Locale.US, "%d", limitNum));
            }
        };
        queue.add(request);
    }

    /**
     * The code filter is sent only when non-empty, so both null and "" fetch promotions without a
     * code filter.
     */
    public void refreshPromotions(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String promoCode) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getpromotions");
                if (promoCode != null && promoCode.length() > 0) {
                    builder.appendQueryParameter("code", promoCode);
                }
            }
        };
        queue.add(request);
    }

    /**
     * Uses the same getorders action as refreshOrdersList, with an id to pick one order. The debug
     * log prints the builder as it stands after these parameters.
     */
    public void refreshOrderDetails(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String orderId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getorders");
                builder.appendQueryParameter("id", orderId);
                Log.d("DEBUG", builder.toString());
            }
        };
        queue.add(request);
    }

    /**
     * Pages through orders. A null status sends no status parameter, so the list is not filtered
     * by status. For example, start 0, limitNum 10 and status "Pending" send
     * limitstart=0&limitnum=10&status=Pending.
     */
    public void refreshOrdersList(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final long start, final long limitNum, final String status) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getorders");
                builder.appendQueryParameter("limitstart", String.format(Locale.US, "%d", start));
                builder.appendQueryParameter("limitnum", String.format(Locale.US, "%d", limitNum));
                if (status != null) {
                    builder.appendQueryParameter("status", status);
                }
                Log.d("DEBUG", builder.toString());
            }
        };
        queue.add(request);
    }

    /**
     * Fetches one domain by domainid, and always sends getnameservers=1 with it.
     */
    public void refreshClientDomainDetails(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String domainId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getclientsdomains");
                builder.appendQueryParameter("domainid", domainId);
                builder.appendQueryParameter("getnameservers", "1");
                Log.d("DEBUG", builder.toString());
            }
        };
        queue.add(request);
    }


    /**
     * Pages through products. A null clientId sends no clientid filter.
     */
    public void refreshClientProductList(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final long start, final long limitNum, final String clientId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getclientsproducts");
                builder.appendQueryParameter("limitstart", String.format(Locale.US, "%d", start));
                builder.appendQueryParameter("limitnum", String.format(Locale.US, "%d", limitNum));
                if (clientId != null) {
                    builder.appendQueryParameter("clientid", clientId);
                }
                Log.d("DEBUG", builder.toString());
            }
        };
        queue.add(request);
    }

    /**
     * Uses the getclientsproducts action to fetch a single product. The same productId is sent as
     * both id and serviceid.
     */
    public void refreshProductDetails(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String productId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getclientsproducts");
                builder.appendQueryParameter("id", productId);
                builder.appendQueryParameter("serviceid", productId);
                Log.d("DEBUG", builder.toString());
            }
        };
        queue.add(request);
    }

    /**
     * Pages through domains with the getclientsdomains action. This is the same action as
     * refreshClientDomainDetails, but here it takes paging and an optional clientid instead of a
     * domainid.
     */
    public void refreshClientDomainList(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final long start, final long limitNum, final String clientId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getclientsdomains");
                builder.appendQueryParameter("limitstart", String.format(Locale.US, "%d", start));
                builder.appendQueryParameter("limitnum", String.format(Locale.US, "%d", limitNum));
                if (clientId != null) {
                    builder.appendQueryParameter("clientid", clientId);
                }
                Log.d("DEBUG", builder.toString());
            }
        };
        queue.add(request);
    }

    /**
     * Pages through invoices. Note that clientId goes out under the parameter name userid, not
     * clientid. Null status and null clientId are each left out, so passing both as null lists all
     * invoices in the requested page.
     */
    public void refreshInvoiceList(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final long start, final long limitNum, final String status, final String clientId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getinvoices");
                builder.appendQueryParameter("limitstart", String.format(Locale.US, "%d", start));
                builder.appendQueryParameter("limitnum", String.format(Locale.US, "%d", limitNum));
                if (status != null) {
                    builder.appendQueryParameter("status", status);
                }
                if (clientId != null) {
                    builder.appendQueryParameter("userid", clientId);
                }
                Log.d("DEBUG", builder.toString());
            }
        };
        queue.add(request);
    }

    /**
     * Fetches one client by clientid. The value is sent even when null.
     */
    public void refreshClientDetails(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String clientId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getclientsdetails");
                builder.appendQueryParameter("clientid", clientId);
                Log.d("DEBUG", builder.toString());
            }
        };
        queue.add(request);
    }

    /**
     * Uses the getinvoice action (singular) with invoiceid, which targets one invoice rather than
     * a page of them.
     */
    public void refreshInvoiceItemsList(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String invoiceId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getinvoice");
                builder.appendQueryParameter("invoiceid", invoiceId);
                Log.d("DEBUG", builder.toString());
            }
        };
        queue.add(request);
    }

    /**
     * Pages through the activity log using only limitstart and limitnum.
     */
    public void refreshActivityLog(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final long start, final long limitNum) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getactivitylog");
                builder.appendQueryParameter("limitstart", String.format(Locale.US, "%d", start));
                builder.appendQueryParameter("limitnum", String.format(Locale.US, "%d", limitNum));
            }
        };
        queue.add(request);
    }

    /**
     * Posts a reply and always sets the ticket status to Answered. The profile and admin name are
     * captured when this method is called, not when the request is built. The admin name stored by
     * adminSuccessListener is preferred; if it is empty, the profile's username is used, and in
     * that case a current profile must exist. Errors go to the default dialog.
     */
    public void addTicketReply(Response.Listener<JSONObject> successListener, final String ticketId, final String reply) {
        RequestQueue queue = NetManager.getRequestQueue();
        final ProfileItem profile = Model.getInstance().getCurrentProfile();
        final String adminName = Model.getInstance().getAdminName();
        APIRequest request = new APIRequest(successListener, createErrorListener()) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "addticketreply");
                builder.appendQueryParameter("ticketid", ticketId);
                if (adminName != null && adminName.length() > 0) {
                    builder.appendQueryParameter("adminusername", adminName);
                } else {
                    builder.appendQueryParameter("adminusername", profile.getUsername());
                }
                builder.appendQueryParameter("status", "Answered");
                // A null reply leaves out the message parameter entirely, rather than sending an
                // empty one.
                if (reply != null) {
                    builder.appendQueryParameter("message", reply);
                }
            }
        };
        queue.add(request);
    }

    /**
     * Updates only the fields passed non-null. For example, passing just a status changes the
     * status and leaves priority and department as they are on the server. Errors go to the
     * default dialog.
     */
    public void updateTicketDetails(Response.Listener<JSONObject> successListener, final String ticketId, final String status, final String priority, final String deptId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, createErrorListener()) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "updateticket");
                builder.appendQueryParameter("ticketid", ticketId);
                if (status != null) {
                    builder.appendQueryParameter("status", status);
                }
                if (priority != null) {
                    builder.appendQueryParameter("priority", priority);
                }
                if (deptId != null) {
                    builder.appendQueryParameter("deptid", deptId);
                }
            }
        };
        queue.add(request);
    }

    /**
     * Sends the sortMode value as repliessort unconditionally, so the caller decides the order of
     * the replies in the response.
     */
    public void refreshTicketDetails(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String ticketId, final String sortMode) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getticket");
                builder.appendQueryParameter("ticketid", ticketId);
                builder.appendQueryParameter("repliessort", sortMode);
            }
        };
        queue.add(request);
    }

    /**
     * Sends a custom email with the sendemail action. Each of id, customtype, customsubject and
     * custommessage is added only when non-null.
     */
    public void sendCustomEmail(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String clientId, final String templateType, final String customSubject, final String customMessage) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "sendemail");
                if (clientId != null) {
                    builder.appendQueryParameter("id", clientId);
                }
                if (templateType != null) {
                    builder.appendQueryParameter("customtype", templateType);
                }
                if (customSubject != null) {
                    builder.appendQueryParameter("customsubject", customSubject);
                }
                if (customMessage != null) {
                    builder.appendQueryParameter("custommessage", customMessage);
                }
            }
        };
        queue.add(request);
    }

    /**
     * A null ticketId sends the deleteticket action without any ticketid parameter.
     */
    public void deleteTicket(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String ticketId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "deleteticket");
                if (ticketId != null) {
                    builder.appendQueryParameter("ticketid", ticketId);
                }
            }
        };
        queue.add(request);
    }

    /**
     * Shares the sendemail action with sendCustomEmail. Here the named template goes in
     * messagename instead of the custom subject and message fields.
     */
    public void sendEmail(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String clientId, final String templateName) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "sendemail");
                if (clientId != null) {
                    builder.appendQueryParameter("id", clientId);
                }
                if (templateName != null) {
                    builder.appendQueryParameter("messagename", templateName);
                }
            }
        };
        queue.add(request);
    }

    /**
     * A null templateType leaves out the type filter, so templates of every type are requested.
     */
    public void getEmailTemplates(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String templateType) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getemailtemplates");
                if (templateType != null) {
                    builder.appendQueryParameter("type", templateType);
                }
            }
        };
        queue.add(request);
    }

    /**
     * Deletes one note by noteid, and leaves error handling to the caller.
     */
    public void deleteTicketNote(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String noteId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "deleteticketnote");
                builder.appendQueryParameter("noteid", noteId);
            }
        };
        queue.add(request);
    }

    /**
     * Lists the notes of one ticket.
     */
    public void refreshTicketNotesList(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String ticketId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getticketnotes");
                builder.appendQueryParameter("ticketid", ticketId);
            }
        };
        queue.add(request);
    }

    /**
     * Adds a note to a ticket. Both ticketid and message are sent even when null.
     */
    public void addTicketNote(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String ticketId, final String message) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "addticketnote");
                builder.appendQueryParameter("ticketid", ticketId);
                builder.appendQueryParameter("message", message);
            }
        };
        queue.add(request);
    }

    /**
     * Pages through tickets. Subject, department and status are each sent only when non-null, so
     * they act as independent filters. For example, passing deptId "2" with the other two null
     * lists every ticket in that department.
     */
    public void refreshTicketList(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String deptId, final String status, final String subject, final long start, final long limitNum) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "gettickets");
                builder.appendQueryParameter("limitstart", String.format(Locale.US, "%d", start));
                builder.appendQueryParameter("limitnum", String.format(Locale.US, "%d", limitNum));
                if (subject != null) {
                    builder.appendQueryParameter("subject", subject);
                }
                if (deptId != null) {
                    builder.appendQueryParameter("deptid", deptId);
                }
                if (status != null) {
                    builder.appendQueryParameter("status", status);
                }
            }
        };
        queue.add(request);
    }

    /**
     * This and the next four methods differ only in the action name. Each sends a single orderid,
     * with the caller handling the reply.
     */
    public void acceptOrder(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String orderId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "acceptorder");
                builder.appendQueryParameter("orderid", orderId);
            }
        };
        queue.add(request);
    }

    /**
     * Sends cancelorder for the given orderid.
     */
    public void cancelOrder(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String orderId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "cancelorder");
                builder.appendQueryParameter("orderid", orderId);
            }
        };
        queue.add(request);
    }

    /**
     * Sends deleteorder for the given orderid.
     */
    public void deleteOrder(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String orderId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "deleteorder");
                builder.appendQueryParameter("orderid", orderId);
            }
        };
        queue.add(request);
    }

    /**
     * Sends fraudorder for the given orderid.
     */
    public void fraudOrder(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String orderId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "fraudorder");
                builder.appendQueryParameter("orderid", orderId);
            }
        };
        queue.add(request);
    }

    /**
     * Sends pendingorder for the given orderid.
     */
    public void pendingOrder(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String orderId) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "pendingorder");
                builder.appendQueryParameter("orderid", orderId);
            }
        };
        queue.add(request);
    }

    /**
     * Sends every client field on each call, with no null checks. The request therefore carries
     * the whole ClientItem, not just the fields that changed.
     */
    public void sendUpdateClient(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final ClientItem client) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "updateclient");
                builder.appendQueryParameter("clientid", client.getIDValue());
                builder.appendQueryParameter("firstname", client.getFirstName());
                builder.appendQueryParameter("lastname", client.getLastName());
                builder.appendQueryParameter("companyname", client.getCompanyName());
                builder.appendQueryParameter("email", client.getEmail());
                builder.appendQueryParameter("phonenumber", client.getPhone());
                builder.appendQueryParameter("address1", client.getAddress1());
                builder.appendQueryParameter("address2", client.getAddress2());
                builder.appendQueryParameter("city", client.getCity());
                builder.appendQueryParameter("state", client.getState());
                builder.appendQueryParameter("postcode", client.getPostCode());
                builder.appendQueryParameter("country", client.getCountry());
                builder.appendQueryParameter("currency", client.getCurrency());
                builder.appendQueryParameter("notes", client.getNotes());
            }
        };
        queue.add(request);
    }

    /**
     * Opens a ticket. All seven fields are appended unconditionally, in a fixed order.
     */
    public void sendOpenTicket(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String clientId, final String name, final String email, final String deptId, final String priority, final String subject, final String message) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "openticket");
                builder.appendQueryParameter("clientid", clientId);
                builder.appendQueryParameter("name", name);
                builder.appendQueryParameter("email", email);
                builder.appendQueryParameter("deptid", deptId);
                builder.appendQueryParameter("subject", subject);
                builder.appendQueryParameter("message", message);
                builder.appendQueryParameter("priority", priority);
            }
        };
        queue.add(request);
    }

    /**
     * Creates an invoice in two parts. Header fields go through the Uri builder. Line items are
     * appended afterwards as raw text by customNonEncodedParameters, with a numeric suffix and no
     * brackets.
     */
    public void createInvoice(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final InvoiceItem invoice, final boolean sendInvoice) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "createinvoice");
                builder.appendQueryParameter("userid", invoice.getUserID());
                builder.appendQueryParameter("date", invoice.getDateAPIFormatted());
                builder.appendQueryParameter("duedate", invoice.getDueDateAPIFormatted());
                builder.appendQueryParameter("paymentmethod", invoice.getPaymentMethod());
                // The boolean is sent as "1" or "0".
                builder.appendQueryParameter("sendinvoice", sendInvoice ? "1" : "0");
            }

            @Override
            public String customNonEncodedParameters(String query) {
                StringBuilder result = new StringBuilder(query);
                ArrayList<String> pairs = new ArrayList<String>();
                int newIndex = 0;
                for (InvoiceLineItem item : invoice.getItems()) {
                    pairs.add(String.format(Locale.US, "itemdescription%d=%s", newIndex, Uri.encode(item.getDescription())));
                    pairs.add(String.format(Locale.US, "itemamount%d=%s", newIndex, item.getPriceFormatted()));
                    pairs.add(String.format(Locale.US, "itemtaxed%d=%s", newIndex, item.isTaxed() ? "1" : "0"));
                    newIndex++;
                }
                // Adds a separator only when the encoded query does not already end with one, so
                // pairs are never joined to the previous value.
                if (!query.endsWith("&")) {
                    result.append("&");
                }
                result.append(TextUtils.join("&", pairs));
                return result.toString();
            }
        };
        queue.add(request);
    }

    /**
     * Updates an existing invoice. The header fields, including datepaid and status, go through
     * the builder. The line items are added raw by customNonEncodedParameters.
     */
    public void saveInvoice(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final InvoiceItem invoice) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "updateinvoice");
                builder.appendQueryParameter("invoiceid", invoice.getIDValue());
                builder.appendQueryParameter("date", invoice.getDateAPIFormatted());
                builder.appendQueryParameter("duedate", invoice.getDueDateAPIFormatted());
                builder.appendQueryParameter("datepaid", invoice.getPaidDateAPIFormatted());
                builder.appendQueryParameter("status", invoice.getStatus());
                builder.appendQueryParameter("paymentmethod", invoice.getPaymentMethod());
            }

            @Override
            public String customNonEncodedParameters(String query) {
                StringBuilder result = new StringBuilder(query);
                ArrayList<String> pairs = new ArrayList<String>();
                int oldIndex = 0;
                int newIndex = 0;
                for (InvoiceLineItem item : invoice.getItems()) {
                    if (item.isFromServer()) {
                        pairs.add(String.format(Locale.US, "itemdescription[%d]=%s", oldIndex, Uri.encode(item.getDescription())));
                        pairs.add(String.format(Locale.US, "itemamount[%d]=%s", oldIndex, item.getPriceFormatted()));
                        pairs.add(String.format(Locale.US, "itemtaxed[%d]=%s", oldIndex, item.isTaxed() ? "1" : "0"));
                        oldIndex++;
                    } else {
                        pairs.add(String.format(Locale.US, "newitemdescription[%d]=%s", newIndex, Uri.encode(item.getDescription())));
                        pairs.add(String.format(Locale.US, "newitemamount[%d]=%s", newIndex, item.getPriceFormatted()));
                        pairs.add(String.format(Locale.US, "newitemtaxed[%d]=%s", newIndex, item.isTaxed() ? "1" : "0"));
                        newIndex++;
                    }
                }
                if (!query.endsWith("&")) {
                    result.append("&");
                }
                result.append(TextUtils.join("&", pairs));
                return result.toString();
            }
        };
        queue.add(request);
    }

    /**
     * Creates a quote. A clientId whose integer value is above zero sends only userid. Otherwise
     * the contact fields are sent, each only when non-empty. Integer.valueOf throws
     * NumberFormatException for a null or non-numeric clientId.
     */
    public void sendCreateQuote(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String clientId, final String firstname, final String lastname, final String companyname, final String email, final String phonenumber, final String address1, final String address2, final String city, final String state, final String postcode, final String country, final String currency, final String subject, final String stage, final Date validuntil, final String customernotes, final String adminnotes, final String proposal, final Date datecreated, final ArrayList<QuoteItem> items) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "createquote");
                if (Integer.valueOf(clientId) > 0) {
                    builder.appendQueryParameter("userid", clientId);
                } else {
                    if (firstname != null && firstname.length() > 0) {
                        builder.appendQueryParameter("firstname", firstname);
                    }
                    if (lastname != null && lastname.length() > 0) {
                        builder.appendQueryParameter("lastname", lastname);
                    }
                    if (companyname != null && companyname.length() > 0) {
                        builder.appendQueryParameter("companyname", companyname);
                    }
                    if (email != null && email.length() > 0) {
                        builder.appendQueryParameter("email", email);
                    }
                    if (phonenumber != null && phonenumber.length() > 0) {
                        builder.appendQueryParameter("phonenumber", phonenumber);
                    }
                    if (address1 != null && address1.length() > 0) {
                        builder.appendQueryParameter("address1", address1);
                    }
                    if (address2 != null && address2.length() > 0) {
                        builder.appendQueryParameter("address2", address2);
                    }
                    if (city != null && city.length() > 0) {
                        builder.appendQueryParameter("city", city);
                    }
                    if (state != null && state.length() > 0) {
                        builder.appendQueryParameter("state", state);
                    }
                    if (postcode != null && postcode.length() > 0) {
                        builder.appendQueryParameter("postcode", postcode);
                    }
                    if (country != null && country.length() > 0) {
                        builder.appendQueryParameter("country", country);
                    }
                    if (currency != null && currency.length() > 0) {
                        builder.appendQueryParameter("currency", currency);
                    }
                }
                // Created per call, so no SimpleDateFormat instance is shared between threads.
                // Dates go out day first as dd/MM/yyyy.
                SimpleDateFormat apiFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                if (subject != null && subject.length() > 0) {
                    builder.appendQueryParameter("subject", subject);
                }
                if (stage != null && stage.length() > 0) {
                    builder.appendQueryParameter("stage", stage);
                }
                if (validuntil != null) {
                    builder.appendQueryParameter("validuntil", apiFormat.format(validuntil));
                }
                if (customernotes != null && customernotes.length() > 0) {
                    builder.appendQueryParameter("customernotes", customernotes);
                }
                if (adminnotes != null && adminnotes.length() > 0) {
                    builder.appendQueryParameter("adminnotes", adminnotes);
                }
                if (proposal != null && proposal.length() > 0) {
                    builder.appendQueryParameter("proposal", proposal);
                }
                if (datecreated != null) {
                    builder.appendQueryParameter("datecreated", apiFormat.format(datecreated));
                }
                // Line items are sent as the QuoteItem.listSerialized text passed through
                // StringUtils.base64Encode. The parameter is left out when the list is empty or
                // the serialized text is empty.
                if (items != null && items.size() > 0) {
                    String serialized = QuoteItem.listSerialized(items);
                    if (serialized != null && serialized.length() > 0) {
                        builder.appendQueryParameter("lineitems", StringUtils.base64Encode(serialized));
                    }
                }
            }
        };
        queue.add(request);
    }

    /**
     * Records a payment. Only noemail is optional, being dropped when null or empty. invoiceDate
     * is sent exactly as the caller formatted it.
     */
    public void sendInvoicePayment(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String invoiceId, final String transId, final String gateway, final String amount, final String fees, final String noEmail, final String invoiceDate) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "addinvoicepayment");
                builder.appendQueryParameter("invoiceid", invoiceId);
                builder.appendQueryParameter("transid", transId);
                builder.appendQueryParameter("gateway", gateway);
                builder.appendQueryParameter("amount", amount);
                builder.appendQueryParameter("fees", fees);
                if (noEmail != null && noEmail.length() > 0) {
                    builder.appendQueryParameter("noemail", noEmail);
                }
                builder.appendQueryParameter("date", invoiceDate);
            }
        };
        queue.add(request);
    }

    /**
     * Places an order. Each no-email and no-invoice option is sent as "true" only when set, so an
     * unset option is absent rather than "false". domaintype is only considered when domain info
     * is sufficient, and is then added only if isDomainTypeOK holds.
     */
    public void sendAddOrder(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final NewOrderItem item) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "addorder");
                builder.appendQueryParameter("clientid", item.getClientId());
                builder.appendQueryParameter("pid", item.getProductId());
                builder.appendQueryParameter("billingcycle", item.getBillingCycle());
                builder.appendQueryParameter("paymentmethod", item.getPaymentMethod());
                if (item.hasNoEmail()) {
                    builder.appendQueryParameter("noemail", "true");
                }
                if (item.hasNoInvoice()) {
                    builder.appendQueryParameter("noinvoice", "true");
                }
                if (item.hasNoInvoiceEmail()) {
                    builder.appendQueryParameter("noinvoiceemail", "true");
                }
                if (item.hasSufficientDomainInfo()) {
                    builder.appendQueryParameter("domain", item.getDomainHostName());
                    if (item.isDomainTypeOK()) {
                        builder.appendQueryParameter("domaintype", item.getDomainType());
                    }
                }
                if (item.hasPriceOverride()) {
                    builder.appendQueryParameter("priceoverride", item.getPriceOverride());
                }
                if (item.hasPromoCode()) {
                    builder.appendQueryParameter("promocode", item.getPromoCode());
                }
                if (item.hasRegPeriod()) {
                    builder.appendQueryParameter("regperiod", item.getRegPeriod());
                }
                if (item.hasEPPCode()) {
                    builder.appendQueryParameter("eppcode", item.getEPPCode());
                }
            }
        };
        queue.add(request);
    }

    /**
     * Records a transaction with every field sent unconditionally.
     */
    public void sendAddTransaction(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String userid, final String dateString, final String paymentmethod, final String amountin, final String amountout, final String fees, final String descriptionVal, final String transid, boolean addCredit) {
        RequestQueue queue = NetManager.getRequestQueue();
        // Converted outside the anonymous class so that it captures a final String rather than the
        // non-final boolean parameter.
        final String addCreditVal = addCredit ? "true" : "false";
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "addtransaction");
                builder.appendQueryParameter("userid", userid);
                builder.appendQueryParameter("date", dateString);
                builder.appendQueryParameter("paymentmethod", paymentmethod);
                builder.appendQueryParameter("amountin", amountin);
                builder.appendQueryParameter("amountout", amountout);
                builder.appendQueryParameter("fees", fees);
                builder.appendQueryParameter("description", descriptionVal);
                builder.appendQueryParameter("transid", transid);
                builder.appendQueryParameter("addcredit", addCreditVal);
            }
        };
        queue.add(request);
    }

    /**
     * Adds an announcement. The published flag is sent as "on" or "off", not as "1" or "0".
     */
    public void sendAddAnnouncement(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String title, final String dateString, final String announcement, boolean published) {
        RequestQueue queue = NetManager.getRequestQueue();
        final String publishedVal = published ? "on" : "off";
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "addannouncement");
                builder.appendQueryParameter("title", title);
                builder.appendQueryParameter("date", dateString);
                builder.appendQueryParameter("announcement", announcement);
                builder.appendQueryParameter("published", publishedVal);
            }
        };
        queue.add(request);
    }

    /**
     * Pages through the contacts of one client, sent as userid.
     */
    public void getContactList(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String clientId, final long start, final long limitNum) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getcontacts");
                builder.appendQueryParameter("userid", clientId);
                builder.appendQueryParameter("limitstart", String.format(Locale.US, "%d", start));
                builder.appendQueryParameter("limitnum", String.format(Locale.US, "%d", limitNum));
            }
        };
        queue.add(request);
    }

    /**
     * Pages through clients. A null searchPart sends no search parameter, so the whole list is
     * returned in pages.
     */
    public void getClientList(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String searchPart, final long start, final long limitNum) {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(successListener, errorListener) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getclients");
                builder.appendQueryParameter("limitstart", String.format(Locale.US, "%d", start));
                builder.appendQueryParameter("limitnum", String.format(Locale.US, "%d", limitNum));
                if (searchPart != null) {
                    builder.appendQueryParameter("search", searchPart);
                }
            }
        };
        queue.add(request);
    }

    /**
     * This method and the ones after it check for a current profile first. Without one, nothing is
     * queued and neither listener is ever called.
     */
    public void getPaymentMethods(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        if (Model.getInstance().getCurrentProfile() != null) {
            RequestQueue queue = NetManager.getRequestQueue();
            APIRequest request = new APIRequest(successListener, errorListener) {
                @Override
                public void customQueryParameters(Uri.Builder builder) {
                    builder.appendQueryParameter("action", "getpaymentmethods");
                }
            };
            queue.add(request);
        }
    }

    /**
     * Fetches the currency list, and only when a profile is selected.
     */
    public void getCurrencyList(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        if (Model.getInstance().getCurrentProfile() != null) {
            RequestQueue queue = NetManager.getRequestQueue();
            APIRequest request = new APIRequest(successListener, errorListener) {
                @Override
                public void customQueryParameters(Uri.Builder builder) {
                    builder.appendQueryParameter("action", "getcurrencies");
                }
            };
            queue.add(request);
        }
    }

    /**
     * Fetches the product list. A caller with no profile selected gets no callback.
     */
    public void getProductList(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        if (Model.getInstance().getCurrentProfile() != null) {
            RequestQueue queue = NetManager.getRequestQueue();
            APIRequest request = new APIRequest(successListener, errorListener) {
                @Override
                public void customQueryParameters(Uri.Builder builder) {
                    builder.appendQueryParameter("action", "getproducts");
                }
            };
            queue.add(request);
        }
    }


    /**
     * Fetches the predefined ticket reply categories. These give the catid values for
     * getTicketPreDefReplies.
     */
    public void getTicketPreDefCats(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        if (Model.getInstance().getCurrentProfile() != null) {
            RequestQueue queue = NetManager.getRequestQueue();
            APIRequest request = new APIRequest(successListener, errorListener) {
                @Override
                public void customQueryParameters(Uri.Builder builder) {
                    builder.appendQueryParameter("action", "getticketpredefinedcats");
                }
            };
            queue.add(request);
        }
    }

    /**
     * A null categoryID leaves out catid, so replies are requested without a category filter.
     */
    public void getTicketPreDefReplies(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String categoryID) {
        if (Model.getInstance().getCurrentProfile() != null) {
            RequestQueue queue = NetManager.getRequestQueue();
            APIRequest request = new APIRequest(successListener, errorListener) {
                @Override
                public void customQueryParameters(Uri.Builder builder) {
                    builder.appendQueryParameter("action", "getticketpredefinedreplies");
                    if (categoryID != null) {
                        builder.appendQueryParameter("catid", categoryID);
                    }
                }
            };
            queue.add(request);
        }
    }

    /**
     * Fetches support departments. Their ids can serve as deptId in the ticket methods.
     */
    public void getSupportDepartments(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        if (Model.getInstance().getCurrentProfile() != null) {
            RequestQueue queue = NetManager.getRequestQueue();
            APIRequest request = new APIRequest(successListener, errorListener) {
                @Override
                public void customQueryParameters(Uri.Builder builder) {
                    builder.appendQueryParameter("action", "getsupportdepartments");
                }
            };
            queue.add(request);
        }
    }

    /**
     * Sends capturepayment for one invoice, only when a profile is selected.
     */
    public void sendCapturePayment(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String invoiceId) {
        if (Model.getInstance().getCurrentProfile() != null) {
            RequestQueue queue = NetManager.getRequestQueue();
            APIRequest request = new APIRequest(successListener, errorListener) {
                @Override
                public void customQueryParameters(Uri.Builder builder) {
                    builder.appendQueryParameter("action", "capturepayment");
                    builder.appendQueryParameter("invoiceid", invoiceId);
                }
            };
            queue.add(request);
        }
    }

    /**
     * This method and the next three send one module action for an account id and differ only in
     * the action name.
     */
    public void doCreateModule(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String accountId) {
        if (Model.getInstance().getCurrentProfile() != null) {
            RequestQueue queue = NetManager.getRequestQueue();
            APIRequest request = new APIRequest(successListener, errorListener) {
                @Override
                public void customQueryParameters(Uri.Builder builder) {
                    builder.appendQueryParameter("action", "modulecreate");
                    builder.appendQueryParameter("accountid", accountId);
                }
            };
            queue.add(request);
        }
    }

    /**
     * Sends modulesuspend for the account.
     */
    public void doSuspendModule(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String accountId) {
        if (Model.getInstance().getCurrentProfile() != null) {
            RequestQueue queue = NetManager.getRequestQueue();
            APIRequest request = new APIRequest(successListener, errorListener) {
                @Override
                public void customQueryParameters(Uri.Builder builder) {
                    builder.appendQueryParameter("action", "modulesuspend");
                    builder.appendQueryParameter("accountid", accountId);
                }
            };
            queue.add(request);
        }
    }

    /**
     * Sends moduleunsuspend for the account.
     */
    public void doUnSuspendModule(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String accountId) {
        if (Model.getInstance().getCurrentProfile() != null) {
            RequestQueue queue = NetManager.getRequestQueue();
            APIRequest request = new APIRequest(successListener, errorListener) {
                @Override
                public void customQueryParameters(Uri.Builder builder) {
                    builder.appendQueryParameter("action", "moduleunsuspend");
                    builder.appendQueryParameter("accountid", accountId);
                }
            };
            queue.add(request);
        }
    }

    /**
     * Sends moduleterminate for the account.
     */
    public void doTerminateModule(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String accountId) {
        if (Model.getInstance().getCurrentProfile() != null) {
            RequestQueue queue = NetManager.getRequestQueue();
            APIRequest request = new APIRequest(successListener, errorListener) {
                @Override
                public void customQueryParameters(Uri.Builder builder) {
                    builder.appendQueryParameter("action", "moduleterminate");
                    builder.appendQueryParameter("accountid", accountId);
                }
            };
            queue.add(request);
        }
    }

    /**
     * Uses the same sendemail action as sendEmail. Here both id and messagename are sent
     * unconditionally, and the request is only sent when a profile is selected.
     */
    public void sendInvoiceEmailTemplate(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String invoiceId, final String template) {
        if (Model.getInstance().getCurrentProfile() != null) {
            RequestQueue queue = NetManager.getRequestQueue();
            APIRequest request = new APIRequest(successListener, errorListener) {
                @Override
                public void customQueryParameters(Uri.Builder builder) {
                    builder.appendQueryParameter("action", "sendemail");
                    builder.appendQueryParameter("id", invoiceId);
                    builder.appendQueryParameter("messagename", template);
                }
            };
            queue.add(request);
        }
    }

    /**
     * deptid is sent only when non-empty, so null and "" both request statuses without a
     * department filter.
     */
    public void getSupportStatuses(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, final String did) {
        if (Model.getInstance().getCurrentProfile() != null) {
            RequestQueue queue = NetManager.getRequestQueue();
            APIRequest request = new APIRequest(successListener, errorListener) {
                @Override
                public void customQueryParameters(Uri.Builder builder) {
                    builder.appendQueryParameter("action", "getsupportstatuses");
                    if (did != null && did.length() > 0)
                        builder.appendQueryParameter("deptid", did);
                }
            };
            queue.add(request);
        }
    }

    /**
     * Tests a profile that may not be the current one. When a screen context exists, it first
     * rebuilds the queue with this profile's certificate setting. It then posts a plain
     * JsonObjectRequest to the profile's own API URL with credentials taken from the profile
     * argument, instead of an APIRequest. Without a screen context, the existing queue is reused
     * and must already be initialized.
     */
    public synchronized void checkAPI(final ProfileItem profile, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        if (_screenContext != null) {
            NetManager.init(_screenContext, profile.trustAllCertificates());
        }
        RequestQueue queue = getRequestQueue();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, profile.getAPIURL(), successListener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

            @Override
            public byte[] getBody() {
                // The base URI is only scaffolding for Uri.Builder. getEncodedQuery returns just
                // the part after the question mark, so its host never reaches the request. For
                // example, the body starts responsetype=json&username=... and ends
                // action=getadmindetails&android=1.
                Uri BASE_URI = Uri.parse("http://example.com");
                Uri.Builder builder = BASE_URI.buildUpon();
                builder.appendQueryParameter("responsetype", "json");
                builder.appendQueryParameter("username", profile.getUsername());
                builder.appendQueryParameter("password", profile.getMD5HTMLEntityPassword());
                builder.appendQueryParameter("accesskey", profile.getAccessKey());
                builder.appendQueryParameter("action", "getadmindetails");
                builder.appendQueryParameter("android", "1");
                Uri urlMethod = builder.build();
                String result = urlMethod.getEncodedQuery();
                // The encoded query contains only ASCII characters, so the default-charset
                // getBytes gives the same bytes under any charset that extends ASCII.
                return result.getBytes();
            }
        };
        // A single attempt capped at 5000 ms, because maxRetries is 0. An unreachable server is
        // therefore reported to errorListener quickly instead of after several retries with
        // backoff.
        int socketTimeout = 5000;//5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        queue.add(request);
    }

    /**
     * Fetches the current admin's details. The reply goes to adminSuccessListener, which fills the
     * Model, and errors go to the default dialog. addTicketReply reads the admin name stored by
     * this call.
     */
    public synchronized void getAdminDetails() {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(adminSuccessListener(), createErrorListener()) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getadmindetails");
                builder.appendQueryParameter("android", "1");
            }
        };
        queue.add(request);
    }

    /**
     * Acts only when result is exactly "success"; compareTo is case-sensitive. notes, name,
     * signature, allowedpermissions and departments are all read before any Model setter runs. A
     * missing key throws JSONException, the stack trace is printed, and the Model is left
     * unchanged.
     */
    private Response.Listener<JSONObject> adminSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject != null && jsonObject.has("result")) {
                    try {
                        if (jsonObject.getString("result").compareTo("success") == 0) {
                            String adminNotes = jsonObject.getString("notes");
                            String adminName = jsonObject.getString("name");
                            String adminSignature = jsonObject.getString("signature");
                            String allowedPermissions = jsonObject.getString("allowedpermissions");
                            // The departments value is read and discarded. The key must still
                            // exist, or the JSONException skips every Model update.
                            jsonObject.getString("departments");
                            Model model = Model.getInstance();
                            model.setSignature(adminSignature);
                            model.setAdminNotes(adminNotes);
                            model.setAdminName(adminName);
                            model.setAllowedPermissions(allowedPermissions);
                            // When the "android" key is present, its string is passed to
                            // setAndroidLicense. When it is absent, the boolean overload is called
                            // with false.
                            if (jsonObject.has("android")) {
                                model.setAndroidLicense(jsonObject.getString("android"));
                            } else {
                                model.setAndroidLicense(false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Fetches dashboard statistics. The reply goes to statsSuccessListener and errors go to the
     * default dialog.
     */
    public synchronized void refreshStats() {
        RequestQueue queue = NetManager.getRequestQueue();
        APIRequest request = new APIRequest(statsSuccessListener(), createErrorListener()) {
            @Override
            public void customQueryParameters(Uri.Builder builder) {
                builder.appendQueryParameter("action", "getstats");
            }
        };
        queue.add(request);
    }

    /**
     * Reads all six values before creating the StatsModel. Any missing key, or a count that getInt
     * cannot coerce to a number, throws JSONException, and the previous stats stay in the Model.
     * On success, a new StatsModel replaces the old one rather than being merged into it.
     */
    private Response.Listener<JSONObject> statsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject != null && jsonObject.has("result")) {
                    try {
                        if (jsonObject.getString("result").compareTo("success") == 0) {
                            String income_today = jsonObject.getString("income_today");
                            String income_thismonth = jsonObject.getString("income_thismonth");
                            String income_thisyear = jsonObject.getString("income_thisyear");
                            // getInt also accepts numeric strings, so a count sent as "5" is read
                            // as 5.
                            int tickets_awaitingreply = jsonObject.getInt("tickets_awaitingreply");
                            int all_active_tickets = jsonObject.getInt("tickets_allactive");
                            int orders_pending = jsonObject.getInt("orders_pending");
                            StatsModel stats = new StatsModel();
                            stats.setIncomeToday(income_today);
                            stats.setIncomeMonth(income_thismonth);
                            stats.setIncomeYear(income_thisyear);
                            stats.setTicketsAwaitingreply(tickets_awaitingreply);
                            stats.setOrdersPending(orders_pending);
                            stats.setAllActiveTickets(all_active_tickets);
                            Model.getInstance().setStats(stats);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }


}
