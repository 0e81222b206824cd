/*
 * Holds the group and item ids of the viewer's option menu, together with static methods that
 * enable or disable those items for the content being shown. settingMenu applies the rules for
 * book display and calls settingMenuForComic when isComicKoma is set. settingMenuForPage always
 * starts from settingMenuForComic. Items are looked up by id with findItem, and nested items
 * through the submenu of a top-level item such as MENU_ID_ACTION, MENU_ID_MOVE or MENU_ID_DISPLAY.
 * The menu passed in must already contain every id used, or a chained call throws
 * NullPointerException.
 */
package jp.co.welrirel.android.xmdfBook;

import android.content.Context;
import android.view.Menu;
import android.view.SubMenu;

import jp.co.welrirel.android.xmdf.BookConfig;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.app.MediaManager;
import jp.co.welrirel.android.xmdf.app.db.T_BookMarkForViewer;

public class OptionMenuManage {

    /*
     * Group ID
     */
    /** 移動グループ */
    public final static int GROUP_MOVE = 0;
    /** しおりグループ */
    public final static int GROUP_BOOKMARK = 1;
    /** 情報グループ */
    public final static int GROUP_INFO = 2;
    /** ヘルプグループ */
    public final static int GROUP_HELP = 3;
    /** 表示グループ */
    public final static int GROUP_DISP = 4;
    /** アクショングループ */
    public final static int GROUP_ACTION = 5;
    /** しおり移動グループ */
    public final static int GROUP_MOVE_BOOKMARK = 6;
    /** 太字グループ */
    public final static int GROUP_BOLD = 8;
    /** 画面回転グループ */
    public final static int GROUP_ORIENTATION = 9;
    /** ルビグループ */
    public final static int GROUP_RUBI = 10;
    /** 行ピッチグループ */
    public final static int GROUP_LINEPITCH = 11;
    /** 文字ピッチグループ */
    public final static int GROUP_CHARPITCH = 12;
    /** 文字間隔グループ */
    public final static int GROUP_SPACE = 13;
    /** カラーグループ */
    public final static int GROUP_COLOR = 14;
    /** 画像表示グループ */
    public final static int GROUP_IMAGE_DISP = 15;
    /** サウンドグループ */
    public final static int GROUP_SOUND = 16;
    /** ティッカー再生グループ */
    public final static int GROUP_TICKER = 17;
    /** バイブ再生グループ */
    public final static int GROUP_VIBE = 18;
    /** バックライト調整グループ */
    public final static int GROUP_BACKLIGHT = 19;
    /** コマ送り・ページ送りグループ */
    public final static int GROUP_KOMA_PAGE = 21;
    /** ページグループ */
    public final static int GROUP_PAGE_SOLUTION = 22;
    
    /*
     * ItemID
     */
    /** 移動 */
    public final static int MENU_ID_MOVE = 0;
    /** しおりの追加 */
    public final static int MENU_ID_INSERT_BOOKMARK = 1;
    /** 書籍の情報へ */
    public final static int MENU_ID_INFO = 2;
    /** ヘルプ */
    public final static int MENU_ID_HELP = 3;
    /** 表示 */
    public final static int MENU_ID_DISPLAY = 4;
    /** アクション */
    public final static int MENU_ID_ACTION = 5;
    /** しおり位置へ */
    public final static int MENU_ID_MOVE_BOOKMARK = 8;
    /** 指定先へ */
    public final static int MENU_ID_MOVE_SPECIFED = 7;
    /** しおり1へ */
    public final static int MENU_ID_BOOKMARK1 = 59;
    /** しおり2へ */
    public final static int MENU_ID_BOOKMARK2 = 60;
    /** オートしおり */
    public final static int MENU_ID_BOOKMARKAUTO = 61;
    /** 目次へ */
    public final static int MENU_ID_MOVE_CONTENTS = 9;
    /** 書籍の表紙へ */
    public final static int MENU_ID_MOVE_TOP = 10;
    /** 書籍の最後へ */
    public final static int MENU_ID_MOVE_END = 11;
    /** リンク元へ戻る */
    public final static int MENU_ID_MOVE_LINK = 12;
    /** 文字サイズ */
    public final static int MENU_ID_CHARSIZE = 15;
    /** 太字 */
    public final static int MENU_ID_BOLD = 16;
    /** 画面の方向 */
    public final static int MENU_ID_ORIENTATION = 17;
    /** ルビ */
    public final static int MENU_ID_RUBI = 18;
    /** 行ピッチ */
    public final static int MENU_ID_LINEPITCH = 19;
    /** 文字ピッチ */
    public final static int MENU_ID_CHARPITCH = 20;
    /** 文字間隔 */
    public final static int MENU_ID_SPACE = 21;
    /** 色 */
    public final static int MENU_ID_COLOR = 22;
    /** 大 */
    public final static int MENU_ID_LARGE = 26;
    /** 小 */
    public final static int MENU_ID_SMALL = 24;
    /** 中 */
    public final static int MENU_ID_MEDIUM = 25;
    /** 特大 */
    public final static int MENU_ID_LITTLE_LARGE = 40;
    /** 特小 */
    public final static int MENU_ID_LITTLE_SMALL = 39;
    /** Wide */
    public final static int MENU_ID_WIDE = 34;
    /** 標準 */
    public final static int MENU_ID_STANDARD = 35;
    /** 赤 */
    public final static int MENU_ID_RED = 36;
    /** 緑 */
    public final static int MENU_ID_GREEN = 37;
    /** 密 */
    public final static int MENU_ID_NARROW = 32;
    
