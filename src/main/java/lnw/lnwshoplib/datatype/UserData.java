/*
 * The user's id, name, email and favourite shops, a list that starts empty.
 */
package lnw.lnwshoplib.datatype;

import java.util.ArrayList;

import lnw.lnwshop.datatype.ShopData;

public class UserData {
    public String user_id;
    public String name;
    public String email;
    public ArrayList<ShopData> favShops = new ArrayList<>();
}
