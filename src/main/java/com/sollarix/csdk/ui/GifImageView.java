/*
 * Both entry points hand the image bytes to play, which picks the decoder by platform level. From
 * Android 9 up it uses ImageDecoder and starts the drawable when it animates. Below that it uses
 * Movie, drawn frame by frame in onDraw. When play refuses the bytes, the plain ImageView path
 * shows them instead, and onDraw keeps itself running by requesting the next animation frame while
 * a Movie is set.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * ImageView that plays a GIF, from a resource or from downloaded bytes; anything else is shown as
 * a still image.
 */
public class GifImageView extends ImageView {
    /** Used below Android 9, where AnimatedImageDrawable is missing. */
    private Movie movie;
    /**
     * Uptime of the first frame; 0 means not started yet, so the next onDraw takes the current
     * time.
     */
    private long movieStart;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageResource(int resId) {
        byte[] bytes = null;
        // The whole resource is read into memory 8 KB at a time, since both decoders take bytes.
        try (InputStream in = getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            bytes = out.toByteArray();
        } catch (Exception e) {
            // not a file resource: left to ImageView
        }
        if (bytes == null || !play(bytes)) {
            movie = null;
            super.setImageResource(resId);
        }
    }

    public void setImageResource(byte[] bytes) {
        if (!play(bytes)) {
            movie = null;
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
    }

    private boolean play(byte[] bytes) {
        movie = null;
        // From Android 9 any image ImageDecoder can read counts as played, still or animated; only
        // a decode error falls back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
                setImageDrawable(drawable);
                if (drawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawable).start();
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        Movie m = Movie.decodeByteArray(bytes, 0, bytes.length);
        // A Movie that fails to decode or has no length is refused, leaving the bytes to the
        // bitmap path.
        if (m == null || m.duration() <= 0) {
            return false;
        }
        setImageDrawable(null);
        movie = m;
        movieStart = 0;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // Elapsed time wraps at the movie's length: 2500 ms into a 1000 ms animation shows the
        // frame at 500 ms.
        movie.setTime((int) ((now - movieStart) % movie.duration()));
        // Fit inside, centred: a 100x100 movie in a 300x200 view gets scale 2, with offsets
        // (300/2-100)/2 = 25 and (200/2-100)/2 = 0 in scaled units.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, (getWidth() / scale - movie.width()) / 2f, (getHeight() / scale - movie.height()) / 2f);
        canvas.restore();
        postInvalidateOnAnimation();
    }
}
