package com.pelveno.converter.reader.filedocumentmanager.activities;

import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;

/**
 * Converts one Word document to PDF: the same screen and steps as ExcelToPDFActivity, with Word's
 * convert page, download prefix, picker and looks.
 */
public class WordToPDFActivity extends ExcelToPDFActivity {
    {
        baseUrlStr = Constants.getBaseURLWordToPDF();
        startURL = "word-to-pdf-conversion.aspx/ConvertFile";
        downloadURL = "DownloadFiles/word2pdf_";
        colorRes = R.color.colorWordToPDF;
        fromIconRes = R.drawable.doc;
        descRes = R.string.desc_word_to_pdf;
        titleStr = "Word to PDF";
        selectStr = "Select Word File";
        // Not "PDF To Word", which DownloadActivity takes for a Word result.
        resultTitle = "Word To PDF";
        extension = Constants.DOC_EXTENSION_BOTH;
        fromStr = "wordtopdf";
        noMsg = "Word file not found !!!";
    }
}
