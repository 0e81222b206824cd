/*
 * Keeps text-to-speech settings (volume, three reading-mode flags, a user-dictionary update flag,
 * a dictionary name and a user-dictionary name) in a small binary file in the app's private files
 * directory. Every getter and setter is synchronized and first calls load(), which re-reads the
 * file into the fields, so each call sees what was last written there, by this or any other
 * instance. A setter changes one field, then set_param() packs all fields into iniData and save()
 * writes it. The setter returns ERROR if validation or the write failed. A missing or malformed
 * file is replaced with defaults through create().
 */
package jp.co.selletor.tospeakparameters;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ToSpeakParameters {
    private static final String TAG = "ToSpeakParameters";

    /** ミニファイル名 */
    private static final String fileName = "TospeakParameters.data";

    /** 辞書フルパス */
    public static final String dicPath = "/data/data/jp.co.selletor.toshibatts/files";

    /** 成功 */
    public static final int SUCCESS = 0;
    /** 失敗 */
    public static final int ERROR = -1;

    /** 最大音量 */
    private static final int  MAX_VOLUME = 100;
    /** 最小音量 */
    private static final int  MIN_VOLUME = 0;

    /* 初期値 */
    /** 音量：初期値 */
    private static final int  DEFAULT_VOLUME              = 75;
    /** 読み方記号：初期値 */
    private static final boolean DEFAULT_READINGMODESYMBOL   = false;
    /** 読み方数字：初期値 */
    private static final boolean DEFAULT_READINGMODENUMBER   = false;
    /** 読み方アルファベット：初期値 */
    private static final boolean DEFAULT_READINGMODEALPHABET = false;
    /** 利用者辞書更新要求：初期値 */
    private static final boolean DEFAULT_USERDICUPDATEREQUEST = false;
    /** 辞書名：初期値 */
    private static final String DEFAULT_DICNAME             = "";
    /** 利用者辞書名：初期値 */
    private static final String DEFAULT_USERDICNAME         = "";

    /** 音量 */
    private int  volume;
    /** 読み方：記号 */
    private int  readingModeSymbol;
    /** 読み方：数字 */
    private int  readingModeNumber;
    /** 読み方：アルファベット */
    private int  readingModeAlphabet;
    /** 利用者辞書更新要求 */
    private int userDicUpdateRequest;
    /** 辞書名 */
    private String  dicName;
    /** 辞書名サイズ */
    private int dicNameSize;
    /** 利用者辞書名 */
    private String  userDicName;
    /** 利用者辞書名サイズ */
    private int userDicNameSize;

    /**
     * Serialized form of the fields: bytes 0 to 4 hold the volume, number, symbol, alphabet and
     * update-request values, byte 5 the dictionary-name length n, bytes 6 to 5+n that name, byte
     * 6+n the user-dictionary-name length m, then the m bytes of that name.
     */
    private byte[] iniData;

    /** 直前の書き出し失敗 */
    private boolean saveError;

    /**
     * Needed by load() and save() to open the settings file in the app's files directory.
     */
    private Context appContext;

    public ToSpeakParameters(Context cont)
    {
        appContext = cont;
        // Loading here fills every field, or creates the file with defaults, so the fields are set
        // before any getter or setter runs.
        load();

    }

    synchronized public int getVolume()
    {
        load();
        return  volume;
    }

    /** 読み方取得(記号) */
    synchronized public boolean getReadingModeSymbol()
    {
        load();
        // Only a stored 1 counts as true; any other byte read from the file gives false, and the
        // same holds for the other flag getters.
        return  readingModeSymbol == 1 ? true : false;
    }

    /** 読み方取得(数字) */
    synchronized public boolean getReadingModeNumber()
    {
        load();
        return readingModeNumber == 1 ? true : false;
    }

    /** 読み方取得(アルファベット・振り仮名) */
    synchronized public boolean getReadingModeAlphabet()
    {
        load();
        return  readingModeAlphabet == 1 ? true : false;
    }

    /** 利用者辞書更新要求取得 */
    synchronized public boolean getUserDicUpdateRequest()
    {
        load();
        return  userDicUpdateRequest == 1 ? true : false;
    }

    /**辞書名取得 */
    synchronized public String getDicName()
    {
        load();
        return  dicName;
    }

    /**  利用者辞書名取得 */
    synchronized public String getUserDicName()
    {
        load();
        return  userDicName;
    }

    /** 音量保存 */
    synchronized public int setVolume(int vol)
    {

        // The range is inclusive, 0 to 100: for example 100 is stored, while 101 returns ERROR
        // without touching the file or the fields.
        if( (vol < MIN_VOLUME) || ( vol > MAX_VOLUME) ){
            Log.i(TAG, "Volume Set ERROR");
            return  ERROR;
        }
        else {
            // Reload first so that the other settings come from the file rather than from possibly
            // stale fields before all of them are written back.
            load();
            volume = vol;

            set_param();
            save();

            // The field keeps the new value even when the write failed; only the return code
            // reports it.
            return  saveError ? ERROR : SUCCESS;
        }
    }

    /** 読み方保存(記号) */
    synchronized public int setReadingModeSymbol(boolean mode)
    {
        load();
        if(mode)
            readingModeSymbol =1;
        else
            readingModeSymbol = 0;

        set_param();
        save();

        return  saveError ? ERROR : SUCCESS;

    }

    /** 読み方保存(数字) */
    synchronized public int setReadingModeNumber(boolean mode)
    {
        load();
        if(mode)
            readingModeNumber =1;
        else
            readingModeNumber = 0;

        set_param();
        save();

        return  saveError ? ERROR : SUCCESS;
    }

    /** 読み方保存(アルファベット・振り仮名) */
    synchronized public int setReadingModeAlphabet(boolean mode)
    {
        load();
        if(mode)
            readingModeAlphabet =1;
        else
            readingModeAlphabet = 0;

        set_param();
        save();

        return  saveError ? ERROR : SUCCESS;
    }

    /** 利用者辞書更新要求保存 */
    synchronized public int setUserDicUpdateRequest(boolean be_request)
    {
        load();
        if(be_request)
            userDicUpdateRequest =1;
        else
            userDicUpdateRequest = 0;

        set_param();
        save();

        return  saveError ? ERROR : SUCCESS;
    }

    /** 読み辞書保存 */
    synchronized public int setDicName(String name)
    {
        // 辞書ファイルがなければエラーを返す
        if(!checkDicName(name))
        {
            Log.i(TAG, "setDicName: file name error " + name);
            return  ERROR;
        }

        // Validation happens before load(), so a rejected name leaves both the file and the fields
        // unchanged.
        load();
        dicName = name;
        set_param();
        save();

        return  saveError ? ERROR : SUCCESS;
    }

    /** 読み辞書ファイル名チェック */
    private boolean checkDicName(String name)
    {
        // The name is split at underscores and two matching files must exist in dicPath: for
        // "abc_01" it checks abc_prosDic_01 and then abc_voiceDic_01. Parts after the second are
        // ignored, a name without an underscore fails, and name must not be null since split is
        // called on it.
        boolean result = false;
        File DicFile;
        String VoiceDicName;
        String ProsDicName;

        String[] divideStr = name.split("_");
        if(divideStr.length >= 2)
        {
            ProsDicName = divideStr[0]+"_prosDic_"+ divideStr[1];
            VoiceDicName = divideStr[0]+"_voiceDic_"+ divideStr[1];

            DicFile = new File(dicPath, ProsDicName);

            if( DicFile.exists() == true )
            {
                DicFile = new File(dicPath, VoiceDicName);
                if( DicFile.exists() == true )
                {
                    result = true;
                }
            }
        }

        return result;
    }

    /** 利用者辞書保存 */
    synchronized public int setUserDicName(String name)
    {
        // 辞書ファイルがなければエラーを返す
        if(!checkUserDicName(name))
        {
            Log.i(TAG, "setUserDicName: file name error " + name);
            return  ERROR;
        }

        load();
        userDicName = name;
        set_param();
        save();
        return  saveError ? ERROR : SUCCESS;
    }


    /** 利用者辞書ファイル名チェック */
    private boolean checkUserDicName(String name)
    {
        File DicFile;

        // Unlike checkDicName, the name is used as-is, as a single file in dicPath.
        DicFile = new File(dicPath, name);

        if( DicFile.exists() == true )
        {
            return true;
        }

        return false;
    }

    /** ミニファイル新規作成 */
    private void create()
    {
        //初期化
        initialize();

        // The defaults are written straight to the file, so the next load() finds valid data.
        set_param();
        save();
    }

    /** 初期化 */
    private void initialize()
    {
        // Boolean defaults are stored as 0 or 1 ints to match the one-byte encoding in iniData.
        volume              = DEFAULT_VOLUME ;
        readingModeSymbol   = DEFAULT_READINGMODESYMBOL ? 1 : 0 ;
        readingModeNumber   = DEFAULT_READINGMODENUMBER ? 1 : 0 ;
        readingModeAlphabet = DEFAULT_READINGMODEALPHABET ? 1 : 0 ;
        userDicUpdateRequest = DEFAULT_USERDICUPDATEREQUEST ? 1 : 0 ;
        dicName             = DEFAULT_DICNAME ;
        userDicName         = DEFAULT_USERDICNAME ;
    }

    /**  ミニファイルのパラメータを解析 */
    private void get_param()
    {
        // Relies on isValidData() having passed, which keeps the offsets below inside iniData.
        // Names are decoded with the platform default charset, matching getBytes() in set_param().
        volume       = (int)iniData[0];
        readingModeNumber = (int)iniData[1];
        readingModeSymbol    = (int)iniData[2];
        readingModeAlphabet  = (int)iniData[3];

        userDicUpdateRequest = (int)iniData[4];

        dicNameSize = (int)iniData[5];
        dicName = new String(iniData, 6, dicNameSize);
        // The user-name length sits right after the dictionary name: with a 3-byte name it is at
        // index 9, and the user name starts at index 10.
        userDicNameSize = (int)iniData[dicNameSize + 6];
        userDicName = new String(iniData, dicNameSize + 7, userDicNameSize);
    }

    /** 保存データ作成 */
    private void set_param()
    {
        int size;

        // Worked example: dicName "ab" and an empty userDicName give 2 + 0 + 7 = 9 bytes, namely
        // the five values, then 2, 'a', 'b', 0.
        size = length();

        iniData = new byte[size];

        // Each value is narrowed to one byte; the volume range of 0 to 100 fits.
        iniData[0] =(byte) volume;

        iniData[1] =(byte) readingModeNumber;
        iniData[2] =(byte) readingModeSymbol;
        iniData[3] =(byte) readingModeAlphabet;

        iniData[4] =(byte) userDicUpdateRequest;

        byte dic_name[] = dicName.getBytes();
        // Lengths are stored in one signed byte. A length that reads back as negative fails
        // isValidData(), and the file is then recreated with defaults.
        iniData[5]=(byte) dic_name.length;
        for(int i=0; i<dic_name.length; i++)
        {
            iniData[i+6]=dic_name[i];
        }

        byte user_dic_name[] = userDicName.getBytes();
        iniData[(dic_name.length + 6)]=(byte) user_dic_name.length;
        for(int i=0; i<user_dic_name.length; i++)
        {
            iniData[i + 7 + dic_name.length]=user_dic_name[i];
        }
    }

    /** iniDataサイズ算出 */
    private int length()
    {
        int length = 0;
        byte dic_name[] = dicName.getBytes();
        byte user_dic_name[] = userDicName.getBytes();

        // The 7 covers the five value bytes plus the two length bytes.
        length = dic_name.length + user_dic_name.length + 7;
        return length;
    }


    /** ミニファイル読み出し */
    private void load()
    {
        FileInputStream fp = null;

        try
        {
            fp = appContext.openFileInput(fileName);
            int size = fp.available();
            iniData=new byte[size];

            fp.read(iniData);
            fp.close();
            // Malformed or truncated data is replaced by defaults via create(), which also
            // rewrites the file.
            if (isValidData())
            {
                get_param();
            }
            else
            {
                create();
            }
        }
        catch (FileNotFoundException e)
        {
            Log.i(TAG, "IniFile NotFound"  );
            // When no file exists yet, the defaults are created and saved.
            create();
        }
        catch (IOException e){
            Log.e(TAG, "IniFile read error", e);
            // On a read error the current fields are kept. Only when nothing has been loaded yet
            // (the names are still null, as during construction) are defaults set, and the file is
            // not rewritten.
            if (dicName == null || userDicName == null)
            {
                initialize();
            }
        }
    }

    /** ミニファイルの各項目がデータ長に収まっているか確認 */
    private boolean isValidData()
    {
        // Checks the layout offsets. For example, length 9 with iniData[5]=2 passes the first test
        // (2+7 <= 9), then reads the user length at index 8, which must be 0 so that 2+7+0 <= 9.
        if (iniData == null || iniData.length < 7)
        {
            return false;
        }
        int dicSize = (int)iniData[5];
        if (dicSize < 0 || dicSize + 7 > iniData.length)
        {
            return false;
        }
        int userDicSize = (int)iniData[dicSize + 6];
        return userDicSize >= 0 && dicSize + 7 + userDicSize <= iniData.length;
    }

    /** ミニファイル書き出し */
    private void save()
    {
        FileOutputStream fp = null;
        // Reset on each call so that saveError reflects only this write.
        saveError = false;
        try
        {
            fp = appContext.openFileOutput(fileName, Context.MODE_WORLD_WRITEABLE|Context.MODE_WORLD_READABLE);
            // The mode has no append flag, so the whole previous content is replaced.
            fp.write(iniData);
            fp.close();
        }
        catch (IOException e){
            Log.e(TAG, "IniFile write error", e);
            saveError = true;
        }
    }
}
