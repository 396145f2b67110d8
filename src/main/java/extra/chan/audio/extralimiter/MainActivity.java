/*
 * Builds a single-screen audio equalizer UI in code and drives a FilterPlayer from it. The UI has
 * a right-hand menu (source, play, band, loop), two EqualizerView panels for the lower and upper
 * halves of the bands, a file-name label, a Mobile Ads banner and a source-selection overlay.
 * Gains live in eqArr, which is sent to the player multiplied by 10 and saved through
 * DatabaseManager after every change. Any change of source goes through resetFilterPlayer, which
 * ends the old player and builds a new one. Player callbacks are passed to the UI thread with
 * runOnUiThread.
 */
package extra.chan.audio.extralimiter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import extra.chan.audio.extralimiter.FilterPlayer.Mode;
import extra.chan.audio.extralimiter.abstracts.BandNum;
import extra.chan.audio.extralimiter.abstracts.EqualizerView;
import extra.chan.audio.extralimiter.screen.ScreenFileList;
import extra.chan.audio.extralimiter.utils.DatabaseManager;
import extra.chan.lib.abstracts.ExIconButton;
import extra.chan.lib.abstracts.ExLabel;
import extra.chan.lib.abstracts.ExLine;
import extra.chan.lib.abstracts.ExTitle;
import extra.chan.lib.utils.Fun;
import extra.chan.lib.utils.ResolutionHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Request code for the file list; onActivityResult only acts on results that carry this code.
	 */
	private static final int SCREEN_FILE_LIST = 1002;

	private static String TAG = "MainActivity";

	/**
	 * Stays null if onCreate fails before resetFilterPlayer runs and after onDestroy, so every
	 * handler checks it first.
	 */
	private FilterPlayer filterPlayer = null;

	// 0 loop one, replay the current audio file
	// 1 loop folder, play the next audio file in the folder
	// 2 no loop
	private int loopMode = 0;

	private FrameLayout main_layout;

	private ExLabel btn_file;
	private ExLabel btn_loop;
	private ExIconButton btn_play;

	private ExLabel el_fileName;

	private EqualizerView eqv;
	private EqualizerView eqv2;

	private AdView adView = null;

	/**
	 * Starting band count. setBandNum applies it in onCreate, and a stored setting can then
	 * replace it.
	 */
	private int bandNum = BandNum.BAND_32;

	/**
	 * One gain per band in slider units, with length always equal to bandNum. Lower-panel indices
	 * come first, then upper-panel indices.
	 */
	private double[] eqArr;

	/**
	 * Acquired in onResume and released in onPause, so it is held only while the activity is in
	 * the foreground.
	 */
	private PowerManager.WakeLock wakeLock = null;

	private FilterPlayer.Listener listener_filterPlayer = new FilterPlayer.Listener() {
		@Override
		public void onMicPrepared() {
			if( filterPlayer == null ) return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					filterPlayer.setMicReady();
				}
			});
		}

		@Override
		public void onComplete( int complete, String path ) {
			// An empty path means there is no file to repeat. The mic source, for example, is
			// started with "".
			if( path.contentEquals("") ) return;
			// Folder loop: finds the next readable, non-hidden, supported file in the folder, in
			// the order listFiles returns.
			if( loopMode == 1 ) { // get next audio file in same folder
				int slash_index = path.lastIndexOf("/");
				if( slash_index >= 0 ) {
					File folder = new File(path.substring(0, slash_index));
					File[] files;
					String name = path.substring(slash_index+1);
					if( folder.exists() && folder.isDirectory() ) {
						files = folder.listFiles();
						int current_index = -1;
						ArrayList<String> supportedFileNames = new ArrayList<>();
						String f_name;
						for( int i=0; i<files.length; i++ ) {
							f_name = files[i].getName();
							if( !f_name.startsWith(".") &&
									!f_name.contentEquals("") &&
									files[i].canRead() &&
									isSupportedFile( f_name ) ) {
								// Read before add(), so current_index is the file's position in
								// the filtered list. With a.mp3, .x, b.mp3 and name b.mp3, it
								// becomes 1.
								if( f_name.contentEquals(name) )
									current_index = supportedFileNames.size();
								supportedFileNames.add( f_name );
							}
						}

						// The index wraps to the start. With 3 files, index 2 goes to 0 and index
						// 0 goes to 1. A name that is not found restarts at 0. If no file
						// qualifies, path stays the same and the same file plays again.
						int newFileIndex = 0;
						if( supportedFileNames.size() > 0 ) {
							if (current_index == -1) {
								newFileIndex = 0;
							} else if (current_index == supportedFileNames.size() - 1) {
								newFileIndex = 0;
							} else {
								newFileIndex = current_index + 1;
							}
							path = folder.getAbsolutePath() + "/" + supportedFileNames.get(newFileIndex);
						}
					}
				}
			}
			Log.e( TAG, "onComplete: loopMode: " + loopMode + " , path: " + path );
			// The current mode is reused so that a loop in FILE mode stays in FILE mode. This runs
			// on the player's thread, so the next player is made on the UI thread.
			if( loopMode == 0 || loopMode == 1 ) {
				final String next_path = path;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetFilterPlayer(
								next_path,
								true,
								(filterPlayer == null)? Mode.DEFAULT : filterPlayer.getMode() );
					}
				});
			}
		}

		@Override
		public void onFinalGain( final double[] arr ) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Negates and scales each gain for display, in place: -35 becomes 0.5. Both
					// panels get the whole array.
					for( int i=0; i<arr.length; i++ )
						arr[i] = (-1 * arr[i]) / 70;
					eqv.setBandLv( arr );
					eqv2.setBandLv( arr );
				}
			});
		}

		@Override
		public void onFinalGain2(final double[] arr) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for( int i=0; i<arr.length; i++ )
						arr[i] = (-1 * arr[i]) / 70;
					eqv.setBandLv2( arr );
					eqv2.setBandLv2( arr );
				}
			});
		}

		// Compares the lowercased name's ending against ScreenFileList.supportedFileArr, so letter
		// case in the extension is ignored. An empty list accepts every name.
		private boolean isSupportedFile( String str ) {
			if( ScreenFileList.supportedFileArr.length == 0 ) return true;

			String tempStr = str.toLowerCase(Locale.ENGLISH);
			boolean result = false;

			for( int i=0; i<ScreenFileList.supportedFileArr.length; i++ ) {
				if( tempStr.endsWith(ScreenFileList.supportedFileArr[i]) ) {
					result = true;
					break;
				}
			}

			return result;
		}
	};

	private EqualizerView.Listener listener_equalizerUpper = new EqualizerView.Listener() {
		long t = 0;

		@Override
		public void onChange(int index, float value) {
			if( System.currentTimeMillis()-t <= 100 ) return;
			if( filterPlayer == null ) return;
			int i=index;
			// Turns the upper panel's local index into an eqArr index by adding the lower half's
			// size. With BAND_16, handle 3 maps to 11.
			if( bandNum == BandNum.BAND_10 ) i += 5;
			else if( bandNum == BandNum.BAND_16 ) i += 8;
			else i += 16;
			// Drops indices past the array, for example while the panel still shows an older band
			// count.
			if( i >= eqArr.length ) return;
			// The player gets ten times the slider value, while eqArr and the saved string keep
			// the raw value.
			filterPlayer.setGain(i, value * 10.0);
			eqArr[i] = value;
			saveEq();
		}
	};

	private EqualizerView.Listener listener_equalizerLower = new EqualizerView.Listener() {
		long t = 0;

		@Override
		public void onChange(int index, float value) {
			if( System.currentTimeMillis()-t <= 100 ) return;
			if( filterPlayer == null ) return;
			if( index >= eqArr.length ) return;
			// The lower panel's indices map straight onto eqArr from 0.
			filterPlayer.setGain(index, value * 10.0);
			eqArr[index] = value;
			saveEq();
		}
	};

	private FrameLayout selectSourceView;

	private View.OnClickListener onClick_fileBtn = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The overlay is added only when detached, because adding a view that already has a
			// parent throws.
			if( selectSourceView.getParent() == null ) {
				main_layout.addView( selectSourceView );
			}
		}
	};

	private View.OnClickListener onClick_playBtn = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				if( filterPlayer == null ) return;
				setPlay( !filterPlayer.isPlaying() );
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
	};

	private ExLabel btn_band;
	private View.OnClickListener onClick_bandBtn = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				if( filterPlayer == null ) return;
				// Cycles BAND_10 to BAND_16 to BAND_32 and back to BAND_10; any other value also
				// goes to BAND_10. setBandNum zeroes every gain, and saveEq then stores those
				// zeros.
				setBandNum(
						(bandNum==BandNum.BAND_10)? BandNum.BAND_16 :
						(bandNum==BandNum.BAND_16)? BandNum.BAND_32 : BandNum.BAND_10
				);
				saveEq();
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener onClick_loopBtn = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Loop modes apply only to file playback. Each tap goes 0 to 1 to 2 and back to 0.
			if( filterPlayer == null || filterPlayer.getMode() != Mode.FILE ) return;
			setLoopMode( (loopMode + 1) % 3 );
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ResolutionHandler.renew(this);

		// Any failure while building the layout shows a toast and returns early, so filterPlayer
		// stays null and every button handler does nothing.
		try {
			main_layout = findViewById(R.id.main_layout);
			main_layout.setBackgroundColor( 0xff454545 );

			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {}
			});

			// create ad
			if( adView == null ) {
				FrameLayout.LayoutParams adLp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);
				adLp.gravity = Gravity.CENTER_HORIZONTAL;
				adView = new AdView(this);
				adView.setLayoutParams( adLp );
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.BANNER);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
			// The banner's pixel height is used as the top margin that pushes the equalizers below
			// the ad.
			int ad_height = AdSize.BANNER.getHeightInPixels(this);

			FrameLayout.LayoutParams el_fileName_lp;
			LinearLayout ll_line;

			LinearLayout.LayoutParams menu_ll_lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ResolutionHandler.getViewPortH()
			);
			LinearLayout menu_ll = new LinearLayout( this );
			menu_ll.setOrientation( LinearLayout.VERTICAL );
			menu_ll.setBackgroundColor( 0xff282828 );

			btn_file = new ExLabel(this, "Select\nSource");
			btn_file.setColor( 0xffffffff, 0xff69bbe4 );
			btn_file.setOnClickListener(onClick_fileBtn);
			btn_file.setPadding(0, 0, 0, 0);
			btn_file.setGravity( Gravity.CENTER );
			// Every menu button is a square whose side is the "Select Source" text width plus
			// padding.
			int lp_l_width = Fun.getTextViewWidth(btn_file) + ResolutionHandler.getPaddingW();
			LinearLayout.LayoutParams btn_file_ll_lp = new LinearLayout.LayoutParams( lp_l_width, lp_l_width );
			menu_ll.addView( btn_file, btn_file_ll_lp );

			btn_play = new ExIconButton( this, ExIconButton.BTN_PLAY, onClick_playBtn );
			btn_play.setColor( 0xffffffff, 0xff999999 );
			btn_play.setPadding(0, 0, 0, 0);
			LinearLayout.LayoutParams btn_play_ll_lp = new LinearLayout.LayoutParams( lp_l_width, lp_l_width );
			menu_ll.addView( btn_play, btn_play_ll_lp );

			ll_line = new ExLine( this, 0xffdddddd );
			menu_ll.addView( ll_line );

			btn_band = new ExLabel(this, "Band");
			btn_band.setColor( 0xffffffff, 0xff999999 );
			btn_band.setOnClickListener(onClick_bandBtn);
			btn_band.setPadding(0, 0, 0, 0);
			btn_band.setGravity( Gravity.CENTER );
			menu_ll.addView( btn_band, new LinearLayout.LayoutParams( lp_l_width, lp_l_width ) );

			ll_line = new ExLine( this, 0xffdddddd );
			menu_ll.addView( ll_line );

			btn_loop = new ExLabel(this, "Loop\nOne");
			btn_loop.setColor( 0xffffffff, 0xff999999 );
			btn_loop.setTag( 0 );
			btn_loop.setOnClickListener(onClick_loopBtn);
			btn_loop.setPadding(0, 0, 0, 0);
			btn_loop.setGravity( Gravity.CENTER );
			LinearLayout.LayoutParams btn_loop_ll_lp = new LinearLayout.LayoutParams( lp_l_width, lp_l_width );
			menu_ll.addView( btn_loop, btn_loop_ll_lp );

			// Puts the menu on the right edge. With a viewport width of 1080 and a side of 200, x
			// is 881 and the width is 199, so the menu ends at 1080.
			menu_ll.setX( ResolutionHandler.getViewPortW() - lp_l_width + 1 );
			menu_ll_lp.width = lp_l_width - 1;
			main_layout.addView( menu_ll, menu_ll_lp );

			// Each panel gets half the height left after the ad and 40 px, using integer division.
			// For a height of 1920 and an ad of 150, each panel is 865.
			int eq_h = (ResolutionHandler.getViewPortH() - ad_height - 40)/2;
			FrameLayout.LayoutParams eq_lp = new FrameLayout.LayoutParams(
					ResolutionHandler.getViewPortW() - lp_l_width,
					eq_h
			);
			eq_lp.topMargin = ad_height;
			eqv = new EqualizerView( this,
					ResolutionHandler.getViewPortW() - lp_l_width,
					eq_h,
					EqualizerView.Range.LOWER,
					listener_equalizerLower
			);
			main_layout.addView( eqv, eq_lp );
			eq_lp = new FrameLayout.LayoutParams(
					ResolutionHandler.getViewPortW() - lp_l_width,
					eq_h
			);
			// The upper-range panel sits directly below the lower-range one.
			eq_lp.topMargin = ad_height + eq_h;
			eqv2 = new EqualizerView( this,
					ResolutionHandler.getViewPortW() - lp_l_width,
					eq_h,
					EqualizerView.Range.UPPER,
					listener_equalizerUpper
			);
			main_layout.addView( eqv2, eq_lp );

			el_fileName_lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			);
			el_fileName_lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			// Stays hidden until resetFilterPlayer shows a file name in FILE mode.
			el_fileName = new ExLabel( this, " " );
			el_fileName.setColor( 0xffffffff, 0xdd000066 );
			el_fileName.setTextSize( 14 );
			el_fileName.setPadding( 10, 0, 10, 0 );
			el_fileName.setVisibility( View.GONE );
			main_layout.addView( el_fileName, el_fileName_lp );
		} catch( Exception e ) {
			e.printStackTrace();
			Toast.makeText(this, "Fail to initialize", Toast.LENGTH_SHORT).show();
			return;
		}
		// Added last, so the banner is drawn on top of the panels in the FrameLayout. It is
		// reached only when the try block succeeds.
		main_layout.addView( adView );

		// Must run after eqv and eqv2 exist, because it calls them. It also allocates eqArr before
		// stored values are written into it.
		setBandNum( bandNum );
		DatabaseManager db = new DatabaseManager( this );
		JSONObject json = null;
		String lastPlayPath = "";
		try {
			// If reading fails, json stays null and lastPlayPath stays "", so the defaults are
			// kept.
			json = db.getEQ();
			lastPlayPath = db.getLastPlayPath();
		} catch( Exception e ) {
			e.printStackTrace();
		}
		db.close();
		if( json != null ) {
			try {
				// The stored band is applied first so eqArr has the right length.
				bandNum = json.getInt("band");
				setBandNum( bandNum );
				int val_middle;
				String[] data = json.getString("value").split(",");
				// Values in the first half go to the lower panel and the rest to the upper panel.
				// With 10 values, val_middle is 5 and value 7 becomes upper handle 2. Any
				// out-of-range index is caught, and later values are not applied.
				val_middle = data.length / 2;
				for( int i=0; i<data.length; i++ ) {
					if( data[i].contentEquals("") ) continue;
					if( i < val_middle )
						eqv.setHandlerValue( i, Float.parseFloat(data[i]) );
					else
						eqv2.setHandlerValue( i-val_middle, Float.parseFloat(data[i]) );
					eqArr[i] = Double.parseDouble(data[i]);
				}
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}

		FrameLayout.LayoutParams mainLp = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		);

		// Full-screen dimmed overlay. Tapping the background view closes it, and a centered card
		// offers file or mic as the source.
		selectSourceView = new FrameLayout(this);
		selectSourceView.setBackgroundColor( 0xbb000000 );
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		);
		View view = new View(this);
		view.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideSelectSource();
			}
		} );
		selectSourceView.addView( view, lp );
		lp = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		lp.gravity = Gravity.CENTER;
		LinearLayout core = new LinearLayout(this);
		core.setOrientation( LinearLayout.VERTICAL );

		LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
				ResolutionHandler.contentW,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		ExTitle title = new ExTitle(this, "Select source");
		core.addView( title, titleLp );

		LinearLayout.LayoutParams btn_file_lp = new LinearLayout.LayoutParams(
			ResolutionHandler.contentW,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		ExLabel label = new ExLabel( this, "From file" );
		label.setColor( 0xff333333, 0xffeeeeee );
		label.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideSelectSource();

				int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this,
						"android.permission.READ_EXTERNAL_STORAGE");

				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					// Request code 1003 is handled in onRequestPermissionsResult, which opens the
					// file list once the user grants it.
					ActivityCompat.requestPermissions(
							MainActivity.this,
							new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
							1003 );
				} else {
					// The file list opens only when a player exists to be replaced.
					if( filterPlayer == null ) return;
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, ScreenFileList.class);
					startActivityForResult(intent, SCREEN_FILE_LIST);
				}
			}
		} );
		core.addView( label, btn_file_lp );
		LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(
				ResolutionHandler.contentW,
				1
		);
		LinearLayout line = new ExLine( this );
		core.addView( line, lineLp );
		LinearLayout.LayoutParams btn_mic_lp = new LinearLayout.LayoutParams(
			ResolutionHandler.contentW,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		ExLabel label2 = new ExLabel( this, "From Mic" );
		label2.setColor( 0xff333333, 0xffeeeeee );
		label2.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideSelectSource();
				if( filterPlayer == null ) return;
				// Without mic permission the choice is only logged. Otherwise a new MIC player
				// starts unless the mic is already the source.
				int checkMic = ContextCompat.checkSelfPermission( MainActivity.this,
						Manifest.permission.RECORD_AUDIO );
				if( checkMic != PackageManager.PERMISSION_GRANTED ) {
					Log.e("RECORD_AUDIO", "permission not granted");
				} else {
					if( filterPlayer.getMode() != Mode.MIC )
						resetFilterPlayer( "", true, Mode.MIC );
				}
			}
		} );
		core.addView( label2, btn_mic_lp );
		selectSourceView.addView( core, lp );
		selectSourceView.setLayoutParams( mainLp );

		// The initial player reuses the last played path but does not start playback.
		resetFilterPlayer( lastPlayPath, false, Mode.DEFAULT );

		// A refusal of this request closes the activity in onRequestPermissionsResult.
		int check_mic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
		if ( check_mic != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
		}
	}

	/**
	 * Safe to call whether or not the overlay is currently attached.
	 */
	public void hideSelectSource() {
		if( selectSourceView.getParent() != null )
			main_layout.removeView( selectSourceView );
	}

	@Override
	public void onResume() {
		super.onResume();

		if( adView != null ) adView.resume();

		try {
			// The null check stops a second acquire if onResume runs again before onPause.
			if( wakeLock == null ) {
				PowerManager pm = ( PowerManager ) getSystemService( Context.POWER_SERVICE );
				wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName() );
				wakeLock.acquire();
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e("Life-Cycle", "onPause");

		if( adView != null ) adView.pause();

		try {
			if( wakeLock != null && wakeLock.isHeld() ) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		// Playback stops whenever the activity leaves the foreground.
		setPlay(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if( adView != null ) adView.destroy();

		// Playback is stopped before the player is ended and cleared.
		setPlay(false);
		try {
			if (filterPlayer != null) {
				filterPlayer.end();
				filterPlayer = null;
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// For the mic request, an empty result (a cancelled dialog) or a denial closes the
		// activity; a grant needs no action.
		if( requestCode == 1001 ) {
			if (  grantResults.length <= 0 ) {
				finish();
			} else if ( grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			} else {
				finish();
			}
		} else if( requestCode == 1003 ) {
			// Once the permission is granted, the current player is ended before the file list
			// opens. Choosing a file then builds a new player in onActivityResult.
			if( filterPlayer != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				filterPlayer.end();
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ScreenFileList.class);
				startActivityForResult(intent, SCREEN_FILE_LIST);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == SCREEN_FILE_LIST && resultCode == Activity.RESULT_OK ) {
			try {
				// A result without extras throws and is caught. An empty path keeps the current
				// player.
				String path = data.getExtras().getString( "path" );
				Log.e("onActivityResult", "path: " + path);
				if( !path.contentEquals("") )
					resetFilterPlayer( path, true, Mode.FILE );
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ends the old player and builds a new one for the current band count, mode and path, then
	 * sends every gain (times 10) and starts it. When play is true, it starts playback on the UI
	 * thread and records the path as last played. The labels are then updated for the mode. Any
	 * exception skips the remaining steps, but the database is still closed.
	 */
	private void resetFilterPlayer( String path, boolean play, Mode mode ) {
		Log.e( TAG, path + " : " + ((play)? "T" : "F") + " : " + mode );
		DatabaseManager db = new DatabaseManager( this );
		try {
			if (filterPlayer != null)
				filterPlayer.end();
			filterPlayer = new FilterPlayer(bandNum, mode, path, listener_filterPlayer);

			for (int i = 0; i < eqArr.length; i++)
				filterPlayer.setGain(i, eqArr[i] * 10);
			filterPlayer.start();

			if( play ) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// setPlay returns false when playback can't start, and the play icon is
						// shown in that case.
						if (!filterPlayer.setPlay(true))
							btn_play.setIcon(ExIconButton.BTN_PLAY);
						else
							btn_play.setIcon(ExIconButton.BTN_PAUSE);
					}
				});
				db.updateLastPlayPath( path );
			}

			if( filterPlayer.getMode() == Mode.FILE ) {
				int index_slash = path.lastIndexOf("/");
				// Only the file name is shown, so /music/a.mp3 is displayed as a.mp3.
				if ( index_slash != -1 ) path = path.substring( index_slash + 1 );
				final String final_path = path;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if( final_path.contentEquals("") ) {
							btn_file.setText( "Select\nSource" );
							el_fileName.setVisibility( View.GONE );
						} else {
							btn_file.setText("File");
							el_fileName.setText("Playing  " + final_path);
							el_fileName.setVisibility( View.VISIBLE );
						}
					}
				});
			} else if( filterPlayer.getMode() == Mode.MIC ) {
				// The mic source has no file to advance to, so the loop mode returns to "Loop
				// One".
				setLoopMode(0);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btn_file.setText( "Mic" );
						el_fileName.setVisibility( View.GONE );
					}
				});
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * Saves the band count with the gains joined by commas in index order, for example [0.5, 0.0]
	 * becomes "0.5,0.0". onCreate splits this string on commas to restore it.
	 */
	private void saveEq() {
		DatabaseManager db = new DatabaseManager( this );
		try {
			String values = "";
			for( int i=0; i<eqArr.length; i++ )
				values += ((i > 0)? "," : "") + eqArr[i];
			db.updateEQ(bandNum, values);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * The button icon follows what the player reports, not what was asked for, and a failed start
	 * shows a toast. If the player's run state has ended, it is rebuilt with the same path and
	 * mode and the requested play state.
	 */
	private void setPlay( boolean play ) {
		try {
			if (filterPlayer != null) {
				if (!filterPlayer.setPlay(play)) {
					btn_play.setIcon(ExIconButton.BTN_PLAY);
					if( play )
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.this, "Please select source", Toast.LENGTH_LONG).show();
							}
						});
				} else {
					btn_play.setIcon(ExIconButton.BTN_PAUSE);
				}

				if ( !filterPlayer.isRunning() ) {
					resetFilterPlayer(
							filterPlayer.getPath(),
							play, filterPlayer.getMode()
					);
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces eqArr with a new zero-filled array, so changing the band count resets every gain to
	 * 0 in both the player and the data. It calls eqv and eqv2, so it can only run after they are
	 * built.
	 */
	private void setBandNum( int bandNum ) {
		this.bandNum = bandNum;
		eqArr = new double[bandNum];
		if( filterPlayer != null ) {
			filterPlayer.setBandNum( bandNum );
			for( int i=0; i<eqArr.length; i++ )
				filterPlayer.setGain( i, eqArr[i] * 10 );
		}
		eqv.setBandNum( bandNum );
		eqv2.setBandNum( bandNum );
	}

	/**
	 * The mode and its label change together on the UI thread, so loopMode keeps its old value
	 * until the posted task runs.
	 */
	private void setLoopMode( final int mode ) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					loopMode = mode;
					if (loopMode == 0) {
						btn_loop.setText("Loop\nOne");
					} else if (loopMode == 1) {
						btn_loop.setText("Loop\nFolder");
					} else {
						btn_loop.setText("No Loop");
					}
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
		});
	}
}
