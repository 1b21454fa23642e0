package com.ixnotec.a.a.a.a.b.a;

// Static entry point that forwards to a shared implementation.
public abstract class c {
    private static c a;
    static {
        // Set once when the class loads; every call to b goes to this one instance.
        a = new com.ixnotec.a.a.a.c.e();
    }
    
    public static byte[] b(byte[] array, byte[] buffer) {
        return a.a(array, buffer);
    }
    
    protected abstract byte[] a(byte[] array, byte[] buffer);
}
