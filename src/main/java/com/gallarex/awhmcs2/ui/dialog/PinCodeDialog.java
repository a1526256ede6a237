/*
 * Shows a masked numeric PIN prompt and reports the outcome through PinCodeDialogListener to the
 * parent fragment, or to the host activity when there is none. newInstance packs the stored PIN
 * and a mode into arguments that onCreateDialog reads back. onStart then takes over the OK button
 * so each press runs nextStep, a small state machine kept in _realPin and _firstValue, and the
 * dialog closes only when nextStep returns true. VERIFY_PIN checks one entry against the stored
 * PIN and cannot be cancelled, while CHANGE_PIN checks the old PIN if one exists and then takes a
 * new PIN twice.
 */
package com.gallarex.awhmcs2.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gallarex.awhmcs2.R;

public class PinCodeDialog extends DialogFragment
{
	/**
	 * Modes are compared with ==, so a value that is neither leaves the prompt text unset, makes
	 * the dialog non-cancellable and keeps nextStep from ever returning true.
	 */
	public static int VERIFY_PIN = 0;
	public static int CHANGE_PIN = 1;

	private View _rootView = null;
	private EditText _pinCode = null;
	private TextView _message = null;
	private String _realPin = null;
	private Handler handler = new Handler();
	/**
	 * Failures counted by showErrorMessage; it is never reset, so wrong old PINs and mismatched
	 * confirmations add to one total.
	 */
	private int wrongCount = 0;
	private int _mode = VERIFY_PIN;
	/**
	 * First entry of the new PIN in CHANGE_PIN mode, held until a second entry confirms it; it is
	 * null until then.
	 */
	private String _firstValue = null;

	public interface PinCodeDialogListener
	{
		void onFinishPinCodeDialog(Boolean success, String pin);
	}

	/**
	 * A null realPin is left out of the arguments and so reads back as null, which CHANGE_PIN
	 * treats like a blank PIN by asking straight for a new one.
	 */
	public static PinCodeDialog newInstance(String realPin, int mode)
	{
		PinCodeDialog frag = new PinCodeDialog();
		Bundle args = new Bundle();
		if (realPin != null)
		{
			args.putString("realPin", realPin);
		}
		args.putInt("mode", mode);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			_realPin = bundle.getString("realPin");
			_mode = bundle.getInt("mode");
		}

		_rootView = getActivity().getLayoutInflater().inflate(R.layout.pincode, null);

		_pinCode = (EditText)_rootView.findViewById(R.id.txtPinCode);
		_pinCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		_pinCode.setTransformationMethod(PasswordTransformationMethod.getInstance());

		_message = (TextView)_rootView.findViewById(R.id.lblTitle);

		if (_mode == CHANGE_PIN)
		{
			if (_realPin == null ||
					_realPin.length() == 0)
				_message.setText("Please enter your new PIN code");
			else
				_message.setText("Please enter your old PIN code before setting a new PIN");
		}
		else if (_mode == VERIFY_PIN)
		{
			_message.setText("Please enter your PIN code to continue");
		}

