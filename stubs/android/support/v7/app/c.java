/*
 * STAND-IN: the support library's AlertDialog under the name that the shrinker gave it (`c`, with its
 * Builder `c.a`). The served support library 28.0.0 has no such names; this hands each call on to the
 * real android.support.v7.app.AlertDialog.Builder. The shrinker folded the constant arguments away, so
 * the no-argument setter makes the dialog cancelable and the buttons take the framework's OK / Cancel.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c
{
    public static class a
    {
        private final AlertDialog.Builder builder;

        public a(Context context)
        {
            builder = new AlertDialog.Builder(context);
        }

        public a a()
        {
            builder.setCancelable(true);
            return this;
        }

        public a a(View view)
        {
            builder.setView(view);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener)
        {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener)
        {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a b(CharSequence message)
        {
            builder.setMessage(message);
            return this;
        }

        public AlertDialog b()
        {
            return builder.create();
        }
    }
}
