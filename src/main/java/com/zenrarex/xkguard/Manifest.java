/*
 * Holds only an empty nested permission type and declares no constants.
 */
package com.zenrarex.xkguard;

public final class Manifest {
    public static final class permission {
    }
}
