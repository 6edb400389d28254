package app.util

import queue.SerialTask
import app.ui.lifecycle.RunnableTask
import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * Runs submitted commands one at a time on [executor], in submission order.
 * kind 0 queues [SerialTask] wrappers and [drain] does not take the lock itself;
 * any other kind queues [RunnableTask] wrappers and [drain] runs under [lock].
 */
class ExecutorGuard(val executor: Executor, val kind: Int) : Executor {
    /**
     * ArrayDeque rejects null elements; poll gives null once the queue is empty, and that null
     * clears active.
     */
    val tasks = ArrayDeque<Any>() // pending task wrappers, polled as Runnables
    var active: Runnable? = null
    val lock = Any()

    /** Polls the next queued task, marks it active and hands it to [executor]. */
    fun drain() {
        when (kind) {
            0 -> {
                active = tasks.poll() as Runnable?
                active?.let { task ->
                    executor.execute(task)
                }
            }
            else -> synchronized(lock) {
                val next = tasks.poll() as Runnable?
                active = next
                next?.let { executor.execute(it) }
            }
        }
    }

    override fun execute(command: Runnable) {
        when (kind) {
            0 -> {
                synchronized(lock) {
                    tasks.add(SerialTask(14, this, command, false))
                    // This runs with lock held, which is what guards the kind 0 branch of drain. A
                    // drain starts only while nothing is active.
                    if (active == null) drain()
                }
            }
            else -> synchronized(lock) {
                tasks.offer(RunnableTask(11, command, this))
                if (active == null) drain()
            }
        }
    }
}
