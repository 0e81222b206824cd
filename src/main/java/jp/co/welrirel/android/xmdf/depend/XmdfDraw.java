/*
 * Draws book pages onto Android bitmaps. Every draw call takes page coordinates and maps them
 * through mScaleSize and the X/Y offsets before it touches a canvas. Two offscreen RGB_565 bitmaps
 * hold the shared state: the forward bitmap holds the current page, and the scroll bitmap holds a
 * longer strip that also covers the neighbouring content. When a page draw finishes, completed()
 * hands the forward bitmap to the pager, with a one-shot transition if setAnimation was called
 * before. Scroll strips are built on the handler in posted steps: updateScroll sizes the strip,
 * one runnable allocates it, and another fills it band by band. Font metrics are cached by name
 * and size, so consecutive characters in the same font skip the lookup.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.ImageUpdateListener;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.app.view.XmdfPager;

/**
 * Acts as the listener for page updates and for pager scrolls; the constructor registers it with
 * the pager.
 */
public class XmdfDraw implements ImageUpdateListener, ScrollLayout.OnScrollLayoutListener {
	private static final int DEFAULT_FORWARD_BITMAP_WIDTH = 128;
	private static final int DEFAULT_FOWARD_BITMAP_HEIGHT = 128;

	/**
	 * Dot amounts given to updateScroll. Their sum lengthens the scroll strip along the scroll
	 * axis, and they also fix the strip's start and back positions.
	 */
	private int mNextDots;
	private int mPrevDots;
	/**
	 * Target size of the scroll bitmap. It is computed in updateScroll and read later by the
	 * posted runnables.
	 */
	private int mScrollHeight;
	private int mScrollWidth;
	private Context mContext = null;
	private BookView mBookView = null;
	private XmdfPager mPagerLayout = null;
	/**
	 * Pager-sized page surface. On a resize the canvas object is kept and rebound to a new bitmap.
	 */
	private Canvas mForwardCanvas = null;
	private Bitmap mForwardBitmap = null;
	private Canvas mScrollCanvas = null;
	private Bitmap mScrollBitmap = null;
	/**
	 * Temporary bitmap for image and glyph draws, recycled straight after drawing. getBgColor also
	 * points it at the forward or scroll bitmap.
	 */
	private Bitmap mDrawImageBitmap = null;
	private ShortBuffer shortBuffer = null;
	private IntBuffer intBuffer = null;

	/**
	 * Shared paint for characters. Its typeface, size and colour persist between calls, so
	 * mPrevFontName, mPrevFontSize and mColorChar must always match what is set on it.
	 */
	private final Paint mPaintChar = new Paint();
	private final Rect mRectChar = new Rect();

	private final XmdfFontInfo mXmdfFontInfo = XmdfFontInfo.getInstace();
	/**
	 * Key of the font settings now applied to mPaintChar. The size of -1 forces a font setup on
	 * the first character.
	 */
	private String mPrevFontName = "";
	private int mPrevFontSize = -1;
	/**
	 * Baseline magnitude, used as the y of drawText. mIntBaseLine is its rounded form, used in
	 * integer bounds arithmetic.
	 */
	private float mBaseLine = 0;
	private int mIntBaseLine = 0;
	/**
	 * Horizontal shifts for 90-degree rotated half-width and box-drawing characters, measured once
	 * per font from reference glyphs.
	 */
	private int mRotateShiftHalfCodeBase = 0;
	private int mRotateShiftBoxCodeBase = 0;
	/**
	 * Last colour set on mPaintChar, kept so that setColor is skipped when the colour is
	 * unchanged.
	 */
	private int mColorChar = 0;
	private int mReviseFontSize = 0;
	private boolean mBoldFlag;
	private Typeface mTypeface = null;
	private final Rect mTextBounds = new Rect();
	private final Rect mFontRect = new Rect();
	/**
	 * One-element buffer holding the character being drawn. drawText, getTextBounds and the
	 * classification helpers all read it.
	 */
	private final char[] mChar = new char[1];

	/**
	 * Paint shared by background and fill draws. drawLineXY2 replaces it with a fresh Paint on
	 * every call.
	 */
	private Paint mPaintOther = new Paint();
	private final Rect mRect = new Rect();

	/**
	 * Pixel buffer reused by BitBlt2 across calls.
	 */
	private int mBltColor[] = null;
	private Handler mHandler = null;
	/**
	 * Transition to apply at the next completed().
	 */
	private byte mAnimation = ScrollLayout.ANIMATION_NON;
	private XmdfUIBase.OnXmdfExceptionListener mXmdfExceptionListener = null;
	private boolean mIsHorizontal = false;
	/**
	 * mDrawCounter is the 1-based step of mDrawScrollRunnable; the value 3 ends the fill.
	 * mCurrentDots is the content position handed to drawCacheOutput for the band being drawn.
	 */
	private int mDrawCounter = 0;
	private int mCurrentDots = 0;
	/**
	 * Previous scroll bitmap, kept until the new strip is fully drawn and then recycled.
	 */
	private Bitmap mRecycleBitMap = null;
	/**
	 * Set when updateScroll had non-zero dots but the pager had no size yet, so the no-argument
	 * updateScroll knows to retry.
	 */
	private boolean mRequestUpdateScroll = false;
	/**
	 * Snapshot of the previous page, taken by setAnimation and passed to the pager as the start of
	 * the transition.
	 */
	private Bitmap mLastForwardBitmap = null;
	/**
	 * Each coordinate maps as (int)(v * scale) + offset. For example, with scale 1.5 and offset
	 * -20, x = 100 becomes 150 - 20 = 130.
	 */
	private float mScaleSize = 1;
	private float mOffsetX = 0;
	private float mOffsetY = 0;

	/**
	 * Widths in unscaled pixels; drawBorder multiplies both by the scale.
	 */
	private static final int BORDER_WIDTH = 2;
	private static final int SHADOW_WIDTH = 5;


