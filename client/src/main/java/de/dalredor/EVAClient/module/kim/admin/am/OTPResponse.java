/*
 * Response body that carries a one-time password as text in the JSON field "otp", along with the
 * inherited result code and error text.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Antwort mit Einmalpasswort.
 */
public class OTPResponse extends StandardResponse
{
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
