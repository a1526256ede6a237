package com.gallarex.awhmcs2.ui.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.gallarex.awhmcs2.R;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment
{
	private DatePickerDialog.OnDateSetListener _dateSetListener = null;

	public static DatePickerDialogFragment newInstance(DatePickerDialog.OnDateSetListener callback)
	{
		DatePickerDialogFragment frag = new DatePickerDialogFragment();
		frag._dateSetListener = callback;
		return frag;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Without a callback from newInstance, the listener comes from the host activity, which
			// must then implement OnDateSetListener. Otherwise the failed cast is only printed and
			// the dialog is built with a null listener.
			if (_dateSetListener == null)
				_dateSetListener = (DatePickerDialog.OnDateSetListener)activity;
		}
		catch (ClassCastException oops)
		{
			oops.printStackTrace();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle saveInstanceState)
	{
		// use the current date as the default values for datepicker
		final Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, the same convention DatePickerDialog takes, so January is
		// passed as 0.
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		// create a new instance of DatePickerDialog and return it
		DatePickerDialog diag = new DatePickerDialog(getActivity(), R.style.GALLAREXDialog, _dateSetListener, year, month, day);
		return diag;
	}

}
