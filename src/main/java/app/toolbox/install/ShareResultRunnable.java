/*
 * Delivers a finished network result to the main activity as a Runnable, choosing the report by
 * mode. Mode 0 reports the sharer identity registration and logs the machine code on success. Any
 * other mode reports the server-side withdrawal, with a log and a long toast for each outcome. The
 * wrapped value is either the success object or a Failure, and exceptionOf supplies its throwable.
 */
package app.toolbox.install;

import android.widget.Toast;

import com.seldanex.provider.MainActivity;

import org.json.JSONObject;

import app.crypto.ShareRegisterResult;
import app.result.Failure;
import app.result.ResultWrapper;

public final class ShareResultRunnable implements Runnable {
    public final int mode;
    public final ResultWrapper result;
    public final MainActivity activity;

    public ShareResultRunnable(ResultWrapper resultWrapper, MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.result = resultWrapper;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                Object obj = this.result.value;
                MainActivity mainActivity = this.activity;
                // The success and failure checks are separate ifs, not an if/else. The cast runs
                // only when obj is not a Failure.
                if (!(obj instanceof Failure)) {
                    mainActivity.appendLog("共享端身份：已就绪（" + ((ShareRegisterResult) obj).machineCode + "）");
                }
                Throwable th = ResultWrapper.exceptionOf(obj);
                if (th != null) {
                    // registering is cleared only here. The success branch leaves it unchanged.
                    mainActivity.registering = false;
                    String message = th.getMessage();
                    // A null message falls back to the exception's simple class name, for example
                    // IOException, so the log never shows "null".
                    mainActivity.appendLog("共享端身份注册失败：" + (message == null ? th.getClass().getSimpleName() : message) + "（联网后重进页面重试）");
                    return;
                }
                return;
            default:
                Object obj2 = this.result.value;
                MainActivity mainActivity2 = this.activity;
                if (!(obj2 instanceof Failure)) {
                    // optJSONObject gives null when "cleared" is missing or is not an object, and
                    // the concatenation then prints null.
                    mainActivity2.appendLog("服务端个人信息已清除：" + ((JSONObject) obj2).optJSONObject("cleared"));
                    Toast.makeText(mainActivity2, "已撤回：本机共享已停止，服务端数据已清除", Toast.LENGTH_LONG).show();
                }
                Throwable th2 = ResultWrapper.exceptionOf(obj2);
                if (th2 != null) {
                    String message2 = th2.getMessage();
                    mainActivity2.appendLog("服务端撤回上报失败：" + (message2 == null ? th2.getClass().getSimpleName() : message2) + "（本地已撤回）");
                    Toast.makeText(mainActivity2, "本机已撤回并停共享；服务端清除失败，联网后请再点一次", Toast.LENGTH_LONG).show();
                    return;
                }
                return;
        }
    }
}
