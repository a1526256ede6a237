/*
 * Hosts a single-pane or two-pane navigation area built from child fragments of this fragment.
 * onCreate picks a starting screen from the "default_fragment" argument and places it in
 * R.id.container. onCreateView detects the tablet layout by the presence of R.id.tablet_border,
 * records the result in the shared Model, and on tablets fills the detail pane. Child screens
 * receive this object as their BaseFragmentListener and navigate by calling replaceWithFragment,
 * pushFragment and goBack, which all act on the child fragment manager's back stack.
 */
package com.gallarex.awhmcs2.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.base.BaseListFragment;
import com.gallarex.awhmcs2.ui.content.HomeFragment;
import com.gallarex.awhmcs2.ui.content.SupportTicketsFragment;
import com.gallarex.awhmcs2.ui.content.TwitterFragment;
import com.gallarex.awhmcs2.ui.content.billing.BillingFragment;
import com.gallarex.awhmcs2.ui.content.clients.ClientListFragment;

import java.lang.reflect.Field;

public class TabPager extends Fragment implements BaseFragment.BaseFragmentListener {
    /**
     * Starting screen chosen in onCreate; stays null when there is no argument bundle or it names
     * an index other than 0 to 3.
     */
    private Fragment defaultFragment = null;
    /**
     * Detail-pane fragment; only ever a TwitterFragment, created for the home screen on tablets.
     */
    private Fragment detailFragment = null;
    private Model model = Model.getInstance();
    private Handler handler = new Handler();
    /**
     * Root view from onCreateView, read by pushFragment to re-check which layout is showing;
     * pushFragment cannot run before it is set.
     */
    private View pView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is absent, so a bundle without "default_fragment"
            // still opens the home screen.
            int defaultFrag = bundle.getInt("default_fragment");

            switch (defaultFrag) {
                case 0:
                    defaultFragment = new HomeFragment();
                    break;
                case 1:
                    // Only keys present in the incoming bundle are copied, and arguments are
                    // attached only if at least one was; e.g. a bundle with just "status" gives
                    // the tickets screen a one-entry bundle.
                    Bundle fBundle = new Bundle();

                    if (bundle.containsKey("status")) {
                        fBundle.putString("status", bundle.getString("status"));
                    }

                    if (bundle.containsKey("did")) {
                        fBundle.putString("did", bundle.getString("did"));
                    }

                    if (bundle.containsKey("dname")) {
                        fBundle.putString("dname", bundle.getString("dname"));
                    }

                    defaultFragment = new SupportTicketsFragment();

                    if (fBundle.size() > 0)
                        defaultFragment.setArguments(fBundle);
                    break;
                case 2:
                    defaultFragment = new BillingFragment();
                    break;
                case 3:
                    defaultFragment = new ClientListFragment();
                    break;
                default:
                    break;
            }
        }

        // Every class created above must implement BaseFragmentListenerSetter, otherwise this cast
        // throws ClassCastException.
        if (defaultFragment != null) {
            ((BaseFragment.BaseFragmentListenerSetter) defaultFragment).setListener(this);
        }

        if (savedInstanceState == null
                && defaultFragment != null
                && getActivity() != null) {
            // The starting screen goes in without a back stack entry, so it is the root that
            // replaceWithFragment and goBack return to.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, defaultFragment)
                    .commitAllowingStateLoss();

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // No super call here
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_pager, container, false);

        // Stored before pushFragment is called below, since pushFragment reads pView.
        pView = v;

        LinearLayout detailLayout = (LinearLayout) v.findViewById(R.id.tablet_border);

        if (detailLayout != null) {
            model.setTabletLayout(true);

            // Only the home screen gets a detail pane; its TwitterFragment is pushed with newstack
            // true, so the back stack is cleared first.
            if (defaultFragment instanceof HomeFragment) {
                detailFragment = new TwitterFragment();
                pushFragment(detailFragment, null, true, true);
            }
        } else {
            model.setTabletLayout(false);
        }

        return v;
    }

    @Override
    public void replaceWithFragment(Fragment fragment) {
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).setListener(this);
        } else if (fragment instanceof BaseListFragment) {
            ((BaseListFragment) fragment).setListener(this);
        }

        // popBackStackImmediate runs synchronously, so the count is re-read until every entry is
        // gone and the container holds the starting screen again before the new fragment replaces
        // it.
        int stackCount = getChildFragmentManager().getBackStackEntryCount();
        while (stackCount > 0) {
            getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            stackCount = getChildFragmentManager().getBackStackEntryCount();
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.replace(R.id.container, fragment);
        // The unnamed entry lets a single goBack return from the new screen to the starting
        // screen.
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Clears Fragment's private mChildFragmentManager field by reflection once detached;
            // if the field is missing or cannot be written, the exception is rethrown unchecked
            // and the detach fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void pushFragment(Fragment fragment, String name, boolean detail, boolean newstack) {
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).setListener(this);
        } else if (fragment instanceof BaseListFragment) {
            ((BaseListFragment) fragment).setListener(this);
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);

        LinearLayout detailLayout = (LinearLayout) pView.findViewById(R.id.tablet_border);

        if (detailLayout != null) {
            model.setTabletLayout(true);
        } else {
            model.setTabletLayout(false);
        }

        try {
            // On tablets a detail fragment goes to R.id.detail_frame; in every other case,
            // including detail requests on phones, it replaces the main container.
            if (detail && Model.getInstance().isTabletLayout()) {
                if (newstack) {
                    // With a new stack the pop animations are zeroed, so popping this entry later
                    // shows no animation.
                    transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, 0, 0);
                    // popBackStack is asynchronous; the pop is queued ahead of this transaction,
                    // which is committed after it.
                    getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                transaction.replace(R.id.detail_frame, fragment);
            } else {
                if (newstack) {
                    getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                transaction.replace(R.id.container, fragment);
            }

            // A name lets goBack later pop down to and including this entry.
            if (name != null) {
                transaction.addToBackStack(name);
            } else {
                transaction.addToBackStack(null);
            }

            transaction.commitAllowingStateLoss();
        } catch (Exception ex) {
            // Any failure while building or committing drops the tablet flag; the next push
            // re-reads it from the view.
            model.setTabletLayout(false);
        }
    }

    @Override
    public void goBack(String name, boolean clearStack) {
        // Three modes: no name and no clear pops the top entry, a name pops down to and including
        // that entry, and clearStack with a null name pops every entry. An empty stack is left
        // alone.
        int stackCount = getChildFragmentManager().getBackStackEntryCount();

        try {
            if (stackCount > 0) {
                if (name == null && !clearStack) {
                    getChildFragmentManager().popBackStack();
                } else {
                    getChildFragmentManager().popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    // Clearing the stack on a tablet also removes the detail pane, so the home
                    // screen's Twitter pane is rebuilt.
                    if (model.isTabletLayout()
                            && clearStack
                            && defaultFragment instanceof HomeFragment) {
                        detailFragment = new TwitterFragment();
                        // Posted so the push runs on a later main-loop pass, after the
                        // asynchronous pop just queued.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pushFragment(detailFragment, null, true, true);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
