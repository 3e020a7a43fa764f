/*
 * Builds a form for entering a new shipping address, checks its required fields, and posts it to
 * the shop's new-address endpoint. onCreate inflates seventeen identical input rows into one
 * container and labels each one through setTextFromView. When the save button is tapped, the
 * listener reads the rows back by position through getTextFromView. Two integer intent extras
 * decide whether email and mobile are required. A reply with error 0 returns RESULT_OK and
 * finishes the activity, while any other reply shows the server's field messages; the progress
 * dialog field pd is shared with onDestroy, which clears it so that a late reply is ignored.
 */
package lnw.lnwshoplib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.mikeHTTP;

import org.json.JSONObject;

public class CartAddressAddView extends LnwActivity {

    /**
     * Boxed so onDestroy can null them; they hold the intent extras, where only the value 1 means
     * the field is required.
     */
    Integer isRequiredEmail,isRequiredMobile;

    /**
     * Set when a save request starts; a non-null value also tells onResponse that the screen is
     * still alive.
     */
    ProgressDialog pd;
    /**
     * Screen size in pixels; it must be set before any setTextFromView call, because each input is
     * sized to half its width.
     */
    Point scrSize;
    ShopData shopData;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the window, and nulling pd afterwards
        // makes any pending onResponse skip its work.
        if (pd != null)
            pd.dismiss();
        pd = null;
        shopData=null;
        scrSize=null;
        isRequiredMobile=null;
        isRequiredEmail=null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("เพิ่มที่อยู่ในการส่ง");
        setContentView(R.layout.cart_address_add_view);

