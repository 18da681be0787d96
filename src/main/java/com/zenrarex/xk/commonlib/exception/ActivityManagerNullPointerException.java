package com.zenrarex.xk.commonlib.exception;

/**
 * Thrown when a system manager the check needs is not available.
 */
public class ActivityManagerNullPointerException extends Exception {
}
