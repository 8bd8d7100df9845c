package com.lody.virtual;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the virtualization engine's package lists; it refuses to clone either. a: the
 * Google service packages that apps use from the device. b: the engine's own packages (host and
 * plugin), added when the engine starts.
 */
public class c {
    public static final Set<String> a = new HashSet<>(Arrays.asList(
            "com.google.android.gms", "com.google.android.gsf", "com.android.vending"));
    public static final Set<String> b = new HashSet<>();
}
