package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's android.support.v4.content.LocalBroadcastManager: in-process
 * broadcasts. One instance per application context. sendBroadcast matches the intent against each
 * registered IntentFilter (framework IntentFilter.match) and delivers it later on the main thread
 * to each matching receiver that is still registered then.
 */
public final class LocalBroadcastManager {
  private static final Object lock = new Object();
  private static LocalBroadcastManager instance;

  private final Context appContext;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<Registration> registrations = new ArrayList<>();

  private static final class Registration {
    final BroadcastReceiver receiver;
    final IntentFilter filter;

    Registration(BroadcastReceiver receiver, IntentFilter filter) {
      this.receiver = receiver;
      this.filter = filter;
    }
  }

  private LocalBroadcastManager(Context appContext) {
    this.appContext = appContext;
  }

  public static LocalBroadcastManager getInstance(Context context) {
    synchronized (lock) {
      Context appContext = context.getApplicationContext();
      // The support library keeps the first instance it creates. This stub replaces the instance
      // whenever a different application context asks.
      if (instance == null || instance.appContext != appContext) {
        instance = new LocalBroadcastManager(appContext);
      }
      return instance;
    }
  }

  public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    synchronized (registrations) {
      registrations.add(new Registration(receiver, filter));
    }
  }

  /** Removes every filter the receiver was registered with. */
  public void unregisterReceiver(BroadcastReceiver receiver) {
    synchronized (registrations) {
      for (int i = registrations.size() - 1; i >= 0; i--) {
        if (registrations.get(i).receiver == receiver) {
          registrations.remove(i);
        }
      }
    }
  }

  /** Returns whether any registered receiver matched. */
  public boolean sendBroadcast(final Intent intent) {
    final List<Registration> matched = new ArrayList<>();
    String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
    synchronized (registrations) {
      for (Registration registration : registrations) {
        if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
            intent.getCategories(), "LocalBroadcastManager") >= 0) {
          matched.add(registration);
        }
      }
    }
    if (matched.isEmpty()) {
      return false;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Registration registration : matched) {
          boolean registered;
          synchronized (registrations) {
            registered = registrations.contains(registration);
          }
          if (registered) {
            registration.receiver.onReceive(appContext, intent);
          }
        }
      }
    });
    return true;
  }
}
