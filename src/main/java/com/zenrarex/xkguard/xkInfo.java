package com.zenrarex.xkguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zenrarex.xkguard.commonlib.AES128;

/**
 * Static in-memory cache of user settings, backed by default SharedPreferences. Getters return the
 * cached copy only. Setters update the cache, then commit to storage.
 */
public class xkInfo {
    // 차단앱설정 여부 (Default : 차단)
    private static boolean blockXApp;
    // 차단유해정보 여부 (Default : ON)
    private static boolean blockXSite;
    // 유해성인 컨텐츠 정보 (Default : 차단)
    private static boolean blockXMovie;
    // UCC 차단 여부
    private static boolean blockXUcc;
    // 서비스 ON/OFF (Default : OFF)
    private static boolean serviceStatus;
    // 삭제 허용 여부 (Default : FALSE)
    private static boolean deleteAllow;

    // 로그인 ID, Password, Token
    public static String loginId = "";
    /**
     * Holds the decrypted value. Only the stored copy goes through AES128.
     */
    private static String password = "";
    /**
     * loginId and loginToken are never read from or written to preferences by this class, so they
     * reset to empty on every process start.
     */
    public static String loginToken = "";

    // 회원정보중 나머지 정보
    private static String email = "";
    private static String product = "";
    private static String telecom = "";
    private static String cTelNum = "";
    private static String pTelNum = "";
    private static boolean admin;
    private static int carrier;

    // 약관동의 정보
    private static boolean marketing;
    /**
     * license and licenseMessage live only in memory; refreshPreferences does not touch them.
     */
    private static boolean license = true;
    private static String licenseMessage = "";

    // 수신 채널 설정 값
    private static boolean receivePush = true;
    /**
     * These true initializers last only until SetPreference runs. The stored defaults for push,
     * SMS and mail are false, so an empty store turns all three off.
     */
    private static boolean receiveSMS = true;
    private static boolean receiveEmail = true;

    /**
     * Persisted under the PREFERENCE_CURPOS key; it defaults to 0 when absent.
     */
    private static int currentId;

    // 엔진선택
    private static int engine;

    // 관리자 차단 창 설정 값 (ON/OFF)
    private static String adminBlockWindow = "";

    // 사용자 위치정보 이용 동의 설정 값
    private static boolean useLocationPermit = true;

    // 브라우저 탐지 설정 값
    private static boolean detectBrowser;

    // 초기화 상태
    private static boolean init = true;

    // 회원정보 등록 여부
    private static boolean userInfoRegist;

    /**
     * Null until SetPreference runs. Every Set method, DeletePreference and ClearLocationPermit
     * dereference it.
     */
    private static xkPreference preferences;

    /**
     * Produces the exact "ON"/"OFF" text that IsAdminBlockWindow compares against.
     */
    private static String toOnOff(boolean val) {
        return val ? "ON" : "OFF";
    }

    /**
     * Must be called before any setter; the getters return only field initializers until then.
     * Calling it again rebinds to the new context and reloads every field.
     */
    public static void SetPreference(Context context) {
        preferences = new xkPreference(context);
        refreshPreferences();
    }

    /**
     * Overwrites every persisted field with its stored value or the per-key default. loginId,
     * loginToken and the license fields are left as they were.
     */
    private static void refreshPreferences() {
        password = preferences.getPassword();
        userInfoRegist = preferences.getRegist();

        blockXApp = preferences.getBlockXApp();
        blockXMovie = preferences.getBlockXMovie();
        blockXSite = preferences.getBlockXSite();

        serviceStatus = preferences.getServiceStatus();
        deleteAllow = preferences.getDeleteAllow();
        email = preferences.getEmail();
        admin = preferences.getAdmin();
        carrier = preferences.getCarrier();
        telecom = preferences.getTelecom();
        cTelNum = preferences.getCPhoneNum();
        pTelNum = preferences.getPPhoneNum();
        marketing = preferences.getMarketingAgree();
        product = preferences.getProduct();

        receivePush = preferences.getReceivePush();
        receiveEmail = preferences.getReceiveMail();
        receiveSMS = preferences.getReceiveSms();

        currentId = preferences.getCurPos();
        engine = preferences.getEngineSel();
        detectBrowser = preferences.getDetectState();
        useLocationPermit = preferences.getUseLoc();

        blockXUcc = preferences.getCheckUcc();

        init = preferences.getInit();
        adminBlockWindow = preferences.getAdminBlockWindow();
    }

