package fragment;

import android.app.Fragment;

/**
 * The one base class of the app's fragments.
 */
public class BaseFragment extends Fragment {
}
