/*
 * A React text view that can shrink its font to fit its measured box, and that draws extra layers:
 * a shadow pass, a per-line gradient fill, an outline stroke and a blurred inner stroke. Text size
 * setters record a maximum pixel size, and adjustTextSize then binary-searches integer pixel sizes
 * between mMinTextScale of that maximum and the maximum itself. At each candidate size mSizeTester
 * lays the text out, and the winning size is cached by the text's hash. Style setters only store
 * values and raise mPaintIsInvalid; onLayout rebuilds the shadow and stroke paints, and onDraw
 * layers the passes and restores the view's shared paint afterwards.
 */
package com.lanravo.react;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.ArrayRes;
import android.support.annotation.ColorRes;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.MetricAffectingSpan;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.facebook.react.views.text.CustomStyleSpan;
import com.facebook.react.views.text.ReactFontManager;
import com.facebook.react.views.text.ReactTextView;
import com.lanravo.util.FontManager;
import com.lanravo.util.GradientTextPaint;

import java.lang.reflect.Method;

public class LabelView extends ReactTextView {

	private ColorStateList restoreColors;
	/**
	 * Copy of the view's paint taken at the start of onDraw and written back after the shadow pass
	 * and at the end of drawing.
	 */
	private final TextPaint restorePaint = new TextPaint();
	private int restoreColor;
	/**
	 * A line limit of -1 makes the tester skip its line-count check.
	 */
	private static final int NO_LINE_LIMIT = -1;
	private Paint mStrokeTextPaint;
	private boolean mAdjustFontSizeToFit;
	/**
	 * Cleared in onLayout once the shadow and stroke paints have been rebuilt from the current
	 * paint.
	 */
	private boolean mPaintIsInvalid;
	/**
	 * Applied to mPaint before a fresh search, so that measuring reflects the span's metrics.
	 */
	private MetricAffectingSpan mMetricAffectingSpan;
	/**
	 * Stays false until initialize has built the fields, so adjustTextSize does nothing when
	 * setters run before that point.
	 */
	private boolean mInitiallized;
	/**
	 * Fitted size keyed by the hash of the text.
	 * Cleared on resize and on a new base text size.
	 */
	private SparseIntArray mTextCachedSizes;
	private SpannableStringBuilder mSpannableStringBuilder;
	private Paint mShadowPaint;
	private boolean mIsDrawing;

	/**
	 * Left and top stay 0; adjustTextSize sets right and bottom to the content width and height.
	 */
	private RectF mAvailableSpaceRect;
	private float mMaxTextSize;
	private float mMinTextSize = 0f;
	private float mSpacingMult = 1.0f;
	private float mSpacingAdd = 0.0f;
	/**
	 * Lower bound of the search as a fraction of the maximum size: at 40px and .40 the search
	 * starts at 16px.
	 */
	private float mMinTextScale = .40f;
	private boolean mEnableSizeCache = true;
	private int mStrokeColor;
	private BlurMaskFilter mBlurMaskFilter;
	/**
	 * Scratch paint for measuring, kept apart from the view's own paint so that trying candidate
	 * sizes never changes the text on screen.
	 */
	private TextPaint mPaint;
	private float mStrokeWidth;
	private float mInnerShadowBlur;
	private PointF mInnerShadowOffset = new PointF(0, 0);
	private int mInnerShadowColor;
	private int[] mGradientColors;
	private float mGradientAngle = 90F;
	private GradientTextPaint mGradientPaint;
	/**
	 * Mirrors the line limit because getMaxLines is overridden to return it; the tester reads it
	 * through that method.
	 */
	private int mMaxLines;
	private FontManager mFontManager;
	/**
	 * Filled from the first CustomStyleSpan the first time it is found, then kept for all later
	 * calls.
	 */
	private Typeface mTypeface;
	private boolean mHasShadow;
	private RectF mTextRect;
	/**
	 * Content width, used as the wrap width of the tester's StaticLayout.
	 */
	private int mWidthLimit;

	public LabelView(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		mTextRect = new RectF();
		mStrokeTextPaint = new TextPaint();
		// The measuring paint and the maximum size both start from the superclass's current paint
		// and text size.
		mPaint = new TextPaint(getPaint());
		mMaxTextSize = getTextSize();
		mAvailableSpaceRect = new RectF();
		mTextCachedSizes = new SparseIntArray();
		mAdjustFontSizeToFit = true;

		// A limit already stored before this point keeps its value; 0 means none was set, and it
		// becomes NO_LINE_LIMIT because a limit of 0 would make every multi-line test fail.
		if (mMaxLines == 0) {
			mMaxLines = NO_LINE_LIMIT;
		}
		mInitiallized = true;
	}

