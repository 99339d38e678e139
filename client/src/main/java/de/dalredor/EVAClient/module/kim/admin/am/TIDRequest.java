/*
 * Carries a one-time password under the JSON key "otp", on top of the StandardRequest1_5 base. The
 * getter and setter name the same key, so it reads and writes the same way.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Anfrage mit Einmalpasswort (tid).
 */
public class TIDRequest extends StandardRequest1_5
{
    public static final String ENDPOINT = "tid";
    public static final String OTP = "otp";

    private String otp;

    @JsonProperty(OTP)
    public String getOtp()
    {
        return otp;
    }

    @JsonProperty(OTP)
    public void setOtp(String otp)
    {
        this.otp = otp;
    }
}
