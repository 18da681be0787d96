/*
 * An empty public class that declares no constants or other members.
 */
package com.zenrarex.xk.commonlib;

public class xkConstants {
}
