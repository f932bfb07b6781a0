package de.rennemex.mlfbase.features.branches.adapter;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.branches.BranchesDetailActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * Custom list adapter for the branches list.
 */
public class BranchesListAdapter extends BaseAdapter {
	public static class ViewHolder {
		public TextView textView;
		public TextView textView2;
	}

	/**
	 * The "articles" array from the cached JSON. It is never null once the constructor returns,
	 * because every failure throws.
	 */
	JsonArray items;
	private String featureName;
	private ImageView arrowImage;

	/**
	 * Constructor.
	 * 
	 * @param featureName
	 * @throws NoDataException
	 */
	public BranchesListAdapter(String featureName) throws NoDataException {

		// Store the featureName
		this.featureName = featureName;

		// Use try / catch to determine if this is even possible
		try {
			// Extract data for mapping and display, start by reading cached
			// data
			CacheModel cachedItem = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
					.where(CacheModelDao.Properties.FeatureType.eq(Feature.Branches.name()))
					.where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);

			// Parse the string as JSON and extract the JSONArray
			JsonParser parser = new JsonParser();
			JsonElement jsonElement = parser.parse(cachedItem.getValue());
			JsonObject jsonObject = jsonElement.getAsJsonObject();

			// Get JSONArray, store it for later usage
			items = jsonObject.get("articles").getAsJsonArray();

		} catch (Exception e) {
			// Any failure becomes NoDataException, which callers use to start a load. This covers
			// no cached row (get(0) on an empty list), text that is not a JSON object, and a
			// missing or non-array "articles". Only the first matching cache row is read.
			throw new NoDataException();
		}

	}



	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Create view holder and inflate view
		if (convertView == null) {
			convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.activity_branches_rowlayout, parent, false);
			holder = new ViewHolder();

			holder.textView = (TextView) convertView.findViewById(R.id.mainText);
			holder.textView2 = (TextView) convertView.findViewById(R.id.subText);

			convertView.setTag(holder);

			// Found and tinted only when a row is inflated, so recycled rows keep their tint. The
			// field holds only the most recently inflated row's image.
			arrowImage = (ImageView) convertView.findViewById(R.id.image1);
			arrowImage.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"), PorterDuff.Mode.MULTIPLY);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Check for any text color changes required
		App.getInstance().processTableItemsTextColor(convertView);

		// Extract values
		if (items.get(position).getAsJsonObject().has(PEConfigReader.getModuleByString(featureName).getString("Uebersicht1"))
				&& items.get(position).getAsJsonObject().get(PEConfigReader.getModuleByString(featureName).getString("Uebersicht1")).isJsonPrimitive()) {
			// The module config key Uebersicht1 names the JSON field shown as main text. Rows
			// without that field, or with JSON null or an object in it, get empty text so
			// recycled rows show nothing stale.
			holder.textView.setText(items.get(position).getAsJsonObject().get(PEConfigReader.getModuleByString(featureName).getString("Uebersicht1")).getAsString());
		} else
			holder.textView.setText("");
		if (items.get(position).getAsJsonObject().has(PEConfigReader.getModuleByString(featureName).getString("Uebersicht2"))
				&& items.get(position).getAsJsonObject().get(PEConfigReader.getModuleByString(featureName).getString("Uebersicht2")).isJsonPrimitive()) {
			// Same rule for the Uebersicht2 field shown as sub text.
			holder.textView2.setText(items.get(position).getAsJsonObject().get(PEConfigReader.getModuleByString(featureName).getString("Uebersicht2")).getAsString());
		} else
			holder.textView2.setText("");

		// Set OnClickListener
		convertView.setOnClickListener(getOnClickListener(position));

		return convertView;
	}


	/**
	 * Returns a {@link View.OnClickListener} for the {@code position} item.
	 * 
	 * @param position
	 *            the item of interest
	 * @return new {@link View.OnClickListener}
	 */
	private View.OnClickListener getOnClickListener(final int position) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent intent = new Intent(App.getInstance(), BranchesDetailActivity.class);
				// NEW_TASK is required because this starts from the application context, not an
				// Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Each article needs a string "ArticleGuid"; the detail screen gets it together
				// with the feature name.
				intent.putExtra("ARTICLEGUID", items.get(position).getAsJsonObject().get("ArticleGuid").getAsString());
				intent.putExtra("CALLER_FEATURENAME", featureName);
				App.getInstance().startActivity(intent);

			}
		};
	}
}
