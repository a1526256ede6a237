/*
 * Shows the billing menu as a three-row list and routes each tap: Orders and Invoices push their
 * own fragments, and Add Quote opens a dialog that chooses between an existing and a new client.
 * For an existing client a remote client picker opens with tag 1, and onItemSelected turns the
 * picked ClientItem into the "client" argument of an AddQuoteFragment. Navigation goes through the
 * listener injected by setListener, which is null-checked before each push.
 */
package com.gallarex.awhmcs2.ui.content.billing;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.GenericAdapter;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.cells.DetailCell;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.models.cells.TextCell;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.base.BaseListFragment;
import com.gallarex.awhmcs2.ui.dialog.RemotePickerDialog;

import java.util.ArrayList;
import java.util.Locale;

public class BillingFragment extends BaseListFragment implements BaseFragment.BaseFragmentListenerSetter, RemotePickerDialog.RemotePickerDialogListener {
    private ArrayList<TableCell> _listData = new ArrayList<TableCell>();
    private GenericAdapter _listAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The pending orders count is formatted once, when the fragment is created, so the row
        // shows the value the model held at that moment.
        String ordersPending = String.format(Locale.US, "%d", model.getStats().getOrdersPending());
        _listData.add(new DetailCell("Orders", ordersPending,0));
        // The row order here must match the positions in onListItemClick: 0 is Orders, 1 is
        // Invoices, 2 is Add Quote.
        _listData.add(new TextCell("Invoices"));
        _listData.add(new TextCell("Add Quote"));

        _listAdapter = new GenericAdapter(getActivity(), _listData);
    }

    @Override
    public void setListener(BaseFragment.BaseFragmentListener value) {
        _listener = value;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is attached the first time a view exists with none set; later starts only
        // refresh the rows already bound.
        if (getView() != null && getListView().getAdapter() == null) {
            getListView().setAdapter(_listAdapter);
        }
        else {
            _listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Billing");
        _listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        Fragment fragment = null;
        // Position 2 opens a dialog instead of choosing a fragment, leaving fragment null so the
        // posted runnable pushes nothing.
        switch(position) {
            case 0:
                fragment = new OrderStatusFragment();
                break;
            case 1:
                fragment = new InvoicesFragment();
                break;
            case 2:
                addQuote();
            break;
        }
        final Fragment finalFrag = fragment;

        if (isAdded() && getActivity() != null) {
            // The push is posted to handler rather than done inside the click callback, and both
            // the listener and the fragment are checked again when it runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_listener != null && finalFrag != null) {
                        _listener.pushFragment(finalFrag, null, true, false);
                    }
                }
            });
        }
    }

    private void addQuote() {
        if (getActivity() != null && isAdded()) {
            AlertDialog dialog;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
            }
            else {
                dialog = new AlertDialog.Builder(getActivity()).create();
            }
            dialog.setTitle("Add Quote");
            // The positive button opens the client picker with tag 1, the tag onItemSelected
            // requires before it acts on the picked value.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "For existing client", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    RemotePickerDialog newFragment = RemotePickerDialog.newInstance(1, RemotePickerDialog.REMOTE_CLIENT_LIST, "Select a client", null);
                    newFragment.show(getChildFragmentManager(), ft, "client_picker");
                }
            });
            // The neutral button pushes an AddQuoteFragment without arguments, so it receives no
            // "client" bundle.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "For new client", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Fragment fragment = new AddQuoteFragment();
                    if (_listener != null) {
                        _listener.pushFragment(fragment, null, true, true);
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onItemSelected(int tag, Object value) {
        // Both checks must hold; a different tag or value type is ignored.
        if (value instanceof ClientItem && tag == 1) { // 1 -> Client picker
            Fragment fragment = new AddQuoteFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("client", (ClientItem)value);
            fragment.setArguments(bundle);
            if (_listener != null) {
                _listener.pushFragment(fragment, null, true, true);
            }
        }
    }
}
