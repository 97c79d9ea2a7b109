package com.norreto.security.ecc;

/**
 * What the native library loaders ask of the running JVM.
 */
public class Platform {

    public static boolean is64Bit() {
        return System.getProperty("os.arch").contains("64");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
