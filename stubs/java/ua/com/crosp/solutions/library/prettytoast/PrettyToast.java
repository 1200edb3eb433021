// Stand-in for the PrettyToast library (not served by the registry): written from this app's calls
// (initIcons once at start, then showError / showInfo / showSuccess with a context and a message);
// each shows the message in an android.widget.Toast, with an error, info or success icon beside it.
package ua.com.crosp.solutions.library.prettytoast;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class PrettyToast {

    private static int errorIcon;
    private static int infoIcon;
    private static int successIcon;

    /** Picks the framework icons the three kinds of toast show; until then toasts show text only. */
    public static void initIcons() {
        errorIcon = android.R.drawable.ic_dialog_alert;
        infoIcon = android.R.drawable.ic_dialog_info;
        successIcon = android.R.drawable.checkbox_on_background;
    }

    public static void showError(Context context, String message) {
        show(context, message, errorIcon);
    }

    public static void showInfo(Context context, String message) {
        show(context, message, infoIcon);
    }

    public static void showSuccess(Context context, String message) {
        show(context, message, successIcon);
    }

    @SuppressWarnings("deprecation")
    private static void show(Context context, String message, int icon) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Text toasts have a view of their own only for apps targeting API 29 or lower.
        if (icon != 0 && toast.getView() != null) {
            TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
            if (text != null) {
                text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                text.setCompoundDrawablePadding(8);
            }
        }
        toast.show();
    }
}