		AlertDialog.Builder bldr = null;
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB)
			bldr = new AlertDialog.Builder(getActivity());
		else
			bldr = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog);

		// This empty listener only makes the builder create the OK button. onStart swaps in its
		// own click listener on the button, which avoids the automatic dismiss that would follow
		// this one and keeps the dialog open after a failed step.
		bldr.setIcon(R.drawable.ic_launcher).setTitle(getString(R.string.title_pin_code)).setView(_rootView).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// handled elsewhere to stop it closing the dialog
			}
		});

		if (_mode == CHANGE_PIN)
		{
			bldr.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// cancelling just closes the dialog
				}
			});

			// Clear reports success with an empty PIN, the same result as leaving the first
			// new-PIN entry blank. The parent fragment or activity must implement
			// PinCodeDialogListener or the cast throws. onStart hides this button, and only a
			// matching old PIN in nextStep shows it again.
			bldr.setNeutralButton("Clear", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					PinCodeDialogListener listener = null;
					if (getParentFragment() != null)
						listener = (PinCodeDialogListener)getParentFragment();
					else
						listener = (PinCodeDialogListener)getActivity();
					listener.onFinishPinCodeDialog(true, "");
					dismiss();
				}
			});
		}
		else
		{
			/**
			 * We want to disable the back button to stop the user bypassing the dialog
			 */
			setCancelable(false);
		}

		Dialog diag = bldr.create();

		// Requests the soft keyboard for the PIN field once the dialog is on screen; the activity
		// check covers a fragment that is already detached by then.
		diag.setOnShowListener(new DialogInterface.OnShowListener()
		{
			/*
			 * (non-Javadoc)
			 * @see android.content.DialogInterface.OnShowListener#onShow(android.content.DialogInterface)
			 */
			@Override
			public void onShow(DialogInterface dialog)
			{
				if (getActivity() == null)
					return;

				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.showSoftInput(_pinCode, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		return diag;
	}

	private String getEnteredPin()
	{
		return _pinCode.getText().toString();
	}

	/**
	 * The count rises and the field is cleared before the attached checks, so a failure still
	 * counts when no alert can be shown.
	 */
	private void showErrorMessage(String message)
	{
		wrongCount++;

		_pinCode.setText("");

		if (getActivity() == null)
			return;

		if (!isAdded())
			return;

		AlertDialog alertDialog = null;
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB)
			alertDialog = new AlertDialog.Builder(getActivity()).create();
		else
			alertDialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
		alertDialog.setTitle(getActivity().getString(R.string.title_error));
		alertDialog.setMessage(message);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Example: the first three failures just close this alert; on the fourth,
				// wrongCount is 4, so pressing OK calls System.exit(0) and ends the whole process.
				if (wrongCount <= 3)
				{
					return;
				}
				else
				{
					System.exit(0);
				}
			}
		});

		alertDialog.show();
	}

	/**
	 * Returns true only when the caller should report success with the text still in the field;
	 * false means an error was shown or the prompt moved on. A blank entry passes the length check
	 * and is judged by mode below.
	 */
	private boolean nextStep()
	{
		boolean result = false;

		String enteredPin = getEnteredPin();
		// Example: "123" and "12345" are rejected here, while "" and "1234" go on to the mode
		// checks.
		if (enteredPin.length() > 0 && enteredPin.length() != 4)
			showErrorMessage("You PIN code should be 4 digits long.");
		else
		{
			if (_mode == CHANGE_PIN)
			{
				/*
				 * We are trying to CHANGE a PIN code
				 * if we do not have an old PIN code to compare with we need to get one and then try again
				 */
				if (_firstValue == null && (_realPin == null || _realPin.length() == 0))
				{
					_firstValue = enteredPin;

					/*
					 * user left the field blank so lets simulate the activity of pressing clear button
					 */
					if (_firstValue.length() == 0)
					{
						result = true;
					}
					else
					{
						_message.setText("Please verify your new PIN");

						_pinCode.setText("");
					}
				}
				/*
				 * We have a real pin to verify against
				 */
				else
				{
					/*
					 * Check our real pin is not just blank
					 */
					if (_realPin == null || _realPin.length() == 0)
					{
						/*
						 * Is the entered value the same as our temp one
						 */
						if (_firstValue.compareTo(enteredPin) == 0)
						{
							result = true;
						}
						else
						{
							showErrorMessage("Your PIN codes are not the same! Please try again.");
						}
					}
					else
					{
						// The old PIN still has to be matched; a blank entry here reaches the else
						// branch with _firstValue null and returns false without a message.
						if (_firstValue == null && _realPin != null && _realPin.length() > 0 && enteredPin.length() > 0)
						{
							/**
							 * We have a real pin lets check it out
							 */
							if (enteredPin.compareTo(_realPin) == 0)
							{
								/*
								 * We need to capture a new PIN code here
								 */
								_firstValue = null;
								// Clearing _realPin routes the next press into the first-entry
								// branch above, and the Clear button is shown from this point on.
								_realPin = null;
								_message.setText("Please enter your new PIN code");
								_pinCode.setText("");

								AlertDialog alertDialog = (AlertDialog)getDialog();
								if (alertDialog != null)
								{
									Button neutral = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
									neutral.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								showErrorMessage("You have entered an incorrect PIN code. Please try again.");
							}
						}
						else
						{
							if (_firstValue != null && enteredPin.length() > 0)
							{
								if (_firstValue.compareTo(enteredPin) == 0)
								{
									result = true;
								}
								else
								{
									showErrorMessage("Your PIN codes are not the same! Please try again.");
									_firstValue = null;
									_pinCode.setText("");
								}
							}
						}
					}
				}
			}
			else if (_mode == VERIFY_PIN)
			{
				/*
				 * We are trying to VERIFY a PIN code
				 */
				if (_realPin != null && _realPin.length() > 0)
				{
					if (enteredPin.compareTo(_realPin) == 0)
					{
						result = true;
					}
					else
					{
						showErrorMessage("You have entered an incorrect PIN code. Please try again.");
					}
				}
			}
		}

		return result;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// super.onStart shows the dialog, so its buttons can be looked up only after that call.
		AlertDialog d = (AlertDialog)getDialog();

		if (d != null)
		{
			Button neutral = d.getButton(AlertDialog.BUTTON_NEUTRAL);
			neutral.setVisibility(View.GONE);

			Button positive = d.getButton(AlertDialog.BUTTON_POSITIVE);
			positive.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg)
				{
					// The PIN reported is the field text: the confirmed new PIN, the verified PIN,
					// or an empty string after a blank first new-PIN entry.
					if (nextStep() == true)
					{
						PinCodeDialogListener listener = null;
						if (getParentFragment() != null)
							listener = (PinCodeDialogListener)getParentFragment();
						else
							listener = (PinCodeDialogListener)getActivity();
						listener.onFinishPinCodeDialog(true, getEnteredPin());
						dismiss();
					}
				}
			});
		}
	}
}
