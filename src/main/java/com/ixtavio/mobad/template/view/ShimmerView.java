/*
 * Draws an animated pill-shaped bar: a decoded frame image inside a border stroked with a sweep
 * gradient, with centred text on top. While running, an image slides left to right and two
 * gradient lines fade in and out, one along the top moving right and one along the bottom moving
 * left. Each moving-part draw method advances its own counters and calls invalidate, so onDraw
 * runs again the next frame until the parts pass their end points. onDraw then resets the counters
 * and scheduleRepeat may post a delayed redraw for another pass.
 */
package com.ixtavio.mobad.template.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.ColorUtils;

import ad.resource.image.Drawables;
import com.ixtavio.cmn.an.view.display.DisplayUtils;
import com.ixtavio.mobad.template.cmn.PlaybackState;

public class ShimmerView extends View {

    /**
     * onDraw advances the moving image and lines only while this is set; start, stop and the
     * listener's state change it.
     */
    private boolean running;
    private int viewHeight;
    private int viewWidth;
    private int barHeight;
    private int strokeWidth;
    //文字大小
    private int textSize;
    //文字内容
    private String text;
    //画笔
    private Paint borderPaint;
    //画线
    private Paint linePaint;
    //色值
    private int color;
    //深色
    private int darkColor;
    //中间色
    private int mediumColor;
    //重色
    private int deepColor;
    //文字画笔
    private Paint textPaint;
    //扫描角度值
    private SweepGradient sweepShader;
    //渐变值
    private LinearGradient linearShader;
    /**
     * A third of the width, set in onSizeChanged: how long either line grows before it slides at
     * that fixed length.
     */
    private int gradientLength;
    private int margin;
    private Bitmap frameBitmap = null;
    private Bitmap movingBitmap = null;
    //移动位置偏移量
    private float movingOffset = 0;
    /**
     * Grown length of the top line; computeSpeed reads it for both lines, so the bottom line moves
     * at the top line's speed.
     */
    private float trailProgress = 0;
    /**
     * Distance the top line has slid after reaching gradientLength; the lines stop once it reaches
     * the width less both margins.
     */
    private float trailOffset = 0;
    /**
     * Bottom-line counterparts of trailProgress and trailOffset, measured leftward from the right
     * margin.
     */
    private float lineProgress = 0;
    private float lineOffset = 0;
    private int[] gradientColors;
    private float[] gradientPositions;
    private PlaybackState listener;
    /**
     * Alpha steps count up 5 per frame to fade a line in, then fade steps count 5 per frame to
     * fade it out.
     */
    private int fadeStep = 0;
    private int alphaStep = 0;
    private int lineFadeStep = 0;
    private int lineAlphaStep = 0;
    int alpha = 255;
    /**
     * Width of the moving image; it starts just off the left edge and runs until its left side
     * passes the right edge.
     */
    float threshold = 0;
    float tailLength = 0;
    private float stepSize = 22; // 每次移动的步长
    private float speed = 12; //线的移动速度
    /**
     * 0 repeats without end; with 3, the first two finished passes each post a redraw repeatDelay
     * milliseconds later and the third resets repeatIndex to 0.
     */
    private int repeatCount = 1;
    private int repeatIndex = 0;
    private int repeatDelay = 2000;

    public ShimmerView(Context context) {
        super(context);
        // With a null context the constructor returns before any sizes, bitmaps or paints are
        // created.
        if (context == null) {
            return;
        }
        initResources(context);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        borderPaint = new Paint();
        textPaint = new Paint();
        linePaint = new Paint();
    }

    private void initResources(Context context) {
        barHeight = DisplayUtils.dip2px(context, 44f);
        strokeWidth = DisplayUtils.dip2px(context, 3);
        textSize = DisplayUtils.dip2px(context, 14);
        threshold = DisplayUtils.dip2px(context, 100f);
        tailLength = DisplayUtils.dip2px(context, 60f);
        margin = DisplayUtils.dip2px(context, 20f);
        frameBitmap = BitmapFactory.decodeResource(context.getResources(), Drawables.frameImage);//图片资源获取
        movingBitmap = BitmapFactory.decodeResource(context.getResources(), Drawables.movingImage);
    }

    public ShimmerView start() {
        // The invalidate triggers the first onDraw; the draw methods keep requesting frames from
        // there.
        running = true;
        invalidate();
        return this;
    }

