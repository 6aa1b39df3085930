/*
 * Holds one user's first name, last name, user name and email in public fields filled by the
 * constructor.
 */
package bzq.mobile.Beans;

public class TempUser {
    public String L_NAME;
    public String F_NAME;
    public String EMAIL;
    public String USER_NAME;

    public  TempUser(String f_name, String l_name, String userName, String email){
        EMAIL = email;
        F_NAME= f_name;
        L_NAME= l_name;
        USER_NAME = userName;
    }
}
