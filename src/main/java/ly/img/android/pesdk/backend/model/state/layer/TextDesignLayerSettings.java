/*
 * Holds the editable state of one text-design layer: normalized position, size, rotation, padding,
 * flip and inversion flags, text, seed, colours and a derived colour matrix. Most setters store a
 * value and then notify a matching Event; those that move, resize, rotate or flip the layer also
 * notify PLACEMENT_INVALID. The inner ScaleContext converts between the normalized values and
 * pixel coordinates of a given Rect. Setting tint or ink, reverting, and restoring from a Parcel
 * all rebuild colorMatrix from its source fields. writeToParcel and the Parcel constructor must
 * read and write the same fields in the same order.
 */
package ly.img.android.pesdk.backend.model.state.layer;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ly.img.android.Feature;
import ly.img.android.PESDK;
import ly.img.android.pesdk.annotations.StateEvents;
import ly.img.android.pesdk.backend.layer.TextDesignGlLayer;
import ly.img.android.pesdk.backend.layer.base.LayerI;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.constant.RevertStrategy;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.text_design.layout.TextDesign;

public class TextDesignLayerSettings extends SpriteLayerSettings<TextDesignLayerSettings.Event> {

  /**
   * Each constant is the notification that a setter in this class sends after changing the
   * matching value.
   */
  @StateEvents
  public enum Event {
    STATE_REVERTED,
    CONFIG,
    TEXT,
    SEED,
    COLOR,
    INVERT,
    PADDING,
    POSITION,
    EDIT_MODE,
    COLOR_FILTER,
    FLIP_VERTICAL,
    FLIP_HORIZONTAL,
    PLACEMENT_INVALID
  }

  /**
   * Clamp range applied by getStickerSize; MIN_STICKER_SCALING is also the lower bound that
   * ScaleContext.setPadding puts on relative padding.
   */
  private static final double MIN_STICKER_SCALING = 0.01;
  private static final double MAX_STICKER_SCALING = 2.5;

  @Settings.RevertibleField private float stickerRotation = 0f;

  @Settings.RevertibleField private double normalizedX = 0.5;
  @Settings.RevertibleField private double normalizedY = 0.5;
  @Settings.RevertibleField private double stickerSize = 0.75;
  @Settings.RevertibleField private double padding = 0.1d;

  @Settings.RevertibleField private boolean horizontalMirrored = false;
  @Settings.RevertibleField private boolean isTextDesignInverted = false;

  @Settings.RevertibleField(strategy = RevertStrategy.CLONE_REVERT)
  private TextDesign stickerConfig;

  /**
   * Final, so getColorMatrix hands every caller the same instance; updateColorMatrix resets and
   * rebuilds it in place.
   */
  @Settings.RevertibleField
  @NonNull
  private final ColorMatrix colorMatrix = new ColorMatrix();

  /**
   * Neither extra matrix is marked revertible, and their setters do not rebuild colorMatrix, so a
   * new value takes effect on the next updateColorMatrix call.
   */
  @Nullable private ColorMatrix preConcatColorMatrix = null;
  @Nullable private ColorMatrix postConcatColorMatrix = null;

  /**
   * Zero means unset; when both are non-zero, updateColorMatrix uses only the tint.
   */
  @Settings.RevertibleField private int tintColor = 0;
  @Settings.RevertibleField private int inkColor = 0;

  @Settings.RevertibleField private String text;
  @Settings.RevertibleField private Long seed = System.nanoTime();
  @Settings.RevertibleField private int color = Color.WHITE;

  /**
   * Becomes true only through setPosition and is carried through the Parcel.
   */
  private boolean hasInitialPosition = false;

  public TextDesignLayerSettings(TextDesign stickerConfig) {
    super(Event.class);
    this.stickerConfig = stickerConfig;
  }

  public boolean isHorizontalFlipped() {
    return horizontalMirrored;
  }

  public boolean isInverted() {
    return isTextDesignInverted;
  }

  public MultiRect getDestination() {
    return MultiRect.obtain();
  }