	public void setAdjustsFontSizeToFit(boolean flag) {
		mAdjustFontSizeToFit = flag;
		reAdjust();
	}

	public void setGradientColors(int[] colors) {
		mGradientColors = colors;
		mGradientPaint = new GradientTextPaint(colors, mGradientAngle);
		mPaintIsInvalid = true;
		setupGradientPaint();
	}

	/**
	 * Does nothing until the view has a height, so onSizeChanged calls it again once a size is
	 * known. For a height of 100 the third argument is 20.
	 */
	private void setupGradientPaint() {
		int h = getHeight();
		if (h != 0 && mGradientPaint != null) {
			// Copies size and typeface from the view's paint before the gradient is set up.
			mGradientPaint.set(getPaint());
			mGradientPaint.setup(h, getWidth(), h * .2F);
		}
	}

	public void setGradientAngle(float angle) {
		mGradientAngle = angle;
		// Rebuilds only when colors were given through setGradientColors, since that is the only
		// method that stores mGradientColors.
		if (mGradientColors != null) {
			mGradientPaint = new GradientTextPaint(mGradientColors, mGradientAngle);
			mPaintIsInvalid = true;
			setupGradientPaint();
		}
	}

	/**
	 * Takes a color resource id, which setStroke resolves; setStrokeColorToColor takes a color
	 * value directly.
	 */
	public void setStrokeColor(@ColorRes int color) {
		setStroke(color, mStrokeWidth);
	}

	public void setStrokeColorToColor(int color) {
		mStrokeColor = color;
		mPaintIsInvalid = (mStrokeWidth > 0) ? true : false;
	}

	public void setStroke(@ColorRes int color, float strokeWidth) {
		mStrokeColor = getContext().getResources().getColor(color);
		mStrokeWidth = strokeWidth;
		mPaintIsInvalid = (mStrokeWidth > 0) ? true : false;
	}

	public void setStrokeWidth(float strokeWidth) {
		mStrokeWidth = strokeWidth;
		mPaintIsInvalid = (mStrokeWidth > 0) ? true : false;
	}

