/*
 * Draws one of a fixed set of stroked vector icons in a custom View, with no bitmaps. The
 * constructor fixes the color, a television flag and a pixel size. showSymbol and
 * setAppearanceScale change what is drawn and redraw only when the value actually changes. onDraw
 * gets the drawn edge length from iconInkSize, maps a 24-unit box onto it, centered in the view,
 * restyles the shared Paint and draws the chosen symbol. It uses canvas primitives and the line
 * helper, which shares one Path with the HEART and CHAT cases.
 */
package live.turknet.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class UiIcon extends View {
    /**
     * Every constant has a case in onDraw; a constant added without one draws nothing.
     */
    enum Symbol { LIVE, FILM, SERIES, HEART, CLOCK, PLAY, USER, SLIDERS, BACK, EXIT, CALENDAR, DEVICES, CHECK, INFO, CONTRAST, TEXT, FRAME, REFRESH, TRASH, CHEVRON, PAUSE, SEARCH, PREVIOUS, NEXT, GRID, LIST, MIC, SHARE, CHAT, LOCK, SOUND, CAMERA, RECORD, RECORD_STOP, REPEAT, SLEEP, GLOBAL_SEARCH, FILTER_SEARCH, PLAYBACK_MODE }

    /**
     * Style, stroke and color are set again at the start of every onDraw, so FILL or red set by
     * one symbol never carries over to the next draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path shared by line(), HEART and CHAT; each of them resets it before building a
     * shape.
     */
    private final Path path = new Path();
    private final int color;
    /**
     * True only when the UI mode type is television; it enlarges the ink by 16% and thickens the
     * strokes.
     */
    private final boolean tv;
    private final int size;
    private Symbol symbol;
    private float appearanceScale = 1f;

    UiIcon(Context context, Symbol symbol, int color, int sizeDp) {
        super(context);
        this.symbol = symbol;
        this.color = color;
        tv = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        // Converts dp to whole pixels once, e.g. 24dp at density 2 gives 48; later density changes
        // are not picked up.
        size = Math.round(sizeDp * getResources().getDisplayMetrics().density);
        // The icon is hidden from accessibility services, so any spoken label has to come from a
        // surrounding view.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void showSymbol(Symbol symbol) {
        if (this.symbol == symbol) return;
        this.symbol = symbol;
        invalidate();
    }

    void setAppearanceScale(float scale) {
        // Exact float comparison; any different value, however small, triggers a redraw.
        if (appearanceScale == scale) return;
        appearanceScale = scale;
        invalidate();
    }

    /**
     * Returns the icon's edge length in pixels. Example: base 48 on a TV becomes 55.68, scale 1.5
     * gives 83.52, and an 80x60 view caps it at 60*.92 = 55.2. A negative scale yields 0.
     */
    static float iconInkSize(int baseSizePixels, boolean television, float appearanceScale, int viewWidth, int viewHeight) {
        float base = baseSizePixels * (television ? 1.16f : 1f);
        // Non-TV views at scale 1 return the base size unclamped, so the ink can be larger than a
        // small view.
        if (appearanceScale == 1f && !television) return base;
        return Math.max(0f, Math.min(base * appearanceScale, Math.min(viewWidth, viewHeight) * .92f));
    }

    // Symbols are drawn in a 24x24 unit box, scaled to the ink size and centered in the view.
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paired with the restore at the end so the translate and scale do not leak to later
        // drawing on this canvas.
        canvas.save();
        float inkSize = iconInkSize(size, tv, appearanceScale, getWidth(), getHeight());
        // Centers the ink box; when the ink exceeds the view the offsets go negative and the icon
        // spills past its edges.
        canvas.translate((getWidth() - inkSize)/2f, (getHeight() - inkSize)/2f);
        // Maps 24 units onto the ink size, e.g. 48px gives 2px per unit.
        float scale = inkSize/24f;
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.STROKE);
        // Width is in 24-unit space and scales with the icon: 1.65 units at 2px per unit is 3.3px.
        paint.setStrokeWidth(tv ? 1.95f : 1.65f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Disabled grey wins over selected teal, which wins over the constructor color.
        paint.setColor(!isEnabled() ? 0xff697e85 : (isSelected() ? 0xff71e5e4 : color));
        // A null symbol throws here, since switching on a null enum fails.
        switch (symbol) {
            case LIVE -> {
                canvas.drawRoundRect(3, 7, 21, 21, 3, 3, paint);
                line(canvas, 8, 3, 12, 7, 16, 3);
                line(canvas, 10, 11, 15, 14, 10, 17, 10, 11);
            }
            case FILM -> {
                canvas.drawRoundRect(3, 6, 21, 19, 2, 2, paint);
                canvas.drawLine(3, 10, 21, 10, paint);
                canvas.drawLine(8, 6, 11, 10, paint);
                canvas.drawLine(14, 6, 17, 10, paint);
            }
            case SERIES -> {
                canvas.drawRoundRect(6, 4, 21, 17, 2.5f, 2.5f, paint);
                line(canvas, 3, 8, 3, 20, 17, 20);
                line(canvas, 12, 8, 16, 10.5f, 12, 13, 12, 8);
            }
            case HEART -> {
                // A selected heart is drawn filled instead of outlined.
                if (isSelected()) paint.setStyle(Paint.Style.FILL);
                path.reset();
                path.moveTo(12,20);
                path.cubicTo(9,17,3,13.3f,3,8.8f);
                path.cubicTo(3,4,9,3,12,7);
                path.cubicTo(15,3,21,4,21,8.8f);
                path.cubicTo(21,13.3f,15,17,12,20);
                canvas.drawPath(path, paint);
            }
            case CLOCK -> { canvas.drawCircle(12,12,8.5f,paint); line(canvas, 12,7, 12,12, 16,14); }
            case PLAY -> { canvas.drawCircle(12,12,9,paint); line(canvas, 10,8, 16,12, 10,16, 10,8); }
            case PAUSE -> { canvas.drawLine(9,5,9,19,paint); canvas.drawLine(15,5,15,19,paint); }
            case SEARCH -> { canvas.drawCircle(10.5f,10.5f,5.5f,paint); canvas.drawLine(15,15,20,20,paint); }
            case USER -> { canvas.drawCircle(12,8,3.4f,paint); canvas.drawArc(5,13,19,23,180,180,false,paint); }
            // Draws rows at y 6, 12 and 18, with the knob at x 8 except the middle row at 15. The
            // lines stop 2.5 units from the knob center, the circle's radius, so they meet its
            // edge.
            case SLIDERS -> { for (int y=6; y<=18; y+=6) { float x = y == 12 ? 15 : 8; canvas.drawLine(3,y,x-2.5f,y,paint); canvas.drawLine(x+2.5f,y,21,y,paint); canvas.drawCircle(x,y,2.5f,paint); } }
            case BACK -> { canvas.drawLine(4,12,20,12,paint); line(canvas, 14,6, 20,12, 14,18); }
            case EXIT -> { line(canvas, 13,4, 5,4, 5,20, 13,20); canvas.drawLine(10,12,21,12,paint); line(canvas, 17,8, 21,12, 17,16); }
            case CALENDAR -> { canvas.drawRoundRect(4,6,20,21,2,2,paint); canvas.drawLine(4,10,20,10,paint); canvas.drawLine(8,4,8,8,paint); canvas.drawLine(16,4,16,8,paint); }
            case DEVICES -> { canvas.drawRoundRect(3,5,19,16,2,2,paint); canvas.drawLine(6,20,13,20,paint); canvas.drawRoundRect(15,11,21,20,1.3f,1.3f,paint); }
            case CHECK -> { canvas.drawCircle(12,12,9,paint); line(canvas, 8,12, 11,15, 16,9); }
            // With round caps, a point draws as a dot one stroke width across.
            case INFO -> { canvas.drawCircle(12,12,9,paint); canvas.drawLine(12,11,12,16,paint); canvas.drawPoint(12,8,paint); }
            // Angles run clockwise from 3 o'clock, so -90 sweeping 180 fills the right half.
            // useCenter true closes the arc into a half-disc inside the outline.
            case CONTRAST -> { canvas.drawCircle(12,12,9,paint); paint.setStyle(Paint.Style.FILL); canvas.drawArc(5,5,19,19,-90,180,true,paint); }
            case TEXT -> { canvas.drawLine(4,6,20,6,paint); canvas.drawLine(12,6,12,19,paint); canvas.drawLine(9,19,15,19,paint); }
            case FRAME -> { line(canvas, 3,8, 3,4, 7,4); line(canvas, 17,4, 21,4, 21,8); line(canvas, 3,16, 3,20, 7,20); line(canvas, 17,20, 21,20, 21,16); canvas.drawRect(7,8,17,16,paint); }
            // The 295 degree sweep leaves a 65 degree gap between the arc's ends.
            case REFRESH -> { canvas.drawArc(4,4,20,20,-35,295,false,paint); line(canvas, 12,7, 18,10, 21,4); }
            case TRASH -> { canvas.drawLine(4,7,20,7,paint); line(canvas, 8,7, 8,4, 16,4, 16,7); line(canvas, 6,7, 7,21, 17,21, 18,7); canvas.drawLine(12,10,12,17,paint); }
            case CHEVRON -> line(canvas, 14,6, 8,12, 14,18);
            case PREVIOUS -> { line(canvas, 16,5, 7,12, 16,19, 16,5); canvas.drawLine(5,5,5,19,paint); }
            case NEXT -> { line(canvas, 8,5, 17,12, 8,19, 8,5); canvas.drawLine(19,5,19,19,paint); }
            case GRID -> { canvas.drawRoundRect(3,3,10,10,1.4f,1.4f,paint); canvas.drawRoundRect(14,3,21,10,1.4f,1.4f,paint); canvas.drawRoundRect(3,14,10,21,1.4f,1.4f,paint); canvas.drawRoundRect(14,14,21,21,1.4f,1.4f,paint); }
            case LIST -> { for (int y=6; y<=18; y+=6) { canvas.drawCircle(4,y,.7f,paint); line(canvas, 9,y,20,y); } }
            case MIC -> { canvas.drawRoundRect(9,3,15,14,3,3,paint); canvas.drawArc(5.5f,7,18.5f,18.5f,0,180,false,paint); canvas.drawLine(12,18.5f,12,22,paint); canvas.drawLine(9,22,15,22,paint); }
            case SHARE -> { canvas.drawLine(7,11,16,6,paint); canvas.drawLine(7,13,16,18,paint); canvas.drawCircle(5,12,2.5f,paint); canvas.drawCircle(18,5,2.5f,paint); canvas.drawCircle(18,19,2.5f,paint); }
            case CHAT -> { path.reset(); path.moveTo(4,5); path.lineTo(20,5); path.quadTo(21,5,21,6); path.lineTo(21,15); path.quadTo(21,16,20,16); path.lineTo(10,16); path.lineTo(5,20); path.lineTo(5,16); path.quadTo(3,16,3,15); path.lineTo(3,6); path.quadTo(3,5,4,5); canvas.drawPath(path,paint); canvas.drawLine(7,9,17,9,paint); canvas.drawLine(7,12,13,12,paint); }
            case LOCK -> { canvas.drawRoundRect(5,10,19,21,2,2,paint); canvas.drawArc(8,3,16,11,180,180,false,paint); canvas.drawLine(8,7,8,10,paint); canvas.drawLine(16,7,16,10,paint); canvas.drawLine(12,15,12,17,paint); }
            case SOUND -> { line(canvas, 3,9, 7,9, 12,5, 12,19, 7,15, 3,15, 3,9); canvas.drawArc(10,7,19,17,-65,130,false,paint); canvas.drawArc(9,4,22,20,-65,130,false,paint); }
            case CAMERA -> { canvas.drawRoundRect(3,7,21,19,2,2,paint); line(canvas, 8,7, 10,4, 14,4, 16,7); canvas.drawCircle(12,13,3.2f,paint); }
            // The ring uses the state color, then the inner dot is always red, even when disabled
            // or selected.
            case RECORD -> { canvas.drawCircle(12,12,8,paint); paint.setColor(0xffff6377); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,12,4,paint); }
            // Both the ring and the filled square are red, whatever the enabled or selected state.
            case RECORD_STOP -> { paint.setColor(0xffff6377); canvas.drawCircle(12,12,8,paint); paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(8.5f,8.5f,15.5f,15.5f,1,1,paint); }
            case REPEAT -> { line(canvas, 4,10, 4,7, 19,7, 16,4); line(canvas, 19,7, 16,10); line(canvas, 20,14, 20,17, 5,17, 8,20); line(canvas, 5,17, 8,14); }
            case SLEEP -> { canvas.drawArc(3,3,19,19,40,300,false,paint); line(canvas, 11,6, 11,11, 14,13); canvas.drawArc(14,13,22,21,20,255,false,paint); }
            case GLOBAL_SEARCH -> { canvas.drawCircle(10,10,7,paint); line(canvas, 15,15, 21,21); canvas.drawOval(7,3,13,17,paint); canvas.drawLine(3,10,17,10,paint); }
            case FILTER_SEARCH -> { canvas.drawCircle(10,10,7,paint); line(canvas, 15,15, 21,21); canvas.drawLine(6,7,14,7,paint); canvas.drawLine(7,10,13,10,paint); canvas.drawLine(9,13,11,13,paint); }
            case PLAYBACK_MODE -> { canvas.drawRoundRect(2,3,22,20,2,2,paint); canvas.drawRoundRect(11,10,20,17,1,1,paint); }
        }
        // Undoes the translate and scale done after save.
        canvas.restore();
    }

    // Draws a polyline through the given x,y coordinate pairs.
    private void line(Canvas canvas, float... values) {
        path.reset(); path.moveTo(values[0], values[1]);
        for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i+1]);
        canvas.drawPath(path, paint);
    }
}
