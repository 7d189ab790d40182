package com.belrora.qahttpd;

import java.security.MessageDigest;
import java.util.HashMap;

public class HTTPdByteArrayClassLoader extends ClassLoader {
    /*
        This classloader defines classes from byte arrays. Defined classes
        are cached by the SHA-256 hash of their class data.
    */
    private MessageDigest sha256Digest;
    /**
     * Keyed by the hex SHA-256 of the class bytes, so identical bytecode is defined only once per
     * loader.
     */
    private HashMap<String, Class> definedClazzMap = new HashMap<String, Class>();

    public HTTPdByteArrayClassLoader(ClassLoader parent) {
        super(parent);

        try {
            sha256Digest = MessageDigest.getInstance("SHA-256");
        }
        catch (Throwable tr) {
            tr.printStackTrace();
            // This loader cannot work without SHA-256, so it ends the whole process.
            System.exit(1);            
        }
    }

    public Class defineClass(byte[] classData) {
        String hashStr;
        // MessageDigest is stateful and not shareable across threads, so reset and digest run
        // under its monitor.
        synchronized (sha256Digest) {
            sha256Digest.reset();
            hashStr = HTTPdUtils.bytesToHex(sha256Digest.digest(classData));
        }

        return defineClass(classData, hashStr);
    }

    /**
     * The caller-supplied hash is trusted as the cache key. Bytes that differ from those the hash
     * was computed from would be cached under the wrong key.
     */
    public Class defineClass(byte[] classData, String hashStr) {
        synchronized (definedClazzMap) {
            Class clazz = definedClazzMap.get(hashStr);
            if (clazz != null) {
                // If class has already been defined (data is the same) then
                // return already defined class
                return clazz;
            }

            // Passing a null name lets the JVM take the name from the bytecode. Defining a second
            // class with the same name but different bytes throws LinkageError, and nothing is
            // cached.
            clazz = super.defineClass(null, classData, 0, classData.length);
            
            definedClazzMap.put(hashStr, clazz);
            
            return clazz;
        }
    }

    public Class getDefinedClass(String hashStr) {
        synchronized (definedClazzMap) {
            Class clazz = definedClazzMap.get(hashStr);
            if (clazz != null) {
                return clazz;
            }
        }

        return null;
    }
}
