/*
 * Stores notifications as JSON strings in one private preferences file, each keyed by "notifikace"
 * plus a millisecond timestamp. getAll rebuilds them sorted newest first. save calls removeOld
 * after every write so that at most 200 entries are kept, deleting the oldest first.
 */
package sk.dordaro.android.eBookReader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dordaro.android.eBookReader.model.Notification;

public class NotifUtil {
	
	public static void save(String message, String name, Context context){
		if(message.equals(""))  message = "";

		Date date = new Date();
		// Zero-padded fields from year down to milliseconds make these strings sort
		// lexicographically in time order, which getAll and removeOld rely on. Two saves in the
		// same millisecond share a key, and the later one overwrites the earlier.
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS");
		String strDate = df.format(date);
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("notifList", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		try {
			JSONObject json = new JSONObject();
			
			json.putOpt("nazev", "notifikace" + strDate);	
			json.putOpt("message", message);

			editor.putString("notifikace" + strDate, json.toString());
			// commit writes synchronously, so the removeOld call below already reads the new
			// entry.
			editor.commit();
			
		} catch (Exception e) {
			Log.e("Notification","JSONError save");
		}
		
		removeOld(context);
	}
	
	public static ArrayList<Notification> getAll(Context c){
		ArrayList<Notification> list = new ArrayList<Notification>();
		
		Map<String, ?> allContent = c.getSharedPreferences("notifList", Context.MODE_PRIVATE).getAll();

		for (Map.Entry<String, ?> entr : allContent.entrySet()) {
			try {
				JSONObject json = new JSONObject(entr.getValue().toString());
				
				// Stripping the prefix leaves only the timestamp as the Notification name, so
				// remove callers must add "notifikace" back to rebuild the key.
				String name = json.optString("nazev").replace("notifikace", "");
				
				list.add(new Notification(name, json.optString("message")));
			} catch (JSONException e) {
				Log.e("NotificationParseJSON","Nastala chyba");
			}catch (NullPointerException e) {
				Log.e("NotificationParseNull","Nastala chyba");
			}
		}
		
		// This reverses a case-insensitive name order, so the newest timestamp comes first.
		Collections.sort(list,Collections.reverseOrder(new Comparator<Notification>() {
			@Override
			public int compare(Notification lhs, Notification rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		}));
		
		return list;
	}
	
	public static void remove(String name, Context c){
		SharedPreferences sharedPreferences = c.getSharedPreferences("notifList", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(name).commit();
	}
	
	public static void removeAll(Context c){
		c.getSharedPreferences("notifList", Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	public static void removeOld(Context c){
		ArrayList<Notification> list = getAll(c);
		
		if(list.size() > 200){
			int remaining = list.size();
			
			// Walks from the end of the list, where the oldest entries are, deleting until 200
			// remain; with 203 entries the three oldest are removed.
			for (int pos = list.size()-1; pos >= 0; pos--) {
				Notification not = list.get(pos);
				if(remaining > 200){
					remove("notifikace" + not.getName(), c);
					remaining--;
				}else break;
			}
		}
	}
}
