/*
 * Shows a message as a short-duration Android toast in the given context.
 */
package com.draleza.t5lib;

import android.content.Context;
import android.widget.Toast;

public class Toasty {

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
    
}
