/*
 * Draws a full-bleed backdrop that cycles through three scene images, cropping each to fill the
 * bounds and cross-fading into the next one over the final FADE_MS of every scene. The bounds
 * change builds the gradient shaders and the crop rectangles. draw() decodes each bitmap the first
 * time it is painted, then works out the current page and fade progress from the uptime clock. It
 * keeps the animation going by scheduling itself as a Runnable whose run() only invalidates, so
 * every frame passes through draw() again. setRunning starts and stops the cycle and resumes on
 * the page last shown.
 */
package live.turknet.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

final class AmbientArtwork extends Drawable implements Runnable {
    private static final long LOGIN_SCENE_MS = 3650L;
    private static final long HOME_SCENE_MS = 5600L;
    private static final long FADE_MS = 520L;

    /**
     * The application context is kept so that lazily decoding resources later does not hold on to
     * a short-lived context.
     */
    private final Context context;
    private final Drawable base;
    private final boolean login;
    private final int[] scenes = {R.drawable.tl_scene_live, R.drawable.tl_scene_films, R.drawable.tl_scene_series};
    /**
     * Decoded lazily by paintScene; a null slot means that scene has not yet been painted or its
     * decode failed.
     */
    private final Bitmap[] images = new Bitmap[scenes.length];
    /**
     * Source rectangles for each scene, one per entry of scenes, filled by updateCrop once both
     * the bitmap and a non-empty area are known.
     */
    private final Rect[] crops = {new Rect(), new Rect(), new Rect()};
    private final RectF area = new RectF();
    private final Paint artwork = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shade = new Paint();

    private LinearGradient horizontal;
    private LinearGradient vertical;
    private RadialGradient glow;
    private long began;
    /**
     * Last page drawn; kept so stopping holds the current image and restarting continues from it.
     */
    private int visiblePage;
    private boolean moving;
    private int opacity = 255;

    AmbientArtwork(Context context, Drawable base, boolean login) {
        this.context = context.getApplicationContext();
        this.base = base;
        this.login = login;
    }

    private long sceneDuration() {
        return login ? LOGIN_SCENE_MS : HOME_SCENE_MS;
    }

