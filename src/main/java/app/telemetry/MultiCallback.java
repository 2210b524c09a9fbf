package app.telemetry;

import listeners.ListenerRegistration;
import listeners.StatusCallback;

import intrinsics.Intrinsics;

import viewcompat.CatalogItem;
import viewcompat.InsetsCompat;
import viewcompat.InsetsImpl;
import viewcompat.InsetsListener;

import android.location.Location;
import android.os.Parcel;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.emoji2.text.f_2;

import app.location.FusedLocationCallback;

import binder.ParcelHelper;
import binder.ServiceProxy;

import com.google.android.gms.location.LocationResult;

import coordinator.ChildLayoutParams;

import fused.ListenerClient;
import fused.RegistrationHolder;

import logging.TelemetryRecord;

import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;

import app.transport.ListenerKey;
import remote.ListenerNotifier;
import remote.RemoteCall;

/**
 * 按 kind 分派的多用途回调。
 */
public final class MultiCallback implements ListenerNotifier, InsetsListener, RemoteCall {

    /**
     * The kind decides which behaviour applies, and the payload must have the matching type or the
     * casts throw ClassCastException.
     */
    public final int kind;
    public final Object payload;

    public MultiCallback(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void notifyListener(Object listener) {
        switch (this.kind) {
            // Kind 2 takes a LocationResult as payload and forwards only the last location in its
            // list. An empty list forwards nothing.
            case 2: {
                FusedLocationCallback callback = (FusedLocationCallback) listener;
                callback.getClass();
                LocationResult locationResult = (LocationResult) this.payload;
                Intrinsics.checkNotNullParameter(locationResult, "result");
                List locations = locationResult.f;
                int size = locations.size();
                Location location = null;
                if (size != 0) {
                    location = (Location) locations.get(size - 1);
                }
                if (location != null) {
                    callback.owner.onLocation(location);
                }
                return;
            }
            // Any other kind takes a RegistrationHolder as payload. It clears the registered flag
            // and reads the key under the registration's lock, so both change together. The remote
            // unregister runs outside the lock and is skipped when the key is null.
            default: {
                FusedLocationCallback callback = (FusedLocationCallback) listener;
                ListenerRegistration registration = ((RegistrationHolder) this.payload).registration;
                ListenerKey key;
                synchronized (registration) {
                    registration.registered = false;
                    key = (ListenerKey) ((f_2) registration.holder).c;
                }
                if (key != null) {
                    ((ListenerClient) registration.client).unregisterListener(key, 2441);
                }
                return;
            }
        }
    }

    @Override
    public InsetsCompat onApplyInsets(View view, InsetsCompat insets) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.payload;
        // Insets equal to the stored ones cause no work, so a repeated dispatch does not request a
        // layout.
        if (!Objects.equals(coordinatorLayout.n, insets)) {
            coordinatorLayout.n = insets;
            coordinatorLayout.o = insets.getTopInset() > 0;
            // Drawing stays on when there is a top inset or a background. Otherwise the layout
            // skips onDraw.
            coordinatorLayout.setWillNotDraw(!(coordinatorLayout.o || coordinatorLayout.getBackground() != null));
            InsetsImpl impl = insets.impl;
            if (!impl.isConsumed()) {
                int childCount = coordinatorLayout.getChildCount();
                for (int i2 = 0; i2 < childCount; i2++) {
                    View childAt = coordinatorLayout.getChildAt(i2);
                    WeakHashMap weakHashMap = CatalogItem.viewMap;
                    if (childAt.getFitsSystemWindows() && ((ChildLayoutParams) childAt.getLayoutParams()).behavior != null && impl.isConsumed()) {
                        break;
                    }
                }
            }
            coordinatorLayout.requestLayout();
        }
        return insets;
    }

    @Override
    public void accept(Object obj, Object obj2) {
        // Writes the interface token, then a presence flag (0 or 1), then the record only when it
        // is non-null.
        try {
            TelemetryServiceClient client = (TelemetryServiceClient) obj;
            StatusCallback statusCallback = (StatusCallback) obj2;
            ServiceProxy proxy = (TelemetryServiceProxy) client.q();
            Parcel obtain = Parcel.obtain();
            obtain.writeInterfaceToken(proxy.descriptor);
            int i = ParcelHelper.initMarker;
            TelemetryRecord record = (TelemetryRecord) this.payload;
            if (record == null) {
                obtain.writeInt(0);
            } else {
                obtain.writeInt(1);
                record.writeToParcel(obtain, 0);
            }
            try {
                // Flag 1 makes this a one-way transaction, so no reply parcel is passed.
                proxy.remote.transact(1, obtain, null, 1);
            } finally {
                // The parcel is recycled even when transact throws.
                obtain.recycle();
            }
            // The result is set only after transact returns. Any throwable, including
            // RemoteException, is rethrown unchecked.
            statusCallback.setResult(null);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /** 不包装地重新抛出受检异常（如 RemoteException）。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
