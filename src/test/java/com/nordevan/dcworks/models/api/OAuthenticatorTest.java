/*
 * Checks OAuthenticator against fixed inputs: a whole Authorization header for a signed GET, and
 * the static signature base string for a POST. Passing the nonce and timestamp in keeps each
 * output repeatable.
 */
package com.nordevan.dcworks.models.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;
import java.util.TreeMap;

/** OAuth 1: the header and base string of RFC 5849's worked examples. */
public class OAuthenticatorTest {

    @Test
    public void signsRfc5849PhotosRequest() {
        Oauth1Parameters p = new Oauth1Parameters();
        p.ConsumerKey = "dpf43f3p2l4k3l03";
        p.ConsumerSecret = "kd24iq12o263ja94";
        p.AccessToken = "nnpp935s01sl7vtp";
        p.TokenSecret = "pfsferu6ol9j7j98";
        // The URL's query parameters, file and size, enter the signature together with the oauth
        // ones.
        String header = new OAuthenticator(p).getAuthorizationHeader(
                "http://photos.example.net/photos?file=vacation.jpg&size=original", "GET", "chapoH", "137131202");
        // Only the prefix, the method and the signature are checked; the signature appears
        // percent-encoded inside its quoted value.
        assertTrue(header, header.startsWith("OAuth ") && header.contains("oauth_signature_method=\"HMAC-SHA1\"")
                && header.contains("oauth_signature=\"MdpQcU8iPSUjWoN%2FUDMsK2sui9I%3D\""));
    }

    @Test
    public void baseStringNormalizesUriAndEncodesSortedParameters() throws Exception {
        // RFC 5849 3.4.1.1, with the form body's c2 and a3=2+q carried in the query, and the
        // 3.4.1.2 rule that scheme and host go lower-case and port 80 is dropped.
        Map<String, String> oauth = new TreeMap<>();
        // These oauth parameters and the URI's query parameters are merged and sorted together,
        // which is why a2 through c2 come before every oauth_ entry.
        oauth.put("oauth_consumer_key", "9djdj82h48djs9d2");
        oauth.put("oauth_token", "kkg2d1bg8f75shh5");
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", "137131201");
        oauth.put("oauth_nonce", "7d8f3e4a");
        // The port, case and query are dropped from the base URI. Each pair is encoded once more,
        // so a space written as %20 or + becomes %2520, and the two a3 values sort by value. A
        // bare c2 yields "c2=".
        assertEquals("POST&http%3A%2F%2Fexample.com%2Frequest&a2%3Dr%2520b%26a3%3D2%2520q%26a3%3Da%26"
                        + "b5%3D%253D%25253D%26c%2540%3D%26c2%3D%26oauth_consumer_key%3D9djdj82h48djs9d2%26"
                        + "oauth_nonce%3D7d8f3e4a%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D137131201%26"
                        + "oauth_token%3Dkkg2d1bg8f75shh5",
                OAuthenticator.signatureBaseString("POST",
                        "HTTP://Example.com:80/request?b5=%3D%253D&a3=a&c%40=&a2=r%20b&c2&a3=2+q", oauth));
    }
}
