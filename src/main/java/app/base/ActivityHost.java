package app.base;

import androidx.activity.ComponentActivity;

/**
 * The base of the app's own activities.
 */
public class ActivityHost extends ComponentActivity {
}
