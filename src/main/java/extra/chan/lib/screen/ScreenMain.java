/*
 * Shows a full-screen black layout, refreshes ResolutionHandler, then calls loadScreen after a
 * delay; by default the delay is 0 and loadScreen simply finishes the activity. Both loadScreen
 * and getLoadScreenDelay are public and non-final, so a subclass can change what runs and when.
 */
package extra.chan.lib.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import extra.chan.audio.extralimiter.R;
import extra.chan.lib.utils.ResolutionHandler;

public class ScreenMain extends Activity{
	private Context context;

	private FrameLayout main_layout;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Lifts every StrictMode thread check, so disk and network work done on the main thread is
        // not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        
        context = this;
        
    	main_layout = findViewById(R.id.main_layout);
    	// The black layout is added on top of whatever activity_main already placed in
    	// main_layout.
    	main_layout.addView(getLayout());
    	
    	try{
    		ResolutionHandler.renew(this);
        	
        	// Posting to the view's queue runs loadScreen on the main thread after onCreate
        	// returns, even with a delay of 0; if ResolutionHandler.renew throws, nothing is
        	// posted and the activity stays open.
        	main_layout.postDelayed(new Runnable(){
        		@Override
        		public void run(){
        			loadScreen();
        		}
        	}, getLoadScreenDelay());
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	public void loadScreen(){
    	finish();
	}
	
	private RelativeLayout getLayout(){
		RelativeLayout relative_layout;
		RelativeLayout.LayoutParams relative_layoutparams;
		
		relative_layout = new RelativeLayout(this);
		relative_layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT
				, FrameLayout.LayoutParams.FILL_PARENT));
		relative_layout.setBackgroundColor(Color.BLACK);
		
		View view = new View(this);
		// A fixed 240 by 240 pixel empty View centred in the layout; it draws nothing of its own.
		relative_layoutparams = new RelativeLayout.LayoutParams(240, 240);
		relative_layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
		relative_layout.addView(view, relative_layoutparams);
		
		return relative_layout;
	}

	public long getLoadScreenDelay(){
		return 0;
	}
}
