package extra.chan.audio.extralimiter.abstracts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import extra.chan.lib.abstracts.ExLabel;
import extra.chan.lib.utils.ResolutionHandler;

public class BandView extends FrameLayout {

    private Context c;
    private BarView barView;
    private int bottomH = 0;

    /**
     * Splits height h into a bar area on top and a label strip of bottomH below; bandInd is not
     * used here.
     */
    public BandView(Context context, int bandInd, int w, int h, String bandName) {
        super(context);
        this.c = context;
        int paddingH = ResolutionHandler.getPaddingH();
        // Label strip is one default-size line plus vertical padding above and below.
        this.bottomH = (int) (ResolutionHandler.fontsize_default + paddingH * 2);
        // Bar area height; if h is not larger than bottomH this becomes zero or negative.
        int i = h - this.bottomH;
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(w, i);
        BarView barView2 = new BarView(this.c, w, i, ResolutionHandler.getPaddingH());
        addView(barView2, barLp);
        this.barView = barView2;
        FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(w, this.bottomH);
        labelLp.topMargin = i;
        ExLabel textView = new ExLabel(this.c, bandName);
        // 49 is the Gravity value TOP | CENTER_HORIZONTAL (48 | 1).
        textView.setGravity(49);
        textView.setPadding(0, 0, 0, 0);
        textView.setColor(Color.WHITE, 0);
        textView.setTextSize(ResolutionHandler.fontsize_small);
        addView(textView, labelLp);
    }

    public class BarView extends View {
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

        public BarView(Context context, int w, int h, int paddingH2) {
            super(context);
            this.paintH = new Paint();
            this.paintV = new Paint();
            this.paintV2 = new Paint();
            this.paintRed = new Paint();
            this.paintPurple = new Paint();
            this.W = 0;
            this.H = 0;
            this.paddingH = 0;
            this.barH = 0;
            this.W = w;
            this.H = h;
            this.paddingH = paddingH2;
            // Drawable bar length between top and bottom padding; levels are scaled against this,
            // not H.
            this.barH = this.H - (this.paddingH * 2);
            this.paintH.setColor(-10066330);
            this.paintH.setStrokeWidth(3.0f);
            this.paintV.setColor(-11184811);
            this.paintV.setStrokeWidth(3.0f);
            this.paintV2.setColor(-9408400);
            this.paintV2.setStrokeWidth(1.0f);
            this.paintRed.setColor(-2293760);
            this.paintRed.setStrokeWidth(3.0f);
            this.paintPurple.setColor(-4486913);
            this.paintPurple.setStrokeWidth(3.0f);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Draws six tick marks at sevenths of the bar; the third is wider (2.5/8 to 5.5/8 of
            // W), the rest span 3.5/8 to 4.5/8.
            float startX = ((((float) this.W) * 3.5f) / 8.0f);
            float stopX = ((((float) this.W) * 4.5f) / 8.0f);
            int i = this.paddingH;
            int i2 = this.barH;
            canvas.drawLine(startX, (float) (i + ((i2 * 1) / 7)), stopX, (float) (i + ((i2 * 1) / 7)), this.paintH);
            float startX2 = ((((float) this.W) * 3.5f) / 8.0f);
            float stopX2 = ((((float) this.W) * 4.5f) / 8.0f);
            int i3 = this.paddingH;
            int i4 = this.barH;
            canvas.drawLine(startX2, (float) (i3 + ((i4 * 2) / 7)), stopX2, (float) (i3 + ((i4 * 2) / 7)), this.paintH);
            float startX3 = ((((float) this.W) * 2.5f) / 8.0f);
            float stopX3 = ((((float) this.W) * 5.5f) / 8.0f);
            int i5 = this.paddingH;
            int i6 = this.barH;
            canvas.drawLine(startX3, (float) (i5 + ((i6 * 3) / 7)), stopX3, (float) (i5 + ((i6 * 3) / 7)), this.paintH);
            float startX4 = ((((float) this.W) * 3.5f) / 8.0f);
            float stopX4 = ((((float) this.W) * 4.5f) / 8.0f);
            int i7 = this.paddingH;
            int i8 = this.barH;
            canvas.drawLine(startX4, (float) (i7 + ((i8 * 4) / 7)), stopX4, (float) (i7 + ((i8 * 4) / 7)), this.paintH);
            float startX5 = ((((float) this.W) * 3.5f) / 8.0f);
            float stopX5 = ((((float) this.W) * 4.5f) / 8.0f);
            int i9 = this.paddingH;
            int i10 = this.barH;
            canvas.drawLine(startX5, (float) (i9 + ((i10 * 5) / 7)), stopX5, (float) (i9 + ((i10 * 5) / 7)), this.paintH);
            float startX6 = ((((float) this.W) * 3.5f) / 8.0f);
            float stopX6 = ((((float) this.W) * 4.5f) / 8.0f);
            int i11 = this.paddingH;
            int i12 = this.barH;
            canvas.drawLine(startX6, (float) (i11 + ((i12 * 6) / 7)), stopX6, (float) (i11 + ((i12 * 6) / 7)), this.paintH);
            // Two fixed guide lines flank the centre: a thick one at W/2-1 and a thin one at
            // W/2+2.
            float startX7 = (float) ((this.W / 2) - 1);
            int i13 = this.paddingH;
            canvas.drawLine(startX7, (float) i13, (float) ((this.W / 2) - 1), (float) (this.barH + i13), this.paintV);
            float startX8 = (float) ((this.W / 2) + 2);
            int i14 = this.paddingH;
            canvas.drawLine(startX8, (float) i14, (float) ((this.W / 2) + 2), (float) (this.barH + i14), this.paintV2);
            // Level lines grow downward from the top padding by lv times barH, so lv 0.5 with barH
            // 140 reaches 70 px; values outside 0..1 draw past the bar.
            float startX9 = (float) ((this.W / 2) - 3);
            int i15 = this.paddingH;
            float stopX7 = (float) ((this.W / 2) - 3);
            double d = this.lv;
            double d2 = (double) this.barH;
            Double.isNaN(d2);
            canvas.drawLine(startX9, (float) i15, stopX7, (float) (i15 + ((int) (d * d2))), this.paintRed);
            float startX10 = (float) ((this.W / 2) + 2);
            int i16 = this.paddingH;
            float stopX8 = (float) ((this.W / 2) + 2);
            double d3 = this.lv2;
            double d4 = (double) this.barH;
            Double.isNaN(d4);
            canvas.drawLine(startX10, (float) i16, stopX8, (float) (i16 + ((int) (d3 * d4))), this.paintPurple);
        }
    }

    /**
     * Sets the level for the left line and redraws; setLv2 does the same for the right one.
     */
    public void setLv(double lv) {
        BarView barView2 = this.barView;
        barView2.lv = lv;
        barView2.invalidate();
    }

    public void setLv2(double lv2) {
        BarView barView2 = this.barView;
        barView2.lv2 = lv2;
        barView2.invalidate();
    }

    public int getBottomH() {
        return this.bottomH;
    }
}
