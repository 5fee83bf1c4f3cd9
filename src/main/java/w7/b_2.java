package w7;

import java.util.concurrent.Callable;

import p7.e_2;

import t7.c_2;

public final class b_2<T> extends p7.b_2<T> {
    final Callable<? extends Throwable> a;

    public b_2(Callable<? extends Throwable> errorSupplier) {
        this.a = errorSupplier;
    }

    @Override
    public void g(e_2<? super T> observer) {
        Throwable error;
        // A null from the supplier becomes an error with this message. A throw from call() is
        // delivered as the error.
        try {
            error = u7.b_2.a(a.call(), "Callable returned null throwable. Null values are generally not allowed in 2.x operators and sources.");
        } catch (Throwable t) {
            error = t;
            r7.b_2.a(error);
        }

        c_2.a(error, observer);
    }
}
