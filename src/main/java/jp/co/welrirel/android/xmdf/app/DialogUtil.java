package jp.co.welrirel.android.xmdf.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import jp.co.welrirel.android.xmdf.app.db.DaoFactory;
import jp.co.welrirel.android.xmdf.app.db.T_BookConfig;
import jp.co.welrirel.android.xmdfBook.data.ViewerData;

/**
 * ダイアログ機能の共通処理部品です。
 * 全てのActivityから利用可能です。
 * (staticとして構成しています)<br><br>
 */
public class DialogUtil {

  
  /**
   * リソースIDを不要指定する際に利用します。
   */
  public static final int NO_USE_RESOURCE_ID = 0;

  /**
   * 問合せダイアログにおける 初期フォーカスがない場合。
   */
  public static final byte DEFAULT_FAUCUS_NONE      = 0;
  /**
   * 問合せダイアログにおける 初期フォーカスがポジティブボタンにあることを表します。
   */
  public static final byte DEFAULT_FAUCUS_POSITIVE  = 1;
  /**
   * 問合せダイアログにおける 初期フォーカスがニュートラルボタンにあることを表します。
   */
  public static final byte DEFAULT_FAUCUS_NEUTRAL   = 2;
  /**
   * 問合せダイアログにおける 初期フォーカスがネガティブボタンにあることを表します。
   */
  public static final byte DEFAULT_FAUCUS_NEGATIVE  = 3;
  
  /**
   * トーストを利用して通知ダイアログを表示します。
   * 同期して連続発火した場合は、メッセージは上書型となります。
   * 
   * <Br>
   * トーストはViewやWindowとの親子関係を持たないためコンテキストに
   * アプリケーション固有の情報をもつことができません。
   * つまり、簡単に利用することはできず、
   * getApplicationContext()を利用する必要があります。
   * 
   * @param context コンテキスト
   * @param stringID 通知メッセージ
   */
  public static void showNotifyDialog(final Context context, final int stringID) {

    // The toast is built once from the application context and then reused, so the static cache
    // never holds an Activity. The context given to later calls is not used.
    if (null == _toast) {
      _toast = Toast.makeText(context.getApplicationContext(), stringID, Toast.LENGTH_SHORT);
    } else {
      // Cancelling the visible toast before swapping its text makes a new message replace the
      // current one instead of queueing behind it. For example, three quick calls leave only the
      // last message on screen.
      _toast.cancel();
      _toast.setText(stringID);
    }

    _toast.show();
  }

  /**
   * トーストを利用して通知ダイアログを表示します。
   * メッセージは与えられた文字列をそのまま表示します。
   * 
   * @param context コンテキスト
   * @param message 通知メッセージ
   */
  public static void showNotifyDialog(final Context context, String message) {
    // Unlike the resource-ID overload, each call builds a new toast from the given context. Rapid
    // calls therefore queue, and each message is shown in turn.
    Toast popUp = Toast.makeText(context, message, Toast.LENGTH_SHORT);
    popUp.show();
  }

  /**
   * 問合せダイアログ（ポジティブ・ボタンのみ）を返します。<br>
   * ダイアログ表示処理はこのメソッド外で実施します。<br>
   * 
   * @param context コンテキスト
   * @param titleId タイトル名ID
   * @param messageId メッセージID
   * @param positiveMessageId ポジティブボタンのメッセージID
   * @param positiveOnClickListener ポジティブボタンのクリックリスナ
   * @param defaultFaucus フォーカスを配置するボタン {@link DialogUtil#DEFAULT_FAUCUS_NONE} {@link DialogUtil#DEFAULT_FAUCUS_POSITIVE} {@link DialogUtil#DEFAULT_FAUCUS_NEUTRAL} {@link DialogUtil#DEFAULT_FAUCUS_NEGATIVE}
   * @return Dialog 問合せダイアログ
   */
  public static Dialog createQuestionDialog(final Context context,
      final int titleId, final int messageId, final int positiveMessageId,
      final DialogInterface.OnClickListener positiveOnClickListener, final byte defaultFaucus) {

    // Neutral and negative are disabled here, so the zero IDs and null listeners passed for them
    // are never used.
    return createQuestionDialog(context, titleId, messageId,
        false, false,
        positiveMessageId, positiveOnClickListener,
        NO_USE_RESOURCE_ID, null,
        NO_USE_RESOURCE_ID, null,
        defaultFaucus);
  }
  
  /**
   * 問合せダイアログ（ポジティブ・ネガティブ・ボタン）を返します。<br>
   * ダイアログ表示処理はこのメソッド外で実施します。<br>
   * 各ボタンのリスナはフレームワーク側の実装で切り分け実装しています。<br> 
   * 
   * @param context コンテキスト
   * @param titleId タイトル名ID
   * @param messageId メッセージID
   * @param positiveMessageId ポジティブボタンのメッセージID
   * @param positiveOnClickListener ポジティブボタンのクリックリスナ
   * @param negativeMessageId ネガティブボタンのメッセージID
   * @param negativeOnClickListener ネガティブボタンのクリックリスナ
   * @param defaultFaucus フォーカスを配置するボタン {@link DialogUtil#DEFAULT_FAUCUS_NONE} {@link DialogUtil#DEFAULT_FAUCUS_POSITIVE} {@link DialogUtil#DEFAULT_FAUCUS_NEUTRAL} {@link DialogUtil#DEFAULT_FAUCUS_NEGATIVE}
   * @return Dialog 問合せダイアログ
   */
  public static Dialog createQuestionDialog(final Context context,
      final int titleId, final int messageId, final int positiveMessageId,
      final DialogInterface.OnClickListener positiveOnClickListener,
      final int negativeMessageId,
      final DialogInterface.OnClickListener negativeOnClickListener,
      final byte defaultFaucus) {
    return createQuestionDialog(context, titleId, messageId, 
        false, true,
        positiveMessageId, positiveOnClickListener,
        NO_USE_RESOURCE_ID, null,
        negativeMessageId, negativeOnClickListener,
        defaultFaucus);
  }