    void setRunning(boolean running) {
        if (moving == running) return;
        moving = running;
        unscheduleSelf(this);
        // Back-dating the start keeps the cycle on the page shown when it stopped, e.g. home with
        // visiblePage 2 gives began = now - 11200, so elapsed / 5600 is 2 on the next draw.
        if (running) began = SystemClock.uptimeMillis() - visiblePage * sceneDuration();
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (base != null) base.setBounds(bounds);
        area.set(bounds);
        // With empty bounds no shaders are built, so draw skips the overlays and returns before
        // painting artwork.
        if (bounds.width() < 1 || bounds.height() < 1) return;
        horizontal = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.top,
                login
                        ? new int[]{0x07091424, 0x1C091424, 0x7A091424}
                        : new int[]{0x18091424, 0x2E091424, 0x91091424},
                new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP);
        vertical = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
                login
                        ? new int[]{0x25071120, 0x00071120, 0x43071120}
                        : new int[]{0x27071120, 0x00071120, 0x7A071120},
                new float[]{0f, 0.36f, 1f}, Shader.TileMode.CLAMP);
        glow = new RadialGradient(bounds.left + bounds.width() * 0.26f,
                bounds.top + bounds.height() * 0.22f,
                Math.max(bounds.width(), bounds.height()) * 0.73f,
                0x3364E2FF,
                0x0064E2FF,
                Shader.TileMode.CLAMP);
        // Crops depend on the aspect ratio of area, so every already-decoded bitmap is re-cropped;
        // undecoded ones are cropped later when paintScene loads them.
        for (int i = 0; i < crops.length; i++) updateCrop(i);
    }

    private void updateCrop(int index) {
        Bitmap bitmap = images[index];
        if (bitmap == null || area.isEmpty()) return;
        float targetRatio = area.width() / area.height();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float bitmapRatio = width / (float) height;
        // Centre-crops to the target aspect ratio, e.g. a 1920x1080 bitmap in a square area gives
        // cropWidth 1080 and left 420, cutting the sides equally.
        if (bitmapRatio > targetRatio) {
            int cropWidth = Math.max(1, Math.round(height * targetRatio));
            int left = (width - cropWidth) / 2;
            crops[index].set(left, 0, left + cropWidth, height);
        } else {
            int cropHeight = Math.max(1, Math.round(width / targetRatio));
            int top = (height - cropHeight) / 2;
            crops[index].set(0, top, width, top + cropHeight);
        }
    }

    private void paintScene(Canvas canvas, int index, int alpha) {
        Bitmap bitmap = images[index];
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at the resource's own pixel size with no density scaling; the crop and
            // destination rectangle handle the fit.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), scenes[index], options);
            if (bitmap == null) return;
            images[index] = bitmap;
            updateCrop(index);
        }
        artwork.setAlpha(alpha);
        canvas.drawBitmap(bitmap, crops[index], area, artwork);
    }

    @Override
    public void draw(Canvas canvas) {
        if (base != null) base.draw(canvas);
        else {
            shade.setShader(null);
            shade.setColor(0xFF0B1628);
            canvas.drawRect(area, shade);
        }
        if (area.isEmpty()) return;

        long now = SystemClock.uptimeMillis();
        long elapsed = Math.max(0L, now - began);
        // When stopped, sceneMs is 0, so the fade branch is never taken and the remembered page is
        // drawn still.
        long sceneMs = moving ? elapsed % sceneDuration() : 0L;
        int page = moving ? (int) ((elapsed / sceneDuration()) % scenes.length) : visiblePage;
        visiblePage = page;
        // Home scenes are held back to 220 before setAlpha's opacity scales them, e.g. opacity 128
        // gives 220 * 128 / 255 = 110.
        int imageAlpha = (login ? 255 : 220) * opacity / 255;

        // Inside the fade window, raw runs 0 to 1 and is smoothstep-eased. Home example with
        // sceneMs 5340: raw = 260 / 520 = 0.5, eased 0.5, incoming 110, outgoing 110.
        if (moving && sceneMs > sceneDuration() - FADE_MS) {
            float raw = (sceneMs - (sceneDuration() - FADE_MS)) / (float) FADE_MS;
            float eased = raw * raw * (3f - 2f * raw);
            int incomingAlpha = Math.round(imageAlpha * eased);
            int outgoingAlpha = imageAlpha - incomingAlpha;
            // The incoming layer drawn on top hides part of the outgoing one, so its alpha is
            // divided by what shows through: 110 / (1 - 110/255) ≈ 193. The 0.01 floor avoids
            // dividing by zero when incoming reaches 255.
            int visibleAlpha = Math.round(outgoingAlpha / Math.max(0.01f, 1f - incomingAlpha / 255f));
            paintScene(canvas, page, Math.min(255, visibleAlpha));

            int save = canvas.save();
            canvas.clipRect(area);
            float outgoing = 1f - eased;
            // The incoming scene starts slightly shifted and enlarged, and both shrink to nothing
            // as eased reaches 1; the clip keeps the enlarged image inside area.
            canvas.translate(area.width() * 0.009f * outgoing, 0f);
            float scale = 1f + 0.021f * outgoing;
            canvas.scale(scale, scale, area.centerX(), area.centerY());
            paintScene(canvas, (page + 1) % scenes.length, incomingAlpha);
            canvas.restoreToCount(save);
        } else {
            paintScene(canvas, page, imageAlpha);
        }

        if (horizontal != null) {
            shade.setShader(horizontal);
            canvas.drawRect(area, shade);
            shade.setShader(vertical);
            canvas.drawRect(area, shade);
            // The glow is drawn only on home and only at full opacity.
            if (!login && opacity == 255) {
                shade.setShader(glow);
                canvas.drawRect(area, shade);
            }
        }

        if (moving && isVisible()) {
            unscheduleSelf(this);
            // Outside the fade it wakes once when the fade begins (home, sceneMs 1000 gives 4080
            // ms); during the fade it redraws every 34 ms. Unscheduling first keeps exactly one
            // pending callback.
            long next = sceneMs >= sceneDuration() - FADE_MS
                    ? 34L : sceneDuration() - FADE_MS - sceneMs;
            scheduleSelf(this, now + Math.max(1L, next));
        }
    }

    @Override
    public void run() {
        // Only invalidates; draw() does the rescheduling, so the loop stops once the drawable is
        // not running or not visible.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        // Opacity scales only the artwork alpha and gates the glow; the base drawable and the
        // shades are not faded.
        opacity = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        // Only the scene bitmaps are filtered, not the fallback fill or the gradient overlays.
        artwork.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
