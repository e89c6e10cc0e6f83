package com.lanravo.fragment.base;

/**
 * Base of the screens shown in the home activity's content area. Each names itself through
 * {@link #getTitle()}, which becomes the activity's title while the screen is showing.
 */
public abstract class BaseHomeFragment extends BaseLanravoFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so coming back to a screen restores its title.
        getActivity().setTitle(getTitle());
    }
}
