/*
 * Runs one of several two-argument suspend bodies, picked by caseIndex, inside a single
 * continuation class whose four untyped slots (first to fourth) hold whatever each body captured.
 * A call to invoke builds a fresh instance through create, which copies the captured slots and,
 * for some cases, stores the call's argument in first or second, and then runs invokeSuspend on
 * that copy. invokeSuspend switches on caseIndex and then on label, the resume point, and reloads
 * its locals from the slots after every suspension, so any value needed after a suspending call is
 * written to a slot before that call. The bodies cover mutex-guarded blocks, replacing a running
 * job, scroll capture, clearing and correcting stored transcripts, text classification and smart
 * selection, animation, scroll request handling, and sharing a flow into a state flow under a
 * start policy.
 */
package androidx.lifecycle

import app.core.PendingRequests
import a8.Continuation
import a8.EmptyContext
import android.content.Context
import android.graphics.Rect
import android.view.ScrollCaptureSession
import android.view.textclassifier.TextClassifier
import androidx.work.impl.WorkDatabase_Impl
import app.coroutines.CoroutineSingletons
import app.dispatch.IoDispatcher
import c3.PixelBounds
import c8.SuspendLambda
import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.data.TranscriptEntry
import com.pelvora.fluent.keyboard.FluentKeyboardService
import app.core.util.CoroutineBody
import app.core.util.CoroutineTask
import app.core.util.CoroutineWork
import d9.JobCanceller
import d9.MutexLock
import e7.UnknownStateException
import app.ui.BackgroundTask
import g2.InputScope
import h1.JobAndValue
import app.settings.PreferenceStore
import j8.ActionCallback
import j8.Function2
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import kotlin.jvm.internal.v_2
import kotlin.jvm.internal.w_2
import app.correction.AppListRequest
import app.correction.Change
import app.correction.ProfileProvider
import app.correction.TextCorrector
import m0.SelectionSource
import m0.SelectionTarget
import m2.ScrollCapture
import app.fluent.store.MappedFlow
import app.fluent.store.Settings
import app.fluent.store.TranscriptFile
import app.fluent.store.TranscriptUpdate
import n.LongKeyedMap
import n.LongMaps
import app.text.layout.AnchorInfo
import app.text.layout.Selectable
import app.text.layout.SelectionRange
import app.text.layout.SelectionTask
import app.text.layout.SelectionUtils
import app.text.layout.SmartSelection
import app.text.layout.TextClassifierHolder
import o1.RectUtils
import app.speech.CoroutineStep
import app.speech.OfflineResult
import app.speech.SharedLocks
import app.speech.Transcriber
import app.animation.AnimatedValue
import app.animation.AnimationDefaults
import app.animation.MotionSpec
import app.specs.LayoutResult
import app.specs.TextSpan
import app.voice.state.TranscriptViewModel
import r8.StringUtils
import s.MutationPriority
import t5.QueryBlock
import t5.TextHelpers
import u.ScrollNode
import u.ScrollParams
import u.ScrollTarget
import u8.CoroutineLaunchers
import u8.CoroutineScope2
import u8.DispatcherHolder
import v0.StateBox
import v0.ValueHolder
import v0.ValueSink
import v7.ResultKt
import v7.Unit
import w7.ArrayUtils
import w7.EmptyItems
import w8.OverflowMode
import x8.BlockFlow
import x8.Collector
import x8.FlowConstants
import x8.FlowOps
import x8.FlowSource
import x8.MutableStateFlow
import x8.ShareCommand
import x8.StartPolicies
import x8.StartPolicy
import y8.NoOpCollector
import y8.TransformFlow
import z8.MainDispatcherHolder

/**
 * Several suspend lambda bodies merged into one class; [caseIndex] selects which body runs.
 */
