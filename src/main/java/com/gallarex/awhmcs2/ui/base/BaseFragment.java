/*
 * Base for non-list screens inside the tab area: it inflates a plain grey layout and turns a
 * released hardware back key into a one-step goBack on its listener. It also offers helpers for a
 * loading indicator, toasts, alert dialogs, and a Volley error listener that turns a failed
 * request into an error dialog. The listener is injected through setListener, normally by
 * TabPager, before the fragment is shown. The file also declares the two interfaces that wire the
 * container and its screens together.
 */
package com.gallarex.awhmcs2.ui.base;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.network.NetManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment implements View.OnKeyListener {
    /**
     * Navigation target set by the container; null until setListener is called.
     */
    protected BaseFragmentListener _listener = null;
    protected NetManager net = NetManager.getInstance();
    protected Model model = Model.getInstance();
    protected Handler handler = new Handler();
    /**
     * Not assigned here, so showLoading does nothing until a subclass sets it.
     */
    protected LinearLayout _loadingView = null;

    public void setListener(BaseFragmentListener value) {
        _listener = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.basic_fragment, container, false);
        // Focus is taken so the root view receives key events and onKey sees the back key.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);
        v.setBackgroundColor(getResources().getColor(R.color.light_grey));
        return v;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean ret = false;

        // Only the key release is handled. The press returns false, and the back release returns
        // true whether or not a listener exists, so the activity never receives it.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (_listener != null) {
                    _listener.goBack(null, false);
                }
                ret = true;
            }
        }

        return ret;
    }

    protected void showLoading(boolean visible) {
        if (_loadingView != null) {
            if (visible) {
                _loadingView.setVisibility(View.VISIBLE);
            } else {
                _loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dialog text priority: the error's localized message, then a "message" field from a JSON
     * response body, then text chosen by HTTP status, then a generic line. E.g. a 404 with an
     * empty body and no localized message shows "URL not found!".
     */
    protected Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                String _message = null;

                if (error != null
                        && error.networkResponse != null
                        && error.networkResponse.data != null) {
                    // Decoded with the platform default charset; a body that is not JSON, or has
                    // no "message", leaves _message null.
                    String contents = new String(error.networkResponse.data);

                    if (contents.length() > 0) {
                        try {
                            JSONObject jobj = new JSONObject(contents);
                            if (jobj.has("message"))
                                _message = jobj.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The dialog needs a live activity, so an error arriving after the fragment has
                // left the screen only hides the loading view.
                if (getActivity() != null && isAdded()) {
                    // A NullPointerException while building or showing the dialog is swallowed and
                    // no dialog appears.
                    try {
                        AlertDialog.Builder tmp_builder;

                        // The themed builder constructor is used only on API 11 and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            tmp_builder = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog);
                        } else {
                            tmp_builder = new AlertDialog.Builder(getActivity());
                        }

                        AlertDialog dialog = tmp_builder.create();
                        dialog.setTitle(getActivity().getString(R.string.title_error));

                        if (error.getLocalizedMessage() != null
                                && error.getLocalizedMessage().length() > 0) {
                            dialog.setMessage(error.getLocalizedMessage());
                        } else if (_message != null) {
                            dialog.setMessage(_message);
                        } else if (error != null
                                && error.networkResponse != null) {
                            int status = error.networkResponse.statusCode;

                            // Default for statuses without their own text, e.g. 503 gives "An
                            // unknown error (HTTP 503) occurred! ".
                            String message = String.format(Locale.US, "An unknown error (HTTP %d) occurred! ", status);

                            switch (status) {
                                case 404:
                                    message = "URL not found!";
                                    break;
                                case 500:
                                    message = "Server fault (HTTP 500)";
                                    break;
                                case 401:
                                    message = "Authentication error! The app is unable to communicate with the API.";
                                    break;
                            }

                            dialog.setMessage(message);
                        } else {
                            dialog.setMessage("An unknown error occurred!");

                        }

                        dialog.setIcon(android.R.drawable.ic_dialog_alert);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Just dismiss it.
                            }
                        });
                        dialog.show();
                    } catch (NullPointerException ex) {
                    }
                }
            }
        };
    }

    protected void showToastMessage(String message) {
        if (getActivity() != null && isAdded()) {
            // The toast sits top-centred, pushed down by a quarter of the root view's bottom
            // coordinate when R.id.content_frame exists; e.g. a bottom of 1920 px gives a 480 px
            // offset, otherwise it sits at the very top.
            int yOffset = 0;

            if (getActivity().findViewById(R.id.content_frame) != null) {
                View bgView = getActivity().findViewById(R.id.content_frame).getRootView();
                yOffset = (int) (bgView.getBottom() / 4.0d);
            }

            Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);

            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
            toast.getView().setBackgroundResource(R.drawable.toast_bg);
            toast.show();
        }
    }

    /**
     * Same dialog style as the error listener, with a caller-supplied title and message; nothing
     * is shown when the fragment is detached.
     */
    protected void showAlertMessage(String title, String message) {
        if (getActivity() != null && isAdded()) {
            AlertDialog dialog;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
            } else {
                dialog = new AlertDialog.Builder(getActivity()).create();
            }
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Just dismiss it.
                }
            });

            dialog.show();
        }
    }

    /**
     * Navigation contract implemented by TabPager: replaceWithFragment empties the back stack and
     * shows a new screen, pushFragment adds one (to the detail pane when detail is true on
     * tablets, after clearing the stack when newstack is true), and goBack pops entries.
     */
    public interface BaseFragmentListener {
        void replaceWithFragment(Fragment fragment);

        void pushFragment(Fragment fragment, String name, boolean detail, boolean newstack);

        void goBack(String name, boolean clearStack);
    }

    /**
     * TabPager casts each starting screen to this type to hand itself over as that screen's
     * listener.
     */
    public interface BaseFragmentListenerSetter {
        void setListener(BaseFragmentListener listener);
    }
}
