package com.dianping.alpaca.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * A ${n} marker, or a doubled brace as the built-in pages write their CSS.
     */
    private static final Pattern FORMAT_TOKEN = Pattern.compile("\\$\\{(\\d+)\\}|\\{\\{|\\}\\}");

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Puts the n-th argument in place of each ${n} and makes each doubled brace a single one; a
     * marker with no argument stays as it is.
     */
    public static String format(String pattern, Object... args) {
        Matcher matcher = FORMAT_TOKEN.matcher(pattern);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // A doubled brace minus its first character is the single brace. For a ${n} marker
            // this value is replaced just below.
            String replacement = matcher.group().substring(1);
            if (matcher.group(1) != null) {
                int index = Integer.parseInt(matcher.group(1));
                // For example, format("${0}{{${1}", "a") gives "a{${1}". A null argument becomes
                // "null".
                replacement = index < args.length ? String.valueOf(args[index]) : matcher.group();
            }
            // Quoting keeps a $ or backslash in an argument literal instead of being read as a
            // group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