@Suppress("UNCHECKED_CAST")
class l0_2 : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Resume point inside the selected body: 0 is a fresh start, and each suspension site stores
     * the next label before its suspending call, so the following invokeSuspend continues right
     * after it; a value that a body does not expect throws IllegalStateException.
     */
    @JvmField
    var label: Int = 0

    /**
     * Fixed for the life of an instance; create and invokeSuspend both branch on it, and any value
     * outside 0 to 16 falls into their else branches, which run the start-policy body numbered 17.
     */
    @JvmField
    val caseIndex: Int

    /**
     * Each of the four slots means something different per case, e.g. third is the Context in case
     * 13 but the AtomicReference in case 2, so a cast must match the constructor that filled it.
     */
    @JvmField
    var third: Any? = null

    /**
     * In cases 0 and 7 this slot holds the lock or the holder, which is the reverse of the order
     * their constructor parameters appear in for case 0.
     */
    @JvmField
    var fourth: Any? = null

    /**
     * Cases 5 and 13 receive the invoke argument here instead of in first, because their bodies
     * read the scope or the sink from this slot.
     */
    @JvmField
    var second: Any? = null

    /**
     * Cases 1, 2, 3, 14, 15 and 16 receive the invoke argument here through create; bodies also
     * reuse it to keep a lock, session or sink across a suspension.
     */
    @JvmField
    var first: Any? = null

    /**
     * Case 13: second stays null here and is filled with the sink when create copies this
     * instance.
     */
    constructor(context: Context?, request: AppListRequest?, completion: Continuation<Any?>?) : super(2, completion) {
        caseIndex = 13
        third = context
        fourth = request
    }

    /**
     * Case 1: first is left empty for the scope that create supplies.
     */
    constructor(owner: x_2?, observer: o_2?, block: Function2<Any?, Any?, Any?>?, completion: Continuation<Any?>?) : super(2, completion) {
        caseIndex = 1
        third = owner
        fourth = observer
        second = block
    }

    /**
     * Case 0 stores the lock in fourth and the block in third; create reads them back in the same
     * crossed order, so both sides must change together.
     */
    constructor(mutex: JobCanceller?, block: Function2<Any?, Any?, Any?>?, completion: Continuation<Any?>?) : super(2, completion) {
        caseIndex = 0
        fourth = mutex
        third = block
    }

    /**
     * Case 2: the reference shared between calls is third, and the pending session is kept in
     * first while the body is suspended.
     */
    constructor(
        factory: ActionCallback<Any?, Any?>?,
        reference: AtomicReference<Any?>?,
        block: Function2<Any?, Any?, Any?>?,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        caseIndex = 2
        second = factory
        third = reference
        fourth = block
    }

    /**
     * Used by cases 3, 12, 14, 15 and 16, which capture three values; first stays null until
     * create puts the invoke argument there (case 12 never does).
     */
    constructor(secondValue: Any?, thirdValue: Any?, fourthValue: Any?, completion: Continuation<Any?>?, index: Int) : super(2, completion) {
        caseIndex = index
        second = secondValue
        third = thirdValue
        fourth = fourthValue
    }

    /**
     * Used where all four slots are captured up front (cases 4, 6, 8, 9, 10, 11 and 17); create
     * for these cases stores nothing from its value argument, so the invoke argument is dropped.
     */
    constructor(
        firstValue: Any?,
        secondValue: Any?,
        thirdValue: Any?,
        fourthValue: Any?,
        completion: Continuation<Any?>?,
        index: Int,
    ) : super(2, completion) {
        caseIndex = index
        first = firstValue
        second = secondValue
        third = thirdValue
        fourth = fourthValue
    }

    /**
     * Case 5 captures only the store; create puts the invoke argument into second.
     */
    constructor(store: TranscriptFile?, completion: Continuation<Any?>?) : super(2, completion) {
        caseIndex = 5
        third = store
    }

    /**
     * Case 7: holder goes to fourth and block to second, and the body later moves the holder into
     * third while it waits for the lock.
     */
    constructor(holder: TextClassifierHolder?, block: Function2<Any?, Any?, Any?>?, completion: Continuation<Any?>?) : super(2, completion) {
        caseIndex = 7
        fourth = holder
        second = block
    }

    /**
     * Returns a fresh instance with label 0 and the same captures, so every invoke starts its body
     * from the beginning regardless of this instance's state; which slot, if any, receives value
     * depends on the case.
     */
    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        when (caseIndex) {
            0 -> return l0_2(fourth as JobCanceller?, third as Function2<Any?, Any?, Any?>?, completion)
            // The new instance gets value in first, where invokeSuspend reads it as the scope
            // passed to the other coroutine helpers.
            1 -> {
                val task = l0_2(third as x_2?, fourth as o_2?, second as Function2<Any?, Any?, Any?>?, completion)
                task.first = value
                return task
            }
            2 -> {
                val task = l0_2(
                    second as ActionCallback<Any?, Any?>?,
                    third as AtomicReference<Any?>?,
                    fourth as Function2<Any?, Any?, Any?>?,
                    completion,
                )
                task.first = value
                return task
            }
            // The invoke argument is the input scope the case 3 body passes to its CoroutineBody.
            3 -> {
                val task = l0_2(
                    second as ActionCallback<Any?, Any?>?,
                    third as SelectionSource?,
                    fourth as SelectionTarget?,
                    completion,
                    3,
                )
                task.first = value
                return task
            }
            4 -> return l0_2(
                first as ScrollCapture?,
                second as ScrollCaptureSession?,
                third as Rect?,
                fourth as Consumer<Any?>?,
                completion,
                4,
            )
            // For case 5 value goes to second because the body reads the scope from that slot.
            5 -> {
                val task = l0_2(third as TranscriptFile?, completion)
                task.second = value
                return task
            }
            6 -> return l0_2(
                first as VoiceApp?,
                second as Change?,
                third as FluentKeyboardService?,
                fourth as ArrayList<Any?>?,
                completion,
                6,
            )
            7 -> return l0_2(fourth as TextClassifierHolder?, second as Function2<Any?, Any?, Any?>?, completion)
            8 -> return l0_2(
                first as SmartSelection?,
                second as w_2?,
                third as w_2?,
                fourth as v_2?,
                completion,
                8,
            )
            9 -> return l0_2(
                first as Transcriber?,
                second as ByteArray?,
                third as Settings?,
                fourth as String?,
                completion,
                9,
            )
            10 -> return l0_2(
                first as Transcriber?,
                second as String?,
                third as List<Any?>?,
                fourth as ByteArray?,
                completion,
                10,
            )
            11 -> return l0_2(
                first,
                second as AnimatedValue?,
                third as StateBox<Any?>?,
                fourth as StateBox<Any?>?,
                completion,
                11,
            )
            12 -> return l0_2(
                second as String?,
                third as TranscriptEntry?,
                fourth as TranscriptViewModel?,
                completion,
                12,
            )
            // The sink is stored in second here; the body moves it to first before suspending and
            // writes the produced value into it at the end.
            13 -> {
                val task = l0_2(third as Context?, fourth as AppListRequest?, completion)
                task.second = value
                return task
            }
            14 -> {
                val task = l0_2(second as ScrollNode?, third as ScrollParams?, fourth as ScrollTarget?, completion, 14)
                task.first = value
                return task
            }
            15 -> {
                val task = l0_2(
                    second as WorkDatabase_Impl?,
                    third as Array<String>?,
                    fourth as QueryBlock?,
                    completion,
                    15,
                )
                task.first = value
                return task
            }
            // For case 16 value is the share command whose ordinal the body switches on; the else
            // branch below creates case 17, whose start policy is captured in first.
            16 -> {
                val task = l0_2(
                    second as FlowSource<Any?>?,
                    third as MutableStateFlow<Any?>?,
                    fourth,
                    completion,
                    16,
                )
                task.first = value
                return task
            }
            else -> return l0_2(
                first as StartPolicy?,
                second as FlowSource<Any?>?,
                third as MutableStateFlow<Any?>?,
                fourth,
                completion,
                17,
            )
        }
    }

    /**
     * p1 is the argument and p2 the continuation; for case 3 the result of invokeSuspend is
     * discarded and the suspended marker is reported, since that body ends either by suspending or
     * by throwing.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val task = create(p2 as Continuation<Any?>, p1) as l0_2
        if (caseIndex == 3) {
            task.invokeSuspend(Unit.INSTANCE)
            return CoroutineSingletons.COROUTINE_SUSPENDED
        }
        return task.invokeSuspend(Unit.INSTANCE)
    }

    /**
     * done starts as Unit and is swapped for the suspended marker in cases whose last call
     * suspended; throwOnFailure rethrows a failed result delivered when a suspended call resumes.
     */
    override fun invokeSuspend(result: Any?): Any? {
        var done: Any? = Unit.INSTANCE
        val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
        when (caseIndex) {
            // Case 0 takes the lock, runs the block inside a new coroutine scope, and unlocks on
            // every exit, including a failure delivered on resume.
            0 -> {
                val mutex: MutexLock
                // Label 2 is the resume after the scoped block finished; its failure is checked
                // inside try so the lock is still released before rethrowing.
                if (label == 2) {
                    mutex = first as MutexLock
                    try {
                        ResultKt.throwOnFailure(result)
                    } catch (t: Throwable) {
                        (mutex as JobCanceller).unlock(null)
                        throw t
                    }
                } else {
                    val block: Any?
                    when (label) {
                        0 -> {
                            ResultKt.throwOnFailure(result)
                            val lock = fourth as JobCanceller
                            val body = third
                            // Lock and body go into slots before lock may suspend, because locals
                            // do not survive a suspension and label 1 reloads them from here.
                            first = lock
                            second = body
                            label = 1
                            if (lock.lock(this) == suspended) {
                                return suspended
                            }
                            mutex = lock
                            block = body
                        }
                        1 -> {
                            block = second
                            mutex = first as MutexLock
                            ResultKt.throwOnFailure(result)
                        }
                        else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // From here the lock is held, so every throw path below unlocks before
                    // propagating.
                    try {
                        val inner = k0_2(block, null, 0)
                        first = mutex
                        // The body is cleared once captured into the inner lambda, so the slot no
                        // longer holds it while the scope runs.
                        second = null
                        label = 2
                        if (CoroutineLaunchers.coroutineScope(inner, this) == suspended) {
                            return suspended
                        }
                    } catch (t: Throwable) {
                        (mutex as JobCanceller).unlock(null)
                        throw t
                    }
                }
                (mutex as JobCanceller).unlock(null)
                return done
            }
            // Case 1 runs n0_2 with the owner, observer, invoke scope and block on the main
            // dispatcher's immediate variant, and returns Unit when that call finishes.
            1 -> {
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        val scope = first as CoroutineScope2
                        DispatcherHolder.DEFAULT
                        val mainDispatcher = MainDispatcherHolder.MAIN.immediate
                        val owner = third as x_2
                        val observer = fourth as o_2
                        val block = second
                        val inner = n0_2(owner, observer, scope, block as Function2<Any?, Any?, Any?>, null)
                        label = 1
                        // done becomes the marker only when withContext suspends; otherwise this
                        // case returns Unit at once.
                        if (CoroutineLaunchers.withContext(mainDispatcher, inner, this) == suspended) {
                            done = suspended
                        }
                    }
                    1 -> ResultKt.throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return done
            }
            // Case 2 keeps at most one live session in the shared reference: a new call installs
            // its own session, cancels and joins the one it replaced, runs the block on its value,
            // and then clears the reference only if it still holds its own session.
            2 -> {
                val current = third as AtomicReference<Any?>
                val session: JobAndValue
                val value: Any?
                if (label == 2) {
                    session = first as JobAndValue
                    try {
                        ResultKt.throwOnFailure(result)
                        value = result
                    } catch (t: Throwable) {
                        current.compareAndSet(session, null)
                        throw t
                    }
                } else {
                    when (label) {
                        0 -> {
                            ResultKt.throwOnFailure(result)
                            val scope = first as CoroutineScope2
                            // The job of the calling scope is paired with the value the factory
                            // produced so a later call can cancel this run.
                            val job = CoroutineLaunchers.jobOf(scope.coroutineContext())
                            val produced = (second as ActionCallback<Any?, Any?>).invoke(scope)
                            session = JobAndValue(job, produced)
                            // getAndSet publishes the new session before the old one is cancelled;
                            // e.g. with session A running, call B installs B and cancels A, and
                            // A's later compareAndSet(A, null) fails, leaving B in place.
                            val previous = current.getAndSet(session) as JobAndValue?
                            if (previous != null) {
                                val previousJob = previous.job
                                first = session
                                label = 1
                                // first keeps the session so label 1 can reload it after the join
                                // resumes; the block does not start until the previous job has
                                // fully finished.
                                if (CoroutineLaunchers.cancelAndJoin(previousJob, this) == suspended) {
                                    return suspended
                                }
                            }
                        }
                        1 -> {
                            session = first as JobAndValue
                            ResultKt.throwOnFailure(result)
                        }
                        else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    try {
                        val block = fourth as Function2<Any?, Any?, Any?>
                        val argument = session.value
                        // Stored before the block runs so the label 2 resume can find the session
                        // to clear.
                        first = session
                        label = 2
                        value = block.invoke(argument, this)
                        if (value == suspended) {
                            return suspended
                        }
                    } catch (t: Throwable) {
                        current.compareAndSet(session, null)
                        throw t
                    }
                }
                // Reached after the block returns without suspending or after a successful resume;
                // the block's result becomes this body's result.
                current.compareAndSet(session, null)
                return value
            }
            // Case 3 runs a CoroutineBody over the scope, callback, source and target inside
            // coroutineScope; completing that scope, immediately or on resume, leads to
            // UnknownStateException, so this case never returns a value.
            3 -> {
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        val scope = first as InputScope
                        val callback = second as ActionCallback<Any?, Any?>
                        val source = third as SelectionSource
                        val target = fourth as SelectionTarget
                        val inner = CoroutineBody(scope, callback, source, target, null, 3)
                        label = 1
                        if (CoroutineLaunchers.coroutineScope(inner, this) == suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultKt.throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                throw UnknownStateException()
            }
            // Case 4 turns the requested Rect into PixelBounds, lets the scroll capture work on
            // that area within the session, and hands the resulting bounds back to the consumer as
            // an Android Rect.
            4 -> {
                val bounds: Any?
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        val capture = first as ScrollCapture
                        val session = second as ScrollCaptureSession
                        val rect = third as Rect
                        val left = rect.left
                        val top = rect.top
                        val right = rect.right
                        val bottom = rect.bottom
                        // Copies the four edges one to one, e.g. Rect(0, 10, 200, 410) becomes
                        // PixelBounds(0, 10, 200, 410).
                        val area = PixelBounds(left, top, right, bottom)
                        label = 1
                        bounds = ScrollCapture.capture(capture, session, area, this)
                        if (bounds == suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        ResultKt.throwOnFailure(result)
                        bounds = result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Reached both when capture returned at once and when it resumed with label 1.
                val area = bounds as PixelBounds
                (fourth as Consumer<Any?>).accept(RectUtils.toAndroidRect(area))
                return done
            }
            // Case 5 empties a transcript store under its mutex: the file is deleted and the
            // entries state is set to the empty items value, and the mutex is released on each
            // exit path.
            5 -> {
                val scope = second as CoroutineScope2?
                val mutex: JobCanceller
                val store: TranscriptFile
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        store = third as TranscriptFile
                        mutex = store.mutex
                        // Scope, mutex and store are parked in slots before lock may suspend;
                        // label 1 reads the store and mutex back.
                        second = scope
                        fourth = mutex
                        first = store
                        label = 1
                        if (mutex.lock(this) == suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        store = first as TranscriptFile
                        mutex = fourth as JobCanceller
                        ResultKt.throwOnFailure(result)
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // A throw from delete is turned into a failure value by createFailure and not
                // rethrown, so the entries are still cleared; only a throw from createFailure
                // itself unlocks and propagates.
                try {
                    store.file.delete()
                } catch (t: Throwable) {
                    try {
                        ResultKt.createFailure(t)
                    } catch (inner: Throwable) {
                        mutex.unlock(null)
                        throw inner
                    }
                }
                // The entries state is set to the empty items value; a failure here still releases
                // the mutex before it propagates.
                try {
                    val entries = store.entries
                    val empty = EmptyItems.INSTANCE
                    entries.updateState(null, empty)
                } catch (t: Throwable) {
                    mutex.unlock(null)
                    throw t
                }
                mutex.unlock(null)
                return done
            }
            // Case 6 builds a list on the default dispatcher from the change, the keyboard service
            // and the items, then inserts that list into the VoiceApp repository stamped with the
            // current time in milliseconds.
            6 -> {
                val entries: Any?
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        val dispatcher = DispatcherHolder.DEFAULT
                        val change = second as Change
                        val service = third as FluentKeyboardService
                        val items = fourth as ArrayList<Any?>
                        // CoroutineTask's result is expected to be a List, since it is cast so
                        // after the switch; label 1 picks it up on resume.
                        val task = CoroutineTask(change, service, items, null, 2)
                        label = 1
                        entries = CoroutineLaunchers.withContext(dispatcher, task, this)
                        if (entries == suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        ResultKt.throwOnFailure(result)
                        entries = result
                    }
                    // Label 2 is the resume after insertAll, so nothing is left to do.
                    2 -> {
                        ResultKt.throwOnFailure(result)
                        return done
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val list = entries as List<Any?>
                val repository = (first as VoiceApp).repository()
                label = 2
                // Returns Unit when insertAll completes without suspending, otherwise the marker.
                if (repository.insertAll(list, System.currentTimeMillis(), this) != suspended) {
                    return done
                }
                return suspended
            }
            // Case 7 obtains a text classifier under the holder's mutex, reusing one that is
            // present and not destroyed or else creating one with a 300 ms limit, then releases
            // the mutex and runs the block with that classifier under a 200 ms limit.
            7 -> {
                val mutex: MutexLock
                val classifier: TextClassifier?
                when (label) {
                    // Labels 0 and 1 share the body after the lock: label 0 takes the lock, and
                    // label 1 is the resume once it was granted.
                    0, 1 -> {
                        val holder: TextClassifierHolder
                        if (label == 0) {
                            ResultKt.throwOnFailure(result)
                            holder = fourth as TextClassifierHolder
                            val lock = holder.mutex
                            mutex = lock
                            first = mutex
                            third = holder
                            label = 1
                            if (lock.lock(this) == suspended) {
                                return suspended
                            }
                        } else {
                            holder = third as TextClassifierHolder
                            mutex = first as MutexLock
                            ResultKt.throwOnFailure(result)
                        }
                        try {
                            val current = holder.classifier
                            // A destroyed classifier is treated like a missing one and leads to a
                            // new BackgroundTask.
                            if (current != null && !current.isDestroyed) {
                                classifier = current
                            } else {
                                val task = BackgroundTask(holder, null, 3)
                                first = mutex
                                // The holder is dropped from its slot once the task has it; only
                                // the mutex must survive the suspension for the label 2 resume.
                                third = null
                                label = 2
                                // withTimeoutOrNull yields null when 300 ms pass, so classifier
                                // may be null from here on and the block receives null.
                                val created = CoroutineLaunchers.withTimeoutOrNull(300L, task, this)
                                if (created == suspended) {
                                    return suspended
                                }
                                classifier = created as TextClassifier?
                            }
                        } catch (t: Throwable) {
                            (mutex as JobCanceller).unlock(null)
                            throw t
                        }
                    }
                    // Resume after creation; a failure is checked inside try so the mutex is still
                    // released.
                    2 -> {
                        mutex = first as MutexLock
                        try {
                            ResultKt.throwOnFailure(result)
                            classifier = result as TextClassifier?
                        } catch (t: Throwable) {
                            (mutex as JobCanceller).unlock(null)
                            throw t
                        }
                    }
                    // Resume after the block; its result, or null on timeout, is the body's
                    // result.
                    3 -> {
                        ResultKt.throwOnFailure(result)
                        return result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                (mutex as JobCanceller).unlock(null)
                // The mutex is already released here, so the block's run of up to 200 ms does not
                // hold it; slots are cleared so nothing is kept across that suspension.
                val block = second
                val task = k0_2(classifier, block as Function2<Any?, Any?, Any?>, null)
                first = null
                third = null
                label = 3
                val outcome = CoroutineLaunchers.withTimeoutOrNull(200L, task, this)
                if (outcome != suspended) {
                    return outcome
                }
                return suspended
            }
            // Case 8 asks for a smart selection around the current span and, if the answer differs
            // and the selectable still shows the same text, replaces the subselections with one
            // range for that selectable and reports it.
            8 -> {
                val spanRef = third as w_2
                val textRef = second as w_2
                val idRef = fourth as v_2
                val selection = first as SmartSelection
                val registry = selection.selectionState
                val span: TextSpan?
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        val holder = selection.classifierHolder
                        // Without a classifier holder no suggestion is made and the body ends with
                        // Unit, since span is null.
                        if (holder == null) {
                            span = null
                        } else {
                            val text = textRef.f as CharSequence
                            val packed = (spanRef.f as TextSpan).packedValue
                            label = 1
                            val found: Any?
                            if (text.length == 0 || TextSpan.isCollapsed(packed)) {
                                found = null
                            } else {
                                val task = SelectionTask(packed, null, text, holder)
                                // The selection task is wrapped in a case 7 instance, so it runs
                                // with the holder's classifier and under its 300 ms and 200 ms
                                // limits, on the holder's dispatcher.
                                found = CoroutineLaunchers.withContext(holder.dispatcher, l0_2(holder, task, null), this)
                            }
                            if (found == suspended) {
                                return suspended
                            }
                            span = found as TextSpan?
                        }
                    }
                    1 -> {
                        ResultKt.throwOnFailure(result)
                        span = result as TextSpan?
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                if (span != null) {
                    val packed = span.packedValue
                    // A suggestion equal to the current span changes nothing.
                    if (!TextSpan.isSame(packed, spanRef.f)) {
                        val selectable = registry.selectables.get(idRef.f) as Selectable?
                        if (selectable != null && selectable.text() === textRef.f) {
                            val layout = selectable.layoutProvider.invoke() as LayoutResult?
                            if (layout != null) {
                                // The packed value keeps the start in the high 32 bits and the end
                                // in the low 32 bits, e.g. 0x0000000500000009 gives start 5 and
                                // end 9.
                                val start = (packed shr 32).toInt()
                                val startDirection = SelectionUtils.directionAt(layout, start)
                                val startId = idRef.f
                                val startAnchor = AnchorInfo(startDirection, start, startId)
                                val end = (packed and 0xffffffffL).toInt()
                                val endDirection = SelectionUtils.directionAt(layout, end)
                                val endId = idRef.f
                                val endAnchor = AnchorInfo(endDirection, end, endId)
                                val range = SelectionRange(startAnchor, endAnchor, false)
                                LongMaps.EMPTY
                                // A fresh map holding only this range replaces any earlier
                                // subselections; the key is the selectable id taken from idRef.
                                val map = LongKeyedMap()
                                map.put(endId, range)
                                registry.subselections.setValue(map)
                                selection.onSelectionChange.invoke(range)
                                // Clearing the pending request happens only after a range was
                                // applied; the early exits above leave it untouched.
                                selection.pendingRequest = null
                            }
                        }
                    }
                }
                return done
            }
            // Case 9 transcribes the audio on the default dispatcher with the language and
            // formatted model from settings, corrects the text with the prompt, the loaded profile
            // and the combined word lists, and inserts the result into the application repository.
            9 -> {
                val settings = third as Settings
                val context = (first as Transcriber).context
                val response: Any?
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        SharedLocks.LOCK
                        val audio = second as ByteArray
                        val language = settings.language
                        val model = TextHelpers.format(settings.model())
                        label = 1
                        response = CoroutineLaunchers.withContext(
                            DispatcherHolder.DEFAULT,
                            CoroutineWork(context, audio, language, model, null, 1),
                            this,
                        )
                        if (response == suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        ResultKt.throwOnFailure(result)
                        response = result
                    }
                    // Label 2 is the resume after insertAll.
                    2 -> {
                        ResultKt.throwOnFailure(result)
                        return done
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // A response that is not an OfflineResult, null included, ends the body without
                // storing anything.
                val offline = response as? OfflineResult ?: return done
                val text: String = offline.text
                val prompt = fourth as String
                val profile = ProfileProvider.INSTANCE.load(context)
                // Custom words come first, followed by the dictionary's words.
                val words = ArrayUtils.plus(settings.customWords, settings.dictionary.words())
                TextCorrector.CHANNEL
                val corrected = TextCorrector.correct(text, prompt, profile, words, false)
                val applicationContext = context.applicationContext
                // The application context must be a VoiceApp or this cast throws
                // ClassCastException.
                val repository = (applicationContext as VoiceApp).repository()
                label = 2
                if (repository.insertAll(corrected, System.currentTimeMillis(), this) != suspended) {
                    return done
                }
                return suspended
            }
            // Case 10 forwards to Transcriber.transcribe and returns its result.
            10 -> {
                val transcript: Any?
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        val transcriber = first as Transcriber
                        val text = second as String
                        val items = third as List<Any?>
                        val audio = fourth as ByteArray
                        label = 1
                        // No separate check is needed: when transcribe suspends, the marker itself
                        // is returned below and propagates the suspension.
                        transcript = Transcriber.transcribe(transcriber, text, items, audio, this)
                    }
                    1 -> {
                        ResultKt.throwOnFailure(result)
                        transcript = result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return transcript
            }
            // Case 11 animates toward the value in first using the spec held in third, and after
            // the animation finishes calls the listener held in fourth with the current value.
            11 -> {
                val animated = second as AnimatedValue
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        // A value equal to the current target returns at once, so neither the
                        // animation nor the listener runs.
                        if (first == animated.targetState.getValue()) {
                            return done
                        }
                        val value = first
                        val specState: ValueHolder<Any?> = third as StateBox<Any?>
                        AnimationDefaults.DEFAULT
                        val spec = specState.getValue() as MotionSpec
                        label = 1
                        // The spec is read from its state box at start, so a spec change during
                        // the animation does not affect this run.
                        if (AnimatedValue.animateTo(animated, value, spec, null, this, 12) == suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultKt.throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The listener is read after the animation ends, so the one stored at that moment
                // is called, and a null listener is skipped.
                val listenerState: ValueHolder<Any?> = fourth as StateBox<Any?>
                AnimationDefaults.DEFAULT
                val listener = listenerState.getValue() as ActionCallback<Any?, Any?>?
                if (listener != null) {
                    listener.invoke(animated.currentValue())
                }
                return done
            }
            // Case 12 saves an edited transcript entry and, if correction is enabled in the
            // current settings, computes corrected entries and inserts them into the repository.
            12 -> {
                val entry = third as TranscriptEntry
                val model = fourth as TranscriptViewModel
                val app = model.app
                val entries: Any?
                when (label) {
                    0, 1, 2 -> {
                        val text: String
                        val settingsResult: Any?
                        if (label == 2) {
                            text = first as String
                            ResultKt.throwOnFailure(result)
                            settingsResult = result
                        } else {
                            if (label == 0) {
                                ResultKt.throwOnFailure(result)
                                text = StringUtils.trim(second as String).toString()
                                // An edit that is empty after trimming, or equal to the entry's
                                // text, stops here without writing anything.
                                if (text.length == 0 || text == entry.text) {
                                    return done
                                }
                                val store = app.transcriptFile()
                                val id = entry.id
                                // The trimmed text is saved before each suspension (here and
                                // before label 2) because it is needed again when building the
                                // correction task.
                                first = text
                                label = 1
                                DispatcherHolder.DEFAULT
                                val updated = CoroutineLaunchers.withContext(
                                    IoDispatcher.INSTANCE,
                                    TranscriptUpdate(store, id, text, null),
                                    this,
                                )
                                // Equivalent to checking updated against the marker, since a
                                // non-suspended result is first replaced with Unit.
                                if ((if (updated != suspended) done else updated) == suspended) {
                                    return suspended
                                }
                            } else {
                                // Label 1 is the resume after the update; execution then goes on
                                // to read settings.
                                text = first as String
                                ResultKt.throwOnFailure(result)
                            }
                            val repository = app.repository()
                            first = text
                            label = 2
                            val source = (repository.database.store as PreferenceStore).dataFlow()
                            // Takes only the first value of the mapped preference flow, i.e. the
                            // settings at this moment.
                            settingsResult = FlowOps.first(MappedFlow(source, repository, 0), this)
                            if (settingsResult == suspended) {
                                return suspended
                            }
                        }
                        val settings = settingsResult as Settings
                        if (!settings.correctionEnabled) {
                            return done
                        }
                        val dispatcher = DispatcherHolder.DEFAULT
                        val task = CoroutineWork(entry, text, model, settings, null, 2)
                        // The text is no longer needed after being captured in the task, so the
                        // slot is cleared.
                        first = null
                        label = 3
                        entries = CoroutineLaunchers.withContext(dispatcher, task, this)
                        if (entries == suspended) {
                            return suspended
                        }
                    }
                    3 -> {
                        ResultKt.throwOnFailure(result)
                        entries = result
                    }
                    // Label 4 is the resume after insertAll.
                    4 -> {
                        ResultKt.throwOnFailure(result)
                        return done
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val list = entries as List<Any?>
                val repository = app.repository()
                first = null
                label = 4
                if (repository.insertAll(list, System.currentTimeMillis(), this) != suspended) {
                    return done
                }
                return suspended
            }
            // Case 13 computes a value on the IO dispatcher from the context and request and
            // writes it into the sink passed to invoke.
            13 -> {
                var sink = second as ValueSink<Any?>?
                val produced: Any?
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        DispatcherHolder.DEFAULT
                        val dispatcher = IoDispatcher.INSTANCE
                        val context = third as Context
                        val request = fourth as AppListRequest
                        val task = CoroutineTask(context, request, null, 3)
                        // The sink moves from second to first so the label 1 resume can find it;
                        // second is cleared.
                        second = null
                        first = sink
                        label = 1
                        produced = CoroutineLaunchers.withContext(dispatcher, task, this)
                        if (produced == suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        sink = first as ValueSink<Any?>?
                        ResultKt.throwOnFailure(result)
                        produced = result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // A null sink makes !! throw NullPointerException after the value was already
                // computed.
                sink!!.setValue(produced)
                return done
            }
            // Case 14 marks the node busy, runs the scroll body through the node's runner at
            // default priority, drains pending requests, and then clears busy and queued and
            // finishes the requests on every exit.
            14 -> {
                val node = second as ScrollNode
                val requests: PendingRequests = node.pendingRequests
                var cancellation: CancellationException? = null
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        // The job of the invoke scope is passed into the body with the params,
                        // node and target.
                        val job = CoroutineLaunchers.jobOf((first as CoroutineScope2).coroutineContext())
                        try {
                            node.busy = true
                            val runner = node.runner
                            val priority = MutationPriority.Default
                            val params = third as ScrollParams
                            val target = fourth as ScrollTarget
                            val body = CoroutineBody(params, node, target, job, null, 6)
                            label = 1
                            if (runner.run(priority, body, this) == suspended) {
                                return suspended
                            }
                        } catch (e: CancellationException) {
                            cancellation = e
                        } catch (t: Throwable) {
                            node.busy = false
                            requests.finish(cancellation)
                            node.queued = false
                            throw t
                        }
                    }
                    1 -> {
                        try {
                            ResultKt.throwOnFailure(result)
                        } catch (e: CancellationException) {
                            cancellation = e
                        } catch (t: Throwable) {
                            node.busy = false
                            requests.finish(cancellation)
                            node.queued = false
                            throw t
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Pending requests are drained only after the body completed without cancellation.
                if (cancellation == null) {
                    try {
                        requests.drain()
                    } catch (e: CancellationException) {
                        cancellation = e
                    } catch (t: Throwable) {
                        node.busy = false
                        requests.finish(cancellation)
                        node.queued = false
                        throw t
                    }
                }
                if (cancellation == null) {
                    node.busy = false
                    // Normal completion finishes requests with null.
                    requests.finish(null)
                    node.queued = false
                    return done
                }
                // A cancellation still releases the node before it is rethrown
                node.busy = false
                requests.finish(cancellation)
                node.queued = false
                throw cancellation
            }
            // Case 15 runs a CoroutineBody over the database, the invoked collector, the table
            // names and the query inside coroutineScope, returning Unit once it completes.
            15 -> {
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        val collector = first as Collector<Any?>
                        val database = second as WorkDatabase_Impl
                        val tables = third as Array<String>
                        val query = fourth as QueryBlock
                        val body = CoroutineBody(database, collector, tables, query, null, 9)
                        label = 1
                        if (CoroutineLaunchers.coroutineScope(body, this) == suspended) {
                            done = suspended
                        }
                    }
                    1 -> ResultKt.throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return done
            }
            // Case 16 handles one command from the start-policy flow by its ordinal: 0 collects
            // upstream into the state flow, 1 does nothing, 2 resets the state to the initial
            // value, and any other ordinal throws UnknownStateException.
            16 -> {
                val state = third as MutableStateFlow<Any?>
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        val ordinal = (first as ShareCommand).ordinal
                        if (ordinal != 0) {
                            if (ordinal != 1) {
                                if (ordinal != 2) {
                                    throw UnknownStateException()
                                }
                                val initial = fourth
                                // Without an initial value (the NO_VALUE marker) a reset is not
                                // possible and throws UnsupportedOperationException.
                                if (initial === FlowOps.NO_VALUE) {
                                    throw UnsupportedOperationException("MutableStateFlow.resetReplayCache is not supported")
                                }
                                state.emitValue(initial)
                            }
                        } else {
                            val upstream = second as FlowSource<Any?>
                            label = 1
                            // Collecting forwards every upstream value into the state flow; this
                            // body stays suspended for as long as the collection runs.
                            if (upstream.collect(state, this) == suspended) {
                                done = suspended
                            }
                        }
                    }
                    1 -> ResultKt.throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return done
            }
            else -> {
                // Case 17 starts sharing upstream into the state flow according to the policy:
                // eagerly collects at once (label 1), lazily waits on the subscription count first
                // (labels 2 and 3), and any other policy is driven by its command flow (label 4).
                val upstream = second as FlowSource<Any?>
                val state = third as MutableStateFlow<Any?>
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        val policy = first as StartPolicy
                        if (policy === StartPolicies.EAGERLY) {
                            label = 1
                            if (upstream.collect(state, this) == suspended) {
                                return suspended
                            }
                            return done
                        }
                        if (policy !== StartPolicies.LAZILY) {
                            // Duplicate commands in a row are dropped, so e.g. two consecutive
                            // equal commands produce only one case 16 run.
                            val commands = FlowOps.distinctUntilChanged(policy.command(state.subscriptionCount()))
                            val initial = fourth
                            // Template for each command; first is null here because create fills
                            // it with the command before the run.
                            val onCommand = l0_2(upstream, state, initial, null, 16)
                            label = 4
                            FlowConstants.DEFAULT
                            val body = BlockFlow(onCommand, null as Continuation<Any?>?)
                            val overflow = OverflowMode.SUSPEND
                            val context = EmptyContext.INSTANCE
                            // Each command from the flow is handled by the case 16 template; the
                            // result is buffered with 0, and a no-op collector only drives the
                            // flow.
                            var collected = FlowOps.buffer(TransformFlow(body, commands, context, -2, overflow), 0)
                                .collect(NoOpCollector.INSTANCE, this)
                            if (collected != suspended) {
                                collected = done
                            }
                            // Equivalent to checking collected against the marker, since collected
                            // was already set to Unit when it did not suspend.
                            if ((if (collected != suspended) done else collected) == suspended) {
                                return suspended
                            }
                            return done
                        }
                        val count = state.subscriptionCount()
                        // Suspends until the subscription count satisfies this predicate, then
                        // falls through to collecting with label 3.
                        val predicate = CoroutineStep(2, null, 2)
                        label = 2
                        if (FlowOps.firstMatching(count, predicate, this) == suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        ResultKt.throwOnFailure(result)
                        return done
                    }
                    2 -> ResultKt.throwOnFailure(result)
                    3, 4 -> {
                        ResultKt.throwOnFailure(result)
                        return done
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                label = 3
                // Lazy start continues here after the predicate matched; the collection then runs
                // until upstream completes.
                if (upstream.collect(state, this) != suspended) {
                    return done
                }
                return suspended
            }
        }
    }
}
