/*
 * Builds the preparation tab of a recipe screen. It finds the recipe in the cached feature JSON by
 * the article GUID from its arguments, then fills in a title, an HTML-rendered preparation text
 * and an optional image. The title and text fields are chosen by the feature module's
 * configuration keys "Name" and "PreparationFields", and the image URL comes from
 * PEImageUrlGenerator. Finally it records a screen view for analytics whose titles combine the
 * configured analytics title, a preparation suffix and the recipe name.
 */
package de.rennemex.mlfbase.features.groupedtable.recipe.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

public class GroupedTableRecipePreparationFragment extends
        GroupedTableRecipeFragment
{
    public GroupedTableRecipePreparationFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        final String featureName = getArguments().getString("featureName");
        String articleGuid = getArguments().getString("ARTICLEGUID");

        // Load the cached feature data and find the recipe by its articleguid
        CacheModel cm = App
                .getInstance()
                .getDaoSession()
                .getCacheModelDao()
                .queryBuilder()
                .where(CacheModelDao.Properties.FeatureType
                        .eq(Feature.GroupedTable_Recipe.name()))
                .where(CacheModelDao.Properties.FeatureName
                        .eq(featureName)).list().get(0);
        // The first cache row for this feature is parsed, and its "articles" array is searched for
        // the recipe with the given GUID.
        JsonObject curItem = JsonUtils.findItemByArticleGuid(new JsonParser()
                .parse(cm.getValue()).getAsJsonObject().get("articles")
                .getAsJsonArray(), articleGuid);

        View rootView = inflater.inflate(R.layout.activity_recipes,
                container, false);
        TextView textViewMainTitle = (TextView) rootView
                .findViewById(R.id.textMaintitle);
        // The configured "Name" value is the name of the JSON field that holds the recipe title,
        // not the title itself.
        textViewMainTitle.setText(curItem.get(PEConfigReader.getModuleByString(
                        featureName).getString("Name"))
                .getAsString());
        String detailTextFieldsContent = processDetailText(featureName,curItem);
        TextView textView = (TextView) rootView
                .findViewById(R.id.textView);
        // The joined preparation fields are parsed as HTML, so tags in the recipe data render as
        // formatting.
        textView.setText(Html.fromHtml(detailTextFieldsContent));
        
        // check image url 
        final ImageView mainImageView = (ImageView) rootView
                .findViewById(R.id.imageView);
        String imageUrl = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(
                Feature.GroupedTable_Recipe, featureName, curItem, articleGuid);
        // An empty URL means there is no image, so the view is hidden rather than left as empty
        // space.
        if (!imageUrl.equals(""))
        {
            ImageLoader.getInstance().displayImage(imageUrl, mainImageView, new ImageLoadingListener() 
            {

                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    // A failed download also hides the image view; the other callbacks leave it
                    // unchanged.
                    mainImageView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                }
                
            });
        } else
        {
            mainImageView.setVisibility(View.GONE);
        }
        
        // google analytics
        GA.trackView(
                PEConfigReader.getModuleByString(featureName)
                        .getString("TitleAnalytics"),
                PEConfigReader
                        .getModuleByString(featureName)
                        .getString("TitleAnalytics")
                        + MLFGaIntStrings.GroupedTableRecipesPreparationSuffix,
                PEConfigReader.getModuleByString(featureName).getString(
                        "TextPreparation")
                        + " - "
                        + curItem.get(
                                PEConfigReader.getModuleByString(featureName)
                                        .getString("Name")).getAsString());

        return rootView;
    }
    
    /**
     * Joins the values of the comma-separated fields named in "PreparationFields" with no
     * separator. For example, "Step1,Step2" with values "Mix. " and "Bake." gives "Mix. Bake.".
     * Later fields that are absent or JSON null are skipped.
     */
    String processDetailText(String featureName, JsonObject curItem)
    {
        String fields[] = PEConfigReader.getModuleByString(featureName)
                .getString("PreparationFields").split(",");
        String text = "";

        // String.split drops trailing empty strings, so a value made only of commas gives zero
        // fields and an empty text.
        if (fields.length == 0)
        {
            // Nothing to do here
            text = "";
        } else if (fields.length == 1)
        {
            // try to fetch one field
            text = JsonUtils.getString(curItem, fields[0]);
        } else if (fields.length > 1)
        {
            // The first field and the following ones are taken if present
            text = JsonUtils.getString(curItem, fields[0]);

            // Later fields are appended only when present.
            for (int i = 1; i < fields.length; i++)
            {
                // Only the later fields are checked here; in both branches the first field is read
                // through JsonUtils.getString.
                if (fields[i] != null && curItem.has(fields[i])
                        && !curItem.get(fields[i]).isJsonNull())
                {
                    text += curItem.get(fields[i]).getAsString();
                }
            }
        }

        return text;
    }
}
