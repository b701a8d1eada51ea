package app.listener;

import android.os.Bundle;

/**
 * Implemented by the activity that hosts a fragment; the fragment checks for it in onAttach and
 * hands its actions up as a Bundle.
 */
public interface FragmentInteractionListener {
	void onFragmentInteraction(Bundle args);
}
