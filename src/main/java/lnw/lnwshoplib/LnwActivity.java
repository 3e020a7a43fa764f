package lnw.lnwshoplib;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the library's screens.
 */
public class LnwActivity extends AppCompatActivity {
}
