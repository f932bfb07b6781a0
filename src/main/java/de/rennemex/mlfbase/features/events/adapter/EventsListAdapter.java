package de.rennemex.mlfbase.features.events.adapter;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.events.EventsDetailActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * One row per cached event in the order of "articles": the title field as main text and the start
 * date as sub text. A row opens the detail with its index into "articles".
 */
public class EventsListAdapter extends BaseAdapter {
	public static class ViewHolder {
		public TextView textView;
		public TextView textView2;
	}

	JsonArray items;
	private String featureName;

	public EventsListAdapter(String featureName) throws NoDataException {
		this.featureName = featureName;
		try {
			CacheModel cachedItem = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
					.where(CacheModelDao.Properties.FeatureType.eq(Feature.Events.name()))
					.where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);
			items = new JsonParser().parse(cachedItem.getValue()).getAsJsonObject().get("articles").getAsJsonArray();
		} catch (Exception e) {
			// No cached row, no JSON object or no "articles" array: callers start a load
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
		if (convertView == null) {
			convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.activity_events_rowlayout, parent, false);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.mainText);
			holder.textView2 = (TextView) convertView.findViewById(R.id.subText);
			convertView.setTag(holder);
			ImageView arrowImage = (ImageView) convertView.findViewById(R.id.image1);
			arrowImage.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"), PorterDuff.Mode.MULTIPLY);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		App.getInstance().processTableItemsTextColor(convertView);

		JsonObject item = items.get(position).getAsJsonObject();
		holder.textView.setText(fieldText(item, "DetailsTitleField"));
		holder.textView2.setText(fieldText(item, "DateStartField"));

		convertView.setOnClickListener(getOnClickListener(position));
		return convertView;
	}

	/** The item's value of the field the config key names, "" when it is missing. */
	private String fieldText(JsonObject item, String configKey) {
		String field = PEConfigReader.getModuleByString(featureName).getString(configKey);
		return item.has(field) ? item.get(field).getAsString() : "";
	}

	private View.OnClickListener getOnClickListener(final int position) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(App.getInstance(), EventsDetailActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("CALLER_FEATURENAME", featureName);
				// The detail indexes the raw "articles" array and the image list with it
				intent.putExtra("SELECTEDINDEX", position);
				App.getInstance().startActivity(intent);
			}
		};
	}
}
