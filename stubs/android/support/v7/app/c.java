// Stand-in for the support library's AlertDialog as its obfuscated build names it
// (android.support.v7.app.c, Builder = c.a), written on the platform's android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    /** The dialog builder. */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Cancelable dialog. */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** OK button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Cancel button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
