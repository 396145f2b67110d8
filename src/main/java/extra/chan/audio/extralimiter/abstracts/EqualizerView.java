/*
 * Builds one half of a multi-band equalizer editor: a dB scale column on the left and, beside it,
 * half of the current band count as meter columns with draggable handles. genBandLayout rebuilds
 * the band area whenever the band count changes. It stacks BandView columns, then a HandleView
 * that draws the handles and the lines joining them, then a transparent touch view on top. Touches
 * become a band index and a gain between 0 and -7 dB, which is shown on the handle and passed to
 * the Listener; setHandlerValue converts gains the other way. setBandLv and setBandLv2 feed meter
 * levels to the columns, choosing the lower or upper half of the level array by range.
 */
package extra.chan.audio.extralimiter.abstracts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import extra.chan.lib.abstracts.ExLabel;
import extra.chan.lib.utils.Fun;
import extra.chan.lib.utils.ResolutionHandler;

public class EqualizerView extends FrameLayout {
	private View v_touch;
	public static enum Range{ UPPER, LOWER }
	/**
	 * Labels for each half; the lower and upper arrays of one band count have equal length, half
	 * that count (5, 8 or 16).
	 */
	private String[] bandName10UpperArr = {"1k","2k","4k","8k","16k"}, bandName10LowerArr = {"32","64","128","256","512"};
	private String[] bandName16UpperArr = {"796","1.3k","2k","3.2k","5k","8k","13k","20k"}, bandName16LowerArr = {"20","32","50","80","126","200","317","502"};
	private String[] bandName32UpperArr = {"1.1k","1.3k","1.6k","2k","2.4k","2.9k","3.4k","4k","4.8k","5.8k","7k","8.4k","10k","12.8k","16k","19k"}, bandName32LowerArr = {"30","40","50","63","80","100","125","160","200","250","320","400","500","640","800","950"};
	
	private Context c;
	private int W = 0, H = 0, bandW = 0, bandH = 0, bottomH = 0, leftW = 120;
	/**
	 * Sized for the largest half (16); genBandLayout writes only the first bandNameArr.length
	 * slots.
	 */
	private BandView[] bandViewArr = new BandView[16];
	private FrameLayout f_band;
	private Range range=Range.UPPER;
	private int bandNum=BandNum.BAND_32;
	public interface Listener{
		public void onChange(int bandInd, float dbVal);  
	}
	private Listener listener;
	private HandleView hv;
	public EqualizerView(Context context, int w, int h, Range upperOrLower, Listener listener) {
		super(context);
		this.c=context;
		this.W=w;
		this.H=h;
		this.range=upperOrLower;
		this.listener=listener;
		bandH=H;
		
		// leftW is 120 only for this first LayoutParams and is replaced by the measured label
		// width plus two half paddings before the scale is added.
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(leftW, bandH);
		DBScaleView dbScale=new DBScaleView(c, bandH);
		leftW=dbScale.getW()+ResolutionHandler.getPaddingW()/2+ResolutionHandler.getPaddingW()/2;
		lp.width=leftW;
		addView(dbScale, lp);
		
		// The band area spans the viewport width minus the scale column, while genBandLayout
		// derives band widths from W.
		FrameLayout.LayoutParams llp=new FrameLayout.LayoutParams(ResolutionHandler.getViewPortW()-leftW, bandH);
		llp.leftMargin=leftW;
		f_band=new FrameLayout(c);
		addView(f_band, llp);
		genBandLayout();
	}
	
	private void genBandLayout(){
		String[] bandNameArr=null;
		// Clears the previous columns, handle view and touch view before rebuilding.
		f_band.removeAllViews();
		// Each view shows half the bands, so the width is divided by bandNum/2; for example
		// W=1000, leftW=100 and bandNum=32 give 900/16 = 56 px per band. Any count other than 10
		// or 16 is laid out as 32.
		bandW = (int)((W-leftW) / ((double)bandNum*0.5d));
		if (range==Range.UPPER) {
			if (bandNum==BandNum.BAND_10) {
				bandNameArr=bandName10UpperArr;
			} else if (bandNum==BandNum.BAND_16) {
				bandNameArr=bandName16UpperArr;
			} else{
				bandNameArr=bandName32UpperArr;
			}
		}else{
			if (bandNum==BandNum.BAND_10) {
				bandNameArr=bandName10LowerArr;
			} else if (bandNum==BandNum.BAND_16) {
				bandNameArr=bandName16LowerArr;
			} else{
				bandNameArr=bandName32LowerArr;
			}
		}
		for(int i=0;i<bandNameArr.length;i++){
			FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(bandW, bandH);
			blp.leftMargin=i*bandW;
		
			BandView v = new BandView(c,i, bandW, bandH, bandNameArr[i]);
			f_band.addView(v, blp);  
			bandViewArr[i]=v;
			// Every column has the same label strip height, so the last one's value sizes the
			// overlays below.
			bottomH = v.getBottomH();
		}

		// The handles cover only the meter part of the columns, above the label strip.
		FrameLayout.LayoutParams hvlp = new FrameLayout.LayoutParams(bandW*bandNameArr.length, bandH - bottomH);
		hv = new HandleView(c, bandW*bandNameArr.length, bandH - bottomH, ResolutionHandler.getPaddingH(), bandNameArr.length);
		f_band.addView(hv, hvlp);
		
		FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(bandW*bandNameArr.length, bandH - bottomH);
		// Added last so it lies on top of the columns and handles and receives the touches.
		v_touch=new View(c);
		v_touch.setLongClickable(true);
		v_touch.setOnTouchListener(onTouch);
		f_band.addView(v_touch, tlp); 
	}
	
