/*
 * Reacts to the search view closing: it shows the placeholder text, sets the controller's window
 * flags to 296 and refreshes its search panel.
 */
package com.dortaren.anywhere.joystick;

import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

final class SearchCloseListener implements SearchView.OnCloseListener {

    private final JoystickController host;
    private final TextView placeholder;

    SearchCloseListener(JoystickController host, TextView placeholder) {
        this.host = host;
        this.placeholder = placeholder;
    }

    @Override
    public boolean onClose() {
        this.placeholder.setVisibility(View.VISIBLE);
        JoystickController controller = this.host;
        controller.window.flags = 296;
        controller.refreshSearchView(controller.searchPanel);
        // Returning false lets SearchView also clear and collapse itself as usual.
        return false;
    }
}
