package com.lody.virtual.remote;

/**
 * Stand-in for VirtualApp's InstallResult: isSuccess tells whether the install worked, error
 * gives the reason when it did not.
 */
public class InstallResult {
    public boolean isSuccess;
    public String error;

    public InstallResult(boolean isSuccess, String error) {
        this.isSuccess = isSuccess;
        this.error = error;
    }
}
