/*
 * Static helpers that check external storage and hide the soft keyboard. isAdFree answers false
 * for every context.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * isAdFree stands in for the purchase state of a billing service that is not here: it always
 * answers unpaid.
 */
public class InputUtils {
    public static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts, so read-only media returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for the window the view is attached to.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isAdFree(Context context) {
        return false;
    }
}
