/*
 * Decides whether a video page, a media hash, an app hash or a site URL is rated adult. It answers
 * from Realm caches where it can, and otherwise posts a JSON body to a filter server whose base
 * URL comes from the xkguard.filter.url system property. checkUcc and checkSite write the server's
 * verdict back into AdultUccCache or AdultCache so later calls skip the network, while checkMovie
 * and checkApp only query. Every request runs synchronously through Call.execute and blocks the
 * calling thread. checkSite takes the two-part array built by XUccUtil.getDividedUrl and signs its
 * request with a short-lived JWT that AuthenticationInterceptor attaches.
 */
package com.zenrarex.xkguard.retrofit;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrarex.xkguard.retrofit.response.ForMobileResponse;
import com.zenrarex.xkguard.retrofit.response.SiteFilterResponse;
import com.zenrarex.xkguard.xkInfo;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import kr.co.zenrarex.privacy.util.cache.RealmCache;
import kr.co.zenrarex.privacy.util.cache.site.AdultCache;
import kr.co.zenrarex.privacy.util.cache.ucc.AdultUccCache;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Headers;

public class XUccMan {

    /**
     * Maps the URL to a source label by substring match, where the first match wins, and returns
     * false for any other host. Two of the sources replace the URL with a value scraped from the
     * page before the lookup, so for those the cache key and the value sent to the server are that
     * resolved value. A cached type of 1 means adult and -1 means not adult. With no row the type
     * stays 0 and the server is asked; any network, parse or storage failure then yields false
     * without caching.
     */
    public static boolean checkUcc(Context context, String url) {
        String source = "";
        String siteUrl = url;
        if(siteUrl.contains("youtube.com")) {
            source = "youtube2";
        } else if(siteUrl.contains("tvcast.naver.com")) {
            source = "Naver";

            // An empty result means the page held no usable player call, so the check ends here
            // rather than looking up the raw page URL.
            String videoUrl = resolveNaverVideoUrl(siteUrl);
            if("".equals(videoUrl)) {
                return false;
            }

            siteUrl = videoUrl;
        } else if(siteUrl.contains("tvpot.daum.net")) {
            source = "Daum tvpot";

            // As above, an empty code means nothing was found in the page, and false is returned
            // without a server call.
            String videoCode = resolveDaumTvpotUrl(siteUrl);
            if("".equals(videoCode)) {
                return false;
            }

            siteUrl = videoCode;
        } else if(siteUrl.contains("dailymotion.com")) {
            source = "dailymotion";
        } else if(siteUrl.contains("vimeo.com")) {
            source = "vimeo";
        }

        if(source.equals("")) {
            return false;
        }

        int type = 0;

        // The lookup matches both source and resolved host; when no row matches, type stays 0 and
        // the server is asked.
        AdultUccCache uccCache = RealmCache.getInstance(context).getRealm().where(AdultUccCache.class).equalTo("source", source).equalTo("host", siteUrl).findFirst();
        if(uccCache != null) {
            type = uccCache.getType();
        }

        switch(type) {
            case -1:
                return false;

            case 1:
                return true;

            case 0: {
                boolean retVal = false;

                JsonObject json = new JsonObject();
                json.addProperty("Type", "UCC");

                JsonObject ucc = new JsonObject();
                ucc.addProperty("Source", source);
                ucc.addProperty("Host", siteUrl);

                json.add("UCC", ucc);

                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                String jsonData = gson.toJson(json);

                // This builds the same configuration as getRetrofit(String): Gson conversion with
                // 60-second connect and read timeouts.
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.baseUrl(System.getProperty("xkguard.filter.url", "https://filter.example"));
                builder.addConverterFactory(GsonConverterFactory.create());

                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                httpBuilder.readTimeout(60, TimeUnit.SECONDS);
                httpBuilder.connectTimeout(60, TimeUnit.SECONDS);

                builder.client(httpBuilder.build());

                XUccRequest service = builder.build().create(XUccRequest.class);
                Call<ForMobileResponse> request = service.requestForMobile(RequestBody.create(MediaType.parse("text/plain"), jsonData));

                Response<ForMobileResponse> response = null;
                // A thrown exception is handled like an unsuccessful response, which leaves retVal
                // false and writes nothing to the cache.
                try {
                    response = request.execute();
                } catch (Exception e) {
                    response = null;
                }

                if (response != null && response.isSuccessful()) {
                    ForMobileResponse forMobileResponse = response.body();
                    // Only a Result of "Success" is cached. Any other result returns false and
                    // leaves the cache untouched, so the next call asks the server again.
                    if(forMobileResponse.getResult().equals("Success")) {
                        Realm realm = RealmCache.getInstance(context).getRealm();
                        try {
                            realm.beginTransaction();
                            AdultUccCache cache = realm.createObject(AdultUccCache.class);
                            cache.setHost(siteUrl);
                            cache.setSource(source);

                            // Any Adult value other than "True" is stored as -1, so later calls
                            // for this source and host return false without contacting the server.
                            boolean adult = false;
                            if(forMobileResponse.getAdult().equals("True")) {
                                cache.setType(1);
                                adult = true;
                            } else {
                                cache.setType(-1);
                            }

                            realm.commitTransaction();
                            retVal = adult;
                        } catch(Exception e) {
                            realm.cancelTransaction();
                        }
                    }
                }

                return retVal;
            }

            default:
                return false;
        }
    }