	/**
	 * Character ranges and single codes that the classification helpers use to pick a rotation
	 * shift.
	 */
	private static final char ASCII_START_CODE = 0x0021;
	private static final char ASCII_END_CODE = 0x007E;
	private static final char HALF_KANA_START_CODE = 0xFF61;
	private static final char HALF_KANA_END_CODE = 0xFF9F;
	private static final char BOX_DRAWING_START_CODE = 0x2500;
	private static final char BOX_DRAWING_END_CODE = 0x254B;
	private static final char LEFT_CORNER_BRACKET_CODE = 0x300C;
	private static final char RIGHT_CORNER_BRACKET_CODE = 0x300D;
	private static final char LEFT_WHITE_CORNER_BRACKET_CODE = 0x300E;
	private static final char RIGHT_WHITE_CORNER_BRACKET_CODE = 0x300F;
	private static final char UNDER_LINE_CODE = 0XFF3F;
	private static final char OVER_LINE_CODE = 0XFFE3;
	private static final char HALF_YEN_CODE = 0x00A5;
	/**
	 * Reference glyphs whose measured bounds set the rotation shifts for the half-width and
	 * box-drawing classes.
	 */
	private static final char ROTATE_BASE_HALF_CAHR = 'M';
	private static final char ROTATE_BASE_BOX_CAHR = 0x253C;

	/**
	 * Values for dispOperation. BV_VFC_SHIFT is tested as a bit, and all four case values contain
	 * that bit, so any of them takes the shift path. Another value that has the bit moves x to
	 * clipSX but falls to the default case, which adds no further shift.
	 */
	private static final int BV_VFC_SHIFT = 0x10;
	private static final int BV_VFC_SHIFT1 = 0x10;
	private static final int BV_VFC_SHIFT2 = 0x30;
	private static final int BV_VFC_SHIFT3 = 0x50;
	private static final int BV_VFC_SHIFT4_R180 = 0x94;

	/**
	 * The pager must be non-null, because the constructor registers this object as its scroll
	 * listener at once.
	 */
	public XmdfDraw(Context context, BookView bookView, XmdfPager pagerLayout, Handler handler,
			XmdfUIBase.OnXmdfExceptionListener xmdfExceptionListener) {
		mContext = context;
		mBookView = bookView;
		mPagerLayout = pagerLayout;
		mHandler = handler;
		mXmdfExceptionListener = xmdfExceptionListener;
		mPagerLayout.setOnScrollLayoutListener(this);
		XmdfLayout.init();
	}

	/**
	 * Steps run in this order: scale, background, font and colour setup, clip, shift, transform,
	 * draw. Sizes are scaled before the font check, so a change of scale also forces a new font
	 * setup.
	 */
	public void drawCharXY2(int x, int y, int textWidth, int textSize, int clipSX, int clipSY,
			int clipEX, int clipEY, char text, int textColor, int bgColor, int rotate,
			int dispOperation, boolean boldFlg, boolean transFlg, boolean syncFlg, boolean clipFlg,
			String fontName, Canvas canvas) {

		textSize = (int) (textSize * mScaleSize);
		textWidth = (int) (textWidth * mScaleSize);

		x = calculateScaledX(x);
		y = calculateScaledY(y);

		clipSX = calculateScaledX(clipSX);
		clipEX = calculateScaledX(clipEX);

		clipSY = calculateScaledY(clipSY);
		clipEY = calculateScaledY(clipEY);

		// The background uses its own save/restore, so its clip and rotation do not carry over to
		// the glyph.
		if (!transFlg) {
			drawBGColorCharXY2(textWidth, textSize, x, y, bgColor, rotate, clipSX, clipSY, clipEX,
					clipEY, canvas);
		}

		// This save pairs with the restore at the end and undoes the clip and transform set below.
		canvas.save();
		mChar[0] = text;

		// A null fontName always triggers the setup, because it can never equal the stored name.
		if (mPrevFontSize != textSize || fontName == null || !fontName.equals(mPrevFontName)) {
			settingCurrentFontSize(fontName, textSize);
		}
		if (mColorChar != textColor) {
			mPaintChar.setColor(textColor);
			mColorChar = textColor;
		}

		// Clipping is needed when clipFlg is set or when the clip box differs from the glyph cell.
		// For 90 and 270 degrees the cell is compared with width and height swapped. For example,
		// a 24x24 cell with a 24x24 clip at 0 degrees is not clipped.
		boolean flg = IsNecessaryCharClipping(clipEX - clipSX, clipEY - clipSY, textWidth, textSize,
				rotate, clipFlg);
		if (flg) {
			ExecuteClipping(canvas, clipSX, clipSY, clipEX, clipEY);
		}

		// Shifted operations measure from the clip's left edge, and getShiftXY then adds its
		// offset to that edge.
		if ((dispOperation & BV_VFC_SHIFT) != 0) {
			x = clipSX;
		}
		if ((dispOperation & BV_VFC_SHIFT) != 0 || rotate == 90) {
			int[] shiftXY = getShiftXY(textWidth, textSize, clipSX, clipEX, rotate, dispOperation,
					syncFlg);
			x += shiftXY[0];
			y += shiftXY[1];
		}

		// setMatrix replaces the canvas matrix instead of concatenating with it. The glyph is
		// rotated about the origin, mirrored horizontally, then moved to x,y. The other path
		// rotates about the centre of the fontSize square held in mRectChar.
		if (syncFlg) {
			Matrix _matrix = new Matrix();
			_matrix.postRotate(rotate);
			_matrix.postScale(-1.0f, 1.0f);
			_matrix.postTranslate(x, y);
			canvas.setMatrix(_matrix);
		} else {
			canvas.translate(x, y);
			if (rotate != 0) {
				canvas.rotate(rotate, mRectChar.exactCenterX(), mRectChar.exactCenterY());
			}
		}

		// The bold pass is drawn in addition to the normal draw below, and the flag is cleared so
		// that later characters are not bold.
		if (boldFlg) {
			mPaintChar.setFakeBoldText(true);
			canvas.drawText(mChar, 0, 1, 0, mBaseLine, mPaintChar);
			mPaintChar.setFakeBoldText(false);
		}

		canvas.drawText(mChar, 0, 1, 0, mBaseLine, mPaintChar);

		canvas.restore();
	}

