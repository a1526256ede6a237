/*
 * Edits or previews the text of a ticket reply. In edit mode, the user types or picks a predefined
 * reply from a child dialog. Submit stores the typed text in the model as the ticket reply and
 * returns to the "ticket_reply" entry. Done stores the text the page was opened with, so edits
 * made here are not kept. Preview pushes a second instance of this class with the preview flag
 * set, which shows the text read-only with its own menu.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.PreDefReplyItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.dialog.PredefinedReplyDialog;
import com.gallarex.awhmcs2.ui.widget.EditBox;

public class TextEditFragment extends BaseFragment implements PredefinedReplyDialog.PredefinedReplyDialogListener {
	private static final String TAG="TextEditFragment";
	private EditBox _editBox=null;
	private TextView _txtBox=null;
	/**
	 * From the "text" argument; shown in preview, prefilled in the editor, and written back
	 * unchanged by Done.
	 */
	private String _initialText=null;
	/**
	 * True only for the read-only instance; it picks which view is visible, which menu is inflated
	 * and whether the keyboard is raised.
	 */
	private boolean _isPreview=false;
	private String _tag=null;

	public TextEditFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bnd=getArguments();
		if(bnd!=null) {
			_initialText=bnd.getString("text");
			// getBoolean returns false when the key is absent, so a missing flag means edit mode.
			_isPreview=bnd.getBoolean("preview");
			if(bnd.containsKey("tag")) _tag=bnd.getString("tag");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View v=inflater.inflate(R.layout.text_edit_fragment, container, false);
		 _editBox=(EditBox)v.findViewById(R.id.editBox);
		 _txtBox=(TextView)v.findViewById(R.id.txtBox);
		 if(_isPreview) {
			 _txtBox.setText(_initialText);
			 _editBox.setVisibility(View.GONE);
			 _txtBox.setVisibility(View.VISIBLE);
		 }
		 else {
				 // Null or empty text leaves the editor as inflated.
				 if(_initialText!=null&&_initialText.length()>0)
				 		_editBox.setText(_initialText);
			 _editBox.setVisibility(View.VISIBLE);
			 _txtBox.setVisibility(View.GONE);
		 }

		// On Back while the editor has focus, focus is cleared, the keyboard is hidden and the
		// root view takes focus; returns true for every key.
		_editBox.setSystemButtonListener(new EditBox.SystemButtonListener() {
			@Override
			public Boolean buttonPressed(View v, int keyCode) {
				if(keyCode==KeyEvent.KEYCODE_BACK) {
					final EditBox editBox=(EditBox)v;
					if(editBox.hasFocus()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								editBox.clearFocus();
								InputMethodManager mgr=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								mgr.hideSoftInputFromWindow(editBox.getWindowToken(), 0);
								getView().requestFocus();
							}
						});
					}
				}
				return true;
			}
		});

		 // The root view must be focusable in touch mode to take focus, so key events reach this
		 // fragment's key listener.
		 v.setFocusableInTouchMode(true);
		 v.requestFocus();
		 v.setOnKeyListener(this);
		 
		 v.setBackgroundColor(getResources().getColor(R.color.light_grey));
		 
		 setHasOptionsMenu(true);
		 return v;
	}
	
	@Override
  public void onStart() {
	  super.onStart();
	  
	  if(!_isPreview) {
	  	_editBox.requestFocus();
	  	// The keyboard is shown after 800 ms, and the guard skips it if the fragment has been
	  	// detached by then.
	  	handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(getActivity()==null||!isAdded()) return;
			  	InputMethodManager mgr=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			  	if(mgr!=null)
			  		mgr.showSoftInput(_editBox, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 800);
	  	// Puts the cursor at the start of any prefilled text.
	  	_editBox.setSelection(0);
	  }
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void hideKeyboard() {
		// Remove focus and hide soft keyboard.
		_editBox.clearFocus();
		InputMethodManager mgr=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(_editBox.getWindowToken(), 0);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem itm) {
		boolean ret=false;
		
		String txt=_editBox.getText().toString();
		switch(itm.getItemId()) {
		case R.id.mnuDone:
			ret=true;
			// Stores the opening text, not the editor's content.
			model.setTicketReply(_initialText);
			if(_listener!=null)
				_listener.goBack("ticket_reply",false);
			break;
			
		case R.id.mnuSubmit:
			ret=true;
			hideKeyboard();

			// Empty text is rejected with an alert; nothing is stored and the page stays open.
			if(txt.length()>0) {
				model.setTicketReply(_editBox.getText().toString());
				if(_listener!=null)
					_listener.goBack("ticket_reply",false);
			}
			else
				showAlertMessage("Error", "You need to enter a reply before submitting!");
			break;
			
		case R.id.mnuPreview:
			ret=true;
			hideKeyboard();

			// Preview the text in a new page.
			if(txt.length()>0) {
				// The preview instance gets only the text and the preview flag, and is pushed
				// under the "reply_preview" tag.
				TextEditFragment f=new TextEditFragment();
				Bundle bnd=new Bundle();
				bnd.putString("text", _editBox.getText().toString());
				bnd.putBoolean("preview", true);
				f.setArguments(bnd);
				if(_listener!=null&&f!=null)
					_listener.pushFragment(f, "reply_preview", true, false);
			}
			else
				showAlertMessage("Error", "You need to enter a reply before you can preview it!");
			break;
			
		case R.id.mnuPredefinedReplies:
    	// Tag 0; the chosen reply comes back through onItemSelected.
    	PredefinedReplyDialog remotePicker = PredefinedReplyDialog.newInstance(0, "Select predefined reply","");
    	remotePicker.show(getChildFragmentManager(), "predef_reply");
    	ret=true;
			break;
			
		default:
			break;
		}
		return ret;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if(menu!=null) {
			MenuItem itm=menu.findItem(R.id.mnuTwitter);
			if(itm!=null)
				menu.findItem(R.id.mnuTwitter).setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
   	// Preview and edit instances get separate menus, matching the items handled in
   	// onOptionsItemSelected.
   	if(_isPreview)
   		inflater.inflate(R.menu.text_preview, menu);
   	else
   		inflater.inflate(R.menu.text_edit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onItemSelected(int tag, Object item) {
		// The cast relies on the dialog returning a PreDefReplyItem, and the tag is ignored; the
		// posted update replaces the whole editor content.
		final PreDefReplyItem def=(PreDefReplyItem)item;
		handler.post(new Runnable() {
			@Override
			public void run() {
				_editBox.setText(def.getReply());
			}
		});
	}
}
