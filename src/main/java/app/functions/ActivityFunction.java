package app.functions;

import java.io.File;

import com.seldanex.core.license.ui.PurchaseGuideActivity;
import com.seldanex.provider.sharer.SharerCenterActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The app's int-kind Function0 on an activity: kind selects what invoke returns for target.
 */
public final class ActivityFunction implements Function0 {
    public final int kind;
    public final Object target;

    public ActivityFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 1:
                // The purchase guide's cached group QR image.
                return new File(((PurchaseGuideActivity) this.target).getFilesDir(), "group_qr.png");
            case 2:
                // The sharer centre page reports a failed sign-in.
                ((SharerCenterActivity) this.target).onAuthFailed();
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("ActivityFunction kind " + this.kind);
        }
    }
}
