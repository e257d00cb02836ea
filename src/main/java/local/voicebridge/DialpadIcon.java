package local.voicebridge;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** 按键面板使用的轻量矢量图标。 */
public final class DialpadIcon extends Drawable {

  private final String kind;
  private final int color;
  private final boolean crossed;

  public DialpadIcon(String kind, int color, boolean crossed) {
    this.kind = kind;
    this.color = color;
    this.crossed = crossed;
  }

  @Override
  public void draw(Canvas input) {
    // Saving and restoring to this count undoes the translate and scale, leaving the caller's
    // canvas unchanged.
    int save = input.save();
    Rect b = getBounds();
    input.translate(b.left, b.top);
    // Drawn in a 48 by 48 unit box scaled to the bounds; bounds that are not square stretch the
    // icon.
    input.scale(b.width() / 48f, b.height() / 48f);
    android.graphics.Paint paint = new android.graphics.Paint(
        android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
    paint.setColor(color);
    paint.setStyle(android.graphics.Paint.Style.STROKE);
    paint.setStrokeWidth(2.7f);
    paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
    paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);

    // Any kind other than mic, speaker or ear draws the handset.
    if ("mic".equals(kind)) {
      input.drawRoundRect(18, 7, 30, 28, 6, 6, paint);
      input.drawArc(13, 14, 35, 35, 0, 180, false, paint);
      input.drawLine(24, 35, 24, 41, paint);
      input.drawLine(18, 41, 30, 41, paint);
    } else if ("speaker".equals(kind)) {
      android.graphics.Path cone = new android.graphics.Path();
      cone.moveTo(8, 18);
      cone.lineTo(17, 18);
      cone.lineTo(27, 9);
      cone.lineTo(27, 39);
      cone.lineTo(17, 30);
      cone.lineTo(8, 30);
      cone.close();
      input.drawPath(cone, paint);
      input.drawArc(23, 14, 40, 34, -65, 130, false, paint);
    } else if ("ear".equals(kind)) {
      android.graphics.Path ear = new android.graphics.Path();
      ear.moveTo(16, 21);
      ear.cubicTo(10, 4, 39, 1, 37, 20);
      ear.cubicTo(36, 29, 27, 29, 25, 36);
      ear.cubicTo(24, 46, 13, 42, 14, 35);
      input.drawPath(ear, paint);
      android.graphics.Path inner = new android.graphics.Path();
      inner.moveTo(21, 22);
      inner.cubicTo(15, 10, 31, 9, 30, 19);
      inner.cubicTo(29, 25, 20, 23, 23, 30);
      input.drawPath(inner, paint);
    } else {
      // The handset is filled while the other icons are stroked.
      paint.setStyle(android.graphics.Paint.Style.FILL);
      android.graphics.Path phone = new android.graphics.Path();
      phone.moveTo(13, 7);
      phone.lineTo(21, 15);
      phone.lineTo(17, 21);
      phone.cubicTo(20, 27, 24, 30, 29, 32);
      phone.lineTo(35, 27);
      phone.lineTo(43, 35);
      phone.cubicTo(36, 51, 4, 28, 7, 13);
      phone.close();
      input.drawPath(phone, paint);
    }
    if (crossed) {
      // Switches back to stroke because the handset branch left the paint in fill mode; the slash
      // runs top left to bottom right.
      paint.setStyle(android.graphics.Paint.Style.STROKE);
      input.drawLine(7, 7, 41, 41, paint);
    }
    input.restoreToCount(save);
  }

  /**
   * Alpha and color filters are ignored; the color is fixed at construction.
   */
  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter filter) {}

  @Override
  public int getOpacity() {
    // Translucent because the strokes cover only part of the bounds.
    return android.graphics.PixelFormat.TRANSLUCENT;
  }
}
