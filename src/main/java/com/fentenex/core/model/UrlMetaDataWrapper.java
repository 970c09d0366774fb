package com.fentenex.core.model;

/**
 * The preview data of a link, parsed by Gson from API/Feed/GetUrlMetaData and posted on the
 * EventBus. No screen reads its content yet, so it maps no fields.
 */
public class UrlMetaDataWrapper {
}