    public ShimmerView setColor(int color) {
        this.color = color;
        // The three shades keep the hue and halve saturation, differing in lightness: for
        // lightness 0.5, darkColor gets 0.2, mediumColor about 0.33 and deepColor 0.25.
        float[] darkHsl = new float[3];
        ColorUtils.colorToHSL(color, darkHsl);
        darkHsl[1] /= 2f;
        darkHsl[2] /= 2.5f;
        darkColor = ColorUtils.HSLToColor(darkHsl);
        // Around the centre these stops keep the base colour near angles 0 and half a turn, the
        // right and left ends of a wide bar, and darkColor over the long edges between.
        int[] colors = {color, darkColor, darkColor, darkColor, color, color, darkColor, darkColor, color};
        // The sweep centre comes from the size known at this call. onSizeChanged rebuilds it for
        // the new size.
        sweepShader = new SweepGradient(viewWidth / 2, viewHeight / 2, colors, new float[]{0.002f, 0.026f, 0.03f, 0.4558f, 0.5f, 0.51f, 0.528f, 0.96f, 1f});
        darkHsl[2] /= 1.5f;

        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[1] /= 2f;
        hsl[2] /= 1.5f;
        mediumColor = ColorUtils.HSLToColor(hsl);

        float[] hsl2 = new float[3];
        ColorUtils.colorToHSL(color, hsl2);
        hsl2[1] /= 2;
        hsl2[2] /= 2.0f;
        deepColor = ColorUtils.HSLToColor(hsl2);
        return this;
    }

    public ShimmerView setText(String s) {
        this.text = s;
        return this;
    }