        scrSize = MikeUtils.getScreenSize(this);
        // Supplies the shop's API base used to build the request URL when saving.
        shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());

        LinearLayout linearLayout = findViewById(R.id.cart_address_add_container);
        // A missing extra defaults to 0, which leaves the field optional.
        isRequiredEmail = getIntent().getIntExtra("is_required_contact_email",0);
        isRequiredMobile = getIntent().getIntExtra("is_required_contact_mobile",0);

        int childCount = 17;
        LayoutInflater layoutInflater = getLayoutInflater();
        // Each inflate call appends one copy of the row, so after the loop the seventeen rows
        // follow whatever children the layout already had.
        for (int i = 0; i < childCount; i++) {
            layoutInflater.inflate(R.layout.cart_address_add_row, linearLayout);
        }

        // Indices 2 to 18 assume exactly two children come before the inflated rows; one child
        // more or fewer would map every field below to the wrong row.
        final View emailView = linearLayout.getChildAt(2);
        final View mobileView = linearLayout.getChildAt(3);
        final View nameView = linearLayout.getChildAt(4);
        final View telView = linearLayout.getChildAt(5);
        final View buildingView = linearLayout.getChildAt(6);
        final View roomView = linearLayout.getChildAt(7);
        final View floorView = linearLayout.getChildAt(8);
        final View homeNumberView = linearLayout.getChildAt(9);
        final View groupView = linearLayout.getChildAt(10);
        final View villageView = linearLayout.getChildAt(11);
        final View soiView = linearLayout.getChildAt(12);
        final View roadView = linearLayout.getChildAt(13);
        final View tumbonView = linearLayout.getChildAt(14);
        final View khetView = linearLayout.getChildAt(15);
        final View provinceView = linearLayout.getChildAt(16);
        final View postView = linearLayout.getChildAt(17);
        final View countryView = linearLayout.getChildAt(18);

        boolean requiredEmail = false;
        if(this.isRequiredEmail != null){
            // Only an exact 1 marks the field as required; any other value, such as 2, leaves it
            // optional.
            if(this.isRequiredEmail == 1) requiredEmail = true;
        }

        boolean requiredMobile = false;
        if(this.isRequiredMobile != null){
            if(this.isRequiredMobile == 1) requiredMobile = true;
        }

        setTextFromView(emailView, "อีเมล", requiredEmail);
        setTextFromView(mobileView, "เบอร์มือถือ", requiredMobile);
        setTextFromView(nameView, "ชื่อผู้รับสินค้า", true);
        setTextFromView(telView, "โทรศัพท์", true);

        // Rows passed false hide their star and are never checked on save.
        setTextFromView(buildingView, "อาคาร", false);
        setTextFromView(roomView, "ห้อง", false);
        setTextFromView(floorView, "ชั้น", false);
        setTextFromView(homeNumberView, "บ้านเลขที่", true);
        setTextFromView(groupView, "หมู่ที่", false);
        setTextFromView(villageView, "หมู่บ้าน", false);
        setTextFromView(soiView, "ซอย", false);
        setTextFromView(roadView, "ถนน", false);
        setTextFromView(tumbonView, "ตำบล/แขวง", true);
        setTextFromView(khetView, "เขต/อำเภอ", true);
        setTextFromView(provinceView, "จังหวัด", true);
        setTextFromView(postView, "รหัสไปรษณีย์", true);
        setTextFromView(countryView, "ประเทศ", false);

        View button = findViewById(R.id.cart_address_add_save);
        // Tints the save button with the app bar colour only when one is configured.
        if(LnwApplication.yourAppBarColor!=null) button.setBackgroundColor(LnwApplication.yourAppBarColor.barColor);

        //layout
        linearLayout.removeView(button);
        // Moving the button to the last index places it below every row.
        linearLayout.addView(button, linearLayout.getChildCount());
        TextView buyerTitleView = getTitleView("ข้อมูลผู้ซื้อสินค้า", linearLayout);
        TextView receiverTitleView = getTitleView("ข้อมูลผู้รับสินค้า", linearLayout);
        // Index 4 is counted after buyerTitleView has been inserted at 1. Swapping these two calls
        // would put the second header in a different place.
        linearLayout.addView(buyerTitleView, 1);
        linearLayout.addView(receiverTitleView, 4);

        // Adds a 16dp bottom margin to the country row, the last input row, to separate it from
        // the button.
        MikeUtils.setMargin(countryView, new int[]{0, 0, 0, MikeUtils.convertDip2Pixels(countryView.getContext(), 16)});
        MikeUtils.setClickEffect(button);
        // Copied into final locals so the anonymous click listener can read them.
        final boolean shouldEmail = requiredEmail;
        final boolean shouldMobile = requiredMobile;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String error = null;
                // Tracked before validation, so a tap that fails validation is still counted.
                MyAnalyticHelper.doTrack("กดบันทึกที่อยู่", MyAnalyticAction.click, MyAnalyticCategory.cart, getApplication());
                // Checks run in field order and stop at the first empty field, so only one toast
                // appears. The comparison is exactly against "", so a field holding only spaces
                // passes.
                if(shouldEmail && getTextFromView(emailView).equals("")){
                    error = "กรุณากรอก อีเมล";
                }else if(shouldMobile && getTextFromView(mobileView).equals("")){
                    error = "กรุณากรอก เบอร์มือถือ";
                }else if(getTextFromView(nameView).equals("")){
                    error = "กรุณากรอก ชื่อผู้รับสินค้า";
                }else if(getTextFromView(telView).equals("")){
                    error = "กรุณากรอก เบอร์โทรศัพท์";
                }else if(getTextFromView(homeNumberView).equals("")){
                    error = "กรุณากรอก เลขที่บ้าน";
                }else if(getTextFromView(tumbonView).equals("")){
                    error = "กรุณากรอก ตำบล/แขวง";
                }else if(getTextFromView(khetView).equals("")){
                    error = "กรุณากรอก เขต/อำเภอ";
                }else if(getTextFromView(provinceView).equals("")){
                    error = "กรุณากรอก จังหวัด";
                }else if(getTextFromView(postView).equals("")){
                    error = "กรุณากรอก รหัสไปรษณีย์";
                }

                if(error != null){
                    Toast.makeText(v.getContext(), error, Toast.LENGTH_SHORT).show();
                }else {
                    // Assigned before the request starts so that onResponse can find and dismiss
                    // it.
                    pd = MikeUtils.getProgressDialog(v.getContext(), "adding new address...");
                    List<Pair<String, String>> postParams = new ArrayList<>();

                    // Every row is sent, including optional and empty ones. The keys are the
                    // server's names, so homeNumberView goes as houseno and groupView as moo.
                    postParams.add(new Pair<>("name", getTextFromView(nameView)));
                    postParams.add(new Pair<>("mobile", getTextFromView(mobileView)));
                    postParams.add(new Pair<>("building", getTextFromView(buildingView)));
                    postParams.add(new Pair<>("room", getTextFromView(roomView)));
                    postParams.add(new Pair<>("floor", getTextFromView(floorView)));
                    postParams.add(new Pair<>("village", getTextFromView(villageView)));
                    postParams.add(new Pair<>("houseno", getTextFromView(homeNumberView)));
                    postParams.add(new Pair<>("moo", getTextFromView(groupView)));
                    postParams.add(new Pair<>("soi", getTextFromView(soiView)));
                    postParams.add(new Pair<>("road", getTextFromView(roadView)));
                    postParams.add(new Pair<>("subdistrict", getTextFromView(tumbonView)));
                    postParams.add(new Pair<>("district", getTextFromView(khetView)));
                    postParams.add(new Pair<>("province", getTextFromView(provinceView)));
                    postParams.add(new Pair<>("zipcode", getTextFromView(postView)));
                    postParams.add(new Pair<>("country", getTextFromView(countryView)));
                    postParams.add(new Pair<>("email", getTextFromView(emailView)));
                    postParams.add(new Pair<>("telephone", getTextFromView(telView)));

                    LnwApplication lnwApplication = (LnwApplication) getApplication();


                    mikeHTTP mHttp = new mikeHTTP(postParams, new MikeHTTPInterface() {
                        @Override
                        public void onResponse(String json) {
                            // After onDestroy pd is null, so the reply is dropped without touching
                            // the finished activity.
                            if (pd != null) {
                                pd.dismiss();
                                try {
                                    JSONObject jsonObject = MikeUtils.mikeReadJson(json, CartAddressAddView.this, false);
                                    //check error
                                    if (jsonObject.getInt("error") == 0) { //success
                                        CartAddressAddView.this.setResult(RESULT_OK);

                                        CartAddressAddView.this.finish();
                                    } else { //fail
                                        String errMsg="";
                                        // Only the email and zipcode entries of error_data are
                                        // shown, each on its own line. If neither is present, the
                                        // alert's message is empty.
                                        if (!jsonObject.isNull("error_data")) {
                                            JSONObject errorData = jsonObject.getJSONObject("error_data");
                                            if (!errorData.isNull("email")) {
                                                errMsg += "\n" + errorData.getString("email");
                                            }
                                            if (!errorData.isNull("zipcode")) {
                                                errMsg += "\n" + errorData.getString("zipcode");
                                            }
                                        }
                                        MikeUtils.showAlert(new AlertDialog.Builder(CartAddressAddView.this).setTitle("ข้อมูลที่กรอกผิดพลาด").setMessage(errMsg).create());
                                    }
                                } catch (Exception e) {
                                    // Any failure while reading the reply, such as a missing error
                                    // key, ends here. No alert is shown, and the dialog has
                                    // already been dismissed.
                                    MikeUtils.mikeHandleError(e, "add card address : submit fail");
                                }
                            }
                        }
                    });
                    // The URL joins the shop's API base, the new_address path and the query string
                    // that getCookieWithTime returns for this application.
                    String api_new_address = MikeUtils.getNewApiURL(shopData) + "/json/new_address?" + MikeUtils.getCookieWithTime(lnwApplication);
                    mHttp.execute(api_new_address);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does nothing beyond the superclass call.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Returns a header that is not yet attached, so the caller picks its index. It has bold text,
     * a gray background and 8dp padding on every side.
     */
    private TextView getTitleView(String title, final LinearLayout linearLayout) {
        TextView textView = new TextView(linearLayout.getContext());
        textView.setText(title);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setBackgroundColor(getResources().getColor(R.color.lowerGray));
        int padding = MikeUtils.convertDip2Pixels(linearLayout.getContext(), 8);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private String getTextFromView(View row) {
        // The lookup is scoped to the given row, so each row's own input is found even though all
        // rows share the same ids.
        TextView editText = row.findViewById(R.id.cart_address_add_inputtext);
        return editText.getText().toString();
    }

    private void setTextFromView(View row, String title, boolean required) {

        TextView textView = row.findViewById(R.id.cart_address_add_title);
        textView.setText(title);
        // INVISIBLE rather than GONE keeps the star's space, so optional rows keep the same layout
        // as required ones.
        if (!required) {
            View view = row.findViewById(R.id.cart_address_add_star);
            view.setVisibility(View.INVISIBLE);
        }
        final View editText = row.findViewById(R.id.cart_address_add_inputtext);

        // Width is half the screen width; height is left at the library default.
        MikeUtils.setSize(editText, scrSize.x / 2, MikeUtils.defaultValue);

        // Tapping the label moves focus to that row's input.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.requestFocus();
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(v!=null) {
                    // Does nothing if the input has no parent, the activity is destroyed
                    // (getResources is used below), or the row lacks the line view.
                    if (v.getParent() == null) return;
                    final View vv = (View) v.getParent();
                    final View line = vv.findViewById(R.id.blue_gray_line);
                    if (CartAddressAddView.this.isDestroyed()) return;
                    if (line == null) return;
                    // The line under the row turns blue while its input has focus and low gray
                    // otherwise.
                    if (hasFocus) {
                        line.setBackgroundColor(getResources().getColor(R.color.blue));
                    } else {
                        line.setBackgroundColor(getResources().getColor(R.color.lowGray));
                    }
                }
            }
        });
    }

}
