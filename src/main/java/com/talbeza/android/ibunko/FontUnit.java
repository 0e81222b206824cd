/*
 * Defines the two font size units, point and percent. Each has min and max bounds, a default size
 * taken from a resource array, and rounding to its own step. convertFontSizeUnit moves a size
 * between units by the ratio of their default sizes, then rounds and clamps it in the target unit.
 */
package com.talbeza.android.ibunko;

import android.content.res.Resources;

import com.selletor.ebook.reader.R;
import com.talbeza.android.nfbookreader.StaticConfig;

public enum FontUnit {
	POINT(StaticConfig.MIN_FONT_SIZE_POINT, StaticConfig.MAX_FONT_SIZE_POINT, R.string.font_unit_point, R.array.default_font_size_point, StaticConfig.CUSTOM_CONFIG_DEFAULT_FONT_SIZE_POINT_INDEX) {
		@Override
		public float discretizeSize(final float size) {
			// Rounds half up to the nearest multiple of the step. If the step were 2, a size of 13
			// gives floor(6.5 + 0.5) = 7, so the result is 14.
			return (float)(StaticConfig.FONT_SIZE_POINT_STEP * Math.floor((size / StaticConfig.FONT_SIZE_POINT_STEP) + 0.5f));
		}
	},
	PERCENT(StaticConfig.MIN_FONT_SIZE_PERCENT, StaticConfig.MAX_FONT_SIZE_PERCENT, R.string.font_unit_percentage, R.array.default_font_size_percent, StaticConfig.CUSTOM_CONFIG_DEFAULT_FONT_SIZE_PERCENT_INDEX) {
		@Override
		public float discretizeSize(final float size) {
			return (float)(StaticConfig.FONT_SIZE_PERCENT_STEP * Math.floor((size / StaticConfig.FONT_SIZE_PERCENT_STEP) + 0.5f));
		}
	};

	public final float minValue;
	public final float maxValue;
	private final int mDefaultSizeArrayId;
	private final int mDefaultSizeArrayIndex;

	private FontUnit(final float min, final float max, final int unit_str_id, final int default_size_array_id, final int default_size_array_index) {
		minValue = min;
		maxValue = max;
		mDefaultSizeArrayId = default_size_array_id;
		mDefaultSizeArrayIndex = default_size_array_index;
	}

	/**
	 * デフォルトのフォントサイズを取得
	 * @param resource
	 * @return
	 */
	public float getDefaultSize(final Resources resource) {
		final String[] fontSizes = resource.getStringArray(mDefaultSizeArrayId);
		// The stored index must lie inside the resource array, and the entry must parse as a
		// float.
		return Float.parseFloat(fontSizes[mDefaultSizeArrayIndex]);
	}

	/**
	 * 制限範囲に収める
	 * @param size
	 * @return
	 */
	public float adjustSizeToLimit(final float size) {
		// Clamps into min..max. A size above maxValue returns maxValue, and one below minValue
		// returns minValue.
		return Math.max(Math.min(size, maxValue), minValue);
	}

	/**
	 * 指定内容に最も近い離散数値に変換
	 * @param value
	 * @return
	 */
	public abstract float discretizeSize(final float value);

	/**
	 * フォントサイズの単位を変換
	 * @param resource アプリケーションリソース
	 * @param srcUnit   変換前の単位
	 * @param dstUnit   変換後の単位
	 * @param srcSize   変換前の表示サイズ
	 * @return 変換後の表示サイズ
	 */
	public static float convertFontSizeUnit(final Resources resource, final FontUnit srcUnit, final FontUnit dstUnit, final float srcSize) {
		// If either unit is null, the size passes through with no rounding or clamping.
		if (null == srcUnit || null == dstUnit) {
			return srcSize;
		}

		final float srcDefaultSize = srcUnit.getDefaultSize(resource);
		final float dstDefaultSize = dstUnit.getDefaultSize(resource);
		// The size keeps its ratio to the default. If the defaults were 10 points and 100 percent,
		// then 12 points becomes 120 percent.
		final float dstSize = (srcSize / srcDefaultSize) * dstDefaultSize;
		final float discretizedSize = dstUnit.discretizeSize(dstSize);
		// Clamping after rounding keeps the result inside the target bounds even when rounding
		// crosses one.
		return dstUnit.adjustSizeToLimit(discretizedSize);
	}
}
