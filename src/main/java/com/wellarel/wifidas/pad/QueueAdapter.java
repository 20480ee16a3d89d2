/*
 * Turns a list of queued transfers into rows that show a direction icon, a name and, only on the
 * first row when QueueList.queueListType is 3, a progress bar. The list is kept by reference, so
 * changes to it appear once the adapter is notified. The icons are decoded once and shared by all
 * rows.
 */
package com.wellarel.wifidas.pad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.util.QueueListItem;

import java.util.ArrayList;

public class QueueAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<QueueListItem> queueList;
	private LayoutInflater mInflater;
	private Bitmap icon_download, icon_upload;
	
	public QueueAdapter(Context context, ArrayList<QueueListItem> downloadQueue) {
		this.context = context;
		this.queueList = downloadQueue;
		createAdapter();
	}
	
	public void createAdapter() {
		initAdapter();
	}

	public int getCount() {
		return queueList.size();
	}
	
	@Override
	public QueueListItem getItem(int position) {
		try {
			return queueList.get(position);
		} catch (NullPointerException e) {
			WifiDasApp.e("position:" +position+",size:"+queueList.size());
			throw e;
		}
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        // Rows are recycled: a new row stores its child views in a ViewHolder tag, so a reused row
        // skips the lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.queuelist_row, null);
            holder = new ViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.QueueList_Icon);
            holder.filename = (TextView)convertView.findViewById(R.id.QueueList_FileName);
            holder.cancel = (Button)convertView.findViewById(R.id.QueueList_Cancel);
            holder.progress = (ProgressBar)convertView.findViewById(R.id.QueueList_Progress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
		
        // A position past the end returns the recycled row unchanged, for example after the list
        // has shrunk.
        if(position>=queueList.size()) {
        	return convertView;
        }
		final QueueListItem item = queueList.get(position);
		
		// only the first row of the queue type 3 list shows transfer progress
		if(position==0&&QueueList.queueListType==3) {
			// ProgressBar takes int values, so sizes above 2^31-1 bytes are counted in KiB
			// instead. A 3221225472-byte file gives a max of 3145728.
			int unit = item.Size > Math.pow( 2, 31 ) -1 ? 1024 : 1;
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setMax((int) (item.Size/unit));
			holder.progress.setProgress((int) (item.Progress/unit));
		} else {
			holder.progress.setVisibility(View.GONE);
		}
		// The cancel button is hidden on every row.
		holder.cancel.setVisibility(View.GONE);
		holder.filename.setText(item.Name);
		// Type 0 gets the download icon, and any other type gets the upload icon.
		if(item.Type==0)
			holder.icon.setImageBitmap(icon_download);
		else
			holder.icon.setImageBitmap(icon_upload);
		
		holder.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		return convertView;
	}
	
	private void initAdapter() {
		mInflater = LayoutInflater.from(context);
	    icon_download = BitmapFactory.decodeResource(context.getResources(), R.drawable.row_download);
	    icon_upload = BitmapFactory.decodeResource(context.getResources(), R.drawable.row_upload);
	}
	
	public class ViewHolder {
		ImageView icon;
		TextView filename;
		Button cancel;
		ProgressBar progress;
	}
}
