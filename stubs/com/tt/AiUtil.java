/*
 * Stand-in for the speech SDK's helper class com.tt.AiUtil, which can't be had here.
 * Only the members that the demo calls.
 */
package com.tt;

import android.content.Context;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiUtil {
    /** An English word: a run of letters, with apostrophes inside it ("don't"). */
    static final Pattern WORD = Pattern.compile("[A-Za-z]+(?:'[A-Za-z]+)*");
    private static final Pattern HANZI = Pattern.compile("[\\u4e00-\\u9fff]");

    public static int getWordCount(String text) {
        return count(WORD.matcher(text));
    }

    public static int getHanziCount(String text) {
        return count(HANZI.matcher(text));
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    private static int count(Matcher matcher) {
        int n = 0;
        while (matcher.find()) {
            n++;
        }
        return n;
    }
}
