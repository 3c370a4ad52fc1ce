/*
 * Success-or-error holder: the exception constructor sets isError and keeps only the exception's
 * text, and voidResult returns one shared empty success.
 */
package com.calmebex.util;

public class Result<T> {
    private static final Result _voidResult = new Result<>();

    public  final boolean isError;
    public  T value;
    public  String error;

    public Result() {
        isError = false;
    }

    public Result(T data) {
        isError = false;
        value = data;
    }

    public Result(Exception e) {
        isError = true;
        error = e.toString();
    }

    public static Result voidResult() {
        return _voidResult;
    }
};
