/*
 * The state of a user account as the user table stores it: a number that grows as the account
 * comes into use, from 10 for a new account up to 40 (IUser.STATE_ACTIVATED) once its
 * registration is complete. The state keeps that number; isRegistered tells whether it has
 * reached 40.
 */
package com.dravanix.user.domain.user.model;

import com.dravanix.model.IUser;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public final class SecutransferUserState {

    private final int value;

    private SecutransferUserState(int value) {
        this.value = value;
    }

    public static SecutransferUserState getState(int state) {
        return new SecutransferUserState(state);
    }

    /**
     * True for 40 and above, false for every lower state.
     */
    public boolean isRegistered() {
        return value >= IUser.STATE_ACTIVATED;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
