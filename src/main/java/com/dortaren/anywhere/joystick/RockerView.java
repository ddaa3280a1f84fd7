/*
 * Draws a circular joystick made of a themed disc, an outline ring, four direction dots and a
 * shadowed thumb that carries a lock icon. It reports the thumb position to a RockerListener as an
 * angle and a strength. A press inside the disc starts a gesture, and pressing off the thumb jumps
 * the thumb to the finger. Dragging moves the thumb, clamped inside the ring. A press on the thumb
 * that stays within the touch slop is a tap that toggles the lock. When the joystick is unlocked,
 * releasing or cancelling recentres the thumb and sends a zero report.
 */
package com.dortaren.anywhere.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.graphics.ColorUtils;

import com.dortaren.anywhere.R;
import com.google.android.material.color.MaterialColors;

public class RockerView extends View {
    // 悬浮球触碰范围的放大倍数
    private static final float THUMB_HIT_SCALE = 1.4f;

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float centerX, centerY, outerRadius, thumbRadius;
    private float thumbX, thumbY;
    private RockerListener listener;

    /**
     * Starts locked, so a released thumb stays in place until a tap unlocks it.
     */
    private boolean locked = true;
    /**
     * True only while the current gesture began on the thumb and has not moved past touchSlop.
     */
    private boolean tapPending;
    private Drawable lockIcon;

    public RockerView(Context context) {
        this(context, null);
    }

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setLayerType(LAYER_TYPE_SOFTWARE, null); // 阴影需要软件层

        // 颜色从活动主题取
        int surfaceVariant = MaterialColors.getColor(this, R.attr.colorSurfaceContainerHighest);
        int outline = MaterialColors.getColor(this, R.attr.colorOutlineVariant);
        int primary = MaterialColors.getColor(this, R.attr.colorPrimary);
        int primaryContainer = MaterialColors.getColor(this, R.attr.colorPrimaryContainer);

