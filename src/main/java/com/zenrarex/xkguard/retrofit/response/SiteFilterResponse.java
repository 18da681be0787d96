/*
 * Gson fills this holder from a site lookup reply whose keys are lowercase: a hash, a source
 * string, a category list and an adult boolean.
 */
package com.zenrarex.xkguard.retrofit.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SiteFilterResponse
{
    @SerializedName("hash")
    String hash;

    public String getHash()
    {
        return hash;
    }

    /**
     * The JSON key is source, but the field and getter go by the name ctws.
     */
    @SerializedName("source")
    String ctws;

    public String getCtws()
    {
        return ctws;
    }

    @SerializedName("category")
    List<String> category;

    public List<String> getCategory()
    {
        return category;
    }

    /**
     * A missing adult key leaves this false.
     */
    @SerializedName("adult")
    boolean adult;

    public boolean isAdult()
    {
        return adult;
    }
}