    /** 粗 */
    public final static int MENU_ID_NORMAL = 33;
    /** 縦組み */
    public final static int MENU_ID_VERTICAL = 30;
    /** 次へ */
    public final static int MENU_ID_NEXT = 31;
    /** オン */
    public final static int MENU_ID_ON = 28;
    /** オフ */
    public final static int MENU_ID_OFF = 29;
    /** 消音 */
    public final static int MENU_ID_MUTE = 38;
    /** 速 */
    public final static int MENU_ID_FAST = 47;
    /** 遅 */
    public final static int MENU_ID_SLOW = 46;
    /** 二段階 */
    public final static int MENU_ID_TWO_SIZE = 44;
    /** 三段階 */
    public final static int MENU_ID_THREE_SIZE = 45;
    /** サイズ */
    public final static int MENU_ID_SIZE = 43;
    /** 絵 */
    public final static int MENU_ID_IMAGE = 49;
    /** サウンド */
    public final static int MENU_ID_SOUND = 48;
    /** ティッカー */
    public final static int MENU_ID_TICKER = 50;
    /** バイブ */
    public final static int MENU_ID_VIBE = 51;
    /** バックライト */
    public final static int MENU_ID_BACKLIGHT = 52;
    /** ページへ */
    public final static int MENU_ID_PAGE = 55;
    /** コマへ */
    public final static int MENU_ID_KOMA = 54;
    /** コマ・ページ */
    public final static int MENU_ID_KOMA_PAGE = 53;
    /** コマ送り */
    public final static int MENU_ID_COLLAPSE = 56;
    /** ページ送り */
    public final static int MENU_ID_ENLARGE = 57;
    /** ページ解像度 */
    public final static int MENU_ID_PAGE_SOLUTION = 58;

    

    private static T_BookMarkForViewer mBookMark = null;


    /**
     * オプションメニューの生成を行う。<br>
     *
     * @param menu オプションメニュー
     */
    public static void createMenu(Menu menu) {
    }


    /**
     * オプションメニューの設定を行う。<br>
     *
     * @param menu オプションメニュー
     * @param context コンテキスト
     * @param bookConfig ファイル・ビューワ動作設定情報
     * @param fontInfo フォント情報
     * @param mediaManager MediaManager
     * @param contentsName コンテンツ名
     * @param isComicKoma コミックのコマ表示かどうか
     * @param isShowingBook 書籍を表示中かどうか
     * @param isFontSizeChangable 文字サイズを変更可能かどうか
     */
    public static void settingMenu(
            Menu menu,
            Context context,
            BookConfig bookConfig,
            FontInfo fontInfo,
            MediaManager mediaManager,
            String contentsName,
            boolean isComicKoma,
            boolean isShowingBook,
            boolean isFontSizeChangable){
        // The action entry is enabled in every case. Its submenu is needed below to switch off
        // vibration and backlight for non-comic content.
        menu.findItem(MENU_ID_ACTION).setEnabled(true);
        SubMenu subMenu = menu.findItem(MENU_ID_ACTION).getSubMenu();

        // For comic frame display, the comic defaults turn on move, image, bookmark insertion,
        // info, help, the display group, vibration and backlight. Otherwise only the display group
        // is enabled and vibration and backlight are turned off.
        if (isComicKoma){
            settingMenuForComic(menu);
        }else{
            // This enables the display group in the non-comic case, matching what
            // settingMenuForComic does for comics.
            menu.setGroupEnabled(GROUP_DISP, true);
            subMenu.findItem(MENU_ID_VIBE).setEnabled(false);
            subMenu.findItem(MENU_ID_BACKLIGHT).setEnabled(false);
        }

        // This runs after the branch so that it overrides settingMenuForComic. The comic defaults
        // enable bookmark insertion unconditionally, and this line still disables it when no book
        // is shown.
        menu.findItem(MENU_ID_INSERT_BOOKMARK).setEnabled(isShowingBook);
        // Jumping to a specified position lives in the move submenu and likewise needs a shown
        // book.
        menu.findItem(MENU_ID_MOVE).getSubMenu().findItem(MENU_ID_MOVE_SPECIFED).setEnabled(isShowingBook);

        if (bookConfig.bgColorAvailable) {}
        // 書籍の情報へ
        menu.findItem(MENU_ID_INFO).setEnabled(bookConfig.bookInfoAvailable);
        if (bookConfig.dictBookMarkAvailable) {}
        //縦横回転ボタン
        menu.findItem(MENU_ID_DISPLAY).getSubMenu().findItem(MENU_ID_ORIENTATION).setEnabled(bookConfig.directionAvailable);
        // End of book, color, bold, contents, ruby and top of book each mirror one BookConfig
        // flag. Because the last setEnabled call wins, a false flag disables an item even if an
        // earlier step enabled it.
        menu.findItem(MENU_ID_MOVE).getSubMenu().findItem(MENU_ID_MOVE_END).setEnabled(bookConfig.endOfBookAvailable);
        menu.findItem(MENU_ID_DISPLAY).getSubMenu().findItem(MENU_ID_COLOR).setEnabled(bookConfig.fgColorAvailable);
        if (bookConfig.fitAvailable) {}
        // 太字ボタン
        menu.findItem(MENU_ID_DISPLAY).getSubMenu().findItem(MENU_ID_BOLD).setEnabled(bookConfig.fontBoldAvailable);
        if (bookConfig.fontNameAvailable) {}
        //文字サイズボタン
        menu.findItem(MENU_ID_DISPLAY).getSubMenu().findItem(MENU_ID_CHARSIZE).setEnabled(isFontSizeChangable);
        // 軌跡を戻る
        menu.findItem(MENU_ID_MOVE).getSubMenu().findItem(MENU_ID_MOVE_LINK).setEnabled(bookConfig.historyBackwardAvailable);
        if (bookConfig.historyForwardAvailable) {}
        //目次へジャンプボタン
        menu.findItem(MENU_ID_MOVE).getSubMenu().findItem(MENU_ID_MOVE_CONTENTS).setEnabled(bookConfig.indexAvailable);
        if (bookConfig.linkUnderLAvailable) {}
        if (bookConfig.lkColorAvailable) {}
        //ふりがなボタン
        menu.findItem(MENU_ID_DISPLAY).getSubMenu().findItem(MENU_ID_RUBI).setEnabled(bookConfig.rubyAvailable);
        if (bookConfig.sJumpAvailable) {}
        menu.findItem(MENU_ID_MOVE).getSubMenu().findItem(MENU_ID_MOVE_TOP).setEnabled(bookConfig.topOfBookAvailable);
        if (bookConfig.wordBookAvailable) {}
    }

