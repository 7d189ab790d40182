package com.belrora.qahttpd;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Defines classes from bytes. Identical bytes, matched by SHA-256, return the class defined
 * before, and each name clash opens another loader.
 */
public class HTTPdReloadableByteArrayClassLoader  {

    private ClassLoader parent;
    private MessageDigest sha256Digest;
    private ArrayList<HTTPdByteArrayClassLoader> byteArrayClassLoaderList = new ArrayList<HTTPdByteArrayClassLoader>();

    public HTTPdReloadableByteArrayClassLoader(ClassLoader parent) {

        this.parent = parent;

        try {
            sha256Digest = MessageDigest.getInstance("SHA-256");
        }
        catch(Throwable tr) {
            // This must never happen
            tr.printStackTrace();
            // Ends the whole JVM if SHA-256 is missing.
            System.exit(1);
        }

        //
        // First class loader is added to list immediately.
        //
        byteArrayClassLoaderList.add(new HTTPdByteArrayClassLoader(parent));
    }

    //
    // Looks for the class among the classes already defined by the class loaders in the list,
    // otherwise defines it in the first class loader accepting it, or in a new one.
    //
    public Class defineClass(final byte[] classData) {

        //
        // Calculate hash of class data
        //
        String hashStr;
        // MessageDigest has state, so the shared instance is locked while it is reset and used.
        synchronized(sha256Digest) {
            sha256Digest.reset();
            hashStr = HTTPdUtils.bytesToHex(sha256Digest.digest(classData));
        }

        Class clazz;

        //
        // First try to find loaded class in the all ClassLoaders
        //
        synchronized (byteArrayClassLoaderList) {

            for (HTTPdByteArrayClassLoader byteArrayClassLoader : byteArrayClassLoaderList) {
                clazz = byteArrayClassLoader.getDefinedClass(hashStr);
                if (clazz != null) {
                    return clazz;
                }
            }
        }

        //
        // Try to put class in each ClassLoader
        //
        synchronized (byteArrayClassLoaderList) {

            // A LinkageError here means this loader already holds a different class with the same
            // name, so the next loader is tried.
            for (HTTPdByteArrayClassLoader byteArrayClassLoader : byteArrayClassLoaderList) {
                try {
                    clazz = byteArrayClassLoader.defineClass(classData, hashStr);
                    return clazz;
                }
                catch (LinkageError le) {
                    // Cannot be defined in this ClassLoader. Try next ClassLoader.
                }
            }
        }

        //
        // If defineClass fails, create new ClassLoader and try pull in it
        //
        synchronized (byteArrayClassLoaderList) {

            HTTPdByteArrayClassLoader byteArrayClassLoader = new HTTPdByteArrayClassLoader(parent);
            // A new loader is only added to the list once the class has been defined in it; if
            // definition fails, the error goes up and the list stays unchanged.
            clazz = byteArrayClassLoader.defineClass(classData, hashStr);
            byteArrayClassLoaderList.add(byteArrayClassLoader);
        }

        //
        // Returns newly defined class
        //
        return clazz;
    }

    public int getClassLoadersCount()
    {
        synchronized(byteArrayClassLoaderList) {
            return byteArrayClassLoaderList.size();
        }
    }
}