	public void setGradient(@ArrayRes int arrayId, float gradientAngle) {
		int[] gradient = null;
		// An id of 0 or less leaves gradient null, which removes any current gradient.
		if (arrayId > 0) {
			TypedArray ta = getContext().getResources().obtainTypedArray(arrayId);
			gradient = new int[ta.length()];
			for (int i = 0; i < gradient.length; i++) {
				// An entry that holds no color reads as 0.
				gradient[i] = ta.getColor(i, 0);
			}
			ta.recycle();
		}
		if (gradient != null) {
			mGradientPaint = new GradientTextPaint(gradient, mGradientAngle);
			mPaintIsInvalid = true;
			setupGradientPaint();
		} else {
			mGradientPaint = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		this.setEllipsize(TextUtils.TruncateAt.END);
		// The paints are rebuilt only when the bounds change or a style setter has marked them
		// stale.
		if (changed || mPaintIsInvalid) {
			if (mHasShadow) {
				mShadowPaint.set(getPaint());
				mShadowPaint.setShadowLayer(this.getShadowRadius(), this.getShadowDx(), this.getShadowDy(), this.getShadowColor());
			}
			if (mStrokeWidth > 0) {
				// Copying the view's paint first makes the outline use the same size and font as
				// the fill.
				mStrokeTextPaint.set(getPaint());
				mStrokeTextPaint.setStyle(Paint.Style.STROKE);
				mStrokeTextPaint.setColor(mStrokeColor);
				mStrokeTextPaint.setStrokeWidth(mStrokeWidth);
			}
			mPaintIsInvalid = false;
		}
	}

	private void reAdjust() {
		adjustTextSize(getText().toString());
	}

	private void adjustTextSize(String text) {
		if (!mInitiallized) {
			return;
		}
		if (!mAdjustFontSizeToFit) {
			return;
		}
		int startSize = (int) (mMaxTextSize * mMinTextScale);

		// Compound padding is subtracted so that only the text area is tested.
		int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
		mWidthLimit = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		mAvailableSpaceRect.right = mWidthLimit;
		mAvailableSpaceRect.bottom = heightLimit;
		// Calls the superclass directly so that this class's setTextSize, which would overwrite
		// mMaxTextSize and clear the cache, is not re-entered.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, efficientTextSizeSearch(startSize, (int) mMaxTextSize, mSizeTester, mAvailableSpaceRect));
	}

	private int efficientTextSizeSearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {
		if (!mEnableSizeCache) {
			return binarySearch(start, end, sizeTester, availableSpace);
		}
		// An empty space means the view is not measured yet, so the maximum is used and nothing is
		// cached.
		if (availableSpace.isEmpty()) {
			return end;
		}
		String text = getText().toString();
		// Texts with equal hashes share one cached size.
		int key = text == null ? 0 : text.hashCode();
		int size = mTextCachedSizes.get(key);

		// SparseIntArray returns 0 for a missing key, so 0 is read as "not cached".
		if (size != 0) {
			return size;
		}
		if (mMetricAffectingSpan != null) {
			mMetricAffectingSpan.updateMeasureState(mPaint);
		}
		size = binarySearch(start, end, sizeTester, availableSpace);
		// The size is cached before setSpannableTextSize runs, so the setText that call triggers
		// hits the cache and does not search again.
		mTextCachedSizes.put(key, size);
		// Only a shrunk size rewrites the size span and moves the view vertically.
		if (size != end) {
			setSpannableTextSize(size);
			shiftView(end, size);
		}
		return size;
	}

	private static int binarySearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {
		if (availableSpace.isEmpty()) {
			return end;
		}
		int lastBest = start;
		int lo = start + 1;
		int hi = end;

		// The tester returns -1 when the text fits and 1 when it does not. If the maximum fits it
		// wins at once, and if even the minimum is too big the minimum is used anyway.
		boolean atFront = ((sizeTester.onTestSize(end, availableSpace)) <= 0);
		if (atFront) {
			return end;
		}
		boolean atEnd = (sizeTester.onTestSize(start, availableSpace) >= 0);
		if (atEnd) {
			return start;
		}
		// largest size that still fits, searched in (start, end)
		while (lo < hi) {
			// Unsigned shift halves the sum without going negative on overflow. Example with start
			// 16, end 40 and 32 as the largest fitting size: the mids 28, 34, 31, 33 and 32 are
			// tested, and the search returns 32.
			int mid = (lo + hi) >>> 1;
			if (sizeTester.onTestSize(mid, availableSpace) <= 0) {
				lo = mid + 1;
				lastBest = mid;
			} else {
				hi = mid;
			}
		}
		return lastBest;
	}

	/**
	 * Measures the glyph bounds at both sizes with the scratch paint and moves the view by the
	 * change in their top edge. For example, a top of -30 at 40px and -24 at 32px moves the view
	 * down 6px.
	 */
	private void shiftView(int currentSize, int size) {
		if (currentSize == size) {
			return;
		}

		Rect currentBounds = new Rect();
		Rect newBounds = new Rect();
		String text = getText().toString();

		mPaint.setTextSize(currentSize);
		mPaint.getTextBounds(text, 0, text.length(), currentBounds);

		mPaint.setTextSize(size);
		mPaint.getTextBounds(text, 0, text.length(), newBounds);

		int yOffset = newBounds.top - currentBounds.top;

		offsetTopAndBottom(yOffset);
	}

	private void setSpannableTextSize(int size) {
		if (mSpannableStringBuilder != null) {
			AbsoluteSizeSpan[] spans = mSpannableStringBuilder.getSpans(0, mSpannableStringBuilder.length(), AbsoluteSizeSpan.class);
			// Only the first AbsoluteSizeSpan is replaced, and only when its size differs; the new
			// span is in pixels and covers the whole text.
			if (spans.length > 0 && spans[0].getSize() != size) {
				mSpannableStringBuilder.removeSpan(spans[0]);
				AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(size, false);
				mSpannableStringBuilder.setSpan(sizeSpan, 0, mSpannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				setText(mSpannableStringBuilder, BufferType.SPANNABLE);
			}
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// Null text skips fitting.
		if (text != null) {
			adjustTextSize(text.toString());
		}
	}

	public void setSpannableStringBuilder(SpannableStringBuilder spannableBuilder) {
		mSpannableStringBuilder = spannableBuilder;
		// Keeps only the first metric-affecting span; a builder without one leaves the earlier
		// span in place.
		MetricAffectingSpan[] spans = mSpannableStringBuilder.getSpans(0, mSpannableStringBuilder.length(), MetricAffectingSpan.class);
		if (spans.length > 0) {
			mMetricAffectingSpan = spans[0];
		}
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		// Treats the size as sp, and clears the cache because fitted sizes depend on the maximum.
		mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
		mTextCachedSizes.clear();
		adjustTextSize(getText().toString());
	}

	/**
	 * Each line-limit setter mirrors the limit into mMaxLines and fits again.
	 */
	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		mMaxLines = maxlines;
		reAdjust();
	}

	@Override
	public void setSingleLine() {
		super.setSingleLine();
		mMaxLines = 1;
		reAdjust();
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		if (singleLine) {
			mMaxLines = 1;
		} else {
			// Leaving single-line mode removes the limit entirely.
			mMaxLines = NO_LINE_LIMIT;
		}
		reAdjust();
	}

	@Override
	public void setLines(int lines) {
		super.setLines(lines);
		mMaxLines = lines;
		reAdjust();
	}

	@Override
	public void setTextSize(int unit, float size) {
		Context c = getContext();
		Resources r;

		// Falls back to system resources when there is no context.
		if (c == null) {
			r = Resources.getSystem();
		} else {
			r = c.getResources();
		}
		// Records the maximum in pixels; with fitting on, the size actually shown is set by
		// adjustTextSize. Example: 20sp at density 2 gives 40px.
		mMaxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
		mTextCachedSizes.clear();
		adjustTextSize(getText().toString());
		// With fitting on, adjustTextSize has already applied the fitted size; with it off, the
		// requested size is applied as given.
		if (!mAdjustFontSizeToFit) {
			super.setTextSize(unit, size);
		}
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		// Stored so the tester's StaticLayout measures height with the same spacing as the view.
		mSpacingMult = mult;
		mSpacingAdd = add;
	}

	public void setMinTextSize(float minTextSize) {
		mMinTextSize = minTextSize;
		reAdjust();
	}

	public void setMinTextScale(float minScale) {
		mMinTextScale = minScale;
		reAdjust();
	}

	public void setInnerShadowBlur(float innerShadowBlur) {
		mInnerShadowBlur = innerShadowBlur;
		// An INNER blur with this radius is used by the inner-shadow pass in onDraw.
		mBlurMaskFilter = new BlurMaskFilter(mInnerShadowBlur, BlurMaskFilter.Blur.INNER);
		mPaintIsInvalid = true;
	}

	public void setInnerShadowColor(int innerShadowColor) {
		mInnerShadowColor = innerShadowColor;
		mPaintIsInvalid = true;
	}

	public void setInnerShadowOffset(PointF innerShadowOffset) {
		mInnerShadowOffset = innerShadowOffset;
		mPaintIsInvalid = true;
	}

	@Override
	public int getMaxLines() {
		return mMaxLines;
	}

	/**
	 * Returns -1 when text at the suggested pixel size fits availableSpace, and 1 when it does
	 * not.
	 */
	private interface SizeTester {
		public int onTestSize(int suggestedSize, RectF availableSpace);
	}

	private final SizeTester mSizeTester = new SizeTester() {

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public int onTestSize(int suggestedSize, RectF availableSpace) {
			mPaint.setTextSize(suggestedSize);
			final String text = getText().toString();
			boolean singleline = getMaxLines() == 1;
			if (singleline) {
				// A single line is judged only by its measured width against the available width.
				mTextRect.bottom = mPaint.getFontSpacing();
				mTextRect.right = mPaint.measureText(text) + mTextRect.left;
			} else {
				StaticLayout layout = new StaticLayout(text, mPaint, mWidthLimit, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
				// More lines than the limit counts as too big, whatever the height.
				if (getMaxLines() != NO_LINE_LIMIT && layout.getLineCount() > getMaxLines()) {
					return 1;
				}
				int w = -1;
				// A multi-line layout must fit both its total height and its widest line inside
				// the space, which begins at the origin, so the rect is moved there first.
				mTextRect.bottom = layout.getHeight();
				for (int i = 0; i < layout.getLineCount(); ++i) {
					if (w < layout.getLineWidth(i)) {
						w = (int) layout.getLineWidth(i);
					}
				}
				mTextRect.right = w;
				mTextRect.offsetTo(0, 0);
				if (availableSpace.contains(mTextRect)) {
					return -1;
				}
				return 1;
			}
			if (mTextRect.width() <= availableSpace.width()) {
				return -1;
			}
			return 1;
		}
	};

	public void setTextShadowColor(int shadowColor) {
		// A non-null shadow paint turns on the extra shadow pass in onDraw.
		mShadowPaint = new Paint();
		mShadowPaint.setColor(shadowColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = this.getLayout();
		// Before the first measure there is no layout yet, so the private TextView method
		// assumeLayout is called by reflection to build one. If that fails, the view draws
		// normally and the passes that need a layout are skipped.
		if (layout == null) {
			try {
				Method assumeLayout = Class.forName("android.widget.TextView").getDeclaredMethod("assumeLayout");
				assumeLayout.setAccessible(true);
				assumeLayout.invoke(this);
			} catch (Exception e) {
				super.onDraw(canvas);
				e.printStackTrace();
			}
			layout = this.getLayout();
		}
		mIsDrawing = true;
		restoreColors = getTextColors();
		restoreColor = getCurrentTextColor();
		// The shared paint is saved here and restored after the shadow pass and at the end,
		// because the shadow pass overwrites it.
		restorePaint.set(getPaint());

		// The shadow pass draws the whole text with the shadow paint swapped in, then puts the
		// saved paint back.
		if (mShadowPaint != null) {
			getPaint().set(mShadowPaint);
			super.onDraw(canvas);
			getPaint().set(restorePaint);
		}
		// The gradient draws each layout line at its own baseline.
		if (mGradientPaint != null && layout != null) {
			mGradientPaint.setTypeface(this.getTypeface());
			String gradientText = this.getText().toString();
			for (int i = 0; i < layout.getLineCount(); i++) {
				float left = layout.getLineLeft(i);
				canvas.drawText(gradientText, layout.getLineStart(i), layout.getLineEnd(i), left, layout.getLineBaseline(i), mGradientPaint);
			}
		} else {
			// Without a gradient, or without a layout, the fill is drawn the normal way.
			super.onDraw(canvas);
		}

		// The outline is one drawText of the whole text at the left padding, on the first line's
		// baseline.
		if (mStrokeWidth > 0) {
			mStrokeTextPaint.set(getPaint());
			mStrokeTextPaint.setStyle(Paint.Style.STROKE);
			mStrokeTextPaint.setStrokeWidth(mStrokeWidth);
			mStrokeTextPaint.setColor(mStrokeColor);
			mStrokeTextPaint.setTypeface(this.getTypeface());
			// Clears any mask filter copied from the view's paint, so the outline is not blurred.
			mStrokeTextPaint.setMaskFilter(null);
			if (layout != null)
				canvas.drawText(getText().toString(), getPaddingLeft(), layout.getLineBaseline(0), mStrokeTextPaint);
		}
		// The inner shadow is a blurred stroke whose width is the square root of the product of
		// the offsets: an offset of (4, 1) gives a width of 2.
		if (mInnerShadowBlur > 0) {
			// set(getPaint()) comes before setMaskFilter, so the blur mask filter is kept.
			mStrokeTextPaint.set(getPaint());
			mStrokeTextPaint.setMaskFilter(mBlurMaskFilter);
			mStrokeTextPaint.setStyle(Paint.Style.STROKE);
			mStrokeTextPaint.setColor(mInnerShadowColor);
			mStrokeTextPaint.setTypeface(this.getTypeface());
			mStrokeTextPaint.setStrokeWidth((float) Math.sqrt(mInnerShadowOffset.x * mInnerShadowOffset.y));
			if (layout != null)
				canvas.drawText(getText().toString(), getPaddingLeft(), layout.getLineBaseline(0), mStrokeTextPaint);
		}

		getPaint().set(restorePaint);
		mIsDrawing = false;
	}

	private void restoreTextColor() {
		if (restoreColors != null) {
			setTextColor(restoreColors);
		} else {
			setTextColor((restoreColor > 0) ? restoreColor : mStrokeColor);
		}
	}

	@Override
	public Typeface getTypeface() {
		// Returns null until the text carries a CustomStyleSpan; once a face is found, later text
		// changes do not replace it.
		if (mTypeface == null) {
			SpannableString sp = new SpannableString(getText());
			try {
				CustomStyleSpan[] cs = sp.getSpans(0, getText().length(), (Class<CustomStyleSpan>) Class.forName("com.facebook.react.views.text.CustomStyleSpan"));
				if (cs.length > 0) {
					CustomStyleSpan span = cs[0];
					String fontFamily = span.getFontFamily();
					int style = span.getStyle();
					mTypeface = ReactFontManager.getInstance().getTypeface(fontFamily, style, getContext().getAssets());
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return mTypeface;

	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Refits on every text change, which uses the cache when this text was fitted before.
		reAdjust();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Cached sizes depend on the box, so they are dropped on any size callback. The refit and
		// the gradient setup run only when a dimension actually changed.
		mTextCachedSizes.clear();
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			reAdjust();
			setupGradientPaint();
		}

	}

}
