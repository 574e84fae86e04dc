/*
 * Full-screen viewer for one image URL taken from the "urlphotos" extra, loaded through a Picasso
 * instance owned by this screen that downloads with CookieImageDownloader. initView builds the
 * loader, action bar and view references, then initImage loads the picture, stretches the view to
 * the display and installs a touch listener that turns two-finger pinches into scaling of the
 * image matrix. The touch listener, the long-click listener and the double-tap onClick share
 * state. pointCount and hasPinched record the last gesture, and passTouches decides whether
 * touches still reach click handling. onDestroy shuts the loader down with the screen.
 */
package com.torlatec.ironking.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.squareup.picasso.Picasso;
import com.torlatec.framework.actionbar.Action;
import com.torlatec.framework.actionbar.ActionBar;
import com.torlatec.framework.actionbar.ActionItem;
import com.torlatec.ironking.R;
import com.torlatec.ironking.ui.BaseActivity;
import com.torlatec.ironking.util.CookieImageDownloader;

public class PictureActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.actionbar)
    private ActionBar mActionBar;

    private String urlphotos;

    private Picasso picasso;

    /**
     * While true, the touch listener returns false so click and long-click still fire; a pinch
     * move sets it false so the rest of the gesture is consumed.
     */
    private boolean passTouches = true;
    /**
     * One of NONE, DRAG or ZOOM; only ZOOM makes ACTION_MOVE rescale the image.
     */
    private int mode = NONE;
    /**
     * Finger spacing when the second pointer went down, used as the baseline of the scale ratio.
     */
    private float oldDist = 1f;
    private boolean isZoomable = true;// 是否是缩放功能，false为居中显示

    private PointF mid = new PointF();
    private PointF start = new PointF();
    private Matrix matrix = new Matrix();
    /**
     * Matrix at the start of the current pinch; each move rescales from it rather than from the
     * previous move, so the scale does not compound.
     */
    private Matrix savedMatrix = new Matrix();
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Time of the last click that did not toggle, compared by onClick against a 500 ms window.
     */
    public long currTime;
    public boolean isShrunk = false;

    /**
     * Pointer count of the most recent touch event, read by the long-click listener.
     */
    private int pointCount = 0;
    private boolean hasPinched = false;
    private DisplayMetrics outMetrics;// 屏幕宽高
    private LinearLayout fragment_image_pop;
    private ImageView imageView;

    @Override
    public void initView(Bundle savedInstanceState) {
        picasso = new Picasso.Builder(mContext).downloader(new CookieImageDownloader(mContext)).build();
        urlphotos = getIntent().getStringExtra("urlphotos");

        mActionBar.setActionbarTitle("图片");
        mActionBar.setHomeAction(new ActionItem(Action.ActionMode.Image, R.drawable.ic_actionbar_back_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }));

        outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        fragment_image_pop = (LinearLayout) findViewById(R.id.fragment_image_pop);
        imageView = (ImageView) findViewById(R.id.imageview_fragment);
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press is consumed only when the last touch had exactly one finger and
                // no pinch happened; otherwise it is reported as unhandled.
                if (pointCount != 1 || hasPinched) {
                    return false;
                }
                return true;
            }
        });
        // Routes taps to this activity's onClick, which implements the double-tap toggle.
        imageView.setClickable(true);
        imageView.setOnClickListener(this);

        initImage();
    }

    @Override
    public int onCreateResource() {
        return R.layout.activity_picture;
    }

    @Override
    protected void onDestroy() {
        // This screen's own loader: its threads and cache go with the screen.
        picasso.shutdown();
        super.onDestroy();
    }

    public void initImage() {
        picasso.load(urlphotos).placeholder(R.mipmap.rc_grid_image_error)//
                .error(R.mipmap.rc_grid_image_error).into(imageView);

        // With isZoomable false the image is cropped to fill and taps do nothing; the field starts
        // true here, so the zoom branch is the one taken.
        if (!isZoomable) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Posted so it runs after layout; the view is stretched to the full display width and
            // height so the matrix has the whole screen to draw in.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    layoutParams.width = getWindowManager().getDefaultDisplay().getWidth();
                    layoutParams.height = getWindowManager().getDefaultDisplay().getHeight();
                    imageView.setLayoutParams(layoutParams);
                }
            });
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        // A new gesture resets the pinch flags and seeds the matrix from the
                        // image's current one, which on the first touch still reflects FIT_CENTER.
                        // DRAG is set, but ACTION_MOVE only acts in ZOOM, so one-finger drags do
                        // not pan.
                        case MotionEvent.ACTION_DOWN:
                            hasPinched = false;
                            passTouches = true;
                            matrix.set(imageView.getImageMatrix());
                            savedMatrix.set(matrix);
                            start.set(event.getX(), event.getY());
                            mode = DRAG;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (mode == ZOOM) {
                                hasPinched = true;
                                passTouches = false;
                                float newDist = spacing(event);
                                if (newDist > 10f) {
                                    matrix.set(savedMatrix);
                                    float scale;
                                    // Example: fingers 100 px apart at pointer-down and 150 px now
                                    // give scale 1.5, applied to savedMatrix about the screen
                                    // centre. A view narrower than 100 px gets scale 1 and does
                                    // not zoom.
                                    if (imageView.getWidth() < 100) {
                                        scale = 1;
                                    } else {
                                        scale = newDist / oldDist;
                                    }
                                    matrix.postScale(scale, scale, outMetrics.widthPixels / 2, outMetrics.heightPixels / 2);// 缩放
                                }
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:// 当有点按下
                            // Only a second finger more than 10 px from the first starts a pinch,
                            // which keeps the later division by oldDist away from near-zero
                            // values.
                            oldDist = spacing(event);// 计算两个手指之间的距离
                            if (oldDist > 10f) {
                                savedMatrix.set(matrix);
                                midPoint(mid, event);
                                mode = ZOOM;
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            // Lifting any finger other than the last ends zooming, so moves with
                            // the remaining finger change nothing.
                            mode = NONE;
                            break;
                    }
                    // Switching to MATRIX is what makes setImageMatrix take effect; under
                    // FIT_CENTER the view ignores the supplied matrix.
                    if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
                        imageView.setScaleType(ImageView.ScaleType.MATRIX);// 设置缩放
                        // 特性
                    }
                    imageView.setImageMatrix(matrix);

                    // Kept for the long-click check. Returning !passTouches lets events through
                    // until a pinch has actually moved.
                    pointCount = event.getPointerCount();
                    return !passTouches;
                }
            });
        }
    }

    @SuppressLint("FloatMath")
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 取中间点
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public void onClick(View v) {
        // Two clicks within 500 ms toggle the size; any other click just records its time.
        // currTime is not updated on a toggle, so clicks at 0, 300 and 450 ms toggle twice,
        // because 450 is still within 500 ms of the first.
        if (System.currentTimeMillis() - currTime < 500L) {
            // isShrunk starts false, so the first double tap shrinks the image.
            if (isShrunk) {
                big();
            } else {
                small();
            }
            isShrunk = !isShrunk;
        } else {
            currTime = System.currentTimeMillis();
        }
    }

    public void small() {
        // Animates from full to half size about the view centre over 100 ms, and fillAfter keeps
        // the last frame. The animation changes only drawing, not the image matrix or layout.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.5f, 1, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setFillAfter(true);
        imageView.startAnimation(scaleAnimation);
    }

    public void big() {
        // Starts again from full size rather than from the shrunk frame, so after small the image
        // jumps back to normal and grows to double size.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setFillAfter(true);
        imageView.startAnimation(scaleAnimation);
    }
}
