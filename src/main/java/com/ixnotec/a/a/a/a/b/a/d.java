/*
 * Declares a connection interface. Two calls take a host string and a port, one also a Vector of
 * hosts, and report through d_2 and a. Two calls pass a byte array and a length and report through
 * e or f, and two take only the connection object.
 */
package com.ixnotec.a.a.a.a.b.a;

import java.util.Vector;

public interface d {
    void a(String str, int nPort, d_2 listener, a completion);

    void a(String host, int nPort, Vector vHosts, d_2 listener, a completion);

    void a(Object connection);

    c a(Object connection, b priority, byte[] data, int length, e listener, Object id);

    c a(Object connection, byte[] data, int length, f listener, Object id);

    void b(Object connection);

    interface d_2 {
        void a(c state, Object connection);
    }

    interface e {
        void a(c state, Object connection, byte[] data, int length, int size, Object id);
    }

    interface f {
        void a(c state, Object connection, int length, int size, Object id);
    }

    interface a {
        void a();
    }

    /**
     * The private constructor makes a, b and c the only instances, so callers tell them apart with
     * ==.
     */
    final class c {

        public static final c a = new c();
        public static final c b = new c();
        public static final c c = new c();

        private c() {
        }
    }

    /**
     * As with c, a and b are the only instances and are compared by identity.
     */
    final class b {

        public static final b a = new b();
        public static final b b = new b();

        private b() {
        }
    }

}
