/*
 * Draws one of four single-colour icons (microphone, speaker, ear, or a filled handset for any
 * other kind) on a 48×48 design grid scaled to the drawable's bounds, optionally with a diagonal
 * slash. setAlpha and setColorFilter have no effect, and getOpacity reports translucent.
 */
package local.voicebridge;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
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
  public void draw(Canvas canvas) {
    // Saving first lets restoreToCount undo the translate and scale, so the caller's canvas state
    // is not changed.
    int save = canvas.save();
    Rect bounds = getBounds();
    canvas.translate(bounds.left, bounds.top);
    // Each axis is scaled separately, so non-square bounds stretch the icon; e.g. 96×48 bounds
    // scale by 2 horizontally and 1 vertically.
    canvas.scale(bounds.width() / 48f, bounds.height() / 48f);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    // The stroke width is in grid units, so it scales with the bounds too.
    paint.setStrokeWidth(2.7f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);

    if ("mic".equals(kind)) {
      canvas.drawRoundRect(18, 7, 30, 28, 6, 6, paint);
      // With Android's y-down axis, sweeping from 0 to 180 degrees draws the lower half-circle, a
      // cradle under the capsule.
      canvas.drawArc(13, 14, 35, 35, 0, 180, false, paint);
      canvas.drawLine(24, 35, 24, 41, paint);
      canvas.drawLine(18, 41, 30, 41, paint);
    } else if ("speaker".equals(kind)) {
      Path cone = new Path();
      cone.moveTo(8, 18);
      cone.lineTo(17, 18);
      cone.lineTo(27, 9);
      cone.lineTo(27, 39);
      cone.lineTo(17, 30);
      cone.lineTo(8, 30);
      cone.close();
      canvas.drawPath(cone, paint);
      // The sweep runs from -65 to +65 degrees, centred on 0, giving a wave to the right of the
      // cone.
      canvas.drawArc(23, 14, 40, 34, -65, 130, false, paint);
    } else if ("ear".equals(kind)) {
      Path ear = new Path();
      ear.moveTo(16, 21);
      ear.cubicTo(10, 4, 39, 1, 37, 20);
      ear.cubicTo(36, 29, 27, 29, 25, 36);
      ear.cubicTo(24, 46, 13, 42, 14, 35);
      canvas.drawPath(ear, paint);
      Path inner = new Path();
      inner.moveTo(21, 22);
      inner.cubicTo(15, 10, 31, 9, 30, 19);
      inner.cubicTo(29, 25, 20, 23, 23, 30);
      canvas.drawPath(inner, paint);
    } else {
      // Any unmatched kind, null included, falls through to the filled handset.
      paint.setStyle(Paint.Style.FILL);
      Path phone = new Path();
      phone.moveTo(13, 7);
      phone.lineTo(21, 15);
      phone.lineTo(17, 21);
      phone.cubicTo(20, 27, 24, 30, 29, 32);
      phone.lineTo(35, 27);
      phone.lineTo(43, 35);
      phone.cubicTo(36, 51, 4, 28, 7, 13);
      phone.close();
      canvas.drawPath(phone, paint);
    }
    if (crossed) {
      // Switches back to stroke because the handset branch set the paint to fill.
      paint.setStyle(Paint.Style.STROKE);
      canvas.drawLine(7, 7, 41, 41, paint);
    }
    canvas.restoreToCount(save);
  }

  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter filter) {}

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
