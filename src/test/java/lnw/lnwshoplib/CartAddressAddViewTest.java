/*
 * Robolectric tests of the cart address form. Each test opens the screen with a shop whose URL is
 * the server that shopServer starts, and addresses the inputs by the title text shown on their
 * rows, through row and fill. One test has the server reject two fields and then accept them; the
 * other checks that empty required fields stop the save before any request.
 */
package lnw.lnwshoplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import lnw.lnwshop.datatype.ShopData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CartAddressAddViewTest extends LnwHostTest {
    /**
     * requiredEmail goes in as the is_required_contact_email extra: 1 makes the email row
     * required, 0 leaves it optional. The shop travels as a Serializable extra keyed by the string
     * of ShopData's class.
     */
    private CartAddressAddView open(int requiredEmail) throws Exception {
        ShopData shop = new ShopData(shopServer());
        shop.shopID = "7";
        Intent intent = new Intent(app, CartAddressAddView.class)
                .putExtra(ShopData.class.toString(), shop)
                .putExtra("is_required_contact_email", requiredEmail);
        // setup takes the activity through create, start and resume, so the form is built before
        // the test reads it.
        return Robolectric.buildActivity(CartAddressAddView.class, intent).setup().get();
    }

    /**
     * Walks the form's children in order and returns the first whose title view shows exactly
     * title. Section headers and the save button have no title view and are skipped; when nothing
     * matches, AssertionError fails the test.
     */
    private static View row(Activity screen, String title) {
        LinearLayout form = screen.findViewById(R.id.cart_address_add_container);
        for (int i = 0; i < form.getChildCount(); i++) {
            TextView rowTitle = form.getChildAt(i).findViewById(R.id.cart_address_add_title);
            if (rowTitle != null && rowTitle.getText().toString().equals(title))
                return form.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private static void fill(Activity screen, String... titlesAndValues) {
        // Arguments alternate title and value, so their count must be even: each title at i is
        // read with its value at i + 1.
        for (int i = 0; i < titlesAndValues.length; i += 2) {
            TextView input = row(screen, titlesAndValues[i]).findViewById(R.id.cart_address_add_inputtext);
            input.setText(titlesAndValues[i + 1]);
        }
    }

    @Test
    public void savesTheAddressThroughTheShopApi_orShowsItsErrors() throws Exception {
        CartAddressAddView screen = open(0);
        LinearLayout form = screen.findViewById(R.id.cart_address_add_container);
        // Twenty-one children: seventeen input rows and four other views, among them the two
        // section headers at indexes 1 and 4 and the save button at 20.
        assertEquals(17 + 4, form.getChildCount());
        assertEquals("ข้อมูลผู้ซื้อสินค้า", ((TextView) form.getChildAt(1)).getText().toString());
        assertEquals("ข้อมูลผู้รับสินค้า", ((TextView) form.getChildAt(4)).getText().toString());
        assertEquals(R.id.cart_address_add_save, form.getChildAt(20).getId());
        // With requiredEmail 0 the email row's star is INVISIBLE, which hides it but keeps its
        // space in the layout; the receiver name row shows its star.
        assertEquals(View.INVISIBLE, row(screen, "อีเมล").findViewById(R.id.cart_address_add_star).getVisibility());
        assertEquals(View.VISIBLE, row(screen, "ชื่อผู้รับสินค้า").findViewById(R.id.cart_address_add_star).getVisibility());

        View input = row(screen, "ถนน").findViewById(R.id.cart_address_add_inputtext);
        // The input should take half the screen width in pixels, by integer division: 240 on a
        // screen 481 pixels wide.
        assertEquals(screen.getResources().getDisplayMetrics().widthPixels / 2, input.getLayoutParams().width);
        input.requestFocus();
        // Once the input has focus, the row's underline is expected to be R.color.blue.
        ColorDrawable line = (ColorDrawable) row(screen, "ถนน").findViewById(R.id.blue_gray_line).getBackground();
        assertEquals(screen.getColor(R.color.blue), line.getColor());

        // Fills every required row, plus two values that the server should reject: an email with
        // no @ and a postcode of four digits.
        fill(screen, "ชื่อผู้รับสินค้า", "สมชาย ใจดี", "โทรศัพท์", "021234567", "บ้านเลขที่", "12/3",
                "ตำบล/แขวง", "ลุมพินี", "เขต/อำเภอ", "ปทุมวัน", "จังหวัด", "กรุงเทพมหานคร",
                "อีเมล", "somchai.example.com", "รหัสไปรษณีย์", "1033");
        View save = screen.findViewById(R.id.cart_address_add_save);
        save.performClick();
        // The progress dialog shows while the request runs; the alert follows the answer.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        // waitFor idles the looper until the answer has replaced the progress dialog with another
        // dialog.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ข้อมูลที่กรอกผิดพลาด", shadowOf(alert).getTitle().toString());
        // Both errors come in one message, each on its own line after a leading newline, the email
        // before the postcode.
        assertEquals("\nอีเมล somchai.example.com ไม่ถูกต้อง\nรหัสไปรษณีย์ต้องเป็นตัวเลข 5 หลัก",
                shadowOf(alert).getMessage().toString());
        // A rejected save keeps the screen open, so the user can correct the fields.
        assertFalse(screen.isFinishing());

        // Only the two rejected rows change; the other rows keep the values filled above.
        fill(screen, "อีเมล", "somchai@example.com", "รหัสไปรษณีย์", "10330");
        save.performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // get(1) is the second hit on the tracker, so the save label is expected to follow exactly
        // one earlier hit.
        assertEquals("กดบันทึกที่อยู่", app.getDefaultTracker().sentHits.get(1).get("label"));
    }

    @Test
    public void anEmptyRequiredFieldGivesItsToastAndSendsNothing() throws Exception {
        CartAddressAddView screen = open(1);
        assertEquals(View.VISIBLE, row(screen, "อีเมล").findViewById(R.id.cart_address_add_star).getVisibility());
        View save = screen.findViewById(R.id.cart_address_add_save);
        save.performClick();
        // Every row is empty, yet the toast names the email row, so email is checked before the
        // other required rows.
        assertEquals("กรุณากรอก อีเมล", ShadowToast.getTextOfLatestToast());

        fill(screen, "อีเมล", "somchai@example.com", "ชื่อผู้รับสินค้า", "สมชาย ใจดี", "โทรศัพท์", "021234567");
        save.performClick();
        // With email, receiver name and phone filled, the next toast names the house number, the
        // next empty required field.
        assertEquals("กรุณากรอก เลขที่บ้าน", ShadowToast.getTextOfLatestToast());
        // No dialog of any kind: an empty required field stops the save before the progress dialog
        // and before any request.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
