/*
 * One suspendable block class shared by three bodies, selected by phase. Phase 0 replaces the
 * Timestamped held in a MutableValue with a new one stamped startTime. Phase 1 stops a
 * Transcriber, may run one last transcription pass, and returns the trimmed text with timing stats
 * while logging a summary. Any other phase dispatches an AnimationScope owner's state at
 * startTime. invoke goes through create, which builds a fresh instance of the same phase, and runs
 * the body on that copy.
 */
package app.core.util;

import android.util.Log;

import com.pelvora.fluent.transcribe.WhisperBridge;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import animation.AnimationOwner;
import animation.AnimationScope;
import callbacks.BinaryCallback;
import continuations.Resumable;
import core.Results;
import core.UnitValue;
import coroutines.SuspendBlock;
import diagnostics.DictationDiagnostics;
import app.speech.LiveTranscriber;
import app.speech.TranscriptText;
import app.speech.Transcriber;
import app.speech.WhisperSupport;
import interaction.Timestamped;
import runtime.MutableValue;
import scopes.CoroutineScope2;
import speech.DictationStats;
import app.correction.SpeechDetector;
import strings.StringsExt;

public final class OfflineDictationLogger extends SuspendBlock implements BinaryCallback {
    /**
     * 0, 1 or any other value (2 from the short constructor) chooses the body in create, invoke
     * and runBody.
     */
    public final int phase;
    /**
     * The timestamp in phase 0, the reference point for the stop-to-text delay in phase 1, and the
     * time passed to dispatch otherwise.
     */
    public final long startTime;
    /**
     * For phases 0 and 1 it is set by the four-argument constructor; for the default phase create
     * fills it from its argument, so the AnimationScope given to invoke becomes the receiver.
     */
    public Object receiver;

    public OfflineDictationLogger(long startTime, Resumable continuation) {
        super(2, continuation);
        this.phase = 2;
        this.startTime = startTime;
    }

    @Override
    public final Resumable create(Resumable continuation, Object obj) {
        switch (this.phase) {
            case 0:
                OfflineDictationLogger offlineDictationLogger = new OfflineDictationLogger((MutableValue) this.receiver, this.startTime, continuation, 0);
                return offlineDictationLogger;
            case 1:
                OfflineDictationLogger offlineDictationLogger2 = new OfflineDictationLogger((Transcriber) this.receiver, this.startTime, continuation, 1);
                return offlineDictationLogger2;
            default:
                OfflineDictationLogger offlineDictationLogger3 = new OfflineDictationLogger(this.startTime, continuation);
                offlineDictationLogger3.receiver = obj;
                return offlineDictationLogger3;
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.phase) {
            case 0: {
                CoroutineScope2 coroutineScope2 = (CoroutineScope2) obj;
                // The body's result is dropped and Unit returned; only phase 1 hands back what
                // runBody returns.
                OfflineDictationLogger logger = (OfflineDictationLogger) create((Resumable) obj2, coroutineScope2);
                UnitValue unit = UnitValue.INSTANCE;
                logger.runBody(unit);
                return unit;
            }
            case 1:
                return ((OfflineDictationLogger) create((Resumable) obj2, (CoroutineScope2) obj)).runBody(UnitValue.INSTANCE);
            default: {
                AnimationScope animationScope = (AnimationScope) obj;
                OfflineDictationLogger logger = (OfflineDictationLogger) create((Resumable) obj2, animationScope);
                UnitValue unit = UnitValue.INSTANCE;
                logger.runBody(unit);
                return unit;
            }
        }
    }

