/*
 * A product as a Serializable record: its id, its shop's id and its ShopData.
 */
package lnw.lnwshoplib.datatype;

import java.io.Serializable;

import lnw.lnwshop.datatype.ShopData;

public class ProductData2 implements Serializable {
    public String productId;
    public String shopId;
    public ShopData shopData;
}
