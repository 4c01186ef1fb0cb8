package tw.com.draveren.other;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

    /**
     * A progress dialog with the given message that the user cannot cancel.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }
}
