/*
 * Looks up a drawable resource id by name in the app's own package; getIdentifier returns 0 when
 * no drawable matches.
 */
package de.rennemex.mlfbase.utility;

import de.rennemex.mlfbase.App;

public class DrawableUtil {
    public static int getDrawableIntByName(String drawableName){
        return App.getInstance().getResources().getIdentifier(drawableName, "drawable", App.getInstance().getPackageName());
    }
}
