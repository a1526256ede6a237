/*
 * Lets the user pick a predefined ticket reply by walking a category tree fetched through
 * NetManager. onStart requests every category, and each successful response fills _categoryList or
 * _replyList and calls reformatListData, which rebuilds _listData with the current category's
 * child categories followed by its replies. Tapping a category makes it current and fetches its
 * replies, and the back key climbs to the parent category or closes at the top. Tapping a reply
 * hands it to a listening parent fragment and dismisses the dialog. Each row's tag is an index
 * into _categoryList or _replyList, so those lists must stay in step with the last rebuild.
 */
package com.gallarex.awhmcs2.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.GenericAdapter;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.models.PreDefReplyCategoryItem;
import com.gallarex.awhmcs2.models.PreDefReplyItem;
import com.gallarex.awhmcs2.models.cells.RadioCell;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.models.cells.TextCell;
import com.gallarex.awhmcs2.network.NetManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredefinedReplyDialog extends DialogFragment
{
  @SuppressWarnings("unused")
  private static final String TAG = "PredefinedReplyDialog";
  
  private ListView  _listView = null;
  private Model model = Model.getInstance();
  private GenericAdapter _listAdapter = null;
  private ArrayList<TableCell> _listData = new ArrayList<>();
  private Handler handler = new Handler();
  private NetManager net = NetManager.getInstance();
  protected RelativeLayout _toolBar = null;
  private ProgressBar  _loadingBar = null;
  /**
   * Every category from the last category response, in server order; parent ids point at entries
   * here, and "0" marks the top level.
   */
  private final ArrayList<PreDefReplyCategoryItem> _categoryList = new ArrayList<>();
  /**
   * Replies of _currentCategory only; this list is emptied whenever the current category changes.
   */
  private final ArrayList<PreDefReplyItem> _replyList  = new ArrayList<>();
  /**
   * Category whose children and replies are listed; null stands for the top level.
   */
  private PreDefReplyCategoryItem _currentCategory = null;
  private String _currentId = null;
  
  private int _tag = -1;
  
  public static PredefinedReplyDialog newInstance(int tag, String title, String currentId)
  {
    PredefinedReplyDialog frag = new PredefinedReplyDialog();
    Bundle args = new Bundle();
    args.putInt("tag", tag);
    args.putString("title", title);
    args.putString("current_id", currentId);
    frag.setArguments(args);
    return frag;
  }
  
  public interface PredefinedReplyDialogListener
  {
    void onItemSelected(int position, Object object);
  }
  
  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    String title = "Select a value";
    
    // When arguments are present, the bundle's title replaces the default heading, even if it was
    // stored as null.
    Bundle bundle = this.getArguments();
    if (bundle != null) 
    {
      _tag = bundle.getInt("tag");
      _currentId = bundle.getString("current_id");
      title = bundle.getString("title");
    }
    
    View rootView = getActivity().getLayoutInflater().inflate(R.layout.predef_replies, null);
    // Not cancellable, so back never closes the dialog on its own; the key listener from onResume
    // chooses between climbing a level and dismissing.
    setCancelable(false);

    _toolBar = (RelativeLayout)rootView.findViewById(R.id.toolbar);

    _loadingBar = (ProgressBar)rootView.findViewById(R.id.loadingView);
     
    _listAdapter = new GenericAdapter(getActivity(), _listData);        
    _listView = (ListView)rootView.findViewById(R.id.listView);
    _listView.setAdapter(_listAdapter);

    _listView.setEmptyView(rootView.findViewById(R.id.emptyView));
    
    _listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view,
          int position, long l)
      {       
        // position indexes _listData, but the cell's tag indexes _categoryList or _replyList, so
        // lookups go through the tag.
        TableCell selectedCell = _listData.get(position);
        
        PredefinedReplyDialogListener listener = null;
        // Only a parent fragment that implements PredefinedReplyDialogListener hears the choice;
        // otherwise a tapped reply just closes the dialog.
        Fragment pFrag = getParentFragment();
        if (pFrag != null && pFrag instanceof PredefinedReplyDialogListener)
        {
          listener = (PredefinedReplyDialogListener)pFrag;
        }
        
        if (selectedCell != null && selectedCell instanceof TextCell)    // we want the category
        {
          TextCell tCell = (TextCell)selectedCell;
          int cPos = tCell.getTag();
          
          if (_categoryList != null && _categoryList.size() > 0)
          {
            // Example: with categories A (id 1, parent 0) and then B (id 2, parent 1), B's row
            // carries tag 1, so B becomes current and the rebuild at once lists B's children. Its
            // replies join the list when their response arrives.
            PreDefReplyCategoryItem item = _categoryList.get(cPos);
            _currentCategory = item;
            
            _replyList.clear();
            reformatListData();
            
            // Replies are requested only when getReplyCount() is above zero; otherwise only the
            // child categories are listed.
            if (_currentCategory == null || _currentCategory.getReplyCount() <= 0)
            {
            }
            else
            {
              getReplyList(_currentCategory.getIDValue());
            }
          }
        }
        else if (selectedCell instanceof RadioCell)
        {
          RadioCell rCell = (RadioCell)selectedCell;
          int rPos = rCell.getTag();
          
          PreDefReplyItem item = _replyList.get(rPos);
          if (item != null)
          {
            if (listener != null)
            {
              listener.onItemSelected(rPos, item);
            }
          } 
          
          // The dialog closes after any reply tap, whether or not a listener was found.
          dismiss();
        }
      }
    });

    AlertDialog.Builder bldr = null;
    int currentapiVersion = Build.VERSION.SDK_INT;
    if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB)
      bldr = new AlertDialog.Builder(getActivity());
    else
      bldr = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog); 

    Dialog diag = bldr.setTitle(title).setView(rootView).create();
    
    return diag;
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    
    refreshList();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();

    // getDialog() is set by the time the fragment resumes; each resume installs a new key listener
    // in place of the last one.
    this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
    {
      @Override 
      public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) 
      {
        boolean result = false;
        
        // Acts when the action is not ACTION_DOWN and consumes that event; a back press with no
        // category open dismisses the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN)
        {
          if (_currentCategory != null)
          {
            _listData.clear();
            
            /*
             * Empty the list view under us
             */
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                _listAdapter.notifyDataSetChanged();
              }
            });
            
            /*
             * Get the new category we are moving into, the previous one
             */
            String leftParentId = _currentCategory.getParentId();
            // Example: leaving B (id 2, parent 1) makes A (id 1) current, and leaving A, whose
            // parent is "0", ends at the top level through the check below. If a parent id other
            // than "0" matches nothing, the category being left stays current.
            for (PreDefReplyCategoryItem category : _categoryList)
            {
              if (category.getIDValue().equals(_currentCategory.getParentId()))
              {
                _currentCategory = category;
                break;
              }
            }
            
            /*
             * If the parent of the category we left is 0 then we are back to the top level
             */
            if (leftParentId.equals("0"))
               _currentCategory = null;
            
            /*
             * Clear out any replies we have got for the category we have just left
             */
            _replyList.clear();
            reformatListData();
            
            if (_currentCategory == null || _currentCategory.getReplyCount() <= 0)
            {
              // As when a category is tapped, the root or a category with no replies fetches
              // nothing. Replies still loading for the category left are dropped.
              net.cancelAllRequests();
              _loadingBar.setVisibility(View.GONE);
            }
            else
            {
              getReplyList(_currentCategory.getIDValue());
            }
          }          
          else
            dismiss();
          result = true;
        }
        
        return result;
      }
    });
  }
  
  /**
   * Runs on every onStart, so returning to the dialog reloads the categories while
   * _currentCategory and _replyList keep their values.
   */
  private void refreshList()
  {
    _toolBar.setVisibility(View.VISIBLE);
        
    getCategoryList();
  }
  
  /*
   * Checks the first child category of the given id for replies, recursing down when it has none
   */
  private boolean hasChildrenWithReplies(String id)
  {
    boolean result = false;
    
    for (PreDefReplyCategoryItem category : _categoryList)
    {
      // Example: for id "0" whose first child A has no replies, the result is that of A's first
      // child; A's later siblings are never checked.
      if (category.getParentId().equals(id))
      {
        if (category.getReplyCount() > 0)
        {
          result = true;
        }
        else
        {
          result = hasChildrenWithReplies(category.getIDValue());
        }
        
        break;
      }
    }
    
    return result;
  }
  
  /**
   * Every category whose parent id equals the current category's id, or "0" at the top, becomes a
   * TextCell tagged with its index in _categoryList. One unselected RadioCell follows per reply,
   * tagged with its index in _replyList.
   */
  private void reformatListData()
  {
    int tag = 0;
    String currentParentId = "0";

    if (_currentCategory != null)
      currentParentId = _currentCategory.getIDValue();
    
    _listData.clear();
    // Counted across the whole category list, not only the shown level, so a level without replies
    // still shows as long as any category has one; an empty category list also counts zero.
    int categoriesWithReplies = 0;
    
    if (_categoryList.size() > 0)
    {
      for (PreDefReplyCategoryItem category : _categoryList)
      {
        if (category.getReplyCount() > 0)
          categoriesWithReplies++;
        
        if (category.getParentId().equals(currentParentId))
            _listData.add(new TextCell(category.getName(), tag, R.drawable.predef_reply_category));
        
        tag++;
      }
    }
    
    if (_replyList.size() > 0)
    {
      int replyTag = 0;
      
      for (PreDefReplyItem reply : _replyList)
      {
        _listData.add(new RadioCell(reply.getName(), false, replyTag));
        replyTag++;
      }      
    }
    
    if (categoriesWithReplies == 0)
    {
      // Shows the error and then closes this dialog; the alert is built while the fragment is
      // still added, so it stays up after the dismiss.
      showErrorMessage("You appear to have categories but no predefined replies setup.");
      dismiss();
    }
    else
    {
      // The adapter is told through the handler, so the refresh runs after the current callback
      // returns.
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          _listAdapter.notifyDataSetChanged();
        }
      });
    }
  }
  
  private void getCategoryList()
  {
    // The loading bar stays hidden for categories; only reply requests show it.
    _loadingBar.setVisibility(View.GONE);
    
    Response.Listener<JSONObject> successListener = createCategoryListSuccessListener();
    Response.ErrorListener errorListener = createErrorListener();
    net.getTicketPreDefCats(successListener, errorListener);
  }
  
  private void getReplyList(String categroyID)
  {
    _loadingBar.setVisibility(View.VISIBLE);
    
    // Outstanding requests are cancelled before the new reply request starts, as the back handler
    // also does when nothing is to be fetched.
    net.cancelAllRequests();
    Response.Listener<JSONObject> successListener = createReplyListSuccessListener();
    Response.ErrorListener errorListener = createErrorListener();
    net.getTicketPreDefReplies(successListener, errorListener, categroyID);
  }

  private Response.Listener<JSONObject> createReplyListSuccessListener()
  {       
    return new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse(JSONObject jsonObject)
      {
        // do/while(false) lets each failed check break to the end; a null response or a result
        // other than "success" leaves the lists untouched and shows nothing.
        do {
          if (jsonObject == null)
            break;
          
          _loadingBar.setVisibility(View.GONE);
          
          if (!jsonObject.has("result"))
            break;
          
          try
          {
            String  status = jsonObject.getString("result");
            if (status.compareTo("success") != 0)
              break;
            
            int totalResults = jsonObject.getInt("totalresults");
            // A totalresults of zero or less shows an error and dismisses the whole dialog, not
            // just the empty category.
            if (totalResults <= 0)
            {
              showErrorMessage("No predefined reply categories found!");
              dismiss();
              break;
            }
            
            // A missing key throws JSONException, which is only printed, so _replyList keeps what
            // it held before this response.
            JSONObject predefReplies = jsonObject.getJSONObject("predefinedreplies");
            JSONArray arrayOfReplies = predefReplies.getJSONArray("predefinedreply");
            
            _replyList.clear();
            _replyList.addAll(PreDefReplyItem.factoryCreateList(arrayOfReplies)); 

            /*
             * reformat the list data so we can get at it easily
             */
            reformatListData();

          } catch (JSONException e)
          {
            e.printStackTrace();
          }    
        } while (false);
      }
    };
  }
  private Response.Listener<JSONObject> createCategoryListSuccessListener()
  {       
    return new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse(JSONObject jsonObject)
      {
        do {
          if (jsonObject == null)
            break;
          
          // The shown list is emptied before the status checks, so a failed category response
          // leaves the list blank.
          _listData.clear();
          _listAdapter.notifyDataSetChanged();
          
          if (!jsonObject.has("result"))
            break;
          
          try
          {
            String  status = jsonObject.getString("result");
            if (status.compareTo("success") != 0)
              break;
            
            int totalResults = jsonObject.getInt("totalresults");
            if (totalResults <= 0)
            {
              showErrorMessage("No predefined reply categories found!");
              dismiss();
              break;
            }
            
            JSONObject categories = jsonObject.getJSONObject("categories");
            JSONArray arrayOfCategories = categories.getJSONArray("category");
            
            _categoryList.clear();
            // Tags are reassigned from the new list order by the rebuild that follows.
            _categoryList.addAll(PreDefReplyCategoryItem.factoryCreateList(arrayOfCategories)); 

            /*
             * reformat the list data so we can get at it easily
             */
            reformatListData();

          } catch (JSONException e)
          {
            e.printStackTrace();
          }    
        } while (false);
      }
    };
  }

  /**
   * The alert text prefers Volley's localized message, then a "message" field parsed from the
   * response body as JSON, then a fixed text. The body bytes are decoded with the platform default
   * charset.
   */
  protected Response.ErrorListener createErrorListener()
  {
    return new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse(VolleyError volleyError)
      {
        String jsMessage = null;
        
        _loadingBar.setVisibility(View.GONE);
        
        if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null)
        {
           String value = new String(volleyError.networkResponse.data);
           if (value.length() > 0)
           {
             try 
             {
               JSONObject response = new JSONObject(value);
               if (response.has("message"))
                  jsMessage = new String(response.getString("message"));
             } catch (JSONException e) 
             {
               e.printStackTrace();
             }
           }
        }
        
        // The body is parsed first, but no alert is built once the fragment has left its activity.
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
        if (volleyError.getLocalizedMessage() != null && volleyError.getLocalizedMessage().length() > 0)
          alertDialog.setMessage(volleyError.getLocalizedMessage());
        else if (jsMessage != null)
          alertDialog.setMessage(jsMessage);
        else
          alertDialog.setMessage("An unknown error occurred!");
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
          }
        });
        
        alertDialog.show();
      }
    };
  } 

  /**
   * Unlike the PIN dialog, failures are not counted here and OK only closes the alert.
   */
  private void showErrorMessage(String message)
  {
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
      }
    });
    
    alertDialog.show();
  }
}
