package com.ixnotec.a.a.a.a.b.a;

import java.io.UnsupportedEncodingException;

public final class a {
    /**
     * Builds a new object on every call; nothing is cached.
     */
    public static a_2 a(Class cls) {
        return new com.ixnotec.a.a.a.c.c(cls);
    }

    public abstract static class a_2 {
        
        public abstract boolean a();
        public abstract void a(Object message);
        public abstract void a(Object message, Throwable cause);
        public abstract boolean b();
        public abstract void b(Object message);
        public abstract boolean c();
        public abstract void c(Object message);
        public abstract boolean d();
        public abstract void d(Object message);
        public abstract boolean e();
        public abstract void e(Object message);
        
        public abstract void f();

        public abstract void g();
        
        /**
         * 
         * Logs a hex-style dump of a byte array through a(Object) when a() is enabled
         * 
         */
        public final void a(byte[] buffer) {
            // The dump is only formatted when a() is true.
            if(a()) {
                a("Buffer dump:");
                String[] dumpLines = c(buffer);
                for(int i = 0; i < dumpLines.length; i++) {
                    a(dumpLines[i]);
                }
            }
        }
        
        /**
         * 
         * Creates a formatted hex-style dump of the specified byte array.
         * 
         * @param buffer the byte array
         * 
         * @return formatted hex-style dump of the byte array
         * 
         */
        private static String[] c(byte[] buffer) {
            
            // Rounds up: 20 bytes give two full lines plus one holding 4 bytes. An empty buffer
            // gives no lines, so only the header is logged.
            int numLines = buffer.length / 8;
            if((buffer.length % 8) != 0) {
                numLines++;
            }
            
            String[] dumpLines = new String[numLines];
            
            String stringRep = null;
            
            try {
                // ISO-8859-1 maps each byte to exactly one char, so charAt(bufferPos) lines up
                // with the byte index.
                stringRep = new String(buffer, "ISO-8859-1");
            }
            catch(UnsupportedEncodingException e) {
                // fall back to the platform default charset
                stringRep = new String(buffer);
            }
            
            int bufferPos = 0; // index into overall buffer
            
            // each line is 41 chars and holds up to 8 bytes: the hex digits
            // start at every 3rd char from 0, the characters themselves
            // at every 2nd char from 26
            for(int i = 0; i < numLines; i++) {
                // 41 fits the last slot: byte 7's hex sits at 21-22 and its char at 7*2+26 = 40.
                char[] lineBuffer = new char[41];
                for(int j = 0; j < lineBuffer.length; j++) {
                    lineBuffer[j] = ' ';
                }
                
                // The length check stops a short last line; its unused slots stay spaces.
                for(int j = 0; j < 8 && bufferPos < buffer.length; j++) {
                    // byte to hex
                    // 00 to FF
                    String hexChars = a(buffer[bufferPos]);
                    lineBuffer[j*3] = hexChars.charAt(0);
                    lineBuffer[(j*3) + 1] = hexChars.charAt(1);
                    // convert byte to char
                    lineBuffer[(j*2) + 26] = stringRep.charAt(bufferPos);
                    // increment for next byte
                    bufferPos++;
                }
                
                // store the finished line
                dumpLines[i] = new String(lineBuffer);
            }
            return dumpLines;
        }

        /**
         * Reads exactly 16 bytes. A shorter array throws ArrayIndexOutOfBoundsException, extra
         * bytes are ignored, and null gives "". Dashes after bytes 3, 5, 7 and 9 give hex groups
         * of 8-4-4-4-12, in lower case.
         */
        public static String b(byte[] uuid) {
            String uuidStr = "";
            if (uuid != null) {
                StringBuffer tmpStr = new StringBuffer();
                for (int i=0; i<16; i++) {
                    tmpStr.append(a(uuid[i]));
                    if (i == 3 || i == 5 || i == 7 || i == 9) {
                        tmpStr.append("-");
                    }
                }
                uuidStr = tmpStr.toString().toLowerCase();
            }
            return uuidStr;
        }
        
        private static String[] a = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"
        };
        
        /**
         * The & 0x0F after the shift clears sign-extended bits. For 0xAB the high index is 10 and
         * the low is 11, giving "AB". The result is always two upper-case chars.
         */
        private static String a(byte b) {
            return a[(byte) ((byte) ((byte) (b & 0xF0) >>> 4) & 0x0F)] + a[(byte) (b & 0x0F)];
        }
    }
}
