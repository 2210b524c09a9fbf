package popup;

import android.widget.PopupWindow;

/**
 * The list popup that PopupTask works on: its list, the most children the list may show before it
 * stops growing, and the window it lives in.
 */
public class ListPopup {
    public PopupListView listView;
    public int maxChildCount;
    public PopupWindow popupWindow;

    /** Lays the showing window out again around its current list. */
    public void show() {
        if (popupWindow.isShowing()) {
            popupWindow.update();
        }
    }
}
