package app.transport;

import android.os.DeadObjectException;
import android.os.RemoteException;

import androidx.emoji2.text.f_2;

import com.google.android.gms.common.api.Status;

import app.api.RegisteredApi;
import app.completion.CompletionSource;
import app.completion.TaskState;
import app.feature.ApiFeature;
import app.status.StatusResult;

/**
 * Task call with two uses chosen by constructor: kind 0 registers a listener holder, any other
 * kind unregisters by key. The outcome goes to the callback.
 */
public final class ApiCallHandler extends TaskApiCall {

    public final CompletionSource callback;
    public Object target;
    public int kind;

    @Override
    public final void execute(ClientRequest clientRequest) throws DeadObjectException {
        try {
            // Lets the remote failures below be caught as checked exceptions.
            if (false) {
                throw (DeadObjectException) null;
            }
            doExecute(clientRequest);
        } catch (DeadObjectException deadObjectException) {
            onFailure(TaskApiCall.toStatus(deadObjectException));
            throw deadObjectException;
        } catch (RemoteException remoteException) {
            onFailure(TaskApiCall.toStatus(remoteException));
        } catch (RuntimeException runtimeException) {
            // Runtime failures reach the callback as they are, not wrapped in a status.
            callback.setException(runtimeException);
        }
    }

    public final void doExecute(ClientRequest clientRequest) {
        switch (this.kind) {
            default:
                // Removing the entry makes a second unregister of the same key find nothing.
                ListenerHolder holder = (ListenerHolder) clientRequest.pending.remove((ListenerKey) this.target);
                // An unknown key completes the task with false instead of failing. The done flag,
                // checked under the lock, turns this into a no-op if the task already finished.
                if (holder == null) {
                    TaskState taskState = this.callback.task;
                    Boolean bl = Boolean.FALSE;
                    Object object2 = taskState.lock;
                    synchronized (object2) {
                        if (taskState.done) {
                            return;
                        }
                        taskState.done = true;
                        taskState.result = bl;
                    }
                    taskState.notifier.dispatch(taskState);
                    return;
                }
                ((ClientImpl) holder.fallback.primaryClient).secondary.call(clientRequest.options, this.callback);
                f_2 listenerSlot = (f_2) holder.registration.slot;
                listenerSlot.b = null;
                listenerSlot.c = null;
                return;
            case 0:
                RegisteredApi registerApi = ((ListenerHolder) this.target).registration;
                ClientImpl clientImpl = (ClientImpl) registerApi.client;
                clientImpl.primary.call(clientRequest.options, this.callback);
                // The holder is recorded only when the slot carries a key. Without one it can
                // never be found for unregistering.
                ListenerKey key = (ListenerKey) ((f_2) registerApi.slot).c;
                if (key == null) {
                    return;
                }
                // An earlier holder under the same key is replaced.
                clientRequest.pending.put(key, (ListenerHolder) this.target);
                return;
        }
    }

    public ApiCallHandler(int methodKey, CompletionSource callback) {
        super(methodKey);
        this.callback = callback;
    }

    private final void notifyRegisterResult(RegisteredApi registeredApi, boolean bl) {
    }

    private final void notifyUnregisterResult(RegisteredApi registeredApi, boolean bl) {
    }

    public ApiCallHandler(ListenerHolder listenerHolder, CompletionSource taskCompletionSource) {
        // Method key 3 pairs with registering.
        this(3, taskCompletionSource);
        this.kind = 0;
        this.target = listenerHolder;
    }

    public ApiCallHandler(ListenerKey listenerKey, CompletionSource taskCompletionSource) {
        // Method key 4 pairs with unregistering.
        this(4, taskCompletionSource);
        this.kind = 1;
        this.target = listenerKey;
    }

    @Override
    public final boolean hasRequest(ClientRequest clientRequest) {
        boolean bl;
        // Registering always applies. Unregistering applies only while the key is still pending.
        switch (this.kind) {
            default:
                bl = (ListenerHolder) clientRequest.pending.get((ListenerKey) this.target) != null;
                return bl;
            case 0:
                bl = true;
                return bl;
        }
    }

    @Override
    public final ApiFeature[] getRequiredFeatures(ClientRequest clientRequest) {
        switch (this.kind) {
            default:
                clientRequest.pending.get((ListenerKey) this.target);
                return null;
            case 0:
                ApiFeature[] featureArray = null;
                return featureArray;
        }
    }

    @Override
    public final void notifyResult(RegisteredApi registeredApi, boolean bl) {
        int n = this.kind;
    }

    @Override
    public final void onException(RuntimeException runtimeException) {
        this.callback.setException(runtimeException);
    }

    @Override
    public final void onFailure(Status status) {
        this.callback.setException(new StatusResult(status));
    }
}
