package app.toolbox.install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.seldanex.provider.MainActivity;

import app.gallarel.net.NetShareUtils;
import app.result.Failure;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class AppUtils {

    // Minutes after midnight per month (January first): day starts at the first value, ends at the second
    public static final int[] lowThresholds = {435, 410, 375, 335, 305, 290, 300, 320, 345, 370, 400, 425};
    public static final int[] highThresholds = {1035, 1070, 1095, 1125, 1150, 1165, 1160, 1140, 1100, 1060, 1035, 1015};

    /**
     * 1 forces light and 2 forces dark. Any other value, including a missing preference (0), means
     * automatic by time of day.
     */
    public static final int getThemeMode(MainActivity activity) {
        return activity.getSharedPreferences("gallarel_ui", 0).getInt("theme_mode", 0);
    }

    public static final boolean isNightMode(MainActivity activity) {
        int i;
        int themeMode = getThemeMode(activity);
        if (themeMode != 1) {
            if (themeMode == 2) {
                return true;
            }
            Calendar instance = Calendar.getInstance();
            int i2 = instance.get(2);
            int i3 = instance.get(5);
            // Interpolate between the mid-month values around today
            if (i3 >= 15) {
                i3 -= 15;
                i = (i2 + 1) % 12;
            } else {
                i = i2;
                i2 = ((i2 + 11) % 12);
                i3 += 15;
            }
            float f = i3 / 30.0f;
            float f2 = lowThresholds[i2];
            float f3 = f2 + ((lowThresholds[i] - f2) * f);
            int[] iArr = highThresholds;
            int i4 = iArr[i2];
            int i5 = (int) (i4 + ((iArr[i] - i4) * f));
            int i6 = (instance.get(11) * 60) + instance.get(12);
            // Night is before the start bound, or at or after the end bound. Both bounds are
            // truncated to whole minutes.
            if (i6 >= (int) f3) {
                return i6 >= i5;
            }
            return true;
        }
        return false;
    }

    public static final boolean openAppSettings(Context context) {
        Object runCatching;
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // FLAG_ACTIVITY_NEW_TASK, needed when the context is not an Activity.
            intent.addFlags(268435456);
            context.startActivity(intent);
            runCatching = Boolean.TRUE;
        } catch (Throwable e) {
            runCatching = NetShareUtils.toFailure(e);
        }
        Boolean bool = Boolean.FALSE;
        // Any throwable, such as no matching settings screen, yields false.
        return (Boolean) ((runCatching instanceof Failure) ? bool : runCatching);
    }

    public static final ThemeMode resolveTheme(MainActivity activity) {
        return isNightMode(activity) ? ThemeMode.DARK : ThemeMode.LIGHT;
    }

    public static final ArrayList getRequiredPermissions() {
        ArrayList arrayList = CollectionsKt.arrayListOf(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        int i = Build.VERSION.SDK_INT;
        // Bluetooth runtime permissions exist from API 31, and the notification permission from
        // API 33.
        if (i >= 31) {
            arrayList.addAll(ArraysKt.asList(new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE"}));
            if (i >= 33) {
                arrayList.add("android.permission.POST_NOTIFICATIONS");
            }
        }
        return arrayList;
    }
}
