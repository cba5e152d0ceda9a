/*
 * Builds the setup list rows, putting each SetupItem's name and value into a recycled row view.
 * Each row's ViewHolder is stored in its view tag, so reused rows skip the findViewById lookups.
 */
package kr.co.lantavio.mbox;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SetupAdapter extends ArrayAdapter<SetupItem> {

	private ArrayList<SetupItem>		infoList;
	private LayoutInflater		inflater;
	private Context		mContext;
	/**
	 * Holds only the holder for the row being bound by the current getView call.
	 */
	private ViewHolder mViewHolder;
	
	public SetupAdapter(Context context, int textViewResourceId, ArrayList<SetupItem> object) {
		super(context, textViewResourceId, object);
		inflater = LayoutInflater.from(context);
		mContext = context;
		infoList = object;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			// A new row gets a holder stored in its tag; a recycled row reads the holder back.
			mViewHolder = new ViewHolder();
			v = inflater.inflate(R.layout.setup_item, null);
			mViewHolder.title = (TextView) v.findViewById(R.id.title);
			mViewHolder.content = (TextView) v.findViewById(R.id.content);
			v.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) v.getTag();
		}

		// Reads the same list given to the superclass, so changes to item fields show after
		// notifyDataSetChanged.
		SetupItem item = infoList.get(position);

		if (item != null) {
			mViewHolder.title.setText(item.name);
			mViewHolder.content.setText(item.value);
			// Secret values are shown masked.
			if(item.isSecret) {
				mViewHolder.content.setTransformationMethod(PasswordTransformationMethod.getInstance());
			} else {
				// A recycled row drops the mask of a secret item it showed before.
				mViewHolder.content.setTransformationMethod(null);
			}
		}

		return v;
	}

	class ViewHolder {
		TextView title;
		TextView content;
	}
}
