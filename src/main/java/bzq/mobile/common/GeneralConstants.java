package bzq.mobile.common;

public class GeneralConstants {
    /** Preference key of the Wi-Fi SDK activation token that the backend issues for the user. */
    public static final String ACA_TOKEN = "acaToken";
    /** Ends the user name and e-mail made for the backend from the login's customer identifier. */
    public static final String BEZEQ_USERNAME_END = "@wifi.telco.example";
}
