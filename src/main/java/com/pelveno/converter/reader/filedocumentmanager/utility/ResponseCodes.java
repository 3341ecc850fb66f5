/*
 * Two integer result codes, 1 for done and 0 for fail.
 */
package com.pelveno.converter.reader.filedocumentmanager.utility;

public class ResponseCodes {
    public static int DONE = 1;
    public static int FAIL = 0;

}
