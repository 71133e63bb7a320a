// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** Alert dialogs with a title, a message and one positive button. */
public final class Dialog {

    private Dialog() {
    }

    public static Alert alert() {
        return new Alert();
    }

    /** Shows the message under the title with an OK button that only closes it. */
    public static void alert(Activity activity, int titleRes, CharSequence message) {
        alert().title(titleRes).message(message).positive(android.R.string.ok, DialogUtil.NOOP).show(activity);
    }

    public static final class Alert {

        private boolean cancelable = true;
        private int titleRes;
        private CharSequence message;
        private int positiveRes;
        private CharSequence positiveText;
        private Command positive;

        public Alert cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Alert title(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Alert message(CharSequence message) {
            this.message = message;
            return this;
        }

        public Alert positive(int textRes, Command command) {
            this.positiveRes = textRes;
            this.positiveText = null;
            this.positive = command;
            return this;
        }

        public Alert positive(CharSequence text, Command command) {
            this.positiveRes = 0;
            this.positiveText = text;
            this.positive = command;
            return this;
        }

        public AlertDialog show(Activity activity) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setCancelable(cancelable)
                    .setMessage(message);
            if (titleRes != 0) {
                builder.setTitle(titleRes);
            }
            if (positive != null) {
                final Command command = positive;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        command.apply();
                    }
                };
                if (positiveText != null) {
                    builder.setPositiveButton(positiveText, listener);
                } else {
                    builder.setPositiveButton(positiveRes, listener);
                }
            }
            return builder.show();
        }
    }
}
