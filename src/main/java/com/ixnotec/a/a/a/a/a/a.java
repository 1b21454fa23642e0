/*
 * Defines a_2, a closed set of 31 constants of type c, each built from a short number and a flag
 * through the private constructor. Only the eight constants flagged true (x, y, z and A to E) pass
 * their number on to c. The 23 others all reach c's constructor with 0, whatever number they were
 * declared with.
 */
package com.ixnotec.a.a.a.a.a;

import com.ixnotec.a.a.a.a.d.c;

public final class a {

    public static final class a_2 extends c {
        /**
         * For example, a is declared with 80 but reaches c with 0, so c gets the same argument 0
         * from every constant from a through w.
         */
        public static final a_2 a = new a_2((short) 80, false);
        public static final a_2 b = new a_2((short) 81, false);
        public static final a_2 c = new a_2((short) 82, false);
        public static final a_2 d = new a_2((short) 83, false);
        public static final a_2 e = new a_2((short) 84, false);
        public static final a_2 f = new a_2((short) 85, false);
        public static final a_2 g = new a_2((short) 86, false);
        public static final a_2 h = new a_2((short) 87, false);
        public static final a_2 i = new a_2((short) 8, false);
        public static final a_2 j = new a_2((short) 608, false);

        public static final a_2 k = new a_2((short) 128, false);
        public static final a_2 l = new a_2((short) 129, false);
        public static final a_2 m = new a_2((short) 130, false);
        public static final a_2 n = new a_2((short) 131, false);
        public static final a_2 o = new a_2((short) 132, false);
        public static final a_2 p = new a_2((short) 133, false);
        public static final a_2 q = new a_2((short) 134, false);
        public static final a_2 r = new a_2((short) 135, false);
        public static final a_2 s = new a_2((short) 98, false);
        public static final a_2 t = new a_2((short) 99, false);

        public static final a_2 u = new a_2((short) 112, false);
        public static final a_2 v = new a_2((short) 144, false);
        public static final a_2 w = new a_2((short) 145, false);

        /**
         * With the flag true the number survives: x reaches c with 262, y with 278 and z with 360.
         */
        public static final a_2 x = new a_2((short) 262, true);
        public static final a_2 y = new a_2((short) 278, true);
        public static final a_2 z = new a_2((short) 360, true);

        public static final a_2 A = new a_2((short) 2, true);
        public static final a_2 B = new a_2((short) 4, true);
        public static final a_2 C = new a_2((short) 5, true);
        public static final a_2 D = new a_2((short) 6, true);
        public static final a_2 E = new a_2((short) 7, true);

        // only codes created with the flag set keep their value; the rest pass 0
        private a_2(short code, boolean recoverable) {
            // The choice sits inside the super call because the call to super must be a
            // constructor's first statement.
            super(recoverable ? code : (short) 0);
        }
    }
}
