/*
 * Groups resource IDs from the generated R class into package-private nested classes named after
 * the R groups (string, layout, drawable, id, xml), so code in this package reads them as
 * ResourceIDs.string.x and so on. Each field is copied from R once, when its nested class is first
 * initialized. The xml group works differently: its single field is chosen at class load by
 * checking whether a file exists on disk. That choice is made once per process, so a file that
 * appears or disappears later is not noticed.
 */
package com.talbeza.android.nflifebrowser.webkit;

import com.selletor.ebook.reader.R;

import java.io.File;

/**
 * R.java のリソースIDを参照するためのクラス
 */

/* package */ final class ResourceIDs {

	/* package */ static final class string {
		/* package */ static int core_httpErrorTooManyRequests = R.string.core_httpErrorTooManyRequests;
		/* package */ static int core_upload_file = R.string.core_upload_file;
		/* package */ static int core_reset = R.string.core_reset;
		/* package */ static int core_submit = R.string.core_submit;
		/* package */ static int core_fileuploadnofilechosen = R.string.core_fileuploadnofilechosen;
		/* package */ static int core_js_dialog_before_unload = R.string.core_js_dialog_before_unload;
		/* package */ static int core_js_dialog_title_default = R.string.core_js_dialog_title_default;
		/* package */ static int core_js_dialog_title = R.string.core_js_dialog_title;
		/* package */ static int core_httpErrorFileNotFound = R.string.core_httpErrorFileNotFound;
 		/* package */ static int core_httpErrorBadUrl = R.string.core_httpErrorBadUrl;
		/* package */ static int core_httpError = R.string.core_httpError;
		/* package */ static int core_httpErrorUnsupportedScheme = R.string.core_httpErrorUnsupportedScheme;
		/* package */ static int core_httpErrorRedirectLoop = R.string.core_httpErrorRedirectLoop;
		/* package */ static int core_open_permission_deny = R.string.core_open_permission_deny;
		/* package */ static int core_default_text_encoding = R.string.core_default_text_encoding;
		/* package */ static int core_web_user_agent = R.string.core_web_user_agent;
		/* package */ static int core_save_password_label = R.string.core_save_password_label;
		/* package */ static int core_save_password_message = R.string.core_save_password_message;
		/* package */ static int core_save_password_notnow = R.string.core_save_password_notnow;
		/* package */ static int core_save_password_remember = R.string.core_save_password_remember;
		/* package */ static int core_save_password_never = R.string.core_save_password_never;
        /* package */ static int core_text_copied = R.string.core_text_copied;
        /* package */ static int core_double_tap_toast = R.string.core_double_tap_toast;

	}

	/* package */ static final class layout {
		/* package */ static int core_js_prompt = R.layout.core_js_prompt;
		/* package */ static int core_search_dropdown_item_1line = R.layout.core_search_dropdown_item_1line;
	}

	/* package */ static final class drawable {
		/* package */ static int core_title_bar_shadow = R.drawable.core_title_bar_shadow;
 	}

	/* package */ static final class id {
		/* package */ static int message = R.id.message;
		/* package */ static int value = R.id.value;
	}

	// フォント定義XMLの切り替え
    static final class xml {
        /**
         * Holds either R.xml.core_fonts or R.xml.core_fonts_system. It is set only by the static
         * block below, which runs the first time xml is touched, so any read sees one of those two
         * values.
         */
        static int core_font;

        // フォントライブラリが存在すれば core_fonts、なければ core_fonts_system を使用
        static {
            // An absolute, fixed path is checked here; nothing resolves it through a Context.
            File f = new File("/data/data/com.selletor.ebook.reader/lib/libMOTORyumin.so");
            // Requires both that the path exists and that it is a regular file, so a directory at
            // that path still selects the system variant.
            if ((f != null) && f.exists() && f.isFile()) {
                core_font = R.xml.core_fonts;
            } else {
                // Used whenever the check fails, including when the file is missing.
                core_font = R.xml.core_fonts_system;
            }
        }
    }
}
