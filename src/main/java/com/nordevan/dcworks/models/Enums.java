/*
 * Groups the app's enumerations with two number-to-string converters and an OAuth check. Eight of
 * the ten enums store an explicit int that getValue returns, and EnrollmentState and HttpMethod
 * carry no number. The static helpers take plain ints, not enum constants: HttpTypeToString
 * follows ApiType numbering, OauthSignatureToString follows OauthSignatureMethod, and isOauth2
 * compares against ApiAuthType values.
 */
package com.nordevan.dcworks.models;

public class Enums {
    /**
     * Numbers run from 0 to 40 in list order, so today each one equals ordinal(). getValue returns
     * the stored number, which stays fixed if constants are reordered, whereas ordinal() would
     * change.
     */
    public enum FieldType {
        HEADER(0),
        HORIZONTALDIVIDER(1),
        TEXT(2),
        BUTTON(3),
        INPUT(4),
        TABLE(5),
        IMAGE(6),
        DATETIME(7),
        VIDEO(8),
        VERTICALDIVIDER(9),
        CHECKBOX(10),
        RADIOBUTTON(11),
        RADIOBUTTONS(12),
        SLIDERINPUT(13),
        SWITCH(14),
        IMAGEBUTTON(15),
        APPHOLDER(16),
        RECORDCOUNTER(17),
        TABLESTORAGEGRID(18),
        GRIDINDEX(19),
        MULTILINEINPUT(20),
        SCROLLLAYOUT(21),
        DROPDOWN(22),
        ICON(23),
        MULTIDROPDOWN(24),
        CONNECTEDICON(25),
        CLOCK(26),
        SCANNERVIEW(27),
        CAMERAVIEW(28),
        SIGNATURE(29),
        CHART(30),
        PASSWORD(31),
        CONTAINER(32),
        HTML(33),
        LINK(34),
        ALERT(35),
        REPEATINGGROUP(36),
        NATIVEDROPDOWN(37),
        FILEUPLOAD(38),
        POPUP(39),
        SEARCH(40),
        ;

        private final int value;

        FieldType(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Uses its own numbering. IMAGE is 3 here but 6 in FieldType, and APPHOLDER is 5 here against
     * 16, so a number from one enum cannot be read as the other.
     */
    public enum LauncherFieldType {
        HEADER(0),
        HORIZONTALDIVIDER(1),
        TEXT(2),
        IMAGE(3),
        VERTICALDIVIDER(4),
        APPHOLDER(5),
        LOGOUTBUTTON(6),
        CONNECTEDICON(7),
        UPDATEBUTTON(8);

        private final int value;

        LauncherFieldType(int i) {
            this.value = i;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * NONE is 0, the light and dark factory and launcher variants take 1 to 10, and SPA is 11.
     */
    public enum CreateSuiteType {
        NONE(0),
        FACTORYLIGHT(1),
        FACTORYDARK(2),
        LAUNCHERLIGHT(3),
        LAUNCHERLIGHTMEDICON(4),
        LAUNCHERLIGHTNOLOGO(5),
        LAUNCHERLIGHTNOLOGOMEDICON(6),
        LAUNCHERDARK(7),
        LAUNCHERDARKMEDICON(8),
        LAUNCHERDARKNOLOGO(9),
        LAUNCHERDARKNOLOGOMEDICON(10),
        SPA(11),
        ;

        private final int value;

        CreateSuiteType(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Numbers follow ApiType: 1 is POST, 2 PUT, 3 PATCH and 4 DELETE. Every other int, including
     * 0, negatives and 5 upward, falls to GET. For example,
     * HttpTypeToString(ApiType.PATCH.getValue()) passes 3 and returns PATCH, while
     * HttpTypeToString(9) returns GET.
     */
    public static String HttpTypeToString(int type) {
        switch(type) {
            case 1:
                return "POST";
            case 2:
                return "PUT";
            case 3:
                return "PATCH";
            case 4:
                return "DELETE";
            default:
                return "GET";
        }
    }

    /**
     * Returns true only for ApiAuthType values 3 to 7, which are the four OAuth2 flows plus
     * PRIVATEKEYJWT. NONE, HTTPBASICAUTH and OAUTH1 (0, 1 and 2) and any number outside 0 to 7
     * return false.
     */
    public static boolean isOauth2(int authType) {
        return authType == ApiAuthType.OAUTH2AUTHCODEFLOW.getValue() ||
                authType == ApiAuthType.OAUTH2AUTHCODEPKCE.getValue() ||
                authType == ApiAuthType.OAUTH2CLIENTCRED.getValue() ||
                authType == ApiAuthType.OAUTH2ROPC.getValue() ||
                authType == ApiAuthType.PRIVATEKEYJWT.getValue();
    }

    public enum ApiType {
        GET(0),
        POST(1),
        PUT(2),
        PATCH(3),
        DELETE(4),
        ;

        private final int value;

        ApiType(int i) {
            this.value = i;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Carries no number, so only name() or ordinal() can identify a state.
     */
    public enum EnrollmentState {
        SCANCODE,
        ENROLLING,
        FAILED,
        ENROLLED,
    }

    public enum ApiAuthType {
        NONE(0),
        HTTPBASICAUTH(1),
        OAUTH1(2),
        OAUTH2AUTHCODEFLOW(3),
        OAUTH2AUTHCODEPKCE(4),
        OAUTH2ROPC(5),
        OAUTH2CLIENTCRED(6),
        PRIVATEKEYJWT(7),
        ;

        private final int value;

        ApiAuthType(int i) {
            this.value = i;
        }
        public int getValue() {
            return value;
        }
    }

    public enum ApiBodyType {
        JSON(0),
        FORMDATA(1),
        RAW(2);

        private final int value;

        ApiBodyType(int i) {
            this.value = i;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Has no numbers, and its order puts DELETE before PATCH. So its ordinal() does not match
     * ApiType values: DELETE is 3 here against 4 in ApiType.
     */
    public enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE,
        PATCH
    }

    public enum ColorChannel
    {
        PRIMARY(0),
        PRIMARYVARIANT(1),
        SECONDARY(2),
        SECONDARYVARIANT(3),
        BACKGROUND(4),
        FIELD(5),
        ERROR(6),
        LIGHTTEXT(7),
        DARKTEXT(8),
        ;

        private final int value;

        ColorChannel(int i) {
            this.value = i;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * The numbers match the cases in OauthSignatureToString, which returns the hyphenated form of
     * each name.
     */
    public enum OauthSignatureMethod {
        HMACSHA1 (0),
        HMACSHA256 (1),
        HMACSHA512 (2),
        RSASHA1 (3),
        RSASHA256 (4),
        RSASHA512 (5),
        PLAINTEXT (6),
        ;

        private final int value;

        OauthSignatureMethod(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The cases are listed from 6 down to 0, which does not change the result. For example, 4
     * gives RSA-SHA256, and 0, negatives and anything above 6 all give HMAC-SHA1.
     */
    public static String OauthSignatureToString(int signature)
    {
        switch(signature)
        {
            case 6:
                return "PLAINTEXT";
            case 5:
                return "RSA-SHA512";
            case 4:
                return "RSA-SHA256";
            case 3:
                return "RSA-SHA1";
            case 2:
                return "HMAC-SHA512";
            case 1:
                return "HMAC-SHA256";
            case 0:
            default:
                return "HMAC-SHA1";
        }
    }
}
