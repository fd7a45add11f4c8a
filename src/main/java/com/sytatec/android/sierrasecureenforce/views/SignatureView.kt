package com.sytatec.android.sierrasecureenforce.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A custom view that extends `View` and allows users to draw a signature
 * using touch events. The signature is rendered on a `Bitmap` and can be
 * retrieved or cleared when needed.
 *
 * ### Features:
 * - Draws on a white background with a customizable signature color.
 * - Handles touch events to capture user input for signature drawing.
 * - Provides functionality to get the current signature as a `Bitmap`.
 * - Allows clearing the signature and resetting the canvas.
 *
 * @constructor
 * - Creates a `SignatureView` with the given context and initializes
 *   the view for drawing.
 * - Optionally accepts additional attributes or default style resources
 *   for further customization.
 *
 * ---
 * ### **Attributes:**
 * - **bgColor (Int):** Background color of the signature pad
 * - **mPaint (Paint):** Used for the stroke color and style of the signature
 * - **mPath (Path):** Stores the drawing path when drawing
 * - **mCanvas (Canvas):** The `Canvas` where the drawing is made
 * - **mBitmap (Bitmap):** Stores the drawing as a bitmap
 * - **curX, curY (Float):** Tracks the current position of the user's touch
 * - **isDragged (Boolean):** Indicates whether the current touch has moved past the touch tolerance
 *
 * ---
 * ### **Methods:**
 * - `init()`: Initializes the view and drawing paint settings.
 * - `setSigColor(Int)`: Sets the signature color using an integer.
 * - `setSigColor(a: Int, r: Int, g: Int, b: Int)`: Allows setting color by ARGB values.
 * - `clearSignature()`: Clears the signature from the canvas.
 * - `clearSig()`: A deprecated version of `clearSignature()`.
 * - `getImage(): Bitmap?`: Returns the drawn signature as a `Bitmap`.
 * - `onSizeChanged(Int, Int, Int, Int)`: Handles size changes and grows the drawing bitmap when needed.
 * - `onDraw(Canvas)`: Draws the signature on the canvas.
 * - `onTouchEvent(MotionEvent)`: Handles touch events to capture signature input.
 * - `touchDown(Float, Float)`: Starts a new touch drawing session.
 * - `touchMove(Float, Float)`: Handles touch movement and updates the drawing path.
 * - `touchUp()`: Finalizes the drawing when the user lifts their finger.
 *
 * ---
 * ### **Usage:**
 * To use `SignatureView` in your project, add it to your XML layout:
 * ```xml
 * <com.sytatec.android.sierrasecureenforce.views.SignatureView
 *     android:id="@+id/signature_pad"
 *     android:layout_width="match_parent"
 *     android:layout_height="200dp"/>
 * ```
 *
 * Then, in your Kotlin or Java code:
 * ```kotlin
 * val signaturePad: SignatureView = findViewById(R.id.signature_pad)
 *
 * // Change signature color
 * signaturePad.setSigColor(Color.BLUE)
 *
 * // Get the signature as a Bitmap
 * val bitmap: Bitmap? = signaturePad.getImage()
 *
 * // Clear the signature
 * signaturePad.clearSignature()
 * ```
 */
class SignatureView : View {
    /**
     * mPath and mPaint are set by init() from every constructor. mBitmap and mCanvas stay null
     * until the first onSizeChanged.
     */
    private var mPath: Path? = null
    private var mPaint: Paint? = null
    private var bgColor = Color.WHITE
    private var mBitmap: Bitmap? = null
    private var mCanvas: Canvas? = null
    private var curX = 0f
    private var curY = 0f
    /**
     * This is true once any move in the current gesture has passed the tolerance. touchUp uses it
     * to tell a drag from a tap.
     */
    private var isDragged = false

