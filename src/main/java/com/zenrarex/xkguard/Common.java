/*
 * Plain data holders for block reports on sites, apps, adult content and UCC items, plus
 * ETRICHECKRESULT for a check result. Every field is a public String that starts as the empty
 * string, so an unfilled entry reads as "" rather than null.
 */
package com.zenrarex.xkguard;

/**
 * struct 모음
 */

public class Common {
    // 보고서 데이터
    public static class XSiteLogData {
        public String siteLogUrl = "";
        public String siteLogTitle = "";
        public String siteLogTime = "";
    }

    // 앱 차단 보고서
    public static class XAppLogData {
        public String appLogPackage = "";
        public String appLogName = "";
        public String appLogTime = "";
    }

    // 성인 컨텐츠 차단 보고서
    public static class XMovieLogData {
        public String movieLogUrl = "";
        public String movieLogTitle = "";
        public String movieLogTime = "";
        public String movieLogCategory = "";
        public String movieLogReason = "";
    }

    public static class XUccLogData {
        public String uccLogUrl = "";
        public String uccLogTitle = "";
        public String uccLogTime = "";
    }

    public static class ETRICHECKRESULT {
        public String etriResultCode = "";
        public String etriResultMessage = "";
        public String etriCheckTime = "";
        public String etriCheckDetail = "";
    }
}
