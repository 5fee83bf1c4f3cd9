package w7;

import java.util.concurrent.atomic.AtomicReference;

import p7.c_2;
import p7.d_2;
import p7.e_2;

public final class a_2<T> extends p7.b_2<T> {

    final d_2<T> a;

    public a_2(d_2<T> source) {
        this.a = source;
    }

    @Override
    protected void g(final e_2<? super T> observer) {
        // The parent is handed to the observer before the source is started, so whatever the
        // observer does with it happens before the source can call back.
        a_3<T> parent = new a_3<T>(observer);
        observer.e(parent);

        try {
            a.a(parent);
        } catch (Throwable ex) {
            r7.b_2.a(ex);
            parent.c(ex);
        }
    }

    /**
     * Each terminal path checks e() first, and after reaching downstream always ends with b(),
     * even if downstream throws.
     */
    static final class a_3<T>
      extends AtomicReference<q7.b_2> implements c_2<T>, q7.b_2 {

        final e_2<? super T> a;

        a_3(e_2<? super T> downstream) {
            this.a = downstream;
        }

        @Override
        public void a() {
            if (!e()) {
                try {
                    a.a();
                } finally {
                    b();
                }
            }
        }

        @Override
        public void b() {
            t7.b_2.a(this);
        }

        @Override
        public void c(Throwable t) {
            // When h declines the error, it goes to y7.a_2.d instead of being dropped.
            if (!h(t)) {
                y7.a_2.d(t);
            }
        }

        @Override
        public void d(T t) {
            // A null value becomes an error instead of being forwarded.
            if (t == null) {
                c(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
                return;
            }
            if (!e()) {
                a.d(t);
            }
        }

        @Override
        public boolean e() {
            return t7.b_2.c(get());
        }

        @Override
        public void f(final s7.c_2 s) {
            g(new t7.a_2(s));
        }

        public void g(q7.b_2 s) {
             t7.b_2.e(this, s);
        }

        /**
         * Returns true only when t reached downstream. A null t is replaced with a
         * NullPointerException first.
         */
        public boolean h(Throwable t) {
            if (t == null) {
                t = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
            }
            if (!e()) {
                try {
                    a.c(t);
                } finally {
                    b();
                }
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return String.format("%s{%s}", a_3.class.getSimpleName(), super.toString());
        }
    }
}