    /**
     * Every constructor must call init(), otherwise the !! uses in onDraw and touchUp fail on the
     * null path or paint.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle,
    ) {
        init()
    }

    /**
     * Initializes the `SignatureView` with default settings.
     *
     * This method is called internally when the view is created. It performs the following actions:
     * 1. **Makes the view focusable**.
     * 2. **Sets the background color** to white (`Color.WHITE`).
     * 3. **Initializes the drawing path** using `Path()`.
     * 4. **Configures the paint settings** for drawing the signature:
     *    - Sets the paint color to the inverse of the background color (black on white) for contrast.
     *    - Uses `Paint.Style.STROKE` to draw a line instead of filling a shape.
     *    - Sets the stroke width to `STROKE_WIDTH` (default: 7f).
     *
     * ### Why is this needed?
     * - Ensures the view is **ready to capture user input** for drawing signatures.
     * - Sets up the **default paint configuration** for drawing strokes.
     *
     * ### Usage:
     * This method is typically called **once** during the initialization of the `SignatureView`.
     *
     * It is **not meant to be called manually** by developers.
     *
     * ---
     * #### Example:
     * ```kotlin
     * class MyActivity : AppCompatActivity() {
     *     override fun onCreate(savedInstanceState: Bundle?) {
     *         super.onCreate(savedInstanceState)
     *         val signaturePad = SignatureView(this)  // Calls init() internally
     *         setContentView(signaturePad)
     *     }
     * }
     * ```
     */
    private fun init() {
        // Focusable lets the view take focus. Touch drawing works through onTouchEvent either way.
        setFocusable(true)
        // bgColor must be set before the paint below, because the stroke color is derived from it.
        bgColor = Color.WHITE
        mPath = Path()
        mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // XOR with 0xFFFFFF flips only the red, green and blue bits and keeps alpha, so the
            // stroke contrasts with the background. White 0xFFFFFFFF gives 0xFF000000, opaque
            // black.
            setColor(bgColor xor 0xFFFFFF)
            style = Paint.Style.STROKE
            strokeWidth = STROKE_WIDTH
        }
    }

    // Colors

    /**
     * Sets the color of the signature stroke on the canvas.
     *
     * This method allows the user to change the color of the signature drawn on the canvas.
     * The color is set using an `Int` value, typically represented by a color constant like `Color.BLACK`, `Color.RED`, etc.
     *
     * ### Example:
     * ```kotlin
     * signatureView.setSigColor(Color.BLUE) // Sets the signature color to blue
     * ```
     *
     * ### Parameters:
     * - **color (Int):** The color to set for the signature stroke. This value can be a predefined color constant
     *   (e.g., `Color.RED`, `Color.GREEN`) or a custom color integer obtained from `Color.argb()` or `Color.rgb()`.
     *
     * This method modifies the `mPaint` object to change the stroke color of the signature; strokes drawn
     * afterwards use the new color.
     */
    fun setSigColor(color: Int) {
        // The same paint is passed to drawBitmap in onDraw, so the alpha of this color also
        // applies to how the stored signature is shown. Strokes already in the bitmap keep their
        // old color.
        mPaint?.setColor(color)
    }

    /**
     * Sets the color of the signature stroke on the canvas using the ARGB (Alpha, Red, Green, Blue) color model.
     *
     * This method allows you to set a precise color for the signature by specifying the transparency (alpha),
     * red, green, and blue components of the color. Each component should be a value between 0 and 255.
     *
     * ### Example:
     * ```kotlin
     * signatureView.setSigColor(255, 255, 0, 0) // Sets the signature color to full opaque red
     * ```
     *
     * ### Parameters:
     * - **a (Int):** The alpha channel, representing the transparency of the color. A value of 255 is fully opaque, and 0 is fully transparent.
     * - **r (Int):** The red channel, representing the amount of red in the color. A value between 0 and 255.
     * - **g (Int):** The green channel, representing the amount of green in the color. A value between 0 and 255.
     * - **b (Int):** The blue channel, representing the amount of blue in the color. A value between 0 and 255.
     *
     * This method updates the `mPaint` object with the specified ARGB values; strokes drawn afterwards use the new color.
     */
    fun setSigColor(a: Int, r: Int, g: Int, b: Int) {
        // The alpha given here applies to both new strokes and the display of the stored bitmap,
        // since onDraw shares the paint.
        mPaint?.setARGB(a, r, g, b)
    }

    /**
     * Clears the signature from the canvas by filling it with the background color.
     *
     * This method erases the current signature drawn on the canvas by setting the entire canvas to the
     * background color, which is white.
     *
     * ### Example:
     * ```kotlin
     * signatureView.clearSignature() // Clears the signature from the canvas
     * ```
     *
     * ### Behavior:
     * - The canvas is filled with the background color, effectively erasing the signature.
     * - If a path was being drawn before, it is reset to start fresh.
     * - If no canvas exists yet, nothing happens.
     */
    fun clearSignature() {
        // If the canvas is not null, fill it with the background color
        if (mCanvas != null) {
            // This erases only the committed bitmap; invalidate() below shows the change.
            mCanvas!!.drawColor(bgColor)
            // Reset the path when clearing the signature
            mPath?.reset()
            invalidate()
        }
    }

    /**
     * Clears the signature from the canvas by filling it with the background color.
     *
     * Same as [clearSignature].
     */
    @Deprecated("use {@link clearSignature()} instead (no need to shorten).")
    fun clearSig() { clearSignature() }

    /**
     * Returns the current signature drawn on the canvas as a `Bitmap`.
     *
     * This method resizes the drawn signature bitmap to a fixed width of 1024 pixels and height of 200 pixels
     * and returns the resized bitmap. The resizing is done by scaling the current bitmap (`mBitmap`) to the
     * specified dimensions.
     *
     * ### Example:
     * ```kotlin
     * val signatureBitmap = signatureView.getImage() // Retrieves the resized signature as a Bitmap
     * ```
     *
     * ### Parameters:
     * - None
     *
     * ### Returns:
     * A `Bitmap` containing the resized signature drawn by the user, or `null` if no bitmap exists yet.
     *
     * ### Behavior:
     * - The signature is resized to a width of 1024 pixels and a height of 200 pixels.
     * - If `mBitmap` is `null`, the method will return `null`.
     *
     * ### Notes:
     * - `mBitmap` is not replaced by the resized version, so drawing goes on into it.
     * - Every call scales the drawing as it stands.
     *
     * This method is useful when you need to retrieve a resized version of the signature for saving or displaying.
     */
    fun getImage(): Bitmap? {
        // If the signature bitmap is not null, return it scaled to 1024x200 pixels
        if (mBitmap != null) {
            // Width and height are scaled separately, so the aspect ratio is not kept. A 1080x600
            // bitmap becomes 1024x200, x by about 0.95 and y by one third. The bitmap is never
            // shrunk to the view, so any unused area is scaled in too. Filtering is off, so pixels
            // are sampled without smoothing. mBitmap itself is kept, as mCanvas still draws into it.
            return Bitmap.createScaledBitmap(
                mBitmap!!,
                1024,
                200,
                false,
            )
        }
        // Without a bitmap there is nothing to return
        return mBitmap
    }

    /**
     * Called when the size of the view changes. This method ensures that the internal `Bitmap` and `Canvas`
     * used for signature drawing are large enough for the new width (`w`) and height (`h`).
     *
     * This method is automatically invoked by the Android framework whenever the size of the view changes,
     * such as when the view is resized or placed in a new layout context.
     *
     * ### Example:
     * You don't need to call this method manually. It is automatically called by the system when the view's
     * size changes.
     *
     * ### Parameters:
     * - **w (Int):** The new width of the view.
     * - **h (Int):** The new height of the view.
     * - **oldw (Int):** The previous width of the view.
     * - **oldh (Int):** The previous height of the view.
     *
     * ### Behavior:
     * - If the new dimensions are larger than the existing ones, a new `Bitmap` is created with the larger dimensions.
     * - The existing drawing is copied unscaled into the new `Bitmap`.
     * - A new `Canvas` is created for the new `Bitmap`.
     *
     * ### Notes:
     * - The method ensures that the signature drawing area is large enough to support the new view dimensions.
     * - The bitmap never shrinks.
     * - If the `Bitmap` does not need to be resized, no action is taken.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Get the current bitmap width and height
        val curW = mBitmap?.width ?: 0
        // With no bitmap yet both sizes count as 0, so the first size change with positive w and h
        // always creates one.
        val curH = mBitmap?.height ?: 0

        // Nothing to do if the current bitmap already covers the new size
        if (curW >= w && curH >= h) return

        // Each side takes the larger of the current and the new size, so the bitmap only grows. A
        // 1080x600 bitmap and a new size of 800x900 give 1080x900.
        val newW = if (curW < w) w else curW
        val newH = if (curH < h) h else curH

        // Create a new bitmap with the updated dimensions
        val newBitmap: Bitmap? = Bitmap.createBitmap(
            newW,
            newH,
            Bitmap.Config.ARGB_8888,
        )

        // Create a new canvas to draw on the new bitmap
        val newCanvas = Canvas()
        // Drawing through this canvas writes into newBitmap. It is kept as mCanvas so later
        // strokes land in the enlarged bitmap.
        newCanvas.setBitmap(newBitmap)

        // Draw the existing bitmap onto the new bitmap, or fill with background color
        if (mBitmap != null) {
            // The old drawing is copied unscaled at the origin. Only the very first bitmap is
            // filled with bgColor; when the bitmap grows, the added strip is left as createBitmap
            // made it.
            newCanvas.drawBitmap(mBitmap!!, 0f, 0f, null)
        } else {
            // Fill with background color if no existing bitmap
            newCanvas.drawColor(bgColor)
        }

        // Set the updated bitmap and canvas
        mBitmap = newBitmap
        // mCanvas has to follow the new bitmap, because touchUp commits finished strokes through
        // it.
        mCanvas = newCanvas
    }

    /**
     * This method is called when the view needs to be drawn. It is responsible for rendering the content
     * of the view onto the provided `Canvas` object.
     *
     * ### Example:
     * This method is automatically called by the system when the view is being drawn, typically triggered
     * by calls to `invalidate()` or when the view is first rendered.
     *
     * ### Parameters:
     * - **canvas (Canvas):** The canvas on which the view will be drawn.
     *
     * ### Behavior:
     * - `mBitmap` is the background bitmap that gets drawn first.
     * - The drawing path (`mPath`) is drawn on top of the bitmap using the paint configuration (`mPaint`).
     *
     * ### Notes:
     * - The `mBitmap` and `mPaint` must be initialized before using `onDraw()`.
     * - This method should not be called directly; it's automatically invoked by the system.
     *
     * This method ensures that the correct visual content of the view is rendered, including the bitmap and
     * any paths drawn by the user.
     */
    override fun onDraw(canvas: Canvas) {
        // Draw the background bitmap on the canvas
        canvas.drawBitmap(mBitmap!!, 0f, 0f, mPaint)
        // Draw the path (drawing the signature) on the canvas
        canvas.drawPath(mPath!!, mPaint!!)
    }

    /**
     * Handles touch events on the view. This method is called when the user interacts with the view, such as
     * pressing, moving, or releasing the touch screen.
     *
     * ### Example:
     * This method is automatically called by the system when a touch event occurs on the view. You don't
     * need to invoke it manually.
     *
     * ### Parameters:
     * - **event (MotionEvent):** The event containing information about the touch event, such as its position
     *   and action (e.g., ACTION_DOWN, ACTION_MOVE, ACTION_UP).
     *
     * ### Behavior:
     * - The method handles different types of touch events based on the `event.action`:
     *   - **ACTION_DOWN:** Triggers when the user first touches the screen. Calls `touchDown()` to start drawing.
     *   - **ACTION_MOVE:** Triggers as the user moves their finger while maintaining contact with the screen.
     *     Calls `touchMove()` to continue drawing.
     *   - **ACTION_UP:** Triggers when the user lifts their finger from the screen. Calls `touchUp()` to finalize the drawing.
     * - After processing the touch event, the `invalidate()` method is called to redraw the view and reflect
     *   any changes.
     * - The method returns `true` to indicate that the event was handled.
     *
     * ### Notes:
     * - The `getX()` and `getY()` methods provide the x and y coordinates of the touch event.
     * - The `invalidate()` method triggers a redraw of the view to reflect any changes made during the touch event.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // These coordinates are relative to the view. They map one to one onto the bitmap because
        // onDraw draws it at the origin without scaling.
        val x = event.x
        val y = event.y
        // Only DOWN, MOVE and UP change anything. For any other action, including ACTION_CANCEL,
        // the path in progress stays on screen but is not committed, and the next DOWN discards
        // it.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> touchDown(x, y)
            MotionEvent.ACTION_MOVE -> touchMove(x, y)
            // touchUp uses the last accepted position, not the UP coordinates, so a final movement
            // below the tolerance is not drawn.
            MotionEvent.ACTION_UP -> touchUp()
        }
        // Invalidate the view to trigger a redraw
        invalidate()
        // Returning true for ACTION_DOWN is what makes the view receive the MOVE and UP events of
        // the same gesture.
        return true
    }

    /**
     * Handles the `ACTION_DOWN` event of a touch interaction. This method is called when the user first touches
     * the screen at the specified coordinates (x, y).
     *
     * ### Example:
     * This method is invoked when the user presses down on the screen to start drawing or interacting with the view.
     *
     * ### Parameters:
     * - **x (Float):** The x-coordinate of the touch position on the screen.
     * - **y (Float):** The y-coordinate of the touch position on the screen.
     *
     * ### Behavior:
     * - The current path (`mPath`) is reset to ensure that it is empty before starting a new drawing action.
     * - The path starts at the coordinates (`x`, `y`) where the touch began.
     * - The current position (`curX`, `curY`) is updated to the touch location.
     * - The `isDragged` flag is reset to `false` to indicate that the user is not currently dragging.
     *
     * ### Notes:
     * - The `moveTo()` function in the `Path` object moves the drawing starting point to the touched coordinates.
     * - The `curX` and `curY` properties track the current touch position and are used for further drawing actions.
     */
    private fun touchDown(x: Float, y: Float) {
        // Reset the path to ensure it's empty before starting a new drawing
        mPath?.reset()
        // Move the starting point of the path to the touch coordinates
        mPath?.moveTo(x, y)
        // Update the current position to the touch coordinates
        curX = x
        // The stroke in progress is reset here, so only one stroke at a time lives in mPath.
        // Finished strokes exist only in mBitmap.
        curY = y
        // Set the dragging flag to false
        isDragged = false
    }

    /**
     * Handles the `ACTION_MOVE` event of a touch interaction. This method is called when the user moves
     * their finger across the screen while maintaining contact.
     *
     * ### Example:
     * This method is invoked as the user drags their finger on the screen to draw or interact with the view.
     *
     * ### Parameters:
     * - **x (Float):** The x-coordinate of the touch position on the screen.
     * - **y (Float):** The y-coordinate of the touch position on the screen.
     *
     * ### Behavior:
     * - The method calculates how far the touch point has moved since the last position (`curX`, `curY`).
     * - If the movement along either axis (`dx` or `dy`) reaches the `TOUCH_TOLERANCE` (4), the method performs
     *   further actions:
     *   - A quadratic Bezier curve is added to the path. The control point is the previous touch
     *     position (`curX`, `curY`), and the end point is the midpoint between the previous and the new
     *     touch location.
     *   - The current touch position (`curX`, `curY`) is updated to the new position.
     *   - `isDragged` is set to `true`, indicating that the user is now dragging their finger.
     *
     * ### Notes:
     * - This method uses a quadratic Bezier curve (`quadTo()`) to smooth out the drawing.
     * - The `TOUCH_TOLERANCE` value ensures that small movements don't result in unnecessary updates
     *   to the drawing path.
     * - The `curX` and `curY` properties keep track of the most recent touch position for use in drawing.
     */
    private fun touchMove(x: Float, y: Float) {
        // The distances are measured from the last accepted point, not from the last event. Moves
        // smaller than the tolerance add up until one axis reaches 4. From (10,10), (13,13) is
        // skipped, but a later (14,12) is accepted.
        val dx = Math.abs(x - curX)
        val dy = Math.abs(y - curY)

        // If the movement reaches the touch tolerance, add a quadratic Bezier curve
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The control point is the last accepted position and the end point is the midpoint
            // toward the new one. From curX 10 to x 18 the curve ends at x 14. The path therefore
            // lags half a step behind curX until touchUp draws the final line.
            mPath?.quadTo(
                curX,
                curY,
                (x + curX) / 2,
                (y + curY) / 2,
            )
            // Update the current position
            curX = x
            // curX and curY only advance when a segment is added, so they always match the control
            // point of the next curve.
            curY = y
            // Set dragging to true, indicating that the user is actively drawing
            isDragged = true
        }
    }

    /**
     * Handles the `ACTION_UP` event of a touch interaction. This method is called when the user lifts
     * their finger from the screen, marking the end of a drawing action.
     *
     * ### Example:
     * This method is invoked when the user finishes drawing or interacting with the screen after dragging
     * their finger.
     *
     * ### Behavior:
     * - If the user has been dragging their finger (indicated by the `isDragged` flag), the method completes
     *   the current path by drawing a line to the final position (`curX`, `curY`) using `lineTo()`.
     * - If the user did not drag (i.e., `isDragged` is false), the path is completed by drawing a small line
     *   slightly offset from the touch point (`curX + 2`, `curY + 2`) to create a dot or tiny line for a
     *   single touch gesture.
     * - The `mCanvas.drawPath()` method is called to render the final path on the canvas, making the drawing
     *   visible.
     * - Finally, the `mPath.reset()` method is called to clear the path, preparing it for the next drawing action.
     *
     * ### Notes:
     * - `lineTo()` is used to draw a straight line from the last touch position to the final coordinates.
     * - The small offset (`+2`) in the x and y coordinates simulates a minimal movement in case the user
     *   performed a single touch without dragging.
     */
    private fun touchUp() {
        // A tap leaves a path holding only moveTo, which draws nothing with a stroke paint. The
        // short diagonal of 2 pixels on each axis gives the 7-pixel stroke a visible dot.
        if (isDragged) {
            // If dragged, draw a line to the final touch position
            mPath?.lineTo(curX, curY)
        } else {
            // If not dragged, draw a small line to represent a tap
            mPath?.lineTo(curX + 2, curY + 2)
        }
        // Draw the path onto the canvas
        mCanvas?.drawPath(mPath!!, mPaint!!)
        // Reset the path to start fresh for the next drawing action
        mPath?.reset()
    }

    companion object {
        /**
         * This is in pixels, compared per axis and inclusively against the absolute move since the
         * last accepted point.
         */
        private const val TOUCH_TOLERANCE = 4
        /**
         * This is in pixels, and applies to both the live path and the strokes committed to the
         * bitmap.
         */
        private const val STROKE_WIDTH = 7f
    }
}
