/*
 * Declares an empty class with no fields or methods.
 */
package com.zenrarex.xkguard;

public class xkDefine {

}