	// Returns the {x, y} offset for shifted display operations or for 90-degree rotated characters.
	private int[] getShiftXY(int _textWidth, int _textSize, int clipSX, int clipEX, int rotate,
			int dispOperation, boolean syncFlg) {
		// In shift mode the text bounds become distances from the top of a cell of height
		// _textSize, because set() puts _textSize into mFontRect.top. For example, with size 24,
		// baseline 21 and bounds top -17, bottom 2, the result is top = |24-21+17| = 20 and bottom
		// = |24-21-2| = 1.
		int _shiftX = 0, _shiftY = 0;
		int[] shiftXY = new int[2];

		if ((dispOperation & BV_VFC_SHIFT) != 0) {
			mPaintChar.getTextBounds(mChar, 0, 1, mTextBounds);
			mFontRect.set(0, _textSize, clipEX - clipSX, 0);
			mTextBounds.top = Math.abs(mFontRect.top - mIntBaseLine - mTextBounds.top);
			mTextBounds.bottom = Math.abs(mFontRect.top - mIntBaseLine - mTextBounds.bottom);

			// The cases differ in which margins they combine and in the divisor: a quarter (>>2),
			// an eighth (>>3) or a half (/2). BV_VFC_SHIFT4_R180 negates both terms of the
			// BV_VFC_SHIFT3 formula.
			switch (dispOperation) {
			case BV_VFC_SHIFT1:
				_shiftX += (mFontRect.right - mTextBounds.right)
						- ((mFontRect.right - mTextBounds.right + mTextBounds.left) >> 2);
				_shiftY -= (mFontRect.top - mTextBounds.top)
						- ((mFontRect.top - mTextBounds.top + mTextBounds.bottom) / 2);
				break;

			case BV_VFC_SHIFT2:
				_shiftX += (mFontRect.right - mTextBounds.right)
						- ((mFontRect.right - mTextBounds.right + mTextBounds.left) >> 3);
				_shiftY -= (mFontRect.top - mTextBounds.top)
						- ((mFontRect.top - mTextBounds.top + mTextBounds.bottom) >> 3);
				break;

			case BV_VFC_SHIFT3:
				_shiftX += (mFontRect.right - mTextBounds.right)
						- ((mFontRect.right - mTextBounds.right + mTextBounds.left) >> 3);
				_shiftY += (mTextBounds.bottom)
						- ((mFontRect.top - mTextBounds.top + mTextBounds.bottom) >> 3);
				break;

			case BV_VFC_SHIFT4_R180:
				_shiftX -= (mFontRect.right - mTextBounds.right)
						- ((mFontRect.right - mTextBounds.right + mTextBounds.left) >> 3);
				_shiftY -= (mTextBounds.bottom)
						- ((mFontRect.top - mTextBounds.top + mTextBounds.bottom) >> 3);
				break;

			default:
				break;
			}
		} else if (rotate == 90) {
			if (isHalfChar(mChar, 1)) {
				_shiftX += mRotateShiftHalfCodeBase;
			} else if (isBoxDrawingCode(mChar, 1)) {
				_shiftX += mRotateShiftBoxCodeBase;
			} else {
				mPaintChar.getTextBounds(mChar, 0, 1, mTextBounds);
				mFontRect.set(0, clipEX - clipSX, _textWidth, 0);
				mTextBounds.top = Math.abs(mFontRect.top - mIntBaseLine - mTextBounds.top);
				mTextBounds.bottom = Math.abs(mFontRect.top - mIntBaseLine - mTextBounds.bottom);

				// Opening brackets and the overline character are pushed one way, and closing
				// brackets and the underline the other. All remaining characters are centred. With
				// syncFlg the two margins are swapped, which negates the centring shift.
				if (isAlignRightCode(mChar, 1)) {
					_shiftX += (mFontRect.top - mTextBounds.top)
							- ((mFontRect.top - mTextBounds.top + mTextBounds.bottom) >> 3);
				} else if (isAlignLeftCode(mChar, 1)) {
					_shiftX -= (mTextBounds.bottom)
							- ((mFontRect.top - mTextBounds.top + mTextBounds.bottom) >> 3);
				} else {
					if (syncFlg) {
						_shiftX += getCenteringDots((mFontRect.top - mTextBounds.top),
								mTextBounds.bottom);
					} else {
						_shiftX += getCenteringDots(mTextBounds.bottom,
								(mFontRect.top - mTextBounds.top));
					}
				}
			}
		}

		shiftXY[0] = _shiftX;
		shiftXY[1] = _shiftY;

		return shiftXY;
	}

	/**
	 * Reads the typeface, revised size and baseline between fontLockStart and fontLockEnd, applies
	 * them to mPaintChar, then measures the two reference glyphs with the new settings.
	 */
	private void settingCurrentFontSize(String fontName, int fontSize) {

		mXmdfFontInfo.fontLockStart(fontName, fontSize);
		mTypeface = mXmdfFontInfo.getTypeface(fontName);
		mReviseFontSize = mXmdfFontInfo.getReviseSize(fontName, fontSize);
		mBaseLine = mXmdfFontInfo.getBaseLine(fontName, fontSize);
		// The baseline is stored as a magnitude, so drawText always gets a non-negative y.
		mBaseLine = ((mBaseLine < 0) ? -mBaseLine : mBaseLine);
		mXmdfFontInfo.fontLockEnd();

		mPaintChar.setTypeface(mTypeface);
		mPaintChar.setTextSize(mReviseFontSize);
		mPaintChar.setAntiAlias(true);
		mIntBaseLine = Math.round(mBaseLine);

		char[] fontStr = { ROTATE_BASE_HALF_CAHR };
		mPaintChar.getTextBounds(fontStr, 0, 1, mTextBounds);
		mTextBounds.top = Math.abs(fontSize - mIntBaseLine - mTextBounds.top);
		mTextBounds.bottom = Math.abs(fontSize - mIntBaseLine - mTextBounds.bottom);
		// The cached shift is getCenteringDots of the glyph's lower and upper margins within a
		// fontSize cell.
		mRotateShiftHalfCodeBase = getCenteringDots(mTextBounds.bottom, (fontSize
				- mTextBounds.top));

		fontStr[0] = ROTATE_BASE_BOX_CAHR;
		mPaintChar.getTextBounds(fontStr, 0, 1, mTextBounds);
		mTextBounds.top = Math.abs(fontSize - mIntBaseLine - mTextBounds.top);
		mTextBounds.bottom = Math.abs(fontSize - mIntBaseLine - mTextBounds.bottom);
		mRotateShiftBoxCodeBase = getCenteringDots(mTextBounds.bottom, (fontSize
				- mTextBounds.top));

		// mRectChar is the square about whose centre the non-sync path rotates. The stored key is
		// written last, after all derived state is updated.
		mRectChar.set(0, 0, fontSize, fontSize);
		mPrevFontName = fontName;
		mPrevFontSize = fontSize;
	}

