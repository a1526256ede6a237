/*
 * Shows an editor for one note, prefilled from the text argument, and hands the typed text back to
 * another fragment. On submit, the text and the tag argument go to the first fragment in the same
 * FragmentManager that implements NoteEditListener, and then the fragment asks its listener to go
 * back. The keyboard opens shortly after start and closes on submit, or when Back is pressed while
 * the editor has focus.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.widget.EditBox;

import java.util.List;

public class NoteEditFragment extends BaseFragment {

	private static final String TAG = "NoteEditFragment";
	
    private EditBox _editBox = null;
	private TextView _txtBox = null;
    /**
     * Both are read from the arguments in onCreate; _tag stays null when no tag was passed and is
     * handed to the listener unchanged.
     */
    private String _initialText = null;
    private String _tag = null;
	
	/**
	 * Implemented by the fragment that receives the submitted text; tag is the tag argument and
	 * may be null.
	 */
	public interface NoteEditListener {
		void onTextSubmit(String tag, String text);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Bundle bundle = getArguments();
	    if(bundle != null) {
	    	_initialText = bundle.getString("text");
	    	if(bundle.containsKey("tag")) {
	    		_tag = bundle.getString("tag");
	    	}
	    }
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.text_edit_fragment, container, false);
        _editBox = (EditBox)v.findViewById(R.id.editBox);
        _txtBox = (TextView)v.findViewById(R.id.txtBox);
        
        if(_initialText != null && _initialText.length() > 0) {
        	_editBox.setText(_initialText);
        }
        
        // The layout holds both an editable box and a read-only text view; this fragment always
        // shows the editable one.
        _editBox.setVisibility(View.VISIBLE);
		_txtBox.setVisibility(View.GONE);
        
        _editBox.setSystemButtonListener(new EditBox.SystemButtonListener() {
			@Override
			public Boolean buttonPressed(View view, int keyCode) {
				// Back pressed while the editor has focus only clears focus and hides the
				// keyboard. The work is posted to handler so it runs after the key event, and
				// focus then moves to the root view, whose key listener is this fragment.
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					final EditBox editBox = (EditBox)view;
					if(editBox.hasFocus()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								editBox.clearFocus();
								InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(editBox.getWindowToken(), 0);								
								
								getView().requestFocus();
							}
						});
					}
				}
				return true;
			}        	
        });
        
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
	
		_editBox.requestFocus();
	    
	    // The keyboard is requested 800 ms later, when the fragment may already have been removed,
	    // so the runnable first checks that it is still attached.
	    handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(getActivity() == null || isAdded() == false) {
					return;
				}
				
				
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null) {
					imm.showSoftInput(_editBox, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}, 800);
	    // Places the cursor at the start of any prefilled text.
	    _editBox.setSelection(0);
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
		_editBox.clearFocus();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_editBox.getWindowToken(), 0);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		final String txt = _editBox.getText().toString();
		switch (item.getItemId()) {
		case R.id.mnuSubmit: {
			hideKeyboard();
			// Empty text is refused with an alert and the editor stays open. Otherwise the first
			// matching listener receives the text; if none is found, the text is dropped but the
			// fragment still goes back.
			if(txt.length() > 0) {
				List<Fragment> frags = getFragmentManager().getFragments();
				if(frags != null && frags.size() > 0) {
					NoteEditListener listener = null;
					for(Fragment frag : frags) {
						if(frag != null && frag instanceof NoteEditListener) {
							listener = (NoteEditListener)frag;
							break;
						}
					}
					if(listener != null) {
						listener.onTextSubmit(_tag, txt);
					}
				}
				if(_listener != null) {
					_listener.goBack(null, false);
				}
			}else{
				showAlertMessage("Error", "You need to enter a reply before submitting!");
			}
			result = true;
			break;
		}
		}
		return result;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides the Twitter item when a menu item with that id is present.
		if(menu != null && menu.findItem(R.id.mnuTwitter) != null) {
			menu.findItem(R.id.mnuTwitter).setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		
		inflater.inflate(R.menu.note_edit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
}