    /**
     * Masks off the top 8 alpha bits and keeps red, green and blue. For example, 0x80FF8000
     * becomes 0x00FF8000, and the result is never negative.
     */
    public static int argbToRgb(int color){
        int rgb = 0;
        rgb = 0xFFFFFF & color;
        return rgb;
    }

    /**
     * ページ単位の表示を行う場合の設定メニューの有効・無効を設定する
     * @param menu 設定メニュー
     * @param maxLevel 最大レベル
     * @param level 現在のレベル
     */
    public static void settingMenuForPage( Menu menu, int maxLevel, int level){
        // This is called first so the comic defaults are in place. The lines below then switch off
        // image, vibration, backlight, move, bookmark insertion, info and help. Reversing the
        // order would switch those items back on.
        settingMenuForComic(menu);

        SubMenu menuSub = menu.findItem(MENU_ID_ACTION).getSubMenu();
        // These three are looked up in the action submenu, while the four below are top-level
        // items.
        menuSub.findItem(MENU_ID_IMAGE).setEnabled(false);
        menuSub.findItem(MENU_ID_VIBE).setEnabled(false);
        menuSub.findItem(MENU_ID_BACKLIGHT).setEnabled(false);

        menu.findItem(MENU_ID_MOVE).setEnabled(false);
        menu.findItem(MENU_ID_INSERT_BOOKMARK).setEnabled(false);
        menu.findItem(MENU_ID_INFO).setEnabled(false);
        menu.findItem(MENU_ID_HELP).setEnabled(false);
    }

    /**
     * コミック表示の場合の設定メニューのコントロールを行う。
     * <br>
     *
     * @param menu メニュー
     */
    private static void settingMenuForComic(Menu menu) {
        // This method only enables items. Both callers run it first and then disable whatever
        // their mode does not allow.
        SubMenu menuSub = menu.findItem(MENU_ID_ACTION).getSubMenu();

        menu.findItem(MENU_ID_MOVE).setEnabled(true);
        menu.findItem(MENU_ID_IMAGE).setEnabled(true);
        menu.findItem(MENU_ID_INSERT_BOOKMARK).setEnabled(true);
        menu.findItem(MENU_ID_INFO).setEnabled(true);
        menu.findItem(MENU_ID_HELP).setEnabled(true);
        // setGroupEnabled switches every item of GROUP_DISP in this menu at once.
        menu.setGroupEnabled(GROUP_DISP, true);
        menuSub.findItem(MENU_ID_VIBE).setEnabled(true);
        menuSub.findItem(MENU_ID_BACKLIGHT).setEnabled(true);
    }

}
