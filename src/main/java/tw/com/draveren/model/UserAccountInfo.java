/*
 * Holds one account's ID, birth date, password MD5 hex and e-mail. It is Serializable so it can
 * travel in an Intent extra. The ID and birth date are fixed at construction, while the password
 * hash and e-mail have setters.
 */
package tw.com.draveren.model;

import java.io.Serializable;

/**
 * The logged-in account. It travels between screens as the "account" extra and is kept by
 * LoginUtil.
 */
public class UserAccountInfo implements Serializable {

    private String twid;
    private String birthday;
    /**
     * Hex MD5 of the password; the tests compare it with SecurityUtil.genMD5 of the typed
     * password.
     */
    private String passwordMd5Hash;
    private String email;

    public UserAccountInfo(String twid, String birthday, String passwordMd5Hash, String email) {
        this.twid = twid;
        this.birthday = birthday;
        this.passwordMd5Hash = passwordMd5Hash;
        this.email = email;
    }

    public String getTwid() {
        return twid;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getPasswordMd5Hash() {
        return passwordMd5Hash;
    }

    public void setPasswordMd5Hash(String passwordMd5Hash) {
        this.passwordMd5Hash = passwordMd5Hash;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
