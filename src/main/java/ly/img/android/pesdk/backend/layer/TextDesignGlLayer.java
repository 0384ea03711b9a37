/*
 * Draws one text design as a layer over the image, both on screen through OpenGL and during export
 * onto a Canvas. A single background task lays out the text with TextDesignRenderer and draws it
 * into a canvas-backed GL texture whose pixel count follows the sticker's on-screen size. Each GL
 * frame then draws that texture as a translated, mirrored and rotated quad. In inverted mode, a
 * frame filled with the text color is drawn around it first. On the main thread, edit mode adds
 * corner marks, border lines and padding thumbs, and touch gestures are turned into changes of
 * position, rotation, size or padding on the scaled context. The volatile flags needLayouting,
 * cacheIsLoading and wantRefresh coordinate the main thread with the background task, so that only
 * one texture load runs at a time and a refresh that arrives during a load is replayed after it.
 */
package ly.img.android.pesdk.backend.layer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.support.annotation.WorkerThread;
import android.util.DisplayMetrics;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.PESDK;
import ly.img.android.opengl.canvas.GlClearScissor;
import ly.img.android.opengl.canvas.GlLayerRect;
import ly.img.android.opengl.textures.GlCanvasTexture;
import ly.img.android.pesdk.backend.layer.base.GlLayer;
import ly.img.android.pesdk.backend.layer.base.RenderToCanvasLayerI;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.constant.RectEdge;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramTextDesignColorCut;
import ly.img.android.pesdk.backend.operator.export.ChunkIntermediary;
import ly.img.android.pesdk.backend.text_design.R;
import ly.img.android.pesdk.backend.text_design.layout.TextDesign;
import ly.img.android.pesdk.backend.text_design.renderer.TextDesignRenderer;
import ly.img.android.pesdk.utils.BitmapFactoryUtils;
import ly.img.android.pesdk.utils.MathUtils;
import ly.img.android.pesdk.utils.ThreadUtils;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * Implements the settings event listener, so onStateChangeEvent receives settings changes from the
 * point onAttachedToUI registers the layer until onDetachedFromUI removes it.
 */
@SuppressLint("ViewConstructor")
public class TextDesignGlLayer extends GlLayer implements RenderToCanvasLayerI, EventListenerInterface<TextDesignLayerSettings.Event> {

    /**
     * Indexes into two-element point arrays, [x, y].
     */
    private static final int X = 0;
    private static final int Y = 1;
    /**
     * Upper bound in pixels for each side of the texture built in renderTexture; when one side is
     * clamped, the other side is recomputed from the aspect.
     */
    private static final int MAXIMUM_TEXTURE_SIZE = 2048;
    /**
     * Outside line color given to the sticker program as RGBA components in the range 0 to 1.
     */
    public static final float[] OUTSIDE_COLOR_RGBA = {24f / 255f, 24f / 255f, 24f / 255f, 1.0f};

    /**
     * ARGB colors for the edit-mode marks. An inverted variant is used only when the design is
     * inverted and the text luminance is above 100. Of LINE_COLOR itself, only its alpha is used,
     * in drawBorderLines.
     */
    public static int LINE_COLOR = 0x99ffffff;
    public static int LINE_COLOR_INVERTED = 0x33000000;
    public static int EDGE_COLOR = 0xffffffff;
    public static int EDGE_COLOR_INVERTED = 0x66000000;

    /**
     * Minimum pixel count difference before the texture cache is reloaded.
     * This is used for {@link TextDesignGlLayer#loadBitmapCache()}
     */
    public static int CACHE_THRESHOLD = 128 * 128;


    /**
     * Stroke widths in dp; they are multiplied by uiDensity before use.
     */
    public static float EDGE_THICKNESS = 2f;
    public static float BORDER_THICKNESS = 2f;

    /**
     * Length in dp of each arm of a corner mark.
     */
    public static float EDGE_WIDTH = 14f;
    public static float EDGE_HEIGHT = 14f;

    /**
     * Distance in dp that each border line stops short of a corner: the arm length plus 2 dp,
     * leaving a small gap after each corner mark.
     */
    public static float LINE_WIDTH_OFFSET = EDGE_WIDTH + 2f;
    public static float LINE_HEIGHT_OFFSET = EDGE_HEIGHT + 2f;

    /**
     * TOUCH_OFFSET_IN_DP is the hit radius in dp for corners and padding thumbs.
     * PADDING_THUMB_OFFSET_IN_DP is the extra dp gap between the sticker edge and a padding thumb.
     */
    public static float TOUCH_OFFSET_IN_DP = 20f;
    public static float PADDING_THUMB_OFFSET_IN_DP = 5f;

    /**
     * Passed to calcSnapArea with the finger distance; the resulting snap area is capped at 20
     * degrees in onMotionEvent.
     */
    public static final float SNAP_RANGE_IN_DP = 14f;

    /**
     * Rotation snap targets in degrees, in ascending order, shared by mapFromSnapSystem and
     * mapToSnapSystem.
     */
    public static float[] SORTED_SNAP_POINTS = new float[]{
            0f, 90f, 180f, 270f, 360f};
    /**
     * Reused matrix from sticker-local space (origin at the sticker center) to GL stage space;
     * onDrawLayer rebuilds it each frame.
     */
    private final Transformation stickerGlMatrix =
            Transformation.permanent();

    /**
     * Reused matrix from sticker-local space to UI space, rebuilt on the main thread by onDrawUI,
     * isInBitmap and getTouchedEdge before each use.
     */
    private final Transformation stickerUiMatrix =
            Transformation.permanent();

    /**
     * Task id passed to ReplaceThreadRunnable; the identity hash makes it distinct for each layer
     * instance.
     */
    private final String renderTaskID = "StickerRenderer" + System.identityHashCode(this);
    private Paint uiPaint;
    /**
     * Factor applied to loadCachePixelSize in renderTexture before the texture size is derived.
     */
    private float memoryScaleDown = 1f;

