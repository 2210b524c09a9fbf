package com.seldanex.provider;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Page buttons by kind: 0 closes the screen (the sharer centre's back button), 4 opens the promo QR screen (the
 * install guide's QR button).
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ButtonClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        Activity activity = (Activity) this.target;
        switch (this.kind) {
            case 4:
                activity.startActivity(new Intent(activity, PromoQrActivity.class));
                return;
            default:
                activity.finish();
                return;
        }
    }
}
