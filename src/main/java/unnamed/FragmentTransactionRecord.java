package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * A fragment transaction on a FragmentManager, with operations given by the fragment library's
 * op codes.
 */
public final class FragmentTransactionRecord {
    /** Op code of a replace: the fragment takes the container's place. */
    public static final int OP_REPLACE = 2;

    private final FragmentTransaction transaction;

    public FragmentTransactionRecord(FragmentManager fragmentManager) {
        this.transaction = fragmentManager.beginTransaction();
    }

    /** Adds an operation; OP_REPLACE is the only op code supported. */
    public void addOperation(int containerViewId, Fragment fragment, String tag, int opcmd) {
        if (opcmd != OP_REPLACE) {
            throw new IllegalArgumentException("Unsupported op " + opcmd);
        }
        transaction.replace(containerViewId, fragment, tag);
    }

    /**
     * Schedules the transaction; without allowStateLoss it throws IllegalStateException once the
     * activity has saved its state. Returns the back stack id, or -1.
     */
    public int commitInternal(boolean allowStateLoss) {
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}