	/**
	 * Every classification helper returns false unless exactly one character is given. Range
	 * bounds are inclusive.
	 */
	private boolean isBoxDrawingCode(char[] code, int charCount) {
		if (charCount == 1 && BOX_DRAWING_START_CODE <= code[0] && code[0] <= BOX_DRAWING_END_CODE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Closing corner brackets and the full-width underline; the rotated-glyph shift for these
	 * subtracts.
	 */
	private boolean isAlignLeftCode(char[] code, int charCount) {
		if (charCount == 1
				&& (code[0] == RIGHT_CORNER_BRACKET_CODE || code[0] == RIGHT_WHITE_CORNER_BRACKET_CODE || code[0] == UNDER_LINE_CODE)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opening corner brackets and the full-width overline; the rotated-glyph shift for these adds.
	 */
	private boolean isAlignRightCode(char[] code, int charCount) {
		if (charCount == 1
				&& (code[0] == LEFT_CORNER_BRACKET_CODE || code[0] == LEFT_WHITE_CORNER_BRACKET_CODE || code[0] == OVER_LINE_CODE)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Printable ASCII from 0x21 (so space is excluded), the half-width yen sign, and the
	 * half-width kana range.
	 */
	private boolean isHalfChar(char[] code, int charCount) {
		if ((charCount == 1)
				&& ((ASCII_START_CODE <= code[0] && code[0] <= ASCII_END_CODE)
						|| (HALF_YEN_CODE == code[0]) || (HALF_KANA_START_CODE <= code[0] && code[0] <= HALF_KANA_END_CODE))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns half the difference of the two margins, signed toward the side with the smaller
	 * margin. Margins that differ by 0 or 1 give 0. For example, (10,4) gives -(10-7) = -3, (4,10)
	 * gives 3, and (5,6) gives 0.
	 */
	private int getCenteringDots(int marginLeft_Top, int marginRight_Bottom) {
		if (marginLeft_Top != marginRight_Bottom && marginLeft_Top + 1 != marginRight_Bottom
				&& marginLeft_Top != marginRight_Bottom + 1) {
			if (marginLeft_Top > marginRight_Bottom) {
				return (marginLeft_Top - ((marginLeft_Top + marginRight_Bottom) / 2)) * -1;
			} else {
				return (marginRight_Bottom - ((marginLeft_Top + marginRight_Bottom) / 2));
			}
		} else {
			return 0;
		}
	}

	/**
	 * Reads the scaled rectangle from the forward bitmap when the canvas is the forward canvas,
	 * otherwise from the scroll bitmap. getPixels throws if color holds fewer than
	 * widthSize*heightSize entries or if the rectangle leaves the bitmap.
	 */
	public void getBgColor(int x, int y, int heightSize, int widthSize, int[] color, Canvas canvas) {

		x = calculateScaledX(x);
		y = calculateScaledY(y);

		heightSize = (int) (heightSize * mScaleSize);
		widthSize = (int) (widthSize * mScaleSize);

		if (canvas == mForwardCanvas) {
			mDrawImageBitmap = mForwardBitmap;

		} else {
			mDrawImageBitmap = mScrollBitmap;

		}
		mDrawImageBitmap.getPixels(color, 0, widthSize, x, y, widthSize, heightSize);

	}

	/**
	 * The source bitmap is width/magRate by height/magRate, so magRate must be non-zero. The src
	 * rectangle is the clip divided by magRate, and the dst rectangle is the clip scaled by
	 * mScaleSize and placed at the scaled x,y. For example, width 200 with magRate 2 gives a
	 * bitmap 100 pixels wide, and a clip from 0 to 100 reads src 0 to 50. Filtering smooths the
	 * stretch.
	 */
	public void drawImageXY2(int[] colors, int width, int height, int x, int y, int clipX,
			int clipY, int clipWidth, int clipHeight, int magRate, Canvas canvas) {
		mDrawImageBitmap = Bitmap.createBitmap(colors, (int) (width / magRate),
				(int) (height / magRate), Bitmap.Config.ARGB_8888);

		Rect src = new Rect(clipX / magRate, clipY / magRate, (clipX + clipWidth) / magRate,
				(clipY + clipHeight) / magRate);


		x = calculateScaledX(x);
		y = calculateScaledY(y);

		clipX = (int) (clipX * mScaleSize);
		clipY = (int) (clipY * mScaleSize);

		clipWidth = (int) (clipWidth * mScaleSize);
		clipHeight = (int) (clipHeight * mScaleSize);

		Rect dst = new Rect(x + clipX, y + clipY, x + clipX + clipWidth,
				y + clipY + clipHeight);


		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		canvas.drawBitmap(mDrawImageBitmap, src, dst, paint);

		// The temporary bitmap is recycled right after the draw.
		if (mDrawImageBitmap != null) {
			mDrawImageBitmap.recycle();
			mDrawImageBitmap = null;
		}

	}

	/**
	 * Builds the glyph from colors at its unscaled size, then draws it whole at the scaled
	 * position.
	 */
	public void drawGCharXY2(int[] colors, int width, int height, int x, int y, int clipX,
			int clipY, int clipWidth, int clipHeight, Canvas canvas) {
		x = calculateScaledX(x);
		y = calculateScaledY(y);

		int widthSize = (int) (width * mScaleSize);
		int heightSize = (int) (height * mScaleSize);

		clipX = (int) (clipX * mScaleSize);
		clipY = (int) (clipY * mScaleSize);

		clipWidth = (int) (clipWidth * mScaleSize);
		clipHeight = (int) (clipHeight * mScaleSize);

		// At scale 1 the scaling copy is skipped.
		if (mScaleSize == 1) {
			mDrawImageBitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		} else {
			mDrawImageBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(colors, width, height,
					Bitmap.Config.ARGB_8888), widthSize, heightSize, true);
		}
		internalDraw(canvas, x , y );
	}

	/**
	 * Expects mDrawImageBitmap to have been set by the caller. It draws the bitmap unfiltered,
	 * then recycles it.
	 */
	private void internalDraw(Canvas canvas, int x, int y) {

		canvas.drawBitmap(mDrawImageBitmap, x, y, null);
		if (mDrawImageBitmap != null) {
			mDrawImageBitmap.recycle();
			mDrawImageBitmap = null;
		}
	}

	private void drawBGColorCharXY2(int _textWidth, int _textSize, int x, int y, int bgColor,
			int rotate, int clipSX, int clipSY, int clipEX, int clipEY, Canvas canvas) {
		canvas.save();

		ExecuteClipping(canvas, clipSX, clipSY, clipEX, clipEY);

		canvas.translate(x, y);

		// The background is a square of the larger of width and size, rotated about its own
		// centre. For example, width 12 and size 24 give a 24x24 square.
		if (_textWidth > _textSize) {
			mRect.set(0, 0, _textWidth, _textWidth);
		} else {
			mRect.set(0, 0, _textSize, _textSize);
		}

		canvas.rotate(rotate, mRect.exactCenterX(), mRect.exactCenterY());

		mPaintOther.setStrokeCap(Paint.Cap.ROUND);
		mPaintOther.setColor(bgColor);

		canvas.drawRect(mRect, mPaintOther);

		canvas.restore();

	}

	/**
	 * The third and fourth arguments reach clipRect as the right and bottom edges; callers pass
	 * clipEX and clipEY. When both are 0 the canvas is not clipped.
	 */
	private void ExecuteClipping(Canvas canvas, int clipX, int clipY, int clipWidth, int clipHeight) {
		if (!(clipWidth == 0 && clipHeight == 0)) {
			canvas.clipRect(clipX, clipY, clipWidth, clipHeight, Region.Op.INTERSECT);
		}
	}

	private boolean IsNecessaryCharClipping(int clipWidth, int clipHeight, int charWidth,
			int charHeight, int rotate, boolean clipFlg) {
		return clipFlg
				|| (((rotate != 0) && (rotate != 180)) ? (clipWidth != charHeight || clipHeight != charWidth)
						: (clipWidth != charWidth || clipHeight != charHeight));
	}

	/**
	 * Copies a width×height block within a single bitmap, moving it from the before position to
	 * the after position.
	 */
	public void BitBlt2(int afterX, int afterY, int width, int height, int beforeX, int beforeY,
			Canvas canvas) {

		int beforeX2 = calculateScaledX(beforeX);
		int afterX2 = calculateScaledX(afterX);

		int beforeY2 = calculateScaledY(beforeY);
		int afterY2 = calculateScaledY(afterY);

		height = (int) (height * mScaleSize);
		width = (int) (width * mScaleSize);

		// The copy buffer is sized to the pager on first use, and made again once the pager grows.
		if (mBltColor == null || mBltColor.length < mPagerLayout.getWidth() * mPagerLayout.getHeight()) {
			mBltColor = new int[mPagerLayout.getWidth() * mPagerLayout.getHeight()];
		}
		// A destination above the top shrinks the height by the overhang; the source y becomes the
		// overhang and the destination y takes the old source y. For example, afterY2 -10,
		// beforeY2 0 and height 100 become height 90, beforeY2 10 and afterY2 0. The x case below
		// works the same way.
		if (afterY2 < 0) {
			height += afterY2;
			int cache = beforeY2;
			beforeY2 = Math.abs(afterY2);
			afterY2 = cache;
		}
		if (afterX2 < 0) {
			width += afterX2;
			int cache = beforeX2;
			beforeX2 = Math.abs(afterX2);
			afterX2 = cache;
		}
		// The size is clamped to the pager's edges, and negative results are then raised to 0.
		if (afterX2 + width > mPagerLayout.getWidth()) {
			width = mPagerLayout.getWidth() - afterX2;

		}
		if (afterY2 + height > mPagerLayout.getHeight()) {
			height = mPagerLayout.getHeight() - afterY2;

		}

		if (width < 0) {
			width = 0;
		}
		if (height < 0) {
			height = 0;
		}

		// The whole block is read before any pixel is written, so source and destination may
		// overlap.
		if (canvas == mForwardCanvas) {
			mForwardBitmap.getPixels(mBltColor, 0, width, beforeX2, beforeY2, width, height);
			mForwardBitmap.setPixels(mBltColor, 0, width, afterX2, afterY2, width, height);
		} else {
			mScrollBitmap.getPixels(mBltColor, 0, width, beforeX2, beforeY2, width, height);
			mScrollBitmap.setPixels(mBltColor, 0, width, afterX2, afterY2, width, height);
		}

	}

	/**
	 * Extends the larger end of each axis by one pixel so the endpoint is covered. For example,
	 * (10,5) to (20,5) becomes (10,5) to (21,6).
	 */
	public void drawLineXY2(int startX, int startY, int stopX, int stopY, int color, Canvas canvas) {
		int adjustStartX = calculateScaledX(startX);
		int adjustStopX = calculateScaledX(stopX);

		int adjustStartY = calculateScaledY(startY);
		int adjustStopY = calculateScaledY(stopY);

		// The fresh Paint replaces the shared mPaintOther, so the round cap set in
		// drawBGColorCharXY2 is gone until that method runs again.
		mPaintOther = new Paint();

		canvas.save();
		mPaintOther.setColor(color);

		if (adjustStartX > adjustStopX) {
			adjustStartX++;
		} else if (adjustStartX <= adjustStopX) {
			adjustStopX++;
		}

		if (adjustStartY > adjustStopY) {
			adjustStartY++;
		} else if (adjustStartY <= adjustStopY) {
			adjustStopY++;
		}

		canvas.drawLine(adjustStartX, adjustStartY, adjustStopX, adjustStopY, mPaintOther);
		canvas.restore();
	}

	/**
	 * Height comes before width in the parameter list.
	 */
	public void drawFillRectXY2(int x, int y, int heightSize, int widthSize, int color,
			Canvas canvas) {

		x = calculateScaledX(x);
		y = calculateScaledY(y);

		heightSize = (int) (heightSize * mScaleSize);
		widthSize = (int) (widthSize * mScaleSize);

		mRect.set(0, 0, widthSize, heightSize);
		canvas.save();

		canvas.translate(x, y);
		mPaintOther.setColor(color);

		canvas.drawRect(mRect, mPaintOther);
		canvas.restore();
	}

	@Override
	public int completed() {

		// ANIMATION_NON means no transition. It is reset after each completed draw, so an animation
		// applies to one page only.
		if (mAnimation == ScrollLayout.ANIMATION_NON) {
			mPagerLayout.updateForward(mForwardBitmap);
		} else {
			mPagerLayout.updateForwardAnimation(mForwardBitmap, mAnimation, mLastForwardBitmap);
			if (mLastForwardBitmap != null) {
				mLastForwardBitmap.recycle();
				mLastForwardBitmap = null;
			}
		}

		mAnimation = ScrollLayout.ANIMATION_NON;

		// The border is painted onto the forward bitmap after that bitmap has been handed to the
		// pager.
		if (mForwardCanvas != null) {
			drawBorder(mForwardCanvas, mScaleSize);
		}

		return 0;
	}

	/**
	 * Paints a centre spine only when the canvas is at least as wide as it is tall. At scale 1 the
	 * spine is a black bar 2 pixels wide from bX-1 to bX+1. A gradient runs from clear to
	 * half-black over bX-6 to bX-1 on the left and back to clear over bX+1 to bX+6 on the right.
	 */
	private void drawBorder(Canvas canvas, float scale) {
		int window_width = canvas.getWidth();
		int window_height = canvas.getHeight();

		if (window_width >= window_height) {
			float startX = Math.abs(mOffsetX);
			float startY = Math.abs(mOffsetY);
			// The viewport in scaled coordinates starts at the magnitude of each offset.
			RectF rect = new RectF(startX, startY, window_width + startX, window_height + startY);

			int drawXpos = (window_width / 2);
			drawXpos = getBorderPos(scale, rect, drawXpos);
			// A position of -1 (outside the viewport) or 0 draws nothing.
			if (drawXpos >= 1) {
				float border = scale * BORDER_WIDTH;
				float shadow = scale * SHADOW_WIDTH;
				int bh = (int) (border / 2);
				int offset = (int) (bh + shadow);
				int bX = drawXpos;

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL);
				Rect r = new Rect(bX - bh, 0, bX + bh, window_height);
				canvas.drawRect(r, paint);

				int colorShadow = Color.argb(127, 0x00, 0x00, 0x00);
				int colorClear = Color.argb(0, 0x00, 0x00, 0x00);
				r.set(bX - offset, 0, bX - bh, window_height);
				LinearGradient shaderLeft = new LinearGradient(r.left, r.top, r.right, r.top,
						colorClear, colorShadow, Shader.TileMode.CLAMP);
				paint.setShader(shaderLeft);
				canvas.drawRect(r, paint);

				r.set(bX + bh, 0, bX + offset, window_height);
				LinearGradient shaderRight = new LinearGradient(r.left, r.top, r.right, r.top,
						colorShadow, colorClear, Shader.TileMode.CLAMP);
				paint.setShader(shaderRight);
				canvas.drawRect(r, paint);
			}
		}
	}

	/**
	 * At scale 1 this returns width unchanged. Otherwise it scales the centre and makes it
	 * relative to the viewport, or returns -1 when that point is outside. For example, a canvas
	 * 800 wide gives centre 400; at scale 2 that is 800, and with offset -300 the viewport runs
	 * from 300 to 1100, so the result is 500.
	 */
	private int getBorderPos(float scale, RectF viewportRect, int width) {
		int resultPos = width;

		if (scale != 1.0f) {
			if (viewportRect == null) {
				resultPos = -1;
			} else {
				int hW = (int) (width * scale);
				if (!viewportRect.contains(hW, viewportRect.top)) {
					resultPos = -1;
				} else {
					resultPos = (int) (hW - viewportRect.left);
				}
			}
		}

		return resultPos;
	}

	@Override
	public int start() {
		return 0;
	}

	/**
	 * Returns null until mCreateScrollRunnable has allocated the strip.
	 */
	@Override
	public Bitmap onCreateBack(int displayWidth, int displayHeight) {

		return mScrollBitmap;
	}

	@Override
	public void onDrawBack(int displayWidth, int displayHeight) {
	}

	@Override
	public Bitmap onDrawFront(int displayWidth, int displayHeight) {
		return mForwardBitmap;
	}

	/**
	 * Passes the final scroll position to the book view's jumpDots.
	 */
	@Override
	public void onScrollEnd(int position) {
		mBookView.jumpDots(position);
	}

	/**
	 * Pending runnables are cancelled first so they cannot draw into recycled bitmaps. The
	 * canvases are cleared with their bitmaps, so getForwardCanvas builds new ones.
	 */
	public void releaseBitmap() {
		mHandler.removeCallbacks(mCreateScrollRunnable);
		mHandler.removeCallbacks(mDrawScrollRunnable);
		if (mForwardBitmap != null) {
			mForwardBitmap.recycle();
			mForwardBitmap = null;
			mForwardCanvas = null;
		}
		if (mScrollBitmap != null) {
			mScrollBitmap.recycle();
			mScrollBitmap = null;
			mScrollCanvas = null;
		}
		if (mLastForwardBitmap != null) {
			mLastForwardBitmap.recycle();
			mLastForwardBitmap = null;
		}
		mPagerLayout.releaseAll();
	}

	public void updateScroll(int nextDots, int prevDots, boolean isHorizontal,
			boolean nextOverFlow, boolean prevOverFlow, int status, int activeContentInfo) {

		mNextDots = nextDots;
		mPrevDots = prevDots;
		mIsHorizontal = isHorizontal;

		// Any build in progress is cancelled and the pager's back image cleared before the new
		// sizes take effect.
		mHandler.removeCallbacks(mCreateScrollRunnable);
		mHandler.removeCallbacks(mDrawScrollRunnable);
		mPagerLayout.setBack(null);

		mPagerLayout.setHorizontal(mIsHorizontal);

		mRequestUpdateScroll = false;

		// Scrolling is disabled when there are no dots or the pager has no size. In the second
		// case, non-zero dots set the retry flag.
		if ((mNextDots == 0 && mPrevDots == 0)
				|| (mPagerLayout.getWidth() == 0 || mPagerLayout.getHeight() == 0)) {
			mPagerLayout.setScrollable(false);
			if (nextDots != 0 || prevDots != 0) {
				mRequestUpdateScroll = true;
			}
		} else {
			mPagerLayout.setScrollable(true);

			mScrollWidth = mPagerLayout.getWidth();
			mScrollHeight = mPagerLayout.getHeight();

			// The strip is the pager size plus both dot amounts on the scroll axis. For example, a
			// vertical 480x800 pager with next 300 and prev 200 gives a 480x1300 strip.
			if (!mIsHorizontal) {
				mScrollHeight += mNextDots + mPrevDots;
			} else {
				mScrollWidth += mNextDots + mPrevDots;
			}
			mHandler.post(mCreateScrollRunnable);
		}
	}

	// Retries a scroll update that was deferred because the pager had no size yet.
	public void updateScroll() {
		if (mRequestUpdateScroll && mPagerLayout != null) {
			if ((mNextDots == 0 && mPrevDots == 0)
					|| (mPagerLayout.getWidth() == 0 || mPagerLayout.getHeight() == 0)) {
				mPagerLayout.setScrollable(false);
			} else {
				mPagerLayout.setScrollable(true);

				mScrollWidth = mPagerLayout.getWidth();
				mScrollHeight = mPagerLayout.getHeight();

				if (!mIsHorizontal) {
					mScrollHeight += mNextDots + mPrevDots;
				} else {
					mScrollWidth += mNextDots + mPrevDots;
				}
				mHandler.post(mCreateScrollRunnable);
			}
		}
	}

	/**
	 * A strip of the right size is reused. A strip of the wrong size is parked in mRecycleBitMap
	 * if that slot is free, and otherwise recycled at once.
	 */
	private final Runnable mCreateScrollRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (mScrollBitmap != null && (mScrollBitmap.getWidth() != mScrollWidth || mScrollBitmap.getHeight() != mScrollHeight)) {
					if (mRecycleBitMap == null) {
						mRecycleBitMap = mScrollBitmap;
					} else {
						mScrollBitmap.recycle();
					}
					mScrollBitmap = null;
					mScrollCanvas = null;
					mPagerLayout.setBack(null);
				}

				if (mScrollBitmap == null) {
					System.gc();
					mScrollBitmap = Bitmap.createBitmap(mScrollWidth, mScrollHeight,
							Bitmap.Config.RGB_565);
					mScrollCanvas = new Canvas(mScrollBitmap);
				}
				// The starting position is mNextDots for horizontal strips and -mPrevDots for
				// vertical ones, or 0 when that amount is not positive.
				if (mIsHorizontal) {
					if (mNextDots > 0) {
						mCurrentDots = mNextDots;
					} else {
						mCurrentDots = 0;
					}
				} else {
					if (mPrevDots > 0) {
						mCurrentDots = mPrevDots * -1;
					} else {
						mCurrentDots = 0;
					}
				}
				mDrawCounter = 0;
				mHandler.post(mDrawScrollRunnable);
			} catch (Exception e) {
				XmdfUIBase.onXmdfException(e, mXmdfExceptionListener);
			}
		}
	};

	/**
	 * Each run draws one pager-sized band and posts itself again. It stops on the third run, or
	 * earlier once a band reaches the strip's end.
	 */
	private final Runnable mDrawScrollRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				mDrawCounter++;
				int drawDotsX;
				int drawDotsY;
				int endDotsX;
				int endDotsY;
				if (mIsHorizontal) {
					// For example, with a pager 480 wide and a strip 980 wide, the bands start at
					// x 0 and 480, and the third start of 960 is clamped to 500. The position
					// drops by the pager width after each band and never starts below -mPrevDots.
					drawDotsX = mPagerLayout.getWidth() * (mDrawCounter - 1);
					drawDotsY = 0;
					endDotsX = mPagerLayout.getWidth();
					endDotsY = mScrollHeight;

					if (drawDotsX + endDotsX > mScrollWidth) {
						drawDotsX = mScrollWidth - mPagerLayout.getWidth();
					}
					if (mCurrentDots * -1 > mPrevDots) {
						mCurrentDots = (mPrevDots * -1);
					}

					mBookView.drawCacheOutput(mScrollCanvas, mCurrentDots, drawDotsX, drawDotsY,
							endDotsX, endDotsY);

					mCurrentDots = mCurrentDots - mPagerLayout.getWidth();

					if (drawDotsX + endDotsX >= mScrollWidth) {
						mDrawCounter = 3;
					}

				} else {
					drawDotsX = 0;
					drawDotsY = mPagerLayout.getHeight() * (mDrawCounter - 1);
					endDotsX = mScrollWidth;
					endDotsY = mPagerLayout.getHeight();

					// The last vertical band is pulled back inside the strip, and the position is
					// reduced by the same overhang. A positive position with no next dots moves
					// the band up by that amount and resets the position to 0.
					if (drawDotsY + endDotsY > mScrollHeight) {
						mCurrentDots -= (drawDotsY + endDotsY - mScrollHeight);
						drawDotsY = mScrollHeight - mPagerLayout.getHeight();
						endDotsY = mPagerLayout.getHeight();
					}
					if (mCurrentDots > 0 && mNextDots <= 0) {
						drawDotsY = drawDotsY - mCurrentDots;
						endDotsY = mPagerLayout.getHeight();
						mCurrentDots = 0;
					}

					mBookView.drawCacheOutput(mScrollCanvas, mCurrentDots, drawDotsX, drawDotsY,
							endDotsX, endDotsY);

					mCurrentDots = mCurrentDots + mPagerLayout.getHeight();

					if (drawDotsY + endDotsY >= mScrollHeight) {
						mDrawCounter = 3;
					}
				}
				// When finished, the back position is set to mNextDots (horizontal) or mPrevDots
				// (vertical), and the parked old strip is recycled.
				if (mDrawCounter == 3) {
					mPagerLayout.setBack(null);

					mCurrentDots = 0;
					if (mIsHorizontal) {
						mPagerLayout.setBackPosition(mNextDots);
					} else {
						mPagerLayout.setBackPosition(mPrevDots);
					}
					if (mRecycleBitMap != null) {
						mRecycleBitMap.recycle();
						mRecycleBitMap = null;
						System.gc();
					}
				} else {
					mHandler.post(this);
				}
			} catch (Exception e) {
				XmdfUIBase.onXmdfException(e, mXmdfExceptionListener);
			}
		}
	};

