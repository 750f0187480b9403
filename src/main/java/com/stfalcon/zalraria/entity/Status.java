/*
 * Holds two flags of the session check reply, set once in the constructor and then only read,
 * since there are no setters.
 */
package com.stfalcon.zalraria.entity;

/**
 * The reply of the session check: whether the request succeeded and whether the stored session
 * is still logged in.
 */
public class Status {
    private boolean success;
    private boolean authorized;

    public Status(boolean success, boolean authorized) {
        this.success = success;
        this.authorized = authorized;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isAuthorized() {
        return authorized;
    }
}
