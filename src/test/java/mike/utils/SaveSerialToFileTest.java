package mike.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.LnwHostTest;
import lnw.lnwshoplib.datatype.BlogEntry;
import lnw.lnwshoplib.datatype.ProductData2;

import mike.utils.SaveSerialToFile.SerialMode;

import org.junit.Test;

public class SaveSerialToFileTest extends LnwHostTest {
    private int callbacks = 0;

    /**
     * Runs the task as the app does, and waits for its callback.
     */
    private File save(SerialMode mode, String name, Object... data) throws Exception {
        int before = callbacks;
        new SaveSerialToFile(app, mode, name, () -> callbacks++).execute(data);
        waitFor(() -> callbacks > before);
        assertEquals(before + 1, callbacks);
        return new File(MikeUtils.getPaths(app, mode));
    }

    private static ShopData shop(String id, boolean withAvatar) {
        ShopData shop = new ShopData("http://127.0.0.1:9/" + id);
        shop.shopID = id;
        if (withAvatar) {
            shop.shopAvatar = new ShopData.ShopAvatar();
            shop.shopAvatar.bmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        }
        return shop;
    }

    private static ProductData2 product(String id, String shopId) {
        ProductData2 product = new ProductData2();
        product.productId = id;
        product.shopData = shop(shopId, false);
        return product;
    }

    private static Object read(File file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        }
    }

    private static Set<String> names(File dir) {
        String[] names = dir.list();
        return names == null ? Set.of() : new TreeSet<>(Arrays.asList(names));
    }

    @Test
    public void historyShopsKeepTwentyWithTheirAvatars_aFailureDropsTheFolder() throws Exception {
        ShopData[] shops = new ShopData[20];
        for (int i = 0; i < 20; i++)
            shops[i] = shop(String.valueOf(i + 1), true);
        File dir = save(SerialMode.HistoryShop, null, (Object[]) shops);
        assertNull(shops[0].shopAvatar);
        assertTrue(new File(dir, "img/s1").length() > 0);
        assertEquals("1", ((ShopData) read(new File(dir, "s1"))).shopID);
        assertEquals(21, dir.list().length);

        new File(dir, "s1").setLastModified(1000);
        save(SerialMode.HistoryShop, null, shop("21", true));
        assertFalse(new File(dir, "s1").exists());
        assertFalse(new File(dir, "img/s1").exists());
        assertEquals("21", ((ShopData) read(new File(dir, "s21"))).shopID);
        assertEquals(21, dir.list().length);

        SaveSerialToFile.removeFileHistory(app, SerialMode.HistoryShop, null, "21");
        assertFalse(new File(dir, "s21").exists());
        assertFalse(new File(dir, "img/s21").exists());

        save(SerialMode.HistoryShop, null, shop("22", false));
        assertFalse(dir.exists());
    }

    @Test
    public void historyProductsCountTheirShop_removalLowersTheCount() throws Exception {
        File dir = save(SerialMode.HistoryProduct, null, product("1", "7"), product("2", "7"));
        ProductData2 saved = (ProductData2) read(new File(dir, "p1_7"));
        assertEquals("7", saved.shopId);
        assertEquals(Set.of("s7_2"), names(new File(dir, "shops")));
        assertEquals("7", ((ShopData) read(new File(dir, "shops/s7_2"))).shopID);

        save(SerialMode.HistoryProduct, null, product("1", "7"));
        assertEquals(Set.of("s7_2"), names(new File(dir, "shops")));

        SaveSerialToFile.removeFileHistory(app, SerialMode.HistoryProduct, "1", "7");
        assertFalse(new File(dir, "p1_7").exists());
        assertEquals(Set.of("s7_1"), names(new File(dir, "shops")));
        SaveSerialToFile.removeFileHistory(app, SerialMode.HistoryProduct, "2", "7");
        assertEquals(Set.of(), names(new File(dir, "shops")));
    }

    @Test
    public void shopsSharingDigitsKeepTheirOwnCounters() throws Exception {
        File dir = save(SerialMode.HistoryProduct, null, product("1", "71"), product("2", "7"), product("3", "7"));
        assertEquals(Set.of("s71_1", "s7_2"), names(new File(dir, "shops")));

        SaveSerialToFile.removeFileHistory(app, SerialMode.HistoryProduct, "2", "7");
        assertEquals(Set.of("s71_1", "s7_1"), names(new File(dir, "shops")));
        SaveSerialToFile.removeFileHistory(app, SerialMode.HistoryProduct, "1", "71");
        assertEquals(Set.of("s7_1"), names(new File(dir, "shops")));
    }

    @Test
    public void blogEntriesReplaceTheFolder_namedByTheirDate() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        File dir = new File(MikeUtils.getPaths(app, SerialMode.BlogEntry));
        dir.mkdirs();
        new File(dir, "20200101000000").createNewFile();

        BlogEntry first = new BlogEntry();
        first.pubDate = "Tue, 02 Jan 2024 03:04:05 +0000";
        BlogEntry second = new BlogEntry();
        second.pubDate = "Wed, 03 Jan 2024 17:00:00 +0700";
        save(SerialMode.BlogEntry, null, first, second);
        assertEquals(Set.of("20240102030405", "20240103100000"), names(dir));
        assertEquals(second.pubDate, ((BlogEntry) read(new File(dir, "20240103100000"))).pubDate);
    }

    @Test
    public void orderAndCartShopsAreSavedUnderAGivenNameOnly() throws Exception {
        File orders = save(SerialMode.OrderShop, "order", shop("7", false));
        save(SerialMode.OrderShop, null, shop("8", false));
        assertEquals(Set.of("order_7"), names(orders));
        assertEquals("7", ((ShopData) read(new File(orders, "order_7"))).shopID);

        File carts = save(SerialMode.CartShop, "cart", shop("7", false));
        save(SerialMode.CartShop, null, shop("8", false));
        assertEquals(Set.of("cart_7"), names(carts));

        assertEquals(Set.of(), names(save(SerialMode.UploadImage, "image", shop("7", false))));
        assertEquals(Set.of(), names(save(SerialMode.Logs, "log", shop("7", false))));
    }
}