  /**
   * 問合せダイアログ（ポジティブ・ネガティブ・ボタン）を返します。<br>
   * ダイアログ表示処理はこのメソッド外で実施します。<br>
   * ただし、各ボタンのリスナ機能を同一性を持つ方針にしています。<br>
   * 
   * @param context コンテキスト
   * @param titleId タイトル名ID
   * @param messageId メッセージID
   * @param positiveMessageId ポジティブボタンのメッセージID
   * @param negativeMessageId ネガティブボタンのメッセージID
   * @param onClickListener クリックリスナ共通
   * @param defaultFaucus フォーカスを配置するボタン {@link DialogUtil#DEFAULT_FAUCUS_NONE} {@link DialogUtil#DEFAULT_FAUCUS_POSITIVE} {@link DialogUtil#DEFAULT_FAUCUS_NEUTRAL} {@link DialogUtil#DEFAULT_FAUCUS_NEGATIVE}
   * @return Dialog 問合せダイアログ
   */
  public static Dialog createQuestionDialog(final Context context,
      final int titleId, final int messageId,
      final int positiveMessageId, final int negativeMessageId,
      final DialogInterface.OnClickListener onClickListener,
      final byte defaultFaucus) {
    // One listener serves both buttons and tells them apart by the which argument,
    // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
    return createQuestionDialog(context, titleId, messageId, 
        false, true,
        positiveMessageId, onClickListener,
        NO_USE_RESOURCE_ID, null,
        negativeMessageId, onClickListener,
        defaultFaucus);
  }

  /**
   * 問合せダイアログ（ポジティブ・ニュートラル・ネガティブ・ボタン）を返します。<br>
   * ダイアログ表示処理はこのメソッド外で実施します。<br>
   * 各ボタンのリスナはフレームワーク側の実装で切り分け実装しています。<br> 
   * 
   * @param context コンテキスト
   * @param titleId タイトル名ID
   * @param messageId メッセージID
   * @param positiveMessageId ポジティブボタンのメッセージID
   * @param positiveOnClickListener ポジティブボタンのクリックリスナ
   * @param neutralMessageId ニュートラルボタンのメッセージID
   * @param nautralOnClickListener ニュートラルボタンのクリックリスナ
   * @param negativeMessageId ネガティブボタンのメッセージID
   * @param negativeOnClickListener ネガティブボタンのクリックリスナ
   * @param defaultFaucus フォーカスを配置するボタン {@link DialogUtil#DEFAULT_FAUCUS_NONE} {@link DialogUtil#DEFAULT_FAUCUS_POSITIVE} {@link DialogUtil#DEFAULT_FAUCUS_NEUTRAL} {@link DialogUtil#DEFAULT_FAUCUS_NEGATIVE}
   * @return Dialog 問合せダイアログ
   */
  public static Dialog createQuestionDialog(final Context context,
      final int titleId, final int messageId, 
      final int positiveMessageId,
      final DialogInterface.OnClickListener positiveOnClickListener,
      final int neutralMessageId,
      final DialogInterface.OnClickListener nautralOnClickListener,
      final int negativeMessageId,
      final DialogInterface.OnClickListener negativeOnClickListener,
      final byte defaultFaucus) {
    return createQuestionDialog(context, titleId, messageId, 
        true, true,
        positiveMessageId, positiveOnClickListener,
        neutralMessageId, nautralOnClickListener,
        negativeMessageId, negativeOnClickListener,
        defaultFaucus);
  }

  /**
   * 問合せダイアログ（ポジティブ・ニュートラル・ネガティブ・ボタン）を返します。<br>
   * ダイアログ表示処理はこのメソッド外で実施します。<br>
   * ただし、各ボタンのリスナ機能を同一性を持つ方針にしています。<br>
   * 
   * @param context コンテキスト
   * @param titleId タイトル名ID
   * @param messageId メッセージID
   * @param positiveMessageId ポジティブボタンのメッセージID
   * @param neutralMessageId ニュートラルボタンのメッセージID
   * @param negativeMessageId ネガティブボタンのメッセージID
   * @param onClickListener クリックリスナ共通
   * @param defaultFaucus フォーカスを配置するボタン {@link DialogUtil#DEFAULT_FAUCUS_NONE} {@link DialogUtil#DEFAULT_FAUCUS_POSITIVE} {@link DialogUtil#DEFAULT_FAUCUS_NEUTRAL} {@link DialogUtil#DEFAULT_FAUCUS_NEGATIVE}
   * @return Dialog 問合せダイアログ
   */
  public static Dialog createQuestionDialog(final Context context,
      final int titleId, final int messageId,
      final int positiveMessageId, final int neutralMessageId,
      final int negativeMessageId,
      final DialogInterface.OnClickListener onClickListener,
      final byte defaultFaucus) {
    // One listener serves all three buttons and tells them apart by the which argument:
    // BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE.
    return createQuestionDialog(context, titleId, messageId, 
        true, true,
        positiveMessageId, onClickListener,
        neutralMessageId, onClickListener,
        negativeMessageId, onClickListener,
        defaultFaucus);
  }

