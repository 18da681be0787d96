/*
 * Gson fills this holder from a configuration reply. The reply holds a result and a message,
 * several block and browser settings, a Deletable setting, and a nested Manager object with
 * contact details and per-channel notification settings. The settings arrive as strings rather
 * than booleans. Only getResult guards against null; every other getter, including getManager,
 * returns null when its key is missing from the JSON.
 */
package com.zenrarex.xkguard.retrofit.response;

import com.google.gson.annotations.SerializedName;

public class GetConfigResponse
{
    @SerializedName("Result")
    String result;                                      //서버 응답 결과

    public String getResult()
    {
        if (result == null)
            return "";
        return result;
    }

    @SerializedName("Message")
    String message;                                     //서버 응답 메세지

    public String getMessage()
    {
        return message;
    }

    /**
     * Each setting is kept as the raw string the server sent, so callers decide how to read it;
     * the field stays null if BlockApp is absent.
     */
    @SerializedName("BlockApp")
    String blockApp;

    public String getBlockApp()
    {
        return blockApp;
    }

    @SerializedName("BlockVideo")
    String blockVideo;

    public String getBlockVideo()
    {
        return blockVideo;
    }

    @SerializedName("BlockSite")
    String blockSite;

    public String getBlockSite()
    {
        return blockSite;
    }

    @SerializedName("BlockUCC")
    String blockUCC;

    public String getBlockUCC()
    {
        return blockUCC;
    }

    @SerializedName("BlockOtherBrowser")
    String blockOtherBrowser;

    public String getBlockOtherBrowser()
    {
        return blockOtherBrowser;
    }

    @SerializedName("DefaultBrowser")
    String defaultBrowser;

    public String getDefaultBrowser()
    {
        return defaultBrowser;
    }

    @SerializedName("Deletable")
    String deletable;

    public String getDeletable()
    {
        return deletable;
    }

    /**
     * Null when the reply has no Manager object, so check it before reading any of its fields.
     */
    @SerializedName("Manager")
    Manager manager;

    public Manager getManager()
    {
        return manager;
    }

    /**
     * Holds the email and phone number plus the ByPush, ByEmail and BySMS settings, each as the
     * string the server sent or null.
     */
    public class Manager
    {
        @SerializedName("Email")
        String email;

        public String getEmail()
        {
            return email;
        }

        @SerializedName("PhoneNumber")
        String phoneNumber;

        public String getPhoneNumber()
        {
            return phoneNumber;
        }

        @SerializedName("ByPush")
        String byPush;

        public String getByPush()
        {
            return byPush;
        }

        @SerializedName("ByEmail")
        String byEmail;

        public String getByEmail()
        {
            return byEmail;
        }

        @SerializedName("BySMS")
        String bySMS;

        public String getBySMS()
        {
            return bySMS;
        }
    }
}
