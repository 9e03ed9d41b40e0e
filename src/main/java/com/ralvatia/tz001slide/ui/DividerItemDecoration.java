/*
 * Adds a fixed-size gap after each RecyclerView item and paints a divider into it, either below
 * the item (orientation 0) or to its right (orientation 1). getItemOffsets reserves dividerHeight
 * pixels on that side, and onDraw then walks the attached children and fills the matching strip.
 * The strip is painted with the theme's listDivider drawable, with a Paint of the given color when
 * the four-argument constructor is used, or with both when both exist.
 */
package com.ralvatia.tz001slide.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * item之间的分割线高度，默认为1像素,如果想改变高度，可以在构造函数中修改
     */
    private int dividerHeight = 1;
    /**
     * 系统drawable文件的属性
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    /**
     * 方向：0 水平，1 垂直
     */
    private int orientation;
    /**
     * 分割线
     */
    private Drawable divider;
    /**
     * 画笔
     */
    private Paint paint;


    /**
     * 构造函数
     *
     * @param context     context
     * @param orientation 分割线的方向
     */
    public DividerItemDecoration(Context context, int orientation) {
        //参数判断
        if (orientation != 1 && orientation != 0) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;
        // Only the theme's android:listDivider is read, so divider can be null when the theme
        // defines none; both draw methods check for that.
        final TypedArray ta = context.obtainStyledAttributes(ATTRS);
        divider = ta.getDrawable(0);
        ta.recycle();
    }

    /**
     * 构造函数
     *
     * @param context     context
     * @param orientation 分割线的方向
     * @param paintHeight 分割线的高度
     * @param paintColor  分割线的颜色
     */
    public DividerItemDecoration(Context context, int orientation, int paintHeight, int paintColor) {
        // Delegating first keeps the orientation check and drawable lookup; the Paint is added on
        // top, so with a theme divider present both the drawable and the colored rectangle are
        // drawn in the same strip.
        this(context, orientation);
        // Replaces the 1-pixel default and sizes both the reserved offset and the painted strip.
        this.dividerHeight = paintHeight;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(paintColor);
        paint.setStyle(Paint.Style.FILL);
    }


    /**
     * 水平方向的分割线
     *
     * @param c       画布
     * @param parent  parent
     */
    private void drawHorizontalDividers(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip starts right after the child's bottom margin, matching the bottom offset
            // from getItemOffsets; e.g. bottom 100, bottomMargin 8 and dividerHeight 2 give a
            // strip from y=108 to y=110 across the padded width.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerHeight;
            //如果以直接传drawable的形式设置分割线则用
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            //如果是以设置颜色的形式设置分隔符则用
            if (paint != null) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    /**
     * 垂直方向的分割线
     *
     * @param c      画布
     * @param parent parent
     */
    private void drawVerticalDividers(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Mirror of the horizontal case: the strip starts after the right margin, is
            // dividerHeight wide and spans the padded height.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerHeight;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (paint != null) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    /**
     * 用于设置item间隔
     *
     * @param outRect outRect
     * @param view    view
     * @param parent  parent
     * @param state   state
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Orientation 1 reserves space on the right of each item, otherwise below it; the last
        // item gets the gap too.
        if (orientation == 1) {
            outRect.set(0, 0, dividerHeight, 0);
        } else {
            outRect.set(0, 0, 0, dividerHeight);
        }
    }


    /**
     * 绘制分割线
     *
     * @param c      画布
     * @param parent parent
     * @param state  state
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // onDraw paints beneath the item views, so the strip is visible only where the offsets
        // left room.
        super.onDraw(c, parent, state);
        if (orientation == 1) {
            drawVerticalDividers(c, parent);
        } else {
            drawHorizontalDividers(c, parent);
        }
    }

}
