package popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

/**
 * The list inside a ListPopup; its selection can be hidden, e.g. while the user scrolls by touch.
 */
public class PopupListView extends ListView {
    public boolean listSelectionHidden;

    public PopupListView(Context context) {
        super(context);
    }

    public void setListSelectionHidden(boolean hidden) {
        this.listSelectionHidden = hidden;
        setSelector(hidden ? new ColorDrawable(0) : getResources().getDrawable(android.R.drawable.list_selector_background, null));
    }
}