    // 관리자 차단 창 설정 On/Off
    public static boolean IsAdminBlockWindow() {
        // The comparison ignores case. An absent key yields "" and reads as off.
        return adminBlockWindow.equalsIgnoreCase("ON");
    }

    public static boolean SetAdminBlockWindow(boolean b) {
        adminBlockWindow = toOnOff(b);
        // Stored as text, not a boolean. Keep it a string so existing values still read back.
        return preferences.setAdminBlockWindow(adminBlockWindow);
    }

    // 응용프로그램 차단유무 설정
    public static boolean SetBlockXApp(boolean b) {
        // The cache changes even if the commit fails. The returned flag is the only sign that
        // storage still holds the old value. The other setters follow the same order.
        blockXApp = b;
        return preferences.setBlockXApp(blockXApp);
    }

    public static boolean IsBlockXApp() {
        return blockXApp;
    }

    // 유해 성인 컨텐츠 차단유무 설정
    public static boolean SetBlockXMovie(boolean b) {
        blockXMovie = b;
        return preferences.setBlockXMovie(blockXMovie);
    }

    public static boolean IsBlockXMovie() {
        return blockXMovie;
    }

    // 유해정보 차단유무 설정
    public static boolean SetBlockXSite(boolean b) {
        blockXSite = b;
        return preferences.setBlockXSite(blockXSite);
    }

    public static boolean IsBlockXSite() {
        return blockXSite;
    }

    // 삭제 허용 유무 설정
    public static boolean SetDeleteAllow(boolean b) {
        deleteAllow = b;
        return preferences.setDeleteAllow(deleteAllow);
    }

    public static boolean IsDeleteAllow() {
        return deleteAllow;
    }

    public static void DeletePreference() {
        // Wipes every key in the default preference file.
        preferences.DeletePreference();
        // Reloads so the cache matches the per-key defaults: blocking on, service off, init true,
        // and push/SMS/mail off.
        refreshPreferences();
    }

    // 서비스 ON/OFF
    public static boolean SetServiceStatus(boolean status) {
        serviceStatus = status;
        return preferences.setServiceStatus(serviceStatus);
    }

    // 차단 상태 정보
    public static boolean IsStartService() {
        return serviceStatus;
    }

    // 패스워드
    public static boolean SetPassword(String strPassword) {
        // The plain text is kept in memory; setPassword encrypts it before it is written.
        password = strPassword;
        return preferences.setPassword(password);
    }

    // 패스워드 (GET)
    public static String GetPassword() {
        return password;
    }

    // Email
    public static boolean SetEmail(String strEmail) {
        email = strEmail;
        return preferences.setEmail(email);
    }

    // Email (GET)
    public static String GetEmail() {
        return email;
    }

    // 관리자 여부
    public static boolean SetAdmin(boolean bAdmin) {
        admin = bAdmin;
        return preferences.setAdmin(admin);
    }

    // Admin Check
    public static boolean IsAdmin() {
        return admin;
    }

    // 통신사
    public static boolean SetCarrier(int iCarrier) {
        carrier = iCarrier;
        return preferences.setCarrier(carrier);
    }

    // 통신사
    public static int GetCarrier() {
        return carrier;
    }

    // 통신사 정보
    public static boolean SetTelecom(String strTelecom) {
        telecom = strTelecom;
        return preferences.setTelecom(telecom);
    }

    // 통신사 정보 (GET)
    public static String GetTelecom() {
        return telecom;
    }

    // 전화번호 (C)
    public static boolean SetCTelNum(String strTelNum) {
        cTelNum = strTelNum;
        return preferences.setCPhoneNum(cTelNum);
    }

    // 전화번호 (C) (GET)
    public static String GetCTelNum() {
        return cTelNum;
    }

    // 전화번호 (P)
    public static boolean SetPTelNum(String strTelNum) {
        pTelNum = strTelNum;
        return preferences.setPPhoneNum(pTelNum);
    }

    // 전화번호 (P) (GET)
    public static String GetPTelNum() {
        return pTelNum;
    }

    // 마케팅 수신 승인
    public static boolean SetMarketing(boolean b) {
        marketing = b;
        return preferences.setMarketingAgree(marketing);
    }

    // 마케팅 선택 여부 (GET)
    public static boolean Marketing() {
        return marketing;
    }

    // 제품 key 값
    public static boolean SetProduct(String str) {
        product = str;
        return preferences.setProduct(product);
    }