  public String getText() {
    return text;
  }

  public Long getSeed() {
    return seed;
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
    notifyPropertyChanged(Event.COLOR);
  }

  public void setText(final String text) {
    this.text = text;
    notifyPropertyChanged(Event.TEXT);
  }

  public void setSeed(final Long seed) {
    this.seed = seed;
    notifyPropertyChanged(Event.SEED);
  }

  /**
   * True while serializeAspect keeps its default of -1 or any other negative value.
   */
  public boolean hasStickerConstraintWidth() {
    return serializeAspect < 0.0;
  }

  public void setInverted(boolean isInverted) {
    this.isTextDesignInverted = isInverted;
    notifyPropertyChanged(Event.INVERT);
  }

  /**
   * Like setSeed, with a new seed from the current time.
   */
  public void newSeed() {
    setSeed(System.nanoTime());
  }

  public @Nullable Integer layerCanvasMode() {
    return 12;
  }

  @Override
  public TextDesignLayerSettings flipVertical() {
    // A 180 degree turn plus a horizontal mirror gives a vertical flip; for example, a rotation of
    // 270 becomes 450 % 360 = 90.
    stickerRotation = (stickerRotation + 180) % 360;
    horizontalMirrored = !isHorizontalFlipped();
    notifyPropertyChanged(Event.FLIP_VERTICAL);
    notifyPropertyChanged(Event.PLACEMENT_INVALID);
    return this;
  }

  @Override
  public TextDesignLayerSettings flipHorizontal() {
    horizontalMirrored = !isHorizontalFlipped();
    notifyPropertyChanged(Event.FLIP_HORIZONTAL);
    notifyPropertyChanged(Event.PLACEMENT_INVALID);
    return this;
  }

  public boolean hasInitialPosition() {
    return hasInitialPosition;
  }

  public void setStickerInk(final int color) {
    inkColor = color;
    updateColorMatrix();
  }

  public void setStickerTint(final int color) {
    tintColor = color;
    updateColorMatrix();
  }

  public void setPadding(double padding) {
    this.padding = padding;
    notifyPropertyChanged(Event.PADDING);
  }

  /**
   * Converts to padding relative to the sticker: a stickerSize of 0.5 and an image-relative
   * padding of 0.05 store 0.1. It divides by the raw stickerSize, not the clamped one, so a size
   * of 0 yields infinite padding.
   */
  public void setPaddingRelativeToImageSmallerSide(double padding) {
    setPadding(padding / stickerSize);
  }

  /**
   * Padding relative to the sticker size.
   *
   * @return relative padding
   */
  public double getPadding() {
    return padding;
  }

  /**
   * Padding relative to the smaller side of the image.
   *
   * @return padding scaled by the sticker size
   */
  public double getPaddingRelativeToImageSmallerSide() {
    // Inverse of setPaddingRelativeToImageSmallerSide, also based on the unclamped stickerSize.
    return padding * stickerSize;
  }

  public int getTintColor() {
    return tintColor;
  }

  public int getInkColor() {
    return inkColor;
  }

  public double getStickerX() {
    return normalizedX;
  }

  public double getStickerY() {
    return normalizedY;
  }

  /**
   * A negative value means no aspect is set; it is written last in the Parcel.
   */
  private double serializeAspect = -1;

  public void setSerializeAspect(double serializeAspect) {
    this.serializeAspect = serializeAspect;
  }

  public double getSerializeAspect() {
    return serializeAspect;
  }

  /**
   * With stickerSize 0.75, an aspect of 0.5 gives 0.375, while an aspect of 2 or -1 gives 0.75;
   * only aspects below 1 shrink the width.
   */
  public double getRelativeWidth() {
    if (serializeAspect < 0)
       return stickerSize;
    else {
      return (serializeAspect < 1) ? stickerSize * serializeAspect : stickerSize;
    }
  }

  /**
   * Stores the ratio unclamped; only getStickerSize applies the limits, so storing 3.0 still reads
   * back as 2.5.
   */
  public void setStickerSize(double ratio) {
    stickerSize = ratio;
    notifyPropertyChanged(Event.POSITION);
    notifyPropertyChanged(Event.PLACEMENT_INVALID);
  }

