package de.rennemex.mlfbase.features.barcode_poster.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.BarcodePosterModel;
import de.rennemex.mlfbase.BarcodePosterModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.barcode_poster.BarcodePosterDetailActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Custom list adapter for the barcode poster list.
 */
public class BarcodePosterListAdapter extends BaseAdapter {
	public static class ViewHolder {
		public TextView textView;
		public TextView scanDate;
	}

	/**
	 * Loaded once in the constructor. Rows stored later for this feature appear only in a new
	 * adapter.
	 */
	List<BarcodePosterModel> items;
	private String featureName;

	/**
	 * Constructor.
	 * 
	 * @param featureName
	 */
	public BarcodePosterListAdapter(String featureName) {

		// Store the featureName
		this.featureName = featureName;

		// Load all items belonging to this module
		items = App.getInstance().getDaoSession().getBarcodePosterModelDao().queryBuilder().where(BarcodePosterModelDao.Properties.FeatureName.eq(featureName)).list();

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
			// Passing parent with false gives the row the parent's layout params without attaching
			// it, because the list attaches rows itself.
			convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.activity_barcode_poster_rowlayout, parent, false);
			holder = new ViewHolder();

			holder.textView = (TextView) convertView.findViewById(R.id.mainText);
			holder.scanDate = (TextView) convertView.findViewById(R.id.date);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Check for any text color changes required
		App.getInstance().processTableItemsTextColor(convertView);

		// Extract value
		String title = items.get(position).getItemTitle();
		// getScanDate is taken as milliseconds since the epoch and shown as day.month.year, for
		// example 05.03.2021.
		String date = new SimpleDateFormat("dd.MM.yyyy").format(new Date(items.get(position).getScanDate()));

		// Check if value not null
		if (title != null) {
			holder.textView.setText(title);
		}

		else {
			// Cleared explicitly because a recycled row would otherwise keep the previous item's
			// title.
			holder.textView.setText("");
		}

		// Set the date
		holder.scanDate.setText(date);

		// Set OnClickListener
		convertView.setOnClickListener(getOnClickListener(position));

		return convertView;
	}

	/**
	 * Does nothing.
	 */
	public void refreshListView() {
	}

	/**
	 * Returns a {@link View.OnClickListener} for the {@code position} item.
	 * 
	 * @param position
	 *            the item of interest
	 * @return new {@link View.OnClickListener}
	 */
	private View.OnClickListener getOnClickListener(final int position) {
		// The listener captures the position at bind time. getView replaces it on every bind, so a
		// recycled row always opens the item it currently shows.
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Check if this model represents URL
				if (items.get(position).getArticleNumber().equals("URL"))

				{
					// An article number of exactly "URL" marks a link row, whose URL opens in an
					// external viewer.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(items.get(position).getURL()));
					// NEW_TASK is required because this starts from the application context, not
					// an Activity.
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					App.getInstance().startActivity(
							browserIntent);

				}

				// Model represents an article
				else {
					Intent intent = new Intent(App.getInstance(), BarcodePosterDetailActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("CALLER_FEATURENAME", featureName);
					// SELECTEDINDEX is the position in this feature's query result order.
					intent.putExtra("SELECTEDINDEX", position);
					intent.putExtra("ARTICLEGUID", items.get(position).getArticleGUID());
					intent.putExtra("ARTICLENUMBER", items.get(position).getArticleNumber());
					App.getInstance().startActivity(intent);
				}

			}
		};
	}
}