    /**
     * Snapshot taken at each gesture checkpoint; later move events add their differences to it.
     * The stage clamp in onMotionEvent also shifts startX and startY.
     */
    private float startX = 0;
    private float startY = 0;
    private float startScale = 1;
    private float startAngle = 0;
    /**
     * Display size in pixels. Their product caps the requested texture pixel count in
     * loadBitmapCache.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * cachePixelSize is the pixel count of the last scheduled texture load, and -1 forces the next
     * loadBitmapCache to reload. loadCachePixelSize is the value the background task reads.
     * maxCachePixelSize is an extra upper cap.
     */
    private long cachePixelSize = -1;
    private long loadCachePixelSize = -1;
    private long maxCachePixelSize = Long.MAX_VALUE;

    private DisplayMetrics dm;

    // Volatile
    private volatile boolean needLayouting = false;
    /**
     * Set when refresh is called while a load is running; setImageDimensionTask consumes it after
     * the load.
     */
    private volatile boolean wantRefresh = false;
    /**
     * True from the moment a load is scheduled until onPostExecute runs. While it is true, no
     * further load is scheduled.
     */
    private volatile boolean cacheIsLoading = false;
    /**
     * Set once renderTexture has drawn into the texture at least once.
     */
    private volatile boolean initialTextureRendered = false;

    /**
     * Paint for export drawing in renderToCanvas, which sets its color to the text color on each
     * call.
     */
    private Paint paint = new Paint();
    /**
     * Single task instance, reused for every texture load.
     */
    private LoadPictureCacheTask loadPictureCacheTask = new LoadPictureCacheTask();
    /**
     * Scratch path shared by drawEdge and drawInvertedOutRange; each use resets it first.
     */
    private Path path = new Path();
    /**
     * Settings scaled to imageRect. Created by setImageRect, which must run before any drawing or
     * touch code reads it.
     */
    private TextDesignLayerSettings.ScaleContext imageContext;

    /**
     * GL objects, created in glSetup on the GL thread. glInvertCutRect draws the padding frame,
     * and glLayerRect draws the text texture.
     */
    private GlClearScissor glClearScissor;
    private GlLayerRect glLayerRect;
    private GlLayerRect glInvertCutRect;
    private GlCanvasTexture glTexture;
    private GlProgramStickerDraw glProgramSticker;
    private GlProgramTextDesignColorCut glProgramInvertCut;
    /**
     * Per-gesture flags decided at the checkpoint: whether the gesture center is pinned to the
     * sticker center, and whether the gesture edits padding instead of placement.
     */
    private boolean startMotionWithFixedCenterPoint = false;
    private boolean isPaddingAdjustmentMotion = false;
    /**
     * Divisor between padding and thumb distance; setImageRect replaces the default of 2 with a
     * value derived from the image sides.
     */
    public float paddingThumbShorteningFactor = 2f;

    /**
     * settings is assigned before init, because init reaches code that reads it.
     */
    public TextDesignGlLayer(StateHandler stateHandler, TextDesignLayerSettings settings) {
        super(stateHandler);

        this.settings = settings;
        setWillDrawUi(true);
        init();
    }

