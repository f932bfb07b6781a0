/*
 * Converts "r,g,b,a" fraction strings into Android color ints or hex strings, and sets an
 * ImageView background from a drawable resource name.
 */
package de.rennemex.mlfbase.utility;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.widget.ImageView;

public class ACKColorUtility {
    public static String fromRGBAtoHex(String colorString) {
        // Masking with 0xFFFFFF drops alpha, so "1,0,0,0.5" gives "#FF0000".
        return String.format("#%06X", 0xFFFFFF & processColorFromRGBAString(colorString));
    }

    public static int processColorFromRGBAString(String colorString) {
        int a = 0,r = 0,g = 0,b = 0;
        int resColor = 0;
        // A null string yields 0, which fromRGBAtoHex renders as "#000000".
        if (colorString != null) {
            String[] colorstrarr = colorString.split(",");
            a = (int)(Float.parseFloat(colorstrarr[3]) * 255);
            r = (int)(Float.parseFloat(colorstrarr[0]) * 255);
            g = (int)(Float.parseFloat(colorstrarr[1]) * 255);
            b = (int)(Float.parseFloat(colorstrarr[2]) * 255);
            resColor = Color.argb(a,r,g,b);
        }
        return resColor;
    }

    public static ImageView setImageFromDrawableString(Context context,ImageView imageView,String imageName){
        // The name is resolved among this app's drawables. Below Jelly Bean setBackground does not
        // exist, so the older setBackgroundDrawable is used there.
        int imageResourceSel = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackgroundDrawable(context.getResources().getDrawable(imageResourceSel));
        } else {
            imageView.setBackground(context.getResources().getDrawable(imageResourceSel));
        }
        return imageView;
    }
}
