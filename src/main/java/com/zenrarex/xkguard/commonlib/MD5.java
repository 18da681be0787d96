package com.zenrarex.xkguard.commonlib;

import com.zenrarex.xkguard.retrofit.XUccUtil;

public class MD5 {
    /**
     * Lower-case 32-digit hex of the MD5 of s.
     */
    public static String GetMD5(String s) {
        return XUccUtil.md5Hex(s);
    }
}
