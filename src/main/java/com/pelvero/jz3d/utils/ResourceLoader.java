/*
 * Reads files from the app's assets through a context that setContext must supply first, and
 * remembers for each path whether the asset was found. isAssetExists answers from that cache when
 * it can. getAssetBytes also writes to the cache, while readByEmptyLines reads text without
 * touching it.
 */
package com.pelvero.jz3d.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class ResourceLoader {

    private static Context _context;
    /**
     * Maps a path to whether the asset could be opened; once a path is stored, isAssetExists never
     * checks it again.
     */
    private static Hashtable<String, Boolean> _fileTable = new Hashtable();


    public static void setContext(Context ctx) {
        _context = ctx;
    }

    public static boolean isAssetExists(String path) {
        if (_fileTable.containsKey(path))
            return _fileTable.get(path).booleanValue();

        boolean exists = true;
        AssetManager am = _context.getAssets();
        if (am != null) {
            InputStream is = null;
            try {
                is = am.open(path);
            } catch (Exception e) {
                exists = false;
            }
            // If open failed, is is still null, so close throws and the catch stores false for the
            // path.
            try {
                _fileTable.put(path, exists);
                is.close();
            } catch (Exception e) {
                _fileTable.put(path, false);
            }
        } else
            exists = false;
        return exists;
    }
    public static byte[] getAssetBytes(String path) {
        byte[] bytes = null;
        AssetManager am = _context.getAssets();
        if (am != null) {
            try {
                InputStream is = am.open(path);
                // The buffer is sized from available() and filled by a single read; on any failure
                // null is returned and the path is cached as missing.
                bytes = new byte[is.available()];
                is.read(bytes);
                is.close();
                _fileTable.put(path, true);
            } catch (Exception e) {
                _fileTable.put(path, false);
            }
        }
        return bytes;
    }
    public static String getAssetString(String path) {
        byte[] bytes = getAssetBytes(path);
        // A missing asset, like a decoding failure, gives an empty string rather than null.
        if (bytes != null) {
            try {
                return new String(bytes, "utf-8");
            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }

    public static String readByEmptyLines(String path, int countEmptyLine) {
        String result = null;
        AssetManager am = _context.getAssets();
        if (am != null) {
            InputStream is = null;
            InputStreamReader fr = null;
            BufferedReader br = null;
            try {
                is = am.open(path);
                fr = new InputStreamReader(is, "utf-8");
                br = new BufferedReader(fr);
                StringBuilder sb = new StringBuilder();

                // Empty lines are dropped and counted, and non-empty lines keep a trailing
                // newline. With countEmptyLine 2 and lines a, empty, b, empty, c, reading stops at
                // the second empty line and returns a and b, each followed by a newline. A count
                // of zero or less reads the whole file.
                int emptyLineCount = 0;
                String line = "";

                while ((line = br.readLine()) != null) {
                    if (line.equals("")) {
                        emptyLineCount++;
                    } else {
                        sb.append(line);
                        sb.append("\n");
                    }
                    if (countEmptyLine > 0 && emptyLineCount >= countEmptyLine) {
                        break;
                    }
                }
                result = sb.toString();
            } catch (IOException e) {
                // A missing asset or read error gives null, as does a missing AssetManager.
                result = null;
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (fr != null) {
                        fr.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return result;
    }
}