  public double getStickerSize() {
    // Clamps to the range 0.01 to 2.5; for example, a stored 0.005 reads as 0.01.
    return Math.min(Math.max(stickerSize, MIN_STICKER_SCALING), MAX_STICKER_SCALING);
  }

  public float getStickerRotation() {
    return stickerRotation;
  }

  @Override
  public TextDesignLayerSettings setStickerRotation(float rotation) {
    stickerRotation = rotation;
    notifyPropertyChanged(Event.POSITION);
    notifyPropertyChanged(Event.PLACEMENT_INVALID);
    return this;
  }

  @Override
  public TextDesignLayerSettings setPosition(double x, double y, float rotation, double scale) {
    normalizedX = x;
    normalizedY = y;
    stickerSize = scale;
    stickerRotation = rotation;
    hasInitialPosition = true;
    notifyPropertyChanged(Event.POSITION);
    notifyPropertyChanged(Event.PLACEMENT_INVALID);
    return this;
  }

  /**
   * Each call builds a new context, but it reads the outer fields live, so it reflects later
   * changes to this settings object.
   */
  public ScaleContext generateScaledContext(Rect rect) {
    return new ScaleContext(rect);
  }

  @NonNull
  public TextDesign getStickerConfig() {
    return stickerConfig;
  }

  public TextDesignLayerSettings setStickerConfig(final TextDesign stickerConfig) {
    this.stickerConfig = stickerConfig;
    notifyPropertyChanged(Event.CONFIG);
    return this;
  }

  private WeakReference<LayerI> layerWeakReference = new WeakReference<LayerI>(null);

  @NonNull
  protected LayerI createLayer() {
    // Binds a new GL layer to this settings object and its settings handler.
    return new TextDesignGlLayer(getSettingsHandler(), this);
  }

  public String getLayerToolId() {
    return "imgly_tool_text_design_options";
  }

  public boolean isSingleton() {
    return false;
  }

  /** The scale context allows to accessing values of the sticker in the pixel coordinates. */
  public class ScaleContext {
    private final Rect rect;

    public ScaleContext(Rect rect) {
      this.rect = rect;
    }

    /**
     * The X axis position of the sticker center in pixel coordinates.
     *
     * @return absolute X position
     */
    public float getStickerX() {
      // With normalizedX 0.5, rect.left 100 and width 800, the result is 0.5 * 800 + 100 = 500.
      return (float) normalizedX * rect.width() + rect.left;
    }

    /**
     * The Y axis position of the sticker center in pixel coordinates.
     *
     * @return absolute Y position
     */
    public float getStickerY() {
      return (float) normalizedY * rect.height() + rect.top;
    }

    /**
     * Size of the sticker in pixels, relative to the smaller side of the rect.
     *
     * @return size of the sticker
     */
    public float getStickerSize() {
      // Uses the clamped size times the smaller rect side: 0.75 on an 800x600 rect gives 0.75 *
      // 600 = 450.
      return (float) TextDesignLayerSettings.this.getStickerSize() * Math.min(rect.width(), rect.height());
    }

    @Deprecated
    public float getStickerRadius() {
      return getStickerSize();
    }

    /**
     * Padding around the sticker in pixels.
     *
     * @return absolute padding
     */
    public float getPadding() {
      // Relative padding times the pixel size: 0.1 * 450 = 45 pixels.
      return (float) (getStickerSize() * TextDesignLayerSettings.this.getPadding());
    }

    /**
     * Update the padding around the sticker.
     *
     * @param paddingRadius The absolute padding in pixels.
     */
    public void setPadding(float paddingRadius) {
      // Inverse of getPadding, so 45 pixels at a size of 450 stores 0.1; results below 0.01 are
      // raised to 0.01.
      double normalizedPadding = Math.max(paddingRadius / getStickerSize(), MIN_STICKER_SCALING);

      TextDesignLayerSettings.this.setPadding(normalizedPadding);
    }

