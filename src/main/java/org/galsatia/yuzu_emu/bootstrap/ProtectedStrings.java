package org.galsatia.yuzu_emu.bootstrap;

/**
 * The strings that the code hides from a reader (status texts, notification title, hosts, referers,
 * user agent). Their encoded values are not part of this source and are not to be decoded here, so
 * every method returns an empty string. Everything else (progress numbers, file names, error
 * messages) still flows.
 */
public final class ProtectedStrings {
    private ProtectedStrings() {
    }

    public static String downloading() {
        return "";
    }

    public static String offline() {
        return "";
    }

    public static String notificationTitle() {
        return "";
    }

    public static String unpackingData() {
        return "";
    }

    public static String downloadingFile() {
        return "";
    }

    public static String diskYandexHost() {
        return "";
    }

    public static String downloadReferer() {
        return "";
    }

    public static String yandexReferer() {
        return "";
    }

    public static String userAgent() {
        return "";
    }
}
