package androidx.activity;

import java.io.File;

import com.seldanex.core.license.ui.PurchaseGuideActivity;
import com.seldanex.provider.sharer.SharerCenterActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The app's int-kind Function0 (the name its callers use): kind selects what invoke returns for target.
 */
public final class d_2 implements Function0 {
    public final int kind;
    public final Object target;

    public d_2(int kind, Object target) {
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
                throw new IllegalStateException("d_2 kind " + this.kind);
        }
    }
}
