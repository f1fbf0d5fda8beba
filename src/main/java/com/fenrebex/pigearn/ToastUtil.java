/*
 * Shows a short or long toast with the given text, using the BaseApplication instance as the
 * context.
 */
package com.fenrebex.pigearn;

import android.widget.Toast;

public class ToastUtil {
    public static void Short(String msg){
        Toast.makeText(BaseApplication.getInstance(),msg,Toast.LENGTH_SHORT).show();
    }
    public static void Long(String msg){
        Toast.makeText(BaseApplication.getInstance(),msg,Toast.LENGTH_LONG).show();
    }
}
