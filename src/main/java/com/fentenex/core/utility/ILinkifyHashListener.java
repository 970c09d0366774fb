package com.fentenex.core.utility;

/**
 * Receives taps on the hashtags that LinkifyHash made clickable.
 */
public interface ILinkifyHashListener {

    /**
     * @param hashTag the tapped text as it stands, "#" included, for example "#derby"
     */
    void onHashClicked(String hashTag);
}
