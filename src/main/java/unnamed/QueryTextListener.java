package unnamed;

/**
 * A search box query listener, usable with both the platform and the AppCompat SearchView.
 */
public interface QueryTextListener extends android.widget.SearchView.OnQueryTextListener,
        androidx.appcompat.widget.SearchView.OnQueryTextListener {
}
