/*
 * Measures an activity's options-menu items by installing a LayoutInflater factory that builds the
 * icon menu item views itself through reflection. It records each view's width and height after
 * that view's first layout. The sizes add up in instance fields, so callers set the expected item
 * count with setmTotalItem, read the sizes once layout has happened, and call resetValues before
 * measuring a new menu. getmTotalMenuItemHeight estimates how many rows the items wrap into on the
 * current screen width.
 */
package com.selletor.ebook.reader.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class MenuInformationLib
{
	private Context mContext;

	// メニューアイテムのViewクラスとコンストラクタのキャッシュ
	static Class IconMenuItemView_class = null;

	/**
	 * These caches are static, so all instances share them; after a failed lookup they stay null,
	 * and the lookup is tried again on the next inflation.
	 */
	static Constructor IconMenuItemView_constructor = null;

	private final static Class[] standard_inflater_constructor_signature = { Context.class,
			AttributeSet.class };

	/**
	 * Menuの各アイテムのHeight部分
	 */
	private int mMenuItemHeight = 0;

	/**
	 * Menuの各アイテムのWidthの部分
	 */
	private int mMenuItemWidth = 0;

	/**
	 * トータルのMenuItemのHeightの部分
	 */
	private int mTotalMenuItemHeight = 0;

	/**
	 * トータルのMenuItemのWidthの部分
	 */
	private int mTotalMenuItemWidth = 0;

	/**
	 * The expected number of menu items, as supplied by the caller; the factory does not count the
	 * views it inflates.
	 */
	private int mTotalItem = 0;

	/**
	 * Needed before measuring again, because each layout callback adds to the running totals
	 * instead of replacing them.
	 */
	public void resetValues()
	{
		mMenuItemHeight = 0;
		mMenuItemWidth = 0;
		mTotalMenuItemHeight = 0;
		mTotalMenuItemWidth = 0;
		mTotalItem = 0;
	}

	/**
	 * The context must be an Activity, since it is cast to one. Android's
	 * LayoutInflater.setFactory throws IllegalStateException if that inflater already has a
	 * factory.
	 */
	public MenuInformationLib(Context context)
	{
		mContext = context;
		addOptionsMenuHackerInflaterFactory();
	}

	protected void addOptionsMenuHackerInflaterFactory()
	{

		LayoutInflater infl = ((Activity) mContext).getLayoutInflater();
		infl.setFactory(new LayoutInflater.Factory()
		{
			public View onCreateView(final String name, final Context context,
					final AttributeSet attrs)
			{
				// Stays null, and is returned, when the class or the constructor cannot be
				// obtained or construction throws; a null return makes the inflater fall back to
				// its own creation.
				View view = null;

				// IconMenuItemView以外は標準の生成処理に任せる
				if (!name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView"))
				{
					return null;
				}
				else if (IconMenuItemView_class == null)
				{
					// IconMenuItem-Viewクラスへの参照を作る
					try
					{
						// Uses the activity's class loader; a failure is swallowed and leaves the
						// cache null.
						IconMenuItemView_class = mContext.getClassLoader().loadClass(name);
					}
					catch (final ClassNotFoundException e)
					{
					}
				}

				if (IconMenuItemView_class != null)
				{
					// コンストラクターへの参照を作る。
					if (IconMenuItemView_constructor == null)
					{
						try
						{
							// Constructors with a single (Context, AttributeSet) parameter
							// are "standard" inflater constructors.
							IconMenuItemView_constructor = IconMenuItemView_class
									.getConstructor(standard_inflater_constructor_signature);

						}
						catch (final SecurityException e)
						{
						}
						catch (final NoSuchMethodException e)
						{
						}
					}

					if (IconMenuItemView_constructor != null)
					{
						try
						{
							final Object[] args =
							{ context, attrs };
							// Builds the view with the inflater's own context and attributes, as
							// standard inflation would.
							final View v = (View) IconMenuItemView_constructor.newInstance(args);
							if (v == null)
							{
								return null;
							}
							view = v;
							// A Handler created here posts to the current thread's looper, so the
							// listener is attached after inflation has returned.
							new Handler().post(new Runnable()
							{
								public void run()
								{
									v.getViewTreeObserver().addOnGlobalLayoutListener(
											new ViewTreeObserver.OnGlobalLayoutListener()
											{
										
										@Override
										public void onGlobalLayout()
										{
											// ここで高さをとる(onCreate()では、まだとれないので注意)
											mMenuItemHeight = v.getHeight();
											// Example: three items of 160 by 96 each give totals
											// of 480 wide and 288 high; mMenuItemHeight and
											// mMenuItemWidth hold the size of the last view laid
											// out.
											mMenuItemWidth = v.getWidth();
											mTotalMenuItemHeight = mTotalMenuItemHeight + mMenuItemHeight;
											mTotalMenuItemWidth = mTotalMenuItemWidth + mMenuItemWidth;

											// Removed after the first layout so that later
											// relayouts of the same view do not add its size
											// again.
											v.getViewTreeObserver().removeGlobalOnLayoutListener(this); 	
										}
											});
								}
							});
						}
						catch (final IllegalArgumentException e)
						{

						}
						catch (final InstantiationException e)
						{

						}
						catch (final IllegalAccessException e)
						{

						}
						catch (final InvocationTargetException e)
						{

						}
					}
				}
				return view;
			}
		});

	}

	/**
	 * 横と縦の大きさを取得する
	 */
	public Point getScreenSize()
	{
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();

		Point size = new Point();
		// API 13 and later fill the Point through getSize; older versions use the separate width
		// and height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			display.getSize(size);
		}
		else
		{
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		return size;
	}

	public int getmMenuItemHeight()
	{
		return mMenuItemHeight;
	}

	public int getmMenuItemWidth()
	{
		return mMenuItemWidth;
	}

	/**
	 * 画面の上下の一覧的にくるMenu項目のみを入手(Screenの横軸で分けられるMenuItemの個数によってHeightがかわるので
	 *   注意 2つめ以降のMenuの項目が直下になるMenu項目の場合では横軸で
	 * @return 各Menu項目の直接Wrapperの合計Height 
	 */
	public int getmTotalMenuItemHeight()
	{
		int resultHeight = 0;

		// Gives 0 until an item height is known and the summed height reaches that height times
		// mTotalItem, meaning every expected item has been laid out. It then halves the total
		// width until it fits the screen and counts one row per halving. Example: six items 200
		// wide total 1200 on a 480 screen; 1200 becomes 600 (2 rows) and then 300 (3 rows), so the
		// result is 3 × item height.
		if (!(mMenuItemHeight == 0) && mTotalMenuItemHeight >= mMenuItemHeight * mTotalItem)
		{
			// ScreenのWidthに分けられる数を計算
			int dividedScreenWidthCount = mTotalMenuItemWidth;
			int defaultDividedCount = 1;
			while (dividedScreenWidthCount > getScreenSize().x)
			{
				dividedScreenWidthCount = dividedScreenWidthCount / 2;
				defaultDividedCount++;
			}
			resultHeight = (mMenuItemHeight * defaultDividedCount);
		}

		return resultHeight;
	}

	public int getmTotalItem()
	{
		return mTotalItem;
	}

	public void setmTotalItem(final int totalItem)
	{
		this.mTotalItem = totalItem;
	}
}
