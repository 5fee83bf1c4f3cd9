/*
 * Builds an Observable from an ObservableOnSubscribe callback. On each subscription a
 * CreateEmitter wrapping the observer is handed first to the observer through onSubscribe and then
 * to the source, which pushes items and a terminal event through it. The emitter also holds one
 * resource set by setDisposable or setCancellable. Disposing the emitter, from either side,
 * releases that resource and silences further signals.
 */
package w7;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Cancellable;
import io.reactivex.internal.disposables.CancellableDisposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;

public final class ObservableCreate<T> extends Observable<T> {

    final ObservableOnSubscribe<T> source;

    public ObservableCreate(ObservableOnSubscribe<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(final Observer<? super T> observer) {
        CreateEmitter<T> parent = new CreateEmitter<T>(observer);
        // onSubscribe runs before the source so that downstream can dispose before any item is
        // emitted.
        observer.onSubscribe(parent);

        try {
            source.subscribe(parent);
        } catch (Throwable ex) {
            // Fatal errors such as VirtualMachineError are rethrown; others become an onError,
            // which goes to RxJavaPlugins if the emitter has already terminated.
            Exceptions.throwIfFatal(ex);
            parent.onError(ex);
        }
    }

    /**
     * Each terminal path checks isDisposed() first, and after reaching downstream always ends
     * with dispose(), even if downstream throws.
     */
    static final class CreateEmitter<T>
      extends AtomicReference<Disposable> implements ObservableEmitter<T>, Disposable {

        final Observer<? super T> observer;

        CreateEmitter(Observer<? super T> observer) {
            this.observer = observer;
        }

        @Override
        public synchronized void onComplete() {
            if (!isDisposed()) {
                try {
                    observer.onComplete();
                } finally {
                    dispose();
                }
            }
        }

        @Override
        public void dispose() {
            // Swaps the held resource for the shared disposed marker and disposes what was held,
            // so later isDisposed calls return true.
            DisposableHelper.dispose(this);
        }

        @Override
        public void onError(Throwable t) {
            // When tryOnError declines the error, it goes to RxJavaPlugins.onError instead of being dropped.
            if (!tryOnError(t)) {
                RxJavaPlugins.onError(t);
            }
        }

        @Override
        public synchronized void onNext(T t) {
            // A null item is turned into a NullPointerException error, which ends the sequence.
            if (t == null) {
                onError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
                return;
            }
            if (!isDisposed()) {
                observer.onNext(t);
            }
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void setCancellable(final Cancellable s) {
            setDisposable(new CancellableDisposable(s));
        }

        public void setDisposable(Disposable s) {
             // DisposableHelper.set disposes any resource already held when it replaces it, and
             // disposes the new one at once if the emitter is already disposed.
             DisposableHelper.set(this, s);
        }

        public synchronized boolean tryOnError(Throwable t) {
            if (t == null) {
                // A null error is replaced so that downstream always gets a non-null Throwable.
                t = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
            }
            if (!isDisposed()) {
                try {
                    observer.onError(t);
                } finally {
                    dispose();
                }
                // true means this call delivered the error; false means the emitter was already
                // disposed or terminated and the error went nowhere downstream.
                return true;
            }
            return false;
        }

        /**
         * Not wrapped: onNext, onComplete and tryOnError (which onError goes through) already hold
         * the emitter's lock.
         */
        @Override
        public ObservableEmitter<T> serialize() {
            return this;
        }

        @Override
        public String toString() {
            return String.format("%s{%s}", CreateEmitter.class.getSimpleName(), super.toString());
        }
    }
}
