package de.rennemex.mlfbase.features.imprint;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.regex.Pattern;

/**
 * Shows the configured legal notice as HTML with the app's version name appended, then reports the
 * screen view.
 */
public class ImpressumActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impressum);
        setTitle(PEConfigReader.getModule(Feature.App).getString("LegalNoticeTitle"));

        TextView textImpressum = (TextView)findViewById(R.id.textViewImpressum);

        // If the version lookup throws, the text is never set; the title, up button and tracking
        // below still run.
        try {
            //this command is necessary to make the link href- tag clickable
            textImpressum.setMovementMethod(LinkMovementMethod.getInstance());
            //the text configured in the peconfig file should be transformed to a html text
            textImpressum.setText(Html.fromHtml(PEConfigReader.getModule(Feature.App).getString("LegalNoticeDescription") + "<br><br>Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            Pattern sPattern = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
            //this command is necessary to make the link href- tag clickable. the text must contain a link href tag!
            Linkify.addLinks(textImpressum, sPattern ,"http://");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        GA.trackView(MLFGaIntStrings.ImpressumFeatureType,MLFGaIntStrings.ImpressumScreenName, PEConfigReader.getModule(Feature.App).getString("LegalNoticeTitle"));
    }

    /**
     * onCreate does not run when the activity comes back from the stack, so the view is reported
     * again here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        GA.trackView(MLFGaIntStrings.ImpressumFeatureType,MLFGaIntStrings.ImpressumScreenName, PEConfigReader.getModule(Feature.App).getString("LegalNoticeTitle"));
    }
}
