/*
 * Keeps four comma-joined lists in the pdfmanager preferences file: recent file paths and download
 * URLs for doc, ppt and Excel results. Each add method reads the stored string and writes it back
 * with the new item in front, with no duplicate check. RefreshRecentFileList and removeJPGDir
 * rebuild the recent list, splitting it with a lookahead and dropping paths whose files are gone;
 * the getters return the raw string or its first entry, and null when the key is absent.
 */
package com.pelveno.converter.reader.filedocumentmanager.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class SharedPreferencesUtil {


    /**
     * Writers join with this plain comma; readers of the recent list split with recentSeprator,
     * while the URL lists are returned unsplit.
     */
    private static String seprator = ",";
    // Recent entries are absolute paths, so only a comma followed by "/" starts the next one and a
    // comma in a file name stays in its entry.
    private static String recentSeprator = ",(?=/)";


    public static void RefreshRecentFileList(Activity activity) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        // A missing key leaves nothing to rebuild, and no write happens in that case.
        String currentList = sharedPreferences.getString(Constants.RECENT, null);

        String newList=null;
        if (currentList != null) {
            String[] currentListArray=currentList.split(recentSeprator);
            List<String> fileNames=new ArrayList<String>();
            fileNames.addAll(Arrays.asList(currentListArray));

            LinkedHashSet<String> tmpFileNames = new LinkedHashSet<String>();
            // LinkedHashSet keeps the first occurrence of each path in order, so a path added
            // twice stays at its newer, leftward place: /a.pdf,/b.pdf,/a.pdf becomes
            // /a.pdf,/b.pdf.
            tmpFileNames.addAll(fileNames);

            fileNames.clear();
            fileNames.addAll(tmpFileNames);
            // keep only the entries whose files still exist, each once, newest first
            for (String filename: fileNames){
                File file=new File(filename);
                if (file.exists()){
                    if (newList ==null){
                        newList=filename;
                    }else {
                        newList+=seprator+filename;
                    }
                }
            }

            // If no file survives, newList is still null and putting null removes the key, so
            // later reads see no recent list.
            sharedPreferences.edit().putString(Constants.RECENT, newList).apply();
        }
    }

    public static String getAllRecentFile(Activity activity) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        String filename = sharedPreferences.getString(Constants.RECENT, null);

        if (filename == null) {
            return null;
        }

        return filename;
    }

    /**
     * Returns the entry addRecentFileList put in front last; for /x/a.pdf,/y/b.pdf it gives
     * /x/a.pdf.
     */
    public static String getRecentFile(Activity activity) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        String filename = sharedPreferences.getString(Constants.RECENT, null);

        if (filename == null) {
            return null;
        }

        String[] spilitedFilenames = filename.split(recentSeprator);

        return spilitedFilenames[0];
    }

    public static void addRecentFileList(Activity activity, String filename) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        String currentList = sharedPreferences.getString(Constants.RECENT, null);

        String newList = null;
        if (currentList != null) {
            // Prepending keeps the newest path first; an older copy of the same path stays further
            // back until RefreshRecentFileList drops it.
            newList = filename + seprator + currentList;
        } else {
            newList = filename;
        }

        sharedPreferences.edit().putString(Constants.RECENT, newList).apply();
    }


    /**
     * Stores doc download URLs the same way as recent files: newest in front, joined with a plain
     * comma, no duplicate check.
     */
    public static void addDocUrlList(Activity activity, String url) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        String currentList = sharedPreferences.getString(Constants.DOC_EXTENSION_DOWNLOAD_URL, null);

        String newList = null;
        if (currentList != null) {
            newList = url + seprator + currentList;
        } else {
            newList = url;
        }

        sharedPreferences.edit().putString(Constants.DOC_EXTENSION_DOWNLOAD_URL, newList).apply();
    }

    /**
     * Returns the whole comma-joined string, newest first, or null when nothing was stored;
     * splitting is left to the caller.
     */
    public static String getAllDocUrlList(Activity activity) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        String docUrl = sharedPreferences.getString(Constants.DOC_EXTENSION_DOWNLOAD_URL, null);

        if (docUrl == null) {
            return null;
        }

        return docUrl;
    }
    ///////////////////////////////////////PPt

    public static void addPptUrlList(Activity activity, String url) {

        // Same prepend logic as the doc list, kept under the ppt download key.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        String currentList = sharedPreferences.getString(Constants.PPT_EXTENSION_DOWNLOAD_URL, null);

        String newList = null;
        if (currentList != null) {
            newList = url + seprator + currentList;
        } else {
            newList = url;
        }

        sharedPreferences.edit().putString(Constants.PPT_EXTENSION_DOWNLOAD_URL, newList).apply();
    }

    public static String getAllPptUrlList(Activity activity) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        String docUrl = sharedPreferences.getString(Constants.PPT_EXTENSION_DOWNLOAD_URL, null);

        if (docUrl == null) {
            return null;
        }

        return docUrl;
    }
    ///////////////////////////Excel

    public static void addExcelUrlList(Activity activity, String url) {

        // Same prepend logic under the Excel key, whose stored name is xlsx_download_url.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        String currentList = sharedPreferences.getString(Constants.EXCEL_EXTENSION_DOWNLOAD_URL, null);

        String newList = null;
        if (currentList != null) {
            newList = url + seprator + currentList;
        } else {
            newList = url;
        }

        sharedPreferences.edit().putString(Constants.EXCEL_EXTENSION_DOWNLOAD_URL, newList).apply();
    }

    public static String getAllExcelUrlList(Activity activity) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        String docUrl = sharedPreferences.getString(Constants.EXCEL_EXTENSION_DOWNLOAD_URL, null);

        if (docUrl == null) {
            return null;
        }

        return docUrl;
    }


    public static void removeJPGDir(Activity activity) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        // The empty default gives split something to work on: an absent or empty list yields [""],
        // skips the early return and ends in the null write below.
        String recentDirList = sharedPreferences.getString(Constants.RECENT, "");

        String[] arrayOfRecentFiles = recentDirList.split(recentSeprator);

        String newRecentDirList = null;
        // A single stored entry means the list becomes empty, so the key is cleared at once
        // without checking that file: /a.pdf alone leaves no list.
        if( (arrayOfRecentFiles.length == 1 ) && (!recentDirList.equals(""))){
            sharedPreferences.edit().putString(Constants.RECENT, null).apply();
            return;
        }
        
        // drop the first entry and keep the remaining ones that still exist
        for (int i = 1; i < arrayOfRecentFiles.length; i++) {
            File file = new File(arrayOfRecentFiles[i]);
            if (file.exists()) {
                if (newRecentDirList == null) {
                    newRecentDirList = arrayOfRecentFiles[i];
                } else
                    newRecentDirList += seprator + arrayOfRecentFiles[i];
            }
        }

        // For /a.pdf,/b.pdf,/c.pdf with /c.pdf missing, the result is /b.pdf; if nothing survives,
        // the null write clears the key.
        sharedPreferences.edit().putString(Constants.RECENT, newRecentDirList).apply();
    }

}
