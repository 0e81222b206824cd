/*
 * Maps incoming URI strings to app actions. A per-instance list of UriActionListener handlers is
 * scanned in construction order, and the first whose checkAction accepts the URI gets doAction.
 * Most handlers then call doExtendUriAction, which finds an UriActionExtendInterface method by
 * name through reflection and offers the call to each registered implementation in turn. Those
 * implementations live in one static list shared by every UriAction instance and are added or
 * removed through the static push and remove methods. When no implementation handles the call,
 * some handlers fall back to starting an external activity with an Intent.
 */
package com.selletor.ebook.reader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talbeza.android.util.StringUtils;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.preference.AccountAuthUriChecker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Uriの解析を行います。
 */
public class UriAction {

    /**
     * Handler contract: checkAction decides from the raw URI whether this handler applies, and
     * doAction performs the action; the dispatcher ignores doAction's return value.
     */
    interface UriActionListener {
        boolean doAction(String uri);

        boolean checkAction(String uri);
    }

    /**
     * These callbacks are invoked only by reflection from doExtendUriAction. Each method name must
     * therefore match the string used there, and each method must take only String parameters in
     * the order they are passed. Returning true stops the search over further registered
     * implementations.
     */
    public static interface UriActionExtendInterface {

        boolean openYoutube(String uri);

        boolean openItunes(String uri);

        boolean openWebView(String uri);

        boolean openStoreContent(String uri, String id);

        boolean openStoreTag(String uri, String taggroup, String tag, String wording);

        boolean openStoreSearch(String uri, String search, String wording);

        boolean openViewer(String uri, String id, String page);

        boolean openVideo(String uri);

        boolean openNetAd(String uri, String spot);

        boolean openContentsList(String uri);

        boolean openGame(String uri, String id);

        boolean openWallpaper(String uri);

        boolean openPvList(String uri);

        boolean openBrowser(String uri);

        boolean openMailer(String uri);

        boolean openDial(String uri);

        boolean openNews(String uri);

        boolean openBookShelf(String uri);

        /**
         * 本棚の最後に開いた書籍を開く
         * @param uri uri
         * @return result
         */
        boolean openLastBook(String uri);

        /**
         * アカウント認証画面を開く
         *
         * @param parse 解析したuri
         * @return 処理結果
         */
        boolean openAccountAuthScreen(String parse);
    }

    private final Context mContext;
    /**
     * Holds the handlers in priority order; doAction stops at the first match, so a URI accepted
     * by two handlers goes to the earlier one.
     */
    private final ArrayList<UriActionListener> mUriActionList;
    /**
     * Static, so registrations are shared across every UriAction instance; index 0 holds the most
     * recently pushed implementation, which is tried first.
     */
    private final static ArrayList<UriActionExtendInterface> mUriActionExtendInterfaces =
            new ArrayList<UriActionExtendInterface>();

    /**
     * The listener fields are initialized before this body runs, so every entry added below is
     * non-null. The account-auth, bookshelf and last-book handlers come last, so a scheme also
     * matched by an earlier handler never reaches them.
     */
    public UriAction(Context c) {
        mContext = c;
        mUriActionList = new ArrayList<UriActionListener>();
        mUriActionList.add(mUriNetAd); // com-access-nedad

        // マガポ内画面遷移
        mUriActionList.add(mUriStore); // com-access-store
        mUriActionList.add(mUriViewer); // com-access-view
        mUriActionList.add(mUriWebView); // com-access-webview

        // 外部View起動
        mUriActionList.add(mUriiTunes); // itunes
        mUriActionList.add(mUriYoutube); // youtube

        mUriActionList.add(mUriContentsList); // com-access-contents
        mUriActionList.add(mUriGame); // com-access-game
        mUriActionList.add(mUriWallpaper); // com-access-wallpapers
        mUriActionList.add(mUriPvList); // com-access-pv
        mUriActionList.add(mUriVideo); // com-access-video
        mUriActionList.add(mUriBrowser); // com-access-browser

        mUriActionList.add(mUriMailTo); // mailto
        mUriActionList.add(mUriTel); // tel
        mUriActionList.add(mUriFromBrowser); // Browserからのリダイレクト
        mUriActionList.add(mUriNews); // com-access-news
        mUriActionList.add(mUriLaunchAccountAuthScreen);//アカウント認証画面を開く
        mUriActionList.add(mUriBookShelf);//本棚画面を開く
        mUriActionList.add(mUriLastBook); //本棚の最後に開いた書籍を開く
    }

