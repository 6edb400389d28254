/*
 * Routes messages on the looper it is given; mode 1 finishes a LoaderTask carried in a TaskResult,
 * and any other mode uses Handler's default handling. When the task was cancelled, or is no longer
 * the loader's current task, the handler clears the loader's cancellingTask if it matches and
 * starts the loader's pending task. When the task is still current and the loader is not
 * abandoned, it clears the loader's task and publishes the first data element to the loader's
 * LiveData listener. Every finishing path counts down the task's done latch and then sets status
 * to 3.
 */
package app.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.CountDownLatch;

import loading.TaskLoader;

import tasks.LoaderTask;
import tasks.TaskResult;

/** Handler that, in mode 1, delivers {@link TaskResult} completions to their loader. */
public class ResultHandler extends Handler {
    /**
     * Chooses the branch in handleMessage: 1 handles task results, and any other value goes to
     * super.handleMessage.
     */
    public final int mode;

    public ResultHandler(Looper looper, int mode) {
        super(looper);
        this.mode = mode;
        Looper.getMainLooper();
    }

    public ResultHandler(Looper looper, Handler.Callback callback, int mode) {
        super(looper, callback);
        this.mode = mode;
    }

    public ResultHandler(Looper looper, int mode, boolean flag) {
        super(looper);
        this.mode = mode;
    }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        switch (this.mode) {
            case 1:
                TaskResult result = (TaskResult) message.obj;
                // Only what 1 finishes a task; any other what returns without touching the task,
                // its latch or its status.
                switch (message.what) {
                    case 1:
                        LoaderTask task = result.task;
                        // Only the first element of result.data is delivered. This read happens
                        // outside the try blocks, so result.data needs at least one element before
                        // the latch can be counted down.
                        Object data = result.data[0];
                        if (task.cancelled.get()) {
                            CountDownLatch done = task.done;
                            try {
                                TaskLoader loader = task.loader;
                                // Identity check: only the loader's pending cancellation is
                                // cleared, so a stale cancelled task does not restart the queue.
                                if (loader.cancellingTask == task) {
                                    SystemClock.uptimeMillis();
                                    loader.cancellingTask = null;
                                    loader.executePendingTask();
                                }
                            } finally {
                                // In finally so threads waiting on done are released even if
                                // executePendingTask throws.
                                done.countDown();
                            }
                        } else {
                            try {
                                TaskLoader loader = task.loader;
                                LoaderTask currentTask = loader.task;
                                // Identity comparison: a task that the loader has replaced cannot
                                // publish its result; it falls through to the cancellingTask check
                                // instead.
                                if (currentTask == task) {
                                    if (!loader.abandoned) {
                                        SystemClock.uptimeMillis();
                                        loader.task = null;
                                        MutableLiveData listener = loader.listener;
                                        if (listener != null) {
                                            // setValue may only be called on the main thread, so
                                            // results handled on another looper go through
                                            // postValue.
                                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                                listener.setValue(data);
                                            } else {
                                                listener.postValue(data);
                                            }
                                        }
                                    }
                                } else if (loader.cancellingTask == task) {
                                    SystemClock.uptimeMillis();
                                    loader.cancellingTask = null;
                                    loader.executePendingTask();
                                }
                            } finally {
                                task.done.countDown();
                            }
                        }
                        // Reached after either branch, once the latch has been counted down.
                        task.status = 3;
                        return;
                    case 2:
                        LoaderTask cancelledTask = result.task;
                        return;
                }
                return;
            default:
                super.handleMessage(message);
                return;
        }
    }
}
