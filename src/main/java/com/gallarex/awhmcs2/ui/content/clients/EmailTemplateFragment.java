package com.gallarex.awhmcs2.ui.content.clients;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.GenericAdapter;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.EmailTemplateItem;
import com.gallarex.awhmcs2.models.ProductItem;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.models.cells.TextCell;
import com.gallarex.awhmcs2.ui.base.BaseListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the email templates of one type. Row 0 starts a new message; any other row sends that
 * template to the client or, without a client, to the product.
 */
public class EmailTemplateFragment
    extends BaseListFragment
{
    private static final String TAG = "EmailTemplateFragment";

    // Fields
    private ClientItem _client = null;
    private ProductItem _product = null;
    private final ArrayList<TableCell> _listData = new ArrayList<TableCell>();
    private GenericAdapter _listAdapter = null;
    private final ArrayList<EmailTemplateItem> _templateList = new ArrayList<EmailTemplateItem>();

    /**
     * The default type, used unless the "template_type" argument replaces it.
     */
    private String _templateType = "general";

    /**
     * Called when the fragment is first created.
     *
     * @param savedInstanceState we use this to save our state
     *                           when being restarted after being
     *                           closed by the OS.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before a view exists; onStart attaches it to the list once the view is
        // available.
        _listAdapter = new GenericAdapter(getActivity(), _listData);

        // Check for arguments passed in by a new instantiation
        Bundle bArgs = getArguments();
        if (bArgs != null)
        {
            if (bArgs.containsKey("template_type"))
                _templateType = bArgs.getString("template_type");
            if (bArgs.containsKey("client"))
                _client = bArgs.getParcelable("client");
            if (bArgs.containsKey("product"))
                _product = bArgs.getParcelable("product");
        } // end if

        setHasOptionsMenu(true);
    } // end onCreate


    @Override
    public void onStart()
    {
        super.onStart();

        // Attach the adapter the first time a view exists. After that, or with no view, only ask
        // it to redraw.
        if ((getView() != null) && (getListView().getAdapter() == null))
            getListView().setAdapter(_listAdapter);
        else
            _listAdapter.notifyDataSetChanged();
    } // end onStart

    /**
     * Called immediately after {@link #onCreateView} has returned, but before any saved state has been restored in to
     * the view. This gives subclasses a chance to initialize themselves once they know their view hierarchy has been
     * completely created. The fragment's view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle("Email Templates");

        refreshList();
    } // end onViewCreated



    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
        // The first row starts a new message, the rest are templates
        if (position == 0)
        {
            doSendNewEmail();

        } // end if
        else
        {
            // Offset by one for the "New Message" row. reformatListData keeps _listData and
            // _templateList aligned this way.
            final EmailTemplateItem template = _templateList.get(position - 1);

            if ((getActivity() != null) && (isAdded()))
            {
                AlertDialog alertDialog ;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    alertDialog = new AlertDialog.Builder(
                            getActivity(), R.style.GALLAREXDialog).create();
                else
                    alertDialog = new AlertDialog.Builder(getActivity()).create();


                // Setting Dialog Title
                alertDialog.setTitle(getActivity().getString(R.string.title_confirmation));

                // Setting Dialog Message
                alertDialog.setMessage("Send this email?");

                // Setting alert dialog icon

                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                // Setting Yes Button
                alertDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        getActivity().getString(R.string.button_send),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                                // A client takes precedence over a product. With neither set,
                                // confirming sends nothing.
                                if (_client != null)
                                    net.sendEmail(createSendSuccessListener(), createErrorListener(), _client.getIDValue(), template.getName());
                                else if (_product != null)
                                    net.sendEmail(createSendSuccessListener(), createErrorListener(), _product.getIDValue(), template.getName());

                            } // end onClick
                        });

                // Setting Cancel Button
                alertDialog.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        getActivity().getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                            } // end onClick
                        });

                // Showing the Message
                alertDialog.show();
            }// end if
        } // end else
    } // end onListItemClick

    /**
     * Handles the send result. A "success" result shows a toast and returns to the previous
     * screen.
     */
    private Response.Listener<JSONObject> createSendSuccessListener()
    {
        return new Response.Listener<JSONObject>()
        {
            /**
             * Called when a response is received.
             *
             * @param jsonObject
             */
            @Override
            public void onResponse(final JSONObject jsonObject)
            {
                showLoading(false);
                if (jsonObject != null)
                {
                    if (jsonObject.has("result"))
                    {
                        try
                        {
                            String result = jsonObject.getString("result");
                            if (result.compareTo("success") == 0)
                            {
                                // The rows are emptied only for a sent message; after a failed
                                // send the templates and "New Message" stay.
                                _listData.clear();
                                showToastMessage("Message sent!");

                                // The owner can handle this event for us
                                if (_listener != null)
                                    _listener.goBack(null, false);


                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        } // end try/catch
                    } // end if
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _listAdapter.notifyDataSetChanged();
                        } // end run
                    });
                } // end if

            } // end onResponse
        };
    } // end createSendSuccessListener

    private void doSendNewEmail()
    {
        // The client, the product (when opened from one) and the template type are passed on.
        Fragment fragment = new SendEmailFragment();
        Bundle bArgs = new Bundle();
        bArgs.putParcelable("client", _client);
        bArgs.putParcelable("product", _product);
        bArgs.putString("template_type", _templateType);
        fragment.setArguments(bArgs);

        if (_listener != null)
            _listener.pushFragment(fragment, null, true, false);
    } // end doSendNewEmail

    /**
     * Fetches the templates of _templateType; createTemplateSuccessListener rebuilds the rows from
     * the response.
     */
    private void refreshList()
    {
        net.getEmailTemplates(createTemplateSuccessListener(), createErrorListener(), _templateType);
    } // end refreshList

    private Response.Listener<JSONObject> createTemplateSuccessListener()
    {
        return new Response.Listener<JSONObject>()
        {
            /**
             * Called when a response is received.
             *
             * @param jsonObject
             */
            @Override
            public void onResponse(final JSONObject jsonObject)
            {
                showLoading(false);
                if (jsonObject != null)
                {
                    // Cleared up front to the "New Message" row alone. If the result is not
                    // "success", totalresults is 0 or parsing throws, that row is all the list shows.
                    _listData.clear();
                    _listData.add(new TextCell("New Message"));
                    if (jsonObject.has("result"))
                    {
                        try
                        {
                            String result = jsonObject.getString("result");
                            if (result.compareTo("success") == 0)
                            {
                                // A missing "totalresults" throws and is caught below, leaving only
                                // the "New Message" row.
                                long records = jsonObject.getLong("totalresults");
                                if (records > 0)
                                {
                                    // Templates are nested as emailtemplates.emailtemplate, an
                                    // array.
                                    JSONObject jEmailTemplates = jsonObject.getJSONObject("emailtemplates");
                                    JSONArray jTemplates = jEmailTemplates.getJSONArray("emailtemplate");

                                    // Replaces rather than appends, so a repeated load does not
                                    // duplicate templates.
                                    _templateList.clear();
                                    _templateList.addAll(EmailTemplateItem.factoryCreateList(jTemplates));

                                    reformatListData();

                                } // end if
                            } // end if
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        } // end try/catch

                    } // end if
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _listAdapter.notifyDataSetChanged();
                        } // end run
                    });
                } // end if

            } // end onResponse
        };

    } // end createTemplateSuccessListener

    /**
     * Rebuilds the rows: "New Message" first, then one row per template name in _templateList
     * order. Row i (i ≥ 1) therefore shows template i - 1. For example, with three templates there
     * are four rows, and row 3 is template 2.
     */
    private void reformatListData()
    {
        ArrayList<TableCell> tmpData = new ArrayList<TableCell>();

        // A "New Message" row followed by the list of templates
        tmpData.add(new TextCell("New Message"));
        synchronized (_templateList)
        {
            for (EmailTemplateItem i : _templateList)
                tmpData.add(new TextCell(i.getName()));
        } // end synchronized

        /*
         * Now that we have a new list built, walk through
         * and set the list to it.  We have to do this rather
         * than just replace it because the framework sets the
         * listener to its own instance of this array and we don't
         * want to have to recreate it every time.
         */
        synchronized (_listData)
        {
            // The same list instance is refilled because the adapter was built around _listData in
            // onCreate.
            _listData.clear();
            _listData.addAll(tmpData);
        } // end synchronize

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                _listAdapter.notifyDataSetChanged();
            } // end run


        });
    } // end reformatListData





} // end EmailTemplateFragment
