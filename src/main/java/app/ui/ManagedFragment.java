/*
 * Fragment carrying the FragmentNavigator that last added or replaced it.
 */
package app.ui;

import androidx.fragment.app.Fragment;

public class ManagedFragment extends Fragment {
	public FragmentNavigator navigator = null;

}
