/*
 * Shows a list of Article objects as two-line rows: the title in bold unless the article's record
 * is marked read, and its "date" field below. setItems swaps in a new list and redraws, and
 * getView reuses or inflates each row.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client.model.Article;

/**
 * The news list: each article's title (bold while unread) and date.
 */
public class ArticleAdapter extends BaseAdapter {

	private final Context context;
	private List<Article> items = new ArrayList<>();

	public ArticleAdapter(Context context) {
		this.context = context;
	}

	public void setItems(List items) {
		// A null list becomes empty, so getCount and getView never see null. The given list is
		// kept as it is, not copied.
		this.items = items != null ? items : new ArrayList<>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Only a fresh row is inflated. Both texts are set on every call, so a recycled row never
		// keeps a previous article's values.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Article article = items.get(position);
		TextView title = view.findViewById(android.R.id.text1);
		title.setText(article.getTitle());
		title.setTypeface(null, article.record.read ? Typeface.NORMAL : Typeface.BOLD);
		String date = article.getData().optString("date", "");
		TextView subtitle = view.findViewById(android.R.id.text2);
		// A digits-only value is read as milliseconds and formatted with the device's date format;
		// any other text, including the empty default, is shown unchanged.
		subtitle.setText(date.matches("\\d+") ? DateFormat.getDateFormat(context).format(Long.parseLong(date)) : date);
		return view;
	}
}
