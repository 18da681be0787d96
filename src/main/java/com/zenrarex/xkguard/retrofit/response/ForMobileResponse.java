/*
 * Gson fills this holder from a reply with a result, an Adult value kept as a string, and a list
 * of hash strings. Only getResult substitutes an empty string for a missing value; getAdult and
 * getHash may return null.
 */
package com.zenrarex.xkguard.retrofit.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ForMobileResponse
{
    @SerializedName("Result")
    String result;                                      //서버 응답 결과

    public String getResult()
    {
        if (result == null)
            return "";
        return result;
    }

    @SerializedName("Adult")
    String adult;

    public String getAdult()
    {
        return adult;
    }

    @SerializedName("Hash")
    List<String> hash;

    public List<String> getHash()
    {
        return hash;
    }
}