    public static String GetProduct() {
        return product;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    public static void SetLicense(boolean b) {
        license = b;
    }

    public static void SetLicense(boolean b, String str) {
        license = b;
        licenseMessage = str;
    }

    public static boolean IsLicense() {
        return license;
    }

    public static String GetLicenseMessage() {
        return licenseMessage;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    public static boolean IsReceivePush() {
        return receivePush;
    }

    public static boolean SetReceivePush(boolean b) {
        // The cached flag is set before the topic call, so IsReceivePush reflects the request even
        // if the commit below fails.
        receivePush = b;

        // Push 설정에 따라 FCM Subscribe 설정
        if (receivePush)
            FirebaseMessaging.getInstance().subscribeToTopic("xkguard-android");
        else
            FirebaseMessaging.getInstance().unsubscribeFromTopic("xkguard-android");

        // The return value reflects only the local commit, not the Firebase subscription.
        return preferences.setReceivePush(receivePush);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    public static boolean IsReceiveSMS() {
        return receiveSMS;
    }

    public static boolean SetReceiveSMS(boolean b) {
        receiveSMS = b;
        return preferences.setReceiveSms(receiveSMS);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    public static boolean IsReceiveEmail() {
        return receiveEmail;
    }

    public static boolean SetReceiveEmail(boolean b) {
        receiveEmail = b;
        return preferences.setReceiveMail(receiveEmail);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    public static int GetCurrentId() {
        return currentId;
    }

    public static boolean SetCurrentId(int id) {
        currentId = id;
        return preferences.setCurPos(currentId);
    }

    public static int GetEngine() {
        return engine;
    }

    public static boolean SetEngine(int i) {
        engine = i;
        return preferences.setEngineSel(engine);
    }

    public static boolean SetUseLocationPermit(boolean b) {
        useLocationPermit = b;
        return preferences.setUseLoc(useLocationPermit);
    }

    public static boolean IsUseLocationPermit() {
        return useLocationPermit;
    }

    public static boolean SetDetectBrowser(boolean b) {
        detectBrowser = b;
        return preferences.setDetectState(detectBrowser);
    }

    public static boolean IsDetectBrowser() {
        return detectBrowser;
    }

    public static boolean SetBlockXUcc(boolean b) {
        blockXUcc = b;
        return preferences.setCheckUcc(blockXUcc);
    }

    public static boolean IsBlockXUcc() {
        return blockXUcc;
    }

    public static boolean SetInit(boolean b) {
        init = b;
        return preferences.setInit(init);
    }

    public static boolean IsInit() {
        return init;
    }

    // 회원정보 등록 여부
    public static boolean SetUserInfoRegist(boolean b) {
        userInfoRegist = b;
        return preferences.setRegist(userInfoRegist);
    }

    // 회원정보 등록 여부 (GET)
    public static boolean IsUserInfoRegist() {
        return userInfoRegist;
    }

    /**
     * Clears every key in the separate WebViewChromiumPrefs file, not in the default preferences.
     * The cached useLocationPermit flag is left unchanged.
     */
    public static boolean ClearLocationPermit() {
        SharedPreferences.Editor prefs = preferences.getWebViewEditor();
        if (prefs == null)
            return false;
        // Synchronous write; returns false if the clear could not be written.
        return prefs.clear().commit();
    }

    /**
     * Thin wrapper over the default SharedPreferences. Every read and write locks on that
     * instance. Every write uses a synchronous commit and returns its success flag.
     */
    public static class xkPreference {
        public SharedPreferences sharedPreferences = null;

        /**
         * Kept only so getWebViewEditor can open the second preference file.
         */
        private Context context = null;

        public xkPreference(Context context) {
            this.context = context;
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        public void DeletePreference() {
            // Locks on the shared instance, so a clear cannot interleave with the single-key
            // writes below.
            synchronized (sharedPreferences) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.commit();
            }
        }

        private boolean setStringValue(String Key, String strVal) {
            synchronized (sharedPreferences) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(Key, strVal);
                // commit blocks until the value is written and reports failure as false.
                return editor.commit();
            }
        }

        private boolean setBooleanValue(String Key, boolean bVal) {
            synchronized (sharedPreferences) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(Key, bVal);
                return editor.commit();
            }
        }

        private boolean setIntValue(String Key, int iVal) {
            synchronized (sharedPreferences) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(Key, iVal);
                return editor.commit();
            }
        }

        private String getStringValue(String Key, String strDefVal) {
            synchronized (sharedPreferences) {
                return sharedPreferences.getString(Key, strDefVal);
            }
        }

        private boolean getBooleanValue(String Key, boolean bDefVal) {
            synchronized (sharedPreferences) {
                return sharedPreferences.getBoolean(Key, bDefVal);
            }
        }

        private int getIntValue(String Key, int iDefVal) {
            synchronized (sharedPreferences) {
                return sharedPreferences.getInt(Key, iDefVal);
            }
        }

        // 응용프로그램 차단
        private final String keyBlockXApp = "PREFERENCE_BlockXAPP";
        private boolean getBlockXApp() {
            return getBooleanValue(keyBlockXApp, true);
        }

        private boolean setBlockXApp(boolean blockXApp) {
            return setBooleanValue(keyBlockXApp, blockXApp);
        }

        // 유해성인 컨텐츠 차단
        private final String keyBlockXMovie = "PREFERENCE_BlockXMOVIE";
        private boolean getBlockXMovie() {
            return getBooleanValue(keyBlockXMovie, true);
        }

        private boolean setBlockXMovie(boolean blockXMovie) {
            return setBooleanValue(keyBlockXMovie, blockXMovie);
        }

        // 유해정보 차단
        private final String keyBlockXSite = "PREFERENCE_BlockXSITE";
        private boolean getBlockXSite() {
            return getBooleanValue(keyBlockXSite, true);
        }

        private boolean setBlockXSite(boolean blockXSite) {
            return setBooleanValue(keyBlockXSite, blockXSite);
        }

        // 서비스 ON/OFF 상태 정보
        private final String keyServiceStatus = "PREFERENCE_Service_Status";
        private boolean getServiceStatus() {
            return getBooleanValue(keyServiceStatus, false);
        }

        private boolean setServiceStatus(boolean status) {
            return setBooleanValue(keyServiceStatus, status);
        }

        private final String keyPassword = "PREFERENCE_Password";
        private boolean setPassword(String password) {
            synchronized (sharedPreferences) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Only the encrypted form is stored under this key.
                editor.putString(keyPassword, AES128.Encrypt(password));
                return editor.commit();
            }
        }

        private String getPassword() {
            synchronized (sharedPreferences) {
                // An absent key passes the empty default straight to Decrypt.
                return AES128.Decrypt(sharedPreferences.getString(keyPassword, ""));
            }
        }

        /**
         * Key text must stay exactly as written, including its spelling. Renaming it orphans
         * values already stored on devices. The same holds for every key here.
         */
        private final String keyDeleteAllow = "PREFRENCE_DeleteAllow";
        private boolean getDeleteAllow() {
            return getBooleanValue(keyDeleteAllow, false);
        }

        private boolean setDeleteAllow(boolean deleteAllow) {
            return setBooleanValue(keyDeleteAllow, deleteAllow);
        }

        private final String keyEmail = "PREFERENCE_Email";
        private boolean setEmail(String email) {
            synchronized (sharedPreferences) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(keyEmail, AES128.Encrypt(email));
                return editor.commit();
            }
        }

        private String getEmail() {
            synchronized (sharedPreferences) {
                return AES128.Decrypt(sharedPreferences.getString(keyEmail, ""));
            }
        }

        private final String keyAdmin = "PREFERENCE_Admin";
        private boolean setAdmin(boolean admin) {
            return setBooleanValue(keyAdmin, admin);
        }

        private boolean getAdmin() {
            return getBooleanValue(keyAdmin, false);
        }

        private final String keyCarrier = "PREFERENCE_Carrier";
        private int getCarrier() {
            // Absent carrier, position and engine values all read as 0.
            return getIntValue(keyCarrier, 0);
        }

        private boolean setCarrier(int iCarrier) {
            return setIntValue(keyCarrier, iCarrier);
        }

        private final String keyTelecom = "PREFERENCE_Telecom";
        private String getTelecom() {
            return getStringValue(keyTelecom, "");
        }

        private boolean setTelecom(String strTelecom) {
            return setStringValue(keyTelecom, strTelecom);
        }

        private final String keyCPhoneNum = "PREFERENCE_CPhone_Num";
        private String getCPhoneNum() {
            return getStringValue(keyCPhoneNum, "");
        }

        private boolean setCPhoneNum(String strPhoneNum) {
            return setStringValue(keyCPhoneNum, strPhoneNum);
        }

        private final String keyPPhoneNum = "PREFERENCE_PPhone_Num";
        private String getPPhoneNum() {
            return getStringValue(keyPPhoneNum, "");
        }

        private boolean setPPhoneNum(String strPhoneNum) {
            return setStringValue(keyPPhoneNum, strPhoneNum);
        }

        private final String keyMarketingAgree = "PREFERENCE_Marketing_Agree";
        private boolean getMarketingAgree() {
            return getBooleanValue(keyMarketingAgree, false);
        }

        private boolean setMarketingAgree(boolean agree) {
            return setBooleanValue(keyMarketingAgree, agree);
        }

        private final String keyProduct = "PREFERENCE_Product";
        private String getProduct() {
            return getStringValue(keyProduct, "");
        }

        private boolean setProduct(String product) {
            return setStringValue(keyProduct, product);
        }

        private final String keyReceiveSms = "PREFERENCE_Receive_SMS";
        private boolean getReceiveSms() {
            // Default false, unlike the true field initializer in xkInfo.
            return getBooleanValue(keyReceiveSms, false);
        }

        private boolean setReceiveSms(boolean receive) {
            return setBooleanValue(keyReceiveSms, receive);
        }

        private final String keyReceiveMail = "PREFERENCE_Receive_Mail";
        private boolean getReceiveMail() {
            return getBooleanValue(keyReceiveMail, false);
        }

        private boolean setReceiveMail(boolean receive) {
            return setBooleanValue(keyReceiveMail, receive);
        }

        private final String keyReceivePush = "PREFERENCE_Receive_Push";
        private boolean getReceivePush() {
            return getBooleanValue(keyReceivePush, false);
        }

        private boolean setReceivePush(boolean receive) {
            return setBooleanValue(keyReceivePush, receive);
        }

        private final String keyCurPos = "PREFERENCE_CURPOS";
        private boolean setCurPos(int curPos) {
            return setIntValue(keyCurPos, curPos);
        }

        private int getCurPos() {
            return getIntValue(keyCurPos, 0);
        }

        private final String keyEngineSel = "PREFERENCE_ENGINESEL";
        private boolean setEngineSel(int engine) {
            return setIntValue(keyEngineSel, engine);
        }

        private int getEngineSel() {
            return getIntValue(keyEngineSel, 0);
        }

        private final String keyUseLoc = "PREFERENCE_USE_LOC";
        private boolean setUseLoc(boolean b) {
            return setBooleanValue(keyUseLoc, b);
        }

        private boolean getUseLoc() {
            return getBooleanValue(keyUseLoc, true);
        }

        private final String webViewPrefsName = "WebViewChromiumPrefs";
        private SharedPreferences.Editor getWebViewEditor() {
            // Mode 0 opens the file privately. A new editor is created on every call, so each
            // clear is a separate commit.
            return context.getSharedPreferences(webViewPrefsName, 0).edit();
        }

        private final String keyDetectState = "PREFERENCE_DETECT_STATE";
        private boolean getDetectState() {
            return getBooleanValue(keyDetectState, false);
        }

        private boolean setDetectState(boolean b) {
            return setBooleanValue(keyDetectState, b);
        }

        private final String keyCheckUcc = "PREFERENCE_CHECK_UCC";
        private boolean getCheckUcc() {
            // Defaults to false, so UCC blocking starts off, unlike the app, site and movie
            // blocks.
            return getBooleanValue(keyCheckUcc, false);
        }

        private boolean setCheckUcc(boolean b) {
            return setBooleanValue(keyCheckUcc, b);
        }

        private final String keyInit = "PREFERENCE_INIT";
        private boolean getInit() {
            // Defaults to true, so a fresh or wiped store reports the initial state.
            return getBooleanValue(keyInit, true);
        }

        private boolean setInit(boolean b) {
            return setBooleanValue(keyInit, b);
        }
        /////////////////////////////////////////////////////////////////////////////////

        private final String keyRegist = "PREFERENCE_REGIST";
        private boolean getRegist() {
            return getBooleanValue(keyRegist, false);
        }

        private boolean setRegist(boolean b) {
            return setBooleanValue(keyRegist, b);
        }

        // 관리자 차단 창 설정 On/Off
        private final String keyAdminBlockWindow = "AdminBlockWindow_v4";
        /**
         * The value is stored with putString. Reading it with getBoolean would throw
         * ClassCastException on existing data.
         */
        private String getAdminBlockWindow() {
            return getStringValue(keyAdminBlockWindow, "");
        }

        private boolean setAdminBlockWindow(String val) {
            return setStringValue(keyAdminBlockWindow, val);
        }

    }

}
