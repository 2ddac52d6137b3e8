/*
 * Builds an OAuth 1.0a Authorization header. The public overload makes a random hex nonce and the
 * current Unix time in seconds. The package-private overload takes both as arguments, which makes
 * its output repeatable. It puts the oauth_ values in a sorted map, signs the base string from
 * signatureBaseString with sign, then writes every entry, the signature included, into the header.
 */
package com.nordevan.dcworks.models.api;

import com.nordevan.dcworks.helpers.Helper;
import com.nordevan.dcworks.models.Enums;

import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request as RFC 5849 (OAuth 1.0a) describes. The URL's query and the oauth_ values are
 * signed; a form body is not. oauth_version is left out, as the RFC allows.
 */
public class OAuthenticator {
    private final Oauth1Parameters params;

    public OAuthenticator(Oauth1Parameters params) {
        this.params = params;
    }

    public String getAuthorizationHeader(String url, String method) {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        // 16 random bytes read as a positive BigInteger give up to 32 hex digits; leading zeros
        // are dropped, so the nonce can be shorter.
        return getAuthorizationHeader(url, method, new BigInteger(1, nonce).toString(16),
                String.valueOf(System.currentTimeMillis() / 1000));
    }

    String getAuthorizationHeader(String url, String method, String nonce, String timestamp) {
        try {
            // A TreeMap keeps the keys in name order, so the header lists them sorted, for example
            // oauth_consumer_key before oauth_nonce.
            Map<String, String> oauth = new TreeMap<>();
            oauth.put("oauth_consumer_key", params.ConsumerKey);
            oauth.put("oauth_nonce", nonce);
            oauth.put("oauth_signature_method", Enums.OauthSignatureToString(params.SignatureMethod));
            oauth.put("oauth_timestamp", timestamp);
            // oauth_token is left out when the access token is null or empty.
            if (!Helper.stringIsNullOrEmpty(params.AccessToken)) {
                oauth.put("oauth_token", params.AccessToken);
            }
            // The signature is computed over the map before oauth_signature is put in, and is then
            // added so that it appears in the header.
            oauth.put("oauth_signature", sign(signatureBaseString(method, url, oauth)));

            StringBuilder header = new StringBuilder();
            for (Map.Entry<String, String> e : oauth.entrySet()) {
                // The first entry gets the "OAuth " prefix and each later one ", ", with the value
                // percent-encoded and quoted, as in oauth_nonce="ab12".
                header.append(header.length() == 0 ? "OAuth " : ", ")
                        .append(e.getKey()).append("=\"").append(encode(e.getValue())).append('"');
            }
            return header.toString();
        } catch (Exception ex) {
            // Any failure, such as a malformed URL, an unknown algorithm or an unreadable private
            // key, becomes an unchecked IllegalStateException that keeps the cause.
            throw new IllegalStateException("OAuth 1 signing failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Method, base URI (lower-case scheme and host, default port dropped, no query) and the sorted,
     * encoded parameters, each percent-encoded and joined with '&'.
     */
    static String signatureBaseString(String method, String url, Map<String, String> oauthParams) throws Exception {
        URL u = new URL(url);
        String scheme = u.getProtocol().toLowerCase(Locale.ROOT);
        int port = u.getPort();
        boolean defaultPort = port == -1 || (port == 80 && scheme.equals("http")) || (port == 443 && scheme.equals("https"));
        String baseUri = scheme + "://" + u.getHost().toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port)
                + (u.getPath().isEmpty() ? "/" : u.getPath());

        List<String[]> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : oauthParams.entrySet()) {
            pairs.add(new String[]{encode(e.getKey()), encode(e.getValue())});
        }
        if (u.getQuery() != null) {
            for (String part : u.getQuery().split("&")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                // Each query pair is URL-decoded and then re-encoded, so a+b becomes "a b" and
                // then a%20b; a part with no '=' gets an empty value, so ?flag gives flag=.
                pairs.add(new String[]{
                        encode(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8")),
                        encode(eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"))});
            }
        }
        // Pairs sort by encoded name and then by encoded value, so repeated names such as q=b&q=a
        // come out as q=a, q=b.
        pairs.sort(Comparator.<String[], String>comparing(p -> p[0]).thenComparing(p -> p[1]));

        StringBuilder normalized = new StringBuilder();
        for (String[] p : pairs) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        }
        // The joined parameter string is encoded again as a whole, so its '=' and '&' appear as
        // %3D and %26.
        return method.toUpperCase(Locale.ROOT) + "&" + encode(baseUri) + "&" + encode(normalized.toString());
    }

    private String sign(String baseString) throws Exception {
        // A null secret encodes to empty, so consumer secret cs with no token secret gives the key
        // "cs&".
        String key = encode(params.ConsumerSecret) + "&" + encode(params.TokenSecret);
        String method = Enums.OauthSignatureToString(params.SignatureMethod);
        if (method.equals("PLAINTEXT")) {
            // PLAINTEXT uses the key itself as the signature; the header then percent-encodes it
            // once more.
            return key;
        }

        byte[] data = baseString.getBytes(StandardCharsets.UTF_8);
        // The digest is the part after the first hyphen: HMAC-SHA256 gives the Mac HmacSHA256, and
        // RSA-SHA1 gives the Signature SHA1withRSA.
        String digest = method.substring(method.indexOf('-') + 1);
        byte[] signature;
        if (method.startsWith("HMAC")) {
            Mac mac = Mac.getInstance("Hmac" + digest);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), mac.getAlgorithm()));
            signature = mac.doFinal(data);
        } else {
            // The PEM BEGIN and END lines are stripped, and the MIME decoder skips line breaks,
            // which leaves the PKCS#8 DER bytes.
            byte[] der = Base64.getMimeDecoder().decode(params.PrivateKey.replaceAll("-----[^-]+-----", ""));
            Signature rsa = Signature.getInstance(digest + "withRSA");
            rsa.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
            rsa.update(data);
            signature = rsa.sign();
        }
        return Base64.getEncoder().encodeToString(signature);
    }

    /**
     * RFC 5849 percent-encoding: all but letters, digits and "-._~", in upper-case hex; null gives "".
     */
    private static String encode(String value) {
        return value == null ? "" : Helper.urlEncode(value);
    }
}
