/*
 * Renders scanned SMC Wi-Fi networks as list rows showing an SSID, a signal icon, an iPass badge
 * and a premium marker. The adapter keeps its own reference to the list given to the constructor
 * and overrides getCount, getItem and clear to work on that list directly. getView recycles rows
 * through a Holder stored in each view's tag. getWifiImg picks the icon from whether the network
 * is free and from its UI signal level.
 */
package bzq.mobile;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bzq.mobile.common.HippoTools;

import com.ipass.smartconnect.connection.SMCWiFiNetwork;

import java.util.List;

/**
 * Adapter showing the scanned Wi-Fi networks in a list view.
 */
public class WifisAdapter extends ArrayAdapter {
    private final Resources resources;

    /**
     * The same list object is handed to the superclass. getCount, getItem, clear and getView all
     * read it, so it must not be null.
     */
    List<SMCWiFiNetwork> list;
    private Context mContext;

    public WifisAdapter(final Context pContext, final int pResource,
                        final List pObjects) {
        super(pContext, pResource, pObjects);
        mContext = pContext;
        this.list = pObjects;
        resources = mContext.getResources();
    }

    /**
     * Simplest implementation of convertView pattern.
     *
     * @param position    position of the item in list view
     * @param convertView a recycled view, or null
     * @param parent      the viewgroup parent.
     *
     * @return view instance to render for every position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // position must lie in 0..getCount()-1, because it indexes the held list directly.
        SMCWiFiNetwork net = list.get(position);
        Holder holder;
        // A null convertView means no row is free for reuse, so a new row is inflated and its
        // Holder is cached in the tag. A recycled row reuses that Holder and skips the
        // findViewById lookups.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.wifi_list_item, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Every field is set on each call, because a recycled row would otherwise keep showing the
        // network it displayed before.
        holder.ssid.setText(net.getSsid());
        holder.wifiImg.setImageResource(getWifiImg(net));

        holder.bezeqImg.setVisibility(net.isIpassNetwork() ? View.VISIBLE : View.GONE);
        holder.tvVip.setVisibility(HippoTools.isPremiumIpass(net.getAccessType()) ? View.VISIBLE : View.GONE);

        return convertView;
    }


    /**
     * A null access type hides the premium marker without calling isPremiumIpass.
     */
    private void setVIP(Holder holder, String accessType) {
        if (accessType != null) {
            if (HippoTools.isPremiumIpass(accessType)) {
                holder.tvVip.setVisibility(View.VISIBLE);
            } else {
                holder.tvVip.setVisibility(View.GONE);
            }
        } else {
            holder.tvVip.setVisibility(View.GONE);
        }
    }

    private void setBezeqSupportIcon(Holder holder, boolean isIPass) {
        if (isIPass) {
            holder.bezeqImg.setVisibility(View.VISIBLE);
        } else {
            holder.bezeqImg.setVisibility(View.GONE);
        }
    }

    /**
     * Free networks get one of four Wi-Fi icons by signal level and other networks one of three
     * lock icons. Any level without a case keeps the default wifi3: for example, a non-free
     * network at level 3 matches nothing in the second switch and shows wifi3.
     */
    private int getWifiImg(SMCWiFiNetwork net) {

        int imageRes = R.drawable.wifi3;

        int signal = net.getUiSignalLevel();
        if (net != null && HippoTools.isFreeNetwork(net)) {

            switch (signal) {
                case 0:
                    imageRes = R.drawable.wifi6;
                    break;
                case 1:
                    imageRes = R.drawable.wifi4;
                    break;
                case 2:
                    imageRes = R.drawable.wifi7_copy;
                    break;
                case 3:
                // Levels 3 and 4 share the strongest free-network icon.
                case 4:
                    imageRes = R.drawable.wifi7;
                    break;
            }
        } else {
            switch (signal) {
                case 0:
                    imageRes = R.drawable.lock3;
                    break;
                case 1:
                    imageRes = R.drawable.lock2;
                    break;
                case 2:
                    imageRes = R.drawable.lock1;
                    break;
            }
        }
        return imageRes;

    }

    /**
     * Minimal structure used while recycling view in listview.
     */
    static class Holder {

        ImageView wifiImg;
        ImageView bezeqImg;
        TextView tvVip;
        TextView ssid;

        public Holder(View v) {

            wifiImg = (ImageView) v.findViewById(R.id.wifi_img);
            bezeqImg = (ImageView) v.findViewById(R.id.bezeq_wifi_img);
            tvVip = (TextView) v.findViewById(R.id.tv_bezeq_vip);
            ssid = (TextView) v.findViewById(R.id.wifi_ssid);
        }
    }

    @Override
    public void clear() {

        // Empties the held list directly without calling the base class, so no change notification
        // is sent from here.
        list.clear();
    }

    @Override
    public int getCount() {
        // The count comes from the held list, which matches the positions getView can index.
        return list.size();
    }

    @Nullable
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }
}