    /**
     * Reads display metrics, configures the antialiased UI paint and posts the first placement
     * attempt to the main thread; setImageDimensions returns early until imageRect has a width.
     */
    private void init() {
        dm = getResources().getDisplayMetrics();

        uiPaint = new Paint();
        uiPaint.setAlpha(255);
        uiPaint.setFilterBitmap(true);
        uiPaint.setAntiAlias(true);


        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        ThreadUtils.postToMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                setImageDimensions();
            }
        });

        render();
    }

    @MainThread
    @Override
    public void onActivated() {
        super.onActivated();
        render();
    }

    @MainThread
    @Override
    public void onDeactivated() {
        super.onDeactivated();
        render();
    }

    /**
     * Runs its body only once, after imageRect is non-empty, guarded by isStickerImageInitialized.
     * When the settings have no initial position, the sticker is centered on the visible image
     * region. Its rotation cancels the view rotation, and its size is 75% of the shorter visible
     * side; a visible area of 1000 by 600 gives a size of 450. Calls come from init, from
     * setImageDimensionTask after each load, and from renderToCanvas.
     */
    @AnyThread
    protected void setImageDimensions() {
        if (imageRect.width() == 0 || isStickerImageInitialized) {
            return;
        }

        isStickerImageInitialized = true;


        if (!settings.hasInitialPosition()){
            MultiRect visibleArea = MultiRect.obtain();
            showState.getVisibleImageRegion(transformationUiSafe, visibleArea);
            // The visible region comes in view coordinates; mapping it through the inverse UI
            // transformation brings it into image coordinates, the space imageContext uses.
            Transformation inverted = transformationUiSafe.obtainInverted();

            inverted.mapRectInside(visibleArea, true);
            inverted.recycle();


            imageContext.setStickerPosition(visibleArea.centerX(), visibleArea.centerY(),
                    -transformationUiSafe.getRotation(), Math.min(visibleArea.width(), visibleArea.height()) * .75f);
            visibleArea.recycle();
            // A new sticker takes over the current horizontal flip of the image transform.
            if (getStateHandler().getStateModel(TransformSettings.class).isHorizontalFlipped()) {
                settings.flipHorizontal();
            }
        }

        render();
    }

    /**
     * Flips only when the two flip states differ, so repeated calls don't toggle the sticker back
     * and forth.
     */
    protected void onFlipImage(TransformSettings transformSettings) {
        if (settings.isHorizontalFlipped() != transformSettings.isHorizontalFlipped()) {
            settings.flipHorizontal();
        }
    }

    private int stickerWidth;
    private int stickerHeight;

    /**
     * Called from the background task with the texture size just chosen; stickerWidth and
     * stickerHeight give the destination rect its shape. For a width-constrained design taller
     * than it is wide (aspect below 1), the size is divided by the aspect: size 300 with aspect
     * 0.5 becomes 600. The aspect is also stored for serialization.
     */
    private void setSourceSize(int width, int height) {
        this.stickerWidth = width;
        this.stickerHeight = height;
        float aspect = textDesignRenderer.calculateAspect();
        if (settings.hasStickerConstraintWidth() && aspect < 1) {
            settings.setStickerSize(settings.getStickerSize() / aspect);
        }
        settings.setSerializeAspect(aspect);

        render();
    }

    @MainThread
    @Override
    public void onDrawUI(Canvas canvas) {
        super.onDrawUI(canvas);

        if (settings.isInEditMode()) {
            MultiRect destinationRect = getStickerDestinationRect(imageContext);
            Transformation inverted = transformationUiSafe.obtainInverted();
            destinationRect.addMargin(inverted.mapRadius(dm.density * 10));
            inverted.recycle();

            float scale = transformationUiSafe.getScale();
            destinationRect.setMinSize((uiDensity * EDGE_HEIGHT * 2.1f) / scale);

            setStickerMatrix(stickerUiMatrix, imageContext);
            stickerUiMatrix.postConcat(transformationUiSafe);

            drawEdge(canvas, destinationRect, stickerUiMatrix, RectEdge.TOP_LEFT);
            drawEdge(canvas, destinationRect, stickerUiMatrix, RectEdge.TOP_RIGHT);
            drawEdge(canvas, destinationRect, stickerUiMatrix, RectEdge.BOTTOM_RIGHT);
            drawEdge(canvas, destinationRect, stickerUiMatrix, RectEdge.BOTTOM_LEFT);

            drawBorderLines(canvas, destinationRect, stickerUiMatrix);

            destinationRect.recycle();

            //draw padding control points
            float[] center = new float[]{
                    imageContext.getStickerX(),
                    imageContext.getStickerY()};
            // Maps the sticker center from image coordinates to screen coordinates, where the
            // thumbs are drawn.
            transformationUiSafe.mapPoints(center);

            float rotation = transformationUiSafe.mapRotation(imageContext.getStickerRotation());
            float paddingThumbOffset = transformationUiSafe.mapRadius(getPaddingThumbOffset());

            // Padding thumbs exist only in inverted mode: one at the sticker rotation and one
            // turned 180 degrees, so they sit on opposite sides of the center at the same
            // distance.
            if(settings.isInverted()){
                drawPaddingThumb(canvas, center[X], center[Y], rotation, paddingThumbOffset, THUMB_ALIGNMENT.CENTER);
                drawPaddingThumb(canvas, center[X], center[Y], rotation + 180f, paddingThumbOffset, THUMB_ALIGNMENT.CENTER);
            }

        }
    }

    /**
     * Returns the center-to-thumb distance in image units: padding divided by the shortening
     * factor, plus half the sticker size, plus 5 dp converted to image units. For example, padding
     * 40, factor 2, size 300 and a converted gap of 10 give 20 + 150 + 10 = 180.
     */
    private float getPaddingThumbOffset(){
        Transformation inverted = transformationUiSafe.obtainInverted();
        float offset =  imageContext.getPadding();
        offset /= paddingThumbShorteningFactor;
        offset += imageContext.getStickerSize() / 2f;
        offset += inverted.mapRadius(PADDING_THUMB_OFFSET_IN_DP * uiDensity);
        inverted.recycle();

        return offset;
    }

    /**
     * Exact inverse of getPaddingThumbOffset. With the same numbers, 180 minus 10 minus 150 gives
     * 20, and 20 times 2 gives a padding of 40.
     */
    private void setPaddingFromUiThumbOffset(float thumbOffset){
        Transformation inverted = transformationUiSafe.obtainInverted();
        float padding = thumbOffset;
        padding -= inverted.mapRadius(PADDING_THUMB_OFFSET_IN_DP * uiDensity);
        inverted.recycle();
        padding -= imageContext.getStickerSize() / 2f;
        padding *= paddingThumbShorteningFactor;

        imageContext.setPadding(padding);
    }

    /**
     * Rotates the given points in place around (cx, cy) and returns that same array.
     */
    protected synchronized float[] rotatePointsAroundCenter(float cx, float cy, float degree, float[] points){
        Transformation matrix = Transformation.obtain();
        matrix.preRotate(degree, cx, cy);

        matrix.mapPoints(points);
        matrix.recycle();

        return points;
    }

    /**
     * The touch position must be in screen coordinates. Both thumb centers are built above and
     * below the sticker center in image space, rotated by the sticker rotation and mapped to the
     * screen. The nearer one must lie within the touch radius in pixels. Non-inverted designs have
     * no thumbs and always return false.
     */
    protected boolean isOnPaddingThumb(float[] screenTouchPos) {
        if(settings.isInverted()) {

            float stickerCenterX = imageContext.getStickerX();
            float stickerCenterY = imageContext.getStickerY();
            //rotate around center

            float[] outerRadiusThumbPositions = rotatePointsAroundCenter(stickerCenterX, stickerCenterY, imageContext.getStickerRotation(), new float[]{ stickerCenterX, stickerCenterY - getPaddingThumbOffset(), stickerCenterX, stickerCenterY + getPaddingThumbOffset()});
            transformationUiSafe.mapPoints(  outerRadiusThumbPositions );

            float distance = TransformedMotionEvent.distance(outerRadiusThumbPositions[0],outerRadiusThumbPositions[1], screenTouchPos[0], screenTouchPos[1]);
            distance = Math.min(distance, TransformedMotionEvent.distance(outerRadiusThumbPositions[2],outerRadiusThumbPositions[3], screenTouchPos[0], screenTouchPos[1]));

            return TOUCH_OFFSET_IN_DP * uiDensity >= distance;
        }

        return false;
    }

    /**
     * This generate the destination Rect for the Image in image pixel dimensions
     *
     * @return new generate {@link MultiRect}
     */
    @NonNull
    @AnyThread
    public MultiRect getStickerDestinationRect(TextDesignLayerSettings.ScaleContext scaleContext) {
        MultiRect stickerRect = MultiRect.generateCenteredRect(
                stickerWidth,
                stickerHeight,
                scaleContext.getStickerSize(),
                scaleContext.getStickerSize());
        stickerRect.offset(-stickerRect.centerX(), -stickerRect.centerY());

        return stickerRect;
    }

    @NonNull
    @AnyThread
    public MultiRect getStickerPaddingRect(TextDesignLayerSettings.ScaleContext scaleContext) {
        return getStickerDestinationRect(scaleContext).addMargin(scaleContext.getPadding());
    }


    @NonNull
    @AnyThread
    public void setStickerMatrix(Transformation stickerMatrix, TextDesignLayerSettings.ScaleContext scaleContext) {
        stickerMatrix.reset();
        stickerMatrix.postTranslate(
                scaleContext.getStickerX(),
                scaleContext.getStickerY());
        if (scaleContext.isHorizontalFlipped()) {
            stickerMatrix.postScale(-1, 1,
                    scaleContext.getStickerX(),
                    scaleContext.getStickerY());
        }
        stickerMatrix.postRotate(scaleContext.getStickerRotation(),
                scaleContext.getStickerX(),
                scaleContext.getStickerY());
    }


    /**
     * Draws the edges on the given rectangle on the canvas.
     *
     * @param canvas         drawable surface
     * @param rect           for calculating the edge position
     * @param transformation matrix which represent the transformation
     *                       of the given rectangle
     * @param edge           the edge to draw
     */
    private void drawEdge(Canvas canvas, MultiRect rect, Transformation transformation, @NonNull RectEdge edge) {
        int textColor = settings.getColor();
        int luminance = Math.round(0.2126f * Color.red(textColor) + 0.7152f * Color.green(textColor) + 0.0722f * Color.blue(textColor));

        int color = settings.isInverted() && luminance > 100 ? EDGE_COLOR_INVERTED : EDGE_COLOR;
        uiPaint.setColor(color);

        uiPaint.setStyle(Paint.Style.STROKE);
        uiPaint.setStrokeWidth(uiDensity * EDGE_THICKNESS);

        float scale = transformation.getScale();

        path.reset();

        switch (edge) {
            case TOP_LEFT:
                path.moveTo(0, (uiDensity * EDGE_HEIGHT) / scale);
                path.lineTo(0, 0);
                path.lineTo((uiDensity * EDGE_WIDTH) / scale, 0);
                break;
            case TOP_RIGHT:
                path.moveTo(0, (uiDensity * EDGE_HEIGHT) / scale);
                path.lineTo(0, 0);
                path.lineTo((uiDensity * (-EDGE_WIDTH)) / scale, 0);
                break;
            case BOTTOM_RIGHT:
                path.moveTo(0, (uiDensity * (-EDGE_HEIGHT)) / scale);
                path.lineTo(0, 0);
                path.lineTo((uiDensity * (-EDGE_WIDTH)) / scale, 0);
                break;
            case BOTTOM_LEFT:
                path.moveTo(0, (uiDensity * (-EDGE_HEIGHT)) / scale);
                path.lineTo(0, 0);
                path.lineTo((uiDensity * EDGE_WIDTH) / scale, 0);
                break;
            default:
                throw new RuntimeException("EDGE unknown");
        }

        float[] pos = rect.getEdgePos(edge);
        path.offset(pos[X], pos[Y]);

        path.transform(transformation);

        uiPaint.setAlpha(Color.alpha(EDGE_COLOR));
        canvas.drawPath(path, uiPaint);

    }

    /**
     * Each side becomes one segment inset at both ends by the line offset, divided by the scale,
     * so the lines leave room for the corner marks. At density 2 and scale 1, the inset is (2 ×
     * 16) / 1 = 32 units at each end of every side.
     */
    private void drawBorderLines(Canvas canvas, RectF rect, Transformation transformation) {
        int textColor = settings.getColor();
        int luminance = Math.round(0.2126f * Color.red(textColor) + 0.7152f * Color.green(textColor) + 0.0722f * Color.blue(textColor));

        int color = settings.isInverted() && luminance > 100 ? LINE_COLOR_INVERTED : EDGE_COLOR;
        uiPaint.setColor(color);

        uiPaint.setStyle(Paint.Style.STROKE);
        uiPaint.setStrokeWidth(uiDensity * BORDER_THICKNESS);
        float scale = transformation.getScale();
        final float OFFSET_X = (uiDensity * LINE_WIDTH_OFFSET) / scale;
        final float OFFSET_Y = (uiDensity * LINE_HEIGHT_OFFSET) / scale;
        float[] lines = {
                rect.left + OFFSET_X, rect.top,                 // T left
                rect.right - OFFSET_X, rect.top,                // T right
                rect.left, rect.top + OFFSET_Y,                 // L top
                rect.left, rect.bottom - OFFSET_Y,              // L bottom
                rect.right, rect.top + OFFSET_Y,                // R top
                rect.right, rect.bottom - OFFSET_Y,             // R bottom
                rect.left + OFFSET_X, rect.bottom,              // B left
                rect.right - OFFSET_X, rect.bottom,             // B right
        };

        transformation.mapPoints(lines);

        uiPaint.setAlpha(Color.alpha(LINE_COLOR));
        canvas.drawLines(lines, uiPaint);
    }


    @Override
    protected void onAttachedToUI(StateHandler stateHandler) {
        super.onAttachedToUI(stateHandler);
        settings.addCallback(this);
    }

    @Override
    protected void onDetachedFromUI(StateHandler stateHandler) {
        // The null check lets detaching proceed even without settings.
        super.onDetachedFromUI(stateHandler);
        if (settings != null) {
            settings.removeCallback(this);
        }
    }

    @MainThread
    @Override
    public void onMotionEvent(@NonNull TransformedMotionEvent transformedEvent) {
        if (settings.isInEditMode()) {
            if (transformedEvent.isCheckpoint()) {
                startX = imageContext.getStickerX();
                startY = imageContext.getStickerY();
                float stickerAngle = imageContext.getStickerRotation();
                startScale = imageContext.getStickerSize();
                startPadding = getPaddingThumbOffset();

                //region Calculate the RoundAngle

                TransformedMotionEvent.TransformDiff diff = transformedEvent.getTransformDifference();

                float pointDistance = diff.distance;
                // The snap area widens with finger distance up to 20 degrees; the start angle is
                // converted out of the snap mapping, so mapToSnapSystem on later events continues
                // from it.
                float roundAngle = Math.min(20f, TransformedMotionEvent.calcSnapArea(pointDistance, SNAP_RANGE_IN_DP, uiDensity));
                startAngle = TransformedMotionEvent.mapFromSnapSystem(stickerAngle, SORTED_SNAP_POINTS, roundAngle);

                diff.recycle();

                //endregion Calculate the RoundAngle

                isPaddingAdjustmentMotion = isOnPaddingThumb(transformedEvent.getScreenEvent().getPosition(0));

                if(isPaddingAdjustmentMotion){
                    startMotionWithFixedCenterPoint = true;
                }else {
                    RectEdge edge = getTouchedEdge(transformedEvent.getScreenEvent().getPosition(0));
                    startMotionWithFixedCenterPoint = edge != null;
                }

                if (startMotionWithFixedCenterPoint) {
                    transformedEvent.setFixedCenterPoint(startX, startY);
                }
            } else {
                // The pin must be set again on every event of the gesture, not only at the
                // checkpoint.
                if (startMotionWithFixedCenterPoint) {
                    transformedEvent.setFixedCenterPoint(startX, startY);
                }

                if(isPaddingAdjustmentMotion){
                    TransformedMotionEvent.TransformDiff diff =
                            transformedEvent.getTransformDifference();

                    // Scales the thumb distance by the pinch factor. A start offset of 180 and a
                    // scale of 1.5 give 270, which setPaddingFromUiThumbOffset turns into a
                    // padding of (270 - 10 - 150) × 2 = 220.
                    float newPadding = startPadding * diff.scale;

                    setPaddingFromUiThumbOffset(newPadding);

                    diff.recycle();
                }else {

                    TransformedMotionEvent.TransformDiff diff =
                            transformedEvent.getTransformDifference();

                    float x = startX + diff.xDiff;
                    float y = startY + diff.yDiff;
                    float actualAngle = MathUtils.wrapTo360(startAngle + diff.angleDiff);
                    float scaledSize = startScale * diff.scale;

                    float pointDistance = diff.distance;
                    diff.recycle();

                    float roundAngle = Math.min(20f, TransformedMotionEvent.calcSnapArea(pointDistance, SNAP_RANGE_IN_DP, uiDensity));
                    float angle = TransformedMotionEvent.mapToSnapSystem(actualAngle, SORTED_SNAP_POINTS, roundAngle);

                    // clipping
                    // Overscrolling, against the stage in image coordinates
                    MultiRect stage = MultiRect.obtain(this.stage);
                    Transformation inverted = transformationUiSafe.obtainInverted();
                    inverted.mapRect(stage);
                    inverted.recycle();
                    if (stage.left > x) {
                        startX += stage.left - x;
                        x = stage.left;
                    }
                    if (stage.right < x) {
                        startX += stage.right - x;
                        x = stage.right;
                    }
                    if (stage.top > y) {
                        startY += stage.top - y;
                        y = stage.top;
                    }
                    if (stage.bottom < y) {
                        startY += stage.bottom - y;
                        y = stage.bottom;
                    }
                    stage.recycle();

                    imageContext.setStickerPosition(x, y, angle, scaledSize);
                }
            }

            render();
        }
    }

    /**
     * A click counts as hitting this layer when it falls inside the sticker rect with its margin.
     */
    public boolean doRespondOnClick(@NonNull TransformedMotionEvent transformedEvent) {
        return isInBitmap(transformedEvent);
    }

    public boolean isRelativeToCrop() {
        return false;
    }

    /**
     * Maps the event position into sticker-local space through the inverse sticker matrix and
     * tests it against the destination rect grown by 10 dp worth of pixels.
     */
    protected boolean isInBitmap(@NonNull TransformedMotionEvent transformedEvent) {
        MultiRect desRect = getStickerDestinationRect();
        desRect.addMargin(dm.density * 10);

        float[] point = transformedEvent.getPosition(0);

        setStickerMatrix(stickerUiMatrix, imageContext);
        Transformation inverted = stickerUiMatrix.obtainInverted();
        inverted.mapPoints(point);
        inverted.recycle();

        boolean contains = desRect.contains(
                point[X],
                point[Y]);
        desRect.recycle();
        return contains;
    }


    @Override
    public void glSetup() {
        glLayerRect = new GlLayerRect();
        glInvertCutRect = new GlLayerRect();

        glTexture = new GlCanvasTexture(1, 1);
        glTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

        glProgramSticker = new GlProgramStickerDraw();
        glProgramSticker.setUseDynamicInput(true);

        glProgramInvertCut = new GlProgramTextDesignColorCut();

        glClearScissor = new GlClearScissor();

        loadBitmapCache();
    }

    /**
     * Placement of a padding thumb bitmap relative to the point at the radius distance.
     */
    private enum THUMB_ALIGNMENT {
        CENTER, BOTTOM,
    }

    /**
     * Decoded once per layer when the layer is constructed, and drawn at the bitmap's own pixel
     * size.
     */
    private Bitmap paddingThumbBitmap = BitmapFactoryUtils.decodeResource(PESDK.getAppResource(),
            R.drawable.imgly_icon_text_design_padding_thumb);

    /**
     * Guards setImageDimensions so that initial placement happens only once.
     */
    private boolean isStickerImageInitialized = false;

    @Override
    protected void onDrawLayer() {
        setStickerMatrix(stickerGlMatrix, imageContext);
        stickerGlMatrix.postConcat(transformationGlSafe);
        MultiRect destinationRect = getStickerDestinationRect(imageContext);
        MultiRect cutOutRect = getStickerDestinationRect(imageContext).addMargin(-1);
        MultiRect cropRect = showState.getVisibleImageRegion(transformationGlSafe, MultiRect.obtain());
        MultiRect paddingRect = getStickerPaddingRect(imageContext);

        // Draw StickerOption
        glLayerRect.setShape(destinationRect, stickerGlMatrix, stage.width(), stage.height());
        glLayerRect.setBackgroundTexture(destinationRect, stickerGlMatrix, cropRect);
        glInvertCutRect.setShape(paddingRect, stickerGlMatrix, stage.width(), stage.height());
        glInvertCutRect.setBackgroundTexture(paddingRect, null, cutOutRect);

        float rangeX = cropRect.centerX() / stage.width();
        float rangeY = cropRect.centerY() / stage.height();
        float rangeWidth = cropRect.width() / stage.width();
        float rangeHeight = cropRect.height() / stage.height();
        float lineAspect = (float) stage.width() / stage.height();
        destinationRect.recycle();
        cutOutRect.recycle();


        if(settings.isInverted()) {
            glClearScissor.set(cropRect, stage.width(), stage.height()).enable();

            int color = settings.getColor();

            glInvertCutRect.enable(glProgramInvertCut);
            glProgramInvertCut.setUniformBackground_color(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
            glInvertCutRect.draw();
            glInvertCutRect.disable();

            glClearScissor.disable();
        }
        cropRect.recycle();

        glLayerRect.enable(glProgramSticker);
        glProgramSticker.setUniformImage(glTexture);
        glProgramSticker.setAndroidColorMatrix(settings.getColorMatrix());
        glProgramSticker.setUniformOutsideLineColor(OUTSIDE_COLOR_RGBA);
        glProgramSticker.setUniformOutsideLineAspect(lineAspect);
        glProgramSticker.setUniformOutsideRangeRect(rangeX, rangeY, rangeWidth, rangeHeight);
        glLayerRect.draw();
        glLayerRect.disable();

        loadBitmapCache();
    }

    /**
     * Tests if a point is on a reference sticker edge.
     * A margin will take a impact, for when the touch was on a sticker edge.
     *
     * @param pos scene relative point to look for intersections on edges
     * @return On success it returns the {@link RectEdge} and
     * otherwise it returns {@code null}
     */
    @SuppressWarnings("ConstantConditions")
    @MainThread
    public RectEdge getTouchedEdge(float pos[]) {
        MultiRect stickerRect = getStickerDestinationRect();
        Transformation invertedTransformation = transformationUiSafe.obtainInverted();
        stickerRect.addMargin(invertedTransformation.mapRadius(dm.density * 10));
        invertedTransformation.recycle();

        // Convert touch to RelativeSpace
        setStickerMatrix(stickerUiMatrix, imageContext);
        stickerUiMatrix.postConcat(transformationUiSafe);
        Transformation inverted = stickerUiMatrix.obtainInverted();
        inverted.mapPoints(pos);

        // start distance
        float lastDistance = inverted.mapRadius(TOUCH_OFFSET_IN_DP * uiDensity);
        RectEdge lastEdge = null;

        for (RectEdge edge : RectEdge.EDGES) { // All edges to search
            float[] edgePos = stickerRect.getEdgePos(edge);
            float distance = distance(pos, edgePos);

            if (distance < lastDistance) {
                lastDistance = distance;
                lastEdge = edge;
            }
        }

        stickerRect.recycle();
        return lastEdge;
    }

    @NonNull
    @AnyThread
    private MultiRect getStickerDestinationRect() {
        return getStickerDestinationRect(imageContext);
    }

    /**
     * Returns the distance between two points.
     *
     * @param pos1 the coordinates of position one
     * @param pos2 the coordinates of position two
     * @return the distance between one and two
     */
    private float distance(@Size(2) float pos1[], @Size(2) float pos2[]) {
        float dx = pos1[X] - pos2[X];
        float dy = pos1[Y] - pos2[Y];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Stays empty until setImageRect; while its width or height is 0, setImageDimensions and
     * loadBitmapCache do nothing.
     */
    private Rect imageRect = new Rect();

    /**
     * Copies the rect, rebuilds imageContext for it and derives the thumb shortening factor in int
     * arithmetic before storing it as a float. For example, 1920 by 1080 gives 3840 / 1080 = 3,
     * and a square gives 2. The rect must not have a zero side, because the int division would
     * throw.
     */
    public void setImageRect(@NonNull Rect imageRect) {
        this.imageRect.set(imageRect);
        imageContext = settings.generateScaledContext(this.imageRect);

        paddingThumbShorteningFactor = (2 * Math.max(this.imageRect.width(), this.imageRect.height())) / Math.min(this.imageRect.width(), this.imageRect.height());
    }

    @AnyThread
    protected void loadBitmapCache() {
        if (!cacheIsLoading && imageRect.width() > 0 && imageRect.height() > 0) {
            MultiRect sizeRect = getStickerDestinationRect();
            // The texture is sized in screen pixels, so it follows the zoom.
            sizeRect.scaleSize(transformationGlSafe.getScale());
            loadBitmapCache(
                    Math.round(sizeRect.width() * sizeRect.height()));
            sizeRect.recycle();
        }
    }

    @AnyThread
    protected void loadBitmapCache(long needLoadPixelSize) {
        if (needLoadPixelSize < CACHE_THRESHOLD) {
            needLoadPixelSize = CACHE_THRESHOLD;
        }

        if (needLoadPixelSize > screenHeight * screenWidth) {
            needLoadPixelSize = screenHeight * screenWidth;
        }

        if (needLoadPixelSize > maxCachePixelSize) {
            needLoadPixelSize = maxCachePixelSize;
        }

        if (cacheIsLoading) {
            return;
        }

        // Calculate the needed cache difference
        int fixCache = glTexture == null ? 0 : ((glTexture.getTextureWidth() + 2) * (glTexture.getTextureHeight() + 2)) - (glTexture.getTextureWidth() * glTexture.getTextureHeight());

        // Set CACHE_THRESHOLD if the calculated cache is lower
        // This prevent loading for minimal pixel differences
        if (fixCache < CACHE_THRESHOLD) {
            fixCache = CACHE_THRESHOLD;
        }

        if (cachePixelSize < 0 || (Math.abs(needLoadPixelSize - cachePixelSize) >= fixCache)) {
            // The flag is set before the task is queued, so any call made in between returns
            // without queuing a second task.
            cacheIsLoading = true;
            this.loadCachePixelSize = cachePixelSize = needLoadPixelSize;
            ThreadUtils.getWorker().addTask(loadPictureCacheTask);
        }
    }

    private TextDesignLayerSettings settings;

    @WorkerThread
    public void renderToCanvas(Canvas canvas,
                               Rect fullImageRegion,
                               Rect destRegion,
                               Transformation transformation) {

        setImageDimensions();

        if(needLayouting || !textDesignRenderer.getHasLayout()) {
            textDesignRenderer.createLayout(settings.getStickerConfig(), settings.getText(), settings.getSeed());
        }

        TextDesignLayerSettings.ScaleContext fullImageContext = settings.generateScaledContext(fullImageRegion);

        float aspect = textDesignRenderer.calculateAspect();

        // Width is the sticker size times the aspect. For a size of 200 and an aspect of 2, the
        // rect is 400 by 200 before it is centered on the origin and rounded.
        MultiRect originRect = MultiRect.generateCenteredRect(
                fullImageContext.getStickerSize() * aspect,
                fullImageContext.getStickerSize(),
                fullImageContext.getStickerSize(),
                fullImageContext.getStickerSize());
        originRect.offset(-originRect.centerX(), -originRect.centerY());
        originRect.set(originRect.getRounded());


        MultiRect paddingRect = MultiRect.obtain(originRect).addMargin(fullImageContext.getPadding());
        paddingRect.set(paddingRect.getRounded());

        Transformation stickerMatrix = Transformation.obtain();
        setStickerMatrix(stickerMatrix, fullImageContext);
        stickerMatrix.postConcat(transformation);

        MultiRect chunkRect = MultiRect.obtain(destRegion);
        MultiRect destinationRect = MultiRect.obtain(originRect);
        stickerMatrix.mapRect(destinationRect);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(settings.getColor());

        // When the chunk overlaps the sticker, drawing happens in a layer bounded by the chunk,
        // with the canvas moved into sticker-local space. The nested save and restore pairs in
        // finally blocks leave the canvas balanced even if drawing throws.
        if(RectF.intersects(chunkRect, destinationRect)) {
            canvas.saveLayer(chunkRect, null, Canvas.ALL_SAVE_FLAG);
            try {
                chunkRect.intersect(destinationRect);

                Transformation inverted = stickerMatrix.obtainInverted();
                inverted.mapRect(chunkRect);

                inverted.recycle();
                canvas.save();
                try {
                    canvas.concat(stickerMatrix);
                    drawStickerSlice(canvas, chunkRect, originRect);
                } finally {
                    canvas.restore();
                }
            } finally {
                canvas.restore();
            }
            if (settings.isInverted()) {
                drawInvertedOutRange(canvas, originRect, paddingRect, stickerMatrix);
            }
        }else if(settings.isInverted()) {

            canvas.save();
            canvas.concat(stickerMatrix);
            canvas.drawRect(paddingRect, paint);
            canvas.restore();
        }

        chunkRect.recycle();
        originRect.recycle();
        paddingRect.recycle();
        stickerMatrix.recycle();
        destinationRect.recycle();
    }

    /**
     * Fills the band between the padding rect and the sticker rect as four quads, one per side,
     * after mapping both rects through the sticker matrix. Each quad is stretched by one unit at
     * its ends, so neighboring quads overlap at the corners instead of leaving seams.
     */
    private void drawInvertedOutRange(Canvas canvas, MultiRect originRect, MultiRect paddingRect, Transformation matrix) {
        float[] paddingShape = ChunkIntermediary.rectToShape(paddingRect);
        float[] cutShape = ChunkIntermediary.rectToShape(originRect);

        matrix.mapPoints(cutShape);
        matrix.mapPoints(paddingShape);

        path.reset();
        path.moveTo(paddingShape[0] - 1, paddingShape[1]);
        path.lineTo(paddingShape[2] + 1, paddingShape[3]);
        path.lineTo(cutShape[2] + 1, cutShape[3]);
        path.lineTo(cutShape[0] - 1, cutShape[1]);
        path.close();
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(paddingShape[2], paddingShape[3] - 1);
        path.lineTo(paddingShape[4], paddingShape[5] + 1);
        path.lineTo(cutShape[4], cutShape[5] + 1);
        path.lineTo(cutShape[2], cutShape[3] - 1);
        path.close();
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(paddingShape[4] + 1, paddingShape[5]);
        path.lineTo(paddingShape[6] - 1, paddingShape[7]);
        path.lineTo(cutShape[6] - 1, cutShape[7]);
        path.lineTo(cutShape[4] + 1, cutShape[5]);
        path.close();
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(paddingShape[6], paddingShape[7] + 1);
        path.lineTo(paddingShape[0], paddingShape[1] - 1);
        path.lineTo(cutShape[0], cutShape[1] - 1);
        path.lineTo(cutShape[6], cutShape[7] + 1);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * The layer needs the full image region as its result area, at any scale.
     */
    public Rect getResultRect(Rect fullImageRegion, float scale) {
        return fullImageRegion;
    }

    public boolean needFullImageRegion() {
        return true;
    }

    @WorkerThread
    public void drawStickerSlice(Canvas canvas, RectF modifyRect, RectF stickerDrawRect) {
        canvas.save();
        canvas.translate(stickerDrawRect.left, stickerDrawRect.top);
        textDesignRenderer.drawToCanvas(canvas, stickerDrawRect.width(), settings.getColor(), settings.isInverted());
        canvas.restore();
    }

    /**
     * Rotates the canvas about the center, then places the bitmap at the radius distance straight
     * above the center in that rotated frame. CENTER centers the bitmap on that point; BOTTOM puts
     * the bitmap's bottom edge there. The canvas is restored afterwards, so the rotation does not
     * leak to later drawing.
     */
    public void drawPaddingThumb(Canvas canvas, float centerX, float centerY, float rotation, float radius, THUMB_ALIGNMENT alignment) {

        Transformation matrix = Transformation.obtain();
        canvas.save();

        matrix.setRotate(rotation, centerX, centerY);
        canvas.concat(matrix);

        MultiRect multiRect = MultiRect.obtain();

        switch (alignment) {
            case BOTTOM:
                multiRect.set(
                        centerX - paddingThumbBitmap.getWidth() / 2f, centerY - paddingThumbBitmap.getHeight() - radius,
                        centerX + paddingThumbBitmap.getWidth() / 2f, centerY - radius);
                break;
            case CENTER:
                multiRect.set(
                        centerX - paddingThumbBitmap.getWidth() / 2f, centerY - paddingThumbBitmap.getHeight() / 2f - radius,
                        centerX + paddingThumbBitmap.getWidth() / 2f, centerY + paddingThumbBitmap.getHeight() / 2f - radius);
                break;
            default:
                throw new RuntimeException("Unsupported Alignment");
        }

        canvas.drawBitmap(paddingThumbBitmap, null, multiRect, uiPaint);

        multiRect.recycle();
        matrix.recycle();

        canvas.restore();
    }
    @Override
    public void onStateChangeEvent(TextDesignLayerSettings.Event event) {
        switch (event) {
            case TEXT:
            case COLOR:
            case SEED:
            case CONFIG:
            case INVERT:
                refresh();
                break;
            case POSITION:
            case EDIT_MODE:
            case PLACEMENT_INVALID:
            case PADDING:
                render();
                break;
            case COLOR_FILTER:
                render();
                break;
            case STATE_REVERTED:
                refresh();
                render();
                break;
        }
    }

    protected void refresh() {
        // The next render makes a fresh layout. While a render runs, the request is stored, and
        // setImageDimensionTask runs it again on the main thread once the task finishes.
        needLayouting = true;
        if (cacheIsLoading) {
            wantRefresh = true;
            return;
        }
        // Setting -1 makes loadBitmapCache schedule a load even when the requested size has not
        // changed.
        cachePixelSize = -1;
        loadBitmapCache();
    }

    /**
     * One renderer shared by the background task and renderToCanvas; it holds the current layout.
     */
    private TextDesignRenderer textDesignRenderer = new TextDesignRenderer(getStateHandler());

    /**
     * Background job that builds the texture. Each run snapshots text and configuration, renders,
     * and always reaches onPostExecute, even when an exception is thrown, so cacheIsLoading is
     * reset and later loads can start.
     */
    private class LoadPictureCacheTask extends ThreadUtils.ReplaceThreadRunnable {
        private Lock lock = new ReentrantLock();
        private String text;
        private TextDesign textDesign;

        LoadPictureCacheTask() {
            super(renderTaskID);
        }

        @WorkerThread
        public synchronized void run() {
            lock.lock();
            try {
                text = settings.getText();
                textDesign = settings.getStickerConfig();
                renderTexture();
                onPostExecute();
            } catch (Exception e) {
                e.printStackTrace();
                onPostExecute();
            }
            lock.unlock();
        }

        /**
         * Derives the texture size from the requested pixel count and the aspect: width =
         * sqrt(pixels × aspect), height = width / aspect. For 40,000 pixels and an aspect of 4,
         * that gives 400 by 100. After clamping, it resizes the texture, clears it, records the
         * size through setSourceSize and draws the design. An unusable size or a null canvas
         * leaves the texture undrawn, and the finally block still unlocks it.
         */
        private void renderTexture() {
            double loadMaxSize = Math.round(loadCachePixelSize * memoryScaleDown);

            // needLayouting is cleared before createLayout, so a refresh arriving during the
            // layout sets it again and is not lost.
            if (needLayouting || !textDesignRenderer.getHasLayout()) {
                needLayouting = false;
                textDesignRenderer.createLayout(textDesign, text, settings.getSeed());
            }

            double aspect = textDesignRenderer.calculateAspect();
            int width = (int) Math.round(Math.max(Math.sqrt(loadMaxSize * aspect), 1));
            int height = (int) Math.round(width / aspect);

            // Clamping keeps the aspect: 2,000,000 pixels at an aspect of 4 give a width of about
            // 2828, which becomes 2048 with a height of 512.
            if (width > MAXIMUM_TEXTURE_SIZE) {
                width = MAXIMUM_TEXTURE_SIZE;
                height = (int) Math.round(width / aspect);
            }

            if (height > MAXIMUM_TEXTURE_SIZE) {
                height = MAXIMUM_TEXTURE_SIZE;
                width = (int) Math.round(height * aspect);
            }

            if (width < 1 || height < 1) {
                return;
            }

            glTexture.setSize(width, height);
            try {
                Canvas canvas = glTexture.lockCanvas();
                if (canvas == null) {
                    return;
                }
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                setSourceSize(width, height);

                textDesignRenderer.drawToCanvas(canvas, width, settings.getColor(), settings.isInverted());
            } finally {
                glTexture.unlock();
            }
            initialTextureRendered = true;
        }

        /**
         * Clears the loading flag first, then hands placement and any pending refresh to the main
         * thread, and requests a frame that shows the new texture.
         */
        void onPostExecute() {
            cacheIsLoading = false;
            ThreadUtils.postToMainThread(setImageDimensionTask);
            render();
        }
    }

    /**
     * Runs on the main thread after every load. A pending refresh is replayed here, after
     * cacheIsLoading is false, so its loadBitmapCache call is not skipped.
     */
    private ThreadUtils.MainThreadRunnable setImageDimensionTask = new ThreadUtils.MainThreadRunnable() {
        @Override
        public void run() {
            setImageDimensions();
            if (wantRefresh) {
                wantRefresh = false;
                refresh();
            }
        }
    };

    /**
     * Thumb distance in image units at the gesture checkpoint; padding gestures scale it by the
     * pinch factor.
     */
    private float startPadding = 0;
}
