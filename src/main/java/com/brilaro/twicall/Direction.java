/*
 * Pairs each call direction with an int code; getFromCode maps a code back and returns null for
 * any code other than 0 or 1.
 */
package com.brilaro.twicall;

public enum  Direction {

    Inbound(0),
    Outbound(1);

    private int code;
    Direction(int code) {
        this.code = code;
    }

    public static Direction getFromCode(int i) {
        for(Direction val : values()) {
            if(val.getCode() == i) {
                return val;
            }
        }
        return null;

    }

    public int getCode() {
        return code;
    }
}