    private void drawGradientLine(Canvas canvas) {
        // The paint is shared with drawSecondLine, so it is reset each time rather than carrying
        // the other line's shader or alpha.
        linePaint.reset();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(strokeWidth);

        float startX;
        float endX;

        trailProgress += computeSpeed();
        int startColor = darkColor, endColor = darkColor;
        if (trailProgress < gradientLength) {
            startColor = deepColor;
            startX = margin;
            endX = trailProgress + startX;
        } else {
            trailOffset += computeSpeed();
            startX = strokeWidth + trailOffset + margin;
            endX = gradientLength + startX;
        }

        // alphaStep sets alpha 5, 10, up to 255 over 51 frames and is then pinned at 256; from the
        // next frame fadeStep lowers alpha 5 per frame, reaching 0 after 51 more, and the end
        // colour becomes mediumColor.
        if (alphaStep > 255) {
            endColor = mediumColor;
            fadeStep += 5; // 每步减少的透明度
            int alpha = 255 - fadeStep < 0 ? 0 : 255 - fadeStep;
            linePaint.setAlpha(alpha);
        }
        alphaStep += 5;
        if (alphaStep <= 255) linePaint.setAlpha(alphaStep);
        if (alphaStep >= 255) alphaStep = 256;
        gradientColors = new int[]{startColor, mediumColor, mediumColor, mediumColor, endColor};
        gradientPositions = new float[]{0.05f, 0.3f, 0.5f, 0.9f, 1.0f};
        // The shader spans exactly the drawn segment, so the colour stops move with the line.
        linearShader = new LinearGradient(startX, strokeWidth, endX, strokeWidth, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
        linePaint.setShader(linearShader);
        canvas.drawLine(startX, strokeWidth, endX, strokeWidth, linePaint);
        invalidate();
    }

    public void drawSecondLine(Canvas canvas) {
        linePaint.reset();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(strokeWidth);
        float startX;
        float endX;

        // Mirrors drawGradientLine from the right: the line grows leftward from the right margin,
        // then slides left with endX to the left of startX.
        lineProgress += computeSpeed();
        if (lineProgress < gradientLength) {
            startX = viewWidth - lineProgress - margin;
            endX = viewWidth - margin;
        } else {
            lineOffset += computeSpeed();
            startX = viewWidth - lineOffset - margin;
            endX = startX - gradientLength;
        }

        // Ends beyond 90% (startX) or 80% (endX) of the width take deepColor, switching to
        // darkColor as they move left.
        int startColor = startX < viewWidth * 0.90 ? darkColor : deepColor;
        int endColor = endX < viewWidth * 0.80 ? darkColor : deepColor;

        // Uses >= 255 where the top line uses > 255; both are met on the same frames because the
        // counter is pinned at 256.
        if (lineAlphaStep >= 255) {
            endColor = mediumColor;
            lineFadeStep += 5; // 每步减少的透明度
            int alpha = 255 - lineFadeStep < 0 ? 0 : 255 - lineFadeStep;
            linePaint.setAlpha(alpha);
        }
        lineAlphaStep += 5;
        if (lineAlphaStep <= 255) linePaint.setAlpha(lineAlphaStep);
        if (lineAlphaStep >= 255) lineAlphaStep = 256;

        gradientColors = new int[]{startColor, mediumColor, mediumColor, mediumColor, endColor};
        gradientPositions = new float[]{0.05f, 0.3f, 0.5f, 0.9f, 1.0f};
        linearShader = new LinearGradient(startX, viewHeight - strokeWidth, endX, viewHeight - strokeWidth, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
        linePaint.setShader(linearShader);
        canvas.drawLine(startX, viewHeight - strokeWidth, endX, viewHeight - strokeWidth, linePaint);
        invalidate();

    }

    public void setListener(PlaybackState listener) {
        this.listener = listener;
    }

    public ShimmerView stop() {
        running = false;
        return this;
    }

    /**
     * Pixels per frame, picked from how far trailProgress has reached; for width 600: 6 below 100,
     * 8 below 120, 10 below 150, 12 below 200, 14 below about 333, 12 below 400, 8 below 600. At
     * or past the width no branch matches and the previous speed is kept.
     */
    public float computeSpeed() {
        if (trailProgress < viewWidth / 6) {
            speed = 6;
        } else if (trailProgress < viewWidth / 5) {
            speed = 8;
        } else if (trailProgress < viewWidth / 4) {
            speed = 10;
        } else if (trailProgress < viewWidth / 3) {
            speed = 12;
        } else if (trailProgress < viewWidth / 2) {
            speed = 14;
        } else if (trailProgress < viewWidth / 1.8f) {
            speed = 14;
        } else if (trailProgress < viewWidth / 1.5f) {
            speed = 12;
        } else if (trailProgress < viewWidth) {
            speed = 8;
        }
        return speed;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
        // onAttachedToWindow decodes them again when the view is attached again.
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        if (movingBitmap != null) {
            movingBitmap.recycle();
            movingBitmap = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor already decoded the bitmaps, so this reloads only after a detach
        // recycled them; initResources also recomputes the dp sizes.
        if (frameBitmap == null) initResources(getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Listener state 0 halts the pass unless repeats are unlimited; state 1 below sets running
        // and calls scheduleRepeat on every frame it is seen.
        if (listener!=null&&listener.state==0&&repeatCount!=0){
            running = false;
        }
        canvas.drawBitmap(frameBitmap, null, new RectF(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth), null);
        drawBorder(canvas);
        // The image is done once movingOffset passes the width plus its own width.
        boolean moveBitmap = movingOffset < viewWidth + threshold;
        if (moveBitmap && running) drawMovingBitmap(canvas, movingOffset);
        boolean moveLine = trailOffset < viewWidth - margin * 2;
        if (moveLine && running) {
            drawGradientLine(canvas);
            drawSecondLine(canvas);
        }
        drawText(canvas);

        // When both parts have finished a running pass, the counters return to their start so the
        // next frame, immediate or delayed, begins a fresh pass.
        if (running && !moveBitmap && !moveLine) {
            movingOffset = 0;
            trailProgress = 0;
            trailOffset = 0;
            lineProgress = 0;
            fadeStep = 0;
            lineFadeStep = 0;
            lineOffset = 0;
            alpha = 255;
            alphaStep = 0;
            lineAlphaStep = 0;
            speed = 12;
            scheduleRepeat();
        }

        if (listener!=null&&listener.state==1){
            running = true;
            scheduleRepeat();
        }
    }

    // 重复次数为0时无限重复
    private void scheduleRepeat() {
        // The pre-increment counts the finished pass; once the count is reached no redraw is
        // posted and repeatIndex returns to 0.
        if (repeatCount==0||(++repeatIndex<repeatCount)) {
            postInvalidateDelayed(repeatDelay);
        }else{
            repeatIndex = 0;
        }
    }

    private void drawMovingBitmap(Canvas canvas, float translateX) {
        // Advances 22px per frame, but this frame draws at the value passed in, from before the
        // increment.
        movingOffset += stepSize;
        canvas.drawBitmap(movingBitmap, null, new RectF(translateX - threshold, 0.5f * strokeWidth, translateX, barHeight - strokeWidth * 1.5f), null);
        invalidate();
    }

    //绘制边框
    private void drawBorder(Canvas canvas) {
        borderPaint.reset();
        borderPaint.setAntiAlias(true);
        // Before setColor runs there is no shader and the stroke is black; afterwards the sweep
        // shader supplies the colours.
        borderPaint.setColor(color == 0 ? Color.BLACK : color);
        borderPaint.setShader(sweepShader);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        RectF rectF = new RectF(strokeWidth, strokeWidth, viewWidth - strokeWidth, barHeight - strokeWidth);
        // Radii of half the view height give semicircular ends when the view is its 44dp layout
        // height.
        canvas.drawRoundRect(rectF, viewHeight / 2, viewHeight / 2, borderPaint);
    }

    //绘制文字
    private void drawText(Canvas canvas) {
        if (!TextUtils.isEmpty(text)) {
            textPaint.reset();
            textPaint.setAntiAlias(true);
            textPaint.setColor(color == 0 ? Color.parseColor("#25A0D1") : color);
            textPaint.setTextSize(textSize);
            textPaint.setStrokeWidth(0.8f);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            Rect rect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), rect);
            // Centres the text horizontally; the baseline sits half the text height below the
            // vertical centre, raised by strokeWidth: height 132, text height 30, stroke 9 gives
            // 66 + 15 - 9 = 72.
            int startX = (viewWidth - rect.width()) / 2;
            int startY = viewHeight / 2 + rect.height() / 2 - strokeWidth;
            canvas.drawText(text, startX, startY, textPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        viewWidth = w;
        gradientLength = viewWidth / 3;
        // sweepShader is non-null only after setColor, so the shader is rebuilt around the new
        // centre only once a colour has been set.
        if (sweepShader != null) setColor(color);
    }
}
