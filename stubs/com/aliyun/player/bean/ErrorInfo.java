/*
 * Stand-in for the Aliyun video player SDK: an error, carrying MediaPlayer's error code.
 */
package com.aliyun.player.bean;

public class ErrorInfo {

    private final Code mCode;

    public ErrorInfo(int code) {
        mCode = new Code(code);
    }

    public Code getCode() {
        return mCode;
    }

    public static class Code {
        private final int mValue;

        Code(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
