/*
 * A list screen whose EfficientAdapter draws one row per entry of the static Main.NETWORKS_SORTED.
 * Rows are recycled through a ViewHolder stored as the view tag. Each row shows the SSID, a signal
 * icon from Main.signalToDrawable, the security text, a lock icon and a state icon. The lock icon
 * depends on whether the network is secured and whether a login is saved under SSID+"_id" in the
 * "freewifispot" preferences.
 */
package fr.pb.freewifispot;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListAdapter extends ListActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new EfficientAdapter(this));
	}
	
	protected static class EfficientAdapter extends BaseAdapter {
		protected LayoutInflater mInflater; 
		protected Context mContext;
		
		/**
		 * Caches the row's child views so that findViewById runs only when a row is first
		 * inflated.
		 */
		static class ViewHolder {
			TextView text;
			TextView text2;
			ImageView icon;
			ImageView signal;
			ImageView state;
		}
		
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}
		
		@Override
		public int getCount() {
			// Read on every call, so the list follows whatever Main.NETWORKS_SORTED holds when the
			// adapter is asked.
			return Main.NETWORKS_SORTED.size(); // size of list
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the network at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflate and tag a new row only when there is no recycled one; otherwise reuse the
			// holder from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list, null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.ssid);
				holder.text2 = (TextView) convertView.findViewById(R.id.text);
				holder.icon = (ImageView) convertView.findViewById(R.id.secu);
				holder.signal = (ImageView) convertView.findViewById(R.id.signal);
				holder.state = (ImageView) convertView.findViewById(R.id.state);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			SharedPreferences MyPref = mContext.getSharedPreferences("freewifispot", Context.MODE_PRIVATE);
			holder.text.setText(Main.NETWORKS_SORTED.get(position).Ssid());
			holder.signal.setImageResource(Main.signalToDrawable(Main.NETWORKS_SORTED.get(position).Level()));
			String sec = Main.NETWORKS_SORTED.get(position).Security();
			holder.text2.setText(sec);
			
			// Icon choice: secured network gives red_lock; open network with a saved "_id" gives
			// green_lock; any other open network gives green.
			if (!TextUtils.isEmpty(sec)) {
				holder.icon.setImageResource(R.drawable.red_lock);
			} else {
  				if (!TextUtils.isEmpty(MyPref.getString(Main.NETWORKS_SORTED.get(position).Ssid()+"_id", null))) {
					holder.icon.setImageResource(R.drawable.green_lock);
				} else {
					holder.icon.setImageResource(R.drawable.green);
				}
			}
			
			// Reset to visible because a recycled row may have been hidden for an earlier network.
			holder.state.setVisibility(View.VISIBLE);
			
			int etat = Main.NETWORKS_SORTED.get(position).Etat();
			
			// The currently connected SSID always shows ok, whatever its Etat value; values other
			// than 0, 1 and 2 hide the state icon.
			if (etat == 0 || Main.SSID.equals(Main.NETWORKS_SORTED.get(position).Ssid())) {
				holder.state.setImageResource(R.drawable.ok);
			} else if (etat == 1) { 
				holder.state.setImageResource(R.drawable.star1);
			} else if (etat == 2) { 
				holder.state.setImageResource(R.drawable.star); 
			} else {
				holder.state.setVisibility(View.INVISIBLE);
			}
			
			return convertView; 
		}
	}
}
