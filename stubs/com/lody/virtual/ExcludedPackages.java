package com.lody.virtual;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the virtualization engine's package lists; it refuses to clone either.
 * GOOGLE_SERVICES: the Google service packages that apps use from the device. ENGINE_PACKAGES:
 * the engine's own packages (host and plugin), added when the engine starts.
 */
public class ExcludedPackages {
    public static final Set<String> GOOGLE_SERVICES = new HashSet<>(Arrays.asList(
            "com.google.android.gms", "com.google.android.gsf", "com.android.vending"));
    public static final Set<String> ENGINE_PACKAGES = new HashSet<>();
}