	/**
	 * Creates the canvas lazily, preferring the pager's size. The given size is used only for a
	 * dummy canvas while the pager is unmeasured, and the result is null if neither applies. Once
	 * a canvas exists, later calls ignore the arguments.
	 */
	public Canvas getForwardCanvas(int Width, int Height, boolean isCreateDummyCanvas) {

		if (mForwardBitmap == null) {
			if (mPagerLayout.getWidth() != 0 && mPagerLayout.getHeight() != 0) {
				mForwardBitmap = Bitmap.createBitmap(mPagerLayout.getWidth(),
						mPagerLayout.getHeight(), Bitmap.Config.RGB_565);
				mForwardCanvas = new Canvas(mForwardBitmap);
			} else if (isCreateDummyCanvas) {
				mForwardBitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.RGB_565);
				mForwardCanvas = new Canvas(mForwardBitmap);
			}

		}
		return mForwardCanvas;
	}

	public void setAnimation(byte animation) throws RuntimeException {

		// FROM_RIGHT and FROM_BOTTOM snapshot the current page as the start frame for the
		// transition. This requires mForwardBitmap to exist.
		if (animation == ScrollLayout.ANIMATION_FROM_BOTTOM || animation == ScrollLayout.ANIMATION_FROM_RIGHT) {

			// Any earlier snapshot is recycled before the new one is taken.
			if (mLastForwardBitmap == null) {
				mLastForwardBitmap = Bitmap.createBitmap(mForwardBitmap);
			} else {
				mLastForwardBitmap.recycle();
				mLastForwardBitmap = Bitmap.createBitmap(mForwardBitmap);
			}
		}

		mAnimation = animation;
	}

	/**
	 * Acts only when a canvas exists, the pager is measured, and the sizes differ. The canvas
	 * object is kept and rebound to a new blank bitmap, and scroll work is cancelled first.
	 */
	public void reloadCanvasSize() {

		if (mPagerLayout.getWidth() != 0 && mPagerLayout.getHeight() != 0
				&& mForwardCanvas != null
				&& (mForwardCanvas.getWidth() != mPagerLayout.getWidth() || mForwardCanvas
						.getHeight() != mPagerLayout.getHeight())) {

			mHandler.removeCallbacks(mCreateScrollRunnable);
			mHandler.removeCallbacks(mDrawScrollRunnable);
			mPagerLayout.setBack(null);

			if (mForwardBitmap != null) {
				mForwardBitmap.recycle();
				mForwardBitmap = null;
			}
			System.gc();

			mForwardBitmap = Bitmap.createBitmap(mPagerLayout.getWidth(),
					mPagerLayout.getHeight(), Bitmap.Config.RGB_565);
			mForwardCanvas.setBitmap(mForwardBitmap);
		}
	}

	/**
	 * Rebuilds the forward bitmap at the given size whenever a canvas exists, with no size
	 * comparison.
	 */
	public void reloadCanvasSizeBySize(int width, int height) {
		if (mForwardCanvas != null) {
			mHandler.removeCallbacks(mCreateScrollRunnable);
			mHandler.removeCallbacks(mDrawScrollRunnable);
			mPagerLayout.setBack(null);

			if (mForwardBitmap != null) {
				mForwardBitmap.recycle();
				mForwardBitmap = null;
			}
			System.gc();

			mForwardBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			mForwardCanvas.setBitmap(mForwardBitmap);
		}
	}

	public void releaseMemory() {
		releaseBitmap();
		if (mDrawImageBitmap != null) {
			mDrawImageBitmap.recycle();
		}
		mDrawImageBitmap = null;
		if (shortBuffer != null) {
			shortBuffer.clear();
		}
		shortBuffer = null;
		if (intBuffer != null) {
			intBuffer.clear();
		}
		intBuffer = null;
	}

	/**
	 * The scale and offsets affect only later draw calls; bitmaps already drawn keep their
	 * content.
	 */
	public void setScale(float scale) {
		mScaleSize = scale;
	}

	public void setOffsetX(float offset) {
		mOffsetX = offset;
	}

	public float getOffsetX() {
		return mOffsetX;
	}

	public void setOffsetY(float offset) {
		mOffsetY = offset;
	}

	public float getOffsetY() {
		return mOffsetY;
	}

	/**
	 * Returns the path of the first entry of the xmdffont folder on external storage whose name
	 * ends with ttf or otf, in the order that File.list returns them. It returns an empty string
	 * when storage is not mounted or no entry matches.
	 */
	private String getFontPath() {
		String fontPath = "";
		String stateSD = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(stateSD)) {
			File file = new File(Environment.getExternalStorageDirectory().getPath()
					+ "/xmdffont");
			if (file.exists()) {
				String[] fileName = file.list();
				for (int i = 0; i < fileName.length; i++) {
					File selectName = new File(file.getPath() + "/" + fileName[i]);
					if (selectName.getName().endsWith("ttf")
							|| selectName.getName().endsWith("otf")) {
						fontPath = file.getPath() + "/" + fileName[i];
						break;
					}
				}
			}
		}
		return fontPath;
	}

	/**
	 * The scaled value is truncated before the offset is added, and the sum is truncated again.
	 * For example, x 7 with scale 1.5 and offset 2.6 gives 10 + 2.6, which truncates to 12.
	 */
	private int calculateScaledX(int x) {
		return (int) (((int) (x * mScaleSize)) + mOffsetX);
	}

	private int calculateScaledY(int y) {
		return (int) (((int) (y * mScaleSize)) + mOffsetY);
	}
}
