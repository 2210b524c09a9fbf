/*
 * Stateless helpers for MainActivity. isNightMode combines the stored theme mode with a per-month
 * daytime window, and resolveTheme maps its answer to DARK or LIGHT. openAppSettings opens this
 * app's system details page and reports success as a boolean. getRequiredPermissions builds the
 * runtime permission list for the running SDK level.
 */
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
    /**
     * Both tables must keep 12 entries, indexed by Calendar.MONTH (0 to 11); isNightMode keeps its
     * indexes in that range with mod-12 steps.
     */
    public static final int[] highThresholds = {1035, 1070, 1095, 1125, 1150, 1165, 1160, 1140, 1100, 1060, 1035, 1015};

    /**
     * Reads the private preference, defaulting to 0 when it was never stored.
     */
    public static final int getThemeMode(MainActivity activity) {
        return activity.getSharedPreferences("gallarel_ui", Context.MODE_PRIVATE).getInt("theme_mode", 0);
    }

    public static final boolean isNightMode(MainActivity activity) {
        int toMonth;
        int themeMode = getThemeMode(activity);
        // Mode 1 forces light (returns false), 2 forces dark, and 0 or any other value follows the
        // daytime window.
        if (themeMode != 1) {
            if (themeMode == 2) {
                return true;
            }
            Calendar now = Calendar.getInstance();
            int fromMonth = now.get(Calendar.MONTH);
            int dayOffset = now.get(Calendar.DAY_OF_MONTH);
            // Interpolate between the mid-month values around today
            if (dayOffset >= 15) {
                dayOffset -= 15;
                toMonth = (fromMonth + 1) % 12;
            } else {
                toMonth = fromMonth;
                // Adding 11 before the modulo keeps January's previous month at 11 (December)
                // instead of -1; for example January 3 gives from 11, to 0, offset 18.
                fromMonth = ((fromMonth + 11) % 12);
                dayOffset += 15;
            }
            // Example for April 20: from 3, to 4, offset 5, fraction 5/30 ≈ 0.167, so dayStart =
            // 335 + (305 − 335)·0.167 = 330 and dayEnd = (int)(1125 + 25·0.167) = 1129, giving a
            // day from 05:30 to 18:49.
            float fraction = dayOffset / 30.0f;
            float fromStart = lowThresholds[fromMonth];
            float dayStart = fromStart + ((lowThresholds[toMonth] - fromStart) * fraction);
            int[] ends = highThresholds;
            int fromEnd = ends[fromMonth];
            int dayEnd = (int) (fromEnd + ((ends[toMonth] - fromEnd) * fraction));
            int minuteOfDay = (now.get(Calendar.HOUR_OF_DAY) * 60) + now.get(Calendar.MINUTE);
            // Night is any minute before the truncated dayStart or at or after dayEnd; only the
            // span between them counts as day.
            if (minuteOfDay >= (int) dayStart) {
                return minuteOfDay >= dayEnd;
            }
            return true;
        }
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. Any throwable, such as a
     * missing settings screen, becomes a Failure and the method returns false instead of throwing.
     */
    public static final boolean openAppSettings(Context context) {
        Object opened;
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            opened = Boolean.TRUE;
        } catch (Throwable e) {
            opened = NetShareUtils.toFailure(e);
        }
        Boolean fallback = Boolean.FALSE;
        return (Boolean) ((opened instanceof Failure) ? fallback : opened);
    }

    public static final ThemeMode resolveTheme(MainActivity activity) {
        return isNightMode(activity) ? ThemeMode.DARK : ThemeMode.LIGHT;
    }

    /**
     * Returns a new mutable list on each call. Both location permissions are always present. API
     * 31 (S) and later add the three Bluetooth runtime permissions, and API 33 (TIRAMISU) also
     * adds notifications; that check is nested, so it only runs on S or later.
     */
    public static final ArrayList getRequiredPermissions() {
        ArrayList permissions = CollectionsKt.arrayListOf(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.S) {
            permissions.addAll(ArraysKt.asList(new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE"}));
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                permissions.add("android.permission.POST_NOTIFICATIONS");
            }
        }
        return permissions;
    }
}