  /**
   * 問合せダイアログ（ポジティブ・ニュートラル・ネガティブ・ボタン）を返す本処理です。<br>
   * ダイアログ表示処理はこのメソッド外で実施します。<br>
   * 各ボタンのリスナはフレームワーク側の実装で切り分け実装しています。<br> 
   * 
   * @param context コンテキスト
   * @param titleId タイトル名ID
   * @param messageId メッセージID
   * @param isEnableNeutral ニュートラルボタンの有効無効フラグ {true 有効, false 無効}
   * @param isEnableNegativeButton ネガティブボタンの有効無効フラグ {true 有効, false 無効}
   * @param positiveMessageId ポジティブボタンのメッセージID
   * @param positiveOnClickListener ポジティブボタンのクリックリスナ
   * @param neutralMessageId ニュートラルボタンのメッセージID
   * @param neutralOnClickListener ニュートラルボタンのクリックリスナ
   * @param negativeMessageId ネガティブボタンのメッセージID
   * @param negativeOnClickListener ネガティブボタンのクリックリスナ
   * @param defaultFaucus フォーカスを配置するボタン {@link DialogUtil#DEFAULT_FAUCUS_NONE} {@link DialogUtil#DEFAULT_FAUCUS_POSITIVE} {@link DialogUtil#DEFAULT_FAUCUS_NEUTRAL} {@link DialogUtil#DEFAULT_FAUCUS_NEGATIVE}
   * @return Dialog ダイアログ
   */
  private static Dialog createQuestionDialog(final Context context,
      final int titleId, final int messageId,
      final boolean isEnableNeutral, final boolean isEnableNegativeButton,
      final int positiveMessageId,
      final DialogInterface.OnClickListener positiveOnClickListener,
      final int neutralMessageId,
      final DialogInterface.OnClickListener neutralOnClickListener,
      final int negativeMessageId,
      final DialogInterface.OnClickListener negativeOnClickListener,
      final byte defaultFaucus) {

    // Only builds the dialog; showing it is left to the caller.
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    dialogBuilder.setTitle(titleId);
    dialogBuilder.setMessage(messageId);
    // The positive button is always added; only the neutral and negative buttons depend on the
    // flags.
    dialogBuilder.setPositiveButton(positiveMessageId, positiveOnClickListener);
    if (isEnableNeutral) {
    dialogBuilder.setNeutralButton(neutralMessageId, neutralOnClickListener);
    }
    if (isEnableNegativeButton) {
      dialogBuilder.setNegativeButton(negativeMessageId, negativeOnClickListener);
    }

    // The dialog can always be closed with the back key, and in that case none of the button
    // listeners is called.
    dialogBuilder.setCancelable(true);

    return dialogBuilder.create();
  }

