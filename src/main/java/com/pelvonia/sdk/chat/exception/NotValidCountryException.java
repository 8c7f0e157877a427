package com.pelvonia.sdk.chat.exception;

/**
 * This Exception is triggered when a country that is not supported by the app is used.
 *
 */
public final class NotValidCountryException extends Exception {
    private static final String UNSUPPORTED_COUNTRY_EXCEPTION =
            "This country is not supported, please check the country list to see the list of countries that" +
                    " are accepted by this app.";

    /**
     * Always uses the fixed message. Being checked, callers must catch or declare it.
     */
    public NotValidCountryException() {
        super(UNSUPPORTED_COUNTRY_EXCEPTION);
    }
}
