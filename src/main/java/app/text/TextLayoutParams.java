/*
 * Holds the paint, text direction, break strategy and hyphenation frequency that decide how a text
 * is laid out, given directly or copied from platform PrecomputedText.Params. Two instances are
 * equal when the compared paint properties, the typeface, both integers and the direction all
 * match. An equal instance can therefore stand in for another when a layout is reused. hashCode
 * and toString read the paint's properties at the moment they are called.
 */
package app.text;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.util.ObjectsCompat;

/** Text layout parameters. */
public final class TextLayoutParams {

  /**
   * Kept by reference, so later changes to this paint change what equals, hashCode and toString
   * report.
   */
  public final TextPaint textPaint;

  public final TextDirectionHeuristic textDirection;

  public final int breakStrategy;

  public final int hyphenationFrequency;

  @SuppressLint({
    "ObsoleteSdkInt",
    "NewApi"
  })
  public TextLayoutParams(@NonNull TextPaint textPaint,
      @NonNull TextDirectionHeuristic textDirection, int breakStrategy,
      int hyphenationFrequency) {
    // The builder runs only on API 29 and above, and on older levels the arguments are just
    // stored.
    if (Build.VERSION.SDK_INT >= 29) {
      // The built params are not kept.
      new PrecomputedText.Params.Builder(textPaint)
          .setBreakStrategy(breakStrategy)
          .setHyphenationFrequency(hyphenationFrequency)
          .setTextDirection(textDirection)
          .build();
    }
    this.textPaint = textPaint;
    this.textDirection = textDirection;
    this.breakStrategy = breakStrategy;
    this.hyphenationFrequency = hyphenationFrequency;
  }

  /**
   * Only the four values are read from params, and the params object itself is not kept.
   */
  @RequiresApi(28)
  public TextLayoutParams(@NonNull PrecomputedText.Params params) {
    this.textPaint = params.getTextPaint();
    this.textDirection = params.getTextDirection();
    this.breakStrategy = params.getBreakStrategy();
    this.hyphenationFrequency = params.getHyphenationFrequency();
  }

  /**
   * Return true if the parameters can be used to construct another text with the same layout.
   *
   * <p>Examine all TextPaint properties that affect TextLayout creation.
   */
  @Override
  public final boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof TextLayoutParams)) {
      return false;
    }
    TextLayoutParams anotherParams = (TextLayoutParams) o;

    // The integer fields are compared before the paint, so a mismatch there returns without
    // reading any paint property.
    if (breakStrategy != anotherParams.breakStrategy
        || hyphenationFrequency != anotherParams.hyphenationFrequency) {
      return false;
    }
    TextPaint left = textPaint;
    TextPaint right = anotherParams.textPaint;
    // Floats are compared exactly with !=, so a text size of 14.0 and one of 14.000001 count as
    // different layouts.
    if (left.getTextSize() != right.getTextSize()
        || left.getTextScaleX() != right.getTextScaleX()
        || left.getTextSkewX() != right.getTextSkewX()
        || left.getLetterSpacing() != right.getLetterSpacing()
        || !TextUtils.equals(left.getFontFeatureSettings(), right.getFontFeatureSettings())
        || left.getFlags() != right.getFlags()
        || !left.getTextLocales().equals(right.getTextLocales())) {
      return false;
    }

    Typeface leftFace = left.getTypeface();
    Typeface rightFace = right.getTypeface();
    // Two null typefaces count as equal, while a null on only one side fails.
    if (leftFace == null) {
      if (rightFace != null) {
        return false;
      }
    } else if (!leftFace.equals(rightFace)) {
      return false;
    }

    // The direction heuristic is compared by reference, not with equals.
    return textDirection == anotherParams.textDirection;
  }

  @SuppressLint({
    "ObsoleteSdkInt",
    "NewApi"
  })
  @Override
  public final int hashCode() {
    TextPaint paint = textPaint;
    // The float, int and boolean values are boxed into the array, and each element is hashed with
    // its own hashCode, with a null typeface contributing 0.
    return ObjectsCompat.hash(new Object[] {paint.getTextSize(), paint.getTextScaleX(), paint.getTextSkewX(), paint.getLetterSpacing(), paint.getFlags(), paint.getTextLocales(), paint.getTypeface(), paint.isElegantTextHeight(), textDirection, breakStrategy, hyphenationFrequency});
  }

  @Override
  @NonNull
  public String toString() {
    TextPaint textPaint = this.textPaint;
    StringBuilder result = new StringBuilder("{");
    result.append("textSize=").append(textPaint.getTextSize());
    result.append(", textScaleX=").append(textPaint.getTextScaleX());
    result.append(", textSkewX=").append(textPaint.getTextSkewX());
    // getFontVariationSettings exists only from API 26, so that entry is left out on older
    // devices.
    int sdkInt = Build.VERSION.SDK_INT;
    result.append(", letterSpacing=").append(textPaint.getLetterSpacing());
    result.append(", elegantTextHeight=").append(textPaint.isElegantTextHeight());
    result.append(", textLocale=").append(textPaint.getTextLocales());
    result.append(", typeface=").append(textPaint.getTypeface());
    if (sdkInt >= 26) {
      result.append(", variationSettings=").append(textPaint.getFontVariationSettings());
    }
    result.append(", textDir=").append(textDirection);
    result.append(", breakStrategy=").append(breakStrategy);
    result.append(", hyphenationFrequency=").append(hyphenationFrequency);
    result.append("}");
    return result.toString();
  }
}
