/*
 * Sends every change of the query text, including an empty query, to the controller's search.
 * Submitting adds nothing, and returning false keeps SearchView's default handling.
 */
package com.dortaren.anywhere.joystick;

import android.widget.SearchView;

final class SearchQueryListener implements SearchView.OnQueryTextListener {

    private final JoystickController host;

    SearchQueryListener(JoystickController host) {
        this.host = host;
    }

    @Override
    public boolean onQueryTextSubmit(String str) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String str) {
        this.host.search(str);
        return false;
    }
}
