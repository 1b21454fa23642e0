/*
 * Declares methods that take e.a entries, one of them with a long delay, and a call that reports
 * back through a b_2 callback. Also declares a, a mutable holder that pairs a byte with an Object.
 */
package com.ixnotec.a.a.a.a.b.a;

public interface b {

    void a(final e.a entry, final long delay);

    void a(final Object arg, final b_2 callback, final Object transact, final Object cancel);

    boolean a(final e.a entry);

    Object[] a();

    Object b();

    void c();

    interface b_2 {
        void a(final Object arg, final Object value);
    }

    final class a {

        public byte a;
        public Object b;

        public a(final byte type, final Object value) {
            this.a = type;
            this.b = value;
        }

    }
}
