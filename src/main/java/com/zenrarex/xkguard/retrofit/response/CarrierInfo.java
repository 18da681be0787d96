/*
 * Gson fills this holder from a server reply that carries a result, a message and a list of
 * carrier entries, each with a code and a name. getResult turns a missing Result into an empty
 * string, but the other getters return null when their key is absent.
 */
package com.zenrarex.xkguard.retrofit.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CarrierInfo
{
    @SerializedName("Result")
    String result;                                      //서버 응답 결과


    public String getResult()
    {
        if (result == null)
            return "";
        return result;
    }

    @SerializedName("Carrier")
    List<Carrier> carriers;

    public List<Carrier> getCarriers()
    {
        return carriers;
    }

    public class Carrier
    {
        @SerializedName("Carrier")
        String carrier;

        public String getCarrier()
        {
            return carrier;
        }

        @SerializedName("Name")
        String name;

        public String getName()
        {
            return name;
        }
    }

    @SerializedName("Message")
    String message;                                     //서버 응답 메세지

    public String getMessage()
    {
        return message;
    }
}
