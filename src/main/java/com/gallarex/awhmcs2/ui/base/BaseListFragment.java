/*
 * Base for list screens, mirroring BaseFragment but built on ListFragment: it inflates a layout
 * with a toolbar, a hidden search box and a hidden loading indicator, and exposes them to
 * subclasses. A released back key becomes a one-step goBack on the listener. Network failures
 * become error dialogs through createErrorListener, and setErrorMessage swaps the list's empty
 * view for a text message. Unlike BaseFragment, showLoading posts its change through a Handler, so
 * it can be called off the main thread once the view exists.
 */
package com.gallarex.awhmcs2.ui.base;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.network.NetManager;
import com.gallarex.awhmcs2.ui.widget.EditBox;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseListFragment extends ListFragment implements View.OnKeyListener {
    /**
     * Injected by the container, normally TabPager, through setListener.
     */
    protected BaseFragment.BaseFragmentListener _listener = null;
    /**
     * Toolbar area; subclasses such as BasePagingFrament add their own controls to it.
     */
    protected RelativeLayout _toolBar = null;
    protected LinearLayout _loadingView = null;
    protected NetManager net = NetManager.getInstance();
    protected Model model = Model.getInstance();
    /**
     * Created on the thread that constructs the fragment, so posted work runs on that thread's
     * looper.
     */
    protected Handler handler = new Handler();
    protected EditBox _searchBox = null;

    public void setListener(BaseFragment.BaseFragmentListener value) {
        _listener = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.basic_listview_fragment, container, false);

        // The layout must contain all three views; a missing loading indicator or search box makes
        // the setVisibility calls below throw.
        _toolBar = (RelativeLayout) v.findViewById(R.id.toolbar);
        _searchBox = (EditBox) v.findViewById(R.id.searchBox);
        _loadingView = (LinearLayout) v.findViewById(R.id.loadingIndicator);

        _loadingView.setVisibility(View.GONE);
        _searchBox.setVisibility(View.GONE);

        // Focus is taken so the root view receives key events for onKey.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);
        v.setBackgroundColor(getResources().getColor(R.color.light_grey));

        return v;
    }

    protected void showToastMessage(String message) {
        if (getActivity() != null && isAdded()) {
            int yOffset = 0;

            // Same placement as BaseFragment: top-centred, offset by a quarter of the root view's
            // bottom coordinate when R.id.content_frame exists.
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

    protected void showLoading(final boolean visible) {
        // Posted rather than applied directly, so callers such as network callbacks need not be on
        // the main thread; the change appears on a later loop pass. _loadingView must have been
        // set by onCreateView by then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    _loadingView.setVisibility(View.VISIBLE);
                } else {
                    _loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the activity to rebuild its options menu for the resumed screen; the call exists
        // only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().invalidateOptionsMenu();
        }
    }

    protected void setErrorMessage(String message) {
        // getView is checked first because getListView needs the fragment's content view to exist.
        if (getView() != null
                && getListView() != null
                && isAdded()
                && getActivity() != null) {

            // The list's empty view must be a RelativeLayout; all its children are hidden, and
            // only R.id.errorMsg, if present, is shown with the text.
            RelativeLayout emptyList = (RelativeLayout) getListView().getEmptyView();

            for (int i = 0; i < emptyList.getChildCount(); i++)
                emptyList.getChildAt(i).setVisibility(View.GONE);

            TextView errorMsg = (TextView) emptyList.findViewById(R.id.errorMsg);

            if (errorMsg != null) {
                errorMsg.setText(message);
                errorMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same rules as BaseFragment's error listener: localized message first, then a JSON "message"
     * from the body, then a status-based text, then a generic line; e.g. a 401 with no other text
     * shows the authentication message.
     */
    protected Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                String _message = null;

                // A non-JSON body only logs the JSONException and leaves _message null.
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {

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

                // Without an attached activity no dialog is shown, though the loading view is
                // still hidden because showLoading was already posted.
                if (isAdded() && getActivity() != null) {
                    // A NullPointerException while building or showing the dialog is swallowed, so
                    // no dialog appears.
                    try {
                        AlertDialog.Builder tmp_builder;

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

                            // Kept for statuses other than 404, 500 and 401, e.g. 503 gives "An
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Lets focusable views inside rows take focus, not only whole rows.
        getListView().setItemsCanFocus(true);
        getListView().setBackgroundColor(getResources().getColor(R.color.light_grey));
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean ret = false;

        // Only the back key's release is consumed, even without a listener; every other key event
        // returns false.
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
}
