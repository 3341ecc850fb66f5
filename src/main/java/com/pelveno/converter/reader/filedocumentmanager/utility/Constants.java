/*
 * Gathers app-wide strings: storage paths under the external storage root, format labels and
 * extensions, preference file and key names, and the base addresses of the web converters. Each
 * getBaseURL method passes its fixed address through url(), and the system property is read on
 * every call, so setting it redirects all later calls at once.
 */
package com.pelveno.converter.reader.filedocumentmanager.utility;

import android.os.Environment;

public class Constants {


    /**
     * Both paths are computed once, when the class loads; MY_DIR is the same root plus a
     * PDFManager folder with a trailing slash.
     */
    public static final String PARENT_DIR = Environment.getExternalStorageDirectory().toString();
    public final static String MY_DIR = Environment.getExternalStorageDirectory().toString() + "/PDFManager/";
    /**
     * Used as the SharedPreferences file name; keys such as RECENT, ADSREMOVED, the subscription
     * keys and the download URL keys are stored in that file.
     */
    public final static String APP_NAME = "pdfmanager";


    public static String RECENT = "Recent";
    /**
     * Each format has three forms: a slash-joined pair of extensions and each of the two single
     * extensions.
     */
    public static final String DOC_EXTENSION_BOTH = "doc/docx";
    public static final String DOC_EXTENSION_RECENT = "doc";
    public static final String DOC_EXTENSION_SAVE = "docx";
    public static String DOC_EXTENSION_DOWNLOAD_URL = "doc_download_url";

    public static final String PPT_EXTENSION_BOTH = "ppt/pptx";
    public static final String PPT_EXTENSION_RECENT = "ppt";
    public static final String PPT_EXTENSION_SAVE = "pptx";
    public static String PPT_EXTENSION_DOWNLOAD_URL = "ppt_download_url";

    public static final String JPG_EXTENSION_BOTH = "jpg/jpeg";
    public static final String JPG_EXTENSION_RECENT = "jpeg";
    public static final String JPG_EXTENSION_SAVE = "jpg";
    public static final String JPGDIRNAME = "_JPGs";

    public static final String EXCEL_EXTENSION_BOTH = "xls/xlsx";
    public static final String EXCEL_EXTENSION_RECENT = "xls";
    public static final String EXCEL_EXTENSION_SAVE = "xlsx";
    public static String EXCEL_EXTENSION_DOWNLOAD_URL = "xlsx_download_url";

    public static final String PDF_EXTENSION_SAVE = "pdf";
    public static String ONEMONTHSUBSCRIBE = "onemonth";
    public static String SIXMONTHSUBSCRIBE = "sixmonth";
    public static String ONEYEARSUBSCRIBE = "oneyear";
    public static String ADSREMOVED = "AdRemoved";
    public static String TERMS = "PrivacyPolicy";
    public static final String separatorFilesList = "&&&";

    // Setting: the system property pdfmanager.converters (e.g. http://127.0.0.1:8080/) points every
    // converter at that address followed by the service's own host and path; unset, they stay as written.
    static String url(String base) {
        String at = System.getProperty("pdfmanager.converters");
        return at == null ? base : at + base.substring(base.indexOf("//") + 2);
    }

    public static String getBaseURLPDFToWord() {

        return url("https://www.pdftowordconverter.org/");
    }

    public static String getBaseURLPDFToExcel() {

        return url("https://www.pdftoexcel.com/");
    }

    public static String getBaseURLWordToPDF() {

        // Four of these getters return this same address.
        return url("http://www.pdfaid.com/");
    }

    public static String getBaseURLExcelToPDF() {

        return url("http://www.pdfaid.com/");
    }

    public static String getBaseURLPDFToPPT() {

        return url("https://www.convertpdftopowerpoint.com/");
    }

    public static String getBaseURLPDFToJPG() {

        return url("https://s2.aconvert.com/convert/");
    }

    public static String getBaseURLJPGToPDF() {

        return url("http://www.pdfaid.com/");
    }

    public static String getBaseURLPPTToPDF() {

        return url("https://docupub.com/");
    }

    public static String getBaseURLProtectPDF() {

        return url("http://www.pdfprotectfree.com/");
    }

    public static String getBaseURLESignPDF() {

        return url("https://lightpdf.com/api/task/");
    }

    public static String getBaseURLSplitPDF() {

        return url("http://www.pdfaid.com/");
    }

    public static String getBaseURLUnlockPDF() {

        return url("https://www.sodapdf.com/api/pdftools/");
    }

}