    /**
     * 別のスキームでラップされたuriを変換する。
     */
    private final UriActionListener mUriFromBrowser = new UriActionListener() {
        @Override
        public boolean doAction(String uri) {
            boolean ret = false;

            // Unwraps a URI carried in the "uri" query parameter and runs the whole dispatch again
            // on it. For example, a wrap-scheme URI with ?uri=com-access-news: reaches mUriNews.
            // Without that parameter nothing happens and false is returned.
            Uri parse = Uri.parse(uri);

            if (parse.getQueryParameter(URI_NAME_URI) == null) {
                return ret;
            }

            String getUri = parse.getQueryParameter(URI_NAME_URI);
            // Recurses through the full handler list, so the inner URI is matched from the first
            // handler again and gets the plus-sign encoding step again inside that call.
            ret = UriAction.this.doAction(getUri);

            return ret;
        }

        @Override
        public boolean checkAction(String uri) {
            boolean ret = false;
            // Accepts any of the configured wrap schemes, each compared case-insensitively through
            // equalScheme.
            String[] scheme = SLIM_CONFIG.CONFIG_URIACTION_WRAP_SCHEME;
            for (String check : scheme) {
                ret = UriAction.this.equalScheme(uri, check);
                if (ret) {
                    break;
                }
            }
            return ret;
        }
    };

    /**
     * uriをマガポアプリとしての動作へ変換する
     *
     * @param uri 処理するuri
     * @return true: 対応するアクションが見つかった場合
     */
    public boolean doAction(String uri) {
        Log.v("PUBLIS", "UriAction.doAction() Uri = " + uri);
        // checkAction sees the URI as given, while doAction receives it after
        // StringUtils.encodePlusSignByPercentEncoding. True is returned on any match, even if the
        // handler's doAction reports failure; false is returned only when no handler accepts the
        // URI.
        for (UriActionListener a : mUriActionList) {
            if (a.checkAction(uri)) {
                String decodeUri = StringUtils.encodePlusSignByPercentEncoding(uri);
                a.doAction(decodeUri);
                return true;
            }
        }
        return false;
    }

