package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's activity base: AppCompat's activity (support action bar, fragment manager, options
 * menu, permission results).
 */
public class OptionsMenuHost extends AppCompatActivity {
}
