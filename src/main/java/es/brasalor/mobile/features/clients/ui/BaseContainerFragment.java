package es.brasalor.mobile.features.clients.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import es.brasalor.mobile.R;

/**
 * Keeps the current tab tag and three string arguments across saved state.
 */
public class BaseContainerFragment extends Fragment {

    String currentTab;
    protected String argument1;
    protected String argument2;
    protected String argument3;

    @Override
    public void R0(Bundle savedInstanceState) {

        // Ejecuta el método de la clase superior
        super.R0(savedInstanceState);

        // On first creation there is no saved bundle, so the fields keep their defaults.
        if (savedInstanceState != null) {
            this.currentTab = savedInstanceState.getString("tab_actual");
            this.argument1 = savedInstanceState.getString("var1");
            this.argument2 = savedInstanceState.getString("var2");
            this.argument3 = savedInstanceState.getString("var3");
        }

    }

    @Override
    public void n1(Bundle outState) {

        // Ejecuta el método de la clase superior
        super.n1(outState);

        // These keys must match the ones read when state is restored.
        outState.putString("tab_actual", this.currentTab);
        outState.putString("var1", this.argument1);
        outState.putString("var2", this.argument2);
        outState.putString("var3", this.argument3);

    }

    public boolean popFragment() {

        boolean hibernate = false;
        Log.w("BaseContainerFragment", "Pop Fragment: " + H().q0());

        try {
            // Returns true only when the count is above zero. An exception after that point is
            // printed and still returns true.
            if (H().q0() > 0) {
                hibernate = true;
                H().c1();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return hibernate;
    }

    public void showFragment(Fragment fragment, String tag, boolean animate) {

        FragmentTransaction transaction = H().p();

        try {

            if (animate) {
                transaction.f(null);
                transaction.setCustomAnimations(
                        R.anim.push_up_in, R.anim.push_up_out, R.anim.push_down_in, R.anim.push_down_out);
            }

            transaction.q(R.id.fragment_container, fragment, tag);
            transaction.g();

            H().g0();
            // The tab tag changes only if every earlier call completed without an exception.
            this.currentTab = tag;

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