    private final UriActionListener mUriYoutube = new UriActionListener() {

        @Override
        public boolean checkAction(String uri) {
            Uri parse = Uri.parse(uri);
            // Matches on the exact authority whatever the scheme, so youtube.com without the www
            // prefix is not caught here.
            return parse.getAuthority() != null && parse.getAuthority().equals("www.youtube.com");
        }

        @Override
        public boolean doAction(String uri) {
            // Offers the URI to registered implementations first. If none accepts it, an
            // ACTION_VIEW intent is started, and a missing activity is only logged. Returns true
            // in every case.
            boolean isDoAction = doExtendUriAction("openYoutube", uri);
            if (!isDoAction) {
                // 外部起動
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                try {
                    mContext.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    };

    private final UriActionListener mUriiTunes = new UriActionListener() {

        @Override
        public boolean doAction(String uri) {
            // Accepts the URI without acting on it, so matching iTunes links are consumed and no
            // later handler sees them.
            return true;
        }

        @Override
        public boolean checkAction(String uri) {
            Uri parse = Uri.parse(uri);
            // Compares the host exactly; getHost is null for opaque URIs such as mailto:, which
            // the null check covers.
            return parse.getHost() != null && parse.getHost().equals("itunes.apple.com");
        }
    };

    private final UriActionListener mUriWebView = new UriActionListener() {

        @Override
        public boolean doAction(String uri) {
            boolean result = false;
            Uri parse = Uri.parse(uri);
            // The target page comes from the "url" query parameter. That inner URL, not the
            // wrapper, is what the implementation or the external viewer receives. Without it the
            // method returns false.
            String wvUrl = parse.getQueryParameter("url");
            if (wvUrl != null) {
                boolean isDoAction = doExtendUriAction("openWebView", wvUrl);
                if (isDoAction) {
                    result = true;
                } else {
                    // 外部起動
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(wvUrl));
                    try {
                        mContext.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    result = true;
                }
            }
            return result;
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "com-access-webview");
        }
    };

    /**
     * Query parameter names read by the store, viewer and wrapper handlers.
     */
    private final String URI_NAME_ID = "id"; // マガジンID
    private final String URI_NAME_PAGE = "page"; // ページ
    private final String URI_NAME_SEARCH = "search"; // 検索ワード
    private final String URI_NAME_TAG = "tag"; // タグ
    private final String URI_NAME_TAGGROUP = "taggroup"; // タググループ
    private final String URI_NAME_WORDING = "wording"; // 表示用の文字列
    private final String URI_NAME_URI = "uri"; // Uri

    private final UriActionListener mUriStore = new UriActionListener() {
        @Override
        public boolean doAction(String uri) {
            boolean result = false;
            Uri parse = Uri.parse(uri);

            // Parameters absent from the URI come back null and are passed on as null.
            String contentId = parse.getQueryParameter(URI_NAME_ID);

            String search = parse.getQueryParameter(URI_NAME_SEARCH);
            String tag = parse.getQueryParameter(URI_NAME_TAG);
            String taggroup = parse.getQueryParameter(URI_NAME_TAGGROUP);
            String wording = parse.getQueryParameter(URI_NAME_WORDING);
            // 処理されなかった場合は次の候補を試す
            result = contentId != null && doExtendUriAction("openStoreContent", uri, contentId)
                    || taggroup != null && tag != null
                    && doExtendUriAction("openStoreTag", uri, taggroup, tag, wording)
                    || doExtendUriAction("openStoreSearch", uri, search, wording);
            // The result comes from a chain where && binds tighter than ||: content by id if
            // present, else tag when both taggroup and tag exist, else search. For example,
            // ?taggroup=a&tag=b with openStoreTag returning false still falls through to
            // openStoreSearch(uri, null, null).
            return result;
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "com-access-store");
        }
    };

    private final UriActionListener mUriViewer = new UriActionListener() {

        @Override
        public boolean doAction(String uri) {
            boolean result = true;
            Uri parse = Uri.parse(uri);
            String id = null;
            if (parse.getPath() != null) {
                // com-access-view:///Y17120800022004E1
                int size_slash = parse.getPath().lastIndexOf("/");
                // Takes the segment after the last slash, so path "/abc" gives "abc"; with no
                // slash, lastIndexOf returns -1 and the whole path is used.
                id = parse.getPath().substring(size_slash + 1);
            }
            String page = parse.getQueryParameter(URI_NAME_PAGE);
            // page may be null when the query lacks it; the result mirrors whether an
            // implementation handled the call.
            boolean isDoAction = doExtendUriAction("openViewer", uri, id, page);
            if (!isDoAction) {
                result = false;
            } else {
                result = true;
            }
            return result;
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "com-access-view");
        }
    };

