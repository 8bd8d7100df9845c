package com.lody.virtual.client.stub;

/**
 * Stand-in for the virtualization engine's stub constants: b is the 64-bit plugin's package name,
 * taken from the host's configuration when the engine starts.
 */
public class b {
    public static String b;
}
