package com.lody.virtual.remote;

/**
 * Stand-in for the virtualization engine's install result: a tells whether the install worked,
 * d gives the reason when it did not.
 */
public class InstallResult {
    public boolean a;
    public String d;

    public InstallResult(boolean a, String d) {
        this.a = a;
        this.d = d;
    }
}
