/*
 * Holds stateless helpers plus one process-wide counter, adCalls, which interstitialAdShow uses to
 * space out ads across all screens. The file scan feeds two callers: loadFileListMulti wraps each
 * file that loadFileList finds in a MultiFilesModel. The name and size helpers work only on the
 * File's name or length and never open it.
 */
package com.pelveno.converter.reader.filedocumentmanager.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.model.MultiFilesModel;

import java.io.File;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Static helpers shared by the screens: toasts, dialogs, file names and sizes, file scans, ids, ads.
 * interstitialAdShow loads an interstitial on every n-th call (unless ads were removed) and shows it once loaded.
 */
public class Utility {

    private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Static, so every caller in the process shares it, and it is never reset.
     */
    private static int adCalls;

    public static void ToastMassage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either a missing service or no active network counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static Dialog loadingDialogShow(Activity activity, String msg) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(msg);
        // Not cancelable, so the dialog stays up until loadingDialogDismiss is called.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void loadingDialogDismiss(Dialog dialog) {
        // A null or already hidden dialog is skipped, and any RuntimeException thrown by dismiss
        // is ignored.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException ignored) {
        }
    }

    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The text after the last dot: "a.tar.gz" gives "gz", "notes" gives "", and ".hidden"
        // gives "hidden".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getFileName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Cuts at the last dot: "a.tar.gz" gives "a.tar", and ".hidden" gives "".
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static String getFileSize(File file) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = file.length();
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB. For 1536 bytes this
        // gives 1.5 and KB; for 1023 bytes it stays 1023 and B.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // "#.#" keeps at most one decimal and drops ".0", so 1536 bytes prints "1.5 KB" and 2048
        // bytes prints "2 KB".
        return new DecimalFormat("#.#").format(size) + " " + units[unit];
    }

    public static void loadFileList(String dir, ArrayList<File> files, String extension) {
        File[] list = new File(dir).listFiles();
        if (list == null) {
            return;
        }
        // Sorting each directory's entries before recursing makes the list come out depth-first in
        // path order.
        Arrays.sort(list);
        for (File file : list) {
            if (file.isDirectory()) {
                // Hidden directories are skipped; hidden files are still checked against the
                // extensions.
                if (!file.isHidden()) {
                    loadFileList(file.getPath(), files, extension);
                }
            } else {
                // extension may list several extensions separated by "/", such as "doc/docx", and
                // each is compared without regard to case; break stops a file from being added
                // twice.
                for (String ext : extension.split("/")) {
                    if (getFileExtension(file).equalsIgnoreCase(ext)) {
                        files.add(file);
                        break;
                    }
                }
            }
        }
    }

    public static void loadFileListMulti(String dir, ArrayList<MultiFilesModel> files, String extension) {
        ArrayList<File> found = new ArrayList<>();
        loadFileList(dir, found, extension);
        for (File file : found) {
            files.add(new MultiFilesModel(file));
        }
    }

    public static String getRandomAlphaNumeric(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Picks each character evenly from the 62 in ALPHA_NUMERIC; a length of 0 gives "".
            sb.append(ALPHA_NUMERIC.charAt(RANDOM.nextInt(ALPHA_NUMERIC.length())));
        }
        return sb.toString();
    }

    public static String getGUID() {
        return UUID.randomUUID().toString();
    }

    public static void interstitialAdShow(Activity activity, int n) {
        // With ads removed the check stops before the increment, so the counter does not move.
        // Otherwise, with n = 3, only the 3rd, 6th, 9th ... calls load an ad; n must not be 0.
        if (PDFManagerApplication.getAdRemoved() || ++adCalls % n != 0) {
            return;
        }
        final InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdUnitId(activity.getString(R.string.intersial_ad));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad is shown from the load callback, so a failed load shows nothing.
                ad.show();
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
    }

    public static void showDialogWithNoAction(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
