package lnw.lnwshoplib.datatype;

/**
 * Names the preference file of the saved login: LoginPreferenceType.class.toString().
 */
public class LoginPreferenceType {
}
