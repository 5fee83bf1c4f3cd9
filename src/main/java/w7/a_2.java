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

public final class a_2<T> extends Observable<T> {

    final ObservableOnSubscribe<T> a;

    public a_2(ObservableOnSubscribe<T> source) {
        this.a = source;
    }

    @Override
    protected void subscribeActual(final Observer<? super T> observer) {
        // The parent is handed to the observer before the source is started, so whatever the
        // observer does with it happens before the source can call back.
        a_3<T> parent = new a_3<T>(observer);
        observer.onSubscribe(parent);

        try {
            a.subscribe(parent);
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            parent.onError(ex);
        }
    }

    /**
     * Each terminal path checks e() first, and after reaching downstream always ends with b(),
     * even if downstream throws.
     */
    static final class a_3<T>
      extends AtomicReference<Disposable> implements ObservableEmitter<T>, Disposable {

        final Observer<? super T> a;

        a_3(Observer<? super T> downstream) {
            this.a = downstream;
        }

        @Override
        public void onComplete() {
            if (!isDisposed()) {
                try {
                    a.onComplete();
                } finally {
                    dispose();
                }
            }
        }

        @Override
        public void dispose() {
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
        public void onNext(T t) {
            // A null value becomes an error instead of being forwarded.
            if (t == null) {
                onError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
                return;
            }
            if (!isDisposed()) {
                a.onNext(t);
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
             DisposableHelper.set(this, s);
        }

        /**
         * Returns true only when t reached downstream. A null t is replaced with a
         * NullPointerException first.
         */
        public boolean tryOnError(Throwable t) {
            if (t == null) {
                t = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
            }
            if (!isDisposed()) {
                try {
                    a.onError(t);
                } finally {
                    dispose();
                }
                return true;
            }
            return false;
        }

        /**
         * Not wrapped: the emitter is used from the thread that subscribed.
         */
        @Override
        public ObservableEmitter<T> serialize() {
            return this;
        }

        @Override
        public String toString() {
            return String.format("%s{%s}", a_3.class.getSimpleName(), super.toString());
        }
    }
}