    /**
     * Sends the given hash unchanged as a one-element Hash array with Type Movie and returns the
     * server's Adult flag. Nothing is cached. Transport errors propagate, and an unsuccessful
     * status or a Result other than "Success" becomes an IOException, so a false return only ever
     * comes from a successful not-adult answer.
     */
    public static boolean checkMovie(String md5) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("Type", "Movie");

        JsonArray array = new JsonArray();
        array.add(md5);

        json.add("Hash", array);

        Gson gson = new Gson();
        String jsonData = gson.toJson(json);

        Retrofit retrofit = getRetrofit(System.getProperty("xkguard.filter.url", "https://filter.example"));
        XUccRequest service = retrofit.create(XUccRequest.class);
        Call<ForMobileResponse> request = service.requestForMobile(RequestBody.create(MediaType.parse("text/plain"), jsonData));
        Response<ForMobileResponse> response = request.execute();
        if(response.isSuccessful()) {
            ForMobileResponse forMobileResponse = response.body();
            if(forMobileResponse.getResult().equals("Success")) {
                if(forMobileResponse.getAdult().equals("True")) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        throw new IOException("error");
    }

    /**
     * Uses the same request and result handling as checkMovie, except that Type is App. The
     * argument is MD5-hashed before sending, so the server receives the lowercase hex MD5 of the
     * given string.
     */
    public static boolean checkApp(String md5) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("Type", "App");

        JsonArray array = new JsonArray();
        array.add(XUccUtil.md5Hex(md5));

        json.add("Hash", array);

        Gson gson = new Gson();
        String jsonData = gson.toJson(json);

        Retrofit retrofit = getRetrofit(System.getProperty("xkguard.filter.url", "https://filter.example"));
        XUccRequest service = retrofit.create(XUccRequest.class);
        Call<ForMobileResponse> request = service.requestForMobile(RequestBody.create(MediaType.parse("text/plain"), jsonData));
        Response<ForMobileResponse> response = request.execute();
        if(response.isSuccessful()) {
            ForMobileResponse forMobileResponse = response.body();
            if(forMobileResponse.getResult().equals("Success")) {
                if(forMobileResponse.getAdult().equals("True")) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        throw new IOException("error");
    }

    /**
     * Returns the hash that the cache or server flagged as adult, or null when the site is judged
     * not adult or cannot be checked. Up to four MD5 keys are built from divided[0] (host),
     * divided[1] (path, possibly null or empty) and the host's resolved IP. Cached rows are tried
     * first, then the keys are posted with a signed token. Both adult and not-adult answers are
     * written back to AdultCache.
     */
    public static String checkSite(Context context, String url, String[] divided) {
        String ip = null;
        try {
            // DNS resolution happens here. Any failure, such as a malformed URL or an unknown
            // host, leaves ip null, so only the domain keys are built.
            ip = InetAddress.getByName(new URL(url).getHost()).getHostAddress();
        } catch(Exception e) {
            ip = null;
        }

        // 1. 도메인만 체크
        String hash = null;
        try {
            hash = XUccUtil.md5Hex(String.format("http://%s:80", divided[0]));
        } catch(Exception e) {
            hash = null;
        }

        // 2. 도메인 + Path 체크
        String hash2 = null;
        try {
            if(divided[1] != null && divided[1].length() > 0) {
                // The path key chains off the domain key: it is md5Hex of the 32-digit domain hex
                // followed by the path, for example hash + "/a/b".
                hash2 = XUccUtil.md5Hex(hash+divided[1]);
            } else {
                hash2 = null;
            }
        } catch(Exception e) {
            hash2 = null;
        }

        // 3. IP만 체크
        String hash3 = null;
        try {
            if(ip != null) {
                // The IP keys follow the same scheme as the domain keys, with the dotted address
                // in place of the host.
                hash3 = XUccUtil.md5Hex(String.format("http://%s:80", ip));
            }
        } catch(Exception e) {
            hash3 = null;
        }

        // 4. IP + Path 체크
        String hash4 = null;
        try {
            if(hash3 != null && divided[1] != null && divided[1].length() > 0) {
                hash4 = XUccUtil.md5Hex(hash3+divided[1]);
            } else {
                hash4 = null;
            }
        } catch(Exception e) {
            hash4 = null;
        }

        // The non-null keys are joined with or() into one query. bFirst stops or() from being
        // emitted before the first condition exists.
        RealmQuery<AdultCache> query = RealmCache.getInstance(context).getRealm().where(AdultCache.class);
        boolean bFirst = true;
        if(hash != null) {
            query.equalTo("hash", hash);
            bFirst = false;
        }

        if(hash2 != null) {
            if(bFirst) {
                bFirst = false;
            } else {
                query.or();
            }

            query.equalTo("hash", hash2);
        }

        if(hash3 != null) {
            if(bFirst) {
                bFirst = false;
            } else {
                query.or();
            }

            query.equalTo("hash", hash3);
        }

        if(hash4 != null) {
            if(!bFirst) {
                query.or();
            }

            query.equalTo("hash", hash4);
        }

        RealmResults<AdultCache> results = query.findAll();
        if(results.size() > 0) {
            int nCount = 0;
            // The first row of type 1 returns its hash at once. Rows of type -1 are only counted.
            for(AdultCache site : results) {
                if(site.getSiteType() == 1) {
                    return site.getHash();
                } else if(site.getSiteType() == -1) {
                    nCount++;
                }
            }

            // Safe only when every hash asked for has a safe verdict, so a listed path is still
            // asked for on a domain that was seen safe.
            int nAsked = (hash != null ? 1 : 0) + (hash2 != null ? 1 : 0) + (hash3 != null ? 1 : 0) + (hash4 != null ? 1 : 0);
            // For example, with domain and path keys but no IP, nAsked is 2. A -1 row for the
            // domain alone gives nCount 1, so the server is still asked about the path.
            if(nCount > 0 && nCount == nAsked) {
                return null;
            }
        }

        // The body carries the original URL plus each built key under a fixed name, and keys that
        // were not built are left out.
        JsonObject json = new JsonObject();
        json.addProperty("url", url);

        JsonObject hashs = new JsonObject();

        if(hash != null) {
            hashs.addProperty("domain", hash);
        }

        if(hash2 != null) {
            hashs.addProperty("domain_full", hash2);
        }

        if(hash3 != null) {
            hashs.addProperty("ip", hash3);
        }

        if(hash4 != null) {
            hashs.addProperty("ip_full", hash4);
        }

        json.add("hash", hashs);

        Gson gson = new Gson();
        String jsonData = gson.toJson(json);

        // the signing key is derived from the CRC32 of the request body
        byte[] jsonBytes = jsonData.getBytes();
        Checksum checksum = new CRC32();
        checksum.update(jsonBytes, 0, jsonBytes.length);

        // The unsigned CRC value is written in base 36; for example, a checksum of 12345 becomes
        // "9ix". Because the signing key depends on these exact bytes, jsonData must be sent
        // exactly as checksummed here.
        String key = Long.toString(checksum.getValue(), 36);

        Date issuedAt = new Date();
        issuedAt.setTime(System.currentTimeMillis());

        // The token expires five minutes after it is issued.
        Calendar cal = Calendar.getInstance();
        cal.setTime(issuedAt);
        cal.add(Calendar.MINUTE, 5);

        Date expirationDate = new Date(cal.getTimeInMillis());

        // The token is signed with HS256 using the base-36 key's bytes and carries an issuer,
        // issue and expiry times, and a product claim.
        String jwtToken = Jwts.builder()
                .setHeaderParam("typ", "JWT")
                .signWith(SignatureAlgorithm.HS256, key.getBytes())
                .setIssuer("xkGuard")
                .setIssuedAt(issuedAt)
                .setExpiration(expirationDate)
                .claim("product", xkInfo.GetProduct())
                .compact();

        // Only this client adds the token, as a Bearer Authorization header set by
        // AuthenticationInterceptor.
        Retrofit retrofit = getRetrofit(System.getProperty("xkguard.filter.url", "https://filter.example"), jwtToken);
        XUccRequest service = retrofit.create(XUccRequest.class);
        Call<SiteFilterResponse> request = service.requestSiteFilter(RequestBody.create(MediaType.parse("text/plain"), jsonData));

        SiteFilterResponse siteFilterResponse = null;
        // A network error, a non-2xx status or an empty body all leave siteFilterResponse null,
        // which skips caching and returns null.
        try {
            Response<SiteFilterResponse> response = request.execute();
            if(response.isSuccessful()) {
                siteFilterResponse = response.body();
            }
        } catch(Exception e) {
            siteFilterResponse = null;
        }

        if(siteFilterResponse != null) {
            if(siteFilterResponse.isAdult()) {
                String fakeHash = siteFilterResponse.getHash();
                // The returned hash is matched against the built keys to choose the url stored
                // with it: host, host plus path, IP hash, or IP hash plus path. A hash that
                // matches none of them is still returned but is not cached.
                if(hash != null && hash.equals(fakeHash)) {
                    cacheSite(context, fakeHash, divided[0], 1);
                } else if(hash2 != null && hash2.equals(fakeHash)) {
                    cacheSite(context, fakeHash, divided[0] + divided[1], 1);
                } else if(hash3 != null && hash3.equals(fakeHash)) {
                    cacheSite(context, fakeHash, hash3, 1);
                } else if(hash4 != null && hash4.equals(fakeHash)) {
                    cacheSite(context, fakeHash, hash3 + divided[1], 1);
                }

                return fakeHash;
            } else {
                // For a not-adult answer, -1 rows are written for the keys not yet stored, so that
                // later calls can take the cache shortcut above.
                Realm realm = RealmCache.getInstance(context).getRealm();
                realm.beginTransaction();
                try {
                    // Checking the count first avoids creating a second object with an existing
                    // primary key, which Realm rejects with an exception.
                    if(realm.where(AdultCache.class).equalTo("hash", hash).count() == 0) {
                        realm.createObject(AdultCache.class, hash).setUrl(divided[0]).setSiteType(-1);
                    }

                    if(realm.where(AdultCache.class).equalTo("hash", hash2).count() == 0) {
                        realm.createObject(AdultCache.class, hash2).setUrl(divided[0] + divided[1]).setSiteType(-1);
                    }

                    if(realm.where(AdultCache.class).equalTo("hash", hash3).count() == 0) {
                        realm.createObject(AdultCache.class, hash3).setUrl(hash3).setSiteType(-1);
                    }

                    if(realm.where(AdultCache.class).equalTo("hash", hash4).count() == 0) {
                        realm.createObject(AdultCache.class, hash4).setUrl(hash3 + divided[1]).setSiteType(-1);
                    }

                    realm.commitTransaction();
                } catch(Exception e) {
                    realm.cancelTransaction();
                }
            }
        }

        return null;
    }

    /**
     * Stores one AdultCache row keyed by the hash, with the given url and type. If the insert
     * fails, for example when a row with that key already exists, it rolls back and returns false.
     */
    private static boolean cacheSite(Context context, String fakeHash, String url, int type) {
        Realm realm = RealmCache.getInstance(context).getRealm();
        realm.beginTransaction();

        try {
            AdultCache adultCache = realm.createObject(AdultCache.class, fakeHash);
            adultCache.setUrl(url);
            adultCache.setSiteType(type);

            realm.commitTransaction();
        } catch(Exception e) {
            realm.cancelTransaction();
            return false;
        }

        return true;
    }

    /**
     * Downloads the page and takes the first RMCVideoPlayer( ... ); call. The first two
     * comma-separated arguments, with quotes and spaces removed, go into a video-info query URL,
     * and at least three arguments are required. For example, RMCVideoPlayer("V1", "K2", 0); gives
     * vid=V1 and inKey=K2. Any failure or missing match returns "".
     */
    private static String resolveNaverVideoUrl(String url) {
        String ret = "";
        Retrofit retrofit = getRetrofit(url);
        HtmlRequest request = retrofit.create(HtmlRequest.class);

        Call<ResponseBody> call = request.request();
        try {
            Response<ResponseBody> response = call.execute();
            if(response.isSuccessful()) {
                String body = response.body().string();

                String key = "RMCVideoPlayer(";
                int start = body.indexOf(key);
                if(start != -1) {
                    start = start + key.length();
                    int end = body.indexOf(");", start);
                    if(end != -1) {
                        String value = body.substring(start, end);
                        String[] args = value.split(",");
                        if(args.length > 2) {
                            String queryUrl = String.format("http://serviceapi.rmcnmv.naver.com/flash/videoInfo.nhn?vid=%s&ext=null&inKey=%s",
                                    args[0].replaceAll("\"", "").replaceAll(" ", ""),
                                    args[1].replaceAll("\"", "").replaceAll(" ", ""));
                            ret = queryUrl;
                        }
                    }
                }

                return ret;
            } else {
                return ret;
            }
        } catch(IOException e) {
            return ret;
        }
    }

    /**
     * Returns the text between the first tvpot.daum.net/v/ in the page and the next double quote;
     * for example, .../v/abc123" gives abc123. It returns "" on a failed request or when there is
     * no match.
     */
    private static String resolveDaumTvpotUrl(String url) {
        String ret = "";
        Retrofit retrofit = getRetrofit(url);
        HtmlRequest request = retrofit.create(HtmlRequest.class);
        Call<ResponseBody> call = request.request();
        try {
            Response<ResponseBody> response = call.execute();
            if(response.isSuccessful()) {
                String body = response.body().string();
                String key = "tvpot.daum.net/v/";
                int start = body.indexOf(key);
                if(start != -1) {
                    start = start + key.length();
                    int end = body.indexOf("\"", start);
                    if(end != -1) {
                        ret = body.substring(start, end);
                    }
                }

                return ret;
            } else {
                return ret;
            }
        } catch(IOException e) {
            return ret;
        }
    }

    /**
     * Builds a Gson-converting Retrofit with 60-second connect and read timeouts. Each call
     * creates a new OkHttp client, so no connection pool is shared between callers.
     */
    public static Retrofit getRetrofit(String url) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(url);
        builder.addConverterFactory(GsonConverterFactory.create());

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.readTimeout(60, TimeUnit.SECONDS);
        httpBuilder.connectTimeout(60, TimeUnit.SECONDS);

        builder.client(httpBuilder.build());

        return builder.build();
    }

    /**
     * Behaves like the one-argument form, but every request made through the returned instance
     * carries the given token.
     */
    public static Retrofit getRetrofit(String url, String jwtToken) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(url);
        builder.addConverterFactory(GsonConverterFactory.create());

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.readTimeout(60, TimeUnit.SECONDS);
        httpBuilder.connectTimeout(60, TimeUnit.SECONDS);
        httpBuilder.addInterceptor(new AuthenticationInterceptor(jwtToken));

        builder.client(httpBuilder.build());

        return builder.build();
    }

    /**
     * Adds Authorization: Bearer <token> to each outgoing request. header() replaces any existing
     * Authorization value instead of adding a second one.
     */
    private static class AuthenticationInterceptor
            implements Interceptor {

        private String token;

        public AuthenticationInterceptor(String token) {
            this.token = token;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            Request.Builder builder = original.newBuilder()
                    .header("Authorization", String.format("Bearer %s", token));

            Request request = builder.build();
            return chain.proceed(request);
        }
    }

    /**
     * Declares the page fetch used by the two resolvers. The base URL set on the Retrofit instance
     * selects the page.
     */
    public interface HtmlRequest {
        @Headers( { "Content-Type: text/html" } )
        Call<ResponseBody> request();
    }
}
