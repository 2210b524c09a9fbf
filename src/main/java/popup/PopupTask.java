/*
 * Runs a deferred action on a ListPopup. Kind 0 hides the list's selection and requests a layout.
 * Any other kind re-shows the popup, with the input method set as not needed, when the attached
 * list has more items than visible children and no more children than maxChildCount.
 */
package popup;

import android.view.View;
import android.widget.PopupWindow;

public final class PopupTask implements Runnable {
    public final int kind;
    public final ListPopup owner;

    public PopupTask(ListPopup owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PopupListView popupListView = this.owner.listView;
                if (popupListView == null) return;
                popupListView.setListSelectionHidden(true);
                popupListView.requestLayout();
                return;
            default:
                ListPopup listPopup = this.owner;
                View listView = listPopup.listView;
                // For example, with 20 items, 8 child views and maxChildCount 10, the popup is
                // shown again; if all items already fit, nothing happens.
                boolean canResize = listView != null && listView.isAttachedToWindow() && listPopup.listView.getCount() > listPopup.listView.getChildCount() && listPopup.listView.getChildCount() <= listPopup.maxChildCount;
                if (canResize) {
                    listPopup.popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                    listPopup.show();
                    return;
                }
                return;
        }
    }
}
