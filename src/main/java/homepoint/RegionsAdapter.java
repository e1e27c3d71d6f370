/*
 * Adapter that renders a list of Region cells with names, car and free order counts, selection,
 * home marker and a temporary new-orders highlight. It keeps the caller's list and changes Region
 * objects in place, calling notifyDataSetChanged after each change so the widget redraws.
 * flashNewOrders sets the highlight and posts a delayed clear on a Handler, which looks the region
 * up again by id. Text size comes from the theme when constructed and can be overridden in dp.
 */
package homepoint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import java.util.List;
import java.util.Locale;

import su.zenlebex.client.R;
import su.zenlebex.client.model.Region;
import su.zenlebex.client.ui.widgets.SquareGridLayout;

public class RegionsAdapter extends BaseAdapter
{
    /**
     * The caller's list itself; count setters mutate its elements, so the caller sees the new
     * values.
     */
    private List regions;
    private Context context;
    /**
     * Null means nothing is selected; comparisons use equals, so a null id never matches.
     */
    private Integer selectedId = null;
    /**
     * Set only by setSelected; setSelectedRegion keeps the previous value, and when it is still
     * null the cell text shows "null" for it.
     */
    private Integer selectedCount = null;
    private Integer homeId = null;
    private Float textSize = null;

    /**
     * The new-orders highlight stays on for 400 ms.
     */
    static int highlightDelayMs = 400;
    /**
     * The no-argument Handler is bound to the Looper of the thread creating the adapter, so
     * delayed clears run on that thread.
     */
    final Handler handler = new Handler();

    static class ViewHolder
    {
        SquareGridLayout layoutView;
        TextView titleText;
        TextView contentText;
        ImageView homeImage;
    }

    public RegionsAdapter(Context context) {
        super();
        this.context = context;
        initTextSize();
    }

    public void setRegions(List regions) {
        this.regions = regions;
        notifyDataSetChanged();
    }

    public void setHomeRegion(Integer id) {

        // Null-aware comparison; an unchanged home id skips a redraw.
        if (id == null ? homeId == null : id.equals(homeId))
            return;

        homeId = id;
        notifyDataSetChanged();
    }

    public void setRegionFreeOrders(int id, int count) {

        Region region = findRegion(id);

        if (region == null)
            return;

        region.freeOrderCount = count;
        notifyDataSetChanged();
    }

    public void setRegionCars(int id, int count) {

        Region region = findRegion(id);

        if (region == null)
            return;

        region.carCount = count;
        notifyDataSetChanged();
    }

    public void setRegionCounts(int id, int carCount, int orderCount) {

        Region region = findRegion(id);

        if (region == null)
            return;

        region.carCount = carCount;
        region.freeOrderCount = orderCount;
        notifyDataSetChanged();
    }

    public void setSelected(int id, int carCount) {
        selectedId = id;
        selectedCount = carCount;
        notifyDataSetChanged();
    }

    public void setSelectedRegion(Integer id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    public boolean isSelected(int id) {
        // The null check must come first because comparing with an int unboxes selectedId.
        return selectedId != null && selectedId == id;
    }

    /**
     * Linear scan returning the first match; null when no list is set or no id matches.
     */
    public Region findRegion(int id) {

        if (regions != null)
            for (Object obj : regions)
                if (((Region)obj).id == id)
                    return (Region)obj;

        return null;
    }

    /**
     * Repeated flashes each post their own clear, so flashing at 0 ms and 300 ms ends the
     * highlight at 400 ms, and the second clear at 700 ms changes nothing.
     */
    public void flashNewOrders(final int id) {

        try {
            final Region region = findRegion(id);

            if (region == null)
                return;

            // Highlight the region
            region.hasNewOrders = true;
            notifyDataSetChanged();

            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Searches the current list again, so if the region was removed meanwhile
                    // nothing is cleared.
                    clearNewOrders(id);
                }
            };

            handler.postDelayed(runnable, highlightDelayMs);

        } catch (IndexOutOfBoundsException ignored) {
        } catch (NullPointerException ignored) {
        }
    }

    // Remove the new-orders highlight of the region
    private void clearNewOrders(final int id) {

        Region region = findRegion(id);

        if (region == null)
            return;

        region.hasNewOrders = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports zero items before setRegions, because getItem would fail on a null list.
        return regions != null? regions.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return regions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions, not region ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder item;
        Region region = (Region)getItem(position);

        // Only a new view is inflated and tagged; a recycled view reuses the holder stored in its
        // tag.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_regions, parent, false);
            item = createViewHolder(convertView);
            convertView.setTag(item);

        } else
            item = (ViewHolder)convertView.getTag();

        // A recycled view with no holder tag is returned unchanged.
        if (item == null)
            return convertView;

        final boolean selected = region.id.equals(selectedId);
        item.titleText.setText(region.name);
        item.layoutView.setHasNewOrders(region.hasNewOrders);
        item.layoutView.setHasfree(region.hasFree());
        item.layoutView.setRegistered(selected);

        // For example selected count 2 with 5 cars and 3 free orders shows "2/5:3"; an unselected
        // cell shows "5:3".
        if (selected)
            item.contentText.setText(String.format(Locale.getDefault(), "%d/%d:%d", selectedCount, region.carCount, region.freeOrderCount));
        else
            item.contentText.setText(String.format(Locale.getDefault(), "%d:%d", region.carCount, region.freeOrderCount));

        if (textSize != null) {
            // textSize is in pixels, so COMPLEX_UNIT_PX stops it from being scaled a second time.
            item.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            item.contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        final boolean home = region.id.equals(homeId);
        item.homeImage.setVisibility(home? View.VISIBLE : View.GONE);

        if (home) {
            // Customize image view to text size.

            int size = Math.round(item.contentText.getTextSize());
            ViewGroup.LayoutParams params = item.homeImage.getLayoutParams();
            // The home icon is a square as tall as the content text; layout params are set only
            // when the size differs.
            if (params.height != size) {
                params.height = size;
                params.width = size;
                item.homeImage.setLayoutParams(params);
            }
            // Tinting with the current text color keeps the icon matching the text in every cell
            // state.
            ImageViewCompat.setImageTintList(item.homeImage, ColorStateList.valueOf(item.contentText.getCurrentTextColor()));
        }

        return convertView;
    }

    private ViewHolder createViewHolder(View convertView)
    {
        ViewHolder item = new ViewHolder();
        item.titleText = convertView.findViewById(R.id.regionItemTitleText);
        item.contentText = convertView.findViewById(R.id.regionItemContentText);
        item.homeImage = convertView.findViewById(R.id.regionItemHomeImage);
        item.layoutView = convertView.findViewById(R.id.regionItemLayoutView);
        return item;
    }

    private void initTextSize()
    {
        TypedValue storedValue = new TypedValue();
        // Resolves the theme's textSize attribute, and getDimension converts it to pixels with the
        // display metrics.
        context.getApplicationContext().getTheme().resolveAttribute(android.R.attr.textSize, storedValue, true);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        textSize = storedValue.getDimension(metrics);
    }

    /**
     * Set the size of the text
     *
     * @param size The size in dp.
     */
    public void setTextSizeDp(float size)
    {
        // Get the display metrics of the context
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Set the raw text size
        textSize = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, metrics));
    }
}
