package lnw.lnwshoplib;

/**
 * The user's messages; the new-message notification opens it.
 */
public class MeMessageView extends LnwActivity {
}