        bgPaint.setColor(surfaceVariant);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dpToPx(1f));
        ringPaint.setColor(outline);

        // Alpha 110 of 255 makes the direction dots about 43% opaque primary colour.
        dotPaint.setColor(ColorUtils.setAlphaComponent(primary, 110));

        // 摇杆本体用 primaryContainer，带阴影
        thumbPaint.setColor(primaryContainer);
        thumbPaint.setShadowLayer(dpToPx(5f), 0, dpToPx(2f), 0x3D000000);

        updateLockIcon();
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private float downX, downY;
    private boolean tracking;

    private int touchSlop;
    private boolean thumbTouched;

    private void updateLockIcon() {
        Drawable drawable = getContext().getDrawable(locked ? R.drawable.ic_lock_close : R.drawable.ic_lock_open);
        if (drawable == null) {
            lockIcon = null;
            return;
        }
        // mutate gives this view its own drawable state, so the tint does not change other users
        // of the same icon resource.
        lockIcon = drawable.mutate();
        lockIcon.setTint(MaterialColors.getColor(this, R.attr.colorOnPrimaryContainer));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int heightSize = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // The view is always square, sized by the smaller of the two resolved sides.
        int size = Math.min(widthSize, heightSize);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerX = w / 2f;
        centerY = h / 2f;
        thumbX = centerX;
        thumbY = centerY;
        // Example: a 200 px view at density 2 gives outerRadius 100 - 6 = 94 px and thumbRadius
        // 22.56 px. Every size change also recentres the thumb.
        outerRadius = Math.min(w, h) / 2f - dpToPx(3f);
        thumbRadius = outerRadius * 0.24f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 外圈（Material You 容器色 + 描边）
        canvas.drawCircle(centerX, centerY, outerRadius, bgPaint);
        canvas.drawCircle(centerX, centerY, outerRadius, ringPaint);

        // 四向小点
        float d = outerRadius * 0.66f;
        float dotSize = dpToPx(2f);
        canvas.drawCircle(centerX, centerY - d, dotSize, dotPaint);
        canvas.drawCircle(centerX + d, centerY, dotSize, dotPaint);
        canvas.drawCircle(centerX, centerY + d, dotSize, dotPaint);
        canvas.drawCircle(centerX - d, centerY, dotSize, dotPaint);

        // 摇杆本体（悬浮球）
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint);
        // 锁定/解锁图标
        if (lockIcon != null) {
            // The icon is a 20 dp square centred on the thumb, so it moves with the thumb.
            int s = Math.round(dpToPx(20f));
            int l = Math.round(thumbX - s / 2f);
            int t = Math.round(thumbY - s / 2f);
            lockIcon.setBounds(l, t, l + s, t + s);
            lockIcon.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 只响应外圈以内的按下
                if ((float) Math.hypot(event.getX() - centerX, event.getY() - centerY) > outerRadius) {
                    return false;
                }
                tracking = true;
                // 按在悬浮球（放大的触碰范围）上视为点击，可切换锁定
                thumbTouched = (float) Math.hypot(event.getX() - thumbX, event.getY() - thumbY)
                        <= thumbRadius * THUMB_HIT_SCALE;
                tapPending = thumbTouched;
                downX = event.getX();
                downY = event.getY();
                // 手指接管手势，阻止父视图拦截
                getParent().requestDisallowInterceptTouchEvent(true);
                // A press on the thumb leaves it where it is, so a tap does not move it; any other
                // press jumps the thumb to the finger at once.
                if (!thumbTouched) {
                    moveThumb(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    return false;
                }
                // 移动超过触摸阈值后不再视为点击
                if ((float) Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    tapPending = false;
                }
                moveThumb(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (!tracking) {
                    return false;
                }
                // The tap toggles the lock before the release check below. A tap that unlocks
                // therefore also recentres the thumb, while a tap that locks leaves it in place.
                if (tapPending) {
                    locked = !locked;
                    updateLockIcon();
                    invalidate();
                }
                // While locked, the thumb keeps its last position and the listener gets no final
                // report, so the last moveThumb value stands.
                if (!locked) {
                    thumbX = centerX;
                    thumbY = centerY;
                    invalidate();
                    notifyListener(0, 0, false);
                }
                tracking = false;
                // 结束手势，允许父视图重新拦截
                getParent().requestDisallowInterceptTouchEvent(false);
                // 触发点击事件
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (tracking && !locked) {
                    thumbX = centerX;
                    thumbY = centerY;
                    invalidate();
                    // 取消手势不改变锁定状态
                    notifyListener(0, 0, false);
                }
                tracking = false;
                // 结束手势，允许父视图重新拦截
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void moveThumb(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;
        float dist = (float) Math.hypot(dx, dy);
        float max = outerRadius - thumbRadius;
        // Clamps the offset to the ring. With outerRadius 100 and thumbRadius 24, max is 76, so a
        // touch 152 px right of centre is scaled to 76 px. The dist > 0 test guards against
        // dividing by zero.
        if (dist > max && dist > 0) {
            dx = dx * max / dist;
            dy = dy * max / dist;
        }
        thumbX = centerX + dx;
        thumbY = centerY + dy;
        invalidate();
        // atan2 takes x first here, so right is 0 degrees, up is 90, down is -90 and left is -180.
        // Results fall in (-270, 90]; for example, up-left gives -135 - 90 = -225.
        double angle = Math.toDegrees(Math.atan2(thumbX - centerX, thumbY - centerY)) - 90.0d;
        // Strength is the clamped distance over max, from 0 at the centre to 1 at the ring. True
        // marks a live move, while release and cancel send false.
        notifyListener(angle, Math.hypot(dx, dy) / max, true);
    }

    private void notifyListener(double angle, double strength, boolean notify) {
        if (listener != null) {
            listener.onRockerMoved(angle, strength, notify);
        }
    }

    public void setListener(RockerListener listener) {
        this.listener = listener;
    }
}
