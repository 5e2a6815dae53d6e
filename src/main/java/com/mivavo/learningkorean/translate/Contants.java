/*
 * Holds the integer error codes of the translate package, grouped in the nested ErrorCode class.
 */
package com.mivavo.learningkorean.translate;

public class Contants {
    public static class ErrorCode {
        public static int TEXT_EMPTY = 2223;
        public static int API = 2224;
        public static int NETWORK = 2225;
        public static int NULL = 2226;
        public static int GOOGLEAPI = 2228;
    }
}
