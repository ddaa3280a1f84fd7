package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * androidx.core's notification action with no icon, with its extras and its shows-user-interface
 * flag (true, the library's default) readable as fields.
 */
public final class NotificationAction extends NotificationCompat.Action {
    public final Bundle extras;
    public final boolean showsUserInterface;

    public NotificationAction(CharSequence title, PendingIntent actionIntent) {
        super(0, title, actionIntent);
        this.extras = getExtras();
        this.showsUserInterface = getShowsUserInterface();
    }
}
