package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Stand-in for the support library's android.support.v7.preference.PreferenceFragmentCompat, with
 * the fields and methods a subclass reaches into: mPreferenceManager, mStyledContext, mHavePrefs,
 * mInitDone, mHandler (message 1 binds the preferences), onCreatePreferences (called once from
 * onCreate), getPreferenceScreen and findPreference. The screen is shown in a ListView bound by the
 * framework PreferenceScreen.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
  protected PreferenceManager mPreferenceManager;
  protected Context mStyledContext;
  protected boolean mHavePrefs;
  protected boolean mInitDone;
  protected final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      if (msg.what == 1) {
        bindPreferences();
      }
      return true;
    }
  });
  private ListView list;

  public abstract void onCreatePreferences();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mStyledContext = getActivity();
    mPreferenceManager = new PreferenceManager(getActivity());
    onCreatePreferences();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    list = new ListView(mStyledContext);
    return list;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (mHavePrefs) {
      bindPreferences();
    }
    mInitDone = true;
  }

  private void bindPreferences() {
    getPreferenceScreen().screen().bind(list);
  }

  public PreferenceScreen getPreferenceScreen() {
    return mPreferenceManager.mPreferenceScreen;
  }

  public Preference findPreference(String key) {
    return mPreferenceManager.mPreferenceScreen.findPreference(key);
  }
}
