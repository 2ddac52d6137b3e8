/*
 * Before each test, an http API server and an https server start on free loopback ports, both
 * answering through serve. The device is then enrolled, the ApiConnectors collection is seeded
 * with four connectors whose placeholders are filled in, and the main screen is opened to get its
 * WebInterface. Each test calls page.makeApiCall and compares fields of the returned ApiReturn
 * JSON. serve records token requests in tokenRequests for the first test to inspect. After each
 * test both servers are stopped.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.models.api.ApiReturn;
import com.nordevan.dcworks.models.api.Oauth2Parameters;
import com.nordevan.dcworks.standins.CloudStandIns;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * JS makeApiCall on an enrolled device against an API served by this test (http on localhost), which checks
 * each call's authentication and answers "METHOD URI BODY"; it also serves the OAuth 2 token endpoint, and stands in
 * for the proxy device over https with the stand-ins' certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCallTest {
    /**
     * Four connectors: basic, a POST whose body takes sku from the call's values; oauth1, a GET
     * whose q query defaults to "all"; oauth2, with an expired token that forces a refresh; and
     * proxied, a PUT with sku in its path, sent through the https server.
     */
    private static final String CONNECTORS = """
            [{"id":"basic","AuthType":1,"BasicAuthParams":{"Username":"ann","Password":"pw 1"},"ApiCalls":[{"id":"add",
              "Endpoint":"URL/basic/items","HttpType":1,"Body":"{\\"sku\\":\\"<$sku$>\\"}","DynamicBodyValues":[{"Key":"sku"}],"UrlParameters":[]}]},
             {"id":"oauth1","AuthType":2,"Oauth1Params":{"ConsumerKey":"ck","ConsumerSecret":"cs","AccessToken":"at","TokenSecret":"ts",
              "SignatureMethod":1},"ApiCalls":[{"id":"find","Endpoint":"URL/oauth1/items","HttpType":0,"UrlParameters":[],
              "QueryParameters":[{"Key":"q","Value":"<$q$>","Dynamic":true,"DynamicKey":"q","DefaultValue":"all"}]}]},
             {"id":"oauth2","AuthType":3,"Oauth2Params":{"AccessToken":"t1","RefreshToken":"r1","ExpiresAt":"EXPIRED",
              "TokenUrl":"URL/token","ClientId":"app"},"ApiCalls":[{"id":"list","Endpoint":"URL/oauth2/items","HttpType":0,"UrlParameters":[]}]},
             {"id":"proxied","AuthType":1,"BasicAuthParams":{"Username":"ann","Password":"pw 1"},"RunProxyDevice":true,
              "ProxyDomain":"localhost","ProxyPort":PORT,"ProxyApiKey":"pk","ApiCalls":[{"id":"put","Endpoint":"URL/basic/items/[sku]",
              "HttpType":2,"Body":"{\\"qty\\":3}","UrlParameters":[{"Key":"sku","Dynamic":true}]}]}]""";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Form bodies received at /token, with their fields sorted so that field order does not
     * matter.
     */
    private final List<String> tokenRequests = new ArrayList<>();
    private HttpServer api;
    private HttpsServer proxy;
    private WebInterface page;

    @Before
    public void openMainScreenOnEnrolledDevice() throws Exception {
        // Port 0 picks a free port, and the cached pool lets several exchanges run at once.
        api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.setExecutor(Executors.newCachedThreadPool());
        api.createContext("/", this::serve);
        api.start();
        int port = api.getAddress().getPort();
        proxy = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/standin-certs/server.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The https server presents the key pair from the PKCS12 store; no trust managers are
        // passed because it only authenticates itself.
        tls.init(keyManagers.getKeyManagers(), null, null);
        proxy.setHttpsConfigurator(new HttpsConfigurator(tls));
        proxy.createContext("/", this::serve);
        proxy.start();
        // The OAuth 2 token expired a minute ago; its seven-digit fraction is under a second
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.9999999Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        EnrolledDevice.enroll(app);
        CloudStandIns.seed("{\"cosmos\":{\"" + CloudStandIns.DB + "\":{\"collections\":{\"ApiConnectors\":"
                + CONNECTORS.replace("URL", "http://localhost:" + port).replace("PORT", "" + proxy.getAddress().getPort())
                .replace("EXPIRED", utc.format(new Date(System.currentTimeMillis() - 60000))) + "}}}}");
        page = MainScreen.open().get().webinterface;
    }

    @After
    public void stopApi() {
        api.stop(0);
        proxy.stop(0);
    }

    // Each authentication as the device itself signs the call; OAuth 2's expired token is refreshed first
    @Test
    public void callsWithBasicOauth1AndRefreshedOauth2() throws Exception {
        // The body template {"sku":"<$sku$>"} is filled from the passed JSON, so the server echoes
        // POST, the path and {"sku":"B-7"}.
        assertEquals("true false POST /basic/items {\"sku\":\"B-7\"}", result(page.makeApiCall("basic", "add", "{\"sku\":\"B-7\"}", true)));
        // "red bolt" shows up as red%20bolt in the echoed URI, so the space was sent as %20; the
        // trailing space is the empty GET body.
        assertEquals("true false GET /oauth1/items?q=red%20bolt ", result(page.makeApiCall("oauth1", "find", "{\"q\":\"red bolt\"}", true)));
        assertEquals("true false GET /oauth2/items ", result(page.makeApiCall("oauth2", "list", null, true)));
        // Exactly one token request is made: a refresh_token grant with client_id app and refresh
        // token r1. /oauth2 accepts only Bearer t2, the refreshed token.
        assertEquals(List.of("client_id=app&grant_type=refresh_token&refresh_token=r1"), tokenRequests);
        Oauth2Parameters stored = CosmosDBHelper.getApiConnector(CloudStandIns.DB, CloudStandIns.DB_KEY, "oauth2").Oauth2Params;
        // The refreshed tokens t2 and r2 were written back to the connector in the database.
        assertEquals("t2 r2", stored.AccessToken + " " + stored.RefreshToken);
    }

    // The proxy device replays the call; the MakeApiCall function makes it from the cloud; an unknown connector fails
    @Test
    public void proxyDeviceFunctionAndUnknownConnector() throws Exception {
        // The https server replays the call to the API and prefixes its answer with "proxied";
        // [sku] in the endpoint took B-7 from the call's values.
        assertEquals("true false proxied PUT /basic/items/B-7 {\"qty\":3}", result(page.makeApiCall("proxied", "put", "{\"sku\":\"B-7\"}", true)));
        // This reply is parsed here instead of through result, so that StatusCode 200 can be
        // checked as well.
        ApiReturn viaFunction = new Gson().fromJson(page.makeApiCall("basic", "add", "{\"sku\":\"C-9\"}", false), ApiReturn.class);
        assertEquals("true false 200 POST /basic/items {\"sku\":\"C-9\"}",
                viaFunction.Success + " " + viaFunction.Exception + " " + viaFunction.StatusCode + " " + viaFunction.ReturnContent);
        // An unknown connector id gives Success false, Exception true and the error text as
        // ReturnContent.
        assertEquals("false true Error retrieving api connector!", result(page.makeApiCall("missing", "add", "{}", true)));
    }

    private static String result(String json) {
        ApiReturn r = new Gson().fromJson(json, ApiReturn.class);
        return r.Success + " " + r.Exception + " " + r.ReturnContent;
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath(), auth = ex.getRequestHeaders().getFirst("Authorization");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = "denied";
        // A request that matches no route or fails its authentication keeps the 401 status and the
        // answer "denied".
        int status = 401;
        try {
            if (path.equals("/token")) {
                // The form fields are sorted before being recorded, so the assertion does not
                // depend on the order they were sent in.
                List<String> form = new ArrayList<>(List.of(body.split("&")));
                Collections.sort(form);
                tokenRequests.add(String.join("&", form));
                status = 200;
                answer = "{\"access_token\":\"t2\",\"refresh_token\":\"r2\",\"expires_in\":3600}";
            } else if (path.equals("/proxy") && "pk".equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
                JsonObject request = new Gson().fromJson(body, JsonObject.class);
                HttpURLConnection call = (HttpURLConnection) new URL(request.get("Url").getAsString()).openConnection();
                call.setRequestMethod(request.get("Method").getAsString());
                request.getAsJsonObject("Headers").entrySet().forEach(h -> call.setRequestProperty(h.getKey(), h.getValue().getAsString()));
                if (request.has("Body")) {
                    // Content-Type comes from ContentType only when a Body is present, as in the
                    // PUT of the proxied connector.
                    call.setRequestProperty("Content-Type", request.get("ContentType").getAsString());
                    call.setDoOutput(true);
                    call.getOutputStream().write(request.get("Body").getAsString().getBytes(StandardCharsets.UTF_8));
                }
                status = call.getResponseCode();
                // Error statuses read the error stream, so an upstream 401 body still comes back
                // behind the "proxied" prefix.
                answer = "proxied " + new String((status < 400 ? call.getInputStream() : call.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
            } else if (path.startsWith("/basic") ? ("Basic " + Base64.getEncoder().encodeToString("ann:pw 1".getBytes())).equals(auth)
                    : path.startsWith("/oauth1") ? oauth1Signed(ex, auth) : path.startsWith("/oauth2") && "Bearer t2".equals(auth)) {
                status = 200;
                answer = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body;
            }
        } catch (Exception e) {
            // An exception, such as a missing header, becomes the answer text and keeps the status
            // set so far.
            answer = e.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** RFC 5849 3.4: rebuilds the base string from the request and checks its HMAC-SHA256 with the shared secrets. */
    private static boolean oauth1Signed(HttpExchange ex, String header) throws Exception {
        Map<String, String> oauth = new TreeMap<>();
        // Every key="value" pair in the header is collected, and each value is URL-decoded.
        for (Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header); m.find(); ) {
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        // The signature is removed so that the base string covers only the other oauth_ values.
        String signature = oauth.remove("oauth_signature");
        List<String> params = new ArrayList<>();
        oauth.forEach((k, v) -> params.add(enc(k) + "=" + enc(v)));
        // This relies on the request having a query made of name=value pairs, as the oauth1 call
        // does.
        for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
            String[] p = kv.split("=", 2);
            params.add(enc(URLDecoder.decode(p[0], StandardCharsets.UTF_8)) + "=" + enc(URLDecoder.decode(p[1], StandardCharsets.UTF_8)));
        }
        // Pairs are sorted as joined strings, which gives name-then-value order for these names.
        Collections.sort(params);
        // The Host header supplies host and port, as in localhost plus the port, which matches the
        // base URI the device signs because a non-default port is kept.
        String base = ex.getRequestMethod() + "&" + enc("http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath())
                + "&" + enc(String.join("&", params));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("cs&ts".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The timestamp must lie within 300 seconds of now and the nonce must be longer than 8
        // characters.
        long age = System.currentTimeMillis() / 1000 - Long.parseLong(oauth.get("oauth_timestamp"));
        return header.startsWith("OAuth ") && "ck".equals(oauth.get("oauth_consumer_key")) && "at".equals(oauth.get("oauth_token"))
                && "HMAC-SHA256".equals(oauth.get("oauth_signature_method")) && Math.abs(age) < 300 && oauth.get("oauth_nonce").length() > 8
                && Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(signature);
    }

    private static String enc(String s) {
        // Turns URLEncoder's form encoding into RFC 5849 encoding: + becomes %20, * becomes %2A,
        // and %7E goes back to ~.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
