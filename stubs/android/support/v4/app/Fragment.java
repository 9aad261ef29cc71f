package android.support.v4.app;

/**
 * Stand-in for the support library's android.support.v4.app.Fragment: the framework
 * android.app.Fragment under the support name (getActivity, onPause, onResume are the framework's).
 */
public class Fragment extends android.app.Fragment {
}
