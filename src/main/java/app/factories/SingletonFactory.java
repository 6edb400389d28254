/*
 * Parameterless callback whose invoke result is chosen by kind. Depending on kind it throws, makes
 * a fresh value (a UUID string, a zeroed LongValue, a random int or an empty map wrapper), creates
 * observable state with a fixed starting value, clears the session, returns or builds serializers
 * and descriptors, or builds a Path. Several kinds return null. Each call rebuilds any value it
 * creates, so callers share nothing between calls except the serializer descriptors returned as
 * stored fields.
 */
package app.factories;

import android.graphics.Path;

import activity.BackDispatcherOwnerLocal;
import activity.ResultRegistryOwnerLocal;

import app.auth.SessionManager;

import collections.KeyCodeMapper;

import com.pelvora.fluent.MainActivity;
import com.pelvora.fluent.core.LearnedState;
import com.pelvora.fluent.core.LearnedWord;
import com.pelvora.fluent.core.ReplacementRule;

import compose.DynamicLocal;
import compose.StateFactory;
import compose.StaticLocal;

import drawing.TranscriptStore;

import foundation.FoundationLocal;

import functions.Callback;

import java.util.LinkedHashMap;
import java.util.UUID;

import json.JsonArraySerializer;
import json.JsonLiteralSerializer;
import json.JsonNullSerializer;
import json.JsonObjectSerializer;
import json.JsonPrimitiveSerializer;

import kotlinx.serialization.descriptors.SerialDescriptor;

import owners.OwnerLocal;
import owners.StateOwnerLocal;

import random.RandomDefaults;
import app.random.RandomSource;

import saveable.MapWrapper;
import saveable.SaveableRegistryLocal;

import serialdescriptors.BuiltSerialDescriptor;
import serialdescriptors.EmojiClickListener;
import serialdescriptors.SerialDescriptorBuilder;

import serializers.CollectionSerializer;
import serializers.KeySerializer;
import serializers.ListSerializer;
import serializers.SingletonSerializer;
import serializers.ValueSerializer;

import stdlib.Unit;

import text.CharUtilsKt;

import theme.ThemeLocal;

import ui.InputMode;
import app.fluent.ui.MainActivityCompanion;

import values.LongValue;

/**
 * Callback whose result is selected by {@link #kind}.
 */
public final class SingletonFactory implements Callback {

    /**
     * Fixed at construction: 0 to 28 select a case, and any other value reaches the default Path
     * branch.
     */
    public final int kind;