    @Override
    public final Object runBody(Object obj) {
        switch (this.phase) {
            case 0: {
                MutableValue value = (MutableValue) this.receiver;
                // Each body first rethrows if the resumed value carries a failure.
                Results.throwIfFailure(obj);
                if (((Timestamped) value.getValue()) != null) {
                    value.setValue(null);
                }
                long startTime = this.startTime;
                value.setValue(new Timestamped(startTime));
                return UnitValue.INSTANCE;
            }
            case 1: {
                Results.throwIfFailure(obj);
                Transcriber transcriber = (Transcriber) this.receiver;
                long startTime = this.startTime;
                LiveTranscriber liveTranscriber = transcriber.engine;
                long pendingSince;
                // Marking the engine stopped and reading pendingSince under one lock gives a
                // consistent pair; a negative pendingSince skips the abort check.
                synchronized (liveTranscriber.lock) {
                    liveTranscriber.stopped = true;
                    pendingSince = liveTranscriber.pendingSince;
                }
                boolean ranFinalPass = false;
                transcriber.running = false;
                if (pendingSince >= 0L) {
                    LiveTranscriber liveTranscriber2 = transcriber.engine;
                    boolean caughtUp;
                    synchronized (liveTranscriber2.lock) {
                        // 150 ms of 16 kHz audio past the pending point
                        caughtUp = liveTranscriber2.ringBuffer.speechStart <= pendingSince + 16000 * 150L / 1000;
                    }
                    // The threshold is pendingSince + 2400 samples; e.g. with pendingSince 32000
                    // and speechStart 35000 the buffer has not caught up, so a running native
                    // decode is aborted. A zero native context leaves nothing to abort.
                    if (!caughtUp) {
                        ReentrantLock lock = WhisperSupport.lock;
                        long nativeContext = WhisperSupport.nativeContext;
                        if (nativeContext != 0L) {
                            WhisperBridge.nativeAbort(nativeContext);
                        }
                    }
                }
                Thread thread = transcriber.worker;
                if (thread != null) {
                    try {
                        // Waits at most 15 s for the worker; if it is still running after that,
                        // the method carries on anyway.
                        thread.join(15000L);
                    } catch (InterruptedException e) {
                        // An interruption leaves runBody as the original InterruptedException, not
                        // wrapped.
                        throw sneakyThrow(e);
                    }
                }
                ReentrantLock lock2 = WhisperSupport.lock;
                long nativeContext2 = WhisperSupport.nativeContext;
                if (nativeContext2 != 0L) {
                    // The abort request is cleared after the join, whether or not one was sent.
                    WhisperBridge.nativeResetAbort(nativeContext2);
                }
                LiveTranscriber liveTranscriber3 = transcriber.engine;
                boolean needsFinalPass;
                synchronized (liveTranscriber3.lock) {
                    SpeechDetector speechDetector = liveTranscriber3.ringBuffer;
                    long speechMsBetween = speechDetector.speechMsBetween(liveTranscriber3.segmenter.committedSample, speechDetector.sampleCount);
                    // A final pass runs only if at least 200 ms of speech lies between the
                    // committed sample and the end of the buffer, and speech started more than
                    // 2400 samples (150 ms) after the last emitted position; e.g. 180 ms of
                    // uncommitted speech skips it.
                    if (speechMsBetween < 200L) {
                        needsFinalPass = false;
                    } else {
                        needsFinalPass = liveTranscriber3.ringBuffer.speechStart > liveTranscriber3.lastEmitted + 150L * 16000 / 1000;
                    }
                }
                long finalPassMs;
                if (needsFinalPass) {
                    long passStartMs = ((Number) liveTranscriber3.clock.invoke()).longValue();
                    // transcribeBuffered(true) reports whether the pass ran; its elapsed time on
                    // the engine clock becomes finalPassMs.
                    ranFinalPass = liveTranscriber3.transcribeBuffered(true);
                    finalPassMs = ((Number) liveTranscriber3.clock.invoke()).longValue() - passStartMs;
                } else {
                    finalPassMs = 0L;
                }
                String text;
                long audioMs;
                synchronized (liveTranscriber3.lock) {
                    text = liveTranscriber3.segmenter.fullText();
                    // Converts samples to milliseconds at 16 kHz: 48000 samples give 3000 ms.
                    audioMs = liveTranscriber3.ringBuffer.sampleCount * 1000 / 16000;
                }
                long totalLatency = liveTranscriber3.totalLatency;
                int callCount = liveTranscriber3.callCount;
                // startTime must come from the same clock as liveTranscriber3.clock for this
                // difference to be a valid duration.
                long stopToTextMs = ((Number) liveTranscriber3.clock.invoke()).longValue() - startTime;
                DictationStats stats = new DictationStats(audioMs, totalLatency, finalPassMs, stopToTextMs, callCount, ranFinalPass);
                String trimmed = StringsExt.trimWhitespace(text).toString();
                TranscriptText transcriptText = new TranscriptText(trimmed, stats);
                Locale locale = Locale.US;
                double audioSeconds = audioMs / 1000.0d;
                // Stores a one-line summary in DictationDiagnostics.lastSummary; the real-time
                // factor shown is computed by DictationStats.
                DictationDiagnostics.lastSummary = String.format(locale, "Last offline dictation: %.1fs of audio, %.2fx real time (%d passes), text %.1fs after Stop", Arrays.copyOf(new Object[]{Double.valueOf(audioSeconds), Double.valueOf(stats.realTimeFactor()), Integer.valueOf(callCount), Double.valueOf(stopToTextMs / 1000.0d)}, 4));
                // The log line adds a slowness warning when the real-time factor exceeds 0.8, and
                // says whether the final pass ran or the last pass was reused.
                Log.i("FluentOffline", String.format(locale, "turn: audio %.1fs, decode %.1fs, rtf %.2f, passes %d, final pass %dms (%s), stop->text %dms%s", Arrays.copyOf(new Object[]{Double.valueOf(audioSeconds), Double.valueOf(totalLatency / 1000.0d), Double.valueOf(stats.realTimeFactor()), Integer.valueOf(callCount), Long.valueOf(finalPassMs), ranFinalPass ? "ran" : "reused last pass", Long.valueOf(stopToTextMs), stats.realTimeFactor() > 0.8d ? " - TOO SLOW: base cannot keep up, try -PofflineModel=tiny-q5_1" : ""}, 8)));
                return transcriptText;
            }
            default: {
                Results.throwIfFailure(obj);
                AnimationScope animationScope = (AnimationScope) this.receiver;
                long startTime = this.startTime;
                AnimationOwner owner = animationScope.owner;
                owner.dispatch(owner.state, startTime, 1);
                return UnitValue.INSTANCE;
            }
        }
    }

    /**
     * Used by create for phases 0 and 1, where the receiver must be a MutableValue or a
     * Transcriber respectively.
     */
    public OfflineDictationLogger(Object receiver, long startTime, Resumable continuation, int phase) {
        super(2, continuation);
        this.phase = phase;
        this.receiver = receiver;
        this.startTime = startTime;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
