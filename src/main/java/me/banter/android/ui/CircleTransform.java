/*
 * Crops a bitmap to a centred circle for Picasso. transform makes a square output whose side is
 * the shorter source side, paints the source through a shader shifted to centre it, and draws an
 * inscribed circle with that paint. One shared instance is handed out, and its fixed key lets
 * Picasso cache the results.
 */
package me.banter.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops a bitmap to the largest centred circle.
 */
public class CircleTransform implements Transformation {

    private static final CircleTransform sInstance = new CircleTransform();

    public static CircleTransform getInstance() {
        return sInstance;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the source so its middle lands in the square. For example, a 300×200 source gives
        // size 200 and a shift of (-50, 0), which cuts 50 pixels off each side.
        matrix.setTranslate((size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        new Canvas(output).drawCircle(radius, radius, radius, paint);
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "circle";
    }
}
