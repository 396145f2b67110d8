/*
 * Sends one JSON POST in the background through Http.post and reports the parsed reply to a
 * Listener on the main thread. The constructor adds an action that matches post_id, plus the
 * shared static access_token except for REGISTER and FORGOT. It then locks the Activity's
 * orientation to its current one, and onPostExecute unlocks it after calling the listener. end
 * stops the task from posting or delivering, and clear drops its references once a result has been
 * handed over.
 */
package extra.chan.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

public class HttpPostAsyncTask extends AsyncTask<Void,Void,JSONObject>{
	
	private Context context;
	private Listener listener;
	private String url = "";

	private JSONObject postObj;
	private JSONObject preObj;
	
	public static int REGISTER = 1;
	public static int LOGIN = 2;
	public static int CHANGE_PASSWORD = 3;
	public static int FORGOT = 4;
	public static int GET_WEATHER = 5;
	private boolean isOutput = true;
	
	private int post_id = 0;
	 
	public static String access_token = "";
	
	public HttpPostAsyncTask(Context _context,int _post_id,JSONObject _obj,Listener _listener) throws Exception{
		context = _context;
		post_id = _post_id;
		listener = _listener;
		
		isOutput = true;
		
		preObj = _obj;
		// postObj is the caller's own object, so action and token are added to it directly;
		// GET_WEATHER uses _obj as is and so needs a non-null object.
		if (preObj == null)
			postObj = new JSONObject();
		else
			postObj = preObj;

		if (post_id == REGISTER){
			postObj.put("action", "register");
		}else if (post_id == LOGIN){
			postObj.put("action", "login");
		}else if (post_id == CHANGE_PASSWORD){
			postObj.put("action", "change_password");
		}else if (post_id == FORGOT){
			postObj.put("action", "forgot");
		}else if (post_id == GET_WEATHER){
			postObj = preObj;
			postObj.put("action", "get_weather");
		}

		if (post_id != REGISTER && post_id != FORGOT){
			postObj.put("token", access_token);
		}
		
		// Holds the screen in its current orientation until the reply arrives; context must be an
		// Activity, or the cast throws.
		if (_context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
			((Activity)_context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			((Activity)_context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		if (isOutput){
			try{
				String result_txt = Http.post(url, postObj);
				
				Log.d("Post result txt",result_txt);
				// An empty reply counts as failure, and so does a reply that is not valid JSON.
				if (result_txt.contentEquals(""))
					return null;
				return new JSONObject(result_txt);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(JSONObject result){
		if (isOutput){
			try{
				// Only a reply whose result field is the string 1 counts as success. A missing
				// field or a null result goes to onError, which can therefore receive null.
				if (result != null && result.getString("result").contentEquals("1")){
					try{ listener.onSuccess(result); }catch(Exception e){ e.printStackTrace(); }
					((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					clear();
					return;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			listener.onError(result);
			((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			clear();
		}else{
			// an ended task still unlocks the orientation it locked
			((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
	
	public interface Listener{
		public void onSuccess(JSONObject data);
		public void onError(JSONObject data);
	}
	
	public void end(){
		Log.d("HttpPostAsyncTask","stop");
		// Both doInBackground and onPostExecute check this flag, so after end a task skips the
		// post and delivers nothing to the listener.
		isOutput = false;
	}
	
	public void clear(){
		preObj = null;
		postObj = null;
		listener = null;
	}
}
