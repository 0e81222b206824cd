/*
 * Supplies the Paint used to draw text, backed either by one of three installed font files or by
 * the platform's default font. hasDalvozoFont and IsExistsFont check whether each type's file
 * exists at either of its two paths. getInstance builds one font-backed instance per type on its
 * first request, preferring the internal path, and reuses it afterwards. When the requested type
 * changes, it copies the last font-backed instance's settings onto the new one through set(). All
 * state is static and shared by every caller, and the private constructor reads sFontPath, so that
 * field must be assigned just before each construction.
 */
package com.talbeza.android.nfbookreader.aozora;

import com.talbeza.android.nfbookreader.StaticConfig;

import java.io.File;

import jp.co.dalvozo.keitype.Paint;

/**
 * Each Dalvozo font type keeps one lazily built instance that is reused afterwards. SYSTEM never
 * has one and gets a new android.graphics.Paint on every call.
 */
public class MPaint extends Paint {
	/**
	 * Passed unchanged to the superclass constructor together with the font file.
	 */
	private static final int SERIAL = 3186;
	private static final int PRODUCT_ID = 8513;

	private static final String FONT_PATH_INTERNAL_MINCHO = StaticConfig.DALVOZO_FONT_PATH_INTERNAL_MINCHO;
	private static final String FONT_PATH_INTERNAL_GOTHIC = StaticConfig.DALVOZO_FONT_PATH_INTERNAL_GOTHIC;
	private static final String FONT_PATH_INTERNAL_MIDASHI_MIN = StaticConfig.DALVOZO_FONT_PATH_INTERNAL_MIDASHI_MIN;
	private static final String FONT_PATH_MINCHO = StaticConfig.DALVOZO_FONT_PATH_MINCHO;
	private static final String FONT_PATH_GOTHIC = StaticConfig.DALVOZO_FONT_PATH_GOTHIC;
	private static final String FONT_PATH_MIDASHI_MIN = StaticConfig.DALVOZO_FONT_PATH_MIDASHI_MIN;

	/**
	 * Each field stays null until getInstance first asks for its type, and nothing in this class
	 * sets it back to null.
	 */
	private static MPaint sMinchoInstance = null;
	private static MPaint sGothicInstance = null;
	private static MPaint sMidashiMinInstance = null;
	//getInstance()が最後に返したインスタンス。まだまったく呼ばれていない場合はnull。
	//書体を切り替えたときに、直前のインスタンスの設定をset()で引き継ぐために使う。
	//XXX UIスレッドとbackground paginationスレッドの両方から呼ばれることを考慮していない。
	private static MPaint sPrevInstance = null;
	/**
	 * Assigned by getInstance immediately before each new MPaint, so it only has meaning during
	 * construction.
	 */
	private static String sFontPath = null;

	/**
	 * Starts as SYSTEM, so a first request for SYSTEM takes the early return in getInstance.
	 */
	private static FontType sFontType = FontType.SYSTEM;

	public enum FontType {
		SYSTEM,
		MINCHO,
		GOTHIC,
		MIDASHI_MIN
	}

	private MPaint(){
		// The superclass needs the file path at construction time, and prepare() runs only after
		// that.
		super(new File(sFontPath), SERIAL, PRODUCT_ID);
		prepare();
	}

	/**
	 * モリサワフォントのいずれかが端末にインストールされているかを返す。
	 */
	public static boolean hasDalvozoFont() {
		// True as soon as any one of the three types has a file at either its internal path or its
		// other path.
		boolean is_show = false;
		boolean  mincho_exist = false;
		boolean  gothic_exist = false;
		boolean  midashi_min_exist = false;
		if(new File(FONT_PATH_INTERNAL_MINCHO).exists() || new File(FONT_PATH_MINCHO).exists())
			mincho_exist = true;
		if(new File(FONT_PATH_INTERNAL_GOTHIC).exists() || new File(FONT_PATH_GOTHIC).exists())
			gothic_exist = true;
		if(new File(FONT_PATH_INTERNAL_MIDASHI_MIN).exists() || new File(FONT_PATH_MIDASHI_MIN).exists())
			midashi_min_exist = true;
		is_show = mincho_exist || gothic_exist || midashi_min_exist;
		return is_show;
	}

