/*
 * Reads a text file stored inside a zip archive and collects the id values of its preview tags.
 * The path is split into an archive and an entry, the entry is read fully into memory, and line
 * endings are normalised. Each line is then scanned for a tag. The result keeps the order in which
 * ids are first seen and has no duplicates; null means the path or entry could not be resolved.
 */
package com.selletor.ebook.reader.viewer.ibunko;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ReaderUtils {

    /**
     * Returns null for a null path, a path without a ".zip/" part, an archive that fails to open
     * or a missing entry; after a read error it returns whatever ids were collected so far.
     */
    public static ArrayList<String> getPreviewIdList(String contentsFilePath){
        ArrayList<String> previewIdList = null;
        if(contentsFilePath == null){
            return null;
        } else{
            previewIdList = new ArrayList<String>();
        }

        // contentsFilePathからzipパスとファイル名を分離させる
        String zpath = null;
        String zfile = null;

        // The greedy first group splits at the last ".zip/" in any case: "/sd/a.zip/text/b.txt"
        // gives archive "/sd/a.zip" and entry "text/b.txt".
        Pattern pat = Pattern.compile("^(.+\\.[Zz][Ii][Pp])/(.+)$");
        Matcher mat = pat.matcher(contentsFilePath);
        if(mat.find()){
            zpath = mat.group(1); // Zipファイル名
            zfile = mat.group(2); // Zip内のコンテンツファイル名
        }

        if(zpath == null || zfile == null){
            return null;
        }

        // Zipを開いて、コンテンツファイルを取得
        ZipFile zf = null;
        try{
            zf = new ZipFile(zpath);
        } catch(IOException e){
            Log.e("PUBLIS", e.toString());
        }
        if(zf == null){
            return null;
        }

        ZipEntry entry = zf.getEntry(zfile);
        if(entry == null){
            if(zf != null){
                try{
                    zf.close();
                } catch(IOException e1){
                    Log.e("PUBLIS", e1.toString());
                }
            }
            return null;
        }

        // メモリにコンテンツを読み出す
        long allocateSize = entry.getSize();
        InputStreamReader is = null;
        InputStream isZip = null;
        try{
            isZip = zf.getInputStream(entry);
            // The entry's size only sets the initial capacity; reading continues until read
            // returns no more characters, decoded with the platform default charset.
            StringBuilder queue = new StringBuilder((int) allocateSize);
            char[] BUFFER = new char[4096];
            int SBUFLEN = BUFFER.length;
            is = new InputStreamReader(isZip);
            int readlen = 0;
            while((readlen = is.read(BUFFER, 0, SBUFLEN)) > 0){
                queue.append(BUFFER, 0, readlen);
            }
            // A final newline guarantees the last line is processed, because the loop below stops
            // when no newline remains.
            if(0 == queue.length() || queue.charAt(queue.length() - 1) != '\n'){
                queue.append('\n');
            }
            String contentsData = queue.toString();
            // CRLF and lone CR become LF, so the line split only needs to look for "\n".
            contentsData = contentsData.replaceAll("\r\n?", "\n");

            // 1行ずつ<preview>タグを探す
            // <preview [id="..."] [previewonly]>
            String preview = null;
            String previewId = null;
            // Matches "<preview", whitespace, then one or two of id="..." or previewonly, then
            // ">", in any case; <preview id="p1" previewonly> yields "p1", while <preview
            // previewonly> yields no id.
            Pattern previewTagPattern = Pattern.compile(
                    "<[Pp][Rr][Ee][Vv][Ii][Ee][Ww][ \t]+?" + 
                    "(([Ii][Dd]=\"(.+?)\"[ \t]*?)|([Pp][Rr][Ee][Vv][Ii][Ee][Ww][Oo][Nn][Ll][Yy][ \t]*?)){1,2}" + 
                    ">");
            Pattern previewIdAttributePattern = Pattern.compile("[Ii][Dd]=\"(.+?)\"");
            while(true){
                int endline = contentsData.indexOf("\n");
                if(endline == -1){
                    break; // 終了(コンテンツファイルを全部読んだ)
                }
                // Each pass removes one line from the front of contentsData; only the first tag on
                // a line is examined.
                preview = contentsData.substring(0, endline);
                contentsData = contentsData.substring(endline + 1);

                Matcher previewTagMatcher = previewTagPattern.matcher(preview);
                if(previewTagMatcher.find()){
                    previewId = null; // idattribute
                    Matcher previewIdAttributeMatcher = previewIdAttributePattern.matcher(preview)
                            .region(previewTagMatcher.start(0), previewTagMatcher.end(0));
                    if(previewIdAttributeMatcher.find()){
                        previewId = previewIdAttributeMatcher.group(1);
                    }

                    // Tags without an id and ids already in the list are skipped.
                    if(!(previewId == null || previewIdList.contains(previewId))){
                        previewIdList.add(previewId); // preview idを抽出する
                    }
                }
            }

        } catch(ZipException e2){
            Log.e("PUBLIS", e2.toString());
        } catch(IOException e3){
            Log.e("PUBLIS", e3.toString());
        } finally{
            // Closes the reader, the zip stream and the archive, whichever of them were opened.
            try{
                if(is != null){
                    is.close();
                }
                if(isZip != null){
                    isZip.close();
                }
                if(zf != null){
                    zf.close();
                }
            } catch(IOException e4){
                Log.e("PUBLIS", e4.toString());
            }
        }
        return previewIdList;
    }

}
