package app.sequences;

import java.util.Iterator;
import java.util.List;

import k8.l_2;

/**
 * Static entry points that forward each call unchanged to SequenceBase or SequenceHelpers.
 */
public final class SequencesKt extends SequenceBase {
    public static Sequence asSequence(Iterator it) {
        return SequenceHelpers.asSequence(it);
    }

    public static Iterable asIterable(Sequence sequence) {
        return SequenceBase.asIterable(sequence);
    }

    public static Sequence take(Sequence sequence, int n) {
        return SequenceBase.take(sequence, n);
    }

    /**
     * mask and obj are passed through as given; no defaults are applied here.
     */
    public static String joinToString(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, l_2 transform, int mask, Object obj) {
        return SequenceBase.joinToString(sequence, separator, prefix, postfix, limit, truncated, transform, mask, obj);
    }

    public static Sequence filter(Sequence sequence, l_2 predicate) {
        return SequenceBase.filter(sequence, predicate);
    }

    public static List toList(Sequence sequence) {
        return SequenceBase.toList(sequence);
    }
}
