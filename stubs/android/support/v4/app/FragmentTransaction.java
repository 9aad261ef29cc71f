package android.support.v4.app;

/**
 * Stand-in for the support library's android.support.v4.app.FragmentTransaction: hands on to the
 * framework android.app.FragmentTransaction.
 */
public class FragmentTransaction {
  private final android.app.FragmentTransaction transaction;

  FragmentTransaction(android.app.FragmentTransaction transaction) {
    this.transaction = transaction;
  }

  public FragmentTransaction replace(int containerViewId, Fragment fragment) {
    transaction.replace(containerViewId, fragment);
    return this;
  }

  public int commit() {
    return transaction.commit();
  }
}
