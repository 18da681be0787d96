/*
 * Gson fills this holder from a server reply with Result and Message keys. getResult maps a
 * missing Result to an empty string; getMessage may return null.
 */
package com.zenrarex.xkguard.retrofit.response;

import com.google.gson.annotations.SerializedName;

public class SetConfigResponse
{
    @SerializedName("Result")
    String result;                                      //서버 응답 결과

    @SerializedName("Message")
    String message;                                     //서버 응답 메세지

    public String getResult()
    {
        if (result == null)
            return "";
        return result;
    }

    public String getMessage()
    {
        return message;
    }
}
