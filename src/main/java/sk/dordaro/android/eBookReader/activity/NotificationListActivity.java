/*
 * Shows stored notifications as a list, lets the user delete one or all of them, and shows a
 * notification message passed in by intent. onCreate first prunes old entries through NotifUtil,
 * then loads the rest on a background task that drops entries with a repeated message before
 * handing the list to the adapter. A listener on the "notifList" preferences reloads the list when
 * that store holds more entries than the adapter shows. Each delete path removes entries both from
 * the NotifUtil store and from the adapter's in-memory list, then refreshes the view.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.model.Notification;
import sk.dordaro.android.eBookReader.util.NotifUtil;

import unnamed.TextHelper;

public class NotificationListActivity extends Activity implements AdapterView.OnItemClickListener{

	public ListView listView;
	public SharedPreferences preferences; 
	public Button clearAll, backButton;
	public MyListAdapter listAdapter;
	public ImageView navigationIcon;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	
	@Override
	public void onContentChanged() {
	    super.onContentChanged();
	    // Runs after setContentView, so the noNotif view is linked as the empty view before the
	    // list is used; it is shown whenever the adapter count is zero.
	    View empty = findViewById(R.id.noNotif);
	    ListView list = (ListView) findViewById(R.id.listOfNotifications);
	    list.setEmptyView(empty);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_list_activity_layout);
		//remove old notifications
		NotifUtil.removeOld(NotificationListActivity.this);
		navigationIcon = (ImageView) findViewById(R.id.ImageView_navigation_icon_notiflist);
		backButton = (Button) findViewById(R.id.Button_navigation_notifList_backButton);
		listView = (ListView)findViewById(R.id.listOfNotifications);
		
		// The adapter starts empty and is filled later by getSavedData, so the list briefly shows
		// the empty view.
		listAdapter = new MyListAdapter();
		listView.setAdapter(listAdapter);
		//delete all button
		clearAll = (Button)findViewById(R.id.clearAll);
		clearAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
						new AlertDialog.Builder(NotificationListActivity.this)
			            .setTitle(getString(R.string.notif_list_warning))
			            .setMessage(R.string.notif_list_dialog_deleteALl)
			            .setPositiveButton(R.string.dialog_Button_yes, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	dialog.dismiss();
			                	// Clears the store first, then swaps the adapter to a new empty
			                	// list; notifyDataSetChanged is needed so the rows disappear and
			                	// the empty view appears.
			                	NotifUtil.removeAll(NotificationListActivity.this);
			                	listAdapter.removeAll();
			                	listAdapter.notifyDataSetChanged();
			                }
			
			            })
			            .setNegativeButton(R.string.dialog_Button_no, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                }
			            })
			            .show();
				
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NotificationListActivity.this.finish();
				
			}
		});
		navigationIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				NotificationListActivity.this.finish();
			}
		});
		
		preferences = getSharedPreferences("notifList", MODE_PRIVATE);
		
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		        // Deletions shrink the store, so they do not pass this test, while an added entry
		        // does. Because rows are deduplicated by message, a store holding repeated
		        // messages keeps its count above the row count, and any change then reloads.
		        if ((preferences.getAll().size())>listAdapter.getCount()){
		        	new getSavedData().execute();
		        }
		    }
		};
		
		// The listener is kept in a field so that it stays registered while the activity lives.
		preferences.registerOnSharedPreferenceChangeListener(listener);
		
		new getSavedData().execute();
		listView.setOnItemClickListener(this);
		// Handles the launch intent the same way as intents delivered later.
		onNewIntent(getIntent());
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		//get name and message of notification
		final String name = listAdapter.getItem(position).getName();
		final String itemMessage = listAdapter.getItem(position).getMessage();
		// The dialog text comes from the row's TextView, which getView filled with the item's
		// message.
		String message =((TextView) view.findViewById(R.id.list_item_content)).getText().toString();
		
		new AlertDialog.Builder(this)
			            .setTitle(getString(R.string.app_name))
			            .setMessage(message)
			            .setPositiveButton(R.string.notif_list_close, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss();
	                }
			            })
			
			            .setNegativeButton(R.string.notif_list_clear, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
		                	dialog.dismiss();
		                	// The list shows one row per distinct message, so every stored entry
		                	// with that message is removed, each by its "notifikace" plus name
		                	// key. Example: entries named a and b that share message X remove keys
		                	// "notifikacea" and "notifikaceb" but only one row.
		                	for (Notification n : NotifUtil.getAll(NotificationListActivity.this)) {
		                		if (n.getMessage().equals(itemMessage)) {
		                			NotifUtil.remove("notifikace"+n.getName(),NotificationListActivity.this);
		                		}
		                	}
		                	// The list row is removed by position, while the store entries with its
		                	// message are removed by name.
		                	listAdapter.removeItem(position);
		                	listAdapter.notifyDataSetChanged();
	                }
			           })
			            .show();
	}

	@Override
	public void onNewIntent(Intent intent){
		Bundle bundle = intent.getExtras();
		// getInt returns 0 when the key is absent, so only intents carrying a nonzero "notif"
		// extra start the Worker cancel request and show the message.
		if ((bundle != null) &&(bundle.getInt("notif")!=0) ){
			Intent startIntent = new Intent(this, Worker.class);
			startIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelNotifications");
			startService(startIntent);
			showNotification(bundle.getString("notif_message"));
		}
	}
	
	/**
	 * Shows a single message with only a close button; nothing is removed from the store.
	 */
	public void showNotification(String message){
		new AlertDialog.Builder(this)
			            .setTitle(getString(R.string.app_name))
			            .setMessage(message)
			            .setPositiveButton(R.string.notif_list_close, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss();
	                }
			            })
			            .show();
	}
	
	//load all notification
	public class getSavedData  extends AsyncTask<Void, Void, ArrayList>{ 
		/**
		 * Replaced in onPostExecute by the deduplicated list, which then becomes the adapter's
		 * backing list.
		 */
		ArrayList<Notification> list = new ArrayList<Notification>();
		@Override
		public void onPreExecute(){
		}
		/**
		 * Runs on the background thread through doInBackground, so the store is read off the UI
		 * thread.
		 */
		public ArrayList getAllNotifications(){
			return NotifUtil.getAll(NotificationListActivity.this);
		}
		@Override
		public ArrayList doInBackground(Void... arg0) {
			return getAllNotifications();
		}
		@Override
		public void onPostExecute(ArrayList arr) {
			list = removeDuplicates((ArrayList<Notification>) arr);
			
			listAdapter.updateNotificationList(list);
			listAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Keeps the first entry of each message and preserves input order by scanning the output
		 * for an equal message. Example: messages A, B, A, C give A, B, C.
		 */
		private ArrayList<Notification> removeDuplicates(ArrayList<Notification> inputList)
		{
			ArrayList<Notification> outList = new ArrayList<Notification>();
			for(int i = 0; i < inputList.size(); i++)
			{
				boolean found = false;
				for(int j = 0; j < outList.size(); j++)
				{
					if(inputList.get(i).getMessage().equals(outList.get(j).getMessage()))
					{
						found = true;
						break;
					}
				}
				if(!found)
				{
					outList.add(inputList.get(i));
				}
			}
			return outList;
		}
	}
	
	/**
	 * Stored in each row's tag so recycled rows can be rebound without looking up their views
	 * again.
	 */
	public class ViewHolder{
		public TextView text;
		public Button deleteButton;
	}
	
	//implementation of adapter class
	public class MyListAdapter extends BaseAdapter{
		/**
		 * Replaced wholesale by updateNotificationList and removeAll, so the reference held here
		 * changes over time.
		 */
		public ArrayList<Notification> notifications = new ArrayList<Notification>();
		public LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

		@Override
		public int getCount() {
			return notifications.size();
		}

		@Override
		public Notification getItem(int position) {
			return notifications.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The id is simply the position, so it changes whenever an earlier row is removed.
			return position;
		}

		//overriding getView to change layout in position
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A row is inflated and given its delete listener only when no recycled view is
			// offered; the else branch rebinds text and tag only.
			if(convertView == null){
				LinearLayout listItem = (LinearLayout) inflater.inflate(R.layout.list_item_notification, parent, false);
				
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.text = (TextView) listItem.findViewById(R.id.list_item_content);
				viewHolder.text.setText(notifications.get(position).getMessage());
				viewHolder.deleteButton = (Button) listItem.findViewById(R.id.list_item_delete);
				// The listener reads this tag when clicked, so the position must be refreshed on
				// every bind.
				viewHolder.deleteButton.setTag(position);
				viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
							// recycled rows keep their listener, so the current position is read from the tag
							final int itemPosition = (Integer) arg0.getTag();
							new AlertDialog.Builder(NotificationListActivity.this)
				            .setTitle(getString(R.string.notif_list_warning))
				            .setMessage(R.string.notif_list_dialog_delete)
				            .setPositiveButton(R.string.dialog_Button_yes, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                	dialog.dismiss();
				                	// Removes only the one store entry keyed from "notifikace" and
				                	// this item's name, unlike the item-click clear, which removes
				                	// every entry sharing the message.
				                	NotifUtil.remove(TextHelper.concatStrings("notifikace",notifications.get(itemPosition).getName()),NotificationListActivity.this);
				                	MyListAdapter.this.removeItem(itemPosition);
				                	MyListAdapter.this.notifyDataSetChanged();
				                }
			
				            })
				            .setNegativeButton(R.string.dialog_Button_no, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                    dialog.dismiss();
				                }
				            })
				            .show();
					
				}
				});
				listItem.setTag(viewHolder);
				return listItem;
			}
			else{
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.text.setText(notifications.get(position).getMessage());
				// Without this update a recycled row's listener would delete the item it showed
				// before recycling.
				viewHolder.deleteButton.setTag(position);
				return convertView;
			}
		}
		
		public void updateNotificationList(ArrayList<Notification> list){
			// The passed list becomes the backing list itself, so later removals change that same
			// list object.
			notifications = list;
		}
		public void removeAll(){
			notifications = new ArrayList<Notification>();
		}
		public void removeItem(int position){
			// Removal shifts later items down by one; their tags are corrected when
			// notifyDataSetChanged causes the rows to rebind.
			notifications.remove(position);
		}
		
	} 	
}