	/**
	 * フォントが存在するかどうかを判定します。
	 */
	public static boolean IsExistsFont(FontType fontType){
		boolean font_exists = false;
		// SYSTEM has no case here and therefore returns false.
		switch(fontType){
		case MINCHO:
			if(new File(FONT_PATH_INTERNAL_MINCHO).exists() || new File(FONT_PATH_MINCHO).exists())
				font_exists = true;
			break;
		case GOTHIC:
			if(new File(FONT_PATH_INTERNAL_GOTHIC).exists() || new File(FONT_PATH_GOTHIC).exists())
				font_exists = true;
			break;
		case MIDASHI_MIN:
			if(new File(FONT_PATH_INTERNAL_MIDASHI_MIN).exists() || new File(FONT_PATH_MIDASHI_MIN).exists())
				font_exists = true;
			break;
		}
		return font_exists;
	}

	//同一書体が続けて要求された場合は、無駄なset()の呼び出しを避けてそのまま返す。
	public static android.graphics.Paint getInstance(FontType fontType) {
		// Example: two GOTHIC requests in a row return the same object, and the second one skips
		// set(). If the cached field is still null, the code falls through to the build path.
		if(fontType == sFontType){
			switch (fontType) {
			case MINCHO:
				if(sMinchoInstance != null) {
					sPrevInstance = sMinchoInstance;
					return sMinchoInstance;
				}
				break;
			case GOTHIC:
				if(sGothicInstance != null) {
					sPrevInstance = sGothicInstance;
					return sGothicInstance;
				}
				break;
			case MIDASHI_MIN:
				if(sMidashiMinInstance != null) {
					sPrevInstance = sMidashiMinInstance;
					return sMidashiMinInstance;
				}
				break;
			case SYSTEM:
				//本物のPaintを返す
				return new android.graphics.Paint();
			}
		}
		// Switching to SYSTEM leaves sPrevInstance unchanged. The next Dalvozo type therefore
		// copies its settings from the last Dalvozo instance, not from the system Paint.
		sFontType = fontType;

		switch (fontType) {
		case MINCHO:
			if(sMinchoInstance == null){
				// The internal file is preferred, and the other path is only tried when the
				// internal one is absent.
				if(new File(FONT_PATH_INTERNAL_MINCHO).exists())
					sFontPath = FONT_PATH_INTERNAL_MINCHO;
				else if(new File(FONT_PATH_MINCHO).exists())
					sFontPath = FONT_PATH_MINCHO;
				sMinchoInstance = new MPaint();
			}
			// Nothing is copied on the very first Dalvozo request, because there is no previous
			// instance yet.
			if(sPrevInstance != null)
				sMinchoInstance.set(sPrevInstance);
			sPrevInstance = sMinchoInstance;
			return sMinchoInstance;
		case GOTHIC:
			if(sGothicInstance == null){
				if(new File(FONT_PATH_INTERNAL_GOTHIC).exists())
					sFontPath = FONT_PATH_INTERNAL_GOTHIC;
				else if(new File(FONT_PATH_GOTHIC).exists())
					sFontPath = FONT_PATH_GOTHIC;
				sGothicInstance = new MPaint();
			}
			// Example: text size set on the MINCHO instance carries over to GOTHIC when the caller
			// switches types, because set() copies the previous settings.
			if(sPrevInstance != null)
				sGothicInstance.set(sPrevInstance);
			sPrevInstance = sGothicInstance;
			return sGothicInstance;
		case MIDASHI_MIN:
			if(sMidashiMinInstance == null){
				if(new File(FONT_PATH_INTERNAL_MIDASHI_MIN).exists())
					sFontPath = FONT_PATH_INTERNAL_MIDASHI_MIN;
				else if(new File(FONT_PATH_MIDASHI_MIN).exists())
					sFontPath = FONT_PATH_MIDASHI_MIN;
				sMidashiMinInstance = new MPaint();
			}
			if(sPrevInstance != null)
				sMidashiMinInstance.set(sPrevInstance);
			sPrevInstance = sMidashiMinInstance;
			return sMidashiMinInstance;
		case SYSTEM:
			//本物のPaintを返す
			return new android.graphics.Paint();
		}
		// Reached only if a constant were added to FontType without a matching case above.
		return null;
	}
}
