// Stand-in for androidx.fragment's Fragment, which no reachable registry serves: present because
// AndPermission's bytecode names it; the app never hands AndPermission a Fragment.
package androidx.fragment.app;

public class Fragment {

    public FragmentActivity getActivity() {
        return null;
    }
}
