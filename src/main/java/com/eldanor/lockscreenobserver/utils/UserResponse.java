/*
 * Maps each rating decision to a fixed string code for storage. fromValue turns a stored code back
 * into its constant, comparing case-insensitively, and throws IllegalArgumentException when no
 * code matches.
 */
package com.eldanor.lockscreenobserver.utils;

public enum UserResponse {

    NEVER_ASKED("1"),
    USER_RATED("2"),
    USER_NEVER_WANTS_TO_RATE("3"),
    USER_WANTS_TO_RATE_LATER("4"),
    USER_CANCELED("5");


    private String value;

    private UserResponse(final String val) {
        value = val;
    }


    public String getValue() { return value; }

    public static UserResponse fromValue(final String value) {
        for (final UserResponse loopEnum : UserResponse.values()) {
            if (loopEnum.getValue().equalsIgnoreCase(value)) {
                return loopEnum;
            }
        }

        throw new IllegalArgumentException("UserResponse not set: " + value);
    }

}
