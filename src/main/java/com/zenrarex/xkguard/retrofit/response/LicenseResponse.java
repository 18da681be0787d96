/*
 * Gson fills this holder from a license reply with a result, a message and an integer Expire
 * value.
 */
package com.zenrarex.xkguard.retrofit.response;

import com.google.gson.annotations.SerializedName;

public class LicenseResponse
{
    @SerializedName("Result")
    String result;                                      //서버 응답 결과

    public String getResult()
    {
        if (result == null)
            return "";
        return result;
    }

    /**
     * As a primitive int, expire reads as 0 when the Expire key is missing, so callers can't tell
     * an absent value from zero.
     */
    @SerializedName("Expire")
    int expire;                                         //사용만료일

    public int getExpire()
    {
        return expire;
    }

    @SerializedName("Message")
    String message;                                     //서버 응답 메세지

    public String getMessage()
    {
        return message;
    }
}
