/*
 * Draws one equalizer band as a column, with a level meter on top and the band's name in a strip
 * beneath it. The outer FrameLayout splits its height h into the meter area and a label strip
 * whose height is the default font size plus twice the vertical padding. getBottomH exposes that
 * strip height so a containing view can overlay only the meter part. The inner BarView paints a
 * fixed scale and two level lines. setLv and setLv2 store the levels in it and invalidate it, so
 * the next onDraw shows them.
 */
package extra.chan.audio.extralimiter.abstracts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import extra.chan.lib.abstracts.ExLabel;
import extra.chan.lib.utils.ResolutionHandler;

public class BandView extends FrameLayout {

    private Context c;
    private BarView barView;
    private int bottomH = 0;

    public BandView(Context context, int bandInd, int w, int h, String bandName) {
        super(context);
        this.c = context;
        int paddingH = ResolutionHandler.getPaddingH();
        // Label strip height; the meter takes whatever is left of h above it.
        this.bottomH = (int) (ResolutionHandler.fontsize_default + paddingH * 2);
        int barH = h - this.bottomH;
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(w, barH);
        // The bar gets the same vertical padding inside it, so its drawable span is shorter than
        // barH here by twice the padding.
        this.barView = new BarView(this.c, w, barH, ResolutionHandler.getPaddingH());
        addView(this.barView, barLp);
        FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(w, this.bottomH);
        labelLp.topMargin = barH;
        ExLabel textView = new ExLabel(this.c, bandName);
        textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        textView.setPadding(0, 0, 0, 0);
        textView.setColor(Color.WHITE, Color.TRANSPARENT);
        textView.setTextSize(ResolutionHandler.fontsize_small);
        addView(textView, labelLp);
    }

    public class BarView extends View {
        /**
         * Levels as fractions of the bar height, used unclamped; each line grows downward from the
         * top padding, so 0 draws nothing and 1 reaches the bottom of the bar.
         */
        public double lv;
        public double lv2;
        private int H;
        private int W;
        private int barH;
        private Paint paintH;
        private Paint paintPurple;
        private Paint paintRed;
        private Paint paintV;
        private Paint paintV2;
        private int paddingH;

        public BarView(Context context, int w, int h, int paddingH) {
            super(context);
            this.paintH = new Paint();
            this.paintV = new Paint();
            this.paintV2 = new Paint();
            this.paintRed = new Paint();
            this.paintPurple = new Paint();
            this.W = w;
            this.H = h;
            this.paddingH = paddingH;
            // Drawable span between top and bottom padding; for example h=300 and paddingH=10 give
            // barH=280.
            this.barH = this.H - (this.paddingH * 2);
            this.paintH.setColor(0xFF666666);
            this.paintH.setStrokeWidth(3.0f);
            this.paintV.setColor(0xFF555555);
            this.paintV.setStrokeWidth(3.0f);
            this.paintV2.setColor(0xFF707070);
            this.paintV2.setStrokeWidth(1.0f);
            this.paintRed.setColor(0xFFDD0000);
            this.paintRed.setStrokeWidth(3.0f);
            this.paintPurple.setColor(0xFFBB88FF);
            this.paintPurple.setStrokeWidth(3.0f);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Six scale ticks sit at k/7 of barH (integer division), centred on the column and an
            // eighth of its width wide; with barH=280 and paddingH=10 they fall at y=50, 90, 130,
            // 170, 210 and 250.
            float startX = (((float) this.W) * 3.5f) / 8.0f;
            float stopX = (((float) this.W) * 4.5f) / 8.0f;
            canvas.drawLine(startX, this.paddingH + this.barH / 7, stopX, this.paddingH + this.barH / 7, this.paintH);
            canvas.drawLine(startX, this.paddingH + (this.barH * 2) / 7, stopX, this.paddingH + (this.barH * 2) / 7, this.paintH);
            // The middle tick (3/7) is drawn three eighths of the width wide, unlike the others.
            canvas.drawLine((((float) this.W) * 2.5f) / 8.0f, this.paddingH + (this.barH * 3) / 7, (((float) this.W) * 5.5f) / 8.0f, this.paddingH + (this.barH * 3) / 7, this.paintH);
            canvas.drawLine(startX, this.paddingH + (this.barH * 4) / 7, stopX, this.paddingH + (this.barH * 4) / 7, this.paintH);
            canvas.drawLine(startX, this.paddingH + (this.barH * 5) / 7, stopX, this.paddingH + (this.barH * 5) / 7, this.paintH);
            canvas.drawLine(startX, this.paddingH + (this.barH * 6) / 7, stopX, this.paddingH + (this.barH * 6) / 7, this.paintH);
            // Two guide lines run the full bar: a dark 3 px one just left of centre and a thin
            // lighter one at centre+2, which the purple level later overdraws.
            canvas.drawLine((this.W / 2) - 1, this.paddingH, (this.W / 2) - 1, this.barH + this.paddingH, this.paintV);
            canvas.drawLine((this.W / 2) + 2, this.paddingH, (this.W / 2) + 2, this.barH + this.paddingH, this.paintV2);
            // The red line for lv sits left of the guides and the purple line for lv2 sits on the
            // thin guide; both start at the top padding.
            canvas.drawLine((this.W / 2) - 3, this.paddingH, (this.W / 2) - 3, this.paddingH + (int) (this.lv * this.barH), this.paintRed);
            canvas.drawLine((this.W / 2) + 2, this.paddingH, (this.W / 2) + 2, this.paddingH + (int) (this.lv2 * this.barH), this.paintPurple);
        }
    }

    /**
     * BarView reads lv only in onDraw, so invalidate is what makes the new value appear.
     */
    public void setLv(double lv) {
        this.barView.lv = lv;
        this.barView.invalidate();
    }

    public void setLv2(double lv2) {
        this.barView.lv2 = lv2;
        this.barView.invalidate();
    }

    /**
     * Used by EqualizerView to size its overlays to the meter area only.
     */
    public int getBottomH() {
        return this.bottomH;
    }
}
