/*
 * Checks that ObservableCreate's serialized emitter never lets two onNext calls overlap, even when
 * two threads emit at the same time. Each onNext raises a count of calls in progress, records the
 * highest count seen, then waits up to half a second for the other value to arrive. When delivery
 * is serialized, the second call starts only after the first returns, so the wait times out and
 * the peak stays 1. Overlapping delivery would reach 2.
 */
package w7;

import static org.junit.Assert.assertEquals;

import io.reactivex.ObservableEmitter;
import io.reactivex.observers.DefaultObserver;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ObservableCreateTest {

    @Test
    public void aSerializedEmitterHandsDownstreamOneCallAtATime() throws Exception {
        final AtomicInteger inside = new AtomicInteger();
        final AtomicInteger most = new AtomicInteger();
        final CountDownLatch bothIn = new CountDownLatch(2);
        new ObservableCreate<Integer>(emitter -> {
            final ObservableEmitter<Integer> serialized = emitter.serialize();
            Thread[] sources = new Thread[2];
            for (int i = 0; i < sources.length; i++) {
                final int value = i;
                sources[i] = new Thread(() -> serialized.onNext(value));
                sources[i].start();
            }
            for (Thread source : sources) {
                source.join();
            }
            // Runs only after both joins, so completion comes after both values.
            serialized.onComplete();
        }).subscribe(new DefaultObserver<Integer>() {
            @Override
            public void onNext(Integer value) {
                most.accumulateAndGet(inside.incrementAndGet(), Math::max);
                bothIn.countDown();
                try {
                    // the second value would come in while the first is still being handled
                    bothIn.await(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                inside.decrementAndGet();
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
        assertEquals(1, most.get());
    }
}
