package com.talbeza.android.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.text.Editable;

import java.util.List;

/**
 * アクティビティマネージャーに関連するユーティリティ
 * 
 */
public class ActivityManagerUtil {
	/**
	 * Static helpers only; no instances.
	 */
	private ActivityManagerUtil(){
		/* Nothing */
	}
	
	/**
	 * 実行中Serviceのクラス名チェック
	 * 合致するクラス名のサービスを実行中判定とする。
	 * @param context			アプリケーションコンテキスト
	 * @param serviceClassName	サービスのクラス名
	 * @return true 実行中
	 */
	public static final boolean isRunningService(Context context, String serviceClassName){
		ActivityManager actmag = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service with no cap on the list length.
		List<RunningServiceInfo> listService = actmag.getRunningServices(Integer.MAX_VALUE);

		for (RunningServiceInfo serviceInfo : listService) {
			// Exact, case-sensitive match on the fully qualified class name; a package name alone
			// never matches.
			if (serviceInfo.service.getClassName().toString().equals(serviceClassName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 実行中Serviceのパッケージチェック
	 * いずれかのパッケージ名を持つサービスを実行中判定とする。
	 * @param context			アプリケーションコンテキスト
	 * @param pkgName			サービスのパッケージ名リスト
	 * @param outRunningService	実行中のパッケージ名格納
	 * @return true 実行中
	 */
	public static final boolean isRunningServicePackage(Context context, List<String> pkgName, Editable outRunningService){
		ActivityManager actMgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// The service list is fetched once and reused for every name, so all names are checked
		// against the same snapshot.
		List<RunningServiceInfo> listService = actMgr.getRunningServices(Integer.MAX_VALUE);
		
		// Names are checked in list order and the first running one wins; when none is running,
		// outRunningService is left unchanged.
		for(String name : pkgName){
			if(isRunningServicePackage(context, name, listService) == false){
				continue;
			}
			// いずれかのパッケージが実行中の場合は実行中パッケージ名を返却
			if(outRunningService != null){
				outRunningService.clear();
				outRunningService.append(name);
			}
			return true;
		}
		
		return false;
	}

	/**
	 * 実行中Serviceのパッケージチェック
	 * 指定されたパッケージ名を持つサービスを実行中判定とする。
	 * @param context			アプリケーションコンテキスト
	 * @param pkgName			サービスのパッケージ名
	 * @param serviceList		サービスリスト
	 * @return true 実行中
	 */
	public static final boolean isRunningServicePackage(Context context, String pkgName, List<RunningServiceInfo> serviceList){
		for (RunningServiceInfo serviceInfo : serviceList) {
			if (serviceInfo.service.getPackageName().equals(pkgName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * プロセス名の完全一致確認
	 * @param processInfo 実行中プロセス情報
	 * @param processName プロセス名
	 * @return true プロセス名一致
	 */
	private static final boolean equaleProcess(RunningAppProcessInfo processInfo, String processName){
		return processInfo.processName.equals(processName);
	}
	
	/**
	 * 実行中プロセスチェック
	 * プロセス名の完全一致、含有パッケージ名の前方一致確認
	 * @param context			アプリケーションコンテキスト
	 * @param nameList			指定プロセス名リスト
	 * @param outRunningTask	実行中のプロセス名格納
	 * @return true 実行中プロセス存在
	 */
	public static final boolean checkRunningProcessOne(Context context, List<String> nameList, Editable outRunningTask){
		ActivityManager actMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
		List<RunningAppProcessInfo> listProcess = actMgr.getRunningAppProcesses();

		for(String name : nameList){
			if(checkRunningProcess(context, name, listProcess) == false){
				continue;
			}
			// いずれかのプロセスが実行中の場合は実行中プロセス名を返却
			if(outRunningTask != null){
				outRunningTask.clear();
				outRunningTask.append(name);
			}
			return true;
		}
		return false;
	}

	/**
	 * 実行中プロセスチェック
	 * プロセス名の完全一致、含有パッケージ名の前方一致確認
	 * @param context			アプリケーションコンテキスト
	 * @param processName		指定プロセス名
	 * @param listProcess		実行中プロセスリスト
	 * @return true 実行中プロセス存在
	 */
	public static final boolean checkRunningProcess(Context context, String processName, List<RunningAppProcessInfo> listProcess){
		for (RunningAppProcessInfo processInfo : listProcess) {
			
			// リストに指定プロセス名と合致するプロセスがあれば
			if(equaleProcess(processInfo, processName)==true){
				return true;
			}
			
			// プロセスに含まれるパッケージに指定プロセス名で始まるパッケージがあれば
			for(String pkg : processInfo.pkgList){
				// Prefix match, so "com.example" also matches a package "com.example2"; callers
				// wanting exact package matches must pass a full name plus a distinguishing
				// suffix.
				if(pkg.startsWith(processName)==true){
					return true;
				}
			}
		}
		return false;
	}
	
	
	
}
