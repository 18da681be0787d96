/*
 * Static checks of the device's Android API level. Each one reads Build.VERSION.SDK_INT through
 * GetCurOSVerCode. The named-release methods test whether the level falls inside that release's
 * inclusive range of version codes, and the IsOS_ methods compare it with any level the caller
 * passes. Nothing is cached, so each call reads the current value again.
 */
package com.zenrarex.xk.commonlib;

import android.os.Build;

public class xkVerCheck {
    
    
    
 // 현재 단말 API 버전 값
    public static int GetCurOSVerCode() {
        return android.os.Build.VERSION.SDK_INT;
    }
 // 현재 단말 버전 명
    public static String GetCurOSVerName() {
        // The user-facing release string; compare versions with GetCurOSVerCode instead of parsing
        // this.
        return android.os.Build.VERSION.RELEASE;
    }
    
    // 현재 단말에 설치된 운영체제 버전 값 관련해서 체크하는 메소드  
    public static boolean IsLollipop() {    
        if(GetCurOSVerCode()== Build.VERSION_CODES.LOLLIPOP)
               return true;
        return false;
    }
    
    public static boolean IsKitkat() {    
        // Both ends are inclusive: KITKAT is 19 and KITKAT_WATCH is 20, so the result is true on
        // levels 19 and 20 only.
        if(GetCurOSVerCode()>= Build.VERSION_CODES.KITKAT &&  GetCurOSVerCode()<= Build.VERSION_CODES.KITKAT_WATCH)
               return true;
        return false;
    }
    
    public static boolean IsJellyBean() {    
        // True on levels 16 through 18, from JELLY_BEAN to JELLY_BEAN_MR2.
        if(GetCurOSVerCode()>= Build.VERSION_CODES.JELLY_BEAN &&  GetCurOSVerCode()<= Build.VERSION_CODES.JELLY_BEAN_MR2)
               return true;
        return false;
    }
    
    public static boolean IsIceCreamSandwich() {    
        if(GetCurOSVerCode()>= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&  GetCurOSVerCode()<= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
               return true;
        return false;
    }
    
    public static boolean IsHoneycomb() {    
        if(GetCurOSVerCode()>= Build.VERSION_CODES.HONEYCOMB &&  GetCurOSVerCode()<= Build.VERSION_CODES.HONEYCOMB_MR2)
               return true;
        return false;
    }
    
    public static boolean IsGingerbread() {    
        if(GetCurOSVerCode()>= Build.VERSION_CODES.GINGERBREAD &&  GetCurOSVerCode()<= Build.VERSION_CODES.GINGERBREAD_MR1)
               return true;
        return false;
    }
    
    public static boolean IsOS_Equals(int cmp)
    {
        return (GetCurOSVerCode() == cmp);
    }
    
    /**
     * Strict comparison: on API 21, IsOS_High(21) is false, while IsOS_EqualHigh(21) is true.
     */
    public static boolean IsOS_High(int cmp)
    {
        return (GetCurOSVerCode() > cmp);
    }
    
    public static boolean IsOS_Low(int cmp)
    {
        // Strict comparison: on API 21, IsOS_Low(21) is false, while IsOS_EqualLow(21) is true.
        return (GetCurOSVerCode() < cmp);
    }
    
    public static boolean IsOS_EqualHigh(int cmp)
    {
        return (GetCurOSVerCode() >= cmp);
    }
    
    public static boolean IsOS_EqualLow(int cmp)
    {
        return (GetCurOSVerCode() <= cmp);
    }
}
