/*
 * Hosts child fragments in R.id.fragment_container and keeps a current tab tag plus three string
 * arguments across fragment recreation. showFragment replaces the visible child, pushing the
 * change onto the child back stack with slide animations when asked, and popFragment undoes one
 * such push. The keys written in onSaveInstanceState must match those read back in onCreate.
 */
package es.brasalor.mobile.features.clients.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import es.brasalor.mobile.R;

public class BaseContainerFragment extends Fragment {

    String currentTab;
    protected String editedItemNumber;
    protected String argument2;
    protected String argument3;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Ejecuta el método de la clase superior
        super.onCreate(savedInstanceState);

        // Only a recreated fragment receives a bundle; on first creation the fields are left as
        // they are.
        if (savedInstanceState != null) {
            this.currentTab = savedInstanceState.getString("tab_actual");
            this.editedItemNumber = savedInstanceState.getString("var1");
            this.argument2 = savedInstanceState.getString("var2");
            this.argument3 = savedInstanceState.getString("var3");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Ejecuta el método de la clase superior
        super.onSaveInstanceState(outState);

        outState.putString("tab_actual", this.currentTab);
        outState.putString("var1", this.editedItemNumber);
        outState.putString("var2", this.argument2);
        outState.putString("var3", this.argument3);

    }

    /**
     * Returns true when the child back stack had an entry to pop, so a false result tells the
     * caller to handle back navigation itself; popBackStack is asynchronous, so the previous child
     * returns once the pending transaction runs.
     */
    public boolean popFragment() {

        boolean hibernate = false;
        Log.w("BaseContainerFragment", "Pop Fragment: " + getChildFragmentManager().getBackStackEntryCount());

        try {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                hibernate = true;
                getChildFragmentManager().popBackStack();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return hibernate;
    }

    public void showFragment(Fragment fragment, String tag, boolean animate) {

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        try {

            // Only animated changes are added to the back stack, so a non-animated replace cannot
            // be undone by popFragment.
            if (animate) {
                transaction.addToBackStack(null);
                transaction.setCustomAnimations(
                        R.anim.push_up_in, R.anim.push_up_out, R.anim.push_down_in, R.anim.push_down_out);
            }

            transaction.replace(R.id.fragment_container, fragment, tag);
            transaction.commit();

            // Runs the commit now rather than on a later main-loop pass, so the new child exists
            // before currentTab is updated and before this method returns.
            getChildFragmentManager().executePendingTransactions();
            this.currentTab = tag;

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