	public void setHandlerValue(int i, float v){
		if (hv!=null) {
			// This is the inverse of the touch mapping and reduces to -v/7: 0 dB puts the handle
			// at the top, -7 dB at the bottom, and -3.5 dB gives 0.5.
			hv.setValue(i, (float) ((((7d+(double)v)/7d)-1d)*-1d));
		}
	}
	
	private OnTouchListener onTouch=new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				// Column from the x position; for example bandW=56 and x=130 give floor(2.32)=2.
				int bandInd=(int) Math.floor(event.getX()/(double)bandW);
				
				int bandRng;
				if (bandNum==BandNum.BAND_10) {
					bandRng=5;
				} else if (bandNum==BandNum.BAND_16) {
					bandRng=8;
				} else {
					bandRng=16;
				}
				// Touches past the last column are dropped but still consumed.
				if (bandInd<0 || bandInd>=bandRng) {
					return true;
				}

				// The handles are drawn inside the bar, which is padded at the top and the bottom.
				float vH=(float)(v_touch.getHeight()-ResolutionHandler.getPaddingH()*2); 
				float y = event.getY()-ResolutionHandler.getPaddingH(); 
				// Position is clamped to 0..1 so dragging outside the bar pins at the top or
				// bottom.
				float pos = y/vH;
				if (pos<0) {
					pos=0;
				} else if(pos>1){ 
					pos=1;
				}
				// Reduces to -7*pos, so the top gives 0 dB, the bottom -7 dB and the middle -3.5
				// dB.
				float dbVal = (float)(((1-pos)*7d)-7d); 
				if (hv!=null) {
					hv.setValue(bandInd, pos); 
				}
				// bandInd is the index within this half (0 to bandRng-1), with no offset for the
				// upper range.
				listener.onChange(bandInd, dbVal);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	};
	
	public class HandleView extends View{
		private Paint paintCircle = new Paint(), paintCircleEdge = new Paint(), paintLine = new Paint();
		private int W=0,H=0, barH=0, paddingH=0, handleNum=0;
		/**
		 * One position per handle, as a fraction of barH with 0 at the top.
		 */
		private float[] valueArr;
		public HandleView(Context context, int w, int h, int paddingH, int handleNum){
			super(context);
			this.W=w;
			this.H=h;
			this.paddingH=paddingH;
			this.barH=H-(this.paddingH*2);
			setHandleNum(handleNum);
			
			paintCircle.setColor(0xFFFF8000);
			paintCircle.setStyle(Style.FILL);
			
			paintCircleEdge.setColor(0xFFffffff);
			paintCircleEdge.setStrokeWidth(5);
			paintCircleEdge.setStyle(Style.STROKE);
			paintCircleEdge.setAntiAlias(true);
			
			paintLine.setColor(0xAAFFFFFF);
			paintLine.setStyle(Style.STROKE);
			paintLine.setStrokeWidth(5);
		}
		@Override
		public void onDraw(Canvas canvas) {
			// Each handle sits at the centre of its slot of width W/handleNum, that is at x =
			// slot*(i+0.5).
			float bandWPadding = (float)W / (float)handleNum;
			double startX, stopX;

			// Each segment joins a handle to the previous one, so n handles get n-1 lines, drawn
			// before the circles so the circles cover the joints.
			for(int i=1;i<handleNum;i++){
				startX = ((double)bandWPadding*0.5d) + (double)((i-1)*bandWPadding);
				stopX = ((double)bandWPadding*0.5d) + (double)(bandWPadding*i);
				
				canvas.drawLine(
						 (int)startX,
						 (int) (paddingH+barH*valueArr[i-1]),
						 (int)stopX,
						 (int) (paddingH+barH*valueArr[i])

						, paintLine);
			}
			
			for(int i=0;i<handleNum;i++){
				double x = (double)bandWPadding*0.5d + (double)(bandWPadding*i);
				// A filled disc of radius 20 with a white ring of radius 22 around it.
				canvas.drawCircle((float)(int)x, (int) (paddingH+barH*valueArr[i]), 20, paintCircle);
				canvas.drawCircle((float)(int)x, (int) (paddingH+barH*valueArr[i]), 22, paintCircleEdge);
			} 
		};
		public void setHandleNum(int handleNum){
			this.handleNum=handleNum;
			// Resetting allocates a fresh array, so every handle goes back to 0, the top (0 dB).
			this.valueArr=new float[this.handleNum];
			for(int i=0;i<this.valueArr.length;i++){
				this.valueArr[i]=0f;
			}
		}
		public void setValue(int index, float pos/*0~1*/){
			// An out-of-range index leaves the values unchanged but still triggers a redraw.
			if (0<=index && index<this.valueArr.length) {
				valueArr[index]=pos;
			}
			invalidate();
		}
	}
	class DBScaleView extends FrameLayout{
		public DBScaleView(Context context, int H){  
			super(context);
			this.setBackgroundColor(0xff505050); 
			// Uses the same strip height and bar padding as BandView, so the labels line up with
			// the band columns.
			int bottomH = (int) (ResolutionHandler.fontsize_default+ (ResolutionHandler.getPaddingH()*2));
			int barH = H - bottomH;
			int barPadding = ResolutionHandler.getPaddingH();
			barH=barH-(barPadding*2);
			String[] dbVal=new String[]{"-60","-70","-80","-90","-100","-110"};
			for(int i=0;i<dbVal.length;i++){
				// Ratios k/7 for k=1 to 6 match the six scale ticks BandView draws at k/7 of the
				// bar.
				float ratio=((float)i+1f)/((float)dbVal.length+1f);
				
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				// Shifts the label up by half its font size and half a padding to centre it on its
				// tick.
				lp.topMargin=barPadding+(int)(barH*ratio-(ResolutionHandler.fontsize_default/2f)-(ResolutionHandler.getPaddingH()/2)+4);
				ExLabel tv=new ExLabel(c, dbVal[i]);
				tv.setColor(Color.WHITE, Color.TRANSPARENT);
				tv.setPadding(0, 0, ResolutionHandler.getPaddingW()/2, 0);
				tv.setGravity(Gravity.RIGHT);
				tv.setTextSize(ResolutionHandler.fontsize_small);
				// The widest label becomes getW, which the outer constructor uses to size the
				// scale column.
				int vw = Fun.getTextViewWidth(tv);
				if(vw>w){
					w=vw;
				}
				addView(tv, lp);
			}
			
			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bottomH);
			// The unit label sits in the bottom strip, level with the band names.
			lp.topMargin=H-bottomH;
			ExLabel tv=new ExLabel(c, "dB");
			tv.setGravity(Gravity.TOP | Gravity.RIGHT);
			tv.setPadding(0, 0, ResolutionHandler.getPaddingW()/2, 0);
			tv.setColor(Color.WHITE, Color.TRANSPARENT);
			tv.setTextSize(ResolutionHandler.fontsize_small);
			addView(tv, lp);
		} 
		/**
		 * Field initialisers run before the constructor body, so w is already 0 when the loop
		 * compares widths.
		 */
		int w=0;
		public int getW() {
			return w;
		} 
	}
	public void setBandNum(int bandNum){
		// Rebuilding creates a new HandleView, so all handle positions go back to 0 dB.
		this.bandNum=bandNum;
		genBandLayout();
	}
	/**
	 * Lower range reads from entry 0, upper from half the band count, where the player puts the
	 * upper bands.
	 */
	public void setBandLv(double[] bandLvArr){
		if (this.range==Range.LOWER) {
			// All 16 slots are updated, so the array needs at least 16 entries in this branch and
			// bandNum/2+16 in the upper branch, for example 32 entries when bandNum is 32.
			for(int i=0;i<bandViewArr.length;i++){
				bandViewArr[i].setLv(bandLvArr[i]);
			}
		} else {
			for(int i=0;i<bandViewArr.length;i++){
				bandViewArr[i].setLv(bandLvArr[bandNum/2+i]);
			} 
		}
	}
	/**
	 * Same as setBandLv, but it sets the second (purple) level line.
	 */
	public void setBandLv2(double[] bandLvArr){
		if (this.range==Range.LOWER) {
			for(int i=0;i<bandViewArr.length;i++){
				bandViewArr[i].setLv2(bandLvArr[i]);
			}
		} else {
			for(int i=0;i<bandViewArr.length;i++){
				bandViewArr[i].setLv2(bandLvArr[bandNum/2+i]);
			} 
		}
	}
	
}
