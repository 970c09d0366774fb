package com.fentenex.csa.utility;

import com.fentenex.core.utility.Regex;

import java.util.regex.Pattern;

public class AppRegex extends Regex {

    public static final String SCHEME = "csa://";
    public static final Pattern SCHEME_PATTEN = Pattern.compile("(?i)(csa):\\/\\/([a-zA-Z0-9.]+)?(\\?)?([a-zA-Z0-9.]+)?(\\=)?\\S*");
}
