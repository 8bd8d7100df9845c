package com.lody.virtual.client.stub;

/**
 * Stand-in for VirtualApp's StubManifest: PACKAGE_NAME_64BIT is the 64-bit plugin's package
 * name, taken from the host's configuration when the engine starts.
 */
public class StubManifest {
    public static String PACKAGE_NAME_64BIT;
}
