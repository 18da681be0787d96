/*
 * Gson fills this holder from a registration reply with a result, a message and an integer product
 * code.
 */
package com.zenrarex.xkguard.retrofit.response;

import com.google.gson.annotations.SerializedName;

public class RegisterResponse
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
     * Being a primitive, product stays 0 when the Product key is missing rather than becoming
     * null.
     */
    @SerializedName("Product")
    int product;                                        //서버에 등록된 상품 코드

    public int getProduct()
    {
        return product;
    }

    @SerializedName("Message")
    String message;                                     //서버 응답 메세지

    public String getMessage()
    {
        return message;
    }
}
