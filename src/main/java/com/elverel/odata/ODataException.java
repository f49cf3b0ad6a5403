package com.elverel.odata;

/**
 * An OData failure carrying the HTTP response code of the server (0 when there is none).
 */
public class ODataException extends Exception {

    private final int m_responseCode;

    public ODataException(String message, int responseCode) {
        super(message);
        m_responseCode = responseCode;
    }

    /**
     * Gives the code as text, "0" when there was no response.
     */
    public String GetResponseCode() {
        return String.valueOf(m_responseCode);
    }
}