  /**
   * 入力用ダイアログを返します。
   * 
   * @param context コンテキスト
   * @param editTxt テキスト入力エリア
   * @param listener イベントリスナ
   * @param okID OKボタン名ID
   * @param cancelID CANCELボタン名ID
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createInputDialog(final Context context,
      final EditText editTxt,
      final DialogInterface.OnClickListener listener,
      final int okID,
      final int cancelID) {
    
    // Defaults to a cancelable dialog with no cancel listener.
    return createInputDialog( context , editTxt , listener , okID , cancelID , true , null );
  
  }

  /**
   * 入力用ダイアログを返します。
   * @param context   コンテキスト
   * @param editTxt   テキスト入力エリア
   * @param listener  イベントリスナ
   * @param okID      OKボタン名ID
   * @param cancelID  CANCELボタン名ID
   * @param cancelable    ダイアログのキャンセル可否
   * @param cancelListener ダイアログキャンセル時のリスナ
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createInputDialog(
      final Context context,
      final EditText editTxt,
      final DialogInterface.OnClickListener listener,
      final int okID,
      final int cancelID,
      final boolean cancelable,
      final DialogInterface.OnCancelListener cancelListener ) {

    // A null editor skips the width adjustment and yields a dialog with no input view.
    if (null != editTxt) {
      Rect _rect = new Rect();

      editTxt.getWindowVisibleDisplayFrame(_rect);
      // The width is half of the visible frame's right edge, and the double is truncated toward
      // zero. A right edge of 720 px gives 360 px, and 721 px also gives 360 px.
      int _width = (int) (_rect.right * VIEW_DISPLAY_RATE);
      editTxt.setWidth(_width);

    }
    AlertDialog.Builder _builder = new AlertDialog.Builder(context);
    _builder.setView(editTxt);
    _builder.setPositiveButton(okID, listener);
    // OK and cancel share one listener, which tells them apart by the which argument,
    // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
    _builder.setNegativeButton(cancelID, listener);
    _builder.setCancelable(cancelable);
    // This listener runs only when the dialog is cancelled, such as by the back key while
    // cancelable is true. Pressing the cancel button goes to listener instead.
    _builder.setOnCancelListener(cancelListener);
    return _builder.create();

  }

  /**
  * レポートダイアログを表示します。
  * @param context コンテキスト
  * @param id メッセージID
  * @param listener イベントリスナ
  * @param okID OKボタン名ID
  */
  public static void createNoteDialog(
      final Context context,
      final int id, 
      final DialogInterface.OnClickListener listener,
      final int okID) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(id);
    builder.setTitle("エラー");
    builder.setIcon(android.R.drawable.ic_delete);
    builder.setPositiveButton(okID, listener);
    // Unlike the other factories this one shows the dialog at once and returns nothing, so the
    // caller holds no reference with which to dismiss it.
    builder.show();
  }
  /**
  * エラーダイアログを返します。
  * @param context コンテキスト
  * @param id ID
  * @param listener イベントリスナ
  * @param okID OKボタン名ID
  * @return 生成した <code>Dialog</code>
  */
  public static Dialog createErrorDialog(
      final Context context,
      final int id, 
      final DialogInterface.OnClickListener listener,
      final int okID) {
    Dialog dg = new Dialog(context);
    dg.setTitle(id);
    return dg;
  }

  /**
   * アイテムエリアがチェック機能を持つリスト型ダイアログを返します。<br>
   * リスナ実装はフレームワーク側で実装しています。<br>
   * 
   * @param context コンテキスト
   * @param titleID タイトルID
   * @param itemsId リスト項目ID
   * @param checkedItem チェック・ポジション
   * @param listener クリック・リスナ
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createCheckListDialog(
      final Context context,
      final int titleID,
      final int itemsId,
      final int checkedItem,
      final DialogInterface.OnClickListener listener) {

    AlertDialog.Builder _builder = new AlertDialog.Builder(context);
    _builder.setTitle(titleID);
    // A single-choice list does not close when an item is tapped, which is why every setting
    // handler below calls dismiss itself. Passing -1 as checkedItem shows no item checked.
    _builder.setSingleChoiceItems(itemsId, checkedItem, listener);

    return _builder.create();
  }

  /**
   * アイテムエリアのリスト型ダイアログを返します。<br>
   * リスナ実装はフレームワーク側で実装しています。<br>
   * 
   * @param context コンテキスト
   * @param titleID タイトルID
   * @param itemsId リスト項目ID
   * @param listener クリック・リスナ
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createListDialog(
      final Context context,
      final int titleID,
      final int itemsId,
      final DialogInterface.OnClickListener listener) {

    AlertDialog.Builder _builder = new AlertDialog.Builder(context);
    _builder.setTitle(titleID);
    // A plain item list closes itself after a tap, unlike the single-choice list.
    _builder.setItems(itemsId, listener);

    return _builder.create();
  }

  /**
   * スピナー型のプログレスダイアログを返します。
   * 
   * @param context コンテキスト
   * @param titleID タイトル
   * @param messageID メッセージ
   * @param cancelable キャンセル設定
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createSpinnerProgressDialog(final Context context,
      final int titleID, final int messageID, final boolean cancelable) {

    // The icon and all buttons are left out, so only the title, the message and the spinner
    // appear.
    return createProgressDialog(context, titleID, messageID,
        ProgressDialog.STYLE_SPINNER, NO_USE_RESOURCE_ID, NO_USE_RESOURCE_ID,
        null, NO_USE_RESOURCE_ID, null, NO_USE_RESOURCE_ID, null,
        cancelable, DEFAULT_FAUCUS_NONE);

  }

  /**
   * プログレスダイアログを返します。<br>
   * リスナ実装はフレームワーク側で実装しています。<br>
   * @param context コンテキスト
   * @param titleID タイトルID
   * @param messageID メッセージID
   * @param style プロセス表示スタイル
   * @param iconID アイコンID
   * @param positiveMessage ポジティブ・ボタンメッセージID
   * @param positiveOnClickListener ポジティブボタンのクリックリスナ
   * @param neutralMessage ニュートラル・ボタンメッセージID
   * @param neutralOnClickListener ニュートラルボタンのクリックリスナ
   * @param negativeMessage ネガティブ・ボタンメッセージID
   * @param negativeOnClickListener ネガティブボタンのクリックリスナ
   * @param cancelable キャンセルの有効(true)無効(false)を設定します。
   * @param defaultFaucus フォーカスを配置するボタン {@link DialogUtil#DEFAULT_FAUCUS_NONE} {@link DialogUtil#DEFAULT_FAUCUS_POSITIVE} {@link DialogUtil#DEFAULT_FAUCUS_NEUTRAL} {@link DialogUtil#DEFAULT_FAUCUS_NEGATIVE}
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createProgressDialog(
      final Context context,
      final int titleID,
      final int messageID,
      final int style,
      final int iconID,
      final int positiveMessage,
      final DialogInterface.OnClickListener positiveOnClickListener,
      final int neutralMessage,
      final DialogInterface.OnClickListener neutralOnClickListener,
      final int negativeMessage,
      final DialogInterface.OnClickListener negativeOnClickListener,
      final boolean cancelable, final byte defaultFaucus) {

    ProgressDialog _dialog = new ProgressDialog(context);
    _dialog.setProgressStyle(style);
    // NO_USE_RESOURCE_ID (0) marks an element to leave out, and any other ID is applied. Button
    // labels are resolved to strings first because these button setters take text, not resource
    // IDs.
    if (titleID != NO_USE_RESOURCE_ID) { _dialog.setTitle(titleID); }
    if (messageID != NO_USE_RESOURCE_ID) { _dialog.setMessage(context.getResources().getString(messageID)); }
    if (iconID != NO_USE_RESOURCE_ID) { _dialog.setIcon(iconID); }
    if (positiveMessage != NO_USE_RESOURCE_ID) { _dialog.setButton(context.getResources().getString(positiveMessage), positiveOnClickListener); }
    if (neutralMessage != NO_USE_RESOURCE_ID) { _dialog.setButton3(context.getResources().getString(neutralMessage), neutralOnClickListener); }
    if (negativeMessage != NO_USE_RESOURCE_ID) { _dialog.setButton2(context.getResources().getString(negativeMessage), negativeOnClickListener); }
    _dialog.setCancelable(cancelable);

    return _dialog;
  }

  /**
   * フォントサイズを変更するダイアログを返します。
   * ダイアログ表示処理はこのメソッド外で実施します。<br><br>
   * 
   * @param context コンテキスト
   * @param titleID タイトルID
   * @param itemsId リスト項目ID
   * @param checkedItem チェック・ポジション
   * @param successMessageId 成功メッセージID
   * @param changedListener フォントサイズ変更リスナ
   * @param exceptionListener エラーリスナ
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createFontSizeChangeDialog(final Context context,
      final int titleID, final int itemsId, final int checkedItem,
      final int successMessageId,
      final OnFontSizeChangedListener changedListener,
      final XmdfUIBase.OnXmdfExceptionListener exceptionListener) {

    return createCheckListDialog(context, titleID, itemsId, checkedItem,
        new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            try {
              // The list position picks the stored font size value: position 0 stores 10, position
              // 2 stores 25 and position 4 stores 255. A position outside 0 to 4 returns without
              // saving, notifying or closing the dialog.
              final int[] _indexArray = { 10, 20, 25, 32, 255 };
              if (0 > which || _indexArray.length <= which) {
                return;
              }

              // The value is saved first, then the listener is notified, then the toast is shown
              // and the dialog dismissed. An exception at any step skips the remaining steps,
              // leaves the dialog open and goes to the exception listener. A value already saved
              // stays saved.
              T_BookConfig _bookConfig = DaoFactory
                  .getInstance(context).getBookConfig();
              int _fontIndex = _indexArray[which];
              // 1: フォントサイズの設定項目
              _bookConfig.insert(T_BookConfig.KEY_SIZE, Integer.valueOf(_fontIndex));
              if (null != changedListener) {
                changedListener.onFontSizeChanged(_fontIndex);
              }

              // This uses the cached toast, so a quick second change replaces the first success
              // message.
              DialogUtil.showNotifyDialog(context, successMessageId);
              dialog.dismiss();
            } catch (Exception e) {
              XmdfUIBase.onXmdfException(e, exceptionListener);
            }
          }
        });
  }

  /**
   * フォントサイズ変更で生成されたダイアログの表示状態を支店データを元に変更します。
   * 
   * @param context コンテキスト
   * @param dialog ダイアログ
   * @param checkedItem チェック・ポジション
   */
  public static void updateDisplaySettingChangeDialog(final Context context,
      final Dialog dialog, final int checkedItem) {
    if (dialog instanceof AlertDialog) {
      // Only an AlertDialog is updated; any other Dialog is left as it is. Checking the item sets
      // its radio mark, and setSelection scrolls it into view.
      ListView _listView = ((AlertDialog) dialog).getListView();
      _listView.setItemChecked(checkedItem, true);
      _listView.setSelection(checkedItem);
    }
  }

  /**
   * 進行方向を変更するダイアログを返します。
   * ダイアログ表示処理はこのメソッド外で実施します。
   * 
   * @param context コンテキスト
   * @param titleID    タイトルID
   * @param itemsId 項目名称のID
   * @param checkedItem チェック・ポジション
   * @param successMessageId 成功メッセージID
   * @param changedListener リスナ
   * @param exceptionListener エラーリスナ
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createDirectionChangeDialog(final Context context,
      final int titleID, final int itemsId, final int checkedItem,
      final int successMessageId,
      final OnDirectionChangedListener changedListener,
      final XmdfUIBase.OnXmdfExceptionListener exceptionListener) {

    return createCheckListDialog(context, titleID, itemsId, checkedItem,
        new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            try {
              T_BookConfig _bookConfig = DaoFactory
                  .getInstance(context).getBookConfig();
              boolean _setting = true;
              // Position 0 stores true and position 1 stores false. Any other position returns
              // without saving, notifying or dismissing.
              switch (which) {
              case 0:
                _setting = true;
                break;
              case 1:
                _setting = false;
                break;
              default:
                return;
              }
              // 2: 進行方向の設定項目
              _bookConfig.insert(T_BookConfig.KEY_DIRECTION, _setting);
              if (null != changedListener) {
                changedListener.onDirectionChanged(_setting);
              }

              DialogUtil.showNotifyDialog(context, successMessageId);
              dialog.dismiss();
            } catch (Exception e) {
              XmdfUIBase.onXmdfException(e, exceptionListener);
            }
          }
        });
  }

  /**
   * 太字，斜体を表示するか否かを変更するダイアログを返します。
   * ダイアログ表示処理はこのメソッド外で実施します。
   * 
   * @param context コンテキスト
   * @param titleID タイトルID
   * @param itemsId 項目名称のID
   * @param checkedItem チェック・ポジション
   * @param successMessageId 成功メッセージID
   * @param changedListener リスナ
   * @param exceptionListener エラーリスナ
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createBoldFlagChangeDialog(final Context context,
      final int titleID, final int itemsId, final int checkedItem,
      final int successMessageId,
      final OnBoldFlagChangedListener changedListener,
      final XmdfUIBase.OnXmdfExceptionListener exceptionListener) {

    return createCheckListDialog(context, titleID, itemsId, checkedItem,
        new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            try {
              T_BookConfig _bookConfig = DaoFactory
                  .getInstance(context).getBookConfig();
              boolean _setting = true;
              // Same mapping as the direction dialog: 0 is true and 1 is false. Other positions
              // return with nothing saved and the dialog still open.
              switch (which) {
              case 0:
                _setting = true;
                break;
              case 1:
                _setting = false;
                break;
              default:
                return;
              }
              // 5: 太字表示の設定項目
              _bookConfig.insert(T_BookConfig.KEY_BOLD, _setting);
              if (null != changedListener) {
                changedListener.onBoldFlagChanged(_setting);
              }

              DialogUtil.showNotifyDialog(context, successMessageId);
              dialog.dismiss();
            } catch (Exception e) {
              XmdfUIBase.onXmdfException(e, exceptionListener);
            }
          }
        });
  }

  /**
   * ルビ表示を変更するダイアログを返します。
   * ダイアログ表示処理はこのメソッド外で実施します。
   * 
   * @param context コンテキスト
   * @param titleID タイトルID
   * @param itemsId 項目名称のID
   * @param checkedItem チェック・ポジション
   * @param successMessageId 成功メッセージID
   * @param changedListener リスナ
   * @param exceptionListener エラーリスナ
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createRubyChangeDialog(final Context context,
      final int titleID, final int itemsId, final int checkedItem,
      final int successMessageId,
      final OnRubyChangedListener changedListener,
      final XmdfUIBase.OnXmdfExceptionListener exceptionListener) {

    return createCheckListDialog(context, titleID, itemsId, checkedItem,
        new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            try {
              T_BookConfig _bookConfig = DaoFactory
                  .getInstance(context).getBookConfig();
              boolean _setting = true;
              // Same mapping as the direction dialog: 0 is true and 1 is false. Other positions
              // return with nothing saved and the dialog still open.
              switch (which) {
              case 0:
                _setting = true;
                break;
              case 1:
                _setting = false;
                break;
              default:
                return;
              }
              // 4: ルビ表示の設定項目
              _bookConfig.insert(T_BookConfig.KEY_RUBY, _setting);
              if (null != changedListener) {
                changedListener.onRubyChanged(_setting);
              }
              DialogUtil.showNotifyDialog(context, successMessageId);
              dialog.dismiss();
            } catch (Exception e) {
              XmdfUIBase.onXmdfException(e, exceptionListener);
            }

          }
        });
  }

  /**
   * 拡大率を変更するダイアログを返します。
   * ダイアログ表示処理はこのメソッド外で実施します。
   * 
   * @param context コンテキスト
   * @param titleID タイトルID
   * @param itemsId リスト項目ID
   * @param checkedItem チェック・ポジション
   * @param successMessageId 成功メッセージID
   * @param changedListener リスナ
   * @param exceptionListener エラーリスナ
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createMagnifyRateChangeDialog(final Context context,
      final int titleID, final int itemsId, final int checkedItem,
      final int successMessageId,
      final OnMagnifyRateChangedListener changedListener,
      final XmdfUIBase.OnXmdfExceptionListener exceptionListener) {
    return createCheckListDialog(context, titleID, itemsId, checkedItem,
        new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            try {
              T_BookConfig _bookConfig = DaoFactory
                  .getInstance(context).getBookConfig();
              int _setting = 100;
              // Positions 0, 1 and 2 store 100, 200 and 300. Other positions leave the setting
              // untouched and the dialog open.
              switch (which) {
              case 0:
                _setting = 100;
                break;
              case 1:
                _setting = 200;
                break;
              case 2:
                _setting = 300;
                break;
              default:
                return;
              }
              // 10: 拡大率の設定項目
              _bookConfig.insert(T_BookConfig.KEY_MAGNIFY, Integer.valueOf(_setting));
              if (null != changedListener) {
                changedListener.onMagnifyRateChanged(_setting);
              }
              DialogUtil.showNotifyDialog(context, successMessageId);
              dialog.dismiss();
            } catch (Exception e) {
              XmdfUIBase.onXmdfException(e, exceptionListener);
            }
          }
        });
  }

  /**
   * 配色を変更するダイアログを返します。
   * ダイアログ表示処理はこのメソッド外で実施します。
   * 
   * @param context コンテキスト
   * @param titleID タイトルID
   * @param itemsId リスト項目ID
   * @param checkedItem チェック・ポジション
   * @param successMessageId 成功メッセージID
   * @param changedListener リスナ
   * @param exceptionListener エラーリスナ
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createColorChangeDialog(final Context context,
      final int titleID, final int itemsId, final int checkedItem,
      final int successMessageId,
      final OnColorChangedListener changedListener,
      final XmdfUIBase.OnXmdfExceptionListener exceptionListener) {

    return createCheckListDialog(context, titleID, itemsId, checkedItem,
        new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            try {
              T_BookConfig _bookConfig = DaoFactory
                  .getInstance(context).getBookConfig();
              int _setting = Color.BLACK;
              // Positions 0 to 2 choose black, red and green. Other positions return before
              // anything is saved.
              switch (which) {
              case 0:
                _setting = Color.BLACK;
                break;
              case 1:
                _setting = Color.RED;
                break;
              case 2:
                _setting = Color.GREEN;
                break;
              default:
                return;
              }
              // 12: 前景色、13: 背景色の設定項目
              _bookConfig.insert(T_BookConfig.KEY_FG_COLOR, Integer.valueOf(_setting));
              // The background colour for item 13 is derived from the chosen foreground colour and
              // written right after it. A change of foreground therefore rewrites the background
              // as well.
              _bookConfig.insert(T_BookConfig.KEY_BG_COLOR, ViewerData
                  .getBgColor(_setting));
              if (null != changedListener) {
                changedListener.onColorChanged(_setting);
              }
              DialogUtil.showNotifyDialog(context, successMessageId);
              dialog.dismiss();
            } catch (Exception e) {
              XmdfUIBase.onXmdfException(e, exceptionListener);
            }
          }
        });
  }

  /**
   * ブックマーク遷移ダイアログを返します。
   * ダイアログ表示処理はこのメソッド外で実施します。
   * 
   * @param context コンテキスト
   * @param titleID タイトルID
   * @param itemsId リスト項目ID
   * @param changedListener リスナ
   * @param exceptionListener エラーリスナ
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createBookMarkJumpDialog(final Context context,
      final int titleID, final int itemsId,
      final OnBookMarkJumpedListener changedListener,
      final XmdfUIBase.OnXmdfExceptionListener exceptionListener) {

    return createListDialog(context, titleID, itemsId,
        new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            // 選択位置に対応する遷移種別
            int _setting = 59;
            // The mapping runs before the try block, and no setting is saved here. Positions 0 to
            // 2 pass 59, 60 and 61 to the listener, and any other position returns at once. No
            // success toast is shown.
            switch (which) {
            case 0:
              _setting = 59;
              break;
            case 1:
              _setting = 60;
              break;
            case 2:
              _setting = 61;
              break;
            default:
              return;
            }
            // Only the listener call and the dismiss are guarded, and an exception from either
            // goes to the exception listener.
            try {
              if (null != changedListener) {
                changedListener.onBookMarkJumped(_setting);
              }
              dialog.dismiss();
            } catch (Exception e) {
              XmdfUIBase.onXmdfException(e, exceptionListener);
            }
          }
        });
  }

  /**
   * 画面めくりをバイブさせるダイアログを返します。
   * ダイアログ表示処理はこのメソッド外で実施します。
   * 
   * @param context コンテキスト
   * @param titleID タイトルID
   * @param itemsId リスト項目ID
   * @param checkedItem チェック・ポジション
   * @param successMessageId 成功メッセージID
   * @param changedListener リスナ
   * @param exceptionListener エラーリスナ
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createVibeChangeDialog(final Context context,
      final int titleID, final int itemsId, final int checkedItem,
      final int successMessageId,
      final OnVibeChangedListener changedListener,
      final XmdfUIBase.OnXmdfExceptionListener exceptionListener) {

    return createCheckListDialog(context, titleID, itemsId, checkedItem,
        new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            try {
              T_BookConfig _bookConfig = DaoFactory
                  .getInstance(context).getBookConfig();
              boolean _setting = true;
              // Same mapping as the direction dialog: 0 is true and 1 is false. Other positions
              // return with nothing saved and the dialog still open.
              switch (which) {
              case 0:
                _setting = true;
                break;
              case 1:
                _setting = false;
                break;
              default:
                return;
              }
              // 11: バイブの設定項目
              _bookConfig.insert(T_BookConfig.KEY_HARDWARE_VIB, _setting);
              if (null != changedListener) {
                changedListener.onVibeChanged(_setting);
              }
              DialogUtil.showNotifyDialog(context, successMessageId);
              dialog.dismiss();
            } catch (Exception e) {
              XmdfUIBase.onXmdfException(e, exceptionListener);
            }
          }
        });
  }

  /**
   * バックライトのON/OFFを切り替えるダイアログを返します。
   * ダイアログ表示処理はこのメソッド外で実施します。
   * 
   * @param context コンテキスト
   * @param titleID タイトルID
   * @param itemsId リスト項目ID
   * @param checkedItem チェック・ポジション
   * @param successMessageId 成功メッセージID
   * @param changedListener リスナ
   * @param exceptionListener エラーリスナ
   * @return 生成した <code>Dialog</code>
   */
  public static Dialog createBackLightChangeDialog(final Context context,
      final int titleID, final int itemsId, final int checkedItem,
      final int successMessageId,
      final OnBackLightChangedListener changedListener,
      final XmdfUIBase.OnXmdfExceptionListener exceptionListener) {

    return createCheckListDialog(context, titleID, itemsId, checkedItem,
        new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            try {
              T_BookConfig _bookConfig = DaoFactory
                  .getInstance(context).getBookConfig();
              boolean _setting = true;
              // Same mapping as the direction dialog: 0 is true and 1 is false. Other positions
              // return with nothing saved and the dialog still open.
              switch (which) {
              case 0:
                _setting = true;
                break;
              case 1:
                _setting = false;
                break;
              default:
                return;
              }
              // 15: バックライトの設定項目
              _bookConfig.insert(T_BookConfig.KEY_BACKLIGHT, _setting);
              if (null != changedListener) {
                changedListener.onBackLightChanged(_setting);
              }
              DialogUtil.showNotifyDialog(context, successMessageId);
              dialog.dismiss();
            } catch (Exception e) {
              XmdfUIBase.onXmdfException(e, exceptionListener);
            }
          }
        });
  }

  /**
   * フォントサイズの変更ダイアログに対するイベントリスナです。
   */
  public interface OnFontSizeChangedListener {
    /**
     * フォントサイズを変更したことを通知するためのインターフェースです。
     * @param value 変更したフォントサイズの設定
     */
    void onFontSizeChanged(int value);
  }

  /**
   * 進行方向の変更ダイアログに対するイベントリスナです。
   */
  public interface OnDirectionChangedListener {
    /**
     * ページめくりの進行方向を変更します。<br>
     * どちらの変更をした場合も本メソッドが呼ばれ、<br>
     * 値はdirectionとして渡されます。<br>
     * 引数は、次に描画されるページめくり方向を示します。<br>
     * 父ビューワーにおいては本イベントを契機に、<br>
     * ページめくり進行方向をコントロールする実装が期待されます。<br>
     * 
     * @param direction 進行方向 {@literal true:右めくり false:左めくり}
     */
    void onDirectionChanged(boolean direction);
  }

  /**
   * 太字フラグの変更ダイアログに対するイベントリスナです。
   */
  public interface OnBoldFlagChangedListener {
    /**
     * 太字表示フラグを変更します。<br>
     * どちらの変更をした場合も本メソッドが呼ばれ、<br>
     * 値はflagとして渡されます。<br>
     * 引数は、次回読込み時に描画への太字設定フラグを示します。<br>
     * 父ビューワーにおいては本イベントを契機に、<br>
     * 表示単位の描画太字設定をコントロールする実装が期待されます。<br>
     * 
     * @param flag 太字フラグ {@literal true:使用する false:使用しない} 
     */
    void onBoldFlagChanged(boolean flag);
  }

  /**
   * ルビ表示フラグの変更ダイアログに対するイベントリスナです。
   */
  public interface OnRubyChangedListener {
    /**
     * ルビ表示するか否かを変更します。<br>
     * どちらの変更をした場合も本メソッドが呼ばれ、<br>
     * 値はflagとして渡されます。<br>
     * 引数は、次回読込み時に描画へのルビ表示設定フラグを示します。<br>
     * 父ビューワーにおいては本イベントを契機に、<br>
     * 表示単位のルビ表示設定をコントロールする実装が期待されます。<br>
     * 
     * @param flag ルビ表示フラグ {@literal true:する  false:しない}
     */
    void onRubyChanged(boolean flag);
  }

  /**
   * 拡大率の変更ダイアログに対するイベントリスナです。
   */
  public interface OnMagnifyRateChangedListener {
    /**
     * 拡大率を変更します。<br>
     * 3種類のいずれかを選択して、本イベントを通じて通知されます。<br>
     * 値はmagnifyRateとして渡されます。<br>
     * 引数は、次に描画される拡大表示率を示します。<br>
     * 父ビューワーにおいては本イベントを契機に、<br>
     * 表示単位の拡大表示率をコントロールする実装が期待されます。<br>
     * @param magnifyRate 拡大表示率 {@literal 100:100% 200:200% 300:300%}
     */
    void onMagnifyRateChanged(int magnifyRate);
  }

  /**
   * 配色の変更ダイアログに対するイベントリスナです。
   */
  public interface OnColorChangedListener {
    /**
     * 配色の変更ダイアログに対するイベントリスナです。<br>
     * 本イベントに通知された配色に対して<br>
     * 前景色 = 通知された色、<br>
     * 背景色 = 前景色がBlackの場合に、Color.WHITE、<br>
     * 背景色 = それ以外に場合に、Color.BLACKと設定してください。<br>
     * 父ビューワーにおいては本イベントを契機に、<br>
     * 表示単位の配色をコントロールする実装が期待されます。<br>
     * @param color 前景色 { BLACK, RED, GREEN }
     */
    void onColorChanged(int color);
  }

  /**
   * ブックマーク遷移ダイアログに対するイベントリスナです。
   */
  public interface OnBookMarkJumpedListener {
    /**
     * 本書き／立ち読みのしおり遷移に対するリスナ機能が提供します。<br>
     * パラメータには値が渡されます。
     * 渡されたjumpTypeはContentsHandlerに新規指定された値です。
     * 
     * @param jumpType ブックマークタイプ {本書き／立ち読み }
     */
    void onBookMarkJumped(int jumpType);
  }

  /**
   * 画面めくりのバイブ設定に対するリスナです。
   */
  public interface OnVibeChangedListener {
    /**
     * バイバレーションの有効／無効を変更するようにコーディングします。<br>
     * 渡されるパラメータはバイバレーションの有効／無効となります。<br>
     * true:有効の場合、更新したバイバレーションを有効にするようにして下さい。<br>
     * false:無効の場合、更新したバイバレーションを無効にするようにして下さい。<br>
     * 渡されたpermissionはContentsHandlerに新規指定された値です。
     * @param permission true:有効 false:無効
     */
    void onVibeChanged(boolean permission);
  }

  /**
   * バックライト変更に対するリスナです。
   */
  public interface OnBackLightChangedListener {
    /**
     * バックライトの有効／無効に対する通知リスナ機能が提供されます。<br>
     * 父ビューワーにおいては本イベントを契機に、<br>
     * バックライトの有効／無効化をコントロールする実装が期待されます。<br>
     * @param permission true:バックライトON false:バックライトOFF
     */
    void onBackLightChanged(boolean permission);
  }

  /**
   * 端末の表示領域のうち、エディタが表示扱いとする割合を表します。
   */
  private static final double VIEW_DISPLAY_RATE = 0.5;

  /**
   * トースト実装のためのキャッシュ。
   */
  private static Toast _toast = null;
  
}
