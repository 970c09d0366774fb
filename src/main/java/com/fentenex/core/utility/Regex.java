package com.fentenex.core.utility;

/**
 * Base of the app's pattern holder. Each app adds its own patterns in a subclass (for example its
 * link scheme in AppRegex); the hashtag pattern is GeneralManager.mTagMatcher.
 */
public class Regex {
}