    public float getStickerRotation() {
      return TextDesignLayerSettings.this.getStickerRotation();
    }

    public void setStickerPosition(float x, float y, float rotation, float size) {
      // An empty rect would make the divisions below divide by zero, so the call leaves the state
      // unchanged.
      if (rect.width() == 0 || rect.height() == 0) {
        return;
      }
      // For x 500, left 100 and width 800 this gives 0.5; for size 450 on an 800x600 rect the
      // scale is 450 / 600 = 0.75.
      double normalizedX = (x - rect.left) / rect.width();
      double normalizedY = (y - rect.top) / rect.height();
      double stickerScale = size / Math.min(rect.width(), rect.height());

      // setPosition also marks hasInitialPosition and notifies POSITION and PLACEMENT_INVALID.
      TextDesignLayerSettings.this.setPosition(normalizedX, normalizedY, rotation, stickerScale);
    }

    public boolean isHorizontalFlipped() {
      return TextDesignLayerSettings.this.isHorizontalFlipped();
    }

    @Override
    public String toString() {
      return "ScaleContext{rect=" + rect + '}';
    }
  }

  @Override
  @Deprecated
  public TextDesignLayerSettings setColorMatrix(ColorMatrix filter) {
    // The deprecated path only stores the matrix as the pre-concat matrix; it does not rebuild
    // colorMatrix.
    setPreConcatColorMatrix(filter);
    return this;
  }

  public void setPreConcatColorMatrix(@Nullable ColorMatrix preConcatColorMatrix) {
    this.preConcatColorMatrix = preConcatColorMatrix;
  }

  public void setPostConcatColorMatrix(@Nullable ColorMatrix postConcatColorMatrix) {
    this.postConcatColorMatrix = postConcatColorMatrix;
  }


  @NonNull
  public ColorMatrix getColorMatrix() {
    return colorMatrix;
  }


  protected void updateColorMatrix() {
    // Starts from identity so repeated calls do not stack earlier tints on top of each other.
    colorMatrix.reset();

    if (tintColor != 0) {
      // The RGB values stay in the 0 to 255 range because ColorMatrix offsets use that scale.
      final float r = Color.red(tintColor);
      final float g = Color.green(tintColor);
      final float b = Color.blue(tintColor);
      final float a = Color.alpha(tintColor) / 255f;

      final ColorMatrix tintColorMatrix = new ColorMatrix();

      tintColorMatrix.setSaturation(0);

      // Each RGB row has only an offset, so every pixel takes the tint's RGB. The alpha row scales
      // the existing alpha by the tint's alpha fraction.
      tintColorMatrix.postConcat(
          new ColorMatrix(
              new float[]{
                  0f, 0, 0f, 0f, r, 0f, 0, 0f, 0f, g, 0f, 0, 0f, 0f, b, 0f, 0, 0f, a, 0f
              }));

      colorMatrix.postConcat(tintColorMatrix);
    } else if (inkColor != 0) {

      final ColorMatrix inkColorMatrix = new ColorMatrix();

      // Reduces the image to grey, then scales each channel by the ink's 0 to 1 fraction. For ink
      // 0xFF800000 the red factor is 128/255 and green and blue become 0, so grey levels turn into
      // shades of that red.
      colorMatrix.setSaturation(0);

      colorMatrix.postConcat(
          new ColorMatrix(
              new float[]{
                     Color.red(inkColor) / 255f, 0,           0,                     0, 0,
                  0, Color.green(inkColor) / 255f,            0,                     0, 0,
                  0,           0, Color.blue(inkColor) / 255f,                       0, 0,
                  0,           0,           0, Color.alpha(inkColor) / 255f, 0
              }));


      colorMatrix.postConcat(inkColorMatrix);

    }

    // Both extra matrices are applied after any tint or ink, the pre-concat one before the
    // post-concat one.
    if (preConcatColorMatrix != null) {
      colorMatrix.postConcat(preConcatColorMatrix);
    }

    if (postConcatColorMatrix != null) {
      colorMatrix.postConcat(postConcatColorMatrix);
    }

    notifyPropertyChanged(Event.COLOR_FILTER);
  }