    private final UriActionListener mUriNetAd = new UriActionListener() {

        @Override
        public boolean doAction(String uri) {
            // 広告スポット値
            boolean result = false;
            Uri parse = Uri.parse(uri);
            // spot is null when missing and is forwarded as is.
            String spot = parse.getQueryParameter("spot");
            result = doExtendUriAction("openNetAd", uri, spot);
            return result;
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "com-access-nedad");
        }
    };

    private final UriActionListener mUriContentsList = new UriActionListener() {

        @Override
        public boolean doAction(String uri) {
            boolean result = false;
            result = doExtendUriAction("openContentsList", uri);
            return result;
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "com-access-contents");
        }
    };

    private final UriActionListener mUriGame = new UriActionListener() {

        @Override
        public boolean doAction(String uri) {
            Uri parse = Uri.parse(uri);
            String id = parse.getAuthority();
            return doExtendUriAction("openGame", uri, id);
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "com-access-game");
        }
    };

    private final UriActionListener mUriWallpaper = new UriActionListener() {

        @Override
        public boolean doAction(String uri) {
            boolean result;
            result = doExtendUriAction("openWallpaper", uri);
            return result;
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "com-access-wallpapers");
        }
    };

    private final UriActionListener mUriPvList = new UriActionListener() {

        @Override
        public boolean doAction(String uri) {
            boolean result;
            result = doExtendUriAction("openPvList", uri);
            return result;
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "com-access-pv");
        }
    };

    private final UriActionListener mUriVideo = new UriActionListener() {

        @Override
        public boolean doAction(String uri) {
            boolean result;
            result = doExtendUriAction("openVideo", uri);
            return result;
        }

        @Override
        public boolean checkAction(String uri) {
            Uri parse = Uri.parse(uri);
            // Compares the scheme case-sensitively, unlike equalScheme, so an upper-case spelling
            // of the scheme is not accepted here.
            return parse.getScheme() != null && parse.getScheme().equals("com-access-video");
        }
    };

    private final UriActionListener mUriBrowser = new UriActionListener() {

        @Override
        public boolean doAction(String uri) {
            boolean result = false;
            Uri parse = Uri.parse(uri);
            String wvUrl = parse.getQueryParameter("url");
            if (wvUrl != null) {
                // A "url" query parameter is required, but implementations receive the full
                // wrapper URI, while the external fallback opens only the inner URL.
                boolean isDoAction = doExtendUriAction("openBrowser", uri);
                if (isDoAction) {
                    result = true;
                } else {
                    // 外部起動
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(wvUrl));
                    try {
                        mContext.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    result = true;
                }
            }
            return result;
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "com-access-browser");
        }
    };

    private final UriActionListener mUriMailTo = new UriActionListener() {

        @Override
        public boolean doAction(String uri) {
            // ACTION_SENDTO with the mailto URI opens a composer addressed from it; the handler
            // returns true even when no such activity exists.
            Uri parse = Uri.parse(uri);
            boolean isDoAction = doExtendUriAction("openMailer", uri);
            if (!isDoAction) {
                // 外部起動
                Intent i = new Intent(Intent.ACTION_SENDTO, parse);
                try {
                    mContext.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "mailto");
        }
    };

    private final UriActionListener mUriTel = new UriActionListener() {

        @Override
        public boolean doAction(String uri) {
            // ACTION_DIAL only fills in the dialer and places no call; true is returned even if no
            // dialer exists.
            Uri parse = Uri.parse(uri);
            boolean isDoAction = doExtendUriAction("openDial", uri);
            if (!isDoAction) {
                // 外部起動
                Intent i = new Intent(Intent.ACTION_DIAL, parse);
                try {
                    mContext.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "tel");
        }
    };

    /**
     * newsページOpen
     */
    private final UriActionListener mUriNews = new UriActionListener() {
        @Override
        public boolean doAction(String uri) {
            return doExtendUriAction("openNews", uri);
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "com-access-news");
        }
    };

    /**
     * 本棚ページOpen
     */
    private final UriActionListener mUriBookShelf = new UriActionListener() {
        @Override
        public boolean doAction(String uri) {
            return doExtendUriAction("openBookShelf", uri);
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "com-access-bookshelf");
        }
    };

    /**
     * 本棚の最後に開いた書籍をOpen
     */
    private final UriActionListener mUriLastBook = new UriActionListener() {
        @Override
        public boolean doAction(String uri) {
            return doExtendUriAction("openLastBook", uri);
        }

        @Override
        public boolean checkAction(String uri) {
            return equalScheme(uri, "com-access-lastbook");
        }
    };

    /**
     * アカウント認証画面を開くURLを検出する。
     */
    private final UriActionListener mUriLaunchAccountAuthScreen = new UriActionListener() {

        // Holds the rule for which schemes denote the account auth screen; this handler only
        // delegates the scheme to it.
        private final AccountAuthUriChecker mUriChecker = new AccountAuthUriChecker();

        @Override
        public boolean doAction(String uri) {
            boolean ret = false;
            Log.d("PUBLIS", "mUriLaunchAccountAuthScreen#doAction():" + uri);
            ret = doExtendUriAction("openAccountAuthScreen", uri);
            return ret;
        }

        @Override
        public boolean checkAction(String uri) {
            boolean ret = false;
            Uri parse = Uri.parse(uri);
            String scheme = parse.getScheme();
            // A relative URI without a scheme is rejected before the checker is consulted.
            if (scheme == null) {
                ret = false;
            } else {
                Log.d("PUBLIS", "mUriLaunchAccountAuthScreen#checkAction:" + scheme);
                ret = mUriChecker.checkAccountAuthAction(scheme);
            }
            return ret;
        }
    };

    /**
     * Case-insensitive scheme test shared by most handlers; a URI without a scheme never matches.
     */
    private boolean equalScheme(String uri, String value) {
        Uri parse = Uri.parse(uri);
        return parse.getScheme() != null && parse.getScheme().equalsIgnoreCase(value);
    }

    /**
     * UriActionExtendInterfaceを追加します。
     * 基本的にmUriActionExtendInterfacesの実装がnullのインスタンスは存在しない前提で動作します
     *
     * @param newInterface 実装クラス
     */
    public static void pushUriActionExtendInterface(UriActionExtendInterface newInterface) {
        // Inserting at the front gives the newest registration priority; adding the same object
        // twice keeps two entries.
        mUriActionExtendInterfaces.add(0, newInterface);
        // Only logs one frame of the current call stack to identify the caller.
        String tag = Thread.currentThread().getStackTrace()[3].toString();
        Log.d("PUBLIS", "UriAction#pushUriActionExtendInterface() call from " + tag);
    }

    /**
     * 登録済みのUriActionExtendInterfaceを削除します。
     *
     * @param removeInterface 実装クラス
     */
    public static void removeUriActionExtendInterface(UriActionExtendInterface removeInterface) {
        // Removes only the first entry equal to the argument, so an object pushed twice stays
        // registered once.
        mUriActionExtendInterfaces.remove(removeInterface);
        String tag = Thread.currentThread().getStackTrace()[3].toString();
        Log.d("PUBLIS", "UriAction#removeUriActionExtendInterface() call from " + tag);
    }

    /**
     * 指定されたメソッド名の呼び出しを試みます。
     *
     * @param methodName 呼び出したいメソッド名
     * @param values     指定メソッドに送る引数
     * @return メソッドの呼び出し結果のboolean
     */
    private boolean doExtendUriAction(String methodName, String... values) {
        // With nothing registered every action reports false, which lets handlers such as the
        // YouTube one take their Intent fallback.
        if (!mUriActionExtendInterfaces.isEmpty()) {
            // 動的にメソッドを決めて呼び出す
            Method method = null;
            // getMethods returns the interface's public methods; the first with a matching name is
            // used, so same-named overloads would not be told apart.
            Method[] methods = UriActionExtendInterface.class.getMethods();
            for (Method m : methods) {
                Log.d("PUBLIS", "UriAction doExtendUriAction m.getName()=" + m.getName());
                if (m.getName().equals(methodName)) {
                    method = m;
                    break;
                }
            }
            if (method == null) {
                Log.d("PUBLIS", "UriAction#doExtendUriAction() do not found methodName=" + methodName);
                return false;
            }

            for (UriActionExtendInterface i : mUriActionExtendInterfaces) {
                try {
                    // The String varargs array becomes the argument list, so its length must equal
                    // the method's parameter count; openStoreTag, for example, needs four values.
                    // A mismatch raises IllegalArgumentException.
                    boolean ret = (boolean) method.invoke(i, (Object[]) values);
                    if (ret) {
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    // Any reflection failure, including an exception thrown inside an
                    // implementation, ends the search with false without trying the remaining
                    // implementations.
                    e.printStackTrace();
                    return false;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return false;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }
}
