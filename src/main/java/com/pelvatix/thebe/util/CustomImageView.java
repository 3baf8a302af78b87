/*
 * Keeps a fixed ratio between width and height in an image view. After the normal measure pass,
 * one measured side is kept and the other is set to that side scaled by aspectRatio. Only the
 * two-argument constructor reads FixedAlong, AspectRatio and CustomTag from layout attributes. The
 * other constructors keep the defaults: width fixed and ratio 1.
 */
package com.pelvatix.thebe.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A custom {@link ImageView} class for retaining aspect ratio.
 * 
 */
public class CustomImageView extends ImageView {
  public static final int FIXED_ALONG_WIDTH = 0;
  public static final int FIXED_ALONG_HEIGHT = 1;
  /**
   * Used only as the attribute namespace passed to getAttributeValue.
   */
  public static final String xmlns = "http://util.pelvatix.com/schemas";
  private int fixedAlong = FIXED_ALONG_WIDTH;
  private float aspectRatio = 1;
  private String customTag = null;

  public CustomImageView(final Context context) {
    super(context);
  }

  public CustomImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    final String fAlong = attrs.getAttributeValue(xmlns, "FixedAlong");
    final String aRatio = attrs.getAttributeValue(xmlns, "AspectRatio");
    this.customTag = attrs.getAttributeValue(xmlns, "CustomTag");
    // An absent or empty attribute keeps the field default. A non-numeric value makes the parse
    // call throw NumberFormatException, which fails inflation of the view.
    if (fAlong != null && !fAlong.equals("")) {
      this.fixedAlong = Integer.parseInt(fAlong);
    }
    if (aRatio != null && !aRatio.equals("")) {
      this.aspectRatio = Float.parseFloat(aRatio);
    }
  }

  public CustomImageView(final Context context, final AttributeSet attrs,
      final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec,
      final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int dim = 0;
    dim = (this.fixedAlong == FIXED_ALONG_WIDTH) ? getMeasuredWidth()
        : getMeasuredHeight();
    // With width fixed at 200 px and ratio 0.75, the height becomes round(150.0) = 150. Any
    // fixedAlong other than 0, such as 5, takes the height branch: a height of 300 with ratio 1.5
    // gives a width of 450.
    if (this.fixedAlong == FIXED_ALONG_WIDTH) {
      this.setMeasuredDimension(dim, Math.round(dim * this.aspectRatio));
    } else {
      this.setMeasuredDimension(Math.round(dim * this.aspectRatio), dim);
    }
  }

  public String getCustomTag() {
    return this.customTag;
  }
}
