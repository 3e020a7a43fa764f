package lnw.lnwshop.datatype;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A shop, known by its URL. SaveSerialToFile writes it to files, after it has dropped the avatar,
 * whose bitmap is not Serializable.
 */
public class ShopData implements Serializable {
    public String url;
    public String shopID;
    public ShopAvatar shopAvatar;

    public ShopData(String url) {
        this.url = url;
    }

    /**
     * A copy of shop, so that later changes to the shop that was passed in do not reach it.
     */
    public static ShopData getNewShopData(ShopData shop) {
        ShopData newShop = new ShopData(shop.url);
        newShop.shopID = shop.shopID;
        newShop.shopAvatar = shop.shopAvatar;
        return newShop;
    }

    public static class ShopAvatar {
        public Bitmap bmap;
    }
}
