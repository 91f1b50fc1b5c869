/*
 * Stand-in for the Toasty library (es.dmoral.toasty), which no registry here serves. It keeps only
 * the calls this app makes and returns a plain Toast with the given text, without Toasty's styling.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * All three give identical plain toasts; Toasty tints each kind differently.
 */
public class Toasty {
    public static Toast success(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
