/*
 * Click handler for two MainActivity dialogs, chosen by mode. Mode 0 withdraws location-sharing
 * consent: sharing stops, the stored consent version is removed, and a registered SharerApi also
 * sends a withdraw request. That request runs on the SharerApi executor, and its result returns
 * through ActivityResultHandler kind 4. Any other mode accepts foreground-only location permission
 * and runs the stored permission callback once.
 */
package app.toolbox.install;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.seldanex.provider.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.SharerApi;
import app.media.TaskHandler;
import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import license.ApiRequest;

public final class PrivacyWithdrawListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;

    public PrivacyWithdrawListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The clicked button index is ignored; only mode decides the action.
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                if (mainActivity.sharingActive) {
                    mainActivity.stopSharing();
                }
                // Set whether or not sharing was running.
                mainActivity.autoStartPending = true;
                // Only the consent_version key is removed; apply() writes asynchronously, and the
                // local withdrawal holds whatever the server later answers.
                mainActivity.getSharedPreferences("gallarel_privacy", Context.MODE_PRIVATE).edit().remove("consent_version").apply();
                mainActivity.appendLog("已撤回行踪轨迹同意，本地共享已停止");
                // An unregistered sharer gets only a toast; no request is sent.
                if (!((SharerApi) mainActivity.sharerProvider.getValue()).isRegistered()) {
                    Toast.makeText(mainActivity, "已撤回本机同意并停止共享（未注册，无需清除服务端数据）", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(mainActivity, "已撤回本机同意并停止共享，正在通知服务端清除数据…", Toast.LENGTH_LONG).show();
                Lazy lazyValue = mainActivity.sharerProvider;
                SharerApi sharerApi = (SharerApi) lazyValue.getValue();
                ActivityResultHandler activityResultHandler = new ActivityResultHandler(mainActivity, 4);
                JSONObject object = new JSONObject();
                try {
                    object.put("scope", "LOCATION_SHARING");
                    object.put("version", "location_sharing_v1");
                } catch (JSONException e) {
                    // put with plain string values is not expected to fail; sneakyThrow rethrows
                    // the checked exception unchanged.
                    throw sneakyThrow(e);
                }
                String body = object.toString();
                TaskHandler callback = new TaskHandler(11, activityResultHandler);
                ApiRequest request = new ApiRequest(sharerApi, "/v1/operator/privacy/withdraw-consent", body, callback, 1);
                // The request runs on the executor, and the response is delivered to
                // ActivityResultHandler kind 4 through the TaskHandler; that kind uses
                // runOnUiThread.
                sharerApi.executor.execute(request);
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.bgPermissionPending = false;
                mainActivity2.bgPromptShown = true;
                mainActivity2.setStatus("位置权限为「仅在使用中允许」，后台行驶时车机位置会冻结");
                // The callback is invoked and then cleared, so each stored callback runs at most
                // once; null means none is waiting.
                Function0 action = mainActivity2.pendingPermissionCallback;
                if (action != null) {
                    action.invoke();
                }
                mainActivity2.pendingPermissionCallback = null;
                return;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception propagates as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
