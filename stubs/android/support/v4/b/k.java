// Stand-in for the support library's Fragment under its shrunk name (android.support.v4.b.k),
// which no registry serves: it hands each call on to the platform's android.app.Fragment.
package android.support.v4.b;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class k extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        c(savedInstanceState);
    }

    /** onCreate. */
    public void c(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onResume() {
        n();
    }

    /** onResume. */
    public void n() {
        super.onResume();
    }

    /** getActivity. */
    public final Activity b() {
        return getActivity();
    }

    /** getString. */
    public final String a(int resId) {
        return getString(resId);
    }
}
