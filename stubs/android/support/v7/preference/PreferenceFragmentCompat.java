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
 * the obfuscated fields and methods a subclass reaches into: `a_4` the PreferenceManager, `d_3` the
 * context, `b` have-preferences, `c` init-done, `e` the handler (message 1 binds the preferences),
 * `a()` onCreatePreferences (called once from onCreate), `b()` getPreferenceScreen, `a(String)`
 * findPreference. The screen is shown in a ListView bound by the framework PreferenceScreen.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
  protected PreferenceManager a_4;
  protected Context d_3;
  protected boolean b;
  protected boolean c;
  protected final Handler e = new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      if (msg.what == 1) {
        bindPreferences();
      }
      return true;
    }
  });
  private ListView list;

  /** onCreatePreferences */
  public abstract void a();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    d_3 = getActivity();
    a_4 = new PreferenceManager(getActivity());
    a();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    list = new ListView(d_3);
    return list;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (b) {
      bindPreferences();
    }
    c = true;
  }

  private void bindPreferences() {
    b().screen().bind(list);
  }

  /** getPreferenceScreen() */
  public PreferenceScreen b() {
    return a_4.c;
  }

  /** findPreference(CharSequence) */
  public Preference a(String key) {
    return a_4.c.c(key);
  }
}