    public SingletonFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {

            // For kind 0, invoke never returns normally; it throws every time.
            case 0:
                throw new IllegalStateException(
                    "CompositionLocal LocalSavedStateRegistryOwner not present");

            case 1:
                // A new random UUID string on every call.
                return UUID.randomUUID().toString();

            case 2: {
                DynamicLocal local = ResultRegistryOwnerLocal.local;
                return null;
            }

            case 3: {
                DynamicLocal local = BackDispatcherOwnerLocal.local;
                return null;
            }

            case 4: {
                StaticLocal local = FoundationLocal.local;
                return null;
            }

            // Kinds 5 and 6 each give a new LongValue holding zero on each call, never a shared
            // instance.
            case 5:
                return new LongValue(0L);

            case 6:
                return new LongValue(0L);

            case 7: {
                RandomSource source = RandomDefaults.source;
                // nextInt(2147418112) gives 0 to 2147418111, and adding 65536 shifts this to 65536
                // to 2147483647. The sum cannot overflow and is never below 65536.
                return source.getRandom().nextInt(2147418112) + 65536;
            }

            case 8: {
                // A new empty LinkedHashMap each call, so the wrapper keeps insertion order.
                return new MapWrapper(new LinkedHashMap<>());
            }

            case 9: {
                StaticLocal local = SaveableRegistryLocal.local;
                return null;
            }

            case 10: {
                StaticLocal local = OwnerLocal.local;
                return null;
            }

            case 11: {
                StaticLocal local = StateOwnerLocal.local;
                return null;
            }

            case 12: {
                MainActivityCompanion companion = MainActivity.Companion;
                // Kinds 12 to 16 and 18 each create new state: DICTATE input mode here, and null
                // or false for the others.
                return StateFactory.stateOf(InputMode.DICTATE);
            }

            case 13: {
                MainActivityCompanion companion = MainActivity.Companion;
                return StateFactory.stateOf(null);
            }

            case 14: {
                MainActivityCompanion companion = MainActivity.Companion;
                return StateFactory.stateOf(Boolean.FALSE);
            }

            case 15: {
                MainActivityCompanion companion = MainActivity.Companion;
                return StateFactory.stateOf(null);
            }

            case 16: {
                MainActivityCompanion companion = MainActivity.Companion;
                return StateFactory.stateOf(Boolean.FALSE);
            }

            case 17: {
                MainActivityCompanion companion = MainActivity.Companion;
                SessionManager instance = SessionManager.instance;
                // Kind 17 runs only for its side effect of clearing the SessionManager session,
                // then returns Unit.
                SessionManager.clearSession();
                return Unit.INSTANCE;
            }

            case 18: {
                MainActivityCompanion companion = MainActivity.Companion;
                return StateFactory.stateOf(null);
            }

            case 19: {
                // Builds the serial descriptor named "kotlin.Unit".
                EmojiClickListener structureKind = EmojiClickListener.OBJECT;
                SerialDescriptor[] descriptors = new SerialDescriptor[0];
                // Rejects a blank serial name, then the CLASS kind. With the literal name and
                // OBJECT kind, neither check throws.
                if (CharUtilsKt.isBlank("kotlin.Unit")) {
                    throw new IllegalArgumentException("Blank serial names are prohibited");
                }
                if (structureKind.equals(EmojiClickListener.CLASS)) {
                    throw new IllegalArgumentException(
                        "For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead");
                }
                SerialDescriptorBuilder builder = new SerialDescriptorBuilder("kotlin.Unit");
                // The element count is read from the builder right after creating it, with no
                // elements added, and the empty descriptor array becomes the type-parameter list.
                return new BuiltSerialDescriptor("kotlin.Unit", structureKind, builder.elementNames.size(),
                    KeyCodeMapper.asList(descriptors), builder);
            }

            case 20:
                // Kinds 20 to 24 return the stored descriptor field of each JSON element
                // serializer, not a new descriptor.
                return JsonPrimitiveSerializer.descriptor;

            case 21:
                return JsonNullSerializer.descriptor;

            case 22:
                return JsonLiteralSerializer.descriptor;

            case 23:
                return JsonObjectSerializer.descriptor;

            case 24:
                return JsonArraySerializer.descriptor;

            case 25: {
                DynamicLocal local = ThemeLocal.local;
                return null;
            }

            case 26: {
                LearnedState.Companion companion = LearnedState.Companion;
                // Kinds 26 and 27 wrap the learned-word and replacement-rule serializers in a new
                // ListSerializer on each call.
                return new ListSerializer(LearnedWord.$serializer.INSTANCE);
            }

            case 27: {
                LearnedState.Companion companion = LearnedState.Companion;
                return new ListSerializer(ReplacementRule.$serializer.INSTANCE);
            }

            case 28: {
                LearnedState.Companion companion = LearnedState.Companion;
                KeySerializer keySerializer = KeySerializer.instance;
                // Builds a new CollectionSerializer around the shared ValueSerializer instance.
                return new CollectionSerializer(ValueSerializer.instance);
            }

            default: {
                // Any kind outside 0 to 28 parses two path-data strings and adds the second onto
                // the first, so each call returns a new mutable Path.
                Path path = TranscriptStore.parsePath(
                    "M35,82 L35,44 C35,29.64 46.64,18 61,18 L65,18 L59,33 L61,33 C54.92,33 50,37.92 50,44 L50,82 Z M23,47 L61,47 L61,59 L23,59 Z");
                path.addPath(TranscriptStore.parsePath(
                    "M68,18 L77,18 L77,33 L62,33 Z"));
                return path;
            }
        }
    }

    /**
     * Always sets kind 19, so invoke builds the descriptor for kotlin.Unit; the serializer
     * argument is not kept.
     */
    public SingletonFactory(SingletonSerializer serializer) {
        this.kind = 19;
    }
}