  @Override
  protected void revertState() {
    // The reverted tint and ink fields say nothing to colorMatrix on their own, so it is
    // recomputed after the parent restores them.
    super.revertState();
    updateColorMatrix();
  }

  @Override
  public void revertState(Settings.SaveState revertTo) {
    super.revertState(revertTo);
    updateColorMatrix();
  }

  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // The Parcel constructor checks the same feature, so writer and reader either both handle
    // these fields or both skip them.
    if (PESDK.hasFeature(Feature.STICKER)) {
      dest.writeFloat(stickerRotation);
      dest.writeDouble(normalizedX);
      dest.writeDouble(normalizedY);
      dest.writeDouble(stickerSize);
      dest.writeDouble(padding);
      dest.writeByte(horizontalMirrored ? (byte) 1 : (byte) 0);
      dest.writeByte(hasInitialPosition ? (byte) 1 : (byte) 0);
      dest.writeParcelable(stickerConfig, flags);
      dest.writeString(text);
      // Unboxes the Long, so a seed set to null through setSeed throws here.
      dest.writeLong(seed);
      dest.writeInt(color);
      dest.writeInt(isTextDesignInverted ? 1 : 0);
      dest.writeInt(tintColor);
      dest.writeInt(inkColor);

      // A 1 or 0 flag tells the reader whether a 20-float array follows.
      if (preConcatColorMatrix != null) {
        dest.writeInt(1);
        dest.writeFloatArray(preConcatColorMatrix.getArray());
      } else {
        dest.writeInt(0);
      }

      if (postConcatColorMatrix != null) {
        dest.writeInt(1);
        dest.writeFloatArray(postConcatColorMatrix.getArray());
      } else {
        dest.writeInt(0);
      }

      dest.writeDouble(serializeAspect);

    }
  }


  public boolean hasNonDefaults() {
    return true;
  }

  public void bringToFront() {
    // Reordering is delegated to the shared layer list.
    getStateModel(LayerListSettings.class).bringLayerToFront(this);
  }

  public float getScaleDownFactor() {
    return 1f;
  }

  protected TextDesignLayerSettings(Parcel in) {
    super(in);
    if (PESDK.hasFeature(Feature.STICKER)) {
      stickerRotation = in.readFloat();
      normalizedX = in.readDouble();
      normalizedY = in.readDouble();
      stickerSize = in.readDouble();
      padding = in.readDouble();
      horizontalMirrored = in.readByte() != 0;
      hasInitialPosition = in.readByte() != 0;
      stickerConfig = in.readParcelable(TextDesign.class.getClassLoader());
      text = in.readString();
      seed = in.readLong();
      color = in.readInt();
      isTextDesignInverted = in.readInt() != 0;
      tintColor = in.readInt();
      inkColor = in.readInt();
      if (in.readInt() == 1) {
        // Twenty floats match the 4x5 layout that ColorMatrix.getArray wrote.
        float array[] = new float[20];
        in.readFloatArray(array);
        preConcatColorMatrix = new ColorMatrix(array);
      }

      if (in.readInt() == 1) {
        float array[] = new float[20];
        in.readFloatArray(array);
        postConcatColorMatrix = new ColorMatrix(array);
      }

      // colorMatrix itself is not parceled; it is rebuilt from the tint, ink and extra matrices
      // just restored.
      updateColorMatrix();

      serializeAspect = in.readDouble();

    }
  }

  /**
   * Required by Parcelable; it rebuilds instances through the protected Parcel constructor.
   */
  public static final Parcelable.Creator<TextDesignLayerSettings> CREATOR =
      new Parcelable.Creator<TextDesignLayerSettings>() {
        public TextDesignLayerSettings createFromParcel(Parcel source) {
          return new TextDesignLayerSettings(source);
        }

        public TextDesignLayerSettings[] newArray(int size) {
          return new TextDesignLayerSettings[size];
        }
      };
}
