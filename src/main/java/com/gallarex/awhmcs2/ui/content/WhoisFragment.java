/*
 * Keeps a list whose first row is an editable domain cell; submitting the field calls
 * editTextChange, which either sends a whois request or shows an error dialog for an empty entry.
 * The success listener rebuilds every row after the first from the response and posts a redraw to
 * the main thread.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.GenericAdapter;
import com.gallarex.awhmcs2.models.cells.DetailCell;
import com.gallarex.awhmcs2.models.cells.EditTextInputCell;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.models.cells.TextCell;
import com.gallarex.awhmcs2.ui.base.BaseListFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Domain availability check: a domain input row, then the result and the whois text. Errors are
 * shown by NetManager's own error dialog, since refreshWhoIs takes no ErrorListener.
 */
public class WhoisFragment extends BaseListFragment implements GenericAdapter.ListEditTextListener {

	/**
	 * Row 0 is always the input cell; the rows after it are the last result.
	 */
	private ArrayList<TableCell> _listData = new ArrayList<TableCell>();
	private GenericAdapter _listAdapter = null;
	/**
	 * One cell instance lasts for the fragment's life, so the typed domain survives while the rows
	 * after it are replaced.
	 */
	private EditTextInputCell _domainCell = new EditTextInputCell("Domain", "", "example.com", "Check", EditorInfo.IME_ACTION_DONE);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_listAdapter = new GenericAdapter(getActivity(), _listData);
		_listAdapter.setListEditListener(this);
		_listData.add(_domainCell);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle("Domain Availability Checker");
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter is attached only when the list has none; otherwise the rows are redrawn,
		// which keeps the last result on screen after a restart.
		if ((this.getView() != null) && (this.getListView().getAdapter() == null)) {
			this.getListView().setAdapter(this._listAdapter);
		}
		else {
			_listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void editTextChange(EditText editText) {
		// Surrounding spaces are trimmed, so "  example.com " is sent as "example.com" and a field
		// of only spaces counts as empty.
		String domain = editText.getText().toString().trim();
		// Kept in the cell, so redrawing the list does not clear the field.
		_domainCell.setTextValue(domain);

		if (domain.length() > 0) {
			// The domain is passed to the listener as well, because the response is read only for
			// result, status and whois, and the result row needs the name.
			net.refreshWhoIs(createSuccessListener(domain), domain);
		} else {
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.setTitle(getActivity().getString(R.string.title_error));
			dialog.setMessage("Please enter a domain name to continue!");
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		}
	}

	@Override
	public void editTextClearFocus(EditText editText) {
	}

	private Response.Listener<JSONObject> createSuccessListener(final String domain) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				if (json != null) {
					// Only the input row is kept; a non-success result leaves just that row.
					_listData.subList(1, _listData.size()).clear();
					try {
						if (json.has("result") && json.getString("result").compareTo("success") == 0) {
							String status = json.getString("status");
							// Any status other than exactly "available" is shown as "Unavailable".
							_listData.add(new DetailCell(domain, status.compareTo("available") == 0 ? "Available" : "Unavailable"));
							String whois = json.optString("whois");
							if (whois.length() > 0) {
								// Newlines become <br /> before Html.fromHtml because HTML reads
								// plain newlines as spaces; toString then drops the markup,
								// leaving text with line breaks and decoded entities.
								_listData.add(new TextCell(Html.fromHtml(whois.replace("\n", "<br />")).toString()));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The redraw is posted to the main thread, where the adapter reads the list.
					handler.post(new Runnable() {
						@Override
						public void run() {
							_listAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		};
	}
}
