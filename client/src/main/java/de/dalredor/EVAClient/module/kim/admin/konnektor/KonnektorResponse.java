package de.dalredor.EVAClient.module.kim.admin.konnektor;

/**
 * Ergebnis einer Anfrage an die Managementschnittstelle des Konnektors: code 0 bedeutet Erfolg,
 * result enthält das Ergebnis oder den Fehlertext.
 */
public class KonnektorResponse
{
    private int code;
    private String result;

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public String getResult()
    {
        return result;
    }

    public void setResult(String result)
    {
        this.result = result;
    }
}
