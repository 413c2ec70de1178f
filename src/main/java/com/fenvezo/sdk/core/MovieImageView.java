/*
 * Shows an image loaded from the classpath under /assets/. It plays the image as an animation when
 * android.graphics.Movie can decode it, and shows it as a plain bitmap otherwise. For animations,
 * the measured size comes from a separate bitmap decode. onDraw draws the frame for the current
 * time and asks for another draw, so the view redraws continuously while it is drawn.
 */
package com.fenvezo.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.fenvezo.sdk.util.AdLog;

import java.io.InputStream;

public class MovieImageView  extends ImageView{
    private Movie movie;

    public MovieImageView(Context context, String path) {
        super(context);
        loadAsset(path);
    }

    private void loadAsset(String path){
        // Each decode opens the resource again, because decoding uses up the stream.
        InputStream input = MovieImageView.class.getResourceAsStream( "/assets/" + path);
        movie = Movie.decodeStream(input);
        if(movie != null){
            // Decoded only to read the width and height, then recycled to free its pixels.
            Bitmap bmp = BitmapFactory.decodeStream(MovieImageView.class.getResourceAsStream( "/assets/" + path));
            if(bmp == null) AdLog.debug("bitmap is null!!!!!");
            width = bmp.getWidth();
            height = bmp.getHeight();
            bmp.recycle();
        }else {
            setImageBitmap(BitmapFactory.decodeStream(MovieImageView.class.getResourceAsStream( "/assets/" + path)));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Movie frames are drawn in software, so from Honeycomb on this view turns off
            // hardware acceleration for itself.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(movie == null) {
            super.onDraw(canvas);
        } else {
            // Asking for another draw after each frame keeps the animation going. There is no
            // frame timer, so the redraw rate follows the display.
            drawMovieFrame(canvas);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                postInvalidate();
            }else {
                invalidate();
            }
        }
    }

    /** gif 宽度 */
    private int width;
    /** gif 高度 */
    private int height;
    /** 动画开始时间 */
    private long movieStart;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //只有是gif时，才会显示并处理gif
        if(movie != null) {
            // Measures to the image's own pixel size and ignores the size the parent offers.
            setMeasuredDimension(width, height);
        }
    }

    Handler handler = new Handler();
    private Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            postInvalidate();
        }
    };
    private boolean drawMovieFrame(Canvas canvas) {
        //获取当前时间
        long now = android.os.SystemClock.uptimeMillis();
        // A movieStart of 0 means not started, so the first draw, and the first draw after each
        // full loop, sets it to now.
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        if (duration == 0) {
            // A duration of 0 is treated as one second, so the modulo below never divides by zero.
            duration = 1000;
        }
        // Gives the position within the loop: for a 500 ms movie started 1,250 ms ago, relTime is
        // 250.
        int relTime = (int) ((now - movieStart) % duration);
        movie.setTime(relTime);
        movie.draw(canvas, 0, 0);
        //当前帧绘制完成
        if(now - movieStart >= duration){
            movieStart = 0;
            return true;
        }
        return false;
    }
}
