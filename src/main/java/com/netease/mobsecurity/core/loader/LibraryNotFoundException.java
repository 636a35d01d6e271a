package com.netease.mobsecurity.core.loader;

/**
 * An unchecked error whose message is the name of a native library that could not be found.
 */
public class LibraryNotFoundException extends RuntimeException {
    public LibraryNotFoundException(String name) {
        super(name);
    }
}
