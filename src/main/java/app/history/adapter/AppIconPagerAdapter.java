/*
 * Supplies a ViewPager with one page per NotificationInfo. Each page is inflated from layout_app,
 * filled with the item's title, description and image, and added to the container. The page view
 * itself is the key object that isViewFromObject compares and destroyItem removes.
 */
package app.history.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.ixdevex.notificationhistorylog.R;

import java.util.List;

import models.NotificationInfo;

public class AppIconPagerAdapter extends PagerAdapter {

    private Context context;
    private List<NotificationInfo> items;
    private final LayoutInflater inflater;

    public AppIconPagerAdapter(List<NotificationInfo> items, Context context) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast assumes the root of layout_app is a LinearLayout. The object here is the view
        // that instantiateItem returned.
        container.removeView((LinearLayout) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Passing false returns the page root rather than the container, so the explicit addView
        // below attaches it exactly once.
        View view = inflater.inflate(R.layout.layout_app, container, false);

        ImageView imageViewIcon = view.findViewById(R.id.imageViewAppIcon);
        TextView textViewLabel = view.findViewById(R.id.textViewAppLabel);
        TextView textViewPackage = view.findViewById(R.id.textViewAppPackage);

        NotificationInfo info = items.get(position);
        textViewLabel.setText(info.getTitle());
        textViewPackage.setText(info.getDescription());

        Glide
                .with(context)
                .load(info.getImageRes())
                .into(imageViewIcon);

        // attach the object to view
        view.setTag(info);

        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the view itself as the key.
        return view == object;
    }
}
