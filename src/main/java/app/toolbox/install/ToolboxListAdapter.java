/*
 * Turns a string array into list rows with the platform's simple_list_item_1 layout. Each row then
 * gets a fixed text colour and padding, so entries stay readable on a light dialog whatever the
 * theme.
 */
package app.toolbox.install;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldanex.provider.OperatorToolboxActivity;

/** The car-app menu's entries: dark text on the dialog's light background. */
public final class ToolboxListAdapter extends ArrayAdapter<String> {
    public final OperatorToolboxActivity activity;

    public ToolboxListAdapter(OperatorToolboxActivity activity, String[] items) {
        super(activity, android.R.layout.simple_list_item_1, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // The colour is a fixed int and not taken from the theme, so it does not follow dark mode.
        view.setTextColor(-14998992);
        // Horizontal padding is 20 dp and vertical is 12 dp, converted to pixels by activity.dp.
        view.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
        return view;
    }
}
